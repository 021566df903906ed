package com.elvalio.itelmobiledialer.filetransfer;

import java.io.File;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;

/**
 * What the sending and the receiving side share: the file, the UDP socket and the segments. A file
 * goes in packets of 1024 bytes; a segment is up to 1024 packets, acked and confirmed before the next.
 */
public abstract class FileTransferBase {
    static final int PACKET_SIZE = 1024;
    static final int SEGMENT_PACKETS = 1024;
    /** How long (ms) a receive waits; the receiver gives up after 60 such waits with nothing. */
    static int socketTimeout = 1000;

    File file;
    String fileName;
    int port;
    InetSocketAddress remoteAddress;
    /**
     * volatile because cancel closes it from another thread while the loops read it.
     */
    volatile DatagramSocket socket;
    DatagramPacket ackPacket;
    DatagramPacket dataPacket;
    int[] segmentSizes;
    volatile int currentSegment = 0;
    AckWindow ackWindow;
    volatile boolean active = true;

    /**
     * Closing the socket makes a blocked send or receive throw, so the loops end without waiting
     * for a timeout.
     */
    public void cancel() {
        this.active = false;
        if (this.socket != null) {
            this.socket.close();
        }
    }

    /** Sends on the socket unless the transfer has already closed and dropped it. */
    final void sendPacket(DatagramPacket packet) throws IOException {
        // Read once, so the check and the send use the same socket.
        DatagramSocket current = this.socket;
        if (current != null) {
            current.send(packet);
        }
    }

    /** The number of packets in each segment of a file of this size. */
    static int[] getSegmentSizes(long fileSize) {
        int packets = getSegmentCount(fileSize);
        // Ceiling division: 2049 packets give 3 segments of 1024, 1024 and 1.
        int[] sizes = new int[(packets + SEGMENT_PACKETS - 1) / SEGMENT_PACKETS];
        for (int i = 0; i < sizes.length; i++) {
            sizes[i] = Math.min(SEGMENT_PACKETS, packets - i * SEGMENT_PACKETS);
        }
        return sizes;
    }

    /** The number of packets a file of this size takes. */
    static int getSegmentCount(long fileSize) {
        // Ceiling division: 2500 bytes give 3 packets and 0 bytes give 0.
        return (int) ((fileSize + PACKET_SIZE - 1) / PACKET_SIZE);
    }
}
