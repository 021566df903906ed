package com.elvalio.itelmobiledialer.mobilemoney;

/**
 * The server's amount info for the transfer being made: its cost and the account it is made from.
 */
final class SessionHandler {
    String cost = "";
    String accountNumber = "";

    /**
     * Same as clear: both fields become "", never null.
     */
    void prepare() {
        clear();
    }

    void clear() {
        cost = "";
        accountNumber = "";
    }
}
