/*
 * Forwards a FileSender's success and failure calls to FileSenderThread with the call id bound at
 * construction, so the thread can drop the right session and queue entry.
 */
package com.elvalio.itelmobiledialer.filetransfer;

final class SendCallback implements SendListener {
    private final String callId;
    final FileSenderThread owner;
    private final String remoteParty;

    SendCallback(FileSenderThread owner, String remoteParty, String callId) {
        this.owner = owner;
        this.remoteParty = remoteParty;
        this.callId = callId;
    }

    @Override
    public final void onSent() {
        this.owner.onFileSent(this.callId);
    }

    @Override
    public final void onFailed() {
        this.owner.onFileSendFailed(this.callId);
    }
}
