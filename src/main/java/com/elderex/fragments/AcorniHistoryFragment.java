/*
 * Shows a list screen filled with four hard-coded sample transactions, each for 200.00 and stamped
 * with the current time, displayed through a TransactionAdapter.
 */
package com.elderex.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.elderex.adapters.TransactionAdapter;
import com.elderex.android.R;
import com.elderex.library.Transaction;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class AcorniHistoryFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
		// The view is not attached to the container, because the fragment machinery adds it
		// itself.
		View root = inflater.inflate(R.layout.layout_listview, container, false);
		ListView mlistView = (ListView) root.findViewById(R.id.lv_transfers);

		// A new list is built on every onCreateView, so each recreation gets fresh entries
		// timestamped at that moment.
		List<Transaction> voucherList = new ArrayList<Transaction>();
		// Each entry passes a name, two zero values, an amount, a location, the current time and a
		// charge or income type.
		voucherList.add(Transaction
				.Instantiate(getActivity(), "Wagamama", 0, 0, 200.00, "Coventry, UK", Calendar.getInstance().getTime(), Transaction.eTransactionType.CHARGE));
		voucherList.add(Transaction.Instantiate(getActivity(), "Jordan", 0, 0, 200.00, "UK-WalletActivity", Calendar.getInstance().getTime(), Transaction.eTransactionType.INCOME));
		voucherList.add(Transaction.Instantiate(getActivity(), "Jordan", 0, 0, 200.00, "UK-WalletActivity", Calendar.getInstance().getTime(), Transaction.eTransactionType.CHARGE));
		voucherList.add(Transaction.Instantiate(getActivity(), "Purchase", 0, 0, 200.00, "UK-WalletActivity", Calendar.getInstance().getTime(), Transaction.eTransactionType.INCOME));
		// The adapter takes the activity as its context and this list as its only data.
		mlistView.setAdapter(new TransactionAdapter(getActivity(), voucherList));

		return root;
	}
}
