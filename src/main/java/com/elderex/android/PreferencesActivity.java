/*
 * Shows the settings screen and provides the sign-out, account deletion and password change
 * actions. onCreate places a PreferenceFragment in the content area, choosing the Facebook
 * preference set when the signed-in user has a Facebook token. deleteAccount and changePassword
 * call the REST API and, on success, sign the user out through SignOut. SignOut wipes the stored
 * sign-in settings, the Facebook session, cached images and offline data, then restarts at the
 * sign-in screen. The static helpers take a Context that SignOut casts to Activity.
 */
package com.elderex.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.view.MenuItem;
import android.widget.Toast;

import com.facebook.Session;
import com.elderex.fragments.RecentChatsFragment;
import com.elderex.library.APIListener;
import com.elderex.library.RResponse;
import com.elderex.library.ResponceError;
import com.elderex.library.RestAPI;
import com.elderex.library.User;
import com.elderex.library.UserData;
import com.elderex.media.ImageLoader;
import com.elderex.media.SystemBarTintManager;
import com.elderex.media.Text;

public class PreferencesActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The settings fragment replaces the whole window content, so no layout is inflated.
        getFragmentManager().beginTransaction().replace(android.R.id.content, new MyPreferenceFragment()).commit();
        getActionBar().setTitle(Text.t(this, R.string.settings));
    	getActionBar().setDisplayHomeAsUpEnabled(true);
        
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
	        SystemBarTintManager mTint = new SystemBarTintManager(this);
	        mTint.setStatusBarTintEnabled(true);
	        mTint.setStatusBarTintColor(this.getResources().getColor(R.color.neebbletheme_color));
        }
    }

    public static class MyPreferenceFragment extends PreferenceFragment
    {
        @Override
        public void onCreate(final Bundle savedInstanceState)
        {
            super.onCreate(savedInstanceState);
            // A non-null, non-empty token selects the Facebook variant of the preference XML.
            if (User.self.fb_token != null && !"".equals(User.self.fb_token))
            	addPreferencesFromResource(R.xml.preferences_fb);
            else
            	addPreferencesFromResource(R.xml.preferences);
        }
    }
    
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean defReturn = false;

        switch (item.getItemId()) {
	        case android.R.id.home:
	        	finish();
	        	defReturn = true;
	        	break;
            default:
            	defReturn = super.onOptionsItemSelected(item);
        }

        return defReturn;
    }
    
    /**
     * Clears the stored sign-in values, ends the Facebook session, deletes the cached profile and
     * banner images and offline data, and resets User.self. It then starts the sign-in screen. The
     * context must be an Activity because it is finished at the end.
     */
    public static void SignOut(Context context){
		SharedPreferences settings = SignInActivity.Preferences.GetSettings(context);		
		int SignInTypeInt =settings.getInt(SignInActivity.Preferences.SIGNINUSING, 0);
		SignInActivity.SignInType.ToEnum(SignInTypeInt);
		SharedPreferences.Editor editor = settings.edit();
        editor.putString(SignInActivity.Preferences.FBID, "");
        editor.putString(SignInActivity.Preferences.FBTOKEN, "");
        editor.putString("USERUSER", "");
		editor.putString(SignInActivity.Preferences.USERNAME, "");
		editor.putString(SignInActivity.Preferences.PASSWORD, "");
        editor.putString(SignInActivity.Preferences.USERID, "");
        editor.putString(SignInActivity.Preferences.INSTAGRAMTOKEN, "");
        editor.putString(SignInActivity.Preferences.TWITTERTOKEN, "");
        editor.putInt(SignInActivity.Preferences.SIGNINUSING, 0);
        editor.putString(SignInActivity.Preferences.USERID, "");
        editor.putInt(SignInActivity.Preferences.SIGNINUSING, 0);
        // commit applies clear before the puts, so the whole settings file is emptied, including
        // the keys written above.
        editor.clear();
        editor.commit();
   
        // With no active session this step is skipped.
        Session session = Session.getActiveSession();
        if(session != null) {
            session.closeAndClearTokenInformation();
        }
               
    	ImageLoader.DeleteUserImage(context);
    	ImageLoader.DeleteUserBannerImage(context);
    	UserData.clearOfflineData(context);
    	BookingsActivity.clearOfflineBookings(context);
    	User.self = new User();
	    Intent i = new Intent(context, SignInActivity.class);
	    // The flags start sign-in in a fresh task and clear the old one, so back cannot return to
	    // signed-in screens.
	    i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
	    if (i != null){
		    // The open home and conversation screens are finished, and the static home and
		    // recent-chats references are cleared.
		    if (HomeActivity.instance != null)
		    	HomeActivity.instance.finish();
		    HomeActivity.instance = null;
		    if (ConversationActivity.instance != null)
		    	ConversationActivity.instance.finish();
		    RecentChatsFragment.instance = null;
		    context.startActivity(i);
		    ((Activity) context).finish();
	    }
    }

    /**
     * Asks the server to delete User.self. On success the callback signs out and shows a
     * confirmation toast; on failure it shows an error toast and leaves the user signed in.
     */
    public static void deleteAccount(final Context context){
    	RestAPI re = new RestAPI();
    	re.Delete_User(context, User.self, new APIListener() {
    		@Override
    		public void APICallback(RResponse responce) {
    			if (responce.Error == ResponceError.NoError) {
    				SignOut(context);
    				Toast.makeText(context, Text.t(context, R.string.delete_ok), Toast.LENGTH_SHORT).show();
    			}else{
    				Toast.makeText(context, Text.t(context, R.string.delete_error), Toast.LENGTH_SHORT).show();
    			}
    		}
    	});
    }
    
    /**
     * Sends the new password for User.self. On success the user is signed out and must sign in
     * again; on failure they stay signed in and see an error toast.
     */
    public static void changePassword(final Context context, String newPassword){
    	RestAPI re = new RestAPI();
    	re.Change_Password(context, User.self, newPassword, new APIListener() {
    		@Override
    		public void APICallback(RResponse responce) {
    			if (responce.Error == ResponceError.NoError) {
    				SignOut(context);
    				Toast.makeText(context, Text.t(context, R.string.changepassword_ok), Toast.LENGTH_SHORT).show();
    			}else{
    				Toast.makeText(context, Text.t(context, R.string.changepassword_error), Toast.LENGTH_SHORT).show();
    			}
    		}
    	});
    }
}
