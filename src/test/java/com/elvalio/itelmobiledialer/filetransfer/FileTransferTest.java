/*
 * Runs DialerService phones under Robolectric against a SipServer on loopback, starts each
 * transfer by calling onStartCommand with "to" and "file" extras, and checks the outcome in the
 * messages table and the toasts. Each test makes its phones through phone(), which writes that
 * phone's number and the server's port into the shared preferences just before creating the
 * service. await() polls a condition while idling the main looper, and rows() renders the table as
 * "direction name status" strings for exact comparison. Some tests lower the static FileSender and
 * FileTransferBase timeouts, so stop() puts them back.
 */
package com.elvalio.itelmobiledialer.filetransfer;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.os.Looper;

import com.elvalio.itelmobiledialer.database.DatabaseHelper;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.function.BooleanSupplier;

import sipserver.SipServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** File transfer between two phones (DialerService) through the stand-in SIP server. The phones share one database, where both rows of
 * a file share its call id: the sender's own status is in once its queue is idle. */
@RunWith(RobolectricTestRunner.class)
public class FileTransferTest {
    /**
     * Every phone made by phone() goes in here so stop() can destroy it, even when a test fails
     * part way.
     */
    private final List<ServiceController<DialerService>> phones = new ArrayList<>();
    private SipServer server;

    @Before
    public void startServer() throws Exception {
        // Port 0 leaves the choice to the system; phone() reads the actual port back through
        // getPort().
        server = new SipServer(0);
        new Thread(server).start();
        // The table is cleared before each test so rows() sees only that test's messages.
        db().delete("messages", null, null);
    }

    @After
    public void stop() {
        phones.forEach(ServiceController::destroy);
        server.close();
        // These are static, so without this reset a lowered value would carry into later tests.
        FileSender.timeout = 15000;
        FileTransferBase.socketTimeout = 1000;
    }

    @Test
    public void sendsQueuedFilesWholeAndInOrder() throws Exception {
        // 1001 is the receiver and 1002 the sender; the receiver is created first.
        phone("1001");
        DialerService sender = phone("1002");
        // Just over a megabyte, so the file spans more than one segment (ProtocolTest expects 1024
        // * 1024 + 1 bytes to split as {1024, 1}).
        File big = send(sender, "1001", "big.bin", 1024 * 1024 + 700);
        File small = send(sender, "1001", "small.bin", 5000);
        // Direction 0 rows are the sender's and direction 1 rows the receiver's; 200 marks a
        // delivered file, and the files must come in the order they were queued.
        await(() -> idle(sender) && rows().equals("[0 big.bin 200, 0 small.bin 200, 1 big.bin 200, 1 small.bin 200]"));
        for (File sent : new File[]{big, small}) {
            // The receiver writes its copy under ItelMobileDialer/files in external storage,
            // keeping the file name.
            File copy = new File(Environment.getExternalStorageDirectory(), "ItelMobileDialer/files/" + sent.getName());
            assertArrayEquals(Files.readAllBytes(sent.toPath()), Files.readAllBytes(copy.toPath()));
        }
        assertTrue(ShadowToast.showedToast("File transfer finished"));
    }

    @Test
    public void unknownNumberIsReportedAndTheQueueGoesOn() throws Exception {
        phone("1001");
        DialerService sender = phone("1002");
        // No phone has number 1009, so lost.bin ends with 404 on the sending side only. The next
        // file in the queue must still be delivered.
        send(sender, "1009", "lost.bin", 100);
        send(sender, "1001", "next.bin", 100);
        await(() -> idle(sender) && rows().equals("[0 lost.bin 404, 0 next.bin 200, 1 next.bin 200]"));
        assertTrue(ShadowToast.showedToast("File not sent: 404 Not Found"));
    }

    @Test
    public void peerGoneDuringTheTransferFailsTheOtherSide() throws Exception {
        // Short timeouts make the side that is left alone give up quickly; stop() restores the
        // defaults.
        FileSender.timeout = 300;
        FileTransferBase.socketTimeout = 20;
        DialerService receiver = phone("1001");
        DialerService sender = phone("1002");
        // 4 << 20 is 4 MiB, large enough that each transfer is still running when it is cancelled.
        send(sender, "1001", "first.bin", 4 << 20);
        send(sender, "1001", "second.bin", 4 << 20);
        // The receiving phone goes, then the sending one.
        FileReceiver receiving = (FileReceiver) transfer(receiver, true);
        // Cancelling only after one segment has arrived makes the failure happen in the middle of
        // a transfer.
        await(() -> receiving.receivedSegments > 0);
        receiving.cancel();
        await(() -> rows().contains("0 first.bin 404") && ShadowToast.showedToast("The file could not be sent"));
        FileSender sending = (FileSender) transfer(sender, false);
        await(() -> sending.ackedSegments > 0);
        sending.cancel();
        await(() -> rows().contains("1 second.bin 404") && ShadowToast.showedToast("File transfer finished"));
    }

