// Stand-in for MPAndroidChart's com.github.mikephil.charting.data.RadarEntry: one value of the
// stand-in RadarChart. The web axis of an entry is its place in the data set's list; the data
// object the library lets callers attach is not needed for drawing and is not kept.
package com.github.mikephil.charting.data;

public class RadarEntry extends Entry {
    public RadarEntry(float value, Object data) {
        super(value);
    }

    public float getValue() {
        return getY();
    }
}
