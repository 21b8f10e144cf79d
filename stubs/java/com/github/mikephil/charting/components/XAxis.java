// Stand-in for MPAndroidChart's com.github.mikephil.charting.components.XAxis: on the stand-in
// RadarChart, the labels drawn around the web (one per entry index).
package com.github.mikephil.charting.components;

public class XAxis extends AxisBase {
}
