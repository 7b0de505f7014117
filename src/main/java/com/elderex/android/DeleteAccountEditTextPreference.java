/*
 * Account-deletion preference whose dialog always opens empty. On OK it calls
 * PreferencesActivity.deleteAccount when the entered text equals the user's password or the user's
 * fb_token is not empty; otherwise it shows a toast.
 */
package com.elderex.android;

import android.content.Context;
import android.preference.EditTextPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Toast;

import com.elderex.library.User;

public class DeleteAccountEditTextPreference extends EditTextPreference {
	private Context context;

	public DeleteAccountEditTextPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
	}

	public DeleteAccountEditTextPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}

	@Override
	public View onCreateDialogView() {
		View v = super.onCreateDialogView();
		// Clears both the stored value and the field, so an earlier entry never shows.
		setText("");
		getEditText().setText("");

		return v;
	}
	
	@Override
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);
		if (positiveResult) {
			if (getEditText().getText().toString().equals(User.self.password) || !"".equals(User.self.fb_token))
				PreferencesActivity.deleteAccount(getContext());
			else {
				Toast.makeText(context, "Wrong Password", Toast.LENGTH_SHORT).show();
			}
		}
	}
}
