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

/**
 * Receives GCM push messages and posts them as a status-bar notification while the app is not in
 * the foreground.
 */
public class GCMIntentService extends GCMBaseIntentService {

	@Override
	protected String[] getSenderIds(Context context) {
		String senderId[] = { "YOUR_GCM_SENDER_ID" };
		return senderId;
	}

	@Override
	protected void onError(Context arg0, String arg1) {

	}

	@Override
	protected void onMessage(Context arg0, Intent arg1) {
		ActivityManager am = (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> processInfoList = am.getRunningAppProcesses();

		// A message that arrives while this app's process is in the foreground is dropped, not
		// shown later.
		for (ActivityManager.RunningAppProcessInfo info : processInfoList) {
			if (info.processName.equals(getPackageName()) && info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND){
				return;
			}
		}

		String str = arg1.getStringExtra("message");

		NotificationManager notim = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notif = new Notification(arg0.getResources().getIdentifier("app_icon", "drawable", arg0.getPackageName()), str, System.currentTimeMillis());
		//既定の音とバイブレーションを使う
		notif.defaults = Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE;

		//タップされたら通知を消す
		notif.flags = notif.flags | Notification.FLAG_AUTO_CANCEL;

		Intent intent = new Intent(arg0.getApplicationContext(), UnityActivity.class);
    	intent.putExtras(arg1.getExtras());
    	intent.putExtra(UnityActivity.MessageKey, arg1.getStringExtra(UnityActivity.MessageKey));
    	// A time-based request code keeps each message's PendingIntent distinct, and the modulo
    	// keeps it in int range.
    	PendingIntent cont = PendingIntent.getActivity(this, Long.valueOf(System.currentTimeMillis()%Integer.MAX_VALUE).intValue(), intent, 0);
    	// Stays empty if the label lookup fails, so the notification then has a blank title.
    	String appName = "";
    	try {
			ApplicationInfo applicationInfo = arg0.getPackageManager().getApplicationInfo(arg0.getPackageName(), 0);
			appName = (String) applicationInfo.loadLabel(arg0.getPackageManager());
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		notif.setLatestEventInfo(getApplicationContext(), appName, str, cont);
    	// The fixed id 9999 makes each new push replace the previous one.
    	notim.notify(9999, notif);
	}

	@Override
	protected void onRegistered(Context arg0, String arg1) {
		// Holds the GCM registration id; unregistering resets it to an empty string.
		UnityActivity.NotificationID = arg1;
	}

	@Override
	protected void onUnregistered(Context arg0, String arg1) {
		UnityActivity.NotificationID = "";
	}

}
