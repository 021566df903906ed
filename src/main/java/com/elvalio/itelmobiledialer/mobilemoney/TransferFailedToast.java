/*
 * Posted by ArgumentTransferTask when connecting fails; shows the long update-failed toast with
 * that task's activity as the context.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

import android.widget.Toast;

import com.elvalio.mobiledialer.nahida_telecom.nahida_telecom.R;

final class TransferFailedToast implements Runnable {
    final ArgumentTransferTask task;

    TransferFailedToast(ArgumentTransferTask task) {
        this.task = task;
    }

    public final void run() {
        Toast.makeText(task.activity, R.string.update_failed_alert,
                Toast.LENGTH_LONG).show();
    }
}
