/*
 * Lets the user change the account password through three dialogs: the preference's own dialog
 * asks for the current password, then two chained AlertDialogs ask for the new one and its
 * confirmation. The current-password check passes when the text equals User.self.password or when
 * User.self.fb_token is not empty. Only a confirmed value of eight or more characters that passes
 * SignInActivity.RegisterFragment.isLegalPassword goes to PreferencesActivity.changePassword;
 * every other outcome shows a toast.
 */
package com.elderex.android;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.EditTextPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.elderex.library.User;

public class ChangePasswordPreference extends EditTextPreference {

	private Context context;

	public ChangePasswordPreference(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
	}

	public ChangePasswordPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}

	@Override
	public View onCreateDialogView() {
		View v = super.onCreateDialogView();
		
		setText("");
		getEditText().setText("");

		return v;
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);
		if (!positiveResult) {
			// do nothing
		} else {
			if (getEditText().getText().toString().equals(User.self.password) || !("".equals(User.self.fb_token))) {
				AlertDialog.Builder alert = new AlertDialog.Builder(getContext());

			    alert.setTitle("New Password");
			    alert.setMessage("Please enter new password:");

			    // Set an EditText view to get user input 
			    final EditText input = new EditText(getContext());
			    input.setInputType(android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD);
			    alert.setView(input);

			    alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
				    public void onClick(DialogInterface dialog, int whichButton) {
						// Captured when the first dialog is confirmed, because the confirmation
						// listener compares against it after this dialog has closed.
						final String value1 = input.getText().toString();
						AlertDialog.Builder alert = new AlertDialog.Builder(getContext());

						alert.setTitle("New Password");
						alert.setMessage("Please confirm new password:");

						// Set an EditText view to get user input 
						final EditText input = new EditText(getContext());
						input.setInputType(android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD);
						alert.setView(input);

						alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								String value2 = input.getText().toString();
								// Checks run in order: length, then allowed characters, then
								// match. For example, a 7-character value is rejected for length
								// even when both entries agree.
								if (value1.length() < 8) {
									Toast.makeText(context, getContext().getResources().getString(R.string.illegal_password_length), Toast.LENGTH_SHORT).show();
								} 
								else if (!SignInActivity.RegisterFragment.isLegalPassword(value1)) {
									Toast.makeText(context, getContext().getResources().getString(R.string.illegal_password_character), Toast.LENGTH_SHORT).show();
								}
								else if(value1.equals(value2))
								{
									PreferencesActivity.changePassword(getContext(), value1);
								}
								else
								{
									Toast.makeText(context, getContext().getResources().getString(R.string.passwords_do_not_match), Toast.LENGTH_SHORT).show();
								}
							}
						});

						alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								// Canceled.
							}
						});
						alert.show();
					}
				});

			    alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				    public void onClick(DialogInterface dialog, int whichButton) {
						// Canceled.
					}
				});
			    alert.show();
			}
			else
			{
				Toast.makeText(context, "Wrong Password", Toast.LENGTH_SHORT).show();
			}
		}
	}

}
