/*
 * Stand-in for MPAndroidChart's com.github.mikephil.charting.charts.RadarChart, with the label
 * click this app's copy of the library added (public x/y, checkClick and the first-commit
 * RadarChartLabelClickListener).
 *
 * Geometry (px), with half = min(width, height) / 2 and n = the most entries in a data set:
 * the centre is (width / 2, height / 2); the web's outer ring has radius 0.7 * half; axis i points
 * at -90 + 360 * i / n degrees (axis 0 straight up, then clockwise); label i (the x axis's text
 * for value i) is centred at radius 0.85 * half on axis i, moved by the x axis's x/y offsets (dp).
 * An entry's distance from the centre is (value - min) / (max - min) of the outer radius, min and
 * max being the y axis's range (from the data where unset). A tap (a touch that ends where it
 * began) goes to the OnChartGestureListener's onChartSingleTapped; checkClick() then reports the
 * label whose text box (enlarged by the text size on each side) holds (x, y), or -1.
 */
package com.github.mikephil.charting.charts;

import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.RadarData;
import com.github.mikephil.charting.interfaces.datasets.IRadarDataSet;
import com.github.mikephil.charting.listener.ChartTouchListener;
import com.github.mikephil.charting.listener.OnChartGestureListener;

public class RadarChart extends View {
    /** Where the last tap was, set by the app before it calls checkClick(). */
    public float x, y;

    private final XAxis xAxis = new XAxis();
    private final YAxis yAxis = new YAxis();
    private final Legend legend = new Legend();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private RadarData data;
    private RadarChartLabelClickListener labelClickListener;
    private OnChartGestureListener gestureListener;
    private String description;
    private float webLineWidth = 2.5f, webLineWidthInner = 1.5f;
    private int webColor = 0xFF7A7A7A, webColorInner = 0xFF7A7A7A, webAlpha = 150;
    /** The stand-in never rotates the web by touch, whatever this says. */
    private boolean rotationEnabled = true;
    private float phaseX = 1f, phaseY = 1f;
    private float min, max = 1f;
    private int axisCount;
    private float downX, downY;

    public RadarChart(Context context) {
        super(context);
    }

    public RadarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setLabelClickListener(RadarChartLabelClickListener listener) {
        labelClickListener = listener;
    }

    public void setOnChartGestureListener(OnChartGestureListener listener) {
        gestureListener = listener;
    }

    /** A text drawn in the lower right corner; null draws none. */
    public void setDescription(String description) {
        this.description = description;
    }

    public void setWebLineWidth(float width) {
        webLineWidth = width;
    }

    public void setWebColor(int color) {
        webColor = color;
    }

    public void setWebLineWidthInner(float width) {
        webLineWidthInner = width;
    }

    public void setWebColorInner(int color) {
        webColorInner = color;
    }

    public void setWebAlpha(int alpha) {
        webAlpha = alpha;
    }

    public void setRotationEnabled(boolean enabled) {
        rotationEnabled = enabled;
    }

