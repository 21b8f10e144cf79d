/*
 * Checks an RR-interval array in Java, then passes it to a native library that is loaded once when
 * the class initializes; the native call returns an Apdet.
 */
package com.pelnetra.apdet;

public class ApdetAlgorithm {

	private static final int APDET_HWIN = 20;

	static {
		System.loadLibrary("apdet-jni");
	}

	private static native Apdet nativeCalculateApdet(double[] rrIntervals);

	public static Apdet calculateApdet(double[] rrIntervals) {
		if (rrIntervals == null) {
			throw new NullPointerException("rrIntervals == null");
		}
		// Arrays shorter than APDET_HWIN (20) are rejected before the native call, so the native
		// code only ever receives at least 20 values.
		if (rrIntervals.length < APDET_HWIN) {
			throw new IllegalArgumentException("rrIntervals.length < 20");
		}

		return nativeCalculateApdet(rrIntervals);
	}
}
