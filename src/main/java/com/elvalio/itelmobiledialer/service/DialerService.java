/*
 * Keeps one SIPProvider for the service's lifetime. onCreate builds it from the saved settings,
 * each start command that carries a file hands that file to the provider's sender thread, and
 * onDestroy stops it. The provider calls back into the three notify methods, and each one logs its
 * message and shows it as a toast.
 */
package com.elvalio.itelmobiledialer.service;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.mobiledialer.nahida_telecom.nahida_telecom.R;

/**
 * The app's background service: registers the user with the signalling server (the "MobileDialer"
 * settings own_number, sip_server_host, sip_server_port), receives the files offered to the user and
 * sends the file its starting intent names (string extras "to", the number, and "file", the path).
 */
public class DialerService extends Service {
    private SIPProvider sipProvider;
    private final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    public void onCreate() {
        super.onCreate();
        SharedPreferences prefs = getSharedPreferences("MobileDialer", 0);
        try {
            // Any failure while the provider opens its socket and registers lands in the catch
            // below and is only logged.
            this.sipProvider = new SIPProvider(this, prefs.getString("own_number", ""),
                    prefs.getString("sip_server_host", "127.0.0.1"), prefs.getInt("sip_server_port", 5060));
        } catch (Exception e) {
            Log.e("DialerService", "Could not reach the signalling server: " + e.getMessage());
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Under START_STICKY a restarted service can get a null intent, so only a non-null intent
        // with a "file" extra queues anything.
        if (intent != null && intent.getStringExtra("file") != null) {
            this.sipProvider.fileSenderThread.addFileToQueue(intent.getStringExtra("to"), intent.getStringExtra("file"));
        }
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null lets clients start this service but not bind to it.
        return null;
    }

    @Override
    public void onDestroy() {
        this.sipProvider.stopProvider();
        super.onDestroy();
    }

    public void onFileTransferFinished() {
        show(getString(R.string.file_transfer_finished));
    }

    public void notifyFileSendFailed() {
        show(getString(R.string.file_send_failed));
    }

    public void showFileTransferError(int reasonCode, String reasonText) {
        show(getString(R.string.file_transfer_error, reasonCode, reasonText));
    }

    private void show(final String text) {
        Log.i("DialerService", text);
        // The toast is posted to the main looper because callers can be on other threads, and a
        // toast must be made on a looper thread.
        this.handler.post(() -> Toast.makeText(this, text, Toast.LENGTH_LONG).show());
    }
}
