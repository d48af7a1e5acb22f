/*
 * Start screen: checks for an app update, shows a banner ad and a featured-app image when online,
 * and turns button taps into sharing, a network-only activity, or opening a category in
 * HomeActivity. A category opens directly if its "CAT<id>" flag in the "achibatien" preferences is
 * "true"; otherwise activityActions starts a download through DatabaseHandler and shows a progress
 * dialog, and feedCallback later sets the flag and opens the category. Without a network, onResume
 * shows a dialog that can switch the stored "offlinemode" value to "true", after which it no
 * longer appears. The back key asks for confirmation before closing.
 */
package com.cynezo.achibatain;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.service.MarketService;
import com.androidquery.util.AQUtility;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LandingActivity extends Activity {

	private String TAG;

	ProgressDialog ringProgressDialog;
	private DatabaseHandler dbHandler;

	/**
	 * Stays null when onCreate finds no network, which is why onDestroy checks it before
	 * destroying.
	 */
	AdView adView = null;
	AQuery aq;
	private Config config;
	private DisplayMetrics metrics;

	private SharedPreferences.Editor editor;
	private SharedPreferences pref;
	/**
	 * Set by activityActions before a download starts and read by feedCallback, so the stored flag
	 * and the HomeActivity extra refer to the category that was tapped.
	 */
	private int currentCategory;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_landing);

		// AQuery's market service checks the store for a newer published version of this app.
		MarketService ms = new MarketService(this).level(MarketService.MINOR);
		ms.checkVersion();
		this.pref = getApplicationContext().getSharedPreferences("achibatien",
				Context.MODE_PRIVATE);
		this.editor = pref.edit();

		this.config = new Config(this);
		this.dbHandler = new DatabaseHandler(this);

		// The ad and the featured banner are requested only with a network; offline the ad
		// container stays empty and adView stays null.
		if (dbHandler.isNetworkAvailable()) {
			this.initAds();
			this.getFeaturedApp();
		}

		// densityDpi from these metrics is read later inside the featured-app callback to choose
		// the banner file.
		metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
	}

	public void showFullscreen() {
		Log.e(TAG, "ABC Popup Window");
		try {
			RelativeLayout sView = (RelativeLayout) findViewById(R.id.landingPage);
			LayoutInflater inflater = (LayoutInflater) getBaseContext()
					.getSystemService(LAYOUT_INFLATER_SERVICE);
			// Inflated with no parent and shown centered over the landingPage layout, full width
			// and as tall as its content.
			View popupView = inflater.inflate(R.layout.popup, null);
			final PopupWindow popupWindow = new PopupWindow(popupView,
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

			popupWindow.showAtLocation(sView, Gravity.CENTER, 0, 0);

			Log.e(TAG, "ABC Popup Window");
		} catch (Exception e1) {
			e1.printStackTrace();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// String.matches is a whole-string regex match, so only exactly "false" shows the dialog;
		// null or "true" skips it.
		if (!dbHandler.isNetworkAvailable()) {
			if (config.getLocal("offlinemode") != null
					&& config.getLocal("offlinemode").matches("false")) {
				launchOfflineDialog();
			}
		}
	}

	private void getFeaturedApp() {
		String url = "http://api.appfeed.example/featuredbanner/" + "YOUR_APP_ID"
				+ "/";

		aq = new AQuery(this);

		aq.ajax(url, JSONObject.class, new AjaxCallback<JSONObject>() {

			@Override
			public void callback(String url, JSONObject json, AjaxStatus status) {
				JSONArray appjsonData = null;
				try {
					if (json != null) {
						appjsonData = json.getJSONArray("apps");
						// The "promotion" array is read and discarded; if it is absent the
						// exception comes after appjsonData is set, so the banner is still shown.
						json.getJSONArray("promotion");
					}
				} catch (JSONException e1) {
					e1.printStackTrace();
				}

				if (appjsonData != null) {
					try {
						// Only the first entry of "apps" is used; an empty array throws and leaves
						// the banner hidden.
						JSONObject jsonData = appjsonData.getJSONObject(0);
						// hdpi loads the "240dpi_" file, xxhdpi "480dpi_", xxxhdpi "640dpi_", and
						// every other density, xhdpi included, the unprefixed file; the two true
						// flags turn on AQuery's memory and file caching.
						switch (metrics.densityDpi) {
						case DisplayMetrics.DENSITY_HIGH:
							aq.id(R.id.FeaturedApp)
									.image("http://www.appfeed.example/app/240dpi_"
											+ jsonData.getString("banner"),
											true, true);
							break;
						case DisplayMetrics.DENSITY_XXHIGH:
							aq.id(R.id.FeaturedApp)
									.image("http://www.appfeed.example/app/480dpi_"
											+ jsonData.getString("banner"),
											true, true);
							break;
						case DisplayMetrics.DENSITY_XXXHIGH:
							aq.id(R.id.FeaturedApp)
									.image("http://www.appfeed.example/app/640dpi_"
											+ jsonData.getString("banner"),
											true, true);
							break;
						default:
							aq.id(R.id.FeaturedApp).image(
									"http://www.appfeed.example/app/"
											+ jsonData.getString("banner"),
									true, true);
							break;

						}

						ImageButton featuredApp = (ImageButton) findViewById(R.id.FeaturedApp);
						// The package name stored as content description is what openAppFunc reads
						// to build the store link.
						featuredApp.setContentDescription(jsonData
								.getString("package"));
						aq.id(R.id.FeaturedApp).visible();
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		});
	}

	public void launchOfflineDialog() {

		AlertDialog.Builder alertD = new AlertDialog.Builder(LandingActivity.this);
		alertD.setIcon(android.R.drawable.ic_dialog_alert);
		alertD.setTitle(R.string.app_name);
		alertD.setMessage(R.string.no_internet_connection);
		alertD.setPositiveButton("Close", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				LandingActivity.this.finish();	
			}
		});

		Log.e(TAG, "Show offline " + config.getLocal("offlinemode"));
		// Offline Mode is offered only while offlinemode is "false"; choosing it stores "true", so
		// onResume stops showing this dialog until feedCallback sets it back to "false".
		if (config.getLocal("offlinemode") != null
				&& config.getLocal("offlinemode").matches("false")) {
			Log.e(TAG, "Got there!");
			alertD.setNegativeButton("Offline Mode",
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int id) {
							config.setLocal("offlinemode", "true");
							dialog.dismiss();
						}
					});
		}
		// Opens the system wireless settings and finishes this activity; if no activity handles
		// the intent the exception is ignored and the activity stays open.
		alertD.setNeutralButton("Setting",
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int id) {
						try {
							startActivity(new Intent(
									android.provider.Settings.ACTION_WIRELESS_SETTINGS));
							LandingActivity.this.finish();
						} catch (android.content.ActivityNotFoundException e) {

						}
					}
				});

		alertD.show();
	}

	public void openAppFunc(View v) {
		// Records the click with code "2" before opening the store page; without a market handler
		// the ActivityNotFoundException is ignored.
		dbHandler.gotClick(v.getContentDescription().toString(), "2");

		Uri uri = Uri.parse("market://details?id="
				+ v.getContentDescription());

		Intent myAppLinkToMarket = new Intent(Intent.ACTION_VIEW, uri);

		try {
			startActivity(myAppLinkToMarket);
		} catch (ActivityNotFoundException e) {
		}
	}

	public void activityActions(View v) {

		Intent myIntent;
		switch (v.getId()) {
		case R.id.btnShare:
			// Records the click with code "5", then sends a plain-text message with this app's
			// store link through the system share chooser.
			dbHandler.gotClick(getApplication().getPackageName(), "5");

			Intent sendIntent = new Intent();
			sendIntent.setAction(Intent.ACTION_SEND);
			sendIntent
					.putExtra(Intent.EXTRA_TEXT,
							"Download my recommended app of "
									+ getString(R.string.app_name)
									+ " at http://play.google.com/store/apps/details?id="
									+ getApplication().getPackageName());
			sendIntent.setType("text/plain");
			startActivity(sendIntent);
			break;
		case R.id.btnMore:

			if (dbHandler.isNetworkAvailable()) {
				myIntent = new Intent(getApplicationContext(),
						appsternetworkActivity.class);
				startActivity(myIntent);
			} else {
				Toast.makeText(getApplicationContext(),
						"Sorry, Internet is required.", Toast.LENGTH_SHORT)
						.show();
			}
			break;
		default:

			// Category buttons carry a numeric id as content description; "3", for example, checks
			// preference "CAT3", and a non-numeric description throws NumberFormatException.
			currentCategory = Integer.valueOf(v.getContentDescription()
					.toString());
			if (pref.getString("CAT" + currentCategory, "false").matches(
					"true")) {

				myIntent = new Intent(getApplicationContext(),
						HomeActivity.class);
				myIntent.putExtra("catId", currentCategory);
				startActivity(myIntent);
			} else {

				// The download runs asynchronously; the progress dialog stays up until
				// feedCallback dismisses it.
				dbHandler.getListingFromService(String.valueOf(currentCategory));
				ringProgressDialog = ProgressDialog.show(this, null,
						"Please wait ...", true);
			}

			break;
		}
	}

	/**
	 * Relies on activityActions having set currentCategory and shown ringProgressDialog; commit
	 * writes the "CAT" flag synchronously so the next tap on this category opens HomeActivity
	 * directly.
	 */
	public void feedCallback() {
		Log.e("CAl", "Received Callback");
		this.editor.putString("CAT" + this.currentCategory, "true");
		this.editor.commit();
		ringProgressDialog.dismiss();

		Intent myIntent = new Intent(getApplicationContext(), HomeActivity.class);
		myIntent.putExtra("catId", currentCategory);
		config.setLocal("offlinemode", "false");
		startActivity(myIntent);
	}

	private void initAds() {
		final LinearLayout ll = (LinearLayout) findViewById(R.id.ad);
		// Create a banner ad. The ad size and ad unit ID must be set before
		// calling loadAd.
		adView = new AdView(this);
		adView.setAdUnitId(this.config.getLocal("admobFooter").toString());

		adView.setAdSize(AdSize.SMART_BANNER);

		AdRequest adRequest = new AdRequest.Builder().build();

		// Loads the banner when either the size or the unit id is set.
		if (adView.getAdSize() != null || adView.getAdUnitId() != null) {

			adView.loadAd(adRequest);
		}

		ll.addView(adView);
	}

	@Override
	public void onDestroy() {
		if (adView != null) {
			adView.destroy();
		}
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning true consumes the back key, so only the dialog's Yes button closes the
		// activity.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			new AlertDialog.Builder(this)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setTitle(R.string.app_name)
					.setMessage(R.string.really_quit)
					.setPositiveButton(R.string.yes,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int whichButton) {
									// Stop the activity
									LandingActivity.this.finish();

									// Trim the image cache when leaving the app
									if (isTaskRoot() && Config.CLEAR_CACHE) {
										// Trims only when this is the task's last activity and
										// Config.CLEAR_CACHE is on; AQUtility cleans in the
										// background once the cache passes 3000000 bytes, down to
										// 2000000.
										final long triggerSize = 3000000;
										final long targetSize = 2000000;
										AQUtility.cleanCacheAsync(
												LandingActivity.this
														.getApplicationContext(),
												triggerSize, targetSize);
									}

								}
							}).setNeutralButton("Rate Us!", new DialogInterface.OnClickListener() {
								
								@Override
								public void onClick(DialogInterface dialog, int id) {
									// Opens this app's own store page; without a market handler
									// nothing happens.
									Uri uri = Uri.parse("market://details?id="
											+ getApplication().getPackageName());

									Intent myAppLinkToMarket = new Intent(Intent.ACTION_VIEW, uri);

									try {
										startActivity(myAppLinkToMarket);
									} catch (ActivityNotFoundException e) {
									}
								}
							}).setNegativeButton(R.string.no, null).show();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
