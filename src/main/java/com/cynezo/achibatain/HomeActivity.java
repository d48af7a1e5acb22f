/*
 * Shows a grid of locally stored records, optionally limited to one category passed as the "catId"
 * extra, and fills the local "records" table from a remote JSON feed when the query returns
 * nothing. onCreate picks the layout and sets up the database helper, image cache and preferences,
 * then calls getListingfromDB, which appends rows to rssItemList and rebinds the grid adapter.
 * When the query is empty, getListingFromService downloads items, inserts or updates them by
 * serverId, and calls getListingfromDB again if any row was new. A footer banner ad is created
 * once in onCreate and follows the activity lifecycle.
 */
package com.cynezo.achibatain;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.AQUtility;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeActivity extends Activity implements AbsListView.OnScrollListener {

	private String TAG = "ULS";
	private AQuery aq;
	/**
	 * Rows shown by the grid, one map per record with keys _id, favourite, category, title and
	 * image; its size is the offset for the next uncategorized query.
	 */
	private ArrayList<HashMap<String, String>> rssItemList;
	private DatabaseHandler dbHelper;
	private Config config;
	private int currentPage = 0;
	/**
	 * Maximum rows fetched per uncategorized query; a category query does not use it and loads
	 * every matching row.
	 */
	private final int pagelimit = 1500;
	GridView listView;
	AdView adView;
	/**
	 * Grid scroll position saved just before the adapter is replaced and restored right after, so
	 * rebinding keeps the current position.
	 */
	Parcelable state;
	private boolean showFavourite = false;
	private SharedPreferences pref;
	/**
	 * Zero means no category filter; any positive value from the "catId" extra restricts the query
	 * to that category.
	 */
	private Integer categoryId = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Every orientation other than portrait uses the landscape layout.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			setContentView(R.layout.app_home_tile);
		} else {
			setContentView(R.layout.app_home_tile_landscape);
		}
		this.dbHelper = new DatabaseHandler(this.getApplicationContext());
		this.config = new Config(this);

		listView = (GridView) findViewById(R.id.itemlisting);
		aq = new AQuery(this);

		File ext = Environment.getExternalStorageDirectory();
		File cacheDir = new File(ext, "achibatien");

		// AQuery caches downloaded images under this folder on external storage.
		AQUtility.setCacheDir(cacheDir);
		// Same preference file LandingActivity uses to record which categories were already
		// downloaded.
		pref = getApplicationContext().getSharedPreferences("achibatien", Context.MODE_PRIVATE);

		Intent i = getIntent();
		if (i.hasExtra("catId")) {
			categoryId = i.getIntExtra("catId", 0);
		}
		rssItemList = new ArrayList<HashMap<String, String>>();
		// Must run after rssItemList is created, since it reads the list's size as the starting
		// offset and appends into it.
		getListingfromDB();
		// adView is created here unconditionally, which onResume, onPause and onDestroy rely on
		// since they call it without a null check.
		this.initAds();

		Tracker easyTracker = EasyTracker.getInstance(this);
		easyTracker.set("&cd", "Jokes Index");

		easyTracker.send(MapBuilder.createAppView().build());

		getActionBar().setDisplayHomeAsUpEnabled(true);

		if (!dbHelper.isNetworkAvailable()) {
			getActionBar().setTitle(
					getString(R.string.app_name) + " - Offline");

			Toast.makeText(this.getApplicationContext(),
					"Application running in Offline mode", Toast.LENGTH_LONG)
					.show();
		}

		// Clears the framework's cached hardware-menu-key flag through reflection so the action
		// bar shows its overflow menu; any failure, such as the field not existing, is ignored and
		// the default behaviour stays.
		try {
			ViewConfiguration config = ViewConfiguration.get(this);
			Field menuKeyField = ViewConfiguration.class
					.getDeclaredField("sHasPermanentMenuKey");
			if (menuKeyField != null) {
				menuKeyField.setAccessible(true);
				menuKeyField.setBoolean(config, false);
			}
		} catch (Exception ex) {
			// Ignore
		}
	}

	private void initAds() {
		final LinearLayout ll = (LinearLayout) findViewById(R.id.ad);

		adView = new AdView(this);
		adView.setAdUnitId(this.config.getLocal("admobFooter").toString());
		adView.setAdSize(AdSize.SMART_BANNER);

		AdRequest adRequest = new AdRequest.Builder().build();

		// The banner is requested unless both the size and the unit id are missing; either one
		// alone is enough to call loadAd.
		if (adView.getAdSize() == null && adView.getAdUnitId() == null) {
			Log.e(TAG, "AdSize" + adView.getAdSize() + " & getAdUnitId:"
					+ adView.getAdUnitId());
		} else {
			Log.e(TAG, "Banner Requested");
			adView.loadAd(adRequest);
		}

		ll.addView(adView);
	}

	@Override
	public void onResume() {
		super.onResume();
		adView.resume();
	}

	@Override
	public void onPause() {
		adView.pause();
		super.onPause();
	}

	@Override
	public void onDestroy(){
		adView.destroy();
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.homemenu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
		// The up arrow enabled in onCreate behaves like the back button.
		case android.R.id.home:
			onBackPressed();
			break;

		default:
			result = super.onOptionsItemSelected(item);
		}

		return result;
	}

	public void getListingfromDB() {
		// Any failure, such as a column missing from the table, is swallowed and leaves the grid
		// as it was.
		try {
			// Paging offset: with 0 rows loaded the uncategorized query reads "limit 0,1500", the
			// first 1500 rows by serverId; a later call with 1500 rows loaded would read "limit
			// 1500,1500".
			int startIndex = (rssItemList == null) ? 0 : rssItemList.size();
			Cursor cursor;
			String q;
			if (categoryId > 0) {
				q = "select * from records where category=" + categoryId
						+ " order by serverId ASC";
			} else {
				q = "select * from records order by serverId ASC limit "
						+ startIndex + "," + pagelimit;
			}

			cursor = dbHelper.query(q);
			if (cursor != null) {
				// An empty result triggers the asynchronous download; the cursor is closed in both
				// branches.
				if (cursor.getCount() > 0) {
					// The outer loop only rewinds the cursor to its first row; the break after
					// rebinding makes it run once.
					while (cursor.moveToFirst()) {
						while (!cursor.isAfterLast()) {
							HashMap<String, String> map = new HashMap<String, String>();
							map.put("_id", cursor.getString(cursor
									.getColumnIndex("_id")));
							map.put("favourite", cursor.getString(cursor
									.getColumnIndex("favourite")));
							map.put("category", cursor.getString(cursor
									.getColumnIndex("category")));
							map.put("title", cursor.getString(cursor
									.getColumnIndex("title")));
							// The grid's "image" key is filled from the textlong column.
							map.put("image", cursor.getString(cursor
									.getColumnIndex("textlong")));

							this.rssItemList.add(map);
							cursor.moveToNext();
						}
						// LIST MADE
						state = listView.onSaveInstanceState();

						// A new adapter over the whole list is set each time, so rows appended by
						// a later call appear together with earlier ones.
						CustomListingAdp adapter = new CustomListingAdp(
								aq.getContext(), this.rssItemList);
						listView.setAdapter(adapter);
						listView.setOnScrollListener(this);

						listView.onRestoreInstanceState(state);
						break;
					}
				} else {
					// Download and store in database
					getListingFromService();
				}
				cursor.close();
			}
		} catch (Exception e) {
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
	    	// Index of the last element in list
	        int itemTotal = view.getCount()-1;
	        // Last element is visible
	        if (view.getLastVisiblePosition() >= itemTotal) {
	            // You are at the end and should load a new page.
	            currentPage++;
	        }
	    }
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
	}

	public void getListingFromService() {
		this.dbHelper = new DatabaseHandler(this.getApplicationContext());
		int minId = 25;
		String url = "http://api.appfeed.example/feedRecords.php?a="
				+ "YOUR_APP_ID" + "&min=" + minId;

		aq = new AQuery(this.getApplicationContext());

		// AQuery delivers the callback on the UI thread, so getListingfromDB can update the grid
		// directly from it.
		aq.ajax(url, JSONArray.class, new AjaxCallback<JSONArray>() {

			@Override
			public void callback(String url, JSONArray json, AjaxStatus status) {

				Boolean newData = false;

				if (json != null) {
					// Replacing the list resets the paging offset to zero, so a reload rebuilds
					// the grid from the first row; the adapter already set keeps its own reference
					// to the previous list.
					rssItemList = new ArrayList<HashMap<String, String>>();

					for (int i = 0; i < json.length(); i++) {

						try {

							// The response is an array of objects, each holding an "item" array;
							// an entry without it is logged and skipped while the other entries
							// are still processed.
							JSONArray items = json.getJSONObject(i)
									.getJSONArray("item");

							for (int a = 0; a < items.length(); a++) {

								JSONObject json_itemdata = items
										.getJSONObject(a);

								ContentValues map = new ContentValues();

								map.put("serverId",
										json_itemdata.getString("id"));
								map.put("title",
										json_itemdata.getString("title"));
								map.put("textlong",
										json_itemdata.getString("text"));
								map.put("category",
										json_itemdata.getString("category"));
								map.put("seq",
										json_itemdata.getString("seq"));

								try {
									// sqlEscapeString quotes the id so it is compared as a
									// literal; no match means insert and marks newData, otherwise
									// the existing row is overwritten with the new values. A
									// database error skips only that item.
									Cursor cursor = dbHelper.query("select _id from records where serverId="
											+ DatabaseUtils.sqlEscapeString(json_itemdata.getString("id")));

									if (cursor.getCount() == 0) {

										dbHelper.insert("records", map);
										newData = true;
									} else {
										dbHelper.update("records", map,
												"serverId=" + DatabaseUtils.sqlEscapeString(map.getAsString("serverId")));
									}
									cursor.close();
								} catch (Exception e) {
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					// Reloads list
					if(newData){
						// Reloads only when at least one row was inserted; updates alone leave the
						// grid as displayed.
						getListingfromDB();
					}
				}
			}
		});
	}
}
