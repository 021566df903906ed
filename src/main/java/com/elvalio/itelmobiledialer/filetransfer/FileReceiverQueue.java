package com.elvalio.itelmobiledialer.filetransfer;

import android.util.Log;

import com.elvalio.itelmobiledialer.database.DatabaseHelper;
import com.elvalio.itelmobiledialer.database.MessageEntry;
import com.elvalio.itelmobiledialer.ims.SendMessageActivity;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.HashMap;

public final class FileReceiverQueue {
    private boolean active = false;
    private DatabaseHelper logStore;
    private HashMap receivers;
    private SIPProvider sipProvider;

    public FileReceiverQueue(SIPProvider sipProvider) {
        this.receivers = null;
        this.logStore = null;
        this.sipProvider = null;
        this.sipProvider = sipProvider;
        this.receivers = new HashMap();
        this.logStore = DatabaseHelper.getInstance(this.sipProvider.getDialerService());
    }

    public final void onFileReceived(String remoteParty) {
        Log.i("FileReceiverQueue", "onFileReceived :  CallID: " + remoteParty);
        try {
            this.active = false;
            FileReceiver receiver = (FileReceiver) this.receivers.get(remoteParty);
            if (receiver != null) {
                receiver.cancel();
                DialerService service = this.sipProvider.getDialerService();
                new File(receiver.getFilePath());
                service.onFileTransferFinished();
                this.logStore.updateStatus(remoteParty, (short) 200);
                this.receivers.remove(remoteParty);
                this.sipProvider.closeFileTransferSession(remoteParty);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void onFileTransferFailed(String remoteParty) {
        Log.i("FileReceiverQueue", "onFileTransferFailed :  CallID: " + remoteParty);
        try {
            this.active = false;
            FileReceiver receiver = (FileReceiver) this.receivers.get(remoteParty);
            if (receiver != null) {
                receiver.cancel();
                DialerService service = this.sipProvider.getDialerService();
                new File(receiver.getFilePath());
                service.onFileTransferFinished();
                this.logStore.updateStatus(remoteParty, (short) 404);
                this.receivers.remove(remoteParty);
                this.sipProvider.closeFileTransferSession(remoteParty);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void startReceiving(FileInfo fileInfo, int port, InetSocketAddress address, String activeCallID, String remoteParty) {
        if (address != null && this.receivers.get(remoteParty) == null) {
            Log.i("FileReceiverQueue", "File receiving started :  CallID: " + remoteParty);
            this.active = true;
            try {
                this.receivers.put(remoteParty, new FileReceiver(fileInfo, port, address, new ReceiveCallback(this, activeCallID, remoteParty)));
                MessageEntry log = new MessageEntry();
                log.filePath = ((FileReceiver) this.receivers.get(remoteParty)).getFilePath();
                log.timestamp = System.currentTimeMillis();
                log.number = activeCallID;
                log.groupId = "";
                try {
                    if (SendMessageActivity.isVisible && log.groupId.length() == 0 && log.number.equalsIgnoreCase(SendMessageActivity.currentNumber)) {
                        log.readStatus = 1;
                    } else if (SendMessageActivity.isVisible && log.groupId.equalsIgnoreCase(SendMessageActivity.currentGroupId)) {
                        log.readStatus = 1;
                    } else {
                        log.readStatus = 0;
                    }
                } catch (Exception e) {
                    log.readStatus = 1;
                }
                log.content = "[file]:" + log.filePath;
                log.direction = 1;
                log.callId = remoteParty;
                log.deliveryStatus = 1000;
                this.logStore.insertMessage(log);
                ((FileReceiver) this.receivers.get(remoteParty)).startReceiving();
            } catch (Exception e2) {
                e2.printStackTrace();
                onFileTransferFailed(remoteParty);
            }
        }
    }

    public final boolean isReceiving(String remoteParty) {
        return this.receivers.containsKey(remoteParty);
    }
}
