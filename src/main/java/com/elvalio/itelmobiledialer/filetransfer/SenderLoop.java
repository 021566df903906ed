/*
 * Runs the sending side on its own thread. It opens the socket and starts SenderAckReceiver to
 * read answers, then works through segments in order. For each segment it resets the AckWindow and
 * resends unacked packets until another thread sets confirmed. After each tenth packet it briefly
 * waits for the window's first ack. silent() compares lastAckTime to FileSender.timeout, so a
 * receiver that stops answering ends the send with onFailed. cancel ends it silently.
 */
package com.elvalio.itelmobiledialer.filetransfer;

import android.util.Log;

import java.io.RandomAccessFile;
import java.net.DatagramSocket;

/**
 * Sends a file segment by segment: the segment's unacked packets in windows of ten, again and again
 * until the receiver's segment end has confirmed it; gives up when the receiver stays silent.
 */
final class SenderLoop implements Runnable {
    final FileSender sender;
    private final byte[] buffer = new byte[FileTransferBase.PACKET_SIZE];

    SenderLoop(FileSender fileSender) {
        this.sender = fileSender;
    }

    @Override
    public final void run() {
        // The file is closed on every exit path, including a return or an exception.
        try (RandomAccessFile in = new RandomAccessFile(this.sender.file, "r")) {
            this.sender.socket = new DatagramSocket(this.sender.port);
            // Restarts the silence clock so time spent opening does not count.
            this.sender.lastAckTime = System.currentTimeMillis();
            // Started after the socket is assigned, since the receiver thread reads on it.
            new Thread(new SenderAckReceiver(this.sender, (byte) 0)).start();
            for (int segment = 0; segment < this.sender.segmentSizes.length; segment++) {
                // For example, segment 2 covers sequences 2048 up to 2048 plus its size.
                int first = segment * FileTransferBase.SEGMENT_PACKETS;
                int end = first + this.sender.segmentSizes[segment];
                // The window is reset before confirmed is cleared, so acks for the new segment
                // count against it.
                this.sender.ackWindow.setSegment(segment, this.sender.segmentSizes[segment]);
                this.sender.confirmed = false;
                while (!this.sender.confirmed) {
                    // A cancel leaves without calling the listener.
                    if (!this.sender.active) {
                        return;
                    }
                    if (silent()) {
                        Log.e("FtLog", "No answer from the receiver, file sending failed");
                        this.sender.listener.onFailed();
                        return;
                    }
                    int sent = 0;
                    int windowStart = -1;
                    // Each pass sends only packets not yet acked. After every tenth, awaitAck
                    // waits on the first of those ten; for example, after sending 0 to 9 it waits
                    // for 0.
                    for (int sequence = first; sequence < end && !this.sender.confirmed && !silent(); sequence++) {
                        if (!this.sender.ackWindow.isReceived(sequence)) {
                            send(in, sequence);
                            windowStart = windowStart < 0 ? sequence : windowStart;
                            if (++sent % 10 == 0) {
                                awaitAck(windowStart);
                                windowStart = -1;
                            }
                        }
                    }
                    if (sent == 0) {
                        // Resending the last packet prompts the receiver to send its segment end
                        // again.
                        send(in, end - 1); // all acked but no segment end yet: the receiver answers it again
                    }
                    // Waits for this segment's confirmation before another pass.
                    awaitAck(-1);
                }
            }
        } catch (Exception e) {
            // Errors after cancel, for example from the closed socket, are not reported.
            if (this.sender.active) {
                e.printStackTrace();
                this.sender.listener.onFailed();
            }
        }
    }

    private boolean silent() {
        // True once more than FileSender.timeout ms have passed since the last answer.
        return System.currentTimeMillis() - this.sender.lastAckTime > FileSender.timeout;
    }

    private void send(RandomAccessFile in, int sequence) throws Exception {
        // The long cast keeps the offset from overflowing int; sequence 3000 seeks to byte
        // 3072000.
        in.seek((long) sequence * FileTransferBase.PACKET_SIZE);
        // The last packet may be short: a 2500-byte file gives 452 bytes at sequence 2.
        int length = in.read(this.buffer, 0, this.buffer.length);
        this.sender.dataPacket.setData(PacketEncoder.encodeData(sequence, this.buffer, length));
        this.sender.sendPacket(this.sender.dataPacket);
    }

    /** Waits a little for the packet's ack (or, for -1, the segment's confirmation). */
    private void awaitAck(int sequence) throws InterruptedException {
        // Waits at most about 50 ms in 1 ms sleeps. It stops early on cancel or confirmation, or,
        // for a real sequence, once that packet is acked.
        for (int i = 0; i < 50 && this.sender.active && !this.sender.confirmed
                && (sequence < 0 || !this.sender.ackWindow.isReceived(sequence)); i++) {
            Thread.sleep(1L);
        }
    }
}
