/*
 * Shows the short connection-closed toast for a ReloadTask that could not connect, using the
 * task's activity as the context, once posted to the UI thread.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

import android.widget.Toast;

import com.elvalio.mobiledialer.nahida_telecom.nahida_telecom.R;

final class ReloadTaskToast implements Runnable {
    final ReloadTask task;

    ReloadTaskToast(ReloadTask task) {
        this.task = task;
    }

    @Override
    public final void run() {
        Toast.makeText(task.activity, R.string.connection_closed_alert,
                Toast.LENGTH_SHORT).show();
    }
}
