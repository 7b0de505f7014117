/*
 * Supplies the four pages of the home screen's tab pager and their tab icons, and tracks the live
 * fragment at each position. registeredFragments is filled when a page is created or reattached
 * and cleared when it is destroyed, so getRegisteredFragment, getFragment and setListViewSize only
 * reach pages that currently exist. Positions are fixed: 0 crumb trail, 1 restaurant finder, 2
 * recent chats, 3 more, matching the order of the icon array.
 */
package com.elderex.adapters;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.util.SparseArray;
import android.view.ViewGroup;

import com.elderex.android.R;
import com.elderex.controls.PagerSlidingTabStrip;
import com.elderex.fragments.CrumbTrailFragment;
import com.elderex.fragments.HomeFragment;
import com.elderex.fragments.MoreFragment;
import com.elderex.fragments.RecentChatsFragment;
import com.elderex.fragments.RestaurantFinderFragment;

public class HomePageAdapter extends FragmentPagerAdapter implements PagerSlidingTabStrip.IconTabProvider {

    // ---------------------------------------------------------------
    // --- interfaces
    // ---------------------------------------------------------------
    public interface OnFragmentCreated {
        void OnCreate(Fragment fragment);
    }

    // ---------------------------------------------------------------
    // --- local variables
    // ---------------------------------------------------------------
    private SparseArray<Fragment> registeredFragments = new SparseArray<Fragment>();

    private Activity cntxt;
    /**
     * Icons are indexed by page position and must stay in the same order as the pages in getItem.
     */
    private int[] Icons = {
            R.drawable.ic_home, R.drawable.ic_restaurantfinder, R.drawable.ic_message,
            R.drawable.ic_more
    };

    // ---------------------------------------------------------------
    // --- initializers
    // ---------------------------------------------------------------
    public HomePageAdapter(FragmentManager fm, Activity context) {
        super(fm);
        cntxt = context;
    }

    @Override
    public int getCount() {
        return 4;
    }

    /**
     * Passes the tab height to each live page; each one is cast to HomeFragment, so every page
     * class reached here must be a HomeFragment. Pages not yet created are skipped.
     */
    public void setListViewSize(int tabheight) {
        for (int i = 0; i < getCount(); i++) {

            if (registeredFragments.get(i) != null) {
                HomeFragment hf = (HomeFragment) registeredFragments.get(i);
                hf.setListViewSize(tabheight);
            }
        }
    }

    @Override
    public int getPageIconResId(int idx) {
        return Icons[idx];
    }


    @Override
    public Fragment getItem(int idx) {

        Fragment fragment;

        switch ( idx ) {

            case 0:
                fragment = new CrumbTrailFragment();
                break;

            case 1:
                fragment = new RestaurantFinderFragment();
                break;

            case 2:
                fragment = new RecentChatsFragment();
                break;
            default:

                // Any index other than 0 to 2 gets the more page; getCount limits real calls to 0
                // to 3.
                fragment = new MoreFragment();
                break;
        }

        // Records each created page by position so callers can reach live instances.
        // FragmentPagerAdapter calls getItem only when the manager holds no fragment for that
        // position; instantiateItem records the pages it reattaches.
        registeredFragments.put(idx, fragment);
        return registeredFragments.get(idx);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The superclass returns either a reattached fragment or one made by getItem; recording it
        // here covers both.
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        registeredFragments.put(position, fragment);
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Dropping the entry keeps the map to live pages only, so lookups return null for
        // destroyed pages.
        registeredFragments.remove(position);
        super.destroyItem(container, position, object);
    }

    // Returns the fragment for the position (if instantiated)
    public Fragment getRegisteredFragment(int position) {
        return registeredFragments.get(position);
    }

    @SuppressWarnings("unchecked")
    public <T extends Fragment> T getFragment(Class<T> type) {
        T fragment = null;

        if ( type == RestaurantFinderFragment.class )
            fragment = (T) registeredFragments.get(1);
        else if ( type == CrumbTrailFragment.class )
            fragment = (T) registeredFragments.get(0);
        else if ( type == RecentChatsFragment.class )
            fragment = (T) registeredFragments.get(2);
        else if ( type == MoreFragment.class )
            fragment = (T) registeredFragments.get(3);

        return fragment;
    }

    @Override
    public boolean isNotificationTabs() {
        return true;
    }
}
