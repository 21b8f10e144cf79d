package com.tallevik.sports.utility;

import android.os.Environment;

import com.tallevik.sports.Logger;
import com.pelnetra.sleep.SleepAlgorithm;

import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.Vector;

public class SleepEcgSave {

    public static String TAG = "SleepEcgSave";

    /**
     * Reads the sleep CSV <name> from the report directory. Its first row names the columns
     * (e.g. "time,slpst,hr"); each further row becomes one JSON record with every cell as text
     * under its column's name, so "N/A" stays as it is. A missing file gives no records.
     */
    public static Vector<String> getSleepAnalsysResult(String name) {
        Vector<String> result = new Vector<String>();
        File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + SleepAlgorithm.SLEEP_ECG_DIRECTORY + "/" + name);
        if (!file.exists()) {
            Logger.d(TAG, "no sleep file: " + file);
            return result;
        }

        try {
            BufferedReader reader = new BufferedReader(new FileReader(file));
            String line = reader.readLine();
            String[] columns = line == null ? new String[0] : line.split(",");
            while ((line = reader.readLine()) != null) {
                if (line.trim().isEmpty()) continue;
                String[] cells = line.split(",", -1);
                JSONObject record = new JSONObject();
                // A short row leaves its missing columns out of the record.
                for (int i = 0; i < columns.length && i < cells.length; i++)
                    record.put(columns[i].trim(), cells[i].trim());
                result.add(record.toString());
            }
            reader.close();
        } catch (Exception e) {
            Logger.e(TAG, e.toString());
        }
        Logger.d(TAG, name + " records: " + result.size());
        return result;
    }
}
