/*
 * Keeps one FileReceiver per call id for incoming transfers. startReceiving creates the receiver,
 * inserts a message row in the database and starts it. The receiver reports back through a
 * ReceiveCallback that calls onFileReceived or onFileTransferFailed. Each end handler cancels the
 * receiver, tells the dialer service, writes a final status to the row, drops the map entry and
 * closes the SIP session. A call id can therefore be received again only after one of those
 * handlers has run for it.
 */
package com.elvalio.itelmobiledialer.filetransfer;

import android.util.Log;

import com.elvalio.itelmobiledialer.database.DatabaseHelper;
import com.elvalio.itelmobiledialer.database.MessageEntry;
import com.elvalio.itelmobiledialer.ims.SendMessageActivity;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;

import java.net.InetSocketAddress;
import java.util.HashMap;

public final class FileReceiverQueue {
    private boolean active = false;
    private DatabaseHelper logStore;
    /**
     * Maps call id to FileReceiver. An entry lives from creation until an end handler removes it,
     * and isReceiving answers from this map.
     */
    private HashMap receivers;
    private SIPProvider sipProvider;

    public FileReceiverQueue(SIPProvider sipProvider) {
        this.sipProvider = sipProvider;
        this.receivers = new HashMap();
        this.logStore = DatabaseHelper.getInstance(this.sipProvider.getDialerService());
    }

    /**
     * Writes status 200, where the failure handler writes 404. A call id with no receiver only
     * clears active.
     */
    public final void onFileReceived(String callId) {
        Log.i("FileReceiverQueue", "onFileReceived :  CallID: " + callId);
        try {
            this.active = false;
            FileReceiver receiver = (FileReceiver) this.receivers.get(callId);
            if (receiver != null) {
                receiver.cancel();
                DialerService service = this.sipProvider.getDialerService();
                service.onFileTransferFinished();
                this.logStore.updateStatus(callId, (short) 200);
                this.receivers.remove(callId);
                this.sipProvider.closeFileTransferSession(callId);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void onFileTransferFailed(String callId) {
        Log.i("FileReceiverQueue", "onFileTransferFailed :  CallID: " + callId);
        try {
            this.active = false;
            FileReceiver receiver = (FileReceiver) this.receivers.get(callId);
            if (receiver != null) {
                receiver.cancel();
                DialerService service = this.sipProvider.getDialerService();
                service.onFileTransferFinished();
                this.logStore.updateStatus(callId, (short) 404);
                this.receivers.remove(callId);
                this.sipProvider.closeFileTransferSession(callId);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void startReceiving(FileInfo fileInfo, int port, InetSocketAddress address, String remoteParty, String callId) {
        // A null address, or a call id already in the map, makes the request a no-op, so repeated
        // offers for one call do not start a second receiver.
        if (address != null && this.receivers.get(callId) == null) {
            Log.i("FileReceiverQueue", "File receiving started :  CallID: " + callId);
            this.active = true;
            try {
                this.receivers.put(callId, new FileReceiver(fileInfo, port, address, new ReceiveCallback(this, remoteParty, callId)));
                MessageEntry log = new MessageEntry();
                log.filePath = ((FileReceiver) this.receivers.get(callId)).getFilePath();
                log.timestamp = System.currentTimeMillis();
                log.number = remoteParty;
                log.groupId = "";
                try {
                    // The row counts as read when the conversation screen is visible and shows
                    // this number (ignoring case) with no group, or shows the same group id.
                    // Because groupId is always empty here, the second test matches only an empty
                    // current group id.
                    if (SendMessageActivity.isVisible && log.groupId.length() == 0 && log.number.equalsIgnoreCase(SendMessageActivity.currentNumber)) {
                        log.readStatus = 1;
                    } else if (SendMessageActivity.isVisible && log.groupId.equalsIgnoreCase(SendMessageActivity.currentGroupId)) {
                        log.readStatus = 1;
                    } else {
                        log.readStatus = 0;
                    }
                } catch (Exception e) {
                    // Any exception while checking the screen state marks the row read; one
                    // example is a null number.
                    log.readStatus = 1;
                }
                // Outgoing rows written by FileSenderThread use direction 0 and deliveryStatus -1;
                // this row uses 1 and 1000.
                log.content = "[file]:" + log.filePath;
                log.direction = 1;
                log.callId = callId;
                log.deliveryStatus = 1000;
                this.logStore.insertMessage(log);
                ((FileReceiver) this.receivers.get(callId)).startReceiving();
            } catch (Exception e2) {
                // Any failure above routes through the failure handler, including the constructor
                // rejecting the name or size. That handler cancels and removes the receiver only
                // if it was already stored.
                e2.printStackTrace();
                onFileTransferFailed(callId);
            }
        }
    }

    public final boolean isReceiving(String callId) {
        return this.receivers.containsKey(callId);
    }
}
