package com.elvalio.itelmobiledialer.filetransfer;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.function.BooleanSupplier;

import sipserver.SipServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The jobs: two phones (two DialerService instances) and the stand-in SIP server in one JVM. */
@RunWith(RobolectricTestRunner.class)
public class FileTransferJobsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<ServiceController<DialerService>> phones = new ArrayList<>();
    private SipServer server;

    @Before
    public void startServer() throws Exception {
        server = new SipServer(0);
        new Thread(server).start();
        DatabaseHelper.getInstance(app).getWritableDatabase().delete("messages", null, null);
    }

    @After
    public void stop() {
        phones.forEach(ServiceController::destroy);
        server.close();
        FileSender.timeout = 15000;
        FileTransferBase.socketTimeout = 1000;
    }

    @Test
    public void sendsQueuedFilesWholeAndInOrder() throws Exception {
        phone("1001");
        DialerService sender = phone("1002");
        File small = file("small.bin", 5000);
        File big = file("big.bin", 1024 * 1024 + 700);
        send(sender, "1001", big);
        send(sender, "1001", small);
        await(() -> idle(sender) && rows().equals(Arrays.asList("0 big.bin 200", "0 small.bin 200", "1 big.bin 200", "1 small.bin 200")));
        for (File sent : new File[]{big, small}) {
            File received = new File(Environment.getExternalStorageDirectory(), "ItelMobileDialer/files/" + sent.getName());
            assertArrayEquals(Files.readAllBytes(sent.toPath()), Files.readAllBytes(received.toPath()));
        }
        assertEquals("File transfer finished", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void unknownNumberIsReportedAndTheQueueGoesOn() throws Exception {
        phone("1001");
        DialerService sender = phone("1002");
        send(sender, "1009", file("lost.bin", 100));
        send(sender, "1001", file("next.bin", 100));
        await(() -> idle(sender) && rows().equals(Arrays.asList("0 lost.bin 404", "0 next.bin 200", "1 next.bin 200")));
        assertTrue(ShadowToast.showedToast("File not sent: 404 Not Found"));
    }

    @Test
    public void peerGoneDuringTheTransferFailsTheOtherSide() throws Exception {
        FileSender.timeout = 300;
        FileTransferBase.socketTimeout = 20;
        DialerService receiver = phone("1001");
        DialerService sender = phone("1002");
        send(sender, "1001", file("first.bin", 4 << 20));
        send(sender, "1001", file("second.bin", 4 << 20));
        // The receiving phone goes: the sender gives up.
        FileReceiver receiving = (FileReceiver) transfer(receiver, true);
        await(() -> receiving.receivedSegments > 0);
        receiving.cancel();
        await(() -> rows().contains("0 first.bin 404") && ShadowToast.showedToast("The file could not be sent"));
        // The queue goes on; now the sending phone goes: the receiver gives up after its timeouts.
        FileSender sending = (FileSender) transfer(sender, false);
        await(() -> sending.ackedSegments > 0);
        sending.cancel();
        await(() -> rows().contains("1 second.bin 404") && ShadowToast.showedToast("File transfer finished"));
    }

    private DialerService phone(String number) {
        app.getSharedPreferences("MobileDialer", 0).edit().putString("own_number", number)
                .putString("sip_server_host", "127.0.0.1").putInt("sip_server_port", server.getPort()).commit();
        phones.add(Robolectric.buildService(DialerService.class).create());
        return phones.get(phones.size() - 1).get();
    }

    private static void send(DialerService phone, String number, File file) {
        phone.onStartCommand(new Intent().putExtra("to", number).putExtra("file", file.getPath()), 0, 1);
    }

    private static File file(String name, int size) throws Exception {
        byte[] data = new byte[size];
        new Random(size).nextBytes(data);
        File file = new File(Files.createTempDirectory("ft").toFile(), name);
        Files.write(file.toPath(), data);
        return file;
    }

    private List<String> rows() {
        List<String> rows = new ArrayList<>();
        try (Cursor c = DatabaseHelper.getInstance(app).getReadableDatabase()
                .rawQuery("SELECT direction, filepath, deliverystatus FROM messages ORDER BY _id", null)) {
            while (c.moveToNext()) {
                rows.add(c.getInt(0) + " " + new File(c.getString(1)).getName() + " " + c.getInt(2));
            }
        }
        return rows;
    }

    /**
     * Whether the sending phone's queue has finished its last file. Both phones share one database here, and
     * a file's rows on both sides share its call id, so the sender's own final status is written only by then.
     */
    private static boolean idle(DialerService phone) {
        return sip(phone).fileSenderThread.getActiveCallId().isEmpty();
    }

    private static SIPProvider sip(DialerService phone) {
        try {
            return (SIPProvider) field(phone, "sipProvider");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The phone's running transfer, once there is one (a stand-in for that phone's process vanishing). */
    private static FileTransferBase transfer(DialerService phone, boolean receiving) throws Exception {
        SIPProvider sip = sip(phone);
        Map<?, ?> map = (Map<?, ?>) (receiving ? field(sip.fileReceiverQueue, "receivers") : field(sip.fileSenderThread, "sessions"));
        await(() -> !map.isEmpty());
        return (FileTransferBase) map.values().iterator().next();
    }

    private static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 30000; !condition.getAsBoolean(); Thread.sleep(2)) {
            assertTrue("timed out " + new FileTransferJobsTest().rows(), System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
