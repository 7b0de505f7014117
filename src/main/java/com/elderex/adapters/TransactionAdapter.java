/*
 * Renders Transaction rows from item_transaction_history. Child views are cached on the row as
 * keyed tags and read back on each bind. A row shows the title, the description in the location
 * field, the date string, a fixed acorni icon and the cost enlarged to 1.25 times size. A "-"
 * marker is shown only for CHARGE transactions, and all text is drawn in dark grey.
 */
package com.elderex.adapters;

import android.content.Context;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.elderex.android.R;
import com.elderex.library.Transaction;

import java.util.List;

public class TransactionAdapter extends ArrayAdapter<Transaction> {
    private Context context;

    public TransactionAdapter(Context context, List<Transaction> objects) {
        // The simple one-line layout serves only ArrayAdapter's own default views, such as its
        // drop-down view; getView below inflates its own layout.
        super(context, android.R.layout.simple_dropdown_item_1line, objects);
        this.context = context;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        View v = view;
        if (v == null) {
            v = LayoutInflater.from(this.context).inflate(R.layout.item_transaction_history, parent, false);

            v.setTag(R.id.title, v.findViewById(R.id.title));
            v.setTag(R.id.location, v.findViewById(R.id.location));
            v.setTag(R.id.date, v.findViewById(R.id.date));
            v.setTag(R.id.cost, v.findViewById(R.id.cost));
            v.setTag(R.id.image, v.findViewById(R.id.image));
            v.setTag(R.id.isMinus, v.findViewById(R.id.isMinus));
        }

        TextView Title = (TextView) v.getTag(R.id.title);
        TextView Location = (TextView) v.getTag(R.id.location);
        TextView Date = (TextView) v.getTag(R.id.date);
        TextView Cost = (TextView) v.getTag(R.id.cost);
        ImageView img = (ImageView) v.getTag(R.id.image);
        TextView minus = (TextView) v.getTag(R.id.isMinus);

        Transaction item = getItem(position);

        Title.setText(item.Title);
        Location.setText(item.Description);
        Date.setText(item.Date);
        img.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_acorni));
        SpannableStringBuilder ssb = new SpannableStringBuilder();
        // Any type other than CHARGE uses GONE, so the marker takes no space.
        minus.setVisibility(item.Type == Transaction.eTransactionType.CHARGE ? View.VISIBLE : View.GONE);
        // The int cast drops the fraction toward zero: 12.9 shows as "12" and -3.7 as "-3".
        SpannableString acost = new SpannableString(String.valueOf((int) item.Cost));
        ssb.append(acost);
        // The span covers the whole builder, which at this point holds only the cost digits.
        ssb.setSpan(new RelativeSizeSpan(1.25f), 0, ssb.length(), 0);
        Cost.setText(ssb);
        final SpannableString minu = new SpannableString("-");
        minu.setSpan(new RelativeSizeSpan(1.25f), 0, minu.length(), 0);
        minus.setText(minu);
        // The colour is set on every bind, so a recycled row always shows the same colours.
        int mcolor = context.getResources().getColor(R.color.darkgrey);
        Cost.setTextColor(mcolor);
        Title.setTextColor(mcolor);
        Location.setTextColor(mcolor);
        Date.setTextColor(mcolor);

        return v;
    }

}
