// Stand-in for MPAndroidChart 3.0.x com.github.mikephil.charting.components.AxisBase: range (fixed
// or taken from the data), labels (count, forced or rounded steps, formatter), grid and axis line.
package com.github.mikephil.charting.components;

import android.graphics.DashPathEffect;

import com.github.mikephil.charting.formatter.IAxisValueFormatter;

import java.text.DecimalFormat;

public abstract class AxisBase extends ComponentBase {
    protected float mSpace = 0f;
    private float mAxisMinimum, mAxisMaximum;
    private boolean mCustomMin, mCustomMax;
    private int mLabelCount = 6;
    private boolean mForceLabels;
    private boolean mDrawGridLines = true, mDrawAxisLine = true;
    private DashPathEffect mGridDash;
    private IAxisValueFormatter mFormatter;

    public void setDrawGridLines(boolean enabled) {
        mDrawGridLines = enabled;
    }

    public boolean isDrawGridLinesEnabled() {
        return mDrawGridLines;
    }

    public void setDrawAxisLine(boolean enabled) {
        mDrawAxisLine = enabled;
    }

    public boolean isDrawAxisLineEnabled() {
        return mDrawAxisLine;
    }

    /**
     * The count is kept as given, whereas the library clamps it to between 2 and 25. Here only
     * getLabelValues raises a count below 2 to 2, and there is no upper limit.
     */
    public void setLabelCount(int count, boolean force) {
        mLabelCount = count;
        mForceLabels = force;
    }

    public void enableGridDashedLine(float lineLength, float spaceLength, float phase) {
        mGridDash = new DashPathEffect(new float[]{lineLength, spaceLength}, phase);
    }

    public DashPathEffect getGridDashPathEffect() {
        return mGridDash;
    }

    /**
     * This returns null until a formatter is set, whereas the library's getter creates and returns
     * a default formatter in that case. getFormattedLabel handles the null itself.
     */
    public IAxisValueFormatter getValueFormatter() {
        return mFormatter;
    }

    public void setValueFormatter(IAxisValueFormatter f) {
        mFormatter = f;
    }

    public float getAxisMinimum() {
        return mAxisMinimum;
    }

    public void setAxisMinimum(float min) {
        mCustomMin = true;
        mAxisMinimum = min;
    }

    public float getAxisMaximum() {
        return mAxisMaximum;
    }

    public void setAxisMaximum(float max) {
        mCustomMax = true;
        mAxisMaximum = max;
    }

    /** Sets the range not fixed by the caller from the data's range, widened by mSpace. */
    public void calculate(float dataMin, float dataMax) {
        float range = dataMax - dataMin;
        if (range == 0f) {
            dataMin -= 1f;
            dataMax += 1f;
        }
        if (!mCustomMin) mAxisMinimum = dataMin - range * mSpace;
        if (!mCustomMax) mAxisMaximum = dataMax + range * mSpace;
    }

    /** Label positions: evenly spaced when forced, else round steps inside the range. */
    public float[] getLabelValues() {
        float min = mAxisMinimum, range = mAxisMaximum - min;
        int n = Math.max(mLabelCount, 2);
        if (mForceLabels) {
            float[] v = new float[n];
            for (int i = 0; i < n; i++) v[i] = min + i * range / (n - 1);
            return v;
        }
        double raw = range / (n - 1), mag = Math.pow(10, Math.floor(Math.log10(raw))), r = raw / mag;
        double step = (r > 5 ? 10 : r > 2 ? 5 : r > 1 ? 2 : 1) * mag;
        double first = Math.ceil(min / step) * step;
        int count = Math.max(0, (int) Math.floor((mAxisMaximum - first) / step + 1e-6) + 1);
        float[] v = new float[count];
        for (int i = 0; i < count; i++) v[i] = (float) (first + i * step);
        return v;
    }

    public String getFormattedLabel(float value) {
        return mFormatter != null ? mFormatter.getFormattedValue(value, this) : new DecimalFormat("0.##").format(value);
    }
}
