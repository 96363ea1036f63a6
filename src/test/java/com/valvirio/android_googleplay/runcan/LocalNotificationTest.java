/*
 * Drives UnityActivity.setNotification and checks the AlarmManager alarms it schedules and the
 * notifications shown when those alarms fire. alarmFor finds an alarm by the "id" extra of its
 * PendingIntent's intent. fire triggers it and idles the main looper so the broadcast is handled
 * before the asserts. setUp resets the static switch and id, then fires the id 1001 alarm that
 * starting the activity schedules.
 */
package com.valvirio.android_googleplay.runcan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

/** Local notifications through the alarm and NotificationReceiver. */
@RunWith(RobolectricTestRunner.class)
public class LocalNotificationTest {

	Application app;
	ShadowAlarmManager alarms;
	ShadowNotificationManager shown;
	UnityActivity activity;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// Static fields outlive each test in the same JVM, so they are reset before the activity
		// starts.
		UnityActivity.m_NotificationFlag = 1;
		UnityActivity.localPushID = 0;
		alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
		activity = Robolectric.buildActivity(UnityActivity.class).setup().get();
		fire(1001);
	}

	ShadowAlarmManager.ScheduledAlarm alarmFor(int id) {
		for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
			// Alarms without an id extra read as -1, so they never match a real id.
			if (shadowOf(alarm.operation).getSavedIntent().getIntExtra("id", -1) == id) {
				return alarm;
			}
		}
		return null;
	}

	/** Fires the alarm scheduled for the id, as Android does when its time comes. */
	void fire(int id) {
		alarms.fireAlarm(alarmFor(id));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void aScheduledNotificationShowsInTheBackgroundAndItsTapOpensTheGame() {
		long before = System.currentTimeMillis();
		// setNotification takes id, delay in seconds and text. A 60 second delay must trigger
		// 60000 ms after the call, bounded on both sides because the call's own clock reading is
		// not visible.
		activity.setNotification(5, 60, "Your stamina is full");
		activity.setNotification(100, 0, "Last day of the event");
		activity.setNotification(6, 0, "While playing");
		activity.setNotification(7, 30, "Removed");
		// Removing the notification cancels its alarm, so no alarm with id 7 remains.
		activity.removeNotification(7);
		long triggerAt = alarmFor(5).triggerAtTime;
		assertTrue(triggerAt >= before + 60000 && triggerAt <= System.currentTimeMillis() + 60000);
		assertNull(alarmFor(7));

		// While the activity is in front, a fired alarm shows nothing.
		fire(6);
		assertEquals(0, shown.size());

		// Once the process is reported as cached, fired alarms show notifications under their ids.
		PushTest.sendAppToBackground(app);
		fire(5);
		fire(100);
		Notification five = shown.getNotification(5);
		assertEquals("Your stamina is full", five.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// Ordinary ids such as 5 are not insistent; id 100 is.
		assertEquals(0, five.flags & Notification.FLAG_INSISTENT);
		assertEquals(Notification.FLAG_INSISTENT, shown.getNotification(100).flags & Notification.FLAG_INSISTENT);

		UnityActivity tapped = Robolectric.buildActivity(UnityActivity.class, shadowOf(five.contentIntent).getSavedIntent()).setup().get();
		// Starting the activity from the tap's intent reports the notification's id, 5.
		assertEquals(5, tapped.getLocalPushStart());

		activity.cleanNotification();
		assertEquals(0, shown.size());
	}

	@Test
	public void theSwitchSilencesOrdinaryIdsButNot99And100() {
		PushTest.sendAppToBackground(app);
		// Turning the switch off is followed by firing id 1000, and turning it on by firing id
		// 1001, as setUp does.
		activity.setNotificationFlag(0);
		fire(1000);
		activity.setNotification(5, 0, "ordinary");
		activity.setNotification(99, 0, "always");
		activity.setNotification(100, 0, "always, insistent");
		fire(5);
		fire(99);
		fire(100);
		assertNull(shown.getNotification(5));
		// While off, only ids 99 and 100 show, which makes two.
		assertEquals(2, shown.size());

		activity.setNotificationFlag(1);
		fire(1001);
		activity.setNotification(5, 0, "ordinary");
		fire(5);
		assertEquals("ordinary", shown.getNotification(5).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
	}
}
