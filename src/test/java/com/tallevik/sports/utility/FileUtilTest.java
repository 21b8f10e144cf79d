package com.tallevik.sports.utility;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileWriter;

@RunWith(RobolectricTestRunner.class)
public class FileUtilTest {

	/** Pairs of (time, RR) where RR = 700 + i and time = i. */
	private static double[] pairs(int n) {
		double[] d = new double[2 * n];
		for (int i = 0; i < n; i++) {
			d[2 * i] = i;
			d[2 * i + 1] = 700 + i;
		}
		return d;
	}

	/** The RRI file reads as flat pairs; a short line leaves zeros at the end; a missing file gives null. */
	@Test
	public void readsRriFile() throws Exception {
		File dir = new File(Environment.getExternalStorageDirectory(), "Report");
		dir.mkdirs();
		try (FileWriter w = new FileWriter(new File(dir, "n_rri.csv"))) {
			w.write("0.812 812\n1.650  838\nbroken\n");
		}
		assertArrayEquals(new double[] {0.812, 812, 1.65, 838, 0, 0}, FileUtil.getRRIResult("n"), 0);
		assertNull(FileUtil.getRRIResult("none"));
	}

	/** Calmness needs the latest 256 RR values; fewer give null. */
	@Test
	public void latest256AtTheirBound() {
		assertNull(FileUtil.get255MoreRRIResult(pairs(255)));
		double[] last = FileUtil.get255MoreRRIResult(pairs(300));
		assertEquals(256, last.length);
		assertEquals(744, last[0], 0);
		assertEquals(999, last[255], 0);
	}

	/** The last three minutes: under 175 s gives null; the first pair more than 180 s back is kept, else all. */
	@Test
	public void lastThreeMinutesAtTheirBound() {
		assertNull(FileUtil.get3MoreRRIResult(pairs(175)));
		float[] recent = FileUtil.get3MoreRRIResult(pairs(201));
		assertEquals(182, recent.length);
		assertEquals(719, recent[0], 0);
		assertEquals(176, FileUtil.get3MoreRRIResult(pairs(176)).length);
		assertNull(FileUtil.get3MoreRRIResult(new double[0]));
	}
}
