/*
 * Spinner adapter for vouchers. getView and getDropDownView both inflate item_spinner and put the
 * text from generateString, in dark grey, into text1. In Price style the text reads worth, "
 * Voucher for ", the acorni cost at 75% size, a space, then the price. Payment style yields empty
 * text.
 */
package com.elderex.adapters;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.elderex.android.R;
import com.elderex.library.Currency;
import com.elderex.library.Voucher;

import java.util.List;

public class VoucherAdapter extends ArrayAdapter<Voucher> {

    public enum eVoucherStyle {
        Price,
        Payment
    }

    /**
     * The field is public and read on every bind, so changing it only affects rows drawn
     * afterwards.
     */
    public eVoucherStyle Style = eVoucherStyle.Price;

    private Context context;

    public VoucherAdapter(Context context, int resource, List<Voucher> objects, eVoucherStyle style) {
        super(context, resource, objects);
        this.Style = style;
        this.context = context;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        View row = convertView;

        if (row == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            row = inflater.inflate(R.layout.item_spinner, parent, false);
        }

        // The drop-down rows use the same layout and text as the closed spinner view in getView.
        Spanned item = generateString(getItem(position));
        if (item != null) {
            TextView text1 = (TextView) row.findViewById(R.id.text1);
            text1.setTextColor(context.getResources().getColor(R.color.darkgrey));
            text1.setText(item);
        }
        return row;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;

        if (row == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            row = inflater.inflate(R.layout.item_spinner, parent, false);
        }

        Spanned item = generateString(getItem(position));
        if (item != null) {
            TextView text1 = (TextView) row.findViewById(R.id.text1);
            text1.setTextColor(context.getResources().getColor(R.color.darkgrey));
            text1.setText(item);
        }
        return row;
    }

    private Spanned generateString(Voucher v) {
        Spanned spanned;
        if (Style == eVoucherStyle.Price) {
            // Worth is formatted through Currency.getPrice with a second argument of true; the
            // plain Cost uses the one-argument form.
            SpannableString s = new SpannableString(Currency.getPrice(v.Worth, true) + " Voucher for ");
            SpannableString ac = Currency.getAcorni(v.AcorniCost, context);
            // Only the acorni part is shrunk, to 75% of the surrounding text size.
            ac.setSpan(new RelativeSizeSpan(0.75f), 0, ac.length(), 0);
            SpannableString cost = new SpannableString(Currency.getPrice(v.Cost));
            // TextUtils.concat keeps the spans of its parts. That makes the cast to Spanned hold
            // here, since its inputs carry spans.
            spanned = (Spanned) TextUtils.concat(s, ac, " ", cost);
        }
        else {
            // Payment style renders an empty label.
            spanned = new SpannableString("");
        }
        return spanned;
    }
}
