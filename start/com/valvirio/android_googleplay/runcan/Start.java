package com.valvirio.android_googleplay.runcan;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.service.notification.StatusBarNotification;

import com.android.vending.billing.InAppBillingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The start: plays the Unity engine's part under Robolectric. It launches UnityActivity (with a
 * VIEW intent when -Dlink gives a URL), registers the billing stand-in as Play's billing service,
 * then makes the game's calls from the calls file (-Dcalls, start/calls.txt when none is given)
 * and prints what each returns; UnityPlayer prints each message sent to the game. The store's
 * purchase screen is answered as the stand-in is unpaid: canceled. Last, the player leaves the
 * game, the alarms that are due fire, as Android would, and the notifications shown are printed.
 *
 * A line of the calls file: a public method of UnityActivity and its arguments, in quotes where
 * they hold spaces or commas; an Object parameter takes the last object returned. A line
 * "store <product id> <price> <currency code>" lists a product in the billing stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void run() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		InAppBillingService store = new InAppBillingService(app);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
				new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
				new ComponentName("com.android.vending", "InAppBillingService"), store);
		String link = System.getProperty("link");
		ActivityController<UnityActivity> controller = Robolectric.buildActivity(UnityActivity.class,
				link == null ? null : new Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup();
		UnityActivity activity = controller.get();

		Object last = null;
		ShadowActivity.IntentSenderRequest answered = null;
		for (String line : Files.readAllLines(Paths.get(System.getProperty("calls", "start/calls.txt")))) {
			List<String> words = new ArrayList<String>();
			Matcher word = Pattern.compile("\"([^\"]*)\"|(\\S+)").matcher(line);
			while (word.find()) {
				words.add(word.group(1) != null ? word.group(1) : word.group(2));
			}
			if (words.isEmpty() || words.get(0).startsWith("#")) {
				continue;
			}
			System.out.println("> " + line.trim());
			if (words.get(0).equals("store")) {
				store.addProduct(words.get(1), words.get(2), words.get(3));
				continue;
			}
			Method method = null;
			for (Method m : UnityActivity.class.getMethods()) {
				if (m.getName().equals(words.get(0))) {
					method = m;
				}
			}
			Class<?>[] types = method.getParameterTypes();
			Object[] args = new Object[types.length];
			int next = 1;
			for (int i = 0; i < types.length; i++) {
				args[i] = types[i] == Object.class ? last : types[i] == int.class ? Integer.parseInt(words.get(next++)) : words.get(next++);
			}
			Object result = method.invoke(activity, args);
			shadowOf(Looper.getMainLooper()).idle();
			ShadowActivity.IntentSenderRequest screen = shadowOf(activity).getLastIntentSenderRequest();
			if (screen != null && screen != answered) {
				answered = screen;
				System.out.println("  (the store's purchase screen answers: canceled)");
				shadowOf(activity).callOnActivityResult(screen.requestCode, Activity.RESULT_CANCELED, new Intent().putExtra("RESPONSE_CODE", 1));
			}
			if (method.getReturnType() != void.class) {
				last = result;
				System.out.println("= " + result);
			}
		}

		System.out.println("> (the player leaves the game)");
		controller.pause().stop();
		PushTest.sendAppToBackground(app);
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		for (ShadowAlarmManager.ScheduledAlarm alarm : new ArrayList<ShadowAlarmManager.ScheduledAlarm>(alarms.getScheduledAlarms())) {
			if (alarm.triggerAtTime <= System.currentTimeMillis()) {
				alarms.fireAlarm(alarm);
				shadowOf(Looper.getMainLooper()).idle();
			}
		}
		for (StatusBarNotification shown : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getActiveNotifications()) {
			Notification n = shown.getNotification();
			System.out.println("notification " + shown.getId() + ": " + n.extras.getCharSequence(Notification.EXTRA_TITLE) + " | " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
		}
	}
}
