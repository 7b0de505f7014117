package com.elderex.android;

import android.app.ProgressDialog;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.MenuItem;
import android.widget.Toast;

import com.elderex.adapters.MenuPageAdapter;
import com.elderex.android.interfaces.IRestaurantMenu;
import com.elderex.controls.PagerSlidingTabStrip;
import com.elderex.library.APIListener;
import com.elderex.library.Dish;
import com.elderex.library.DishCollection;
import com.elderex.library.Place;
import com.elderex.library.RResponse;
import com.elderex.library.ResponceError;
import com.elderex.library.RestAPI;
import com.elderex.media.SystemBarTintManager;
import com.elderex.media.Text;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A restaurant's menu: "my list" first, then one tab per section. The restaurant is handed over
 * in the static field before the activity starts.
 */
public class MenuActivity extends FragmentActivity implements IRestaurantMenu {
	public static Place restaurant;

	private String mRestaurantID;
	private DishCollection mDishes = new DishCollection();
	private MenuPageAdapter mAdapter;
	private ViewPager pager;
	private PagerSlidingTabStrip tabs;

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
		mRestaurantID = getIntent().getStringExtra("RESTAURANTID");
		// The id keys the saved "my list"; restaurants opened without one use their Elderex id.
		if (mRestaurantID == null || mRestaurantID.isEmpty())
			mRestaurantID = String.valueOf(restaurant.getElderexId());

		getActionBar().setIcon(R.drawable.ic_squirrel_light);
		getActionBar().setTitle(restaurant.getName());
		getActionBar().setDisplayHomeAsUpEnabled(true);
		tabs = (PagerSlidingTabStrip) findViewById(R.id.tabs);
		pager = (ViewPager) findViewById(R.id.pager);
		pager.setPageMargin((int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics()));

		final ProgressDialog pd = ProgressDialog.show(this, "",
				Text.t(this, R.string.loading), true);
		new RestAPI(this).Get_Menu(restaurant, new APIListener() {
			@Override
			public void APICallback(RResponse responce) {
				pd.dismiss();
				if (responce.Error == ResponceError.NoError) {
					try {
						JSONArray array = new JSONArray(responce.Responce);
						for (int i = 0; i < array.length(); i++) {
							// Dishes that fail to parse come back null and are left out.
							Dish dish = Dish.jsonToDish((JSONObject) array.get(i));
							if (dish != null)
								mDishes.add(dish);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					Toast.makeText(MenuActivity.this, R.string.no_connection,
							Toast.LENGTH_SHORT).show();
				}
				mAdapter = new MenuPageAdapter(getSupportFragmentManager(),
						MenuActivity.this, mDishes, true, MenuActivity.this);
				// Every page stays alive: the sections update the "my list" page through its live instance.
				pager.setOffscreenPageLimit(mAdapter.getCount());
				pager.setAdapter(mAdapter);
				tabs.setViewPager(pager);
			}
		});
	}

	@Override
	public void requestPageUpdate() {
		// The adapter answers POSITION_NONE, so every page is rebuilt.
		mAdapter.notifyDataSetChanged();
	}

	@Override
	public String getRestaurantID() {
		return mRestaurantID;
	}

	@Override
	public String getCurrency() {
		// The menu gives a currency per dish; the first one stands for the whole menu.
		return mDishes.isEmpty() ? "" : mDishes.get(0).Currency;
	}

	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(android.R.anim.fade_in,
				android.R.anim.fade_out);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
}
