/*
 * Covers Config's lookup order (stored preference first, then the same-named string resource, else
 * null) and the records download's update-or-insert by serverId.
 */
package com.cynezo.achibatain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.ContentValues;

import org.junit.Test;

public class DataTest extends AppTest {

	@Test
	public void config_storedValueBeforeResourceDefault() {
		com.cynezo.achibatain.Config config = new com.cynezo.achibatain.Config(app);
		// Nothing is stored yet, so the admobFooter string resource answers; offlinemode has
		// neither a stored value nor a resource, so it gives null.
		assertEquals("YOUR_FOOTER_AD_UNIT_ID", config.getLocal("admobFooter"));
		assertNull(config.getLocal("offlinemode"));
		config.setLocal("admobFooter", "stored");
		// A fresh Config reads the stored value, so the preference wins over the resource.
		assertEquals("stored", new com.cynezo.achibatain.Config(app).getLocal("admobFooter"));
	}

	@Test
	public void downloadOfAllCategories_updatesKnownServerIdsAndInsertsTheRest() {
		DatabaseHandler db = new DatabaseHandler(app);
		ContentValues known = new ContentValues();
		known.put("serverId", "202");
		known.put("title", "Stale");
		db.insert("records", known);

		db.getListingFromService(null);
		// The pre-stored serverId 202 must end as a single row carrying the feed's title, with
		// nine rows in all.
		until(() -> count("select * from records") == 9
				&& count("select * from records where serverId=202 and title='Hill road'") == 1);
	}
}
