// Stand-in for MPAndroidChart 3.0.x com.github.mikephil.charting.components.YAxis: a value axis
// with 10% space above and below the data, and whether its top label is drawn.
package com.github.mikephil.charting.components;

public class YAxis extends AxisBase {
    private boolean mDrawTopYLabelEntry = true;

    public YAxis() {
        mSpace = 0.1f;
    }

    public boolean isDrawTopYLabelEntryEnabled() {
        return mDrawTopYLabelEntry;
    }

    public void setDrawTopYLabelEntry(boolean enabled) {
        mDrawTopYLabelEntry = enabled;
    }
}
