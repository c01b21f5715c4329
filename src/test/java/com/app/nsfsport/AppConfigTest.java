/*
 * Checks that AppConfig's pending counter clears the chosen category and grouped filters only once
 * its running total rises above zero, not whenever it is incremented.
 */
package com.app.nsfsport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;

import com.app.nsfsport.utils.AppConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class AppConfigTest {

	@Test
	public void incrementPendingResetsTheStateOnlyWhenTheTotalTurnsPositive() {
		AppConfig config = (AppConfig) RuntimeEnvironment.getApplication();
		config.setCategory("BrandDetailsScreen");
		HashMap<String, ArrayList<String>> filters = new HashMap<>();
		filters.put("Flavor", new ArrayList<String>());
		config.setGroupedItems(filters);

		// These two calls add up to -1, so the total is not yet positive and the category must
		// survive.
		config.incrementPending(-2);
		config.incrementPending(1);
		assertEquals("BrandDetailsScreen", config.getCategory());

		// Adding 2 lifts the sum from -1 to +1, the first positive total, which must clear the
		// category and empty the filter map.
		config.incrementPending(2);
		assertNull(config.getCategory());
		assertTrue(config.getGroupedItems().isEmpty());
	}
}
