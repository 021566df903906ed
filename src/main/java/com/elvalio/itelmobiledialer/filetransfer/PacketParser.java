/*
 * Each method reads one part of a packet at fixed offsets, using ByteBuffer's default big-endian
 * order as PacketEncoder does.
 */
package com.elvalio.itelmobiledialer.filetransfer;

import java.nio.ByteBuffer;
import java.util.Arrays;

/** Reads the packets PacketEncoder builds, from the whole receive buffer. */
final class PacketParser {
    static int getPacketType(byte[] buffer) {
        // Masking turns the signed byte into 0 to 255.
        return buffer[0] & 0xff;
    }

    static int getPacketId(byte[] buffer) {
        // Reads the id from bytes 1 to 4.
        return ByteBuffer.wrap(buffer).getInt(1);
    }

    static SegmentData parseSegment(int sequence, byte[] buffer) {
        int start = PacketEncoder.HEADER_SIZE + 2;
        // The two-byte length after the header is read unsigned; for example, length 1024 copies
        // bytes 7 to 1030.
        int length = ByteBuffer.wrap(buffer).getShort(PacketEncoder.HEADER_SIZE) & 0xffff;
        return new SegmentData(sequence, Arrays.copyOfRange(buffer, start, start + length));
    }

    static int[] parseAcks(int count, byte[] buffer) {
        // The view starts at offset 5, so count 3 reads the sequences from bytes 5 to 16.
        ByteBuffer acks = ByteBuffer.wrap(buffer, PacketEncoder.HEADER_SIZE, 4 * count);
        int[] sequences = new int[count];
        for (int i = 0; i < count; i++) {
            sequences[i] = acks.getInt();
        }
        return sequences;
    }

    /**
     * These three return the header id they are given and do not read the buffer.
     */
    static int parseStatus(int status, byte[] buffer) {
        return status;
    }

    static int parseConfirmation(int lastSequence, byte[] buffer) {
        return lastSequence;
    }

    static int parseEnd(int lastSequence, byte[] buffer) {
        return lastSequence;
    }
}
