// Stand-in for MPAndroidChart (not served by a registry; a renderer: a plain stand-in that holds what it is given).
package com.github.mikephil.charting.components;

import com.github.mikephil.charting.formatter.AxisValueFormatter;

/**
 * Settings are only stored, and only the value formatter can be read back, so nothing here acts on
 * min, max, colors or granularity.
 */
public abstract class AxisBase {
    private float axisMinValue;
    private float axisMaxValue;
    private float textSize;
    private int textColor;
    private boolean drawAxisLine;
    private boolean drawGridLines;
    private float granularity;
    private AxisValueFormatter valueFormatter;

    public void setAxisMinValue(float min) {
        this.axisMinValue = min;
    }

    public void setAxisMaxValue(float max) {
        this.axisMaxValue = max;
    }

    public void setTextSize(float size) {
        this.textSize = size;
    }

    public void setTextColor(int color) {
        this.textColor = color;
    }

    public void setDrawAxisLine(boolean enabled) {
        this.drawAxisLine = enabled;
    }

    public void setDrawGridLines(boolean enabled) {
        this.drawGridLines = enabled;
    }

    public void setGranularity(float granularity) {
        this.granularity = granularity;
    }

    public void setValueFormatter(AxisValueFormatter formatter) {
        this.valueFormatter = formatter;
    }

    public AxisValueFormatter getValueFormatter() {
        return valueFormatter;
    }
}
