/*
 * Supplies chart axis labels for weeks, choosing among seven fixed strings by the integer part of
 * the axis value.
 */
package com.ralmerel.pdqute;

import com.github.mikephil.charting.charts.BarLineChartBase;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.formatter.AxisValueFormatter;

public class WeekAxisValueFormatter implements AxisValueFormatter {
    protected String[] mWeeks = new String[]{"week 1", "week2", "week 3", "week 4", "week 5", "week 6", "week 7"};

    private BarLineChartBase<?> chart;

    public WeekAxisValueFormatter(LineChart chart) {
        super();
        this.chart = chart;
    }

    @Override
    public String getFormattedValue(float value, AxisBase axis) {
        // The fraction is dropped and the index wraps every seven: 8.7 becomes 8, and 8 % 7 = 1
        // selects the second label.
        value = (int) value;
        return mWeeks[(int) value % mWeeks.length];
    }

    @Override
    public int getDecimalDigits() {
        return 0;
    }
}
