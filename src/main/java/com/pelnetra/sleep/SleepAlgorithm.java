/*
 * Java front for the native sleepalgo-jni library. Each instance holds a long handle from
 * nativeInit, and every instance method passes it to a native call: ECG chunks (with or without a
 * motion magnitude), RR intervals, or a CSV target, with release handing it back. Static helpers
 * build timestamp file names, create a folder under external storage, rescale raw samples and run
 * sqrsn without a handle.
 */
package com.pelnetra.sleep;

import android.os.Environment;

import java.io.File;
import java.util.Calendar;

public class SleepAlgorithm {

    /**
     * Folder name relative to the external storage root. The constructor and setCSVfilename both
     * create it before native code uses it.
     */
    public static String SLEEP_ECG_DIRECTORY = "Report"; // directory on external storage for raw data
    /**
     * Rate that sqrsn(float[]) passes when the caller gives none.
     */
    public static final float DEFAULT_FREQUENCY = 250;

    static {
        // Runs once at class initialization, so the library is loaded before any native method
        // here is called.
        System.loadLibrary("sleepalgo-jni");
    }

    public native static long nativeInit(double freq, boolean isEchg);

    public native static void nativeSetFileName(long ptr, String path, String filename);

    public native static float[] readEcgDataFromFile(String filename);

    public native static float[] parseEcgData(byte[] bytes);

    private native static TimedBeat nativePushNewDataAndCalculate(long ptr, float[] data, int size, double accMag) throws
            SleepAlgorithmBreakException;
    private native static TimedBeat nativePushNewSleepDataAndCalculate(long ptr, float[] data, int size) throws
            SleepAlgorithmBreakException;
    private native static void releaseNative(long ptr);
    public native static double[] sqrsn(float[] signal, double freq);

    public native static double[] nativePushRRIDataForAF(long ptr, float[] rri, int size);

    private SleepAlgorithm sleepAlgorithm;

    private long ptr;

    public SleepAlgorithm(double freq, boolean isEcghData) {
        // The boolean from createDirIfNotExists is ignored, so nativeInit runs whether or not the
        // folder exists.
        createDirIfNotExists(SLEEP_ECG_DIRECTORY);
        ptr = nativeInit(freq, isEcghData);
    }

    /**
     * Builds year, month, day, "_", hour, minute and second, each field after the year padded to
     * two digits, in Calendar's default time zone. For example, hour 9 becomes "09".
     */
    public static String getFilenameFromTime(long time) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(time);
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DATE);
        int hour = c.get(Calendar.HOUR_OF_DAY);
        int min = c.get(Calendar.MINUTE);
        int sec = c.get(Calendar.SECOND);
        int year = c.get(Calendar.YEAR);
        // Calendar months count from 0, so index 2 becomes "03".
        String monthStr = month+1 < 10 ? "0" + (month+1) : "" + (month+1);
        String dayStr = day < 10 ? "0" + day: "" + day;
        String hourStr = hour < 10 ? "0" + hour : "" + hour;
        String minStr = min < 10 ? "0" + min : "" + min;
        String secStr = sec < 10 ? "0" + sec : "" + sec;
        String filename = year+""+monthStr+""+dayStr+"_"+hourStr+""+minStr+""+secStr;
        return filename;
    }

    public void setCSVfilename(String filename) {
        String path = Environment.getExternalStorageDirectory().getPath();
        createDirIfNotExists(SLEEP_ECG_DIRECTORY);
        // Native code gets the absolute folder (external root + "/" + folder) and the bare file
        // name as separate arguments.
        nativeSetFileName(ptr, path+"/"+ SLEEP_ECG_DIRECTORY, filename);
    }

    public static boolean createDirIfNotExists(String path) {
        boolean ret = true;
        File file = new File(Environment.getExternalStorageDirectory(), path);
        // Returns true when the folder already exists or mkdirs succeeds, and false only when
        // mkdirs fails.
        if (!file.exists()) {
            if (!file.mkdirs()) {
                ret = false;
            }
        }
        return ret;
    }

    public static float ecgTransform(float data) {
        // Linear rescale: 1200 maps to 0.0, 2000 to 1.0 and 400 to -1.0.
        return (data - 1200.0f) / 800.0f;
    }


    /**
     * The one-argument overloads send ecg.length as the size. The non-motion variants send 0.0 as
     * the motion magnitude.
     */
    public TimedBeat pushNewDataAndCalculate(float[] ecg) throws SleepAlgorithmBreakException {
        return nativePushNewDataAndCalculate(ptr, ecg, ecg.length, 0.0);
    }

    public TimedBeat pushNewDataAndCalculate(float[] ecg, int size) throws SleepAlgorithmBreakException {
        return nativePushNewDataAndCalculate(ptr, ecg, size, 0.0);
    }

    public TimedBeat pushNewDataAndCalculateMotion(float[] ecg, double accMag) throws SleepAlgorithmBreakException {
        return nativePushNewDataAndCalculate(ptr, ecg, ecg.length, accMag);
    }

    /**
     * Same native call as the other push overloads, but with the caller's accMag instead of 0.0.
     */
    public TimedBeat pushNewDataAndCalculateMotion(float[] ecg, int size, double accMag) throws SleepAlgorithmBreakException {
        return nativePushNewDataAndCalculate(ptr, ecg, size, accMag);
    }

    public TimedBeat pushNewSleepDataAndCalculate(float[] ecg) throws SleepAlgorithmBreakException {
        return nativePushNewSleepDataAndCalculate(ptr, ecg, ecg.length);
    }

    public TimedBeat pushNewSleepDataAndCalculate(float[] ecg, int size) throws SleepAlgorithmBreakException {
        return nativePushNewSleepDataAndCalculate(ptr, ecg, size);
    }

    public void release() {
        releaseNative(ptr);
    }

    public static double[] sqrsn(float[] signal) {
        // Uses DEFAULT_FREQUENCY, 250.
        return sqrsn(signal, DEFAULT_FREQUENCY);
    }

    public double[] pushRRIDataForAF(float[] rri) {
        // Returns the native array unchanged, with rri.length as the count.
        return nativePushRRIDataForAF(ptr, rri, rri.length);
    }

    public double[] pushRRIDataForAF(float[] rri, int size) {
        return nativePushRRIDataForAF(ptr, rri, size);
    }
}
