package com.tallevik.sports.sleepscore;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SleepScoreTest {

	private static final long HOUR = 3600 * 1000L;

	/** Total sleep time counts only the non-awake epochs of the duration. */
	@Test
	public void tstScoresSleptShareOfTheNight() {
		SleepScore s = new SleepScore();
		s.duration = 10 * HOUR;
		s.awake = 25;
		s.shallow = 75;
		assertEquals(7 * HOUR + HOUR / 2, s.get_tst());
		assertEquals(5, s.calcTST());
		s.awake = 70;
		s.shallow = 30;
		assertEquals(1, s.calcTST());
	}

	/** Each score runs from 1 (worst) to 5 (best) and a bound belongs to the lower score. */
	@Test
	public void scoresAtTheirBounds() {
		SleepScore s = new SleepScore();
		assertEquals(1, s.calcDSE());
		s.shallow = 65;
		s.deep = 35;
		assertEquals(4, s.calcDSE());
		s.deep = 36;
		assertEquals(5, s.calcDSE());

		s.so_wake = 40;
		assertEquals(5, s.calcSO());
		s.so_wake = 161;
		assertEquals(1, s.calcSO());

		assertEquals(5, SleepScore.calcBreathing(0.05));
		assertEquals(3, SleepScore.calcBreathing(0.15));
		assertEquals(1, SleepScore.calcBreathing(0.21));

		assertEquals(1, SleepScore.calcHRVR(29));
		assertEquals(2, SleepScore.calcHRVR(30));
		assertEquals(5, SleepScore.calcHRVR(70));
	}
}
