/*
 * Accumulates heart-rate samples and counts how many fall into each of six training zones, whose
 * bounds are fractions of 220 minus age. initHeartRate sets the bounds and clears all counters,
 * and the constructor calls it with GlobalVar.age and GlobalVar.currentMinHR. Each heartRateCalc
 * call then adds one sample to the sum and count, may update the minimum and maximum, and
 * increments at most one zone counter.
 */
package com.tallevik.sports.utility;

import com.tallevik.sports.Logger;

public class HeartRate
{
    public static String TAG = "hr_zone_log";
    public int age = 40;
    public double MinHR = 60;
    public double MaxHR = 3*60;

    public int mHeartRateCount = 0;
    public double mHeartRateRest = 40;
    /**
     * Marks that no reading of at least 40 has been seen yet, so the next one replaces the default
     * rest value instead of being compared with it; min(40, hr) would otherwise always stay 40.
     */
    boolean isFirst = true;
    // 90% ~ 100% = maximum
    // 80% ~  90% = hard
    // 70% ~  80% = cardio
    // 60% ~  70% = fat
    // 50% ~  60% = warm
    // 40% ~  50% = rest
    public double mHeartRateMax = 40;
    public int mHeartRateMaxTime = 0;
    public int mHeartRateHardTime = 0;
    public int mHeartRateCadioTime = 0;
    public int mHeartRateFatTime = 0;
    public int mHeartRateWarmTime = 0;
    public int mHeartRateRestTime = 0;
    public double mHeartRateSum = 0;

    /**
     * Defaults only; initHeartRate, run by the constructor, overwrites every limit.
     */
    private double maximumUpper = 180.0;
    private double maximumLowerLimit = 168.0;
    private double hardLowerLimit = 156.0;
    private double cardioLowerLimit = 144.0;
    private double fatLowerLimit = 108.0;
    private double warmLowerLimit = 90.0;
    private double restLowerLimit = 60.0;

    /**
     * Readings below 40 still count in the sum and count but not in the minimum or maximum, and
     * readings below restLowerLimit fall in no zone. With age 40 the bounds are 162, 144, 126,
     * 108, 90 and 72, so a reading of 144 counts as cardio, because only the maximum and rest
     * bounds are inclusive.
     */
    public void heartRateCalc(double hr)
    {
        mHeartRateSum += hr;
        mHeartRateCount++;

        if( hr >= 40 && isFirst)
        {
            mHeartRateRest = hr;
            isFirst = false;
        }
        if( hr >= 40 && !isFirst)
        {
            mHeartRateRest = Math.min(mHeartRateRest, hr);
        }
        if( mHeartRateMax < hr && hr >= 40)
            mHeartRateMax = hr;

        if( hr >= maximumLowerLimit )
            mHeartRateMaxTime++;
        else if( hr > hardLowerLimit)
            mHeartRateHardTime++;
        else if( hr > cardioLowerLimit)
            mHeartRateCadioTime++;
        else if( hr > fatLowerLimit)
            mHeartRateFatTime++;
        else if( hr > warmLowerLimit)
            mHeartRateWarmTime++;
        else if( hr >= restLowerLimit)
            mHeartRateRestTime++;
    }


    /**
     * Age is clamped to 0..100, so MaxHR ranges from 220 down to 120. minHR is stored but not used
     * by the zone math.
     */
    public void initHeartRate(int age, double minHR)
    {
        if( age < 0 ) age = 0;
        if( age > 100 ) age = 100;
        this.age = age;
        this.MinHR = minHR;
        this.MaxHR = 220 - age;
        this.maximumUpper = 1.0 * MaxHR;
        this.maximumLowerLimit = maximumUpper * 0.9;
        this.hardLowerLimit = maximumUpper * 0.8;
        this.cardioLowerLimit = maximumUpper * 0.7;
        this.fatLowerLimit = maximumUpper * 0.6;
        this.warmLowerLimit = maximumUpper * 0.5;
        this.restLowerLimit = maximumUpper * 0.4;
        this.mHeartRateSum = 0;

        Logger.d(TAG, "age = " + age + ", MinHR = " + minHR);
        Logger.d(TAG, "max  = " + maximumLowerLimit + ", " + maximumUpper + ", upper not use");
        Logger.d(TAG, "hard = " + hardLowerLimit + ", " + maximumLowerLimit);
        Logger.d(TAG, "card = " + cardioLowerLimit + ", " + hardLowerLimit);
        Logger.d(TAG, "fat  = " + fatLowerLimit + ", " + cardioLowerLimit);
        Logger.d(TAG, "warm = " + warmLowerLimit + ", " + fatLowerLimit);
        Logger.d(TAG, "rest = " + restLowerLimit + ", " + warmLowerLimit);
        isFirst = true;
        mHeartRateCount = 0;
        mHeartRateRest = 40;
        mHeartRateMax = 40;
        mHeartRateMaxTime = 0;
        mHeartRateHardTime = 0;
        mHeartRateCadioTime = 0;
        mHeartRateFatTime = 0;
        mHeartRateWarmTime = 0;
        mHeartRateRestTime = 0;
    }

    /**
     * Counts every sample passed to heartRateCalc, including those that fall in no zone.
     */
    public int getAllTime()
    {
        return  mHeartRateCount;
    }

    public HeartRate()
    {
        this.initHeartRate(GlobalVar.age, GlobalVar.currentMinHR);
    }
}
