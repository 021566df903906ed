/*
 * Timer task scheduled by FileReceiver.startTimer. When it fires, it clears the receiver's running
 * flag and cancels and drops the timer, the same steps stopTimer performs.
 */
package com.elvalio.itelmobiledialer.filetransfer;

import java.util.TimerTask;

final class ReceiveTimeoutTask extends TimerTask {
    final FileReceiver receiver;

    ReceiveTimeoutTask(FileReceiver fileReceiver) {
        this.receiver = fileReceiver;
    }

    @Override
    public final void run() {
        this.receiver.running = false;
        if (this.receiver.timer != null) {
            this.receiver.timer.cancel();
            this.receiver.timer = null;
        }
    }
}
