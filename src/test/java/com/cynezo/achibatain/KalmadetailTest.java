/*
 * Opens kalmadetail, the pager over one category's records, on rows set up before each test. It
 * checks paging order, sharing, bookmarking and the interstitial. The bookmark is written to the
 * achibatien preferences as the _id of the page shown when leaving by back or up.
 */
package com.cynezo.achibatain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLog;

public class KalmadetailTest extends AppTest {

	@Before
	public void records() {
		for (int i = 1; i <= 3; i++) {
			ContentValues row = new ContentValues();
			row.put("serverId", 100 + i);
			row.put("title", "Record " + i);
			row.put("textlong", "record" + i + ".png");
			row.put("category", "1");
			new DatabaseHandler(app).insert("records", row);
		}
	}

	/** Opens the pager on record _id 1, the oldest serverId, so the last page. */
	private kalmadetail open() {
		return open("1", "1");
	}

	private kalmadetail open(String itemId, String category) {
		Intent intent = new Intent(app, kalmadetail.class).putExtra("itemID", itemId)
				.putExtra("category", category);
		return Robolectric.buildActivity(kalmadetail.class, intent).setup().get();
	}

	private static View loadedPage(kalmadetail detail) {
		// Child 0 is the first page view the pager built, not necessarily the current page.
		View page = detail.mViewPager.getChildAt(0);
		// A page counts as loaded once its loading view is gone and its image has a drawable.
		until(() -> page.findViewById(R.id.loading).getVisibility() == View.GONE
				&& ((ImageView) page.findViewById(R.id.image)).getDrawable() != null);
		return page;
	}

	@Test
	public void pagesTheCategoryNewestFirst_startingOnTheTappedRecord() {
		kalmadetail detail = open();
		assertEquals(3, detail.mViewPager.getAdapter().getCount());
		assertEquals(2, detail.mViewPager.getCurrentItem());
		loadedPage(detail);
	}

	@Test
	public void share_sendsTheCurrentImageThroughTheChooser() {
		kalmadetail detail = open();
		loadedPage(detail);
		// Before sharing, the test waits until the shown image's URL is present in the image
		// loader's disk cache.
		until(() -> com.nostra13.universalimageloader.core.ImageLoader.getInstance()
				.getDiskCache().get("http://www.newsimages.example/img/record1.png").exists());
		assertTrue(detail.onOptionsItemSelected(new RoboMenuItem(R.id.sharePage)));
		Intent chooser = shadowOf(detail).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("image/jpeg", send.getType());
		// The stream extra is expected to be a media store content URI.
		assertTrue(send.getParcelableExtra(Intent.EXTRA_STREAM).toString()
				.startsWith("content://media/external/images/media/"));
	}

	@Test
	public void shareOfAnImageThatFailedToLoad_startsNothing() {
		ContentValues row = new ContentValues();
		row.put("serverId", 200);
		row.put("textlong", "missing.png");
		row.put("category", "2");
		// insert returns the new _id, used directly as itemID. missing.png never loads, so share
		// still returns true but starts nothing.
		kalmadetail detail = open(String.valueOf(new DatabaseHandler(app).insert("records", row)), "2");
		assertTrue(detail.onOptionsItemSelected(new RoboMenuItem(R.id.sharePage)));
		assertNull(shadowOf(detail).getNextStartedActivity());
	}

	@Test
	public void emptyCategory_upGoesBackWithoutBookmark() {
		// Category 9 has no rows; up still finishes, and no bookmark is written because no page is
		// shown.
		kalmadetail detail = open("1", "9");
		assertTrue(detail.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
		assertTrue(detail.isFinishing());
		assertNull(app.getSharedPreferences("achibatien", 0).getString("lastBookmark", null));
	}

	@Test
	public void backAndUp_bookmarkTheCurrentPage() {
		kalmadetail detail = open();
		// Page 0 is the newest serverId, 103, which is _id 3, so back saves "3". Page 1 is
		// serverId 102, _id 2, so up saves "2".
		detail.mViewPager.setCurrentItem(0);
		detail.onBackPressed();
		assertEquals("3", app.getSharedPreferences("achibatien", 0).getString("lastBookmark", null));

		kalmadetail up = open();
		up.mViewPager.setCurrentItem(1);
		up.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		assertEquals("2", app.getSharedPreferences("achibatien", 0).getString("lastBookmark", null));
	}

	@Test
	public void moreThanTenPagesBuilt_showInterstitial() {
		kalmadetail detail = open();
		// Eleven direct instantiateItem calls add pages on top of those built at setup; an
		// interstitial is expected once more than ten are built, logged under Ads.
		for (int i = 0; i < 11; i++) {
			detail.mViewPager.getAdapter().instantiateItem(detail.mViewPager, 0);
		}
		assertTrue(ShadowLog.getLogsForTag("Ads").stream()
				.anyMatch(log -> log.msg.startsWith("interstitial shown")));
	}
}
