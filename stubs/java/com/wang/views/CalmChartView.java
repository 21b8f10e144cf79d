/*
 * Stand-in for com.wang.views.CalmChartView, the chart view of the session detail screens.
 * It draws the points it is given, scaled so that the max height (or, while none is set, the
 * largest point) reaches the top: graph types 6, 9 and 10 (sleep map, zone times, sleep stages)
 * as one bar per point, every other type (1 calmness, 2 motion, 3 and 11 heart rate) as a line.
 * setSleepTime's start and end texts are drawn under the chart at its left and right ends.
 * Nothing changes on screen until update() is called.
 */
package com.wang.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class CalmChartView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int graphType;
    private float maxHeight;
    private float[] pts = new float[0];
    /** The stand-in draws no heart-rate zones, so the age is only kept. */
    private int age;
    private String startTime, endTime;

    public CalmChartView(Context context) {
        super(context);
    }

    public CalmChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setGraphType(int graphType) {
        this.graphType = graphType;
    }

    public void setMaxHeight(float maxHeight) {
        this.maxHeight = maxHeight;
    }

    public void setPts(float[] pts) {
        this.pts = pts != null ? pts.clone() : new float[0];
    }

    public void setPts(int[] pts) {
        this.pts = new float[pts != null ? pts.length : 0];
        for (int i = 0; i < this.pts.length; i++)
            this.pts[i] = pts[i];
    }

    public void set_Age(int age) {
        this.age = age;
    }

    public void setSleepTime(String start, String end) {
        startTime = start;
        endTime = end;
    }

    /** Redraws with the points, type and heights set so far; callable from any thread. */
    public void update() {
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float density = getResources().getDisplayMetrics().density;
        paint.setTextSize(10f * density);
        float bottom = getHeight() - (startTime != null || endTime != null ? paint.getTextSize() * 1.5f : 0f);
        float top = maxHeight;
        if (top <= 0)
            for (float p : pts)
                top = Math.max(top, p);
        if (top <= 0)
            top = 1f;
        float step = (float) getWidth() / Math.max(1, pts.length);
        boolean bars = graphType == 6 || graphType == 9 || graphType == 10;

        paint.setColor(bars ? 0xFF5C6BC0 : 0xFFE53935);
        paint.setStrokeWidth(2f * density);
        float lastY = 0f;
        for (int i = 0; i < pts.length; i++) {
            float y = bottom - bottom * Math.max(0f, Math.min(1f, pts[i] / top));
            if (bars)
                canvas.drawRect(i * step + step * 0.1f, y, (i + 1) * step - step * 0.1f, bottom, paint);
            else if (i > 0)
                canvas.drawLine((i - 0.5f) * step, lastY, (i + 0.5f) * step, y, paint);
            lastY = y;
        }

        paint.setColor(0xFF000000);
        if (startTime != null) {
            paint.setTextAlign(Paint.Align.LEFT);
            canvas.drawText(startTime, 0, getHeight() - paint.getTextSize() * 0.3f, paint);
        }
        if (endTime != null) {
            paint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(endTime, getWidth(), getHeight() - paint.getTextSize() * 0.3f, paint);
        }
    }
}
