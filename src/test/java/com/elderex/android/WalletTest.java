/*
 * Opens the wallet screen the way the More tab does and waits for the balance to appear. It checks
 * the wallet page's texts and its hidden minus sign, then switches to the History tab and checks
 * the transfer rows. Only charges are expected to show a minus.
 */
package com.elderex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.elderex.Host;

@RunWith(RobolectricTestRunner.class)
public class WalletTest {

	@Test
	public void walletBalanceAndHistory() {
		// Started as the More tab's navigateToActivity starts it
		WalletActivity a = Robolectric.buildActivity(WalletActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), WalletActivity.class)).setup().get();
		// The balance shows up after the activity is set up, so the full list of texts is compared
		// only once "1500" is there.
		assertTrue(Host.until(() -> Host.texts(a.getWindow().getDecorView()).contains("1500"), 5));
		// Pager pages are looked up by the "android:switcher:<pager id>:<position>" tag that
		// FragmentPagerAdapter gives them, where position 0 is the wallet and 1 is the history.
		View wallet = a.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":0").getView();
		assertEquals(Arrays.asList("Acorni", "History", "UK - Wallet", "1500", "Wallet"), Host.texts(a.getWindow().getDecorView()));
		assertEquals(View.INVISIBLE, wallet.findViewById(R.id.isMinus).getVisibility());

		assertTrue(Host.click(a.getWindow().getDecorView(), "History"));
		View history = a.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":1").getView();
		ListView rows = (ListView) history.findViewById(R.id.lv_transfers);
		// At least three rows must be laid out before rows 0 to 2 are read, even though the
		// adapter holds four.
		assertTrue(Host.until(() -> rows.getChildCount() >= 3, 5));
		assertEquals(4, rows.getAdapter().getCount());
		assertTrue(Host.shown(rows.getChildAt(0)).containsAll(Arrays.asList("Wagamama", "Coventry, UK", "-", "200")));
		// The minus shows on charges only
		assertEquals(View.GONE, rows.getChildAt(1).findViewById(R.id.isMinus).getVisibility());
		assertTrue(Host.shown(rows.getChildAt(2)).containsAll(Arrays.asList("Jordan", "UK-WalletActivity", "-", "200")));
	}
}
