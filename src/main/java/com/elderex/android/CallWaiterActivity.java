/*
 * Runs the call-a-waiter screen for one restaurant table. launch stores the restaurant, ID,
 * vicinity and table in WaiterPref, which is backed by the default SharedPreferences, and passes
 * the same values as extras. onCreate rebuilds WaiterPref from those extras and calls the waiter
 * at once unless a call is already active. Calling sets the persisted flag, fills the static
 * CurrentResturantID and CurrentTable, sends the request through RestAPI and schedules an
 * automatic cancel one minute later; cancelling reverses each step. A Handler loop repaints three
 * small icons over the main waiter icon every 10 ms, and when the extras carry the check flag the
 * activity instead returns the persisted calling flag as its result and finishes.
 */
package com.elderex.android;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.view.HapticFeedbackConstants;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.elderex.fragments.RestaurantFragment;
import com.elderex.library.RestAPI;
import com.elderex.library.User;
import com.elderex.media.Colorer;
import com.elderex.media.SystemBarTintManager;
import com.elderex.media.Text;
import com.elderex.tools.MathOps;
import com.elderex.tools.Nav;
import com.elderex.tools.ValueConverter;

public class CallWaiterActivity extends FragmentActivity {

	public final static int NOTIFICATIONID = 1243;
	public final static String KEY_RESTAURANTID = null;
	/**
	 * Set true by callWaiter and false by CancelWaiter; being static, it outlives any single
	 * activity instance.
	 */
	public static boolean CheckCheckCallingWaiter = false;
	/**
	 * Shared by all instances; it only posts and removes cancelWaiterRunnable.
	 */
	private static Handler handler = new Handler();
	/**
	 * One minute in milliseconds, the delay before a call is cancelled automatically.
	 */
	private static final int MINUTE = 1000 * 60;

	private Button mCallWaiter;
	/**
	 * Static copy of the active call's restaurant ID, set from WaiterPref by callWaiter and reset
	 * to empty by CancelWaiter.
	 */
	public static String CurrentResturantID = "";
	/**
	 * Static copy of the active call's table; CancelWaiter sends it to the server before resetting
	 * it to 0.
	 */
	public static int CurrentTable = 0;
	private TextView mTableNumber;
	private TextView mCallWaiter_Status;
	private ImageView mImageCW;
	/**
	 * Three sub-icons placed over mImageCW and animated stage by stage in updateCallWaiterImages.
	 */
	private ImageView[] mImageCWs;

	private NotificationManager mNotificationManager;
	private WaiterPref pref;

	/**
	 * Cycle length in stages: stages 0 to 2 each bring in one sub-icon, and stage 3 fades all
	 * three out.
	 */
	private final int animStages = 4;
	/**
	 * Progress through the cycle in [0, 4); the integer part is the stage and the fraction is the
	 * progress within it.
	 */
	private float animProg = 0.0f;
	/**
	 * Added once per tick, so one stage takes 25 ticks; with 10 ms between posts, a full cycle
	 * lasts at least about one second.
	 */
	private float animDelta = 0.04f;
	/**
	 * False until updateImages has applied colors once, which forces the first call to recolor
	 * even when the state has not changed.
	 */
	private boolean initAnim;
	/**
	 * Vertical travel of a sub-icon in dp, converted to pixels on every move.
	 */
	private final int imageDistance = 10;
	/**
	 * Calling state seen by the previous updateImages call, used to detect when it flips.
	 */
	private boolean isAnimating = true;

	/**
	 * Posted on the static handler one minute after each call so the call ends on its own; it also
	 * updates the button and status text.
	 */
	private Runnable cancelWaiterRunnable = new Runnable() {
		@Override
		public void run() {
			CancelWaiter();
			RefreshStatus();
		}
	};

	/* drives the waiter icon animation */
	private Handler mHandler = new Handler();
	/**
	 * Reposts itself every 10 ms until onDestroy removes it; progress advances only while calling.
	 */
	private Runnable AnimateWaiter = new Runnable() {
		@Override
		public void run() {
			updateImages();
			if (IsCallingWaiter())
				updateAnimProg();
			mHandler.postDelayed(AnimateWaiter, 10);
		}

	};

