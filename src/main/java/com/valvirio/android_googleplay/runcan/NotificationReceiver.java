/*
 * Handles broadcasts keyed by an integer "id" extra, either switching local notifications on or
 * off or posting one. Ids 1000 and 1001 turn the setting off and on; it is stored under
 * "notificationFlag" in the default shared preferences and copied into sendNotificationFlag. Any
 * other id posts a notification unless the setting is off or the app is in the foreground. Ids 99
 * and 100 ignore the setting. The id also serves as the PendingIntent request code and the
 * notification id.
 */
package com.valvirio.android_googleplay.runcan;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import java.util.List;

public class NotificationReceiver extends BroadcastReceiver {
	private static final String PREF_NOTIFICATION_FLAG = "notificationFlag";

	/**
	 * Reloaded from preferences on every broadcast, so it reflects the last stored choice, or true
	 * if none was ever saved.
	 */
	static boolean sendNotificationFlag = true;

	@Override
	public void onReceive(Context context, Intent intent) {
	    // A broadcast without "id" gets 0 and goes down the notification path.
	    int request_id = intent.getIntExtra("id",0);
    	SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
    	sendNotificationFlag = pref.getBoolean(PREF_NOTIFICATION_FLAG, true);
		if(request_id == 1000 || request_id == 1001){
			 if( request_id == 1000) sendNotificationFlag = false;
			 if( request_id == 1001) sendNotificationFlag = true;
		    	// 通知許可設定変換
		    	SharedPreferences.Editor preEditor = pref.edit();
		    	preEditor.putBoolean(PREF_NOTIFICATION_FLAG, sendNotificationFlag);
		    	// commit writes synchronously, so the choice is saved before onReceive returns.
		    	preEditor.commit();
		} else {
			// For example, with the setting off, id 5 returns here, while id 99 or 100 still goes
			// on.
			if( !sendNotificationFlag && request_id != 99 && request_id != 100 ) return;

			 ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
			 List<ActivityManager.RunningAppProcessInfo> processInfoList = am.getRunningAppProcesses();

			 for (ActivityManager.RunningAppProcessInfo info : processInfoList) {
			 if (info.processName.equals(context.getPackageName()) && info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND){
			  return;
			  }
			  }

			 NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
			 Notification notification = new Notification(context.getResources().getIdentifier("app_icon", "drawable", context.getPackageName()), intent.getStringExtra("message"), System.currentTimeMillis());
			 notification.defaults = Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE;
			 //タップされたら通知を消す
			 notification.flags = notification.flags | Notification.FLAG_AUTO_CANCEL;
			 // Ids of 100 and above repeat the sound until the notification is handled. For
			 // example, 99 sounds once and 100 repeats.
			 if(request_id >= 100){
			  notification.flags = notification.flags | Notification.FLAG_INSISTENT;
			 }
			 Intent intentMain = new Intent(context, UnityActivity.class);
			 // "local_id" tells UnityActivity which scheduled notification opened it.
			 intentMain.putExtra("local_id", request_id);
			 PendingIntent pendingIntent = PendingIntent.getActivity(context, request_id, intentMain, 0);

         	String appName = "";
        	try {
    			ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), 0);
    			appName = (String) applicationInfo.loadLabel(context.getPackageManager());
    		} catch (PackageManager.NameNotFoundException e) {
    			e.printStackTrace();
    		}

		     notification.setLatestEventInfo(context, appName, intent.getStringExtra("message"), pendingIntent);
		     // A later broadcast with the same id replaces this notification rather than adding
		     // another.
		     notificationManager.notify(request_id, notification);			
		}
	}
}
