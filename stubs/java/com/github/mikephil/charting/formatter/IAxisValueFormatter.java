// Stand-in for MPAndroidChart's com.github.mikephil.charting.formatter.IAxisValueFormatter: turns
// an axis value (on the radar's x axis, the entry index) into label text.
package com.github.mikephil.charting.formatter;

import com.github.mikephil.charting.components.AxisBase;

public interface IAxisValueFormatter {
    String getFormattedValue(float value, AxisBase axis);
}
