/*
 * Reads, trims and deletes per-recording data files kept in a sleep directory on external storage,
 * each named by a recording name plus a type suffix. getRRIResult loads a space-separated text
 * file into a flat array of alternating time and interval values, which the trimming methods slice
 * into the last 256 intervals or into roughly the last three minutes. readFromFile takes a binary
 * path for .dat suffixes and a one-float-per-line path for the rest. Failures mostly end in null
 * or empty results rather than exceptions, so callers must check for those.
 */
package com.tallevik.sports.utility;

import android.os.Environment;

import com.tallevik.sports.Logger;
import com.pelnetra.sleep.SleepAlgorithm;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public class FileUtil {

    /**
     * Log tag used by deleteFile.
     */
    public static String TAG = "FileUtilLog";

    /**
     * Suffixes ending in .dat are read as binary by readFromFile through readInflateFile, and the
     * motion one also has its values divided by ten.
     */
    public static final String FILETYPE_AF_EN = "_af.dat";
    public static final String FILETYPE_CALMNESS_EN = "_calm_en.dat";
    public static final String FILETYPE_ECG_EN = "_ecg.dat";
    public static final String FILETYPE_ECG_HEADER = "_ecg.hea";
    public static final String FILETYPE_HEART_RATE_EN = "_hr.dat";
    public static final String FILETYPE_HEART_RATE_META = "_hr_meta.dat";
    public static final String FILETYPE_MOTION_EN = "_accel.dat";

    /**
     * Text suffixes that readFromFile reads as one float per line; deleteFile removes these and
     * FILETYPE_RRI, but none of the .dat files.
     */
    public static final String FILETYPE_CALMNESS = "_calm_2.csv";
    public static final String FILETYPE_ECG = "_ecg.csv";
    public static final String FILETYPE_HEART_RATE = "_heartrate.csv";
    public static final String FILETYPE_MOTION = "_motion.csv";

    public static final String FILETYPE_SLEEP = "_sleep.csv";
    /**
     * Each line holds a time and an interval separated by spaces, parsed by transformArrStr.
     */
    public static final String FILETYPE_RRI = "_rri.csv";

    /**
     * Returns the whole RRI file as [t0, rr0, t1, rr1, ...], or null if the file cannot be opened
     * or any line fails to parse, because the catch discards the exception. All lines are buffered
     * first and parsed only after the stream is closed.
     */
    public static double[] getRRIResult(String crname) {
        //get rri result
        String filename = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + SleepAlgorithm.SLEEP_ECG_DIRECTORY + "/" + crname + FILETYPE_RRI;
        Logger.d("sleepresult", "filename: " + filename);

        try {
            InputStream inputStream_srr_result = new FileInputStream(filename);
            List<String> list = new Vector<String>();
            long tStart = System.currentTimeMillis();
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream_srr_result);
                BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                List<double[]> tl = new Vector<double[]>();
                String s = null;
                do {
                    s = bufferedReader.readLine();
                    if(s != null)
                        list.add(s);
                } while (s != null);
                long tEnd = System.currentTimeMillis();
                Logger.d("sleep_debug", "read file duration         : " + (tEnd - tStart));

                tStart = System.currentTimeMillis();
                inputStream_srr_result.close();
                double[] result = transformArrStr(list);
                tEnd = System.currentTimeMillis();
                Logger.d("sleep_debug", "read file Transform duration         : " + (tEnd - tStart));

            return result;
        } catch (Exception e) {
        }

        return null;
    }

    /**
     * Unboxes a Double list into a primitive array in iteration order; a null element would throw
     * on unboxing.
     */
    private static double[] transVectr(List<Double> tl)
    {
        double[] result = new double[tl.size()];
        Iterator<Double> iterator = tl.iterator();
        int index = 0;
        while (iterator.hasNext())
            result[index++] = iterator.next();

        return result;
    }

    // get 256 recent rri results
    public static double[] get255MoreRRIResult(double[] rriResults) {
        // Returns the interval column (odd indices) of the last 256 pairs, or null when fewer than
        // 256 pairs exist. With 300 pairs ii is 300, so element 0 comes from pair 44 at index
        // 2*44+1 = 89 and element 255 from pair 299, the last one.
        if (rriResults == null) return null;
        try {
            // ii counts time/interval pairs; an odd trailing value is ignored.
            int ii = rriResults.length / 2;
            int len = 256;

            if (ii < len) return null;

            double[] recentRRIResult = new double[len];

            for (int i = 0; i < recentRRIResult.length; i++) {
                recentRRIResult[i] = rriResults[2 * (ii - len + i) + 1];
            }
            return recentRRIResult;

        } catch (Exception e) {
            Logger.e("sleep_debug", e.toString());
        }
        return null;
    }

    // get 3 minutes recent rri results
    public static float[] get3MoreRRIResult(double[] rriResults) {
        // Keeps the interval values of the trailing pairs whose times lie within 180 of the last
        // time, plus the first pair just outside that window, as floats; returns null if the last
        // time is under 175.
        if (rriResults == null) return null;
        try {
            int ii = rriResults.length / 2;
            int len = ii;
            // The time column is taken as ascending, so lastTime is the newest time. An empty
            // input makes ii 0 and the index -2, which throws into the catch; that logs and
            // returns null.
            double lastTime = rriResults[2 * (ii-1) + 0];
            if( lastTime < 175) // not enough rri data less than 3 minutes
            {
                Logger.e("sleep_debug", "no enough rri data for calmness: duration " + lastTime);
                return null;
            }

            // Walks backward until a pair is more than 180 older than lastTime; that pair is kept
            // because len counts from index itself. Example: times 0 to 200 in steps of 1 give
            // lastTime 200, the loop stops at time 19 (200-19 = 181), so index is 19 and len is
            // 201-19 = 182.
            int index = ii-1;
            for(; index >= 0; index--)
            {
                if( lastTime - rriResults[2 * index + 0] > 180)
                    break;
            }

            // If no pair is old enough the loop ends at -1, and clamping to 0 returns the whole
            // series.
            if( index < 0)  index = 0;

            len = ii - index;
            float[] recentRRIResult = new float[len];

            for (int i = 0; i < recentRRIResult.length; i++) {
                recentRRIResult[i] = (float) rriResults[2 * (index + i) + 1];
            }
            return recentRRIResult;

        } catch (Exception e) {
            Logger.e("sleep_debug", e.toString());
        }
        return null;
    }
    // get 3 minutes recent rri results
    public static float[] get3MoreRRIResult(String crname) {

        // Loads the file with getRRIResult, then applies the same windowing as the array overload;
        // returns null when the file is missing, unreadable or shorter than 175.
        try {
            double[] rriResults = getRRIResult(crname);
            if (rriResults == null) return null;

            int ii = rriResults.length / 2;
            int len = ii;
            double lastTime = rriResults[2 * (ii-1) + 0];
            if( lastTime < 175) // not enough rri data less than 3 minutes
            {
                Logger.e("sleep_debug", "no enough rri data for calmness: duration " + lastTime);
                return null;
            }

            int index = ii-1;
            for(; index >= 0; index--)
            {
                if( lastTime - rriResults[2 * index + 0] > 180)
                    break;
            }

            if( index < 0)  index = 0;

            len = ii - index;
            float[] recentRRIResult = new float[len];

            for (int i = 0; i < recentRRIResult.length; i++) {
                recentRRIResult[i] = (float) rriResults[2 * (index + i) + 1];
            }
            return recentRRIResult;

        } catch (Exception e) {
            Logger.e("sleep_debug", e.toString());
        }
        return null;
    }

    /**
     * Splits each line on runs of spaces and stores its first two fields as one pair, ignoring any
     * extra fields. The array is sized for one pair per line, so a line with fewer than two fields
     * is skipped and leaves two zeros at the end. A line starting with a space yields an empty
     * first field, and parseDouble then throws out of this method.
     */
    public  static double[] transformArrStr(List<String> strs) {
        int index = 0;
        double[] rriResults = new double[2 * strs.size()];
        for (String str : strs) {
            String[] arrStr = str.split(" +");
            if(arrStr.length >= 2) {
                rriResults[index++] = Double.parseDouble(arrStr[0]);
                rriResults[index++] = Double.parseDouble(arrStr[1]);
            }
        }

        return rriResults;
    }


    /**
     * Deletes the ECG, RRI, heart-rate, motion and calmness CSV files of one recording and logs
     * each deletion result; absent files are skipped and exceptions are only logged.
     */
    public static void deleteFile(String crname)
    {
        try
        {
            File directory = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + SleepAlgorithm.SLEEP_ECG_DIRECTORY);
            File del_ecg = new File(directory, crname + FILETYPE_ECG);
            File del_rri = new File(directory, crname + FILETYPE_RRI);
            File del_hr = new File(directory, crname + FILETYPE_HEART_RATE);
            File del_motion = new File(directory, crname + FILETYPE_MOTION);
            File del_calm = new File(directory, crname + FILETYPE_CALMNESS);

            if (del_ecg.exists()) {
                boolean deleted = del_ecg.delete();
                Logger.d(TAG, crname + "isDeleted: " + deleted);
            }
            if (del_rri.exists()) {
                boolean deleted = del_rri.delete();
                Logger.d(TAG, crname + "isDeleted: " + deleted);
            }
            if (del_hr.exists()) {
                boolean deleted = del_hr.delete();
                Logger.d(TAG, crname + "isDeleted: " + deleted);
            }
            if (del_motion.exists()) {
                boolean deleted = del_motion.delete();
                Logger.d(TAG, crname + "isDeleted: " + deleted);
            }
            if (del_calm.exists()) {
                boolean deleted = del_calm.delete();
                Logger.d(TAG, crname + "isDeleted: " + deleted);
            }

        } catch (Exception e)
        { Logger.e(TAG, e.toString()); }


    }

    /**
     * Unboxes the byte vector into a primitive array of the same length.
     */
    private static byte[] vectorToarray(Vector<Byte> msg)
    {
        int count = msg.size();
        byte[] array = new byte[count];
        for (int i = 0; i < count; i++) {
            array[i] = msg.get(i).byteValue();
        }
        return array;
    }

    /**
     * Reads the whole binary file in 1000-byte chunks, then hands the bytes to
     * EcgFileWriter.byteArrToIntarr. Any exception, including a missing file, leads to an empty
     * int array.
     */
    private static int[] readInflateFile(String recordingTimestamp, String fileType)
    {
        String filename = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + SleepAlgorithm.SLEEP_ECG_DIRECTORY + "/" + recordingTimestamp + fileType;
        Logger.d("acitivytyresult", "filename: " + filename);
        Vector<Byte> result = new Vector<>();
        try {
            InputStream inputStream_srr_result = new FileInputStream(filename);
            if( inputStream_srr_result != null)
            {
                byte[] buffer = new byte[1000];
                int bytesRead;
                while ((bytesRead = inputStream_srr_result.read(buffer)) > 0) {
                    for(int i = 0; i < bytesRead; i++)
                        result.add(buffer[i]);
                }
                inputStream_srr_result.close();
                byte[] intar = vectorToarray(result);
                return EcgFileWriter.byteArrToIntarr(intar, intar.length);
            }

        } catch (Exception e) {
        }
        Logger.d("sleepresult", "return size: " + result.size());
        float[] scores = new float[result.size()];
        for (int i = 0; i < scores.length; i++) {
            scores[i] = result.elementAt(i);
        }
        return new int[0];
    }


    /**
     * Binary .dat types go through readInflateFile and are widened to float, and motion values are
     * further scaled by one tenth, so a raw 123 becomes 12.3. All other types are text files with
     * one float per line.
     */
    public static float[] readFromFile(String recordingTimestamp, String fileType) {
        if (fileType.contains(".dat")) {
            int[] rawValues = readInflateFile(recordingTimestamp, fileType);
            float[] values = new float[rawValues.length];
            for (int i = 0; i < rawValues.length; i++)
                values[i] = rawValues[i];
            if (fileType.equals(FILETYPE_MOTION_EN)) {
                for (int i = 0; i < rawValues.length; i++)
                    values[i] = rawValues[i] / 10.0f;
            }
            return values;
        }

        String filename = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + SleepAlgorithm.SLEEP_ECG_DIRECTORY + "/" + recordingTimestamp + fileType;
        Logger.d("acitivytyresult", "filename: " + filename);
        Vector<Float> result = new Vector<Float>();
        // try-with-resources closes the stream. A line that fails to parse ends the reading there,
        // but the values parsed before it are still returned; a missing file gives an empty array.
        try (InputStream inputStream_srr_result = new FileInputStream(filename)) {

            if (inputStream_srr_result != null) {
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream_srr_result);
                BufferedReader bufferedReader = new BufferedReader(inputStreamReader);

                String s = null;
                do {
                    s = bufferedReader.readLine();
                    if(s != null)
                        result.add(Float.parseFloat(s));
                } while (s != null);
            }

        } catch (Exception e) {
        }
        Logger.d("sleepresult", "return size: " + result.size());
        float[] scores = new float[result.size()];
        for (int i = 0; i < scores.length; i++) {
            scores[i] = result.elementAt(i);
        }
        return scores;
    }


    /**
     * Deletes depth-first, so each directory is emptied before its own delete call, because
     * File.delete cannot remove a non-empty directory; delete results are not checked.
     */
    public static void deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory()) {
            for (File child : fileOrDirectory.listFiles())
                deleteRecursive(child);
        }

        fileOrDirectory.delete();
    }
}
