/*
 * Checks HeartRate's zone counting. After initHeartRate, each heartRateCalc adds one sample to at
 * most one zone and to the total. zones lists the counts from highest zone to lowest.
 */
package com.tallevik.sports.utility;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HeartRateTest {

	private static int[] zones(HeartRate h) {
		return new int[] {h.mHeartRateMaxTime, h.mHeartRateHardTime, h.mHeartRateCadioTime,
				h.mHeartRateFatTime, h.mHeartRateWarmTime, h.mHeartRateRestTime};
	}

	/** Age 40: max from 162, hard above 144, cardio above 126, fat above 108, warm above 90, rest from 72. */
	@Test
	public void zoneLimits() {
		HeartRate h = new HeartRate();
		h.initHeartRate(40, 60);
		// 161.9, 144, 108 and 90 each land in the zone below their bound, and 90 and 72 both count
		// as rest. 71.9 and 30 enter no zone but still count, so the total is 9 while the zones
		// sum to 7.
		for (double hr : new double[] {162, 161.9, 144, 109, 108, 90, 72, 71.9, 30})
			h.heartRateCalc(hr);
		assertArrayEquals(new int[] {1, 1, 1, 1, 1, 2}, zones(h));
		assertEquals(9, h.getAllTime());
		assertEquals(71.9, h.mHeartRateRest, 0);
		assertEquals(162, h.mHeartRateMax, 0);

		// ages above 100 count as 100: maximum 120, its zone from 108
		h.initHeartRate(150, 60);
		h.heartRateCalc(108);
		assertArrayEquals(new int[] {1, 0, 0, 0, 0, 0}, zones(h));
	}
}
