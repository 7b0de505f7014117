/*
 * Builds a wallet screen. A spinner offers a single entry, the user's country code, with the
 * localized wallet text appended. A balance field shows the fixed figure 1500 at double size, next
 * to an image, while the minus indicator is hidden.
 */
package com.elderex.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.elderex.adapters.AdvSpinnerAdapter;
import com.elderex.android.R;
import com.elderex.library.UserData;

import java.util.Arrays;

public class AcorniWalletFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.fragment_wallet, container, false);
		// The string is read once and kept final so the anonymous adapter below can capture it.
		final String walletString = getString(R.string.wallet);
		// The spinner is backed by a one-element list taken from UserData.CountryCode as it reads
		// at this moment.
		String[] walletList = { UserData.CountryCode };
		Spinner wallets = (Spinner) root.findViewById(R.id.sp_wallet);
		wallets.setAdapter(new AdvSpinnerAdapter(getActivity(), Arrays.asList(walletList)) {

			@Override
			public Spanned OnAmendTextView(Spanned text) {
				// Concatenation calls toString, so any spans in the incoming text are dropped. A
				// text T becomes T, then " - ", then the wallet string.
				return new SpannableString(text + " - " + walletString);
			}

			@Override
			public Spanned OnAmendTextDropDownView(Spanned text) {
				return new SpannableString(text + " - " + walletString);
			}
		});

		TextView balance = (TextView) root.findViewById(R.id.cost);
		ImageView acorniImage = (ImageView) root.findViewById(R.id.image);
		TextView isMinus = ((TextView) root.findViewById(R.id.isMinus));
		// INVISIBLE hides the indicator but still reserves its space in the layout.
		isMinus.setVisibility(View.INVISIBLE);
		acorniImage.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.ic_acorni));
		SpannableStringBuilder ssb = new SpannableStringBuilder();
		SpannableString acost = new SpannableString(String.valueOf(1500));
		ssb.append(acost);
		// The span runs from 0 to the builder's length, 4 for "1500", so every digit is drawn at
		// twice the normal size.
		ssb.setSpan(new RelativeSizeSpan(2f), 0, ssb.length(), 0);
		balance.setText(ssb);
		return root;
	}
}
