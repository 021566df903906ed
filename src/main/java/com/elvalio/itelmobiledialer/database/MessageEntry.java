package com.elvalio.itelmobiledialer.database;

/**
 * One message row; a file transfer is logged as a message whose content is "[file]:" and its path.
 */
public final class MessageEntry {
    /**
     * Each field maps onto the messages column of the same name in insertMessage.
     */
    public String number;
    public String groupId;
    public String content;
    public String filePath;
    public String callId;
    public long timestamp;
    public int direction;
    public int readStatus;
    public int deliveryStatus;
}
