/*
 * Runs in the background to fetch one pending message from a notification endpoint and post it as
 * a system notification. onStartCommand loads the "achibatien" preferences and, when a network is
 * connected, calls getListing, which requests JSON keyed by the device's ANDROID_ID and the stored
 * "lastNotification" value. The callback copies title, text, url and type into fields, calls
 * addNotification, which reads those fields, and then advances the stored notification id and last
 * date and asks DatabaseHandler to refresh records. START_STICKY asks the system to restart the
 * service if it is killed.
 */
package com.cynezo.achibatain;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.telephony.TelephonyManager;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class notificationService extends Service {
	private String TAG = "Service";
	private DatabaseHandler dbHelper;
	private String title, description;
	private AQuery aq;
	private String appurl = "";
	private int type = 0;
	private int notifId = 0;
	private SharedPreferences pref;
	private SharedPreferences.Editor editor;

	@Override
	public IBinder onBind(Intent intent) {
		// Starts a fetch and returns null, so no binder is offered to clients.
		getListing();
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// pref and editor are set here, before getListing, because the response callback reads and
		// writes them.
		pref = getApplicationContext().getSharedPreferences("achibatien",
				Context.MODE_PRIVATE);
		editor = pref.edit();

		if (isNetworkAvailable()) {
			getListing();
		}

		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

	}

	/**
	 * Reads title, description, type, appurl and notifId, which the response callback sets before
	 * calling this.
	 */
	private void addNotification() {
		NotificationCompat.Builder builder = new NotificationCompat.Builder(
				this)
				.setOngoing(false)
				.setSmallIcon(R.drawable.ic_launcher)
				.setContentTitle(title)
				.setContentText(description)
				.setStyle(
						new NotificationCompat.BigTextStyle()
								.bigText(description));

		// Creates an explicit intent for an Activity in your app
		Intent notificationIntent = new Intent(this, SplashActivity.class);
		notificationIntent.putExtra("update", "true");
		// Tapping opens SplashActivity with the "update" extra; FLAG_UPDATE_CURRENT replaces the
		// extras of an existing matching PendingIntent.
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
				notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		// Falls back from the notification sound to the ringtone and then the alarm default; it
		// can still end up null.
		Uri alarmSound = RingtoneManager
				.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		if (alarmSound == null) {
			alarmSound = RingtoneManager
					.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
			if (alarmSound == null) {
				alarmSound = RingtoneManager
						.getDefaultUri(RingtoneManager.TYPE_ALARM);
			}
		}

		// Type 2 adds an Install action for the store page of the package in appurl, type 3 a Rate
		// Us action for this app, and any other type adds no action.
		switch (type) {
		case 2:
			Uri newAppuri = Uri.parse("market://details?id=" + appurl);
			Intent AppLinkToMarket = new Intent(Intent.ACTION_VIEW, newAppuri);
			PendingIntent newAppIntent = PendingIntent.getActivity(this, 0,
					AppLinkToMarket, PendingIntent.FLAG_UPDATE_CURRENT);
			builder.addAction(android.R.drawable.stat_sys_download, "Install",
					newAppIntent);
			break;
		case 3:
			Uri uri = Uri.parse("market://details?id="
					+ getApplication().getPackageName());
			Intent myAppLinkToMarket = new Intent(Intent.ACTION_VIEW, uri);
			PendingIntent ratingIntent = PendingIntent.getActivity(this, 0,
					myAppLinkToMarket, PendingIntent.FLAG_UPDATE_CURRENT);
			builder.addAction(android.R.drawable.btn_star_big_on, "Rate Us",
					ratingIntent);
			break;
		default:
			break;
		}

		builder.setSound(alarmSound);

		builder.setContentIntent(contentIntent);
		builder.setAutoCancel(true);
		builder.getNotification().flags |= Notification.FLAG_AUTO_CANCEL;

		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Using notifId as the id keeps earlier notifications instead of replacing them, since the
		// id grows after each post.
		notificationManager.notify(notifId, builder.build());
	}

	public boolean isNetworkAvailable() {
		ConnectivityManager connectivityManager = (ConnectivityManager) getApplicationContext()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager
				.getActiveNetworkInfo();
		return activeNetworkInfo != null && activeNetworkInfo.isConnected();
	}

	/**
	 * Compares the package of the top activity in the first running task with this app's package.
	 */
	public static boolean isAppRunning(final Context context) {

		final ActivityManager activityManager = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		final List<ActivityManager.RunningTaskInfo> runningTasks = activityManager
				.getRunningTasks(Integer.MAX_VALUE);
		return runningTasks.get(0).topActivity.getPackageName()
				.equalsIgnoreCase(context.getPackageName());
	}

	/**
	 * Prefers the SIM country, then the network country unless the phone is CDMA; returns a
	 * lowercase two-letter code, or null when neither is usable or any exception occurs.
	 */
	public static String getUserCountry(Context context) {

		try {

			final TelephonyManager tm = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);

			final String simCountry = tm.getSimCountryIso();

			// SIM country code is available
			if (simCountry != null && simCountry.length() == 2) {
				return simCountry.toLowerCase(Locale.US);
			} else if (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA) {
				// network country code is unreliable on CDMA
				String networkCountry = tm.getNetworkCountryIso();

				if (networkCountry != null && networkCountry.length() == 2) {
					return networkCountry.toLowerCase(Locale.US);
				}
			}
		} catch (Exception e) {
		}

		return null;

	}

	public void getListing() {

		dbHelper = new DatabaseHandler(getApplicationContext());
		String device_id = Settings.Secure.getString(getContentResolver(),
				Settings.Secure.ANDROID_ID);
		// Before any notification is stored, string concatenation puts the literal text "null" in
		// the last path segment.
		String url = "http://api.newsimages.example/notification/YOUR_APP_KEY/"
				+ device_id + "/" + pref.getString("lastNotification", null);
		url += "/";

		aq = new AQuery(getApplicationContext());

		aq.ajax(url, JSONObject.class, new AjaxCallback<JSONObject>() {
			private ArrayList<HashMap<String, String>> rssItemList;

			@Override
			public void callback(String url, JSONObject json, AjaxStatus status) {
				Boolean newMessage = false;
				String notifDate = null;

				// Read fresh on each response, with 1 used when nothing is stored yet.
				notifId = pref.getInt("notificationID", 1);

				// A null body posts nothing; a missing field throws JSONException and returns
				// before posting or advancing any state.
				if (json != null) {
					try {
						title = json.getString("title");
						description = json.getString("notification");
						appurl = json.getString("url");
						type = json.getInt("type");
						notifDate = json.getString("create_on");
					} catch (JSONException e) {
						e.printStackTrace();
						return;
					}
					newMessage = true;
					if (newMessage) {
						addNotification();
						// Storing create_on as lastNotification makes the next request start after
						// this message, and the incremented id gives the next notification its own
						// slot.
						notifId += 1;
						editor.putInt("notificationID", notifId);
						editor.putString("lastNotification", notifDate);
						editor.commit();
						dbHelper.getListingFromService(null);
					}
				}

			}
		});

	}

}
