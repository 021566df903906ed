/*
 * Holds the entered transfer fields as strings, all empty after reset or clear.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

/**
 * The details entered for the transfer being made.
 */
final class ResponseHandler {
    /**
     * The fields start as empty strings, so reads never see null.
     */
    String countryId = "";
    String transactionType = "";
    String accountType = "";
    String transactionNumber = "";
    String amount = "";
    String notificationNumber = "";

    /**
     * Does the same as clear.
     */
    void reset() {
        clear();
    }

    void clear() {
        countryId = "";
        transactionType = "";
        accountType = "";
        transactionNumber = "";
        amount = "";
        notificationNumber = "";
    }
}
