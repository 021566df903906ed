package com.elvalio.itelmobiledialer.database;

/**
 * One money transfer as stored in the history. A new transfer is pending until a status check
 * answers.
 */
public final class Transaction {
    /**
     * DatabaseHelper treats 0 as failed and 1 as successful; any other status, this one included,
     * is pending.
     */
    public static final int PENDING = 2;

    public final long transactionId;
    public final String number;
    public final String accountNumber;
    public final int amount;
    public final long date;
    /**
     * The only non-final field; the history's status changes through DatabaseHelper.updateStatus.
     */
    public int status = PENDING;

    public Transaction(long transactionId, String number, String accountNumber, int amount, long date) {
        this.transactionId = transactionId;
        this.number = number;
        this.accountNumber = accountNumber;
        this.amount = amount;
        this.date = date;
    }
}
