/*
 * Shows a full-screen splash layout while a background task registers with Google Cloud Messaging
 * and, if UserData has no contacts cached, loads phone contacts and the user list. Separately,
 * after 1500 ms the activity opens SignInActivity and finishes, so navigation never waits for the
 * task. When the task completes, it matches contacts to users on the UI thread and notifies
 * MoreFragment if one exists.
 */
package com.elderex.android;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.WindowManager;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.elderex.fragments.MoreFragment;
import com.elderex.library.UserData;
import com.elderex.tools.Contact;

public class SplashScreenActivity extends Activity
{
	/**
	 * Only SPLASH_TIME_OUT-1500 is used, so the splash actually lasts 1500 ms.
	 */
	private static int SPLASH_TIME_OUT = 3000;
	public static SplashScreenActivity instance = null;
	
	public static String PROJECT_NUMBER = "YOUR_GCM_SENDER_ID"; 
	/**
	 * Filled by the background registration; stays empty if register throws.
	 */
	public static String deviceId = ""; 
	
	@Override
	protected void onStart()
	{
		super.onStart();
		Log.i("elderex", "SplashScreenActivity onStart");
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		Log.i("elderex", "SplashScreenActivity onResume");
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		Log.i("elderex", "SplashScreenActivity onPause");
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		Log.i("elderex", "SplashScreenActivity onStop");
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		Log.i("elderex", "SplashScreenActivity onDestroy");
	}

	@Override
	public void finish()
	{
		super.finish();
		Log.i("elderex", "SplashScreenActivity finish");
	}

	/**
	 * Kept so onBackPressed can cancel the work while it is still running.
	 */
	private AsyncTask<Void, Void, Void> task;
	private boolean contactLoadingDone=false;
	private boolean splashLoadDone=false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i("elderex", "SplashScreenActivity onCreate");
		instance = this;
		setContentView(R.layout.activity_splash);
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		
		// doInBackground runs off the UI thread, where the blocking register call and contact
		// loading belong.
		task = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
            	  System.out.println("GCM Start");
            	  GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(ElderexApplication.getInstance());
            	    try {
            	    	  System.out.println("GCM Process");
            	        deviceId = gcm.register(PROJECT_NUMBER);
            	    } catch (Exception ex) {
            	        ex.printStackTrace();
            	    }
            	  System.out.println("GCM End "+deviceId);  
            	  
            	// Loads only when the cache is null or empty, so a later splash reuses contacts
            	// already held.
            	if(UserData.loadedContacts==null||UserData.loadedContacts.size()==0)
         		{
         			UserData.setLoadedContacts(Contact.GetContactsFromPhone(ElderexApplication.getInstance(), false));
         			UserData.setLoadedUsers(Contact.loadUserList(ElderexApplication.getInstance()));
         		}
                
                return null;
            }
            @Override
            protected void onPostExecute(Void result)
            {
                    super.onPostExecute(result);
                    // Runs on the UI thread after doInBackground, so the contacts it set are
                    // visible here; a cancelled task skips this step.
                    Contact.findUsers(ElderexApplication.getInstance(), UserData.getLoadedContacts());
                    // The fragment may not exist yet, and then nothing is notified.
                    if(MoreFragment.instance!=null){
                    	MoreFragment.instance.usersLoaded();
                    }
            }
		}.execute();
		
		// The Handler is created on the main thread, so run executes there after 3000-1500 = 1500
		// ms.
		new Handler().postDelayed(new Runnable() {
			
			@Override
			public void run() {
				goToNext();
			}
		}, SPLASH_TIME_OUT-1500);
		
	}
	
	private void goToNext() {
		Intent i = new Intent(SplashScreenActivity.this, SignInActivity.class);
		startActivity(i);
		// Removes the splash from the back stack, so Back from sign-in does not return here.
		finish();
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();

		// Cancels only unfinished tasks; passing true asks to interrupt the running thread.
		if(task != null && task.getStatus() != AsyncTask.Status.FINISHED){ 
			task.cancel(true); 
		}
	}
}
