/*
 * Shows a short connection-closed toast on the UI thread for a failed ConnectTask, using the
 * task's activity as the context.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

import android.widget.Toast;

import com.elvalio.mobiledialer.nahida_telecom.nahida_telecom.R;

final class ConnectTaskToast implements Runnable {
    final ConnectTask task;

    ConnectTaskToast(ConnectTask task) {
        this.task = task;
    }

    public final void run() {
        Toast.makeText(task.activity, R.string.connection_closed_alert,
                Toast.LENGTH_SHORT).show();
    }
}
