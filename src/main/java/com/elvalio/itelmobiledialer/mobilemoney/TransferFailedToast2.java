/*
 * Posted by TransferTask2 when it cannot connect; shows a short connection-closed toast in the
 * activity that holds the task's fragment.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

import android.widget.Toast;

import com.elvalio.mobiledialer.nahida_telecom.nahida_telecom.R;

final class TransferFailedToast2 implements Runnable {
    final TransferTask2 task;

    TransferFailedToast2(TransferTask2 task) {
        this.task = task;
    }

    @Override
    public final void run() {
        Toast.makeText(task.fragment.getActivity(), R.string.connection_closed_alert,
                Toast.LENGTH_SHORT).show();
    }
}
