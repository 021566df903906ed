/*
 * Runs on one thread. It binds the receiver's UDP socket, starts its timer, then runs the packet
 * receive loop on the same thread.
 */
package com.elvalio.itelmobiledialer.filetransfer;

import android.util.Log;

import java.net.DatagramSocket;

/** Opens the receiver's socket, starts its timer and ack loop, then receives the file. */
final class ReceiverStarter implements Runnable {
    final FileReceiver receiver;

    ReceiverStarter(FileReceiver fileReceiver) {
        this.receiver = fileReceiver;
    }

    @Override
    public final void run() {
        try {
            this.receiver.socket = new DatagramSocket(this.receiver.port);
            // The timeout makes each blocking receive return after socketTimeout ms, so the loop
            // can count idle waits.
            this.receiver.socket.setSoTimeout(FileTransferBase.socketTimeout);
        } catch (Exception e) {
            Log.e("FtLog", "FileReceiver could not open port " + this.receiver.port + " - " + e.getMessage());
            // If the port cannot be opened, only onFailed is called; no timer or loop starts.
            this.receiver.listener.onFailed();
            return;
        }
        FileReceiver.startTimer(this.receiver);
        // Runs directly, not on a new thread, so this runnable lasts as long as the receive does.
        new ReceivePacketLoop(this.receiver, this.receiver.file).run();
    }
}
