// Stand-in for MPAndroidChart's com.github.mikephil.charting.interfaces.datasets.IRadarDataSet:
// what the stand-in RadarChart reads from a data set to draw it.
package com.github.mikephil.charting.interfaces.datasets;

import com.github.mikephil.charting.data.RadarEntry;

public interface IRadarDataSet {
    String getLabel();

    int getColor();

    boolean isDrawFilledEnabled();

    boolean isDrawValuesEnabled();

    int getEntryCount();

    RadarEntry getEntryForIndex(int index);
}
