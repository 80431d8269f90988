// Stand-in for MPAndroidChart 3.0.x com.github.mikephil.charting.charts.LineChart: a View that draws
// each data set as a line (colour, circles, values) against an x axis and left/right y axes with
// the labels their formatters give, and a legend. It has no touch handling: scaling and pinch zoom
// are off in every caller, so there is nothing to drag; the touch settings are only kept.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;

import java.text.DecimalFormat;

public class LineChart extends View {
    private final XAxis mXAxis = new XAxis();
    private final YAxis mAxisLeft = new YAxis(), mAxisRight = new YAxis();
    private final Legend mLegend = new Legend();
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float[] mExtraOffsets = new float[4];
    private LineData mData;
    private float mDragDecelerationFrictionCoef = 0.9f;
    private boolean mDragEnabled = true, mDoubleTapToZoomEnabled = true, mHighlightPerDragEnabled = true;
    private boolean mScaleEnabled = true, mPinchZoom, mDrawGridBackground;

    public LineChart(Context context) {
        super(context);
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LineChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public XAxis getXAxis() {
        return mXAxis;
    }

    public YAxis getAxisLeft() {
        return mAxisLeft;
    }

    public YAxis getAxisRight() {
        return mAxisRight;
    }

    public Legend getLegend() {
        return mLegend;
    }

    public LineData getData() {
        return mData;
    }

    public void setData(LineData data) {
        mData = data;
    }

    public float getDragDecelerationFrictionCoef() {
        return mDragDecelerationFrictionCoef;
    }

    /**
     * The coefficient is kept as given, whereas the library clamps it, turning values below 0 into
     * 0 and values of 1 or more into 0.999.
     */
    public void setDragDecelerationFrictionCoef(float coef) {
        mDragDecelerationFrictionCoef = coef;
    }

    public boolean isDragEnabled() {
        return mDragEnabled;
    }

    public void setDragEnabled(boolean enabled) {
        mDragEnabled = enabled;
    }

    public boolean isDoubleTapToZoomEnabled() {
        return mDoubleTapToZoomEnabled;
    }

    public void setDoubleTapToZoomEnabled(boolean enabled) {
        mDoubleTapToZoomEnabled = enabled;
    }

    public boolean isHighlightPerDragEnabled() {
        return mHighlightPerDragEnabled;
    }

    public void setHighlightPerDragEnabled(boolean enabled) {
        mHighlightPerDragEnabled = enabled;
    }

    public void setScaleEnabled(boolean enabled) {
        mScaleEnabled = enabled;
    }

    public void setPinchZoom(boolean enabled) {
        mPinchZoom = enabled;
    }

    public void setDrawGridBackground(boolean enabled) {
        mDrawGridBackground = enabled;
    }

    public void setExtraOffsets(float left, float top, float right, float bottom) {
        mExtraOffsets[0] = left;
        mExtraOffsets[1] = top;
        mExtraOffsets[2] = right;
        mExtraOffsets[3] = bottom;
    }

    @Override
    protected void onDraw(Canvas c) {
        float d = getResources().getDisplayMetrics().density;
        Paint p = mPaint;
        p.setStyle(Paint.Style.FILL);
        p.setPathEffect(null);
        float xMin = Float.MAX_VALUE, xMax = -Float.MAX_VALUE, yMin = Float.MAX_VALUE, yMax = -Float.MAX_VALUE;
        if (mData != null) for (LineDataSet s : mData.getDataSets()) for (Entry e : s.getEntries()) {
            xMin = Math.min(xMin, e.getX());
            xMax = Math.max(xMax, e.getX());
            yMin = Math.min(yMin, e.getY());
            yMax = Math.max(yMax, e.getY());
        }
        if (xMin > xMax) {
            p.setColor(Color.rgb(247, 189, 51));
            p.setTextSize(12 * d);
            p.setTextAlign(Paint.Align.CENTER);
            c.drawText("No chart data available.", getWidth() / 2f, getHeight() / 2f, p);
            return;
        }
        mXAxis.calculate(xMin, xMax);
        mAxisLeft.calculate(yMin, yMax);
        mAxisRight.calculate(yMin, yMax);
        YAxis[] yAxes = {mAxisLeft, mAxisRight};

        // Content area: the view less padding, extra offsets, legend row and axis labels.
        float left = 5 * d + mExtraOffsets[0] * d, top = 5 * d + mExtraOffsets[1] * d;
        float right = getWidth() - 5 * d - mExtraOffsets[2] * d, bottom = getHeight() - 5 * d - mExtraOffsets[3] * d;
        float legendBase = bottom;
        if (mLegend.isEnabled()) bottom -= (mLegend.getTextSize() + 6) * d;
        boolean xBottom = mXAxis.getPosition() == XAxis.XAxisPosition.BOTTOM;
        float xText = mXAxis.getTextSize() * d;
        if (mXAxis.isEnabled()) {
            if (xBottom) bottom -= xText + 4 * d;
            else top += xText + 4 * d;
            // Room for half of the widest label at each end, so the first and last are not cut.
            p.setTextSize(xText);
            float w = 0;
            for (float v : mXAxis.getLabelValues()) w = Math.max(w, p.measureText(mXAxis.getFormattedLabel(v)));
            left = Math.max(left, w / 2 + 5 * d);
            right = Math.min(right, getWidth() - w / 2 - 5 * d);
        }
        for (YAxis y : yAxes) {
            if (!y.isEnabled()) continue;
            p.setTextSize(y.getTextSize() * d);
            float w = 0;
            for (float v : y.getLabelValues()) w = Math.max(w, p.measureText(y.getFormattedLabel(v)));
            if (y == mAxisLeft) left += w + 4 * d;
            else right -= w + 4 * d;
        }
        float xRange = mXAxis.getAxisMaximum() - mXAxis.getAxisMinimum();
        float yRange = mAxisLeft.getAxisMaximum() - mAxisLeft.getAxisMinimum();

        if (mDrawGridBackground) {
            p.setColor(Color.rgb(240, 240, 240));
            c.drawRect(left, top, right, bottom, p);
        }
        if (mXAxis.isEnabled()) {
            p.setTextSize(xText);
            p.setTextAlign(Paint.Align.CENTER);
            for (float v : mXAxis.getLabelValues()) {
                float px = left + (v - mXAxis.getAxisMinimum()) / xRange * (right - left);
                if (mXAxis.isDrawGridLinesEnabled()) {
                    p.setStyle(Paint.Style.STROKE);
                    p.setColor(Color.GRAY);
                    p.setPathEffect(mXAxis.getGridDashPathEffect());
                    c.drawLine(px, top, px, bottom, p);
                    p.setPathEffect(null);
                    p.setStyle(Paint.Style.FILL);
                }
                p.setColor(mXAxis.getTextColor());
                c.drawText(mXAxis.getFormattedLabel(v), px, xBottom ? bottom + xText + 2 * d : top - 2 * d - p.descent(), p);
            }
            if (mXAxis.isDrawAxisLineEnabled()) {
                p.setColor(Color.GRAY);
                c.drawLine(left, xBottom ? bottom : top, right, xBottom ? bottom : top, p);
            }
        }
        for (YAxis y : yAxes) {
            if (!y.isEnabled()) continue;
            float ax = y == mAxisLeft ? left : right, range = y.getAxisMaximum() - y.getAxisMinimum();
            float[] values = y.getLabelValues();
            p.setTextSize(y.getTextSize() * d);
            p.setTextAlign(y == mAxisLeft ? Paint.Align.RIGHT : Paint.Align.LEFT);
            for (int i = 0; i < values.length; i++) {
                float py = bottom - (values[i] - y.getAxisMinimum()) / range * (bottom - top);
                if (y.isDrawGridLinesEnabled()) {
                    p.setStyle(Paint.Style.STROKE);
                    p.setColor(Color.GRAY);
                    p.setPathEffect(y.getGridDashPathEffect());
                    c.drawLine(left, py, right, py, p);
                    p.setPathEffect(null);
                    p.setStyle(Paint.Style.FILL);
                }
                if (i == values.length - 1 && !y.isDrawTopYLabelEntryEnabled()) continue;
                p.setColor(y.getTextColor());
                c.drawText(y.getFormattedLabel(values[i]), y == mAxisLeft ? ax - 4 * d : ax + 4 * d, py + p.getTextSize() / 3, p);
            }
            if (y.isDrawAxisLineEnabled()) {
                p.setColor(Color.GRAY);
                c.drawLine(ax, top, ax, bottom, p);
            }
        }

        // Data sets, clipped to the content area.
        c.save();
        c.clipRect(left, top, right, bottom);
        DecimalFormat valueFormat = new DecimalFormat("0.##");
        p.setTextAlign(Paint.Align.CENTER);
        for (LineDataSet s : mData.getDataSets()) {
            Path path = new Path();
            float[] px = new float[s.getEntries().size()], py = new float[px.length];
            for (int i = 0; i < px.length; i++) {
                Entry e = s.getEntries().get(i);
                px[i] = left + (e.getX() - mXAxis.getAxisMinimum()) / xRange * (right - left);
                py[i] = bottom - (e.getY() - mAxisLeft.getAxisMinimum()) / yRange * (bottom - top);
                if (i == 0) path.moveTo(px[i], py[i]);
                else path.lineTo(px[i], py[i]);
            }
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(2.5f * d);
            p.setColor(s.getColor());
            c.drawPath(path, p);
            p.setStrokeWidth(0);
            p.setStyle(Paint.Style.FILL);
            p.setTextSize(s.getValueTextSize() * d);
            for (int i = 0; i < px.length; i++) {
                p.setColor(s.getCircleColor(i));
                c.drawCircle(px[i], py[i], 4 * d, p);
                if (s.isDrawCircleHoleEnabled()) {
                    p.setColor(Color.WHITE);
                    c.drawCircle(px[i], py[i], 2 * d, p);
                }
                p.setColor(Color.BLACK);
                c.drawText(valueFormat.format(s.getEntries().get(i).getY()), px[i], py[i] - 6 * d, p);
            }
        }
        c.restore();

        if (mLegend.isEnabled()) {
            float size = mLegend.getTextSize() * d, x = left;
            p.setTextSize(size);
            p.setTextAlign(Paint.Align.LEFT);
            for (LineDataSet s : mData.getDataSets()) {
                if (s.getLabel() == null || s.getLabel().isEmpty()) continue;
                p.setColor(s.getColor());
                if (mLegend.getForm() == Legend.LegendForm.CIRCLE) c.drawCircle(x + size / 2, legendBase - size / 3, size / 2, p);
                else c.drawRect(x, legendBase - size * 5 / 6, x + size, legendBase + size / 6, p);
                p.setColor(mLegend.getTextColor());
                c.drawText(s.getLabel(), x + size + 3 * d, legendBase, p);
                x += size + 3 * d + p.measureText(s.getLabel()) + 10 * d;
            }
        }
    }
}
