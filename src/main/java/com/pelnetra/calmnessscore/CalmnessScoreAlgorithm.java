/*
 * Java wrapper around a native calmness-score engine, reached through the handle that nativeInit
 * returns when the object is constructed. Every pushRRI and run call sends the current window,
 * interval, sampling frequency and calmness bounds along with the RR values. A setter therefore
 * takes effect on the next call and is kept only in these Java fields. clear passes the same
 * handle to nativeClear, so all three operations act on the one native object created in the
 * constructor.
 */
package com.pelnetra.calmnessscore;

public class CalmnessScoreAlgorithm {

    private int window = 30000;
    private int interval = 2500;

    private double samplingFrequency = 250.0;
    private double calmnessMin = -30.0;
    private double calmnessMax = 100.0;

    /**
     * Native handle from nativeInit; pushRRI, run and clear all pass it back, and Java code never
     * reads or changes it.
     */
    private long ptr;

    static {
        System.loadLibrary("python-algo-jni");
    }

    public void setWindow(int window) {
        this.window = window;
    }

    public void setInterval(int interval) {
        this.interval = interval;
    }

    public void setSamplingFrequency(double samplingFrequency) {
        this.samplingFrequency = samplingFrequency;
    }

    public void setCalmnessMin(double calmnessMin) {
        this.calmnessMin = calmnessMin;
    }

    public void setCalmnessMax(double calmnessMax) {
        this.calmnessMax = calmnessMax;
    }

    public CalmnessScoreAlgorithm() {
        this.ptr = nativeInit();
    }

    public double[] pushRRI(double rri) {
        // Wraps the single value in a one-element array, so both overloads reach the native code
        // by the same route.
        return pushRRI(new double[]{rri});
    }

    public double[] pushRRI(double[] rris) {
        return nativePushRRI(ptr, rris, window, interval, samplingFrequency, calmnessMin, calmnessMax);
    }

    public void clear() {
        nativeClear(ptr);
    }

    public double[] run(double[] rris) {
        return nativeRun(ptr, rris, window, interval, samplingFrequency, calmnessMin, calmnessMax);
    }

    public static native long nativeInit();

    public static native long nativeClear(long ptr);

    private static native double[] nativePushRRI(long ptr, double[] rris, int window, int interval, double samplingFrequency, double calmnessMin, double calmnessMax);

    private static native double[] nativeRun(long ptr, double[] rris, int window, int interval, double samplingFrequency, double calmnessMin, double calmnessMax);
}
