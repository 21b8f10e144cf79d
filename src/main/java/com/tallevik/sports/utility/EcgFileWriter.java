/*
 * Records live sensor samples to binary files under the Report directory of external storage.
 * start(name) clears the queues and counters and opens five streams named name plus a suffix. Each
 * add method queues its sample and, once the queue reaches its step size, drains it through
 * saveToFile, which encodes values as little-endian 16-bit pairs, or 32-bit for AF. stop() must
 * follow to write the leftover ECG samples and close the streams. Static helpers convert between
 * int and byte arrays, deflate or inflate files, and write text headers for ECG and heart-rate
 * files.
 */
package com.tallevik.sports.utility;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import com.tallevik.sports.Logger;
import com.pelnetra.sleep.SleepAlgorithm;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

public class EcgFileWriter {

    private static String TAG = "saveexport";

    /**
     * Write thresholds: ECG is written in blocks of 1000 samples (2000 bytes), and the rest at
     * stop(); the other streams are written on every sample.
     */
    private static int STEP_ECG = 1000;
    private static int STEP_MOTION = 1;
    private static int STEP_HEART_RATE = 1;
    private static int STEP_CALM = 1;
    public static String SAVE_DIRECTORY = "Report";

    Context ctx;
    /**
     * Each queue holds samples between an add call and the write that drains it; start clears all
     * four.
     */
    private LinkedBlockingDeque<Float> mArrMotion = new LinkedBlockingDeque<Float>();
    private LinkedBlockingDeque<Float> mArrCalm = new LinkedBlockingDeque<Float>();
    private LinkedBlockingDeque<Double> mArrHeartRate = new LinkedBlockingDeque<Double>();
    private LinkedBlockingDeque<Integer> mArrEcg = new LinkedBlockingDeque<Integer>();

    OutputStream outStreamEcg;
    OutputStream outputStreamMotion;
    OutputStream outputStreamHeartRate;
    OutputStream outputStreamCalmness;
    OutputStream outputStreamAF;
    private String mFilename = "";
    /**
     * Count addEcg and addHeartRate calls since the last start or stop, including calls made while
     * not saving, since the increment comes before the isSave check; addAF writes them as
     * positions.
     */
    private int index_AF_HR = 0;
    private int index_AF_ECG = 0;
    /**
     * Set by start and cleared by stop; while false, every add method returns before queueing or
     * writing.
     */
    private boolean isSave = false;

    public EcgFileWriter(Context ctx) {
        this(ctx, "");
    }

    /**
     * The public constructor passes an empty name, so addEcg and delete do nothing until start
     * sets one; the directory result is only logged.
     */
    private EcgFileWriter(Context ctx, String filename) {
        this.ctx = ctx;
        mFilename = filename;
        boolean createDirIfNotExists = SleepAlgorithm.createDirIfNotExists(SAVE_DIRECTORY);
        Logger.d(TAG, "directory created: " + createDirIfNotExists);
    }

    /**
     * Keeps only the low 16 bits of each int, low byte first. Example: 300 becomes bytes 44 and 1,
     * and -1 becomes 0xFF, 0xFF.
     */
    public static byte[] intArrTobyteArr(int[] intSrc) {
        int srcLength = intSrc.length;
        byte[] byteDest = new byte[srcLength * 2];
        for (int i = 0; i < srcLength; i++) {
            byteDest[i * 2] = (byte) (intSrc[i] & 0xff);
            byteDest[i * 2 + 1] = (byte) (intSrc[i] >> 8 & 0xff);
        }
        return byteDest;
    }

