// Stand-in for MPAndroidChart's com.github.mikephil.charting.data.RadarDataSet: a list of values
// drawn by the stand-in RadarChart as one polygon, with its colour and fill.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.IRadarDataSet;

import java.util.ArrayList;
import java.util.List;

public class RadarDataSet implements IRadarDataSet {
    private final List<RadarEntry> entries;
    private final String label;
    private int color = 0xFF8CEAFF;
    private boolean drawFilled = false;
    private boolean drawValues = true;
    /** The stand-in draws no highlight; these are kept as set. */
    private float highlightLineWidth = 1f;
    private int highLightColor = 0xFFFFBB73;

    public RadarDataSet(List<RadarEntry> entries, String label) {
        this.entries = entries != null ? entries : new ArrayList<RadarEntry>();
        this.label = label;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public void setDrawFilled(boolean filled) {
        drawFilled = filled;
    }

    public void setDrawValues(boolean enabled) {
        drawValues = enabled;
    }

    /**
     * This stub keeps the width as given; MPAndroidChart converts it from dp to pixels.
     */
    public void setHighlightLineWidth(float width) {
        highlightLineWidth = width;
    }

    public void setHighLightColor(int color) {
        highLightColor = color;
    }

    @Override
    public String getLabel() {
        return label;
    }

    @Override
    public int getColor() {
        return color;
    }

    @Override
    public boolean isDrawFilledEnabled() {
        return drawFilled;
    }

    @Override
    public boolean isDrawValuesEnabled() {
        return drawValues;
    }

    @Override
    public int getEntryCount() {
        return entries.size();
    }

    @Override
    public RadarEntry getEntryForIndex(int index) {
        return entries.get(index);
    }
}
