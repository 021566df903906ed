/*
 * Runs on the UI thread after TransferTask fails to connect: it hides the input fragment's
 * progress and shows the connection-closed toast in that fragment's activity.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

import android.widget.Toast;

import com.elvalio.mobiledialer.nahida_telecom.nahida_telecom.R;

final class TransferErrorToast implements Runnable {
    private final TransferTask task;

    TransferErrorToast(final TransferTask task) {
        this.task = task;
    }

    @Override
    public final void run() {
        TransferInputFragment.dismissProgress();
        Toast.makeText(this.task.fragment.getActivity(), R.string.connection_closed_alert, Toast.LENGTH_SHORT).show();
    }
}