    /**
     * Same layout with all four bytes, lowest first: 2500 (0x09C4) becomes 0xC4, 0x09, 0, 0.
     */
    public static byte[] intArrTo4byteArr(int[] intSrc) {
        int srcLength = intSrc.length;
        byte[] byteDest = new byte[srcLength * 4];
        for (int i = 0; i < srcLength; i++) {
            byteDest[i * 4] = (byte) (intSrc[i] & 0xff);
            byteDest[i * 4 + 1] = (byte) (intSrc[i] >> 8 & 0xff);
            byteDest[i * 4 + 2] = (byte) (intSrc[i] >> 16 & 0xff);
            byteDest[i * 4 + 3] = (byte) (intSrc[i] >> 24 & 0xff);
        }
        return byteDest;
    }

    /**
     * Reverses intArrTo4byteArr. The byte count is clamped to the array length and a remainder
     * under 4 is dropped, so 10 bytes give 2 ints. The products wrap in int arithmetic, so a top
     * byte of 0xFF comes back negative and the sign round-trips.
     */
    public static int[] _4byteArrToIntarr(byte[] byteSrc, int sampleCount_byte) {
        // Count of int = count of byte / 4
        int srcLength = byteSrc.length;
        if (sampleCount_byte > srcLength) sampleCount_byte = srcLength;

        int[] intDest = new int[sampleCount_byte / 4];
        for (int i = 0; i < sampleCount_byte / 4; i++) {
            intDest[i] = (byteSrc[i * 4] & 0xFF) +
                    (byteSrc[i * 4 + 1] & 0xFF) * (int) Math.pow(2, 8) +
                    (byteSrc[i * 4 + 2] & 0xFF) * (int) Math.pow(2, 16) +
                    (byteSrc[i * 4 + 3] & 0xFF) * (int) Math.pow(2, 24);

        }
        return intDest;
    }

    /**
     * Reads unsigned 16-bit values, so bytes 0xFF, 0xFF give 65535 rather than -1. An odd trailing
     * byte is ignored.
     */
    public static int[] byteArrToIntarr(byte[] byteSrc, int sampleCount_byte) {
        // Count of char = count of byte / 2
        int srcLength = byteSrc.length;
        if (sampleCount_byte > srcLength) sampleCount_byte = srcLength;

        int[] intDest = new int[sampleCount_byte / 2];
        for (int i = 0; i < sampleCount_byte / 2; i++) {
            intDest[i] = (byteSrc[i * 2] & 0xff) + (byteSrc[i * 2 + 1] & 0xff) * 256;

        }
        return intDest;
    }

    /**
     * set the filename and open the output files.
     *
     * @param fileName base name of the output files
     */
    public void start(String fileName) {
        Logger.d(TAG, "start( file ) : with '" + fileName + "'");
        // Drops samples left from an earlier session so they don't land in the new files.
        mArrMotion.clear();
        mArrCalm.clear();
        mArrEcg.clear();
        mArrHeartRate.clear();
        // Counters restart so AF positions in this session count from its first sample.
        index_AF_HR = 0;
        index_AF_ECG = 0;
        mFilename = fileName;
        // Set before the files open, so after an open failure the add methods still run and their
        // writes fail inside saveToFile, where the exception is caught.
        isSave = true;
        try {
            File sdcard = Environment.getExternalStorageDirectory();
            File dir = new File(sdcard.getAbsolutePath() + "/" + SAVE_DIRECTORY);
            File file = new File(dir, mFilename + "_ecg.dat");
            // FileOutputStream truncates an existing file, so starting again with the same name
            // overwrites earlier data.
            outStreamEcg = new FileOutputStream(file);
            file = new File(dir, mFilename + "_calm_en.dat");
            outputStreamCalmness = new FileOutputStream(file);
            file = new File(dir, mFilename + "_accel.dat");
            outputStreamMotion = new FileOutputStream(file);
            file = new File(dir, mFilename + "_hr.dat");
            outputStreamHeartRate = new FileOutputStream(file);
            file = new File(dir, mFilename + "_af.dat");
            outputStreamAF = new FileOutputStream(file);

        } catch (FileNotFoundException e) {
            // Opening stops at the first file that fails; the streams after it are not reassigned.
            e.printStackTrace();
            Logger.e(TAG, "WRITE file error: " + e.toString());
        }
    }

