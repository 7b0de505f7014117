/*
 * Two-page pager for the wallet screen. Page 0 is an AcorniWalletFragment and page 1 an
 * AcorniHistoryFragment. Page titles are read from the Strings array at the same index.
 */
package com.elderex.adapters;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.elderex.android.R;
import com.elderex.fragments.AcorniHistoryFragment;
import com.elderex.fragments.AcorniWalletFragment;

public class WalletPageAdapter extends FragmentPagerAdapter {

    private int[] Strings = {
            R.string.acorni, R.string.history
    };

    private Activity cntxt;

    public WalletPageAdapter(FragmentManager fm, Activity context) {
        super(fm);
        cntxt = context;
    }

    @Override
    public int getCount() {
        // The count is fixed at 2 and has to match the length of Strings, or getPageTitle indexes
        // past the end.
        return 2;
    }

    @Override
    public CharSequence getPageTitle(int idx) {
        return cntxt.getResources().getString(Strings[idx]);
    }

    @Override
    public Fragment getItem(int idx) {
        Fragment fragment;
        switch (idx) {
            case 0:
                fragment = new AcorniWalletFragment();
                break;
            // The default branch covers index 1, so any index other than 0 gets the history page.
            default:
                fragment = new AcorniHistoryFragment();
                break;
        }
        return fragment;
    }
}
