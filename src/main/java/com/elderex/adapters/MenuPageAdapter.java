/*
 * Supplies a view pager with one DishMenuFragment per section of a DishCollection, optionally
 * preceded by a "my list" page when hasMyList is set. Page count, titles and fragment creation all
 * apply the same one-page shift: with my list, pager position p maps to section p - 1. Each
 * created fragment is kept in a SparseArray keyed by pager position until destroyItem removes it,
 * so getRegisteredFragment and getFragment only return pages the pager currently holds.
 */
package com.elderex.adapters;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.SparseArray;
import android.view.ViewGroup;

import com.elderex.android.R;
import com.elderex.android.interfaces.IRestaurantMenu;
import com.elderex.controls.PagerSlidingTabStrip;
import com.elderex.fragments.DishMenuFragment;
import com.elderex.library.DishCollection;
import com.elderex.media.Text;

import java.util.Arrays;
import java.util.List;

public class MenuPageAdapter extends FragmentStatePagerAdapter implements PagerSlidingTabStrip.IconTabProvider {	   
	  private SparseArray<android.support.v4.app.Fragment> registeredFragments = new SparseArray<android.support.v4.app.Fragment>();
	  private List<Integer> Icons = Arrays.asList(R.drawable.ic_elderex_time);
	  public boolean hasMyList;
	  private Activity cntxt;
	  private String[] Sections;
	  private DishCollection collection;
	  private IRestaurantMenu restaurantMenu;
	  /**
	   * Section names are read once here, so the page count and titles come from this array for
	   * the adapter's whole life.
	   */
	  public MenuPageAdapter(FragmentManager fm, Activity context,
              DishCollection dishCollection, boolean hasRestaurantHilightsPrivilages, IRestaurantMenu restaurantMenu)
	  {		  	super(fm);
              cntxt=context;
              collection=dishCollection;
	  			Sections=collection.getSections();
                  hasMyList=hasRestaurantHilightsPrivilages;
                  this.restaurantMenu=restaurantMenu;
	  }
	  public boolean isNotificationTabs(){
		  return false;
	  }    
      @Override
	  public CharSequence getPageTitle(int position) {
    	  if (hasMyList)
    		  return (position==0)?Text.t(cntxt,R.string.my_list):Sections[position-1];
    	  return Sections[position];
      }
      /**
       * Returning POSITION_NONE for every object makes the pager treat all pages as gone on
       * notifyDataSetChanged, so it destroys them and recreates them through getItem.
       */
      public int getItemPosition(Object object) {
            return POSITION_NONE;
      }
      @Override
      public int getCount() {          
    	  // Example: three sections with my list give four pages; without it, three.
    	  return Sections.length+(hasMyList?1:0);
      } 
      public int getPageIconResId(int position) {
    	  return -1;
      }
      @Override
      public Fragment getItem(int position) {
    	  // with "my list" shown, it takes the first page and sections are shifted by one
    	  if (hasMyList)
    		  position--;
          Fragment fragment;
          // After the decrement, -1 can only occur when hasMyList is set, and it marks the my-list
          // page.
          if (hasMyList&&position==-1)
        	  fragment=DishMenuFragment.newMyList(cntxt, restaurantMenu);
          else 
        	  fragment=DishMenuFragment.newInstance(restaurantMenu, collection.getDishSection(Sections[position]));
          // The key is the pager position, as destroyItem and getRegisteredFragment use: with my
          // list the my-list fragment is stored under 0 and section k under k + 1.
          registeredFragments.put(hasMyList ? position + 1 : position, fragment);
          return fragment;
      }
      @Override
      public void destroyItem(ViewGroup container, int position, Object object) {
      	registeredFragments.remove(position);
          super.destroyItem(container, position, object);
      }
      public Fragment getRegisteredFragment(int position) {
      		return registeredFragments.get(position);
      }
      /**
       * Only DishMenuFragment is recognised, and it yields whatever is registered at pager
       * position 1: the first section when my list is shown, otherwise the second section, or null
       * if the pager does not hold that page; any other class gives null.
       */
      public <T extends Fragment> T getFragment(Class<T> t){
    	  T result=null;
    	  if (t==DishMenuFragment.class)
    		  result=(T) registeredFragments.get(1);
    	  return result;
      }
}
