/*
 * Shows one promotion held in a static field, with a quantity and voucher picker and a running
 * total. onAttach builds the FadingActionBarHelper, which onCreateView needs, since that helper
 * inflates the view. onCreateView fills the text fields and wires both spinners to one listener
 * that calls RefreshTotal. RefreshTotal multiplies the selected voucher's Cost by the selected
 * quantity and shows the price.
 */
package com.elderex.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.elderex.adapters.AdvSpinnerAdapter;
import com.elderex.adapters.VoucherAdapter;
import com.elderex.android.R;
import com.elderex.controls.FadingActionBarHelper;
import com.elderex.library.Currency;
import com.elderex.library.Promotion;
import com.elderex.library.Voucher;
import com.elderex.media.Text;
import com.elderex.tools.DateUtils;
import com.elderex.tools.IntRange;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class VoucherFragment extends Fragment {
	
	/**
	 * Static and shared by all instances; it must be filled before the view is created, because
	 * onCreateView reads Title, Detail.Description, RestaurantName, Expiry and Remaining.
	 */
	public static Promotion promotion = new Promotion();
	
	private Bundle mArguments;
	private TextView mTags;
	private TextView mTitle;
	private TextView mDescription;
	private TextView mRemaining;
	private TextView mExpiry;
	private ImageView mImage;
	private Spinner mQuantity;
	private Spinner mVouchers;
	private int RestaurantId;
	private int DishId;
	private int voucherID = 0;
	private TextView mPrice;
	private TextView mAddFridge;
	private FadingActionBarHelper mFadingHelper;	
	private IntRange mQuantityRange;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// mFadingHelper is set in onAttach, which runs before onCreateView.
		View view = mFadingHelper.createView(inflater);
		
		mFadingHelper.initActionBarTitle(promotion.Title);
								   mQuantity = (Spinner) view.findViewById(R.id.sel_quantity);
								   mVouchers = (Spinner) view.findViewById(R.id.sel_voucher);
		mPrice = (TextView) view.findViewById(R.id.total_price_text);
					 mImage = (ImageView) view.findViewById(R.id.image_header);
			 mDescription = (TextView) view.findViewById(R.id.tv_description);
				   mTitle = (TextView) view.findViewById(R.id.tv_dish_title);
		   		    mTags = (TextView) view.findViewById(R.id.tv_dish_tags);
			  mExpiry = (TextView) view.findViewById(R.id.tv_opening_times);
		mRemaining = (TextView) view.findViewById(R.id.remaining_text);
		mAddFridge = (TextView) view.findViewById(R.id.bt_add_to_fridge);
		
		mDescription.setText(promotion.Detail.Description);
		mTitle.setText(promotion.Title);
		mTags.setText(promotion.RestaurantName);
		
		
		//Get Expiry 
		java.text.DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(this.getActivity());
		java.text.DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(this.getActivity());
		// An expiry falling today shows only the time, in the device's time format; any other day
		// shows only the date.
		boolean isToday = DateUtils.isToday(promotion.Expiry);
		String expiry = "";
		if(!isToday) {
			expiry = dateFormat.format(promotion.Expiry);
		}
		else {
			expiry = timeFormat.format(promotion.Expiry);
		} 
		// Displays the localized expiry label, then a colon, then the formatted date or time.
		mExpiry.setText(getActivity().getResources().getText(R.string.expiry) + ": " + expiry);
		
		//Get Remaining quantity. 
		mRemaining.setText(promotion.Remaining + " " + Text.t(this.getActivity(),R.string.remaining));
		
		// A remaining count of zero or below hides the label completely.
		if(promotion.Remaining < 1) {
			mRemaining.setVisibility(View.GONE);
		}
		
		//Get Dropdown voucher items
		List<Voucher> itemVouchers = new ArrayList<Voucher>();
		itemVouchers.add(Voucher.Instantiate("Test voucher",2.50,250,5.00,null));
		itemVouchers.add(Voucher.Instantiate("Test voucher 2",4.00,400,8.00,null));
		itemVouchers.add(Voucher.Instantiate("Test voucher 3",5.00,500,10.00,null));				
		
		// INVISIBLE still takes layout space, and the spinner keeps its adapter, so RefreshTotal
		// reads its selection, position 0 by default.
		mVouchers.setVisibility(View.INVISIBLE);
		mVouchers.setAdapter(new VoucherAdapter(this.getActivity(),
											android.R.layout.simple_dropdown_item_1line,
												itemVouchers,
												VoucherAdapter.eVoucherStyle.Price));

		
		mVouchers.setOnItemSelectedListener(itemSelectedListener);
		 
		mQuantityRange = new IntRange();
		// The closed spinner shows the value with a "Quantity: " prefix and four trailing spaces;
		// dropdown rows show the plain value.
		AdvSpinnerAdapter adapter = new AdvSpinnerAdapter(getActivity(),Arrays.asList(mQuantityRange.getStringArray())){
			@Override
			public Spanned OnAmendTextView(Spanned text) {
				return new SpannableString("Quantity: " + text + "    ");
			}
			@Override
			public Spanned OnAmendTextDropDownView(Spanned text) {
				return new SpannableString(text);
			}
		};
		mQuantity.setAdapter(adapter);
		// Both spinners share one listener, so a change to either recomputes the total.
		mQuantity.setOnItemSelectedListener(itemSelectedListener);
		
		// Computes the first total before any selection event arrives.
		RefreshTotal();		

		return view;
	}
	
	private AdapterView.OnItemSelectedListener itemSelectedListener = new AdapterView.OnItemSelectedListener() {
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {	
			RefreshTotal();
		}
		@Override
		public void onNothingSelected(AdapterView<?> parent) {
			
		}
	 };
	
	private void RefreshTotal() {
		int pos = mQuantity.getSelectedItemPosition();
		// No selection gives -1, which is read as the first row.
		if(pos == -1) { 
			pos = 0;
		}
		int qty = 0;
		// An empty range leaves qty at 0, so the price becomes 0.
		if(mQuantityRange.getArray().length != 0) {
			qty = mQuantityRange.getArray()[pos];
		}
		
		pos = mVouchers.getSelectedItemPosition();
		if(pos == -1) { 
			pos = 0;
		}

		//check how much it costs
		double price = ((VoucherAdapter)mVouchers.getAdapter()).getItem(pos).Cost * qty;
		double acorni = ((VoucherAdapter)mVouchers.getAdapter()).getItem(pos).AcorniCost * qty;
		
		SpannableString acornS = Currency.getAcorni(acorni,this.getActivity());
		acornS.setSpan(new RelativeSizeSpan(0.75f),0,acornS.length(),0);
		
		mPrice.setText(Currency.getPrice(price));

	}
	
	@Override
	public void onAttach(Activity activity) {	
		super.onAttach(activity);
		// Sets the action bar background and the header and content layouts that createView
		// inflates later, with lightActionBar turned off.
		mFadingHelper = new FadingActionBarHelper()
		.actionBarBackground(R.drawable.ab_bottom_solid_neebbletheme)
		.headerLayout(R.layout.header_light).contentLayout(R.layout.fragment_voucher)
		.lightActionBar(false);

		
		mFadingHelper.initActionBar(activity);
	}
	
	
}
