// Stand-in for MPAndroidChart (not served by a registry; a renderer: a plain stand-in that holds what it is given).
package com.github.mikephil.charting.components;

public class YAxis extends AxisBase {
    public enum AxisDependency { LEFT, RIGHT }
}
