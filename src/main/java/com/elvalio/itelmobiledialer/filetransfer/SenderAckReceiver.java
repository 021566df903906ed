/*
 * Reads the datagrams the receiving peer sends back to a FileSender until the sender is cancelled
 * or finished. Acknowledgement packets mark sequences as delivered in the sender's ack window and
 * update progress. A confirmation packet naming the current segment sets confirmed and advances
 * that segment, and one after the last segment finishes the transfer and calls onSent. Every
 * confirmation is echoed back with encodeConfirm. Each successful read also stamps lastAckTime on
 * the sender.
 */
package com.elvalio.itelmobiledialer.filetransfer;

import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;

final class SenderAckReceiver implements Runnable {
    final FileSender sender;

    private SenderAckReceiver(FileSender fileSender) {
        this.sender = fileSender;
    }

    SenderAckReceiver(FileSender fileSender, byte unused) {
        this(fileSender);
    }

    @Override
    public final void run() {
        byte[] buf = new byte[1024];
        DatagramPacket packet = new DatagramPacket(buf, buf.length);
        while (this.sender.active && !this.sender.finished) {
            try {
                // A missing or closed socket ends the loop instead of failing every read.
                if (this.sender.socket == null || this.sender.socket.isClosed()) {
                    Log.e("FtLog37", "File sender PacketReceiver socket closed");
                    break;
                }
                this.sender.socket.receive(packet);
                this.sender.lastAckTime = System.currentTimeMillis();
            } catch (IOException e) {
                // Other read errors are logged, and the read is retried while the sender is active
                // and not finished.
                e.printStackTrace();
                Log.e("FtLog37", "PacketReceiver ACK - " + e.getMessage());
                continue;
            }
            int packetType = PacketParser.getPacketType(packet.getData());
            int packetID = PacketParser.getPacketId(packet.getData());
            switch (packetType) {
                case 2:
                    int[] acks = PacketParser.parseAcks(packetID, packet.getData());
                    // Each acknowledged sequence is counted once, so repeated windows from the
                    // receiver do not inflate ackedSegments.
                    for (int i = 0; i < acks.length; i++) {
                        try {
                            if (!this.sender.ackWindow.isReceived(acks[i])) {
                                this.sender.ackWindow.markReceived(acks[i]);
                                this.sender.ackedSegments += 1.0d;
                                this.sender.updateProgress();
                            }
                        } catch (ArrayIndexOutOfBoundsException e) {
                            e.printStackTrace();
                            Log.e("FtLog", "The culprit acksequenceID " + acks[i]);
                        }
                    }
                    break;
                case 3:
                    PacketParser.parseStatus(packetID, packet.getData());
                    break;
                case 5:
                    int offset = PacketParser.parseConfirmation(packetID, packet.getData());
                    // The confirmation offset is a global sequence number, so dividing by
                    // SEGMENT_PACKETS gives its segment.
                    int segmentIndex = offset / FileTransferBase.SEGMENT_PACKETS;
                    Log.d("FtLog37", "Confirmation Segment Index " + segmentIndex + " mCurrentSegmentIndex " + this.sender.currentSegment);
                    // Only a confirmation for the current segment advances. A repeated one for an
                    // earlier segment is still echoed below, so the peer's retries get an answer.
                    if (segmentIndex == this.sender.currentSegment) {
                        this.sender.confirmed = true;
                        this.sender.currentSegment++;
                        Log.d("FtLog37", "mCurrentSegmentIndex after increment " + this.sender.currentSegment + " mSegmentSizeArray Length " + this.sender.segmentSizes.length);
                        if (this.sender.currentSegment > this.sender.segmentSizes.length - 1) {
                            Log.d("FtLog37", "File sending complete");
                            // finished is set before onSent, so this loop ends once the callback
                            // returns.
                            this.sender.finished = true;
                            if (this.sender.listener != null) {
                                this.sender.listener.onSent();
                            }
                        }
                    }
                    try {
                        // The echo reuses the receive packet, so buf is restored afterwards.
                        // Without that, the next read would go into the small confirm array.
                        byte[] confirmedByteArray = PacketEncoder.encodeConfirm(offset);
                        packet.setData(confirmedByteArray);
                        packet.setLength(confirmedByteArray.length);
                        packet.setSocketAddress(this.sender.remoteAddress);
                        this.sender.sendPacket(packet);
                    } catch (Exception e3) {
                        e3.printStackTrace();
                    }
                    packet.setData(buf);
                    break;
                default:
                    break;
            }
        }
        Log.i("FTLog", "Packet receiver thread stopped");
    }
}
