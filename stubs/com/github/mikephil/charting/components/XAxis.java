/* Stand-in for MPAndroidChart (com.github.mikephil.charting, not served by any registry here): only the
   members the app calls; it keeps the data and draws plain lines. */
package com.github.mikephil.charting.components;

public class XAxis extends AxisBase {
    public enum XAxisPosition { TOP, BOTTOM, BOTH_SIDED, TOP_INSIDE, BOTTOM_INSIDE }

    protected XAxisPosition position = XAxisPosition.TOP;
    protected float labelRotationAngle;

    public void setPosition(XAxisPosition position) { this.position = position; }
    public XAxisPosition getPosition() { return position; }
    public void setAvoidFirstLastClipping(boolean enabled) { }
    public void setCenterAxisLabels(boolean enabled) { }
    public void setLabelRotationAngle(float angle) { this.labelRotationAngle = angle; }
}
