/*
 * Builds the rows of the transfer history list from a cursor, with header rows taken from the base
 * class's headers. getView chooses a header or a transfer row by getItemViewType and reuses
 * recycled views through a HistoryViewHolder kept as the view's tag. It maps list positions back
 * to cursor rows with positionOffsets. Each transfer row shows the contact name or raw number, the
 * time, a status icon, the contact photo and the amount.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.topup.CursorListAdapterBase;
import com.elvalio.itelmobiledialer.util.ContactUtil;
import com.elvalio.mobiledialer.nahida_telecom.nahida_telecom.R;

import java.text.DateFormat;
import java.util.Date;

final class HistoryAdapter extends CursorListAdapterBase {
    private final MoneyTransferLogFragment fragment;

    public HistoryAdapter(final MoneyTransferLogFragment fragment, final Cursor c, final String groupIdentifier) {
        super(c, groupIdentifier);
        this.fragment = fragment;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        View view;
        HistoryViewHolder holder;
        String contactName;
        int type = getItemViewType(position);

        // With an empty cursor nothing is built and convertView is returned as passed, which can
        // be null.
        if (this.cursor.getCount() <= 0) {
            view = convertView;

        } else if (type == 0) {
            if (convertView == null) {
                convertView = this.fragment.getActivity().getLayoutInflater().inflate(R.layout.money_transfer_log_items, null);

                holder = new HistoryViewHolder();
                holder.viewType = type;

                holder.nameView = (TextView) convertView.findViewById(R.id.pcl_name);
                holder.typeIcon = (ImageView) convertView.findViewById(R.id.pcl_type);
                holder.numberView = (TextView) convertView.findViewById(R.id.pcl_number);
                holder.textView = (TextView) convertView.findViewById(R.id.pcl_time);
                holder.contactImage = (ImageView) convertView.findViewById(R.id.contact_image);
                holder.amountView = (TextView) convertView.findViewById(R.id.pcl_duration);

                convertView.setTag(holder);

            } else {
                holder = (HistoryViewHolder) convertView.getTag();
                // A recycled view whose holder was made for another type gets its child views
                // looked up again.
                if (holder.viewType != type) {

                    holder.viewType = type;

                    holder.nameView = (TextView) convertView.findViewById(R.id.pcl_name);
                    holder.typeIcon = (ImageView) convertView.findViewById(R.id.pcl_type);
                    holder.numberView = (TextView) convertView.findViewById(R.id.pcl_number);
                    holder.textView = (TextView) convertView.findViewById(R.id.pcl_time);
                    holder.contactImage = (ImageView) convertView.findViewById(R.id.contact_image);
                    holder.amountView = (TextView) convertView.findViewById(R.id.pcl_duration);

                }
            }

            // The offset stored for a list position is subtracted to get the cursor row; for
            // example, position 5 with offset 2 reads cursor row 3.
            cursor.moveToPosition(position - positionOffsets.get(position));

            final String number = cursor.getString(cursor.getColumnIndex("number"));
            final String amount = cursor.getString(cursor.getColumnIndex("amount"));
            final int status = cursor.getInt(cursor.getColumnIndex("status"));
            final long date = cursor.getLong(cursor.getColumnIndex("date"));

            contactName = ContactUtil.getContactName(fragment.getActivity(), number);

            // Without a contact match, the number moves to the name line and the number line shows
            // the unknown label.
            if (contactName == null || contactName.equals("")) {
                holder.nameView.setText(number);
                holder.numberView.setText(R.string.unknown);
            } else {
                holder.nameView.setText(contactName);
                holder.numberView.setText(number);
            }

            // Short time format only, in the default locale; the date part of the timestamp is not
            // shown in the row.
            DateFormat df = DateFormat.getTimeInstance(DateFormat.SHORT);

            holder.textView.setText(df.format(new Date(date)));

            // Status 1 gets the success icon and 0 the failure icon; any other value, such as 2 or
            // -1, gets the pending icon.
            if (status == 1){
                holder.typeIcon.setBackgroundResource(R.drawable.ic_mtu_success);

            }else if (status == 0){
                holder.typeIcon.setBackgroundResource(R.drawable.ic_mtu_failure);
            }else {
                holder.typeIcon.setBackgroundResource(R.drawable.ic_mtu_pending);
            }

            Uri uri = ContactUtil.getContactImageUri(fragment.getActivity(), number);

            if (uri == null)
                holder.contactImage.setImageResource(R.drawable.pic_phonebook_no_image);
            else
                holder.contactImage.setImageURI(uri);

            // The amount text is appended directly to the label string, with no separator added.
            holder.amountView.setText(fragment.getString(R.string.amount) + amount);

            // Kept on the holder, so the view's tag carries this cursor row's transaction id.
            holder.transactionId = cursor.getLong(cursor.getColumnIndex("transactionid"));

            view = convertView;
        } else {
            if (convertView == null) {
                convertView = fragment.getActivity().getLayoutInflater().inflate(R.layout.money_transfer_log_header, null);

                holder = new HistoryViewHolder();
                holder.viewType = type;
                holder.textView = (TextView) convertView.findViewById(R.id.pcl_header);

                convertView.setTag(holder);

            } else {
                holder = (HistoryViewHolder) convertView.getTag();

                if (holder.viewType != type) {

                    holder.viewType = type;
                    holder.textView = (TextView) convertView.findViewById(R.id.pcl_header);

                }
            }
            // Header rows take their text from the base class's headers, keyed by list position.
            holder.textView.setText(headers.get(position));

            view = convertView;
        }
        return view;
    }
}
