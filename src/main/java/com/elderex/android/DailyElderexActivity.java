package com.elderex.android;

import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.MenuItem;

import com.elderex.adapters.DailyElderexPageAdapter;
import com.elderex.controls.PagerSlidingTabStrip;
import com.elderex.media.SystemBarTintManager;

/**
 * Daily Elderex: promotions and my vouchers as two tabs.
 */
public class DailyElderexActivity extends FragmentActivity {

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
		getActionBar().setIcon(R.drawable.ic_squirrel_light);
		PagerSlidingTabStrip tabs = (PagerSlidingTabStrip) findViewById(R.id.tabs);
		ViewPager pager = (ViewPager) findViewById(R.id.pager);
		pager.setAdapter(new DailyElderexPageAdapter(getSupportFragmentManager(), this));
		pager.setPageMargin((int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics()));
		tabs.setViewPager(pager);
		getActionBar().setTitle(R.string.daily_elderex);
		getActionBar().setDisplayHomeAsUpEnabled(true);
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