    public Legend getLegend() {
        return legend;
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getYAxis() {
        return yAxis;
    }

    public void setData(RadarData data) {
        this.data = data;
        notifyDataSetChanged();
    }

    /** Takes the axis count and the value range (where the y axis leaves it unset) from the data. */
    public void notifyDataSetChanged() {
        float dataMin = Float.MAX_VALUE, dataMax = -Float.MAX_VALUE;
        axisCount = 0;
        if (data != null) {
            for (IRadarDataSet set : data.getDataSets()) {
                axisCount = Math.max(axisCount, set.getEntryCount());
                for (int i = 0; i < set.getEntryCount(); i++) {
                    dataMin = Math.min(dataMin, set.getEntryForIndex(i).getValue());
                    dataMax = Math.max(dataMax, set.getEntryForIndex(i).getValue());
                }
            }
        }
        if (dataMin > dataMax) {
            dataMin = 0f;
            dataMax = 1f;
        }
        min = Float.isNaN(yAxis.getAxisMinimum()) ? dataMin : yAxis.getAxisMinimum();
        max = Float.isNaN(yAxis.getAxisMaximum()) ? dataMax : yAxis.getAxisMaximum();
        if (max <= min)
            max = min + 1f;
    }

    /** Sweeps the polygons round (x) and out from the centre (y) over the given times. */
    public void animateXY(int durationMillisX, int durationMillisY, Easing.EasingOption easingX, Easing.EasingOption easingY) {
        animatePhase(durationMillisX, easingX, true);
        animatePhase(durationMillisY, easingY, false);
    }

    private void animatePhase(int duration, final Easing.EasingOption easing, final boolean isX) {
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(duration);
        animator.setInterpolator(new TimeInterpolator() {
            @Override
            public float getInterpolation(float t) {
                return easing.ease(t);
            }
        });
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                if (isX)
                    phaseX = (Float) animation.getAnimatedValue();
                else
                    phaseY = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        animator.start();
    }

    /** Tells the label click listener which label is drawn at (x, y): its index, or -1. */
    public void checkClick() {
        int hit = -1;
        float density = getResources().getDisplayMetrics().density;
        float pad = xAxis.getTextSize() * density;
        paint.setTextSize(pad);
        for (int i = 0; i < labelCount() && hit < 0; i++) {
            float[] at = labelCentre(i);
            float halfWidth = paint.measureText(xAxis.getFormattedLabel(i)) / 2 + pad;
            if (Math.abs(x - at[0]) <= halfWidth && Math.abs(y - at[1]) <= pad * 1.5f)
                hit = i;
        }
        if (labelClickListener != null)
            labelClickListener.onSelected(hit);
    }

    private int labelCount() {
        return xAxis.isEnabled() && xAxis.isDrawLabelsEnabled() ? axisCount : 0;
    }

    private float[] labelCentre(int i) {
        float density = getResources().getDisplayMetrics().density;
        float r = Math.min(getWidth(), getHeight()) / 2f * 0.85f;
        double a = Math.toRadians(-90 + 360.0 * i / axisCount);
        return new float[]{getWidth() / 2f + (float) (r * Math.cos(a)) + xAxis.getXOffset() * density,
                getHeight() / 2f + (float) (r * Math.sin(a)) + xAxis.getYOffset() * density};
    }

    @Override
    public boolean onTouchEvent(MotionEvent me) {
        if (gestureListener == null)
            return super.onTouchEvent(me);
        switch (me.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = me.getX();
                downY = me.getY();
                gestureListener.onChartGestureStart(me, ChartTouchListener.ChartGesture.NONE);
                break;
            case MotionEvent.ACTION_UP:
                int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
                boolean tap = Math.abs(me.getX() - downX) <= slop && Math.abs(me.getY() - downY) <= slop;
                if (tap)
                    gestureListener.onChartSingleTapped(me);
                gestureListener.onChartGestureEnd(me, tap ? ChartTouchListener.ChartGesture.SINGLE_TAP : ChartTouchListener.ChartGesture.NONE);
                break;
            case MotionEvent.ACTION_CANCEL:
                gestureListener.onChartGestureEnd(me, ChartTouchListener.ChartGesture.NONE);
                break;
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float density = getResources().getDisplayMetrics().density;
        float cx = getWidth() / 2f, cy = getHeight() / 2f;
        float radius = Math.min(getWidth(), getHeight()) / 2f * 0.7f;
        if (axisCount > 0) {
            // the web: spokes, then the rings between centre and outer ring
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(webColor);
            paint.setAlpha(webAlpha);
            paint.setStrokeWidth(webLineWidth * density);
            for (int i = 0; i < axisCount; i++) {
                float[] p = point(cx, cy, radius, i, 1f);
                canvas.drawLine(cx, cy, p[0], p[1], paint);
            }
            paint.setColor(webColorInner);
            paint.setAlpha(webAlpha);
            paint.setStrokeWidth(webLineWidthInner * density);
            int rings = yAxis.getLabelCount() - 1;
            for (int k = 1; k <= rings; k++)
                canvas.drawPath(polygon(cx, cy, radius * k / rings, null, 1f), paint);

            for (IRadarDataSet set : data.getDataSets()) {
                float[] values = new float[axisCount];
                for (int i = 0; i < set.getEntryCount(); i++)
                    values[i] = (set.getEntryForIndex(i).getValue() - min) / (max - min) * phaseY;
                Path path = polygon(cx, cy, radius, values, phaseX);
                paint.setColor(set.getColor());
                if (set.isDrawFilledEnabled()) {
                    paint.setStyle(Paint.Style.FILL);
                    paint.setAlpha(85);
                    canvas.drawPath(path, paint);
                    paint.setAlpha(255);
                }
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(2.5f * density);
                canvas.drawPath(path, paint);
                if (set.isDrawValuesEnabled()) {
                    paint.setStyle(Paint.Style.FILL);
                    paint.setTextSize(9f * density);
                    for (int i = 0; i < set.getEntryCount(); i++) {
                        float[] p = point(cx, cy, radius * values[i], i, phaseX);
                        canvas.drawText(String.valueOf(set.getEntryForIndex(i).getValue()), p[0], p[1], paint);
                    }
                }
            }
        }

        paint.setStyle(Paint.Style.FILL);
        paint.setTextAlign(Paint.Align.CENTER);
        if (yAxis.isEnabled() && yAxis.isDrawLabelsEnabled() && axisCount > 0) {
            paint.setTextSize(yAxis.getTextSize() * density);
            paint.setColor(yAxis.getTextColor());
            int rings = yAxis.getLabelCount() - 1;
            for (int k = 0; k <= rings; k++)
                canvas.drawText(yAxis.getFormattedLabel(min + (max - min) * k / rings), cx, cy - radius * k / rings, paint);
        }
        paint.setTextSize(xAxis.getTextSize() * density);
        paint.setColor(xAxis.getTextColor());
        for (int i = 0; i < labelCount(); i++) {
            float[] at = labelCentre(i);
            canvas.drawText(xAxis.getFormattedLabel(i), at[0], at[1] + paint.getTextSize() / 3, paint);
        }

        paint.setTextAlign(Paint.Align.LEFT);
        if (legend.isEnabled() && data != null) {
            paint.setTextSize(legend.getTextSize() * density);
            float box = paint.getTextSize();
            float left = legend.getXOffset() * density;
            float baseline = getHeight() - legend.getYOffset() * density;
            for (IRadarDataSet set : data.getDataSets()) {
                float width = box * 1.5f + paint.measureText(String.valueOf(set.getLabel()));
                if (left + width > getWidth() && left > legend.getXOffset() * density) {
                    // no room left in this row: the next row goes above it
                    left = legend.getXOffset() * density;
                    baseline -= box + legend.getYEntrySpace() * density;
                }
                paint.setColor(set.getColor());
                canvas.drawRect(left, baseline - box, left + box, baseline, paint);
                paint.setColor(legend.getTextColor());
                canvas.drawText(String.valueOf(set.getLabel()), left + box * 1.5f, baseline, paint);
                left += width + legend.getXEntrySpace() * density;
            }
        }
        if (description != null) {
            paint.setTextAlign(Paint.Align.RIGHT);
            paint.setTextSize(8f * density);
            paint.setColor(0xFF000000);
            canvas.drawText(description, getWidth() - 5 * density, getHeight() - 5 * density, paint);
        }
    }

    /** The point at distance r on axis i, the web swept round by sweep (0..1). */
    private float[] point(float cx, float cy, float r, int i, float sweep) {
        double a = Math.toRadians(-90 + 360.0 * i / axisCount * sweep);
        return new float[]{cx + (float) (r * Math.cos(a)), cy + (float) (r * Math.sin(a))};
    }

    /** A closed polygon through every axis, at the given fractions of r (all 1 when null). */
    private Path polygon(float cx, float cy, float r, float[] fractions, float sweep) {
        Path path = new Path();
        for (int i = 0; i < axisCount; i++) {
            float[] p = point(cx, cy, r * (fractions == null ? 1f : fractions[i]), i, sweep);
            if (i == 0)
                path.moveTo(p[0], p[1]);
            else
                path.lineTo(p[0], p[1]);
        }
        path.close();
        return path;
    }
}
