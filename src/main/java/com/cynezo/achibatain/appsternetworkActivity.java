/*
 * The More screen: lists the apps of the app network feed as their banners; a tap records click
 * "2" and opens that app's store page.
 */
package com.cynezo.achibatain;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class appsternetworkActivity extends Activity {

	private DatabaseHandler dbHandler;
	private LinearLayout appList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.appsternetwork);
		dbHandler = new DatabaseHandler(this);
		appList = (LinearLayout) findViewById(R.id.appList);

		// Banners are added in feed order once the answer arrives. A null answer leaves the list
		// empty, and a JSONException stops at the bad app while keeping the ones already added.
		new AQuery(this).ajax("http://api.appfeed.example/featuredbanner/"
				+ "YOUR_APP_ID" + "/", JSONObject.class,
				new AjaxCallback<JSONObject>() {

					@Override
					public void callback(String url, JSONObject json, AjaxStatus status) {
						if (json == null) {
							return;
						}
						try {
							JSONArray apps = json.getJSONArray("apps");
							for (int i = 0; i < apps.length(); i++) {
								addApp(apps.getJSONObject(i));
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
	}

	private void addApp(JSONObject app) throws JSONException {
		ImageButton banner = new ImageButton(this);
		banner.setAdjustViewBounds(true);
		// The package name is kept in the content description, and the click listener reads it
		// back from there; the view is added before its image loads.
		banner.setContentDescription(app.getString("package"));
		appList.addView(banner);
		new AQuery(this).id(banner).image("http://www.appfeed.example/app/"
				+ app.getString("banner"), true, true);

		banner.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String packageName = v.getContentDescription().toString();
				// The click is recorded before the store page opens, so it counts even when no app
				// handles market: links and the ActivityNotFoundException is ignored.
				dbHandler.gotClick(packageName, "2");
				try {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri
							.parse("market://details?id=" + packageName)));
				} catch (ActivityNotFoundException e) {
				}
			}
		});
	}
}
