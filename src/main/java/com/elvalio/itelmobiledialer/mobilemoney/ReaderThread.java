/*
 * Loops on the connector: it reads one server answer, hands it to handleMessage, and repeats while
 * running is set.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

import android.util.Log;

import java.io.EOFException;

/**
 * Reads the server's answers on the connector's socket and hands each to the connector.
 */
final class ReaderThread extends Thread {
    private final Connector connector;

    ReaderThread(Connector connector) {
        this.connector = connector;
    }

    @Override
    public void run() {
        try {
            while (connector.running) {
                // readResponse blocks until a whole answer arrives or the stream fails.
                connector.handleMessage(connector.readResponse());
            }
        } catch (EOFException e) {
            Log.v("ReaderThread", "Closed by the server");
            // On end of stream, the connection is dropped and the progress dialog is closed.
            connector.disconnect();
            Connector.progressDialog.dismiss();
        } catch (Exception e) {
            // Any other failure only logs and ends the thread.
            Log.v("ReaderThread", "Stopped: " + e);
        }
    }
}
