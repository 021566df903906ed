package com.elvalio.itelmobiledialer.mobilemoney;

import java.util.ArrayList;

/**
 * A country's transaction types, each with its account types at the same index.
 */
final class BankList {
    final ArrayList<String> transactionTypes = new ArrayList<String>();
    /**
     * accountTypes.get(i) belongs to transactionTypes.get(i); both lists must stay the same
     * length.
     */
    final ArrayList<ArrayList<String>> accountTypes = new ArrayList<ArrayList<String>>();
}
