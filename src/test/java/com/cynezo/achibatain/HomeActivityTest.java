/*
 * Drives HomeActivity over rows inserted straight into the records table. Its grid shows one
 * category or all of them, offline mode changes the title, an empty category triggers the full
 * feed download, and a tile tap opens the detail.
 */
package com.cynezo.achibatain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

public class HomeActivityTest extends AppTest {

	/**
	 * Rows get only serverId, title, textlong and category; textlong is given an image file name.
	 */
	private void record(String serverId, String title, String category) {
		ContentValues row = new ContentValues();
		row.put("serverId", serverId);
		row.put("title", title);
		row.put("textlong", "record" + serverId + ".png");
		row.put("category", category);
		new DatabaseHandler(app).insert("records", row);
	}

	/**
	 * Without the catId extra the activity lists every category, as the second open in the first
	 * test shows.
	 */
	private HomeActivity open(Integer catId) {
		Intent intent = new Intent(app, HomeActivity.class);
		if (catId != null) {
			intent.putExtra("catId", catId);
		}
		return Robolectric.buildActivity(HomeActivity.class, intent).setup().get();
	}

	private static GridView grid(HomeActivity home) {
		return home.findViewById(R.id.itemlisting);
	}

	@Test
	public void showsTheCategoryRecordsAsTiles_andUpGoesBack() {
		record("5", "Five", "1");
		record("7", "Seven", "2");
		record("6", "Six", "1");
		HomeActivity home = open(1);
		GridView grid = grid(home);
		// Category 1 holds serverIds 5 and 6, so there are two tiles, and position 1 is the later
		// insert, Six.
		assertEquals(2, grid.getAdapter().getCount());
		View tile = grid.getAdapter().getView(1, null, grid);
		assertEquals("Six", ((TextView) tile.findViewById(R.id.tileTitle)).getText());
		// getView is called directly, outside the grid's own layout, and the image loads
		// asynchronously, so the test waits for the drawable.
		until(() -> ((ImageView) tile.findViewById(R.id.tileImage)).getDrawable() != null);
		// The banner ad request is logged under the Ads tag, and the test expects it first.
		assertTrue(ShadowLog.getLogsForTag("Ads").get(0).msg.startsWith("banner requested"));
		assertEquals(3, grid(open(null)).getAdapter().getCount());

		home.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		assertTrue(home.isFinishing());
	}

	@Test
	public void offline_titleSaysSo() {
		record("5", "Five", "1");
		offline();
		assertEquals("Achibatain - Offline", open(1).getActionBar().getTitle());
		assertEquals("Application running in Offline mode", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void noMatchingRows_downloadsTheWholeFeed_updatingKnownServerIds() {
		record("101", "Stale title", "1");
		// Category 3 has no rows, so the activity downloads the whole feed and sets the adapter
		// only afterwards; hence the wait.
		GridView grid = grid(open(3));
		until(() -> grid.getAdapter() != null);
		assertEquals(3, grid.getAdapter().getCount());
		// The stale serverId 101 is updated in place, leaving nine rows in all, one of them now
		// titled from the feed.
		assertEquals(9, count("select * from records"));
		assertEquals(1, count("select * from records where serverId=101 and title='Morning market'"));
	}

	@Test
	public void tileTap_opensTheDetailOnThatRecord() {
		record("5", "Five", "2");
		HomeActivity home = open(2);
		grid(home).getAdapter().getView(0, null, grid(home)).performClick();
		Intent detail = shadowOf(home).getNextStartedActivity();
		assertEquals(kalmadetail.class.getName(), detail.getComponent().getClassName());
		// The first row inserted gets _id 1, which is passed on as a string.
		assertEquals("1", detail.getStringExtra("itemID"));
		assertEquals("2", detail.getStringExtra("category"));
	}
}
