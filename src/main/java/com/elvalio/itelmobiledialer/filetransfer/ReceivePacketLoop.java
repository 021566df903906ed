/*
 * Runs the receive side of one transfer on its own thread. It reads datagrams from the receiver's
 * socket and writes segment data into the destination file at the offset given by each sequence
 * number. It sends back acknowledgement windows and segment-end packets. Progress lives in the
 * shared FileReceiver: the ack window tracks which packets of the current segment have arrived,
 * and currentSegment advances when a matching end packet arrives. The loop stops on finished, on
 * cancel or after 60 straight timeouts, and the finally block reports the outcome and closes the
 * file and socket.
 */
package com.elvalio.itelmobiledialer.filetransfer;

import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.DatagramPacket;
import java.net.SocketTimeoutException;

final class ReceivePacketLoop implements Runnable {
    /**
     * This is null if opening failed; the loop then reports failure and stops on its first pass.
     */
    private RandomAccessFile mRandDestFile;
    /**
     * Ring of the last ten received sequence numbers, filled at windowIndex and sent as a batch
     * acknowledgement.
     */
    private int[] segmentsWindowArray = null;
    private int windowIndex = 0;
    final FileReceiver receiver;

    public ReceivePacketLoop(FileReceiver fileReceiver, File file) {
        this.receiver = fileReceiver;
        this.segmentsWindowArray = new int[10];
        try {
            // The rw mode creates the file if it is missing and keeps existing bytes, so each
            // packet is written in place at its computed offset.
            this.mRandDestFile = new RandomAccessFile(file, "rw");
        } catch (Exception e) {
            Log.w("FTLog", "Could not create destination file : " + e.getMessage());
            e.printStackTrace();
        }
    }

