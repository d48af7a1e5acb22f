/*
 * Settings kept in the app's "achibatien" preferences. getLocal falls back to the string resource
 * of the same name (the ad unit ids), and to null when there is none.
 */
package com.cynezo.achibatain;

import android.content.Context;
import android.content.SharedPreferences;

public class Config {

	/** LandingActivity trims AQuery's image cache on quit when this is on. */
	public static final boolean CLEAR_CACHE = true;

	private Context context;
	private SharedPreferences pref;

	public Config(Context context) {
		this.context = context;
		this.pref = context.getSharedPreferences("achibatien", Context.MODE_PRIVATE);
	}

	public String getLocal(String key) {
		String value = pref.getString(key, null);
		if (value == null) {
			int id = context.getResources().getIdentifier(key, "string",
					context.getPackageName());
			if (id != 0) {
				value = context.getString(id);
			}
		}
		return value;
	}

	public void setLocal(String key, String value) {
		pref.edit().putString(key, value).commit();
	}
}
