// Stand-in for MPAndroidChart's com.github.mikephil.charting.highlight.Highlight: only named in
// MarkerView.refreshContent; the stand-in charts highlight nothing, so it holds nothing.
package com.github.mikephil.charting.highlight;

public class Highlight {
}