    @Override
    public final void run() {
        byte[] buf = new byte[FileReceiver.maxPacketSize];
        DatagramPacket packet = new DatagramPacket(buf, buf.length);
        try {
            int mCurrentSegmentIndexForDataPacket = 0;
            while (true) {
                // Exits when the transfer is cancelled, finished, or has hit 60 timeouts in a row;
                // the finally block then decides which listener call to make.
                if (!this.receiver.active || this.receiver.finished || this.receiver.timeoutCount >= 60) {
                    break;
                }
                // Reaching here means finished is false, so onFailed is the call made. The timer
                // is stopped as stopTimer does. The finally block then adds no second callback,
                // because finished is false and timeoutCount is below 60.
                if (this.mRandDestFile == null) {
                    if (this.receiver.finished) {
                        this.receiver.listener.onReceived();
                    } else {
                        this.receiver.listener.onFailed();
                    }
                    this.receiver.running = false;
                    if (this.receiver.timer != null) {
                        this.receiver.timer.cancel();
                        this.receiver.timer = null;
                    }
                    Log.d("FTLog", "mRandDestFile is null. Stopping file receiving.");
                    break;
                }
                // When the receiver has moved to a later segment, the ack window is reset to that
                // segment's packet count before the next read.
                if (mCurrentSegmentIndexForDataPacket < this.receiver.currentSegment && this.receiver.currentSegment < this.receiver.segmentSizes.length) {
                    this.receiver.ackWindow.setSegment(this.receiver.currentSegment, this.receiver.segmentSizes[this.receiver.currentSegment]);
                    mCurrentSegmentIndexForDataPacket = this.receiver.currentSegment;
                }
                try {
                    Log.d("FTLog", "Waiting for receiving data");
                    this.receiver.socket.receive(packet);
                    // An arriving datagram cancels the start-up timer and clears the timeout
                    // streak.
                    this.receiver.running = false;
                    if (this.receiver.timer != null) {
                        this.receiver.timer.cancel();
                        this.receiver.timer = null;
                    }
                    this.receiver.timeoutCount = 0;
                } catch (SocketTimeoutException e2) {
                    // On a read timeout, the two-byte packet is resent to the peer and the streak
                    // grows. At 60 the loop stops and the finally block reports failure.
                    try {
                        this.receiver.timeoutCount++;
                        this.receiver.sendPacket(this.receiver.ackPacket);
                    } catch (Exception e3) {
                        e3.printStackTrace();
                    }
                    Log.e("FtLog37", "FileReceiver sending dummy data - " + e2.getMessage());
                    continue;
                } catch (IOException e) {
                    // Other I/O errors are logged and the read is retried, without counting toward
                    // the timeout limit.
                    e.printStackTrace();
                    Log.e("FtLog37", "FileReceiver PacketReceiver Socket receive function - " + e.getMessage());
                    continue;
                }
                int packetType = PacketParser.getPacketType(packet.getData());
                int packetID = PacketParser.getPacketId(packet.getData());
                switch (packetType) {
                    case 1:
                        // Segment packets are ignored once every segment has been passed.
                        if (this.receiver.currentSegment < this.receiver.segmentSizes.length) {
                            SegmentData segmentData = PacketParser.parseSegment(packetID, packet.getData());
                            // Sequence numbers are global, so dividing by SEGMENT_PACKETS gives
                            // the segment. For example, if SEGMENT_PACKETS were 100, sequence 250
                            // belongs to segment 2. Only packets for the current segment are
                            // acknowledged and written.
                            if (this.receiver.currentSegment == segmentData.sequence / FileTransferBase.SEGMENT_PACKETS) {
                                this.segmentsWindowArray[this.windowIndex] = segmentData.sequence;
                                // When slot 9 is filled, all ten entries are sent as one window.
                                if (this.windowIndex == 9) {
                                    try {
                                        byte[] buffer = PacketEncoder.encodeWindow(this.segmentsWindowArray, 10);
                                        this.receiver.dataPacket.setData(buffer);
                                        this.receiver.dataPacket.setLength(buffer.length);
                                        this.receiver.dataPacket.setSocketAddress(this.receiver.remoteAddress);
                                        this.receiver.sendPacket(this.receiver.dataPacket);
                                    } catch (Exception e4) {
                                        e4.printStackTrace();
                                    }
                                } else if (this.receiver.ackWindow.pendingCount() <= this.windowIndex + 1) {
                                    try {
                                        byte[] buffer2 = PacketEncoder.encodeWindow(this.segmentsWindowArray, this.windowIndex + 1);
                                        this.receiver.dataPacket.setData(buffer2);
                                        this.receiver.dataPacket.setLength(buffer2.length);
                                        this.receiver.dataPacket.setSocketAddress(this.receiver.remoteAddress);
                                        this.receiver.sendPacket(this.receiver.dataPacket);
                                    } catch (Exception e5) {
                                        e5.printStackTrace();
                                    }
                                }
                                // The slot index wraps after 9, and the next round overwrites the
                                // oldest entries.
                                this.windowIndex = (this.windowIndex + 1) % 10;
                                // A duplicate is acknowledged again but counted only once for
                                // progress.
                                if (!this.receiver.ackWindow.isReceived(segmentData.sequence)) {
                                    this.receiver.ackWindow.markReceived(segmentData.sequence);
                                    this.receiver.receivedSegments += 1.0d;
                                    this.receiver.updateProgress();
                                }
                                try {
                                    if (this.mRandDestFile != null) {
                                        // The offset is sequence times PACKET_SIZE, so a duplicate
                                        // rewrites the same bytes. On a write failure the return
                                        // still runs the finally block, which adds no second
                                        // callback because finished is false and timeoutCount was
                                        // just reset.
                                        this.mRandDestFile.seek(segmentData.sequence * FileTransferBase.PACKET_SIZE);
                                        this.mRandDestFile.write(segmentData.data);
                                    }
                                } catch (Exception e6) {
                                    e6.printStackTrace();
                                    Log.e("FtLog", "Unable to write file " + e6.getMessage());
                                    this.receiver.listener.onFailed();
                                    return;
                                }
                            }
                            // Once no packet of the segment is pending, a segment-end packet
                            // carrying the segment's last global sequence is sent. It is sent
                            // again for every later packet of that segment until an end packet
                            // advances currentSegment.
                            if (this.receiver.ackWindow.pendingCount() == 0) {
                                // For example, with SEGMENT_PACKETS of 100 and a segment 2 holding
                                // 40 packets, the value is 2*100 + 40 - 1 = 239.
                                int lastByteSequence = (this.receiver.currentSegment * FileTransferBase.SEGMENT_PACKETS) + this.receiver.segmentSizes[this.receiver.currentSegment] - 1;
                                try {
                                    byte[] buffer3 = PacketEncoder.encodeSegmentEnd(lastByteSequence);
                                    this.receiver.dataPacket.setData(buffer3);
                                    this.receiver.dataPacket.setLength(buffer3.length);
                                    this.receiver.dataPacket.setSocketAddress(this.receiver.remoteAddress);
                                    this.receiver.sendPacket(this.receiver.dataPacket);
                                } catch (Exception e7) {
                                    e7.printStackTrace();
                                }
                                // Completing the last segment finishes the transfer without
                                // waiting for the peer's end packet.
                                if (this.receiver.currentSegment == this.receiver.segmentSizes.length - 1) {
                                    this.receiver.finished = true;
                                }
                            }
                        }
                        break;
                    // Packets of types 3 to 5 are consumed and discarded.
                    case 3:
                        break;
                    case 4:
                        break;
                    case 5:
                        break;
                    case 6:
                        int end = PacketParser.parseEnd(packetID, packet.getData());
                        // An end packet advances currentSegment only when its sequence falls in
                        // the current segment, so repeated end packets for earlier segments are
                        // ignored.
                        if (end / FileTransferBase.SEGMENT_PACKETS == this.receiver.currentSegment) {
                            this.receiver.currentSegment++;
                            if (this.receiver.currentSegment > this.receiver.segmentSizes.length - 1) {
                                Log.d("FtLog37", "File receive complete");
                                this.receiver.finished = true;
                            }
                        }
                        break;
                    default:
                        break;
                }
            }
        } catch (Exception e8) {
            // Any other exception ends the loop, but the clean-up below still runs.
            Log.e("FtLog", "Exception inside while loop of receive : " + e8.getMessage());
            e8.printStackTrace();
        } finally {
            try {
                // After a cancel, neither callback fires unless the timeout limit was also
                // reached.
                if (this.receiver.finished) {
                    this.receiver.listener.onReceived();
                } else if (this.receiver.timeoutCount >= 60) {
                    this.receiver.listener.onFailed();
                }
                if (this.mRandDestFile != null) {
                    this.mRandDestFile.close();
                }
                if (this.receiver.socket != null) {
                    this.receiver.socket.close();
                    // Nulling the field lets later code see that this transfer's socket is gone.
                    this.receiver.socket = null;
                }
                Log.i("FTLog", "File receiver thread stopped");
            } catch (IOException e9) {
                e9.printStackTrace();
            }
        }
    }
}
