/*
 * Static helpers for the money-transfer socket. Requests take their bytes from PacketBuilder, each
 * with a fresh random transaction id and the stored sessionId, and write them to the socket.
 * Answers are read with values(), which walks the tag/length/value fields. The parse methods split
 * a field's "a:b" text at its first colon. The server's transaction ids and the history's ids
 * differ by ID_SUFFIX, added on parse and removed on send. The first parsed answer carrying a
 * session tag sets sessionId for every later request.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

import com.elvalio.itelmobiledialer.util.RandomUtil;

import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Sends the money-transfer requests built by PacketBuilder and reads the server's answers. Answers
 * are framed as requests are: a 2-byte type, a 2-byte length, then tag/length/value fields.
 */
public final class TransferRequests {
    // The tags of the answers' fields
    public static final int SESSION_TAG = 0x0301;
    /**
     * Tags are compared with the big-endian two-byte value read from each field.
     */
    public static final int TRANSACTION_TAG = 0x0481;
    public static final int RESULT_TAG = 0x0401;
    public static final int COUNTRY_TAG = 0x0402;     // "id:name"
    public static final int BANK_TAG = 0x0403;        // "transaction type:account type,account type"
    public static final int COST_TAG = 0x0404;
    public static final int ACCOUNT_TAG = 0x0405;
    public static final int AMOUNT_TAG = 0x0406;
    public static final int STATUS_TAG = 0x0407;      // "transaction id:status"

    /** The history stores a server's transaction id with these digits appended. */
    static final String ID_SUFFIX = "012";

    /**
     * Shared by every request; it stays empty until an answer with a non-empty session field is
     * parsed.
     */
    public static String sessionId = "";

    public static int getMessageType(byte[] buffer) {
        // Bytes 0x04 and 0x01 give 0x0401.
        return (buffer[0] & 0xFF) << 8 | buffer[1] & 0xFF;
    }

    /** The values of the packet's fields with this tag, in order. */
    public static ArrayList<String> values(byte[] packet, int tag) {
        ArrayList<String> values = new ArrayList<String>();
        // Bytes 2 and 3 give the body length; the body starts after the 4-byte header.
        int end = 4 + ((packet[2] & 0xFF) << 8 | packet[3] & 0xFF);
        // Each field is a 2-byte tag, a 2-byte length, then the value. A field at 4 with length 5
        // puts the next at 13. The walk stops when fewer than 4 bytes remain before end.
        for (int i = 4; i + 4 <= end; i += 4 + ((packet[i + 2] & 0xFF) << 8 | packet[i + 3] & 0xFF)) {
            if (((packet[i] & 0xFF) << 8 | packet[i + 1] & 0xFF) == tag) {
                // ISO-8859-1 maps each byte to one char, so any value decodes without error.
                values.add(new String(packet, i + 4, (packet[i + 2] & 0xFF) << 8 | packet[i + 3] & 0xFF, StandardCharsets.ISO_8859_1));
            }
        }
        return values;
    }

    public static String value(byte[] packet, int tag) {
        ArrayList<String> values = values(packet, tag);
        // An absent field reads as "", not null.
        return values.isEmpty() ? "" : values.get(0);
    }

    public static String parseResultCode(byte[] buffer) {
        return value(buffer, RESULT_TAG);
    }

    static void login(Socket socket, String loginId, String password) {
        // Only the login id goes into the packet.
        sendLogin(socket, loginId);
    }

    static void sendLogin(Socket socket, String loginId) {
        write(socket, PacketBuilder.buildLoginRequest(loginId));
    }

    static void sendTransferCheck(Socket socket, String loginId, String password) {
        // Sends the packet PacketBuilder.buildBalanceRequest builds.
        write(socket, PacketBuilder.buildBalanceRequest(sessionId, password, newTransactionId()));
    }

    static void checkBalance(Socket socket, String loginId, String password, String countryId) {
        // Sends the packet PacketBuilder.buildTransferCheckRequest builds, for the given country.
        write(socket, PacketBuilder.buildTransferCheckRequest(sessionId, password, newTransactionId(), countryId));
    }

