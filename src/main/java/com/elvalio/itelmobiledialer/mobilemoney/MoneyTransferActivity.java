/*
 * Hosts the mobile money screens and sets up the state the tasks share. The Connector,
 * SessionHandler, ResponseHandler and transfer list are static, so background tasks and fragments
 * reach them without a reference to the activity. onCreate sets these up and shows the log first,
 * and the three fragments are swapped in one container. The result receiver listens only between
 * onResume and onPause.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;

import com.elvalio.mobiledialer.nahida_telecom.nahida_telecom.R;

import java.util.ArrayList;

public class MoneyTransferActivity extends FragmentActivity{

    public static Connector connector;
    public static SessionHandler sessionHandler;
    public static ResponseHandler responseHandler;
    public static ArrayList<ServiceType> transferList;

    private MoneyTransferLogFragment reportFragment;
    private TransferInputFragment inputFragment;
    private ConfirmationFragment confirmFragment;

    private BroadcastReceiver resultReceiver = new MoneyTransferReceiver(this);
    private ReloadTask reloadTask = new ReloadTask(this, (byte) 0);
    private ConnectTask connectTask = new ConnectTask(this, (byte) 0);
    private TransferTaskNoArgs balanceCheckTask = new TransferTaskNoArgs(this, (byte) 0);
    Handler handler;

    /**
     * Runs the pending requests on a new ArgumentTransferTask each call, since an AsyncTask
     * instance can run only once.
     */
    public void executeRequest(String[] pendingRequests){
        new ArgumentTransferTask(this, pendingRequests).execute("");
    }

    public void showReportFragment(){
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // Each show method replaces whatever fragment is in the container, reusing the instances
        // made in onCreate.
        transaction.replace(R.id.mobile_money_page_container, reportFragment, "MoneyTransferReportFragment").commit();
    }

    public void showInputFragment(){
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.mobile_money_page_container, inputFragment, "MoneyTransferInputFragment").commit();
    }

    public void showConfirmFragment(){
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.mobile_money_page_container, confirmFragment, "MoneyTransferConfirmFragment").commit();
    }

    public void reloadBalance(){
        requestBalance();
    }

    public void requestBalance(){
        // A fresh task each time, because executing an AsyncTask instance a second time throws.
        balanceCheckTask = new TransferTaskNoArgs(this, (byte) 0);
        balanceCheckTask.execute();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // getInstance comes before configure so the connector and its progress dialog exist.
        // configure then keeps the current static credentials and reads host and port from the
        // MobileDialer preferences, with built-in defaults.
        connector = Connector.getInstance(this);
        SharedPreferences settings = getSharedPreferences("MobileDialer", 0);
        Connector.configure(Connector.loginId, Connector.password, settings.getString("money_transfer_host", "203.0.113.10"),
                settings.getInt("money_transfer_port", 443));
        sessionHandler = new SessionHandler();
        responseHandler = new ResponseHandler();
        handler = new Handler();
        transferList = new ArrayList();

        setContentView(R.layout.money_transfer_container);
        reportFragment = new MoneyTransferLogFragment();
        inputFragment = new TransferInputFragment();
        confirmFragment = new ConfirmationFragment();

        showReportFragment();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes the shared socket; the static connector field itself stays set.
        connector.disconnect();
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(resultReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter();
        // Bank-list and login-failed broadcasts are not in this filter, so this receiver does not
        // get them, and broadcasts sent while paused are missed.
        filter.addAction(Connector.COUNTRY_LIST_ACTION);
        filter.addAction(Connector.AMOUNT_ACTION);
        filter.addAction(Connector.MONEY_TRANSFER_ACTION);
        filter.addAction(Connector.CHECK_STATUS_ACTION);
        registerReceiver(resultReceiver, filter);
    }
}
