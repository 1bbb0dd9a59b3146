/*
 * Chart axis formatter that treats each axis value as a millisecond timestamp and labels it as a
 * day-month-year date, with no decimal digits.
 */
package com.ralmerel.pdqute;

import com.github.mikephil.charting.charts.BarLineChartBase;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.formatter.AxisValueFormatter;

public class DateAxisValueFormatter  implements AxisValueFormatter {

    private BarLineChartBase<?> chart;


    public DateAxisValueFormatter(LineChart chart) {
        this.chart = chart;


    }

    @Override
    public String getFormattedValue(float value, AxisBase axis) {

        // The float axis value is cast to long milliseconds, which drops any fractional part.
        return Utils.formatDateDDMMYY((long)value);

    }

    @Override
    public int getDecimalDigits() {
        return 0;
    }
}
