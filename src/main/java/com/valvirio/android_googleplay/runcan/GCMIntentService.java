/*
 * Turns incoming push messages into status-bar notifications and records the push registration ID
 * for the Unity activity. onMessage skips posting while the app's own process is in the
 * foreground; otherwise it builds a notification with default sound and vibration that opens
 * UnityActivity with all of the message's extras. onRegistered stores the registration ID in the
 * static UnityActivity.NotificationID, and onUnregistered clears it back to an empty string.
 */
package com.valvirio.android_googleplay.runcan;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.google.android.gcm.GCMBaseIntentService;

import java.util.List;

public class GCMIntentService extends GCMBaseIntentService {

	@Override
	protected String[] getSenderIds(Context context) {
		return new String[] { "YOUR_GCM_SENDER_ID" };
	}

	@Override
	protected void onError(Context context, String errorId) {

	}

	@Override
	protected void onMessage(Context context, Intent intent) {
		ActivityManager am = (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> processInfoList = am.getRunningAppProcesses();

		for (ActivityManager.RunningAppProcessInfo info : processInfoList) {
			// A foreground process of this package shows nothing, because the user is already in
			// the app.
			if (info.processName.equals(getPackageName()) && info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND){
				return;
			}
		}

		String message = intent.getStringExtra("message");

		NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = new Notification(context.getResources().getIdentifier("app_icon", "drawable", context.getPackageName()), message, System.currentTimeMillis());
		//既定の音とバイブレーションを使う
		notification.defaults = Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE;

		//タップされたら通知を消す
		notification.flags = notification.flags | Notification.FLAG_AUTO_CANCEL;

		Intent activityIntent = new Intent(context.getApplicationContext(), UnityActivity.class);
    	activityIntent.putExtras(intent.getExtras());
    	activityIntent.putExtra(UnityActivity.MessageKey, intent.getStringExtra(UnityActivity.MessageKey));
    	// The remainder after dividing by Integer.MAX_VALUE always fits in an int, and a new
    	// request code per message makes a separate PendingIntent, so each message's extras reach
    	// the activity.
    	PendingIntent contentIntent = PendingIntent.getActivity(this, (int) (System.currentTimeMillis() % Integer.MAX_VALUE), activityIntent, 0);
    	String appName = "";
    	try {
			ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), 0);
			// If the lookup fails, the title stays the empty string.
			appName = (String) applicationInfo.loadLabel(context.getPackageManager());
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		notification.setLatestEventInfo(getApplicationContext(), appName, message, contentIntent);
    	// The fixed id 9999 makes each new push replace the previous one.
    	notificationManager.notify(9999, notification);
	}

	@Override
	protected void onRegistered(Context context, String registrationId) {
		UnityActivity.NotificationID = registrationId;
	}

	@Override
	protected void onUnregistered(Context context, String registrationId) {
		UnityActivity.NotificationID = "";
	}

}
