/*
 * Checks how FireBaseSyncLib._analysisRecord turns one database entry into a DataItem. The entry's
 * key becomes datasetId. A field whose value has the wrong Java type takes its default, and a
 * value that is not a map gives an item without a dataset id.
 */
package com.tallevik.sports.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.tallevik.sports.utility.DataItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.AbstractMap;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class FireBaseSyncLibTest {
	private final FireBaseSyncLib lib = new FireBaseSyncLib(RuntimeEnvironment.getApplication());

	/**
	 * Wrapping key and value in a SimpleEntry lets the test call _analysisRecord without a
	 * database snapshot.
	 */
	private DataItem record(String key, Object value) {
		return lib._analysisRecord(new AbstractMap.SimpleEntry<>(key, value));
	}

	/** Missing keys and values of another type take the defaults; the key names the dataset. */
	@Test
	public void analysisRecordDefaults() {
		Map<String, Object> value = new HashMap<>();
		value.put("datasetId", "stored-id");
		// Read back as 0 below, so an Integer is not accepted for duration.
		value.put("duration", 60000);         // an Integer, not the database's Long
		value.put("startTime", 5L);
		// A String "true" is not a Boolean, so isDeleted keeps false.
		value.put("isDeleted", "true");
		value.put("breath", 0.25);
		DataItem d = record("key-id", value);
		assertEquals("key-id", d.datasetId);
		assertEquals(0, d.duration);
		assertEquals(5, d.startTime);
		assertFalse(d.isDeleted);
		assertFalse(d.nowRecording);
		assertEquals(0.25, d.breath, 0);
		// MinHR, UserAge, hrvr, phone and comment were never put in the map; these are their
		// defaults.
		assertEquals(60, d.MinHR);
		assertEquals(40, d.UserAge);
		assertEquals(-1, d.hrvr);
		assertEquals("", d.phone);
		assertEquals("", d.comment);

		// With no map, even the key is not copied into datasetId, and nowRecording is true instead
		// of false.
		DataItem notAMap = record("key-id", "text");
		assertNull(notAMap.datasetId);
		assertTrue(notAMap.nowRecording);

		value.put("breath", 15L);             // a whole number comes back as a Long
		assertEquals(15, record("key-id", value).breath, 0);
	}
}
