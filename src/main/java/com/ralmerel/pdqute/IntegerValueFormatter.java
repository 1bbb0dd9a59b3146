/*
 * Formats each plotted data point's label as a whole number, ignoring the entry, data set index
 * and viewport. The int cast truncates toward zero, so 12.7 shows as "12" and -0.5 as "0".
 */
package com.ralmerel.pdqute;

import com.github.mikephil.charting.charts.BarLineChartBase;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.utils.ViewPortHandler;

/* Format data point values without decimal places */
public class IntegerValueFormatter implements ValueFormatter
{

	private BarLineChartBase<?> chart;

	public IntegerValueFormatter( LineChart chart )
	{
		this.chart = chart;
	}

	@Override
	public String getFormattedValue( float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler )
	{
		int roundedValue = (int)value;
		return String.valueOf( roundedValue );
	}

}
