package com.elvalio.itelmobiledialer.mobilemoney;

/**
 * One item of a server answer: a country (id, name), a transfer's result (transactionId, amount) or
 * a transfer's status (id, code).
 */
final class ServiceType {
    /**
     * Fields an answer does not carry stay null.
     */
    String id;
    String name;
    String code;
    String transactionId;
    String amount;

    String getName() {
        return name;
    }
}
