/*
 * Robolectric tests of the Daily Elderex screens: the activity's two pages starting empty, a
 * restaurant's promotion shown in a promotions list and opened on its voucher page with a total
 * that follows the quantity, and how a row shows expiry and remaining count. The promotions helper
 * hosts a PromotionsFragment in a bare FragmentActivity and waits for its rows. The open helper
 * taps a row, checks the intent it starts and builds that ItemPage.
 */
package com.elderex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;

import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.elderex.Host;
import com.elderex.fragments.PromotionsFragment;
import com.elderex.fragments.VoucherFragment;
import com.elderex.library.Place;
import com.elderex.library.Promotion;

@RunWith(RobolectricTestRunner.class)
public class DailyElderexTest {

	/** A promotions list as PromotionsFragment.newInstance shows it. */
	private static ListView promotions(List<Promotion> items) {
		// A plain FragmentActivity hosts the fragment with no app screen around it; the wait ends
		// once one row is laid out per promotion.
		FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		host.getSupportFragmentManager().beginTransaction()
				.add(android.R.id.content, PromotionsFragment.newInstance("", items)).commit();
		Host.until(() -> host.findViewById(R.id.lv_transfers) != null
				&& ((ListView) host.findViewById(R.id.lv_transfers)).getChildCount() == items.size(), 5);
		return (ListView) host.findViewById(R.id.lv_transfers);
	}

	/** Taps a promotions row and opens the voucher page it starts. */
	private static ItemPage open(ListView rows, int position) {
		rows.performItemClick(rows.getChildAt(position), position, 0);
		Intent i = shadowOf((FragmentActivity) rows.getContext()).getNextStartedActivity();
		assertEquals(ItemPage.class.getName(), i.getComponent().getClassName());
		assertFalse(i.hasExtra("4"));
		ItemPage page = Robolectric.buildActivity(ItemPage.class, i).setup().get();
		// The voucher page is ready when the title of VoucherFragment's static promotion appears
		// among the shown texts.
		assertTrue(Host.until(() -> Host.shown(page.getWindow().getDecorView()).contains(VoucherFragment.promotion.Title), 5));
		return page;
	}

	@Test
	public void dailyElderexPagesAndAVoucher() throws Exception {
		Host.backend();
		// Started as the More tab's navigateToActivity starts it
		DailyElderexActivity a = Robolectric.buildActivity(DailyElderexActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), DailyElderexActivity.class)).setup().get();
		assertTrue(Host.until(() -> Host.texts(a.getWindow().getDecorView()).contains("My vouchers"), 5));
		assertEquals("Daily Elderex", a.getActionBar().getTitle().toString());
		assertTrue(Host.texts(a.getWindow().getDecorView()).containsAll(Arrays.asList("Promotions", "My vouchers")));
		for (int position = 0; position < 2; position++) {
			// The tag FragmentPagerAdapter gives each page, built from the pager id and position;
			// both pages start with empty lists.
			View page = a.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + position).getView();
			assertEquals(0, ((ListView) page.findViewById(R.id.lv_transfers)).getAdapter().getCount());
		}

		// A restaurant's promotion, opened from a promotions row, on its voucher page
		Place nelson = Place.jsonToPlace(new JSONArray(Host.call("get_restaurant", "restaurant_id", "gp-nelson")).getJSONObject(0));
		ListView rows = promotions(nelson.promos);
		Date expiry = nelson.promos.get(0).Expiry;
		String date = android.text.format.DateFormat.getDateFormat(RuntimeEnvironment.getApplication()).format(expiry);
		assertTrue(Host.texts(rows.getChildAt(0)).containsAll(Arrays.asList("Pizza and a drink for 10",
				"Any margherita with a soft drink, weekdays.", "Expiry: " + date)));
		ItemPage voucher = open(rows, 0);
		List<String> shown = Host.shown(voucher.getWindow().getDecorView());
		assertTrue(shown.toString(), shown.containsAll(Arrays.asList("Pizza and a drink for 10", "Trattoria Nelson", "Expiry: " + date,
				NumberFormat.getCurrencyInstance().format(2.50))));
		// The total follows the quantity: three of the first voucher
		((Spinner) voucher.findViewById(R.id.sel_quantity)).setSelection(2);
		assertTrue(Host.until(() -> Host.shown(voucher.getWindow().getDecorView()).contains(NumberFormat.getCurrencyInstance().format(7.50)), 5));
	}

	@Test
	public void anExpiredVoucherShowsItsDayOneEndingTodayItsTime() {
		// The expiries are set at noon today and noon yesterday, so neither sits near midnight.
		Calendar noon = Calendar.getInstance();
		noon.set(Calendar.HOUR_OF_DAY, 12);
		noon.set(Calendar.MINUTE, 0);
		Date today = noon.getTime();
		noon.add(Calendar.DAY_OF_MONTH, -1);
		Date yesterday = noon.getTime();
		DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(RuntimeEnvironment.getApplication());
		DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(RuntimeEnvironment.getApplication());

		ListView rows = promotions(Arrays.asList(
				Promotion.Initialise("Yesterday's lunch", "gp-nelson", "Trattoria Nelson", 0.4, 3, yesterday),
				Promotion.Initialise("Today only", "gp-nelson", "Trattoria Nelson", 0.4, -1, today)));
		// A past expiry shows its date and a count of 3 shows as 3 remaining; an expiry today
		// shows only its time, and a count of -1 shows as Unlimited.
		assertTrue(Host.texts(rows.getChildAt(0)).containsAll(Arrays.asList("3 remaining", "Expiry: " + dateFormat.format(yesterday))));
		assertTrue(Host.texts(rows.getChildAt(1)).containsAll(Arrays.asList("Unlimited", "Expiry: " + timeFormat.format(today))));
	}
}
