// Stand-in for MPAndroidChart's com.github.mikephil.charting.listener.ChartTouchListener: only its
// gesture kinds, which the stand-in RadarChart passes to OnChartGestureListener.
package com.github.mikephil.charting.listener;

public abstract class ChartTouchListener {
    public enum ChartGesture {
        NONE, SINGLE_TAP
    }
}