    static void transfer(Socket socket, String loginId, String password, String countryId,
                         String transactionType, String accountType, String amount) {
        write(socket, PacketBuilder.buildTransferRequest(sessionId, password, newTransactionId(),
                transactionType, accountType, countryId, amount));
    }

    static void sendConfirmation(Socket socket, String loginId, String password, String countryId,
                                 String transactionType, String accountType, String transactionNumber, String amount) {
        write(socket, PacketBuilder.buildConfirmTransferRequest(sessionId, password, newTransactionId(),
                transactionType, accountType, countryId, transactionNumber, amount));
    }

    /** Asks the status of the stored transactions, sent by the server's ids. */
    static void sendRequest(Socket socket, String[] transactionIds, String loginId, String password) {
        String[] serverIds = new String[transactionIds.length];
        for (int i = 0; i < transactionIds.length; i++) {
            // Drops the last three characters: "4567012" becomes "4567". An id shorter than three
            // characters throws.
            serverIds[i] = transactionIds[i].substring(0, transactionIds[i].length() - ID_SUFFIX.length());
        }
        write(socket, PacketBuilder.buildListRequest(serverIds, sessionId, password, newTransactionId()));
    }

    /** The countries; a login's answer also brings the new session. */
    static ArrayList<ServiceType> parseCountryList(byte[] buffer) {
        // A non-empty session field replaces sessionId; an answer without one keeps the old
        // session.
        if (value(buffer, SESSION_TAG).length() > 0) {
            sessionId = value(buffer, SESSION_TAG);
        }
        ArrayList<ServiceType> countries = new ArrayList<ServiceType>();
        for (String country : values(buffer, COUNTRY_TAG)) {
            ServiceType serviceType = new ServiceType();
            // "12:Name" gives id "12" and name "Name"; text without a colon throws, since indexOf
            // returns -1.
            serviceType.id = country.substring(0, country.indexOf(':'));
            serviceType.name = country.substring(country.indexOf(':') + 1);
            countries.add(serviceType);
        }
        return countries;
    }

    static BankList parseBankList(byte[] buffer) {
        BankList bankList = new BankList();
        for (String bank : values(buffer, BANK_TAG)) {
            bankList.transactionTypes.add(bank.substring(0, bank.indexOf(':')));
            // "Cash:Savings,Current" gives the type "Cash" and the account types [Savings,
            // Current], kept at the same index.
            bankList.accountTypes.add(new ArrayList<String>(Arrays.asList(bank.substring(bank.indexOf(':') + 1).split(","))));
        }
        return bankList;
    }

    static SessionHandler parseAmountInfo(byte[] buffer) {
        SessionHandler amountInfo = new SessionHandler();
        // A missing field leaves "".
        amountInfo.cost = value(buffer, COST_TAG);
        amountInfo.accountNumber = value(buffer, ACCOUNT_TAG);
        return amountInfo;
    }

    static ServiceType parseTransferResult(byte[] buffer) {
        ServiceType result = new ServiceType();
        result.transactionId = value(buffer, TRANSACTION_TAG);
        result.amount = value(buffer, AMOUNT_TAG);
        return result;
    }

    /** Each status under the id the history stores. */
    static ArrayList<ServiceType> parseStatusHistory(byte[] buffer) {
        ArrayList<ServiceType> statuses = new ArrayList<ServiceType>();
        for (String status : values(buffer, STATUS_TAG)) {
            ServiceType serviceType = new ServiceType();
            // "4567:1" gives id "4567012" and code "1", so the id matches what the history stores.
            serviceType.id = status.substring(0, status.indexOf(':')) + ID_SUFFIX;
            serviceType.code = status.substring(status.indexOf(':') + 1);
            statuses.add(serviceType);
        }
        return statuses;
    }

    private static String newTransactionId() {
        return String.valueOf(RandomUtil.nextRandom());
    }

    private static void write(Socket socket, byte[] packet) {
        try {
            // A write failure is printed and not rethrown, so callers cannot tell that the request
            // was not sent.
            socket.getOutputStream().write(packet);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
