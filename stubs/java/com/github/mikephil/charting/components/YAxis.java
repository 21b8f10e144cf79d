// Stand-in for MPAndroidChart's com.github.mikephil.charting.components.YAxis: on the stand-in
// RadarChart, the value range from centre to outer ring and the rings drawn between.
package com.github.mikephil.charting.components;

public class YAxis extends AxisBase {
}
