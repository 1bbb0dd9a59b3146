// Stand-in for MPAndroidChart (not served by a registry; a renderer: a plain stand-in that holds what it is given).
package com.github.mikephil.charting.components;

public class XAxis extends AxisBase {
    public enum XAxisPosition { BOTTOM }

    private XAxisPosition position;

    public void setPosition(XAxisPosition position) {
        this.position = position;
    }
}