	private void updateAnimProg() {
		animProg += animDelta;
		// The modulo keeps progress in [0, 4): for example 3.98 + 0.04 = 4.02 becomes about 0.02,
		// which restarts the cycle at stage 0.
		animProg %= animStages;
	}

	private float getAnimStageDelta() {
		return animProg % 1.0f;
	}

	private int getAnimStage() {
		return (int) Math.floor(animProg);
	}

	/**
	 * For each sub-icon i, before stage i the icon is hidden level with mImageCW, and during stage
	 * i it fades in while rising. In later stages it is fully shown, and in the last stage it
	 * fades out while sinking. With animProg 1.5 the stage is 1 and the fraction 0.5, so icon 0 is
	 * fully shown, icon 1 is at half alpha partway up, and icon 2 stays hidden.
	 */
	private void updateCallWaiterImages() {
		for (int i = 0; i < animStages - 1; i++) {
			ImageView iv = mImageCWs[i];
			int visStage = getAnimStage();
			if (!IsCallingWaiter()) {
				setAlpha(iv, 0.0f);
				moveOut(iv, 1.0f);
			}
			if (visStage < i) {
				setAlpha(iv, 0.0f);
				moveOut(iv, 1.0f);
			} else if (visStage == i) {
				float delta = getAnimStageDelta();
				setAlpha(iv, delta);
				moveIn(iv, delta);
			} else if (visStage == animStages - 1) {
				float delta = getAnimStageDelta();
				setAlpha(iv, 1 - delta);
				moveOut(iv, delta);
			} else {
				setAlpha(iv, 1.0f);
				moveIn(iv, 1.0f);
			}

		}
	}

	private void setAlpha(ImageView iv, float delta) {
		iv.setAlpha(delta);
	}

	private void moveIn(ImageView iv, float delta) {
		// The offset above mImageCW is the distance times one minus the eased value of 1 - delta,
		// so the rise follows MathOps' inOutExpo curve instead of moving linearly.
		float alpha = (float) (1.0 - MathOps.Ease.inOutExpo(1.0f - delta, 0.0, 1.0, 1.0));
		float distance = ValueConverter.getPixelFromDp(this, imageDistance);
		iv.setY(mImageCW.getY() - alpha * distance);
	}

	private void moveOut(ImageView iv, float delta) {
		float distance = ValueConverter.getPixelFromDp(this, imageDistance);
		// Linear movement: delta 0 puts the icon a full distance above mImageCW and delta 1 puts
		// it level. At 2 px per dp and delta 0.5, it sits 20 - 10 = 10 px above.
		iv.setY(mImageCW.getY() - distance + delta * distance);
	}

	private void resetAnim() {
		animProg = 0.0f;
	}

	/**
	 * Repaints the sub-icons while calling, and once more on the tick where calling stops. It
	 * recolors all four icons only when the state flips or on the first call, so color filters are
	 * not reapplied every 10 ms.
	 */
	private void updateImages() {
		boolean calling = IsCallingWaiter();
		if (calling || isAnimating != calling) {
			updateCallWaiterImages();
		}
		if (isAnimating != calling || !initAnim) {
			// Theme color while calling, dark gray otherwise; SRC_ATOP tints only the icon's drawn
			// pixels.
			final int color = Colorer.c(this, calling ? R.color.neebbletheme_color
					: R.color.dark_gray);
			mImageCW.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
			for (int i = 0; i < 3; i++) {
				mImageCWs[i].setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
				if (!calling)
					setAlpha(mImageCWs[i], 0.0f);
			}
		}
		if (!initAnim)
			initAnim = true;
		isAnimating = IsCallingWaiter();
	}
	
