/*
 * Supplies a two-page pager: position 0 builds a new PromotionsFragment, and any other position
 * builds a new MyVouchersFragment.
 */
package com.elderex.adapters;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.elderex.android.R;
import com.elderex.fragments.MyVouchersFragment;
import com.elderex.fragments.PromotionsFragment;

public class DailyElderexPageAdapter extends FragmentPagerAdapter {
	
	private int[] Strings = {R.string.promotions,R.string.myvouchers};
	private Activity cntxt;
	
	
	
	public DailyElderexPageAdapter(FragmentManager fm,Activity context) {
		super(fm);
		this.cntxt=context;
	}
	
	@Override
	public int getCount() {
		// Fixed at 2 to match the two titles in Strings. A title for any position above 1 would
		// run past that array.
		return 2;
	}

	@Override
	public CharSequence getPageTitle(int position) {
		return cntxt.getResources().getString(Strings[position]);
	}

	@Override
	public Fragment getItem(int position) {
		Fragment f=null;
		switch(position)
		{
		case 0:
			f=new PromotionsFragment();
			break;
		default:
			f=new MyVouchersFragment();
		
		}
		return f;
	}

}
