package com.elvalio.itelmobiledialer.filetransfer;

/** Keeps sending the receiver's ack packet to the sender until the first data arrives. */
final class ReceiverLoop implements Runnable {
    final FileReceiver receiver;

    ReceiverLoop(FileReceiver fileReceiver) {
        this.receiver = fileReceiver;
    }

    @Override
    public final void run() {
        try {
            while (this.receiver.running && this.receiver.active) {
                this.receiver.sendPacket(this.receiver.ackPacket);
                // The ack is repeated every 100 ms until running or active turns false; an
                // interrupt ends the loop as well.
                Thread.sleep(100L);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
