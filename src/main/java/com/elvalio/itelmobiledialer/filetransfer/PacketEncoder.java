package com.elvalio.itelmobiledialer.filetransfer;

import java.nio.ByteBuffer;

/**
 * Builds the transfer's packets: a type byte, a four-byte id, then the payload. Data (1): id is the
 * sequence, then the byte count (two bytes) and the bytes. Acks (2): id is the count, then the
 * sequences. Segment end (5): id is the segment's last sequence. Confirmation (6): id is that sequence.
 */
final class PacketEncoder {
    static final int HEADER_SIZE = 5;

    private static ByteBuffer packet(int type, int id, int payloadSize) {
        // ByteBuffer is big-endian by default, which PacketParser relies on when reading.
        return ByteBuffer.allocate(HEADER_SIZE + payloadSize).put((byte) type).putInt(id);
    }

    static byte[] encodeData(int sequence, byte[] data, int length) {
        // length is at most PACKET_SIZE (1024), so it fits the short; 1024 bytes make a 1031-byte
        // packet.
        return packet(1, sequence, 2 + length).putShort((short) length).put(data, 0, length).array();
    }

    static byte[] encodeWindow(int[] sequences, int count) {
        // Ten acks make 5 + 40 = 45 bytes.
        ByteBuffer buffer = packet(2, count, 4 * count);
        for (int i = 0; i < count; i++) {
            buffer.putInt(sequences[i]);
        }
        return buffer.array();
    }

    static byte[] encodeSegmentEnd(int lastSequence) {
        return packet(5, lastSequence, 0).array();
    }

    static byte[] encodeConfirm(int lastSequence) {
        return packet(6, lastSequence, 0).array();
    }
}
