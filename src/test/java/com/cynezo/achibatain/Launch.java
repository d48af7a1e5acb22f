/*
 * Runs the launch path as a test and prints what the landing screen shows. The splash's started
 * intent builds LandingActivity, and once the featured app has loaded it prints the title, the
 * featured package, each Button beside it and the ad view's class.
 */
package com.cynezo.achibatain;

import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The README's start command: opens the launcher and prints what the start screen shows. */
public class Launch extends AppTest {

	@Test
	public void start() {
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		// The intent SplashActivity started is replayed here, because Robolectric only records it
		// and does not start it.
		LandingActivity landing = Robolectric.buildActivity(LandingActivity.class,
				shadowOf(splash).getNextStartedActivity()).setup().get();
		ImageButton featured = landing.findViewById(R.id.FeaturedApp);
		until(() -> featured.getVisibility() == View.VISIBLE && featured.getDrawable() != null);

		System.out.println(landing.getTitle() + " (" + landing.getClass().getSimpleName() + ")");
		System.out.println("featured app banner: " + featured.getContentDescription());
		ViewGroup column = (ViewGroup) featured.getParent();
		// Only Button children of the featured button's parent are printed; other views there are
		// skipped.
		for (int i = 0; i < column.getChildCount(); i++) {
			if (column.getChildAt(i) instanceof Button) {
				System.out.println("button: " + ((Button) column.getChildAt(i)).getText());
			}
		}
		System.out.println("ad footer: " + ((ViewGroup) landing.findViewById(R.id.ad)).getChildAt(0)
				.getClass().getSimpleName());
	}
}
