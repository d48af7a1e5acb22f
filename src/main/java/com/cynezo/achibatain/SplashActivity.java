/*
 * The launcher: starts notificationService and opens LandingActivity. The service's notification
 * opens it again with the extra update=true.
 */
package com.cynezo.achibatain;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class SplashActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		startService(new Intent(this, notificationService.class));
		startActivity(new Intent(this, LandingActivity.class));
		finish();
	}
}
