/*
 * Shows one profile's saved dishes and restaurants as two tabs in a swipeable pager, with the
 * profile id and name taken from the launching intent or from saved state. The options menu offers
 * a confirmed clear of the fridge through the REST client, after which the pager is rebuilt on the
 * tab tracked by the page listener. When the viewer owns the profile and has new commonalities, a
 * menu item snapshots them, empties and saves the shared offline list, then shows them in a
 * dialog.
 */
package com.elderex.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;

import com.elderex.controls.PagerSlidingTabStrip;
import com.elderex.fragments.MyDishFragment;
import com.elderex.fragments.MyRestaurantsFragment;
import com.elderex.library.APIListener;
import com.elderex.library.Commonality;
import com.elderex.library.ElderexDialogs;
import com.elderex.library.RResponse;
import com.elderex.library.RestAPI;
import com.elderex.library.UserData;
import com.elderex.media.SystemBarTintManager;
import com.elderex.media.Text;
import com.elderex.tools.AndroidMenu;
import com.elderex.tools.ValueConverter;

import java.util.ArrayList;
import java.util.List;

public class FridgeActivity extends FragmentActivity {
	public class PageChangeListener implements ViewPager.OnPageChangeListener {
		private Activity context;

		public PageChangeListener(Activity context) {
			this.context = context;
		}

		@Override
		public void onPageScrollStateChanged(int state) {
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}

		@Override
		public void onPageSelected(int indx) {
			// Kept in the activity field so the clear-fridge callback can put the user back on the
			// same tab after the adapter is replaced.
			currentPage = indx;
		}
	}

	public class FridgePageAdapter extends FragmentPagerAdapter {
		/**
		 * Array order fixes tab order and must match the index cases in getItem; getCount derives
		 * the tab count from its length.
		 */
		int[] Headers = { R.string.dishes, R.string.restaurants };

		public FridgePageAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return getResources().getString(Headers[position]);
		}

		@Override
		public int getCount() {
			return Headers.length;
		}

		/**
		 * Index 0 builds the dishes page and every other index builds the restaurants page, so
		 * adding a header also needs a new case here. Both read mID and mName, which onCreate sets
		 * before the adapter is attached.
		 */
		@Override
		public Fragment getItem(int idx) {
			Fragment result;
			switch (idx) {
			case 0:
				result = MyDishFragment.newInstance(mID, mName);
				break;
			default:
				result = MyRestaurantsFragment.newInstance(mID, mName);
				break;
			}
			return result;
		}
	}

	/**
	 * Menu item id checked in onOptionsItemSelected.
	 */
	private static final int CLEARFRIDGE = 523;

	private List<Commonality> commonalities;

	private int currentPage;

	private String mID = "";

	private String mName = "";

	private ViewPager pager;

	private PagerSlidingTabStrip tabs;

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The commonality item is offered only on the signed-in user's own profile and only when
		// new commonalities are waiting; the clear item is always added.
		if (mID.equals(UserData.getUser().userid)) {
			if (UserData.getOfflineData().newCommonalities.size() > 0) {
				AndroidMenu.CreateFridgeMenu(FridgeActivity.this, menu,
						UserData.getOfflineData().newCommonalities.size());
			}
		}

		menu.add(0, CLEARFRIDGE, 1, Text.t(this, R.string.clear_fridge));
		return true;
	}

	@Override
	public void finish() {
		super.finish();
		// Fades out on every exit, matching the fade used on entry in onCreate.
		overridePendingTransition(android.R.anim.fade_in,
				android.R.anim.fade_out);
	}

	@Override
	public void onSaveInstanceState(Bundle outInstance) {
		super.onSaveInstanceState(outInstance);
		if (outInstance != null) {
			// These keys are the same ones onCreate reads, so a recreated activity keeps its
			// profile.
			outInstance.putString("Profile_Data_Name", mName);
			outInstance.putString("Profile_Data_id", mID);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		overridePendingTransition(android.R.anim.fade_in,
				android.R.anim.fade_out);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tabbed);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			SystemBarTintManager mTint = new SystemBarTintManager(this);
			mTint.setStatusBarTintEnabled(true);
			mTint.setStatusBarTintColor(getResources().getColor(
					R.color.neebbletheme_color));
		}
		Bundle extras = getIntent().getExtras();
		// Intent extras win; saved state is read only when the intent carries no extras at all. A
		// missing key leaves the empty-string default.
		if (extras == null)
			extras = savedInstanceState;
		if (extras != null) {
			if (extras.containsKey("Profile_Data_Name"))
				mName = extras.getString("Profile_Data_Name", "");
			if (extras.containsKey("Profile_Data_id"))
				mID = extras.getString("Profile_Data_id", "");
		}
		getActionBar().setIcon(R.drawable.ic_squirrel_light);
		tabs = (PagerSlidingTabStrip) findViewById(R.id.tabs);
		pager = (ViewPager) findViewById(R.id.pager);
		pager.setAdapter(new FridgePageAdapter(getSupportFragmentManager()));
		pager.setPageMargin((int) ValueConverter.getPixelFromDp(this, 1f));
		pager.setPageMarginDrawable(R.color.whitechalk);
		final int pageMargin = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 4, getResources()
						.getDisplayMetrics());
		// A 4 dp margin in pixels, which replaces the 1 dp margin set a few lines above.
		pager.setPageMargin(pageMargin);
		tabs.setViewPager(pager);
		tabs.setOnPageChangeListener(new PageChangeListener(this));
		getActionBar().setTitle(mName);
		getActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
		case CLEARFRIDGE:
			new AlertDialog.Builder(this)
					.setMessage(R.string.this_will_delete_all_items_in_your_fridge)
					.setPositiveButton(Text.t(this, R.string.clear_fridge),
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									RestAPI instance = new RestAPI(
											FridgeActivity.this);
									instance.CleanupFridge(UserData.getUser(),
											new APIListener() {

												@Override
												public void APICallback(
														RResponse responce) {
													// Setting a new adapter returns the pager to its
													// first page, so the index is saved first and
													// restored after the pages are rebuilt.
													int temp = currentPage;
													FridgeActivity.this.pager
															.setAdapter(new FridgePageAdapter(
																	getSupportFragmentManager()));
													FridgeActivity.this.pager
															.setCurrentItem(temp);
												}
											});
								}
							}).setNegativeButton(Text.t(this, R.string.cancel),
							null).create().show();
			break;
		case AndroidMenu.MENU_COMMONALITY:
			// The copy is taken once, before the shared list is cleared below, so later selections
			// still show the first snapshot.
			if (commonalities == null) {
				commonalities = new ArrayList<Commonality>(UserData
						.getOfflineData().newCommonalities);
			}
			UserData.getOfflineData().newCommonalities.clear();
			// Persists the now empty list so these commonalities are not offered again.
			UserData.getOfflineData().saveData();
			ElderexDialogs
					.showCommonalities(this, commonalities, true, null);
			break;
		case android.R.id.home:
			finish();
			break;
		default:
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}
}
