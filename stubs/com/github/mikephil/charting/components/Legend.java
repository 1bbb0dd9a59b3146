// Stand-in for MPAndroidChart (not served by a registry; a renderer: a plain stand-in that holds what it is given).
package com.github.mikephil.charting.components;

public class Legend {
    public enum LegendPosition { ABOVE_CHART_CENTER }

    private LegendPosition position;

    public void setPosition(LegendPosition position) {
        this.position = position;
    }
}
