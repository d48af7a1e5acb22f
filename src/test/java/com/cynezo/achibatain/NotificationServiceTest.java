/*
 * Runs notificationService against the message feed and checks what it posts. Each run posts at
 * most one notification, for the next message newer than the stored lastNotification, with an
 * action to a store page and a content intent back to SplashActivity; the run also refreshes the
 * records. It also checks the static helpers for a running app and the user's country.
 */
package com.cynezo.achibatain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.telephony.TelephonyManager;

import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNotificationManager;

public class NotificationServiceTest extends AppTest {

	/**
	 * These are the same achibatien preferences in which the service keeps its notificationID
	 * counter and its lastNotification time.
	 */
	private final SharedPreferences pref = app.getSharedPreferences("achibatien", 0);

	private ShadowNotificationManager notifications() {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
	}

	private List<Notification> posted() {
		return notifications().getAllNotifications();
	}

	private void run() {
		// Calls create and then startCommand with flags 0 and start id 1.
		Robolectric.buildService(notificationService.class).create().startCommand(0, 1);
	}

	private static Intent intentOf(android.app.PendingIntent pending) {
		return shadowOf(pending).getSavedIntent();
	}

	@Test
	public void newMessage_becomesANotification_andRefreshesTheRecords() {
		run();
		// The service also downloads the records, so the test waits for both the notification and
		// the nine rows.
		until(() -> posted().size() == 1 && count("select * from records") == 9);
		Notification note = posted().get(0);
		assertEquals("New app", note.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Try our new app, Ocean.", note.extras.getString(Notification.EXTRA_TEXT));
		assertEquals("Try our new app, Ocean.",
				note.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
		assertEquals("Install", note.actions[0].title);
		assertEquals("market://details?id=com.example.ocean",
				intentOf(note.actions[0].actionIntent).getDataString());
		Intent open = intentOf(note.contentIntent);
		assertEquals(SplashActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("true", open.getStringExtra("update"));
		// After one post the notificationID counter reads 2, and lastNotification holds that
		// message's time.
		assertEquals(2, pref.getInt("notificationID", 0));
		assertEquals("2026-12-01 09:00:00", pref.getString("lastNotification", null));
	}

	@Test
	public void eachNewerMessageInTurn_thenNothing() {
		// Seeding lastNotification with the first message's time makes this run post the next
		// message instead. It goes out under id 1 with a Rate Us action to the app's own store
		// page.
		pref.edit().putString("lastNotification", "2026-12-01 09:00:00").commit();
		run();
		until(() -> pref.getInt("notificationID", 0) == 2);
		Notification rate = notifications().getNotification(1);
		assertEquals("Rate Us", rate.actions[0].title);
		assertEquals("market://details?id=com.cynezo.achibatain",
				intentOf(rate.actions[0].actionIntent).getDataString());

		// No newer message remains, and nothing signals that empty answer, so the test waits two
		// seconds of wall time. It then expects no new notification, with the counter and
		// timestamp left where the second message put them.
		run();
		long answered = System.currentTimeMillis() + 2000;
		until(() -> System.currentTimeMillis() > answered);
		assertEquals(1, posted().size());
		assertEquals(2, pref.getInt("notificationID", 0));
		assertEquals("2026-12-10 18:30:00", pref.getString("lastNotification", null));
	}

	@Test
	public void publicCalls_answerFromTheSystem() {
		ActivityManager.RunningTaskInfo top = new ActivityManager.RunningTaskInfo();
		top.topActivity = new ComponentName(app, LandingActivity.class);
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
				.setTasks(Collections.singletonList(top));
		// isAppRunning reports true when the top task's activity is LandingActivity.
		assertTrue(notificationService.isAppRunning(app));

		TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		// An empty SIM country falls back to the network country, lowercased, so NP gives np. A
		// SIM country wins, so IN gives in. On a CDMA phone with no SIM country the result is
		// null, so the network country is not used there.
		shadowOf(phone).setSimCountryIso("");
		shadowOf(phone).setNetworkCountryIso("NP");
		assertEquals("np", notificationService.getUserCountry(app));
		shadowOf(phone).setSimCountryIso("IN");
		assertEquals("in", notificationService.getUserCountry(app));
		shadowOf(phone).setPhoneType(TelephonyManager.PHONE_TYPE_CDMA);
		shadowOf(phone).setSimCountryIso("");
		assertNull(notificationService.getUserCountry(app));
	}
}
