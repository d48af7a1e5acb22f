/*
 * Checks the More screen against the app network feed. It waits until both banners are built and
 * the second has its image, taps that one, and expects the store link plus one click row for that
 * package.
 */
package com.cynezo.achibatain;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ImageButton;
import android.widget.LinearLayout;

import org.junit.Test;
import org.robolectric.Robolectric;

public class AppsternetworkActivityTest extends AppTest {

	@Test
	public void listsTheNetworkApps_aTapRecordsTheClickAndOpensTheStorePage() {
		appsternetworkActivity more = Robolectric.buildActivity(appsternetworkActivity.class)
				.setup().get();
		LinearLayout list = more.findViewById(R.id.appList);
		// Two children and a drawable on the second mean the whole list has loaded and its last
		// banner image has arrived.
		until(() -> list.getChildCount() == 2
				&& ((ImageButton) list.getChildAt(1)).getDrawable() != null);
		list.getChildAt(1).performClick();
		assertEquals("market://details?id=com.example.ocean",
				shadowOf(more).getNextStartedActivity().getDataString());
		assertEquals(1, count("select * from clicks where package='com.example.ocean' and type='2'"));
	}
}
