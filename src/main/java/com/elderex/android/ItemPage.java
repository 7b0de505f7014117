package com.elderex.android;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.MenuItem;

import com.elderex.fragments.DishFragment;
import com.elderex.fragments.ProfileFragment;
import com.elderex.fragments.RestaurantFragment;
import com.elderex.fragments.VoucherFragment;
import com.elderex.media.SystemBarTintManager;
import com.elderex.tools.Nav;

/**
 * Hosts one item page, picked by the int extra Nav.Data_ITEMTYPE ("4"). Without the extra a
 * voucher is shown.
 */
public class ItemPage extends FragmentActivity {
	private Fragment mFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		overridePendingTransition(android.R.anim.fade_in,
				android.R.anim.fade_out);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fragment);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			SystemBarTintManager mTint = new SystemBarTintManager(this);
			mTint.setStatusBarTintEnabled(true);
			mTint.setStatusBarTintColor(getResources().getColor(
					R.color.neebbletheme_color));
		}

		FragmentManager fragmentManager = getSupportFragmentManager();
		// After a recreation the manager has already restored the fragment.
		mFragment = fragmentManager.findFragmentById(R.id.content_frame);
		if (mFragment == null) {
			switch (getIntent().getIntExtra(Nav.Data_ITEMTYPE, Nav.ITEMPAGETYPE_VOUCHER)) {
			case Nav.ITEMPAGETYPE_RESTAURANT:
				mFragment = new RestaurantFragment();
				break;
			case Nav.ITEMPAGETYPE_DISH:
				mFragment = new DishFragment();
				break;
			case Nav.ITEMPAGETYPE_PROFILE:
				mFragment = new ProfileFragment();
				break;
			default:
				mFragment = new VoucherFragment();
				break;
			}
			fragmentManager.beginTransaction().add(R.id.content_frame, mFragment).commit();
		}

		if (getActionBar() != null) {
			getActionBar().setIcon(R.drawable.ic_squirrel_light);
			getActionBar().setDisplayHomeAsUpEnabled(true);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Pickers and the cropper are started on this activity, so their results are passed on.
		if (mFragment != null)
			mFragment.onActivityResult(requestCode, resultCode, data);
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
