// Stand-in for MPAndroidChart 3.0.x com.github.mikephil.charting.components.Legend: whether the
// chart lists its data sets' labels, and the colour mark drawn before each.
package com.github.mikephil.charting.components;

public class Legend extends ComponentBase {
    public enum LegendForm { SQUARE, CIRCLE }

    private LegendForm mForm = LegendForm.SQUARE;

    public LegendForm getForm() {
        return mForm;
    }

    public void setForm(LegendForm form) {
        mForm = form;
    }
}
