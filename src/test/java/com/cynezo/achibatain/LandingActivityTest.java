/*
 * Exercises LandingActivity against the feeds and a shadowed network: the banner ad and featured
 * app when online, the share and More buttons, and category taps that download once then open
 * HomeActivity. Also covered are the offline dialog and its three buttons, the quit dialog on
 * back, and the fullscreen popup. Taps land in the clicks table, which the tests count by package
 * and type.
 */
package com.cynezo.achibatain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;

import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

public class LandingActivityTest extends AppTest {

	private LandingActivity start() {
		return Robolectric.buildActivity(LandingActivity.class).setup().get();
	}

	/**
	 * The featured button only becomes usable once its banner bitmap arrives, so the helper waits
	 * for both visibility and a BitmapDrawable.
	 */
	private ImageButton featured(LandingActivity landing) {
		ImageButton featured = landing.findViewById(R.id.FeaturedApp);
		until(() -> featured.getVisibility() == View.VISIBLE
				&& featured.getDrawable() instanceof BitmapDrawable);
		return featured;
	}

	/**
	 * Category buttons are found by a content description containing the category id, and the
	 * first match is taken.
	 */
	private View category(LandingActivity landing, String id) {
		ArrayList<View> found = new ArrayList<View>();
		landing.getWindow().getDecorView().findViewsWithText(found, id,
				View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
		return found.get(0);
	}

	@Test
	public void online_requestsTheBannerAdAndShowsTheFeaturedApp() {
		ImageButton featured = featured(start());
		assertEquals("com.example.sunrise", featured.getContentDescription());
		// At the default density the chosen banner is 64 pixels wide; under hdpi it is 96, so the
		// image is picked by screen density.
		assertEquals(64, ((BitmapDrawable) featured.getDrawable()).getBitmap().getWidth());
		assertTrue(ShadowLog.getLogsForTag("Ads").get(0).msg.startsWith("banner requested"));
	}

	@Test
	@Config(qualifiers = "hdpi")
	public void featuredBanner_isPickedByScreenDensity() {
		assertEquals(96, ((BitmapDrawable) featured(start()).getDrawable()).getBitmap().getWidth());
	}

	@Test
	public void featuredAppTap_recordsClickAndOpensItsStorePage() {
		LandingActivity landing = start();
		featured(landing).performClick();
		// A featured tap records type "2", the same code the More screen's banners use.
		assertEquals(1, count("select * from clicks where package='com.example.sunrise' and type='2'"));
		assertEquals("market://details?id=com.example.sunrise",
				shadowOf(landing).getNextStartedActivity().getDataString());
	}

	@Test
	public void share_recordsClickAndSendsTheStoreLink() {
		LandingActivity landing = start();
		landing.findViewById(R.id.btnShare).performClick();
		Intent sent = shadowOf(landing).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals("text/plain", sent.getType());
		assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT)
				.endsWith("store/apps/details?id=com.cynezo.achibatain"));
		// Share records type "5" against the app's own package.
		assertEquals(1, count("select * from clicks where package='com.cynezo.achibatain' and type='5'"));
	}

	@Test
	public void more_opensTheAppNetworkOnlineAndToastsOffline() {
		LandingActivity landing = start();
		landing.findViewById(R.id.btnMore).performClick();
		assertEquals(appsternetworkActivity.class.getName(),
				shadowOf(landing).getNextStartedActivity().getComponent().getClassName());

		// The network is cut only after the first tap; the second tap starts nothing and shows a
		// toast instead.
		offline();
		landing.findViewById(R.id.btnMore).performClick();
		assertNull(shadowOf(landing).getNextStartedActivity());
		assertEquals("Sorry, Internet is required.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void categoryTap_downloadsThatCategoryOnceThenOpensHome() {
		LandingActivity landing = start();
		category(landing, "2").performClick();
		// The progress dialog shows while category 2 downloads, and it is gone by the time
		// HomeActivity is started.
		assertTrue(landing.ringProgressDialog.isShowing());
		until(() -> shadowOf(landing).peekNextStartedActivity() != null);
		Intent home = shadowOf(landing).getNextStartedActivity();
		assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
		assertEquals(2, home.getIntExtra("catId", 0));
		assertFalse(landing.ringProgressDialog.isShowing());
		// Only category 2 was requested, so its three rows make up the whole table; offlinemode is
		// stored as "false".
		assertEquals(3, count("select * from records where category=2"));
		assertEquals(3, count("select * from records"));
		assertEquals("false", new com.cynezo.achibatain.Config(app).getLocal("offlinemode"));

		// Clearing the field shows whether the second tap creates a new dialog. Category 2 now has
		// rows, so HomeActivity opens at once and the field stays null.
		landing.ringProgressDialog = null;
		category(landing, "2").performClick();
		assertEquals(2, shadowOf(landing).getNextStartedActivity().getIntExtra("catId", 0));
		assertNull(landing.ringProgressDialog);
	}

	/**
	 * Idling the main looper runs whatever the button handler posted, such as finishing or
	 * starting an activity.
	 */
	private static void press(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * The dialog appears only when offline with offlinemode stored, so both are set before setup;
	 * the last offline test shows no dialog comes without the stored value.
	 */
	private AlertDialog offlineDialog(ActivityController<LandingActivity> controller) {
		offline();
		new com.cynezo.achibatain.Config(app).setLocal("offlinemode", "false");
		controller.setup();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void offline_dialogOffersOfflineModeWhichStopsIt() {
		ActivityController<LandingActivity> controller = Robolectric.buildActivity(LandingActivity.class);
		AlertDialog dialog = offlineDialog(controller);
		assertTrue(dialog.isShowing());
		// The negative button stores offlinemode "true"; after a pause and resume, the latest
		// dialog is no longer showing.
		press(dialog, AlertDialog.BUTTON_NEGATIVE);
		assertEquals("true", new com.cynezo.achibatain.Config(app).getLocal("offlinemode"));
		controller.pause().resume();
		assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}

	@Test
	public void offlineDialog_closeFinishesAndSettingOpensWirelessSettings() {
		ActivityController<LandingActivity> first = Robolectric.buildActivity(LandingActivity.class);
		// The positive button finishes the activity; the neutral button opens wireless settings
		// and also finishes.
		press(offlineDialog(first), AlertDialog.BUTTON_POSITIVE);
		assertTrue(first.get().isFinishing());

		ActivityController<LandingActivity> second = Robolectric.buildActivity(LandingActivity.class);
		press(offlineDialog(second), AlertDialog.BUTTON_NEUTRAL);
		assertEquals(android.provider.Settings.ACTION_WIRELESS_SETTINGS,
				shadowOf(second.get()).getNextStartedActivity().getAction());
		assertTrue(second.get().isFinishing());
	}

	@Test
	public void offline_withoutStoredOfflineMode_showsNoDialog() {
		offline();
		start();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void backKey_asksBeforeQuitting() {
		LandingActivity landing = start();
		// Back is consumed and raises a dialog. Neutral opens the rate page, negative dismisses it
		// and stays, positive finishes.
		assertTrue(landing.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(0, KeyEvent.KEYCODE_BACK)));
		press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEUTRAL);
		assertEquals("market://details?id=com.cynezo.achibatain",
				shadowOf(landing).getNextStartedActivity().getDataString());
		landing.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(0, KeyEvent.KEYCODE_BACK));
		press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEGATIVE);
		assertFalse(landing.isFinishing());
		landing.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(0, KeyEvent.KEYCODE_BACK));
		press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
		assertTrue(landing.isFinishing());
	}

	@Test
	public void showFullscreen_showsThePopupOverTheLandingPage() {
		// showFullscreen is public and called directly here; its popup must be showing over the
		// landing page.
		start().showFullscreen();
		assertTrue(shadowOf(app).getLatestPopupWindow().isShowing());
	}
}
