package com.elvalio.itelmobiledialer.mobilemoney;

import android.widget.ImageView;
import android.widget.TextView;

/**
 * The views of one history row or header.
 */
final class HistoryViewHolder {
    /**
     * One holder type serves both rows and headers; viewType tells which it was made for.
     */
    int viewType;
    TextView nameView;
    ImageView typeIcon;
    TextView numberView;
    TextView textView;
    ImageView contactImage;
    TextView amountView;
    long transactionId;
}
