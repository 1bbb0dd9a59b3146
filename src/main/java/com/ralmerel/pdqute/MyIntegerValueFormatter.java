/*
 * Turns chart values into whole-number labels but labels only the entries whose x is a multiple of
 * ratio, leaving the rest blank.
 */
package com.ralmerel.pdqute;

import com.github.mikephil.charting.charts.BarLineChartBase;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.utils.ViewPortHandler;

public class MyIntegerValueFormatter implements ValueFormatter {

        private BarLineChartBase<?> chart;
        private int ratio;
        public MyIntegerValueFormatter(LineChart chart, int ratio) {
            this.chart = chart;
            this.ratio = ratio;
        }

        @Override
        public String getFormattedValue(float value, Entry entry, int dataSetIndex,
                                        ViewPortHandler viewPortHandler) {


            // The cast truncates toward zero, so 7.9 gives 7 and -2.5 gives -2.
            int v = (int) value;

            // With ratio 5, x 10 shows its value and x 12 shows nothing; with ratio 0, float x % 0
            // is NaN, so every label is blank.
            if(entry.getX() % ratio == 0) // If it's an interval, show that value
                return   String.valueOf(v) ;
            else // Otherwise, for all other segments, don't show that value
                return "";
        }
}
