package com.elvalio.itelmobiledialer.filetransfer;

/** Which packets of the current segment have arrived (receiver) or been acked (sender). */
final class AckWindow {
    private int firstSequence;
    private boolean[] received;
    private int pending;

    AckWindow(int segment, int size) {
        setSegment(segment, size);
    }

    synchronized void setSegment(int segment, int size) {
        // A segment starts at segment * 1024; segment 2 covers sequences 2048 to 2048 + size - 1.
        this.firstSequence = segment * FileTransferBase.SEGMENT_PACKETS;
        this.received = new boolean[size];
        this.pending = size;
    }

    synchronized int pendingCount() {
        return this.pending;
    }

    /** A packet outside the current segment counts as received: nothing is owed for it. */
    synchronized boolean isReceived(int sequence) {
        int index = sequence - this.firstSequence;
        // Indexes below 0 or past the segment count as received, so stale or foreign sequences
        // never look owed.
        return index < 0 || index >= this.received.length || this.received[index];
    }

    synchronized void markReceived(int sequence) {
        // A repeated sequence is ignored, so pending drops once per packet and reaches 0 only when
        // the whole segment is in.
        if (!isReceived(sequence)) {
            this.received[sequence - this.firstSequence] = true;
            this.pending--;
        }
    }
}
