package com.tallevik.sports.utility;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.os.Environment;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** What the recorder writes is what the detail screens read back through FileUtil. */
@RunWith(RobolectricTestRunner.class)
public class EcgFileWriterTest {

	@Test
	public void recordedStreamsReadBack() {
		EcgFileWriter w = new EcgFileWriter(RuntimeEnvironment.getApplication());
		w.start("rec");
		for (int i = 0; i < 1000; i++) w.addEcg(2048 + i % 7);
		w.addEcg(5); // below one block of 1000: written at stop
		w.addHeartRate(72.9);
		w.addHeartRate(180);
		w.addCalmness(-12);
		w.addMotion(1.27f);
		w.addMotion(9.8f);
		w.addAF(0);
		w.addAF(1);
		w.stop();
		w.addHeartRate(60); // after stop: not written

		float[] ecg = FileUtil.readFromFile("rec", FileUtil.FILETYPE_ECG_EN);
		assertEquals(1001, ecg.length);
		assertEquals(2048 + 999 % 7, ecg[999], 0);
		assertEquals(5, ecg[1000], 0);
		assertArrayEquals(new float[]{72, 180}, FileUtil.readFromFile("rec", FileUtil.FILETYPE_HEART_RATE_EN), 0);
		// 16-bit unsigned on disk: a negative calmness comes back as its two's complement
		assertArrayEquals(new float[]{65536 - 12}, FileUtil.readFromFile("rec", FileUtil.FILETYPE_CALMNESS_EN), 0);
		// motion is stored x10 and truncated
		assertArrayEquals(new float[]{1.2f, 9.8f}, FileUtil.readFromFile("rec", FileUtil.FILETYPE_MOTION_EN), 1e-6f);
		// an AF entry holds the ECG and heart-rate sample counts as two 32-bit ints
		File af = new File(Environment.getExternalStorageDirectory(), "Report/rec" + FileUtil.FILETYPE_AF_EN);
		assertEquals(8, af.length());
		assertEquals(0, FileUtil.readFromFile("missing", FileUtil.FILETYPE_HEART_RATE_EN).length);
	}

	/** Without the report folder the files cannot open; stopping and deleting still go through. */
	@Test
	public void missingReportFolder() {
		EcgFileWriter w = new EcgFileWriter(RuntimeEnvironment.getApplication());
		FileUtil.deleteRecursive(new File(Environment.getExternalStorageDirectory(), "Report"));
		w.start("rec");
		w.addEcg(2048);
		w.stop();
		w.deleteAllWithFileName();
	}
}
