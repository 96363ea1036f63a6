package jp.appAdForce.android;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Stand-in for the ad-tracking SDK's AdManager, which is not rebuilt here: it sends nothing and
 * only logs each re-engagement call under the tag "AdManager".
 */
public class AdManager {

	public AdManager(Context context) {
	}

	public void sendReengagementConversion(Intent intent) {
		Log.i("AdManager", "sendReengagementConversion " + intent);
	}
}
