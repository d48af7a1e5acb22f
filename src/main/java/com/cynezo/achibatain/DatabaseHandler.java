/*
 * The app's SQLite store: the "records" table that the grid and the pager read, and the "clicks"
 * table of gotClick. getListingFromService downloads the records feed (one category, or all when
 * category is null), inserts new serverIds and updates known ones, then, when it was made with a
 * LandingActivity, calls its feedCallback.
 */
package com.cynezo.achibatain;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DatabaseHandler extends SQLiteOpenHelper {

	private Context context;

	public DatabaseHandler(Context context) {
		// Names the database file and sets schema version 1; SQLiteOpenHelper runs onCreate only
		// when the file does not exist yet.
		super(context, "achibatien.db", null, 1);
		this.context = context;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// favourite defaults to 0, so rows stored from the feed, which never set it, start at 0.
		db.execSQL("CREATE TABLE records (_id INTEGER PRIMARY KEY AUTOINCREMENT, serverId INTEGER, "
				+ "title TEXT, textlong TEXT, category INTEGER, seq INTEGER, favourite INTEGER DEFAULT 0)");
		db.execSQL("CREATE TABLE clicks (_id INTEGER PRIMARY KEY AUTOINCREMENT, package TEXT, type TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**
	 * Raw SQL with no bound arguments: the caller writes the whole statement and must close the
	 * cursor, as the tests' count helper does.
	 */
	public Cursor query(String sql) {
		return getWritableDatabase().rawQuery(sql, null);
	}

	/**
	 * Returns the new row id, or -1 when SQLite rejects the row; KalmadetailTest passes that id on
	 * as the itemID extra.
	 */
	public long insert(String table, ContentValues values) {
		return getWritableDatabase().insert(table, null, values);
	}

	public int update(String table, ContentValues values, String where) {
		return getWritableDatabase().update(table, values, where, null);
	}

	public boolean isNetworkAvailable() {
		ConnectivityManager connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager
				.getActiveNetworkInfo();
		// With no active network getActiveNetworkInfo gives null, which counts as offline; the
		// tests' offline helper sets exactly that.
		return activeNetworkInfo != null && activeNetworkInfo.isConnected();
	}

	/**
	 * Adds one row per call with no check for duplicates; the tests see type "2" for banner taps
	 * and "5" for sharing.
	 */
	public void gotClick(String packageName, String type) {
		ContentValues click = new ContentValues();
		click.put("package", packageName);
		click.put("type", type);
		insert("clicks", click);
	}

	public void getListingFromService(String category) {
		// min=25 is always sent, and a null category leaves out cat so that every category is
		// requested.
		String url = "http://api.appfeed.example/feedRecords.php?a="
				+ "YOUR_APP_ID" + "&min=" + 25;
		if (category != null) {
			url += "&cat=" + category;
		}

		new AQuery(context).ajax(url, JSONArray.class, new AjaxCallback<JSONArray>() {

			@Override
			public void callback(String url, JSONArray json, AjaxStatus status) {
				// A failed or unparsable request gives null: nothing is stored and feedCallback is
				// not called.
				if (json != null) {
					for (int i = 0; i < json.length(); i++) {
						// The try wraps the inner loop, so a bad item drops the rest of its outer
						// element while the next element still runs. Rows stored before the bad
						// item stay.
						try {
							JSONArray items = json.getJSONObject(i).getJSONArray("item");
							for (int a = 0; a < items.length(); a++) {
								storeRecord(items.getJSONObject(a));
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					// Runs once after all elements, and only when this handler was built with a
					// LandingActivity as its context.
					if (context instanceof LandingActivity) {
						((LandingActivity) context).feedCallback();
					}
				}
			}
		});
	}

	/**
	 * Updates by serverId first and inserts only if no row matched: with serverId 202 already
	 * stored, the update returns 1 and nothing is inserted, while an unknown id returns 0 and a
	 * new row is added. A missing key throws before the database is touched.
	 */
	private void storeRecord(JSONObject item) throws JSONException {
		ContentValues map = new ContentValues();
		map.put("serverId", item.getString("id"));
		map.put("title", item.getString("title"));
		map.put("textlong", item.getString("text"));
		map.put("category", item.getString("category"));
		map.put("seq", item.getString("seq"));

		SQLiteDatabase db = getWritableDatabase();
		// If several rows share this serverId, every one of them is updated.
		if (db.update("records", map, "serverId=?",
				new String[] { item.getString("id") }) == 0) {
			db.insert("records", null, map);
		}
	}
}
