package com.elvalio.itelmobiledialer.util;

/**
 * Turns request data into its authenticity key: each byte is chained with the one before (XOR) and
 * written as two hex digits, so the key is printable and the server can recompute it.
 */
public final class ByteCipher {
    public static void encrypt(ByteArray out, ByteArray data) {
        int previous = 0x5A;
        for (int i = 0; i < data.length; i++) {
            // The mask drops the sign of byte values. A first byte 0x41 gives 0x41 ^ 0x5A = 0x1b,
            // written "1b".
            previous = (data.arr[i] ^ previous) & 0xFF;
            out.append(Character.forDigit(previous >> 4, 16)).append(Character.forDigit(previous & 0xF, 16));
        }
    }
}
