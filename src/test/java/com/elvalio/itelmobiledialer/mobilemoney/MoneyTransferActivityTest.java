/*
 * Drives MoneyTransferActivity under Robolectric against a MoneyTransferServer on a local TCP
 * port, covering the transfer history, the input spinners, submission, confirmation, lost
 * connections and answers that arrive in parts. setUp starts the server, writes its host, its port
 * and the confirmation password into the "MobileDialer" preferences, and clears the Connector and
 * DatabaseHelper singletons so each test logs in and opens the database afresh. tearDown closes
 * the server, destroys the activity and closes the database. Tests act through the helpers start,
 * openInput, submit and confirm, and poll with waitFor, which runs the main looper while the app's
 * background threads and the server reply. rows, items, selected and texts turn views into strings
 * so assertions compare plain lists.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.database.DatabaseHelper;
import com.elvalio.itelmobiledialer.database.Transaction;
import com.elvalio.mobiledialer.nahida_telecom.nahida_telecom.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.DateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.function.BooleanSupplier;

import moneyserver.MoneyTransferServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Money transfers through MoneyTransferActivity, against the stand-in server over TCP. */
@RunWith(RobolectricTestRunner.class)
public class MoneyTransferActivityTest {
    private MoneyTransferServer server;
    private ActivityController<MoneyTransferActivity> controller;
    private MoneyTransferActivity activity;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port; getPort reports the chosen one, which the
        // preferences then carry.
        server = new MoneyTransferServer(0);
        server.start();
        // commit writes synchronously, so the values are in place before the activity reads them.
        RuntimeEnvironment.getApplication().getSharedPreferences("MobileDialer", 0).edit()
                .putString("money_transfer_host", "127.0.0.1").putInt("money_transfer_port", server.getPort())
                .putString("password", "1234").commit();
        // Otherwise the next test would reuse a Connector tied to the previous, already closed,
        // server.
        Connector.instance = null;  // the singletons outlive a test
        // The field is reached by reflection and set to null, so the next getInstance builds a new
        // helper.
        Field database = DatabaseHelper.class.getDeclaredField("instance");
        database.setAccessible(true);
        database.set(null, null);
    }

    @After
    public void tearDown() throws Exception {
        server.close();
        if (controller != null) controller.destroy();
        DatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).close();
    }

    @Test
    public void historyListsTransfersByDayAndUpdatesPendingOnes() throws Exception {
        // Confirms a 100 transfer on the server first, so the pending row inserted below with that
        // id has a status the server can report.
        String id = confirmOnServer("100");
        DatabaseHelper database = DatabaseHelper.getInstance(RuntimeEnvironment.getApplication());
        // before is two days earlier (2 * 24 * 3600 * 1000 = 172800000 ms), so its rows fall under
        // a second date header.
        long now = System.currentTimeMillis(), before = now - 2 * 24 * 3600 * 1000L;
        database.insertTransaction(transaction(7012, Transaction.PENDING, "0244444444", 70, now));
        // Stored ids are the server id with "012" appended: a server id of 7 would be stored as
        // 7012.
        database.insertTransaction(transaction(Integer.parseInt(id + "012"), Transaction.PENDING, "0243333333", 100, now - 1000));
        database.insertTransaction(transaction(5012, 1, "0241111111", 40, before));
        database.insertTransaction(transaction(6012, 0, "0242222222", 50, before - 1000));
        start();
        // Six rows are two date headers and four transfers; the wait ends once the third row, the
        // one the server confirmed, shows the success icon.
        waitFor(() -> rows().size() == 6 && rows().get(2).contains("ic_mtu_success"));
        DateFormat day = DateFormat.getDateInstance(DateFormat.MEDIUM);
        // Within each day rows run newest first; status 1 shows the success icon and status 0 the
        // failure icon.
        assertEquals(Arrays.asList(day.format(new Date(now)), "0244444444 ic_mtu_pending Unknown Amount: 70",
                "0243333333 ic_mtu_success Unknown Amount: 100", day.format(new Date(before)),
                "0241111111 ic_mtu_success Unknown Amount: 40", "0242222222 ic_mtu_failure Unknown Amount: 50"), rows());
    }

    @Test
    public void newTransferLogsInAndShowsTheCountries() throws Exception {
        // openInput logs in and waits until the input screen's spinners are filled.
        openInput();
        assertEquals(Arrays.asList("Ghana", "Kenya", "Nigeria"), items(R.id.country_name));
    }

    @Test
    public void eachCountryBringsItsTransactionAndAccountTypes() throws Exception {
        openInput();
        // Before any choice, the spinners hold the lists of the first country, Ghana.
        assertEquals(Arrays.asList("Bank deposit", "Mobile wallet"), items(R.id.transaction_type));
        assertEquals(Arrays.asList("Savings", "Current"), items(R.id.account_type));
        select(R.id.country_name, 1);
        // Selecting Kenya makes the app fetch its types, so the test polls until the new lists
        // arrive.
        waitFor(() -> items(R.id.transaction_type).equals(Arrays.asList("Mobile wallet", "Cash pickup")));
        waitFor(() -> items(R.id.account_type).equals(Arrays.asList("Personal")));
        // Account types depend on the transaction type as well: Cash pickup brings only Agent.
        select(R.id.transaction_type, 1);
        waitFor(() -> items(R.id.account_type).equals(Arrays.asList("Agent")));
        select(R.id.account_type, 0);
        assertEquals(Arrays.asList("Kenya", "Cash pickup", "Agent"), selected(R.id.country_name, R.id.transaction_type, R.id.account_type));
    }

    @Test
    public void submitChecksTheFieldsAndShowsTheServersCost() throws Exception {
        openInput();
        // With empty fields, submit only shows a toast and the input screen stays.
        view(R.id.submit_button).performClick();
        assertEquals("Please fill up all fields", ShadowToast.getTextOfLatestToast());
        submit("0241234567", "500");
        // The confirmation screen echoes the submitted fields, and the cost 10 comes from the
        // server's answer for 500.
        assertEquals(Arrays.asList("1", "Bank deposit", "Savings", "0241234567", "500", "10", "0209999999"),
                texts(R.id.country_name, R.id.transaction_type, R.id.account_type, R.id.transaction_number, R.id.amount,
                        R.id.cost, R.id.notification_number));
    }

    @Test
    public void confirmedTransfersAreStoredAndShownWithTheirStatus() throws Exception {
        openInput();
        submit("0241234567", "500");
        // A password other than the "1234" stored in setUp is refused with a toast, and the
        // confirmation screen stays shown.
        confirm("4321");
        assertEquals("password is not correct!!", ShadowToast.getTextOfLatestToast());
        assertTrue(shown() instanceof ConfirmationFragment);
        confirm("1234");
        // A confirmed transfer leads to the history: a header and the new row, which turns from
        // pending to success once its status arrives.
        waitFor(() -> rows().size() == 2 && rows().get(1).contains("ic_mtu_success"));
        assertEquals("0241234567 ic_mtu_success Unknown Amount: 500", rows().get(1));
        openInput();
        submit("0247654321", "600");  // more than the balance left
        confirm("1234");
        // The server refuses this second transfer, so its row, now the newest and second in the
        // list, shows the failure icon.
        waitFor(() -> rows().size() == 3 && rows().get(1).contains("ic_mtu_failure"));
        assertEquals("0247654321 ic_mtu_failure Unknown Amount: 600", rows().get(1));
    }

    @Test
    public void unreachableServerShowsEachTasksAlertAndLeavesNoDialog() throws Exception {
        openInput();
        submit("0241234567", "500");
        // Closing the server drops the app's connection; waiting for isConnected to turn false
        // makes the next step meet a closed connection.
        server.close();
        waitFor(() -> !Connector.instance.isConnected());
        confirm("1234");  // TransferTask2
        expectAlert("Connection to the money transfer server closed");
        // Each following step runs a different background task, and each one must show its own
        // toast and close its progress dialog.
        activity.showInputFragment();
        waitFor(() -> shown() instanceof TransferInputFragment && !items(R.id.country_name).isEmpty());  // BalanceCheckTask
        expectAlert("Connection to the money transfer server closed");
        ((EditText) view(R.id.transaction_number)).setText("0241234567");
        ((EditText) view(R.id.amount)).setText("500");
        ((EditText) view(R.id.notification_number)).setText("0209999999");
        view(R.id.submit_button).performClick();  // TransferTask
        expectAlert("Connection to the money transfer server closed");
        // Starting a new activity runs the start-up status check on pending transfers, which
        // reports its own message.
        controller.destroy();
        start();  // ArgumentTransferTask
        expectAlert("Could not update the transfer status");
        view(R.id.new_money_transfer).performClick();  // TransferTaskNoArgs
        expectAlert("Connection to the money transfer server closed");
    }

    @Test
    public void answersThatComeInPartsAreReadWhole() throws Exception {
        ServerSocket proxy = new ServerSocket(0);  // passes each answer on in two parts, as a slow network would
        new Thread(() -> {
            // The proxy accepts one app connection and opens one to the server; try-with-resources
            // closes all three sockets when the exchange ends.
            try (ServerSocket listening = proxy; Socket app = listening.accept(); Socket real = new Socket("127.0.0.1", server.getPort())) {
                // Traffic from the app to the server is copied unchanged on a second thread.
                new Thread(() -> { try { app.getInputStream().transferTo(real.getOutputStream()); } catch (Exception e) { } }).start();
                byte[] buffer = new byte[8192];
                // Each chunk read from the server goes out as two writes 50 ms apart, e.g. 30
                // bytes as 15 and then 15, so the app must keep reading until the declared length
                // is complete.
                for (int n; (n = real.getInputStream().read(buffer)) > 0; ) {
                    app.getOutputStream().write(buffer, 0, n / 2);
                    Thread.sleep(50);
                    app.getOutputStream().write(buffer, n / 2, n - n / 2);
                }
            } catch (Exception e) {
                // the test is over
            }
        }).start();
        // Overriding the port after setUp makes the app connect through the proxy.
        RuntimeEnvironment.getApplication().getSharedPreferences("MobileDialer", 0).edit()
                .putInt("money_transfer_port", proxy.getLocalPort()).commit();
        openInput();
        assertEquals(Arrays.asList("Ghana", "Kenya", "Nigeria"), items(R.id.country_name));
    }

    @Test
    public void transfersWithLongServerIdsAreStoredAndUpdated() throws Exception {
        start();
        // The activity's static connector is changed directly, so the broadcasts below act on
        // chosen results without a server round trip.
        Connector connector = MoneyTransferActivity.connector;
        connector.transferResult = new ServiceType();
        connector.transferResult.transactionId = "12345678";
        connector.transferResult.amount = "500";
        // MONEY_TRANSFER_ACTION makes the activity store transferResult as a pending transfer.
        activity.sendBroadcast(new Intent(Connector.MONEY_TRANSFER_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        DatabaseHelper database = DatabaseHelper.getInstance(activity);
        // 12345678 with "012" appended gives 12345678012, above Integer.MAX_VALUE (2147483647), so
        // the pending list must hold it without overflow.
        assertEquals("[12345678012]", Arrays.toString(database.getPendingRequests()));
        ServiceType status = new ServiceType();
        status.id = "12345678012";
        status.code = "1";
        // A status with code "1" for that id, delivered by CHECK_STATUS_ACTION, settles the
        // transfer and leaves nothing pending.
        connector.statusHistory = new ArrayList<ServiceType>(Arrays.asList(status));
        activity.sendBroadcast(new Intent(Connector.CHECK_STATUS_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, database.getPendingRequests().length);
    }

    /**
     * Clears the toast after matching so a later expectAlert can't match the same one, then waits
     * until every shown dialog is closed.
     */
    private void expectAlert(String text) throws Exception {
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
        ShadowToast.reset();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) waitFor(() -> !dialog.isShowing());
    }

    @Test
    public void unknownLoginAndWrongKeyAreRefused() throws Exception {
        start();
        // The server refuses an unknown login id; the app broadcasts LOGIN_FAILED_ACTION, hides
        // its progress dialog and stays on the history screen.
        Connector.loginId = "SOMEONE";
        view(R.id.new_money_transfer).performClick();
        waitFor(() -> shadowOf(activity.getApplication()).getBroadcastIntents().stream()
                .anyMatch(intent -> Connector.LOGIN_FAILED_ACTION.equals(intent.getAction())));
        waitFor(() -> !Connector.progressDialog.isShowing());
        assertTrue(shown() instanceof MoneyTransferLogFragment);
        Connector.loginId = "LOGIN_ID";
        Connector.password = "WRONG";  // the key made from it does not match the account's
        shadowOf(activity.getApplication()).clearBroadcastIntents();
        view(R.id.new_money_transfer).performClick();
        waitFor(() -> shadowOf(activity.getApplication()).getBroadcastIntents().stream()
                .anyMatch(intent -> Connector.LOGIN_FAILED_ACTION.equals(intent.getAction())));
        // After the failed login with a wrong key, countries are listed but no transaction types
        // are loaded.
        assertEquals(Arrays.asList("Ghana", "Kenya", "Nigeria"), items(R.id.country_name));
        assertEquals(0, items(R.id.transaction_type).size());
    }

    private void start() {
        // setup runs create, start and resume, so the activity begins logging in at once.
        controller = Robolectric.buildActivity(MoneyTransferActivity.class).setup();
        activity = controller.get();
    }

    private void openInput() throws Exception {
        // The activity is started only once per test; later calls reuse it.
        if (activity == null) start();
        waitFor(() -> !Connector.progressDialog.isShowing());
        view(R.id.new_money_transfer).performClick();
        // Waiting on account_type, the last spinner filled, makes sure all three lists are loaded.
        waitFor(() -> shown() instanceof TransferInputFragment && !items(R.id.account_type).isEmpty());
    }

    private void submit(String number, String amount) throws Exception {
        ((EditText) view(R.id.transaction_number)).setText(number);
        ((EditText) view(R.id.amount)).setText(amount);
        ((EditText) view(R.id.notification_number)).setText("0209999999");
        view(R.id.submit_button).performClick();
        // The fragment can be found before its views exist, so the confirm button is checked too.
        waitFor(() -> shown() instanceof ConfirmationFragment && view(R.id.confirm_button) != null);
    }

    private void confirm(String password) throws Exception {
        view(R.id.confirm_button).performClick();
        // The click opens a password dialog; OK sends the confirmation, and idling the looper lets
        // the click's work run.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ((EditText) dialog.findViewById(R.id.confirmation_password)).setText(password);
        dialog.findViewById(R.id.ok_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Object shown() {
        // The fragment in the page container tells which screen is shown.
        return activity.getSupportFragmentManager().findFragmentById(R.id.mobile_money_page_container);
    }

    private View view(int id) {
        return activity.findViewById(id);
    }

    private void select(int spinner, int position) {
        ((Spinner) view(spinner)).setSelection(position);
    }

    private List<String> items(int spinner) {
        List<String> items = new ArrayList<String>();
        Spinner view = (Spinner) view(spinner);
        // A missing spinner gives an empty list rather than an exception, so waits can poll before
        // the view exists.
        for (int i = 0; view != null && i < view.getCount(); i++) items.add((String) view.getItemAtPosition(i));
        return items;
    }

    private List<String> selected(int... spinners) {
        List<String> selected = new ArrayList<String>();
        for (int id : spinners) selected.add((String) ((Spinner) view(id)).getSelectedItem());
        return selected;
    }

    private List<String> texts(int... ids) {
        List<String> texts = new ArrayList<String>();
        for (int id : ids) texts.add(((TextView) view(id)).getText().toString());
        return texts;
    }

    /** Each history row as "name icon number amount", each header as its text. */
    private List<String> rows() {
        ListView list = (ListView) view(R.id.money_transfer_history);
        List<String> rows = new ArrayList<String>();
        for (int i = 0; list != null && list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            // Each row is built without a recycled view, and its tag holds the view holder;
            // viewType 1 marks a date header.
            View row = list.getAdapter().getView(i, null, list);
            HistoryViewHolder holder = (HistoryViewHolder) row.getTag();
            rows.add(holder.viewType == 1 ? holder.textView.getText().toString() : holder.nameView.getText() + " "
                    + activity.getResources().getResourceEntryName(shadowOf(holder.typeIcon.getBackground()).getCreatedFromResId())
                    + " " + holder.numberView.getText() + " " + holder.amountView.getText());
        }
        return rows;
    }

    private static Transaction transaction(int id, int status, String number, int amount, long date) {
        Transaction transaction = new Transaction(id, number, "LOGIN_ID", amount, date);
        // The status is set after construction because the constructor takes none.
        transaction.status = status;
        return transaction;
    }

    /** Makes a transfer on the server as another device of the account would; returns its id. */
    private String confirmOnServer(String amount) throws Exception {
        // Opens a socket of its own, logs in as LOGIN_ID and uses the session from the reply to
        // confirm a transfer to 0243333333.
        try (Socket socket = new Socket("127.0.0.1", server.getPort())) {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            socket.getOutputStream().write(PacketBuilder.buildLoginRequest("LOGIN_ID"));
            String session = TransferRequests.value(read(in), TransferRequests.SESSION_TAG);
            socket.getOutputStream().write(PacketBuilder.buildConfirmTransferRequest(session, "PASSWORD", "9",
                    "Bank deposit", "Savings", "1", "0243333333", amount));
            return TransferRequests.value(read(in), TransferRequests.TRANSACTION_TAG);
        }
    }

    private static byte[] read(DataInputStream in) throws Exception {
        byte[] packet = new byte[4];
        in.readFully(packet);
        // The last two header bytes are a big-endian body length: 0x01 0x2C gives 300, so the
        // packet grows to 304 bytes and the rest is read into it.
        packet = Arrays.copyOf(packet, 4 + ((packet[2] & 0xFF) << 8 | packet[3] & 0xFF));
        in.readFully(packet, 4, packet.length - 4);
        return packet;
    }

    /** Lets the main looper run while the app's threads and the server work. */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Each round advances the main looper by 20 ms and sleeps 20 ms; after 10 s the assertion
        // fails with "timed out".
        for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean(); Thread.sleep(20)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }
}
