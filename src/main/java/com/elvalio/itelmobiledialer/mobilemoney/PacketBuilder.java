package com.elvalio.itelmobiledialer.mobilemoney;

import com.elvalio.itelmobiledialer.util.ByteArray;
import com.elvalio.itelmobiledialer.util.ByteCipher;
import com.elvalio.itelmobiledialer.util.RandomUtil;

/**
 * Builds request packets. Each has a 4-byte header (a leading byte of 1 or 4, the opcode, then a
 * 16-bit big-endian body length) followed by fields.
 */
public final class PacketBuilder {

    /**
     * Joins the fields in the given order and encrypts the result with ByteCipher. Callers pass
     * transaction id, session id and pass key in that order.
     */
    private static String obfuscateAndCollect(String... fields) {
        ByteArray data = new ByteArray();

        for (String field : fields)
            data.append(field);

        ByteArray obfuscated = new ByteArray();
        ByteCipher.encrypt(obfuscated, data);

        return obfuscated.toString();
    }

    /**
     * Each field is a 2-byte type and a 2-byte length, both big-endian, followed by the data. For
     * example, type 0x0301 with "abc" starts 03 01 00 03. The length is the string's char count,
     * and only its low 16 bits are kept.
     */
    private static void packField(ByteArray packet, int type, String data) {
        packet.appendByte(type >> 8 & 0xFF);
        packet.appendByte(type & 0xFF);
        packet.appendByte(data.length() >> 8 & 0xFF);
        packet.appendByte(data.length() & 0xFF);

        packet.append(data);
    }

    public static byte[] buildLoginRequest(String loginID) {
        ByteArray loginPacket = new ByteArray();
        loginPacket.appendByte(1);
        loginPacket.appendByte(10); // OpCode:10 for login request

        loginPacket.append(0). // Size of Packet
                      append(0);  // will be updated later

        packField(loginPacket, 0x0301, loginID);                   // 0x0301 for Login ID

        // The body length excludes the 4 header bytes. A 10-character login id gives 4 + 4 + 10 =
        // 18 bytes, so bytes 2 and 3 become 0x00 0x0E.
        loginPacket.arr[2] = (byte) ((loginPacket.length - 4) >> 8 & 0xFF);
        loginPacket.arr[3] = (byte) ((loginPacket.length - 4) & 0xFF);

        return loginPacket.getBytes();
    }

    public static byte[] buildBalanceRequest(String sessionID, String passKey, String transactionID) {
        ByteArray request = new ByteArray();
        request.appendByte(0x04);
        request.appendByte(0x82); // OpCode:0x82

        request.append(0). // Size of Packet
                      append(0);  // will be updated later

        // Session ID
        packField(request, 0x0301, sessionID);          // 0x0301 for Session ID

        // With an empty transaction id the authenticity key field is left out, but the transaction
        // id field is still sent.
        if (transactionID.length() != 0){
            packField(request, 0x0302, obfuscateAndCollect(transactionID, sessionID, passKey));     // 0x0302 for authenticity key
        }

        // Transaction ID
        packField(request, 0x0481, transactionID);     // 0x0481 for transaction ID

        request.arr[2] = (byte) ((request.length - 4) >> 8 & 0xFF);
        request.arr[3] = (byte) ((request.length - 4) & 0xFF);

        return request.getBytes();
    }

    public static byte[] buildTransferCheckRequest(String sessionID, String passKey, String transactionID, String threshold) {
        ByteArray request = new ByteArray();
        request.appendByte(0x04);
        request.appendByte(0x84); // OpCode:0x84

        request.append(0). // Size of Packet
                      append(0);  // will be updated later

        // Session ID
        packField(request, 0x0301, sessionID);          // 0x0301 for Session ID

        packField(request, 0x0302, obfuscateAndCollect(transactionID, sessionID, passKey));         // 0x0302 for authenticity key

        // Transaction ID
        packField(request, 0x0481, transactionID);     // 0x0481 for transaction ID

        packField(request, 0x031F, threshold);       // 0x031F for threshold

        request.arr[2] = (byte) ((request.length - 4) >> 8 & 0xFF);
        request.arr[3] = (byte) ((request.length - 4) & 0xFF);

        return request.getBytes();
    }

