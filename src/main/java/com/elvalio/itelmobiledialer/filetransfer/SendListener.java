/*
 * Callbacks for the end of a file send: success or failure.
 */
package com.elvalio.itelmobiledialer.filetransfer;

interface SendListener {
    void onSent();

    void onFailed();
}
