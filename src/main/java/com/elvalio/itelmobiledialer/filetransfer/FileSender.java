package com.elvalio.itelmobiledialer.filetransfer;

import android.util.Log;

import java.io.File;
import java.net.DatagramPacket;
import java.net.InetSocketAddress;

/** The sending side of one file transfer; SenderLoop sends, SenderAckReceiver reads the answers. */
final class FileSender extends FileTransferBase {
    /** The sender gives up when nothing comes back from the receiver for this long (ms). */
    static int timeout = 15000;
    final SendListener listener;
    volatile boolean finished = false;
    volatile boolean confirmed = false;
    /**
     * Starts at construction; SenderLoop restarts it when the socket opens.
     */
    volatile long lastAckTime = System.currentTimeMillis();
    /**
     * A double, so the progress division is not truncated to whole numbers.
     */
    double ackedSegments = 0.0d;
    private final long fileSize;

    FileSender(String filePath, int localPort, InetSocketAddress destAddr, SendListener listener) {
        this.file = new File(filePath);
        this.fileName = this.file.getName();
        this.fileSize = this.file.length();
        this.port = localPort;
        this.remoteAddress = destAddr;
        this.listener = listener;
        this.segmentSizes = getSegmentSizes(this.fileSize);
        // Needs a segment 0: a 0-byte file has no segments, and [0] throws.
        this.ackWindow = new AckWindow(0, this.segmentSizes[0]);
        // One packet object is reused for every send; SenderLoop replaces its data each time.
        this.dataPacket = new DatagramPacket(new byte[0], 0, destAddr);
    }

    void updateProgress() {
        // ceil rounds any started percent up: 1 of 3 gives 33.33, shown as 34.
        Log.d("FtLog", "sent " + Math.ceil((this.ackedSegments / getSegmentCount(this.fileSize)) * 100.0d) + "%");
    }
}
