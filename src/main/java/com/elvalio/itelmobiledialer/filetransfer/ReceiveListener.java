/*
 * Callbacks for the end of a file receive: success or failure.
 */
package com.elvalio.itelmobiledialer.filetransfer;

interface ReceiveListener {
    void onReceived();

    void onFailed();
}
