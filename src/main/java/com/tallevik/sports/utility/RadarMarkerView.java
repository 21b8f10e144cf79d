package com.tallevik.sports.utility;

import android.content.Context;

import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.utils.MPPointF;

/**
 * Custom implementation of the MarkerView.
 */
public class RadarMarkerView extends MarkerView
{
	Context ctx;
	public RadarMarkerView(Context context, int layoutResource)
	{
		super(context, layoutResource);

		ctx = context;
	}

	// callbacks every time the MarkerView is redrawn, can be used to update the
	// content (user-interface)
	@Override
	public void refreshContent(Entry e, Highlight highlight)
	{
	}

	/**
	 * A zero offset draws the marker with its top-left corner at the highlighted point.
	 */
	@Override
	public MPPointF getOffset()
	{
		return new MPPointF(0f, 0f);
	}

}