    public static byte[] buildTransferRequest(String sessionID, String passKey, String transactionID,
                                              String transactionType, String accountType, String serviceName, String receiverNumber) {
        ByteArray request = new ByteArray();
        request.appendByte(0x04);
        request.appendByte(0x86);   // OpCode:0x86

        request.append(0). // Size of Packet
                      append(0);  // will be updated later

        // Session ID
        packField(request, 0x0301, sessionID);          // 0x0301 for Session ID

        packField(request, 0x0302, obfuscateAndCollect(transactionID, sessionID, passKey));         // 0x0302 for authenticity key

        // Transaction ID
        packField(request, 0x0481, transactionID);     // 0x0481 for transaction ID

        packField(request, 0x031F, transactionType);   // 0x031F for transaction type
        packField(request, 0x044C, accountType);       // 0x044C for account type
        packField(request, 0x0263, serviceName);       // 0x0263 for service name
        packField(request, 0x0306, receiverNumber);    // 0x0306 for receiver number

        request.arr[2] = (byte) ((request.length - 4) >> 8 & 0xFF);
        request.arr[3] = (byte) ((request.length - 4) & 0xFF);

        return request.getBytes();
    }

    public static byte[] buildConfirmTransferRequest(String sessionID, String passKey, String transactionID,
                                                     String transactionType, String accountType, String serviceName,
                                                     String receiverNumber, String reason) {
        ByteArray request = new ByteArray();
        request.appendByte(0x04);
        request.appendByte(0x88);     // OpCode:0x88

        request.append(0). // Size of Packet
                      append(0);  // will be updated later

        // Session ID
        packField(request, 0x0301, sessionID);          // 0x0301 for Session ID

        packField(request, 0x0302, obfuscateAndCollect(transactionID, sessionID, passKey));         // 0x0302 for authenticity key

        // Transaction ID
        packField(request, 0x0481, transactionID);     // 0x0481 for transaction ID

        packField(request, 0x031F, transactionType);   // 0x031F for transaction type
        packField(request, 0x044C, accountType);       // 0x044C for account type
        packField(request, 0x0263, serviceName);       // 0x0263 for service name
        packField(request, 0x0305, receiverNumber);    // 0x0305 for receiver number
        packField(request, 0x0306, reason);            // 0x0306 for reason

        request.arr[2] = (byte) ((request.length - 4) >> 8 & 0xFF);
        request.arr[3] = (byte) ((request.length - 4) & 0xFF);

        return request.getBytes();
    }

    public static byte[] obfuscate(byte[] data) {
        // The key length is 10 to 24 when nextRandom returns a non-negative value.
        int vectorSize = RandomUtil.nextRandom() % 15 + 10;

        byte[] keyVector = new byte[vectorSize];
        (new java.security.SecureRandom()).nextBytes(keyVector);

        byte[] obfuscated = new byte[data.length + vectorSize];

        // The first two key bytes carry the key length, low byte first, so the receiver can find
        // where the data starts. For example, 12 gives 0x0C 0x00.
        keyVector[1] = (byte) (vectorSize >> 8  & 0xFF);
        keyVector[0] = (byte) (vectorSize & 0xFF);

        System.arraycopy(keyVector, 0, obfuscated, 0, vectorSize);

        // The data is XORed with the key, cycling from index 0, so the two length bytes are part
        // of the key too. The output length is the data length plus the key length.
        for (int i=0; i<data.length; ++i)
            obfuscated[vectorSize + i] = (byte) (data[i] ^ keyVector[i % keyVector.length]);

        return obfuscated;
    }

    public static byte[] buildListRequest(String[] transactions, String sessionID, String passKey, String serverID){
        ByteArray request = new ByteArray();
        request.appendByte(1);
        request.appendByte(14); // OpCode:14

        request.append(0). // Size of Packet
                      append(0);  // will be updated later

        // Session ID
        packField(request, 0x0301, sessionID);          // 0x0301 for Session ID

        // Here serverID takes the transaction id's place, both in the key and in the 0x0481 field.
        packField(request, 0x0302, obfuscateAndCollect(serverID, sessionID, passKey));     // 0x0302 for authenticity key

        // Transaction ID
        packField(request, 0x0481, serverID);          // 0x0481 for transaction ID

        // One 0x048D field is added per entry; an empty array adds none.
        for (String trans: transactions){
            packField(request, 0x048D, trans);     // 0x048D for each transaction
        }

        request.arr[2] = (byte) ((request.length - 4) >> 8 & 0xFF);
        request.arr[3] = (byte) ((request.length - 4) & 0xFF);

        return request.getBytes();
    }
}
