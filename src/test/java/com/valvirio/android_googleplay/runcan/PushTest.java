/*
 * Sends GCM registration and message intents straight to GCMIntentService, which Robolectric
 * builds and runs. The tests check the token the activity reports, the notification shown and what
 * its tap opens. sendAppToBackground, shared with LocalNotificationTest, replaces
 * ActivityManager's process list with one entry for this package at IMPORTANCE_CACHED, so the app
 * no longer counts as in front.
 */
package com.valvirio.android_googleplay.runcan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

/** GCM's intents reach GCMIntentService as Android starts it. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

	Application app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// Static fields outlive each test in the same JVM, so they are reset here.
		UnityActivity.NotificationID = "";
		UnityActivity.MessageID = "";
	}

	static void deliver(Intent gcmIntent) {
		// create then handleIntent runs the service's handling of the intent on the test thread.
		Robolectric.buildIntentService(GCMIntentService.class, gcmIntent).create().handleIntent();
	}

	/** The host reports the app's process as no longer in front. */
	static void sendAppToBackground(Application app) {
		ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(app.getPackageName(), 1, null);
		process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
		// setProcesses replaces the whole list, so this package is the only process reported.
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(process));
	}

	@Test
	public void registrationGivesTheDeviceTokenAndIsStoredForTheNextStart() {
		UnityActivity activity = Robolectric.buildActivity(UnityActivity.class).setup().get();
		deliver(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", "APA91-device-1"));
		assertEquals("APA91-device-1", activity.getDeviceToken());

		// Clearing the static field and the started services means the restarted activity must
		// find the token in stored state. No new registration service may start.
		UnityActivity.NotificationID = "";
		shadowOf(app).clearStartedServices();
		UnityActivity restarted = Robolectric.buildActivity(UnityActivity.class).setup().get();
		assertEquals("APA91-device-1", restarted.getDeviceToken());
		assertNull(shadowOf(app).getNextStartedService());

		// An "unregistered" reply clears the token to an empty string.
		deliver(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("unregistered", app.getPackageName()));
		assertEquals("", restarted.getDeviceToken());
	}

	@Test
	public void aMessageIsShownOnlyWhenTheAppIsNotInFrontAndItsTapOpensTheGame() {
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", "Your energy is full").putExtra("customkey", "event-7");
		deliver(message);
		// While the app is in front, nothing is shown.
		assertEquals(0, shadowOf(nm).size());

		sendAppToBackground(app);
		deliver(message);
		// Messages show under id 9999, titled runcan, with the app icon.
		Notification shown = shadowOf(nm).getNotification(9999);
		assertEquals("runcan", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("Your energy is full", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(R.drawable.app_icon, shown.icon);

		Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
		UnityActivity activity = Robolectric.buildActivity(UnityActivity.class, tap).setup().get();
		// The tap's intent carries the customkey extra, read back as the message id.
		assertEquals("event-7", activity.getMessageID());
	}
}
