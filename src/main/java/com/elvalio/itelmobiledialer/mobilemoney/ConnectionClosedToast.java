/*
 * Runnable posted by TransferTaskNoArgs when it cannot connect; shows a short connection-closed
 * toast with that task's activity as context.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

import android.widget.Toast;

import com.elvalio.mobiledialer.nahida_telecom.nahida_telecom.R;

final class ConnectionClosedToast implements Runnable {
    final TransferTaskNoArgs task;

    ConnectionClosedToast(TransferTaskNoArgs task) {
        this.task = task;
    }

    public final void run() {
        Toast.makeText(task.activity, R.string.connection_closed_alert,
                Toast.LENGTH_SHORT).show();
    }
}
