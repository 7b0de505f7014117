package com.elderex.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.MenuItem;

import com.elderex.fragments.ImportContactFragment;
import com.elderex.library.UserData;

/**
 * Lists the phone contacts (loaded at the splash screen) so the user can invite them.
 */
public class ImportUsersActivity extends FragmentActivity {

	/**
	 * A listener can't go in an Intent, so Launch keeps it here.
	 */
	private static ImportContactFragment.InviteContactsListener listener;

	public static void Launch(Activity context, ImportContactFragment.InviteContactsListener l) {
		listener = l;
		context.startActivity(new Intent(context, ImportUsersActivity.class));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// No state restore: a restored fragment would have lost its contacts.
		super.onCreate(null);

		getActionBar().setTitle(R.string.import_contacts_from_phone);
		getActionBar().setDisplayHomeAsUpEnabled(true);

		getSupportFragmentManager().beginTransaction()
				.add(android.R.id.content, ImportContactFragment.newInstance(UserData.getLoadedContacts(), listener))
				.commit();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