	/**
	 * Each setter commits to SharedPreferences immediately, and the same values then travel as
	 * extras so that onCreate's WaiterPref overlays identical data. check stays false here, so the
	 * started activity always shows the screen rather than answering a check.
	 */
	public static void launch(Context context, String restuarant, String restaurantID, String vicinity, int tableNumber) {
		WaiterPref pref = new WaiterPref(context.getApplicationContext());
		pref.setRestauarant(restuarant);
		pref.setRestaurantID(restaurantID);
		pref.setTableNumber(tableNumber);
		pref.setVicinity(vicinity);
		pref.save();
		
		Bundle bundle = new Bundle();
		pref.toBundle(bundle);
		
		final Intent i = new Intent(context, CallWaiterActivity.class);
		i.putExtras(bundle);
		
		context.startActivity(i);		
	}

	/**
	 * Reads the flag that check mode puts on its result intent; it is false when the key is
	 * absent.
	 */
	private static boolean isCallingWaiter(Bundle bundle) {
		return WaiterPref.currentlyCalling(bundle);
	}
	
	private static void isGetCallingWaiterResult() {
														
	}

	private void CreateNotification() {
	}

	private void RemoveNotification() {
	}

	private boolean IsCallingWaiter() {
		return pref.isCalling();
	}

	/**
	 * Removing the callback before posting restarts the one-minute auto-cancel on each call
	 * instead of stacking timers. The calling flag is persisted before the request is sent.
	 */
	private void callWaiter() {
		handler.removeCallbacks(cancelWaiterRunnable);
		handler.postDelayed(cancelWaiterRunnable, MINUTE);
		resetAnim();
		CheckCheckCallingWaiter = true;
		CurrentResturantID = pref.getRestaurantID();
		CurrentTable = pref.getTableNumber();
		pref.setCalling(true);
		CreateNotification();
		new RestAPI(this).Call_Waiter(User.self,
				RestaurantFragment.place, CurrentTable, null);
	}

	/**
	 * The cancel request must be sent before CurrentTable is reset to 0, because it passes that
	 * table number.
	 */
	private void CancelWaiter() {
		RemoveNotification();
		CheckCheckCallingWaiter = false;
		CurrentResturantID = "";
		pref.setCalling(false);
		new RestAPI(this).Cancel_Waiter_Call(User.self,
				RestaurantFragment.place, CurrentTable, null);
		CurrentTable = 0;
	}

	private void refreshAppNotification() {
		if (IsCallingWaiter())
			CreateNotification();
		else
			RemoveNotification();
	}

	@Override
	public void onBackPressed() {
		if (!goBack())
			super.onBackPressed();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			if (!goBack()) {
				finish();
			}
			return true;

		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * When this activity is the only one in its task, back or up opens the restaurant page, or
	 * home when restaurantID is null, in a cleared task. It then returns true so the caller does
	 * not also close the activity; otherwise it returns false and normal back handling applies.
	 */
	private boolean goBack() {
		if (isTaskRoot()) {
			if (pref.restaurantID != null) {
				Nav.LaunchRestaurantPage(this, pref.restaurantID, null, Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_CLEAR_TASK);
			} else {
				Intent i = new Intent(this, HomeActivity.class);
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_CLEAR_TASK);
				startActivity(i);
			}
			return true;
		}
		return false;
	}
	
