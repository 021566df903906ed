/*
 * Holds the state of one incoming file transfer. The constructor picks a destination file under
 * external storage. It prepares a two-byte packet and a reusable outgoing packet, both aimed at
 * the sender, and splits the file size into segments with an ack window for the current one. The
 * packet loop, the timeout task and the static timer helpers read and write its package-visible
 * fields (currentSegment, finished, timeoutCount, receivedSegments, running, timer) directly, so
 * those fields are shared state across threads. startReceiving hands off to a new thread running
 * ReceiverStarter, so the caller is not blocked.
 */
package com.elvalio.itelmobiledialer.filetransfer;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.net.DatagramPacket;
import java.net.InetSocketAddress;
import java.util.Timer;

public final class FileReceiver extends FileTransferBase {
    /**
     * Size of the buffer the packet loop allocates for each datagram; it is static, so every
     * receiver shares it.
     */
    static int maxPacketSize = 1280;
    private byte[] ackBuffer;
    ReceiveListener listener;
    public boolean finished = false;
    double receivedSegments = 0.0d;
    private long fileSize = 0;
    private int lastPercent = 0;
    Thread processingThread = null;
    /**
     * Backing array for dataPacket until the packet loop replaces its data with encoded window or
     * segment-end buffers.
     */
    private byte[] dataBuffer = new byte[1400];
    /**
     * Consecutive socket read timeouts; the packet loop resets it on each datagram and stops at
     * 60.
     */
    int timeoutCount = 0;
    boolean running = true;
    Timer timer = null;
    Thread loopThread = new Thread(new ReceiverLoop(this));

    public FileReceiver(FileInfo fileInfo, int localPort, InetSocketAddress destAddr, ReceiveListener listener) {
        this.listener = listener;
        // The size arrives as text, so non-numeric text or a value outside int range throws here
        // and construction fails.
        this.fileSize = Integer.parseInt(fileInfo.getSize());
        this.fileName = fileInfo.getName();
        String dirPath = "ItelMobileDialer" + File.separator + "files";
        File directory = new File(Environment.getExternalStorageDirectory(), dirPath);
        if (!directory.exists()) {
            directory.mkdirs();
        }
        // Only the last path component of the offered name is kept, so a name like ../../x.txt is
        // stored as x.txt inside the chosen directory.
        String localName = baseName(fileInfo.getName());
        if (directory.isDirectory()) {
            this.file = new File(directory, localName);
        } else {
            this.file = new File(Environment.getExternalStorageDirectory(), localName);
        }
        Log.d("FTLog", "Receiving file path: " + this.file.getAbsolutePath());
        this.port = localPort;
        this.remoteAddress = destAddr;
        // The packet loop resends this two-byte packet as-is on each receive timeout.
        this.ackBuffer = new byte[2];
        this.ackPacket = new DatagramPacket(this.ackBuffer, this.ackBuffer.length);
        this.ackPacket.setSocketAddress(this.remoteAddress);
        this.dataPacket = new DatagramPacket(this.dataBuffer, this.dataBuffer.length);
        // The segment table is fixed here from the total size, and the ack window is sized to the
        // current segment's packet count.
        this.segmentSizes = getSegmentSizes(this.fileSize);
        this.ackWindow = new AckWindow(this.currentSegment, this.segmentSizes[this.currentSegment]);
        Log.d("FtLog", "filereceiver bound port " + localPort + " dest address " + destAddr);
    }

    /**
     * Rejects names whose last component is empty, . or .., which would otherwise resolve to the
     * directory itself or to its parent.
     */
    private static String baseName(String name) {
        String base = new File(name).getName();
        if (base.length() == 0 || base.equals(".") || base.equals("..")) {
            throw new IllegalArgumentException("Invalid file name: " + name);
        }
        return base;
    }

    static void stopTimer(FileReceiver receiver) {
        receiver.running = false;
        if (receiver.timer != null) {
            receiver.timer.cancel();
            receiver.timer = null;
        }
    }

    // Starts the loop thread and stops the timer again after five seconds
    static void startTimer(FileReceiver receiver) {
        receiver.running = true;
        receiver.loopThread.start();
        receiver.timer = new Timer();
        receiver.timer.schedule(new ReceiveTimeoutTask(receiver), 5000L);
    }

    @Override
    public final void cancel() {
        super.cancel();
        this.active = false;
        if (this.processingThread != null) {
            this.processingThread.interrupt();
        }
    }

    public final String getFilePath() {
        return this.file != null ? this.file.getAbsolutePath() : null;
    }

    public final void updateProgress() {
        // Rounds up the share of segments received: with 7 received and a getSegmentCount of 20,
        // ceil(0.35 * 100) = 35.
        double percent = Math.ceil((this.receivedSegments / getSegmentCount(this.fileSize)) * 100.0d);
        Log.d("FtLog", "progress percentage " + percent);
        // lastPercent advances only once the gain exceeds five points or the value reaches 100.
        // For example, it moves from 35 to 41 but not to 40.
        if (percent - this.lastPercent > 5.0d || percent == 100.0d) {
            this.lastPercent = (int) percent;
        }
    }

    public final void startReceiving() {
        new Thread(new ReceiverStarter(this)).start();
    }
}
