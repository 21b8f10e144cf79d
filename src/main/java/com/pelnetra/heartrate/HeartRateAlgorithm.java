/*
 * Wraps a native heart-rate library: heartrate-jni loads once per class, each instance keeps its
 * own native handle, and pushEcg passes that handle along.
 */
package com.pelnetra.heartrate;

public class HeartRateAlgorithm {
    private long ptr;

    static {
        System.loadLibrary("heartrate-jni");
    }

    public HeartRateAlgorithm() {
        ptr = nativeInit();
    }

    public double[] pushEcg(int window) {
        return nativePushEcg(ptr, window);
    }

    public native static long nativeInit();

    private native static double[] nativePushEcg(long ptr, int window);
}
