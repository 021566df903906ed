package com.elvalio.itelmobiledialer.filetransfer;

/** One data packet: its sequence number in the file and the bytes it carries. */
final class SegmentData {
    final int sequence;
    /**
     * Only the bytes the packet's length field declared, without the header.
     */
    final byte[] data;

    SegmentData(int sequence, byte[] data) {
        this.sequence = sequence;
        this.data = data;
    }
}
