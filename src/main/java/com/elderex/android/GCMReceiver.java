/*
 * Hands each incoming push broadcast to the GCMHandler service while holding a wake lock, then
 * reacts to the "message" extra. When the app is not both visible and in the foreground, it posts
 * a notification with that text. The notification opens the home screen and bumps its chat count
 * when a user and a home instance exist, and opens the splash screen otherwise. When the app is in
 * front, it only bumps the chat count.
 */
package com.elderex.android;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.elderex.library.User;

public class GCMReceiver extends WakefulBroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		ComponentName comp = new ComponentName(context.getPackageName(),
				GCMHandler.class.getName());
		// Start the service, keeping the device awake while it is launching.
		startWakefulService(context, (intent.setComponent(comp)));
		System.out.println("GCM received");
		// setComponent only retargets the intent, so the message extra sent with the broadcast is
		// still readable here.
		String message = intent.getExtras().getString("message");

		boolean isApplicationVisible = ElderexApplication.LifecycleHandler
                .isApplicationVisible();
        boolean isApplicationInForeground = ElderexApplication.LifecycleHandler
                .isApplicationInForeground();

        // A notification is posted when either check fails; both must hold to skip it.
        if (!isApplicationVisible || !isApplicationInForeground) {
            NotificationManager notificationManager = (NotificationManager) context
                    .getSystemService(Context.NOTIFICATION_SERVICE);

            Intent notificationIntent;
            if (User.self != null && HomeActivity.instance != null) {
            	notificationIntent = new Intent(context, HomeActivity.class);
            	HomeActivity.instance.incrementChats(); 
            } else {
            	notificationIntent = new Intent(context, SplashScreenActivity.class);
            }
            // With these flags an existing instance of the target screen is brought forward and
            // reused rather than stacked again.
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
					| Intent.FLAG_ACTIVITY_SINGLE_TOP);
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
                    notificationIntent, 0);

            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
                    context).setSmallIcon(R.drawable.ic_launcher)
                    .setContentTitle("Elderex").setContentText(message)
                    .setAutoCancel(true).setContentIntent(pendingIntent);

            // The fixed id 0 means each new message replaces the previous notification instead of
            // adding another.
            notificationManager.notify(/* notification id */0,
                    mBuilder.build());
        } else if (User.self != null && HomeActivity.instance != null) {
        	HomeActivity.instance.incrementChats();
		}
	}
}
