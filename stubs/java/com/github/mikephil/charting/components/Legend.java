// Stand-in for MPAndroidChart's com.github.mikephil.charting.components.Legend: the data-set
// names the stand-in RadarChart draws in its lower left corner while enabled.
package com.github.mikephil.charting.components;

public class Legend extends ComponentBase {
    /** Spaces between entries, in dp. */
    private float xEntrySpace = 6f, yEntrySpace = 0f;

    public void setXEntrySpace(float space) {
        xEntrySpace = space;
    }

    public float getXEntrySpace() {
        return xEntrySpace;
    }

    public void setYEntrySpace(float space) {
        yEntrySpace = space;
    }

    public float getYEntrySpace() {
        return yEntrySpace;
    }
}
