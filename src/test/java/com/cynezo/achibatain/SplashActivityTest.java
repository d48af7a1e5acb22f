/*
 * Checks with Robolectric that launching SplashActivity starts notificationService, opens
 * LandingActivity, and finishes the splash screen.
 */
package com.cynezo.achibatain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.Robolectric;

public class SplashActivityTest extends AppTest {

	@Test
	public void launcher_startsTheServiceAndOpensTheStartScreen() {
		// setup() drives the activity through create, start and resume, so the shadow records
		// whatever it starts during any of those steps.
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		assertEquals(notificationService.class.getName(),
				shadowOf(splash).getNextStartedService().getComponent().getClassName());
		assertEquals(LandingActivity.class.getName(),
				shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
		assertTrue(splash.isFinishing());
	}
}
