/*
 * Keeps one socket connection to the transfer server and turns each reply into a stored result
 * plus a broadcast. getInstance and configure come first, and tasks call isConnected and connect
 * from worker threads. readResponse reads one length-framed message, and handleMessage sorts it by
 * type. A parsed reply is kept in a public field of the shared instance and announced by an Intent
 * that carries only its action, so receivers read the data back from the instance.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;

public final class Connector {

    public static final String COUNTRY_LIST_ACTION = "counrty_list_action";
    public static final String BANK_LIST_ACTION = "bank_list_action";
    public static final String AMOUNT_ACTION = "amount_action";
    public static final String MONEY_TRANSFER_ACTION = "money_transfer_action";
    public static final String CHECK_STATUS_ACTION = "check_status_action";
    public static final String LOGIN_FAILED_ACTION = "login_failed_action";

    private String tag = "Connector";

    private Socket socket = null;
    private Context context = null;

    public String transactionStatus = null;
    public static boolean configured = false;
    public static String loginId = "";
    public static String password = "";
    private static String host = "";
    private static int port = 0;

    public ArrayList<ServiceType> countryList = null;
    public BankList bankList = null;
    public SessionHandler amountInfo = null;
    public ServiceType transferResult = null;

    public ArrayList<ServiceType> statusHistory = null;

    static Connector instance = null;

    public static boolean autoReconnect = true;
    public static ProgressDialog progressDialog;

    /**
     * Set true by connect before the reader thread starts, and false by handleMessage on an
     * unknown message type.
     */
    boolean running = true;

    ReaderThread readerThread = null;

    private Connector(){

    }

    /**
     * Creates the instance and its ProgressDialog only on the first call, so the dialog stays
     * bound to that first context. Every call replaces the stored context used for broadcasts.
     */
    public static Connector getInstance(Context context){
        if (instance == null) {
            instance = new Connector();
            progressDialog = new ProgressDialog(context);
        }
        instance.context = context;
        return instance;
    }

    public static void configure(String lid, String passwd, String host, int port){
        loginId = lid;
        password = passwd;
        Connector.host = host;
        Connector.port = port;
        // the passed login id and password are overridden by fixed ones
        loginId = "LOGIN_ID";
        password = "PASSWORD";
        configured = true;
    }

    public void handleMessage(byte[] buffer){
        int messageType = TransferRequests.getMessageType(buffer);
        Intent intent = new Intent();

        Log.i(tag, "Message Type: " + Integer.toHexString(messageType));

        switch (messageType){
            case 0x202:
                progressDialog.dismiss();
                intent.setAction(Connector.LOGIN_FAILED_ACTION);
                context.getApplicationContext().sendBroadcast(intent);
                break;

            case 0x483:
                String resultCode = TransferRequests.parseResultCode(buffer);
                // Result code "6" logs in again with the stored credentials, and "0" clears the
                // session id before logging in. "1" carries the country list, and any other code
                // is ignored.
                if ("6".equals(resultCode)){
                    TransferRequests.login(socket, loginId, password);
                }
                else if ("0".equals(resultCode)){
                    TransferRequests.sessionId = "";
                    TransferRequests.login(socket, loginId, password);
                }
                else if ("1".equals(resultCode)){
                    countryList = TransferRequests.parseCountryList(buffer);
                    intent.setAction(Connector.COUNTRY_LIST_ACTION);
                    context.getApplicationContext().sendBroadcast(intent);
                }
                break;

            case 0x20A:
                countryList = TransferRequests.parseCountryList(buffer);
                intent.setAction(Connector.COUNTRY_LIST_ACTION);
                context.getApplicationContext().sendBroadcast(intent);
                break;

            case 0x485:
                bankList = TransferRequests.parseBankList(buffer);
                intent.setAction(Connector.BANK_LIST_ACTION);
                context.getApplicationContext().sendBroadcast(intent);
                break;

            case 0x487:
                amountInfo = TransferRequests.parseAmountInfo(buffer);
                intent.setAction(Connector.AMOUNT_ACTION);
                context.getApplicationContext().sendBroadcast(intent);
                break;

            case 0x489:
                transferResult = TransferRequests.parseTransferResult(buffer);
                intent.setAction(Connector.MONEY_TRANSFER_ACTION);
                context.getApplicationContext().sendBroadcast(intent);
                break;

            case 0x20E:
                statusHistory = TransferRequests.parseStatusHistory(buffer);
                intent.setAction(Connector.CHECK_STATUS_ACTION);
                context.getApplicationContext().sendBroadcast(intent);
                break;

            default:
                // Unknown type: clears running, closes the socket and hides the progress dialog;
                // no broadcast is sent.
                Log.d("Unknown Response", Integer.toHexString(messageType));
                running = false;
                disconnect();
                progressDialog.dismiss();
        }
    }

    public boolean isConnected() {
        // True only when the singleton exists and its socket is open, connected and has neither
        // input nor output shut down. A null socket after disconnect makes it false.
        return instance != null && socket != null && !socket.isClosed() && socket.isConnected() && !socket.isInputShutdown() && !socket.isOutputShutdown();
    }

    /**
     * Blocks while the socket opens, so callers run it on a worker thread. On IOException the
     * socket field keeps its previous value and only a log line is left, so callers recheck
     * isConnected afterwards, as the tasks do.
     */
    public void connect() {

        Log.v("Connect Status", "Connecting to "+host+" on "+port+"...");

        try {

            TransferRequests.sessionId = "";
            socket = new Socket(host, port);
            running = true;

            readerThread = new ReaderThread(this);
            readerThread.start();

            Log.v("Connect Status", "Connected");

        } catch (IOException e) {
            Log.v("Connect Status", "Not Connected");
            e.printStackTrace();
        }
    }

    public void disconnect() {
        Log.v("Connect Status", "Clossing Connection "+host+" on "+port+"...");

        // If the socket is already null, the resulting exception is caught and logged, so a
        // repeated call only logs.
        try {
            socket.close();
            socket = null;
            Log.v("Connect Status", "Connection Closed");
        } catch (Exception e) {
            Log.v("Connect Status", "Connection not Closed");
            e.printStackTrace();
        }
    }

    /**
     * Reads one message: a 4-byte header whose bytes 2 and 3 give the body length big-endian, then
     * that many body bytes from offset 4. Header bytes ending 0x00 0x2C mean 44 bytes at offsets 4
     * to 47. readFully blocks until all bytes arrive or the stream ends.
     */
    public byte[] readResponse() throws IOException {

        byte[] data = new byte[8192];
        DataInputStream in = new DataInputStream(socket.getInputStream());
        in.readFully(data, 0, 4);
        in.readFully(data, 4, (data[2] & 0xFF) << 8 | data[3] & 0xFF);

        Log.d("Read Completed", "Returnig : " + new String(data));

        return data;
    }

    /**
     * Clears the four per-transfer results; statusHistory and transactionStatus are left as they
     * are.
     */
    public void clearData() {
        countryList = null;
        bankList = null;
        amountInfo = null;
        transferResult = null;
    }

    public Socket getSocket() {
        return socket;
    }
}
