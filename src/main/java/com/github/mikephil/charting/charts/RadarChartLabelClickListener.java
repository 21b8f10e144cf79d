/*
 * Callback interface that receives an int index when a selection happens.
 */
package com.github.mikephil.charting.charts;

public interface RadarChartLabelClickListener {
    void onSelected(int idx);
}