    @Test
    public void aFileThatCannotBeWrittenFailsOnBothSides() throws Exception {
        FileSender.timeout = 300;
        // The receiving phone's map of active receivers, reached by reflection; it must end up
        // empty once both failures are handled.
        Map<?, ?> receiving = (Map<?, ?>) field(((SIPProvider) field(phone("1001"), "sipProvider")).fileReceiverQueue, "receivers");
        DialerService sender = phone("1002");
        File files = new File(Environment.getExternalStorageDirectory(), "ItelMobileDialer/files");
        new File(files, "taken.bin").mkdirs(); // a folder in its place: the file cannot be opened
        Files.createSymbolicLink(new File(files, "full.bin").toPath(), Paths.get("/dev/full")); // storage full
        send(sender, "1001", "taken.bin", 100);
        send(sender, "1001", "full.bin", 100);
        // Both files fail at the receiver, and both sides must record 404 for each of them.
        await(() -> idle(sender) && receiving.isEmpty()
                && rows().equals("[0 taken.bin 404, 0 full.bin 404, 1 taken.bin 404, 1 full.bin 404]"));
    }

    @Test
    public void stoppedPhonesEndTheirSenderThreads() throws Exception {
        // 1001 never sends anything, so its sender thread stays idle for the whole test.
        Thread idle = ((SIPProvider) field(phone("1001"), "sipProvider")).fileSenderThread;
        DialerService waiting = phone("1002");
        server.close(); // the invite gets no answer
        send(waiting, "1001", "unanswered.bin", 100);
        // A non-empty active call id shows that 1002 is waiting on the invite the closed server
        // will never answer.
        await(() -> !idle(waiting));
        Thread sending = ((SIPProvider) field(waiting, "sipProvider")).fileSenderThread;
        // Destroying the services must end both threads, the idle one and the waiting one, within
        // 3 seconds each.
        phones.forEach(ServiceController::destroy);
        phones.clear();
        for (Thread thread : new Thread[]{idle, sending}) {
            thread.join(3000);
            assertFalse(thread.isAlive());
        }
    }

    /**
     * The preferences are written before create() so the new service starts with this number and
     * this server.
     */
    private DialerService phone(String number) {
        RuntimeEnvironment.getApplication().getSharedPreferences("MobileDialer", 0).edit().putString("own_number", number)
                .putString("sip_server_host", "127.0.0.1").putInt("sip_server_port", server.getPort()).commit();
        phones.add(Robolectric.buildService(DialerService.class).create());
        return phones.get(phones.size() - 1).get();
    }

    private static File send(DialerService phone, String number, String name, int size) throws Exception {
        byte[] data = new byte[size];
        // Seeding Random with the size makes the file contents repeatable for a given size.
        new Random(size).nextBytes(data);
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        Files.write(file.toPath(), data);
        phone.onStartCommand(new Intent().putExtra("to", number).putExtra("file", file.getPath()), 0, 1);
        return file;
    }

    private static SQLiteDatabase db() {
        return DatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).getWritableDatabase();
    }

    private static String rows() {
        List<String> rows = new ArrayList<>();
        // Sorting by direction and then _id gives the fixed order the expected strings rely on.
        try (Cursor c = db().rawQuery("SELECT direction, filepath, deliverystatus FROM messages ORDER BY direction, _id", null)) {
            while (c.moveToNext()) {
                rows.add(c.getInt(0) + " " + new File(c.getString(1)).getName() + " " + c.getInt(2));
            }
        }
        return rows.toString();
    }

    private static boolean idle(DialerService phone) {
        // An empty active call id means this phone has no transfer in progress.
        return ((SIPProvider) field(phone, "sipProvider")).fileSenderThread.getActiveCallId().isEmpty();
    }

    private static FileTransferBase transfer(DialerService phone, boolean receiving) throws Exception {
        SIPProvider sip = (SIPProvider) field(phone, "sipProvider");
        // Receivers live in fileReceiverQueue.receivers and senders in fileSenderThread.sessions.
        // The first value is returned, so the result is only meaningful while one transfer is
        // active.
        Map<?, ?> map = (Map<?, ?>) (receiving ? field(sip.fileReceiverQueue, "receivers") : field(sip.fileSenderThread, "sessions"));
        await(() -> !map.isEmpty());
        return (FileTransferBase) map.values().iterator().next();
    }

    private static Object field(Object owner, String name) {
        try {
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls every 2 ms for up to 20 s; on timeout, the failure message includes the current
        // rows.
        for (long end = System.currentTimeMillis() + 20000; !condition.getAsBoolean(); Thread.sleep(2)) {
            assertTrue("timed out " + rows(), System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // A last idle runs main-looper tasks posted while the condition became true, such as
        // toasts the test checks next.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
