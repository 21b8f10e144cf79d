/*
 * Plain mutable record with public fields and preset defaults describing one stored recording: who
 * and which phone it came from, its timing, heart-rate figures, per-category time totals and sync,
 * recording and deleted flags; it has no behavior.
 */
package com.tallevik.sports.utility;

public class DataItem {
    public static final int DATA_TYPE_ATIVTITY = 0;
    public static final int DATA_TYPE_SLEEP = 1;

    public String phone = "";
    public String owner = "";
    public String datasetId;

    /**
     * Typed long although the DATA_TYPE constants are int; a new item starts as
     * DATA_TYPE_ATIVTITY.
     */
    public long datatype = DATA_TYPE_ATIVTITY;
    public boolean isFirst = false;
    public String file = "";
    public long startTime;
    public long duration;
    public long maxHeartRate = 0;
    public long restHeartRate = 0;
    public long avgHeartRate = 0;

    public long maxTime = 0;
    public long hardTime = 0;
    public long cardioTime = 0;
    public long fatTime = 0;
    public long warmTime = 0;
    public long restTime = 0;

    public boolean isSync = false;
    public boolean nowRecording = true;
    public boolean isDeleted = false;

    public long MinHR = 60;
    public long UserAge = 40;

    public double breath = 0;
    /**
     * Starts at -1, while the other numeric results start at 0.
     */
    public long hrvr = -1;

    public long calculatedBy = 0;

    public long fileVersion = 0;
    public String comment = "";
}
