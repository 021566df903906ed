/*
 * Grows by doubling, fills one byte at a time, and turns back into a string with the same one-byte
 * charset.
 */
package com.elvalio.itelmobiledialer.util;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * A growable byte buffer. Strings are stored as their ISO-8859-1 bytes, one byte a character.
 */
public final class ByteArray {
    public byte[] arr = new byte[64];
    public int length = 0;

    public ByteArray() {
    }

    public ByteArray(String text) {
        append(text);
    }

    public ByteArray appendByte(int value) {
        if (length == arr.length) {
            // Capacity doubles when the array is full: 64, then 128, then 256.
            arr = Arrays.copyOf(arr, arr.length * 2);
        }
        // Only the low eight bits are kept, so 0x1FF stores 0xFF.
        arr[length++] = (byte) value;
        return this;
    }

    public ByteArray append(int value) {
        return appendByte(value);
    }

    public ByteArray append(String text) {
        // Characters outside ISO-8859-1 become '?' bytes.
        for (byte b : text.getBytes(StandardCharsets.ISO_8859_1)) {
            appendByte(b);
        }
        return this;
    }

    public byte[] getBytes() {
        return Arrays.copyOf(arr, length);
    }

    @Override
    public String toString() {
        return new String(arr, 0, length, StandardCharsets.ISO_8859_1);
    }
}