    /**
     * flush and close file
     */
    public void stop() {
        // Any exception, such as a null stream when start never ran, skips the remaining closes
        // and is only printed.
        try {
            isSave = false;
            index_AF_HR = 0;
            index_AF_ECG = 0;
            // ECG is the only stream written in blocks, so up to 999 queued samples must be
            // written here before the stream closes, or they would be lost.
            int[] fileContent = new int[mArrEcg.size()];
            for (int i = 0; i < fileContent.length; i++) {
                fileContent[i] = mArrEcg.removeFirst();
            }
            saveToFile(fileContent, "_ecg.dat");
            outStreamEcg.flush();
            outStreamEcg.close();
            outputStreamMotion.flush();
            outputStreamMotion.close();
            outputStreamHeartRate.flush();
            outputStreamHeartRate.close();
            outputStreamCalmness.flush();
            outputStreamCalmness.close();
            outputStreamAF.flush();
            outputStreamAF.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * add motion, save file '_accel.dat' (value * 10)
     *
     * @param f input data
     */
    public void addMotion(float f) {
        if (!isSave) return;
        mArrMotion.add(f);
        int size = mArrMotion.size();
        // With STEP_MOTION at 1 every sample is written at once; the loop drains whatever has
        // built up if the step is larger.
        if (size >= STEP_MOTION) {
            int[] fileContent = new int[size];
            for (int i = 0; i < size; i++) {
                // Scaled by 10 and truncated toward zero, so 1.27 is stored as 12 and -0.35 as -3.
                fileContent[i] = (int) (mArrMotion.getFirst() * 10);
                mArrMotion.removeFirst();
            }
            saveToFile(fileContent, "_accel.dat");
        }
    }

    /**
     * add ecg, save file '_ecg.dat'
     *
     * @param f input data
     */
    public void addEcg(int f) {
        index_AF_ECG++;
        // Also requires a base name, unlike the other add methods.
        if (!isSave || mFilename.length() == 0) return;
        mArrEcg.add(f);
        int size = mArrEcg.size();
        if (size >= STEP_ECG) {
            int[] fileContent = new int[size];
            for (int i = 0; i < size; i++) {
                fileContent[i] = mArrEcg.getFirst();
                mArrEcg.removeFirst();
            }
            saveToFile(fileContent, "_ecg.dat");
        }
    }

    /**
     * add calm, save file '_calm_en.dat'
     *
     * @param f input data
     */
    public void addCalmness(float f) {
        if (!isSave) return;
        mArrCalm.add(f);
        int size = mArrCalm.size();
        if (size >= STEP_CALM) {
            int[] fileContent = new int[size];
            for (int i = 0; i < size; i++) {
                // The cast truncates, so 3.9 is stored as 3.
                fileContent[i] = (int) (mArrCalm.getFirst() * 1);
                mArrCalm.removeFirst();
            }
            saveToFile(fileContent, "_calm_en.dat");
        }
    }

    /**
     * add heart rate, save file '_hr.dat'
     *
     * @param f input data
     */
    public void addHeartRate(double f) {
        index_AF_HR++;
        if (!isSave) return;
        mArrHeartRate.add(f);
        int size = mArrHeartRate.size();
        if (size >= STEP_HEART_RATE) {
            int[] fileContent = new int[size];
            for (int i = 0; i < size; i++) {
                // Heart rate is truncated to a whole number: 72.6 becomes 72.
                fileContent[i] = (int) (mArrHeartRate.getFirst() * 1);
                mArrHeartRate.removeFirst();
            }
            saveToFile(fileContent, "_hr.dat");
        }
    }

    /**
     * add AF result, save the current ecg and heart rate indexes to file '_af.dat'
     *
     * @param f input data, 0 writes nothing
     */
    public void addAF(double f) {
        if (!isSave) return;
        // An empty array adds no bytes to the file, so only the log records a zero result.
        if (f == 0) {
            int[] tempIndex = new int[0];
            Logger.d(TAG, "ecg: " + index_AF_ECG + ", hr: " + index_AF_HR);
            saveToFile(tempIndex, "_af.dat");
        } else {
            // Appends 8 bytes, the ECG count then the heart-rate count; after 2500 ECG and 10
            // heart-rate calls it stores 2500 and 10.
            int[] tempIndex = new int[2];
            tempIndex[0] = index_AF_ECG;
            tempIndex[1] = index_AF_HR;
            Logger.d(TAG, "ecg: " + index_AF_ECG + ", hr: " + index_AF_HR);
            saveToFile(tempIndex, "_af.dat");
        }
    }

    /**
     * Removes the four .csv files named after the current base name; these are not among the .dat
     * files that start opens.
     */
    public void deleteAllWithFileName() {
        delete("_motion.csv");
        delete("_ecg.csv");
        delete("_heartrate.csv");
        delete("_calm_2.csv");
    }

    /**
     * delete detail files.
     *
     * @param type extension of files, ex: "_ecg.csv"
     */
    private void delete(String type) {
        // Without a base name the path would be just the suffix, so nothing is deleted.
        if (mFilename.length() == 0) return;
        boolean isDeleted = false;
        File sdcard = Environment.getExternalStorageDirectory();
        File dir = new File(sdcard.getAbsolutePath() + "/" + SAVE_DIRECTORY);
        // An empty report directory is deleted first; the file lookup that follows then finds
        // nothing. A missing one lists as null.
        File[] files = dir.listFiles();
        if (files != null && files.length == 0) {
            isDeleted = dir.delete();
            Logger.d(TAG, "isDeleted " + isDeleted);
        }
        File file = new File(dir, mFilename + type);
        if (file.exists()) file.delete();
    }

    /**
     * Routes a batch to the stream that matches the suffix; an unmatched suffix writes nothing.
     * Write errors are printed and dropped, and the caller has already removed those samples from
     * its queue.
     */
    private void saveToFile(int[] inputData, String fileType) {
        try {
            byte[] byteData = intArrTobyteArr(inputData);

            switch (fileType) {
                case "_ecg.dat":
                    outStreamEcg.write(byteData);
                    break;
                case "_calm_en.dat":
                    outputStreamCalmness.write(byteData);
                    break;
                case "_accel.dat":
                    outputStreamMotion.write(byteData);
                    break;
                case "_hr.dat":
                    outputStreamHeartRate.write(byteData);
                    break;
                case "_af.dat":
                    // Re-encoded with 4 bytes each so sample counts above 65535 keep their value.
                    byteData = intArrTo4byteArr(inputData);
                    outputStreamAF.write(byteData);
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes inputFile to outputFile in zlib deflate format; decompressFile reverses it.
     */
    public void compressFile(File inputFile, File outputFile)
            throws IOException {
        // Create the streams
        InputStream in = new FileInputStream(inputFile);
        OutputStream out = new DeflaterOutputStream(new FileOutputStream(outputFile));

        shovelInToOut(in, out);
        in.close();
        // Closing the deflater stream finishes compression and writes the remaining data, which
        // inflating needs.
        out.close();
    }

    public static void decompressFile(File inputFile, File outputFile)
            throws IOException {
        // Create the streams
        InputStream in = new InflaterInputStream(new FileInputStream(inputFile));
        OutputStream out = new FileOutputStream(outputFile);

        shovelInToOut(in, out);
        in.close();
        out.close();
    }

    /*
     * Shovels all data from an input stream to an output stream.
     */
    private static void shovelInToOut(InputStream in, OutputStream out)
            throws IOException {
        // Copies in chunks of up to 1000 bytes until read returns -1 at end of stream.
        byte[] buffer = new byte[1000];
        int len;

        while ((len = in.read(buffer)) > 0) {
            out.write(buffer, 0, len);
        }
    }

    /**
     * Compresses <time1>_ecg.dat in the Report directory into <time1>_ecg.dat_compressed beside
     * it; a missing file or write error is only logged.
     */
    public void _deplate(String time1) {
        try {
            File sdcard = Environment.getExternalStorageDirectory();
            File dir = new File(sdcard.getAbsolutePath() + "/" + SAVE_DIRECTORY);
            File file = new File(dir, time1 + "_ecg.dat");
            File outFile = new File(dir, time1 + "_ecg.dat_compressed");

            compressFile(file, outFile);

        } catch (Exception e) {
            Logger.e(TAG, e.toString());
        }
    }

    /**
     * Writes a two-line text header to localPath_calm + '_ecg.hea'. The record name is the last
     * path segment minus 4 characters ('x_ecg.dat' becomes 'x_ecg'). Sample count is file bytes /
     * 2, at the sensor's 250 samples a second. Example: 10000 bytes give 5000 samples.
     */
    public static Uri createEcgHeaderFile(Uri fileUri, String localPath_calm) {
        String createCSV = "";
        // Built before any work, so this Uri is returned even when the header could not be
        // written.
        Uri fileUri_new = Uri.fromFile(new File(localPath_calm + "_ecg.hea"));

        try {
            String str = fileUri.getLastPathSegment();
            // A last segment shorter than 4 characters throws here; the exception is logged and no
            // header is written.
            String rawStr = str.substring(0, str.length() - 4);
            Logger.d(TAG, rawStr);
            long sample_count = new File(fileUri.getPath()).length() / 2;
            long sam_freq = (long) SleepAlgorithm.DEFAULT_FREQUENCY;
            // Line one holds the record name, 1, the rate and the sample count; line two holds the
            // data file name and a fixed field list.
            createCSV += (rawStr + " 1");
            createCSV += (" " + sam_freq);
            createCSV += (" " + sample_count);
            createCSV += "\n" + fileUri.getLastPathSegment();
            createCSV += (" 16 1365 12 2048");
            Logger.d(TAG, createCSV);
            File outFile = new File(fileUri_new.getPath());
            PrintWriter writer = new PrintWriter(outFile);
            writer.write(createCSV);
            writer.flush();
            writer.close();
        } catch (Exception e) {
            Logger.e(TAG, e.toString());
        }

        return fileUri_new;
    }

    /**
     * Writes localPath_calm + '_hr_meta.dat' with the same first-line layout as the ECG header and
     * just the data file name as line two.
     */
    public static Uri createHeartRateHeaderFile(Uri fileUri, String localPath_calm) {
        String createCSV = "";
        Uri fileUri_new = Uri.fromFile(new File(localPath_calm + "_hr_meta.dat"));

        try {
            String str = fileUri.getLastPathSegment();
            String rawStr = str.substring(0, str.length() - 4);
            Logger.d(TAG, rawStr);
            long sample_count = new File(fileUri.getPath()).length() / 2;
            // The rate comes from the count: 1000 samples give 1000 / 4 = 250, and 1100 give 1100
            // / 4 = 275. Below 250 samples the divisor is 0, so the ArithmeticException is logged
            // and no file is written.
            long sam_freq = sample_count / (sample_count / 250);
            createCSV += (rawStr + " 1");
            createCSV += (" " + sam_freq);
            createCSV += (" " + sample_count);
            createCSV += "\n" + fileUri.getLastPathSegment();
            Logger.d(TAG, createCSV);
            File outFile = new File(fileUri_new.getPath());
            PrintWriter writer = new PrintWriter(outFile);
            writer.write(createCSV);
            writer.flush();
            writer.close();
        } catch (Exception e) {
            Logger.e(TAG, e.toString());
        }

        return fileUri_new;
    }


}