	/**
	 * Applies the same fade on every close as onCreate uses when the screen opens.
	 */
	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(android.R.anim.fade_in,
				android.R.anim.fade_out);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Extras override the persisted values and are saved back; check comes only from the
		// extras, because save and build never store or load it.
		pref = new WaiterPref(getApplicationContext(), getIntent().getExtras());
		// Check mode answers a caller waiting for a result: it returns the persisted calling flag
		// under KEY_ISCALLING and closes before any layout is set.
		if (pref.isCheck()) {
			Bundle bundle = new Bundle();
			pref.setCurrentlyCalling(bundle);
			Intent intent = getIntent();
			intent.putExtras(bundle);
			setResult(RESULT_OK, intent);
			finish();
			return;
		}
		overridePendingTransition(android.R.anim.fade_in,
				android.R.anim.fade_out);
		setContentView(R.layout.fragment_call_waiter);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		// Status bar tinting is applied only on KitKat and later.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			SystemBarTintManager mTint = new SystemBarTintManager(this);
			mTint.setStatusBarTintEnabled(true);
			mTint.setStatusBarTintColor(getResources().getColor(
					R.color.neebbletheme_color));
		}
		getActionBar().setIcon(R.drawable.ic_squirrel_light);
		getActionBar().setTitle(Text.t(this, R.string.call_waiter));
		mTableNumber = (TextView) findViewById(R.id.tv_TableNumber);
		mCallWaiter_Status = (TextView) findViewById(R.id.tv_CallWaiter);
		mCallWaiter = (Button) findViewById(R.id.bt_Call_Waiter);
		mImageCW = (ImageView) findViewById(R.id.iv_CallWaiter);

		mImageCWs = new ImageView[3];
		mImageCWs[0] = (ImageView) findViewById(R.id.iv_CallWaiter_sub1);
		mImageCWs[1] = (ImageView) findViewById(R.id.iv_CallWaiter_sub2);
		mImageCWs[2] = (ImageView) findViewById(R.id.iv_CallWaiter_sub3);

		// Runs once before the loop starts, so the icons get their first color and hidden state
		// straight away.
		updateImages();

		mTableNumber.setText(Text.t(this, R.string.table) + " "
				+ String.valueOf(pref.getTableNumber()));

		RefreshStatus();
		mCallWaiter.setHapticFeedbackEnabled(true);
		mCallWaiter.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mCallWaiter
						.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
				if (IsCallingWaiter()) {
					CancelWaiter();
					RefreshStatus();
				} else {
					callWaiter();
					RefreshStatus();
				}

			}
		});

		StartAnimation();
		
		// Opening the screen places a call immediately unless the persisted flag says one is
		// already active.
		if (!IsCallingWaiter()) {
			callWaiter();
			RefreshStatus();
		}
	}

	private void RefreshStatus() {
		// Reloads SharedPreferences so that a flag changed through another WaiterPref instance is
		// shown.
		pref.load();
		mCallWaiter_Status.setText(pref.isCalling() ? R.string.calling_waiter
				: R.string.call_waiter);
		mCallWaiter.setText(pref.isCalling() ? R.string.cancel : R.string.call);
		mCallWaiter.setSelected(pref.isCalling());
		mCallWaiter.setTextColor(Colorer.c(this, pref.isCalling() ? R.color.white : R.color.dark_gray));
	}

	public void StartAnimation() {
		resetAnim();
		mHandler.post(AnimateWaiter);
	}

	@Override
	protected void onDestroy() {
		// Stops the 10 ms loop, which would otherwise keep posting and touching this activity's
		// views after destruction.
		mHandler.removeCallbacks(AnimateWaiter);
		super.onDestroy();
	}

	/**
	 * Mirrors the call state held in the default SharedPreferences. Fields cache the stored
	 * values, every setter commits at once, and getters return the cache, loading it only on first
	 * use.
	 */
	public static class WaiterPref {
		private final static String KEY_ISCALLING = "ISCALLINGKEY";
		private final static String KEY_RESTURANTID = "RESTURANTIDKEY";
		private final static String KEY_TABLE = "TABLEKEY";
		private final static String KEY_RESTAURANT = "RESTURANTKEY";
		private final static String KEY_VICINITY = "VICINITYKEY";
		/**
		 * Travels only in Bundles and is never written to SharedPreferences.
		 */
		private final static String KEY_CHECK = "CHECKKEY";

		public final static String Name = "WaiterPref";
		private Context context;
		private SharedPreferences sharedPref;
		private boolean isloaded = false;

		private boolean isCalling = false;
		private int tableNumber = 0;
		private String restaurantID = "";
		private String Restauarant = "";
		private String vicinity = "";
		private boolean check = false;

		/**
		 * Loads the stored values first and uses them as defaults, so keys missing from the bundle
		 * keep their stored value; a non-null bundle is then saved back.
		 */
		public WaiterPref(Context context, Bundle bundle) {
			this.context = context;
			load();
			if (bundle != null) {
				Restauarant = bundle.getString(KEY_RESTAURANT, Restauarant);
				restaurantID = bundle.getString(KEY_RESTURANTID, restaurantID);
				vicinity = bundle.getString(KEY_VICINITY, vicinity);
				tableNumber = bundle.getInt(KEY_TABLE, tableNumber);
				check = bundle.getBoolean(KEY_CHECK, check);
				save();
			}
		}

		public WaiterPref(Context context) {
			this.context = context;
			load();
		}

		/**
		 * Writes everything except the calling flag, which goes out through setCurrentlyCalling
		 * instead.
		 */
		public void toBundle(Bundle bundle) {
			if (bundle != null) {
				bundle.putBoolean(KEY_CHECK, check);
				bundle.putString(KEY_RESTAURANT, Restauarant);
				bundle.putString(KEY_RESTURANTID, restaurantID);
				bundle.putString(KEY_VICINITY, vicinity);
				bundle.putInt(KEY_TABLE, tableNumber);
			}
		}

		public void setCurrentlyCalling(Bundle bundle) {
			bundle.putBoolean(KEY_ISCALLING, isCalling);
		}

		public static boolean currentlyCalling(Bundle bundle) {
			return bundle.getBoolean(KEY_ISCALLING, false);
		}

		/**
		 * Always fetches the preferences again and rebuilds every cached field, so it picks up
		 * writes made by other instances; it returns true once built.
		 */
		public boolean load() {
			sharedPref = PreferenceManager
					.getDefaultSharedPreferences(context.getApplicationContext());
			isloaded = true;
			return build();
		}

		/**
		 * commit writes synchronously and reports whether the values were stored; any exception
		 * leaves the result false.
		 */
		private boolean save() {
			if (!isloaded)
				refresh();
			boolean saved = false;
			try {
				final SharedPreferences.Editor ed = sharedPref.edit();

				ed.putBoolean(KEY_ISCALLING, isCalling);
				ed.putString(KEY_RESTAURANT, Restauarant);
				ed.putString(KEY_RESTURANTID, restaurantID);
				ed.putString(KEY_VICINITY, vicinity);
				ed.putInt(KEY_TABLE, tableNumber);

				saved = ed.commit();
			} catch (Exception e) {
			}
			return saved;
		}

		/**
		 * Missing keys fall back to false, empty strings and table 0; check is not restored here.
		 */
		private boolean build() {
			boolean built = false;
			if (isloaded) {
				isCalling = sharedPref.getBoolean(KEY_ISCALLING, false);
				Restauarant = sharedPref.getString(KEY_RESTAURANT, "");
				restaurantID = sharedPref.getString(KEY_RESTURANTID, "");
				vicinity = sharedPref.getString(KEY_VICINITY, "");
				tableNumber = sharedPref.getInt(KEY_TABLE, 0);
				built = true;
			}
			return built;
		}

		private void refresh() {
			if (!isloaded)
				load();
		}

		/**
		 * Returns the cached value; call load first to see writes made elsewhere.
		 */
		public boolean isCalling() {
			refresh();
			return isCalling;
		}

		public void setCalling(boolean isCalling) {
			this.isCalling = isCalling;
			save();
		}

		public int getTableNumber() {
			refresh();
			return tableNumber;
		}

		public void setTableNumber(int tableNumber) {
			this.tableNumber = tableNumber;
			save();
		}

		public String getRestaurantID() {
			refresh();
			return restaurantID;
		}

		public void setRestaurantID(String restaurantID) {
			this.restaurantID = restaurantID;
			save();
		}

		public String getRestauarant() {
			refresh();
			return Restauarant;
		}

		public void setRestauarant(String restauarant) {
			Restauarant = restauarant;
			save();
		}

		public String getVicinity() {
			refresh();
			return vicinity;
		}

		public void setVicinity(String vicinity) {
			this.vicinity = vicinity;
			save();
		}

		public boolean isCheck() {
			refresh();
			return check;
		}

		public void setCheck(boolean check) {
			this.check = check;
			save();
		}
	}
}
