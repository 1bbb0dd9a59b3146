/*
 * Chart axis formatter whose label depends on the dashboard graph mode. Each x value is an offset
 * counted in hours, days, weeks, months or years. Hours are printed directly. Day, month and year
 * offsets are added to a Calendar set to startMillis and then formatted. In month mode the label
 * is looked up by index in the supplied weeks list.
 */
package com.ralmerel.pdqute;

import com.github.mikephil.charting.charts.BarLineChartBase;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.formatter.AxisValueFormatter;

import java.util.Calendar;
import java.util.List;

public class DayAxisValueFormatter implements AxisValueFormatter
{
    private DashboardFragment.GRAPH_MODE mode;
    protected String[] mWeeks=new String[]{
        "week 1", "week2","week 3",
        "week 4","week 5","week 6","week 7"
    };

    private BarLineChartBase<?> chart;
    private long startMillis;
    private List<Week> weeks;

    public DayAxisValueFormatter(LineChart chart, DashboardFragment.GRAPH_MODE mode,long startMillis,List<Week> weeks)
    {
        this.chart = chart;
        this.startMillis = startMillis;
        this.mode = mode;
        this.weeks = weeks;
    }

    @Override
    public String getFormattedValue(float value, AxisBase axis) {
        if (mode == DashboardFragment.GRAPH_MODE.SAME_DAY){
            // The value is treated as an hour of the day and is not added to startMillis; for
            // example, 14.0 becomes "14:00".
            return String.format("%d:00",(int) value);
        }
        if (mode == DashboardFragment.GRAPH_MODE.SAME_WEEK){
            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(startMillis);
            // Calendar carries overflow into the next month; for example, value 3 with startMillis
            // on the 30th of a 31-day month gives the 2nd of the following month.
            c.add(Calendar.DAY_OF_MONTH,(int) value);
            return Utils.formatDateDDMM(c.getTimeInMillis());
        }

        if (mode == DashboardFragment.GRAPH_MODE.MONTH){
            // Indexes past the end of the list get the "XXX" label instead of an index error;
            // weeks must be non-null in this mode.
            if (value>= weeks.size()) return "XXX";
            return weeks.get((int)value).getFormat();
        }

        if (mode == DashboardFragment.GRAPH_MODE.YEAR){
            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(startMillis);
            c.add(Calendar.MONTH,(int) value);
            return Utils.formatDateMMYY(c.getTimeInMillis());
         }


        if (mode == DashboardFragment.GRAPH_MODE.MOREYEAR){
            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(startMillis);
            c.add(Calendar.YEAR,(int) value);
            return Utils.formatDateYYYY(c.getTimeInMillis());
        }
        // A mode matched by none of the branches above gets an empty label.
        return "";
    }

    @Override
    public int getDecimalDigits() {
        return 0;
    }
}
