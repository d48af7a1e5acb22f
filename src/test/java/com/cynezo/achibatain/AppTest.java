package com.cynezo.achibatain;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.androidquery.callback.BitmapAjaxCallback;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The tests' common ground: the app, a bounded wait on the main looper, a row count, no network. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	protected final Application app = RuntimeEnvironment.getApplication();

	/**
	 * A test that ends while AQuery loads an image drops its answer with the main looper, and AQuery
	 * would keep later requests for that image waiting on it; forget those tasks.
	 */
	@After
	public void forgetImageTasks() {
		new BitmapAjaxCallback() {
			{
				clearTasks();
			}
		};
	}

	static void until(BooleanSupplier done) {
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		assertTrue("timed out", done.getAsBoolean());
	}

	int count(String sql) {
		Cursor cursor = new DatabaseHandler(app).query(sql);
		int count = cursor.getCount();
		cursor.close();
		return count;
	}

	void offline() {
		shadowOf((ConnectivityManager) app.getSystemService(Application.CONNECTIVITY_SERVICE))
				.setActiveNetworkInfo(null);
	}
}
