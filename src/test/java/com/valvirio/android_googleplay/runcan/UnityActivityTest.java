/*
 * Starts UnityActivity under Robolectric and checks what it does for the game. At start it
 * registers for push, writes an AdManager log and schedules the id 1001 alarm. Links arriving in
 * the launch or a later intent reach the game, and device facts come from the platform. Package
 * lookups, opened links, the clipboard and runtime permission results kept per request id are
 * checked too. setUp resets the static fields the activity keeps across instances.
 */
package com.valvirio.android_googleplay.runcan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;

import java.util.UUID;

/** UnityActivity as Android starts it and the game calls it. */
@RunWith(RobolectricTestRunner.class)
public class UnityActivityTest {

	Application app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		UnityActivity.NotificationID = "";
		UnityActivity.SchemeMessage = "";
		UnityActivity.m_NotificationFlag = 1;
	}

	@Test
	public void startRegistersForPushReachesTheAdToolAndSchedulesTheSwitchCommand() {
		// setup drives the activity through create, start and resume.
		Robolectric.buildActivity(UnityActivity.class).setup();

		Intent register = shadowOf(app).getNextStartedService();
		// The first started service is the GCM REGISTER request carrying the activity's sender
		// extra.
		assertEquals("com.google.android.c2dm.intent.REGISTER", register.getAction());
		assertEquals("YOUR_GCM_SENDER_ID", register.getStringExtra("sender"));
		// Start must have written at least one log line under the AdManager tag.
		assertFalse(ShadowLog.getLogsForTag("AdManager").isEmpty());
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
		// The alarm scheduled at start carries id 1001.
		assertEquals(1001, shadowOf(alarm.operation).getSavedIntent().getIntExtra("id", 0));
	}

	@Test
	public void aLinkReachesTheGameAtStartAndThroughANewIntent() {
		ActivityController<UnityActivity> controller = Robolectric.buildActivity(UnityActivity.class,
				new Intent(Intent.ACTION_VIEW, Uri.parse("runcan://stage/3"))).setup();
		// The link reaches the game as the data URI's string.
		assertEquals("runcan://stage/3", controller.get().getSchemeMessage());

		// Pause, new intent and resume, as when a link opens the running game; the new link
		// replaces the old one.
		controller.pause().newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("runcan://shop"))).resume();
		assertEquals("runcan://shop", controller.get().getSchemeMessage());
	}

	@Test
	public void deviceFactsComeFromTheDevice() {
		UnityActivity activity = Robolectric.buildActivity(UnityActivity.class).setup().get();

		assertEquals("1.0", activity.getVersionName());
		// Expected to match the SDK level the test runs under, 35.
		assertEquals(35, activity.getAndroidSdkVersion());
		assertEquals(Settings.Secure.getString(app.getContentResolver(), Settings.Secure.ANDROID_ID), activity.getAndroidID());
		String uuid = activity.getUUID();
		// Parsing and printing back gives the same string, so getUUID returns canonical UUID form.
		assertEquals(uuid, UUID.fromString(uuid).toString());
		// isAccount and isRootAccountCheck must agree.
		assertEquals(activity.isRootAccountCheck(), activity.isAccount());
		assertTrue(activity.getSDCordAvailableSize() >= 0);
	}

	@Test
	public void installedAppsAreFoundAndLinksOpened() {
		UnityActivity activity = Robolectric.buildActivity(UnityActivity.class).setup().get();
		assertFalse(activity.isAppInstalled("com.example.other"));
		PackageInfo other = new PackageInfo();
		other.packageName = "com.example.other";
		// Installing into the shadow PackageManager makes the package visible to the lookup.
		shadowOf(app.getPackageManager()).installPackage(other);
		assertTrue(activity.isAppInstalled("com.example.other"));

		activity.openURLScheme("https://example.com/news");
		// openURLScheme starts an ACTION_VIEW activity with the URL as its data.
		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("https://example.com/news", view.getDataString());
	}

	@Test
	public void textIsPutOnTheClipboard() {
		UnityActivity activity = Robolectric.buildActivity(UnityActivity.class).setup().get();
		activity.setClipBoard("invite code 42");
		// Idling runs any clipboard work posted to the main looper before the clipboard is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("invite code 42", ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString());
	}

	@Test
	public void permissionResultsAreKeptByRequestId() {
		UnityActivity activity = Robolectric.buildActivity(UnityActivity.class).setup().get();
		activity.setRequestPermissions("android.permission.CAMERA", 7);
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		assertNotNull(request);
		assertEquals(7, request.requestCode);
		// Before any result arrives, the request reads as not granted.
		assertFalse(activity.getRequestPermissionsResult(7));

		activity.onRequestPermissionsResult(7, request.requestedPermissions, new int[] { PackageManager.PERMISSION_GRANTED });
		// The grant is recorded under request id 7.
		assertTrue(activity.getRequestPermissionsResult(7));

		activity.setRequestPermissions("android.permission.RECORD_AUDIO", 8);
		activity.onRequestPermissionsResult(8, new String[] { "android.permission.RECORD_AUDIO" }, new int[] { PackageManager.PERMISSION_DENIED });
		assertFalse(activity.getRequestPermissionsResult(8));
		// An unknown id reads false, and id 7 stays granted after id 8 was denied, so results are
		// kept per id.
		assertFalse(activity.getRequestPermissionsResult(9));
		assertTrue(activity.getRequestPermissionsResult(7));
	}
}
