/*
 * Adapts a FileReceiver's listener calls to the FileReceiverQueue that created it. It passes along
 * the call id captured at construction, so the queue can find and clean up the right receiver.
 */
package com.elvalio.itelmobiledialer.filetransfer;

final class ReceiveCallback implements ReceiveListener {
    private final String callId;
    final FileReceiverQueue owner;
    private final String remoteParty;

    ReceiveCallback(FileReceiverQueue owner, String remoteParty, String callId) {
        this.owner = owner;
        this.remoteParty = remoteParty;
        this.callId = callId;
    }

    @Override
    public final void onReceived() {
        this.owner.onFileReceived(this.callId);
    }

    @Override
    public final void onFailed() {
        this.owner.onFileTransferFailed(this.callId);
    }
}
