/*
 * Runs a background thread that sends queued outgoing files one at a time. addFileToQueue writes a
 * message row and appends it to fileQueue. The run loop takes the head, sends a SIP file-transfer
 * invite for it, then waits until awaitingAck is cleared. startFileSending creates a FileSender
 * and a SenderLoop thread, and the sender reports through SendCallback into onFileSent or
 * onFileSendFailed. Those handlers, like onSendError, drop the queue entry, write a final status
 * and call processNextFile to release the waiting loop. Queue changes and wait/notify use this
 * object's monitor.
 */
package com.elvalio.itelmobiledialer.filetransfer;

import android.util.Log;

import com.elvalio.itelmobiledialer.database.DatabaseHelper;
import com.elvalio.itelmobiledialer.database.MessageEntry;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.ByteArray;
import com.elvalio.itelmobiledialer.util.RandomUtil;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public final class FileSenderThread extends Thread {
    private DatabaseHelper logStore;
    private SIPProvider sipProvider;
    /**
     * Maps call id to its active FileSender; startFileSending fills it, and the end handlers clear
     * it.
     */
    private HashMap sessions;
    /**
     * Pending rows in send order. The head stays in place while its transfer runs and leaves only
     * through removeFromQueue.
     */
    private final ArrayList fileQueue;
    private volatile boolean running = false;
    /**
     * Set when an invite goes out for the head item; the run loop waits on it and processNextFile
     * clears it.
     */
    private volatile boolean awaitingAck = false;
    /**
     * Call id of the head item whose invite is outstanding, or empty when none is.
     */
    private String activeCallId = "";

    public FileSenderThread(SIPProvider sipProvider) {
        this.sipProvider = sipProvider;
        this.fileQueue = new ArrayList();
        this.sessions = new HashMap();
        this.logStore = DatabaseHelper.getInstance(this.sipProvider.getDialerService());
        this.running = true;
        // The thread starts inside the constructor, so every field above is set first. running is
        // already true, so the loop does not exit at once.
        start();
    }

    private void processNextFile() {
        Log.i("FileSenderThread", "processNextFile : ");
        // Clearing the flag before notify lets the run loop leave its one-second wait on the next
        // wake-up. The 1000 ms timeout also bounds the delay if the notify arrives before the loop
        // waits.
        this.awaitingAck = false;
        this.activeCallId = "";
        synchronized (this) {
            notify();
        }
    }

    public final void onFileSendFailed(String callId) {
        Log.e("FileSenderThread", "onFileSendingFailed : callID: " + callId);
        try {
            FileSender sender = (FileSender) this.sessions.get(callId);
            if (sender != null) {
                sender.cancel();
                this.sessions.remove(callId);
                this.sipProvider.closeFileTransferSession(callId);
            }
            // The status is written and the queue entry dropped even when no sender exists, for
            // example when the failure comes before startFileSending.
            this.logStore.updateStatus(callId, (short) 404);
            removeFromQueue(callId);
            processNextFile();
            this.sipProvider.getDialerService().notifyFileSendFailed();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private synchronized void removeFromQueue(String callId) {
        MessageEntry removedItem;
        Log.i("FileSenderThread", "removeFromFileQueue: " + callId);
        Iterator it = this.fileQueue.iterator();
        while (true) {
            if (!it.hasNext()) {
                removedItem = null;
                break;
            }
            MessageEntry item = (MessageEntry) it.next();
            if (item.callId.equals(callId)) {
                removedItem = item;
                break;
            }
        }
        if (removedItem != null) {
            this.fileQueue.remove(removedItem);
        }
    }

    public final String getActiveCallId() {
        Log.i("FileSenderThread", "activeCallID : " + this.activeCallId);
        return this.activeCallId;
    }

    /**
     * Unlike onFileSendFailed, this leaves any FileSender in sessions and does not close the SIP
     * session.
     */
    public final void onSendError(int reasonCode, String reasonText, String callId) {
        Log.e("FileSenderThread", "onFileSendingFailedForErrorMessage : callID: " + callId + " reason: " + reasonText);
        removeFromQueue(callId);
        this.logStore.updateStatus(callId, (short) 404);
        this.sipProvider.getDialerService().showFileTransferError(reasonCode, reasonText);
        processNextFile();
    }

    public final void startFileSending(int port, InetSocketAddress remoteEndpoint, String filePath, String selectedImpu, String callId) {
        try {
            Log.i("FileSenderThread", "startFileSending : callID: " + callId + " path: " + filePath);
            // A null endpoint, or an existing session for this call id, skips the request.
            if (remoteEndpoint != null && this.sessions.get(callId) == null) {
                this.sessions.put(callId, new FileSender(filePath, port, remoteEndpoint, new SendCallback(this, selectedImpu, callId)));
                FileSender sender = (FileSender) this.sessions.get(callId);
                // The row moves from -1 to 100 here; the end handlers later write 200 or 404.
                this.logStore.updateStatus(callId, (short) 100);
                new Thread(new SenderLoop(sender)).start();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void onFileSent(String callId) {
        Log.i("FileSenderThread", "onFileSent : callID: " + callId);
        try {
            FileSender sender = (FileSender) this.sessions.get(callId);
            if (sender != null) {
                sender.cancel();
                this.sessions.remove(callId);
            }
            this.logStore.updateStatus(callId, (short) 200);
            removeFromQueue(callId);
            processNextFile();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void addFileToQueue(String selectedImpu, String filePath) {
        MessageEntry newQueueItem = new MessageEntry();
        newQueueItem.timestamp = System.currentTimeMillis();
        newQueueItem.filePath = filePath;
        newQueueItem.number = selectedImpu;
        newQueueItem.groupId = "";
        newQueueItem.readStatus = 1;
        newQueueItem.content = "[file]:" + filePath;
        newQueueItem.direction = 0;
        // The call id concatenates the target, the current time, a random value and the path's
        // hash. Two files queued in the same millisecond for the same target therefore still get
        // different ids unless both the random part and the hash match.
        newQueueItem.callId = String.valueOf(selectedImpu) + System.currentTimeMillis() + RandomUtil.nextRandom() + filePath.hashCode();
        newQueueItem.deliveryStatus = -1;
        // The database insert happens outside the monitor; only the list add and the notify are
        // synchronized.
        this.logStore.insertMessage(newQueueItem);
        Log.i("FileSenderThread", "file added: " + newQueueItem.number + " " + filePath + " " + newQueueItem.callId);
        synchronized (this) {
            this.fileQueue.add(newQueueItem);
            notify();
        }
    }

    public final void stopThread() {
        Log.i("FileSenderThread", "stopThread");
        this.running = false;
        // The interrupt breaks any wait in the run loop. running is cleared first, so the loop
        // conditions fail once it wakes.
        interrupt();
    }

    @Override
    public final void run() {
        while (this.running) {
            synchronized (this) {
                // Waits in five-second slices while the queue is empty, so a stop request is seen
                // even without a notify.
                while (this.running && this.fileQueue.size() == 0) {
                    Log.i("FileSenderThread", "fileQueue size is : " + this.fileQueue.size() + " going to wait");
                    try {
                        wait(5000L);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
            // The size is checked again because the wait loop also ends when running turns false
            // with the queue still empty.
            if (this.fileQueue.size() > 0) {
                // The head is read, not removed. Each end handler removes it, so the next pass
                // picks the following file.
                MessageEntry item = (MessageEntry) this.fileQueue.get(0);
                this.awaitingAck = true;
                this.activeCallId = item.callId;
                this.sipProvider.sendFileTransferInvite(new ByteArray(item.number), new FileInfo(item.filePath), item.callId);
                Log.i("FileSenderThread", "Sending invite message to: " + item.number + " " + item.filePath + " " + item.callId);
                // Blocks until processNextFile clears awaitingAck or the thread is stopped.
                while (this.running && this.awaitingAck) {
                    synchronized (this) {
                        try {
                            wait(1000L);
                        } catch (InterruptedException e2) {
                            e2.printStackTrace();
                        }
                    }
                }
            }
        }
    }
}
