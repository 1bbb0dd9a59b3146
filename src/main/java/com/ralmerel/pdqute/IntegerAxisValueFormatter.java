/*
 * Formats chart axis labels as whole numbers by casting to int, which truncates toward zero: 3.9
 * gives "3" and -3.9 gives "-3".
 */
package com.ralmerel.pdqute;

import com.github.mikephil.charting.charts.BarLineChartBase;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.formatter.AxisValueFormatter;

/* Format axis values without decimal places */
public class IntegerAxisValueFormatter implements AxisValueFormatter
{

	private BarLineChartBase<?> chart;

	public IntegerAxisValueFormatter( LineChart chart )
	{
		this.chart = chart;
	}

	@Override
	public String getFormattedValue( float value, AxisBase axis )
	{
		int roundedValue = (int) value;
		return String.valueOf( roundedValue );
	}

	@Override
	public int getDecimalDigits()
	{
		// Reports zero decimal digits to the chart, matching the integer labels.
		return 0;
	}
}
