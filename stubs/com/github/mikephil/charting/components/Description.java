/* Stand-in for MPAndroidChart (com.github.mikephil.charting, not served by any registry here): only the
   members the app calls; it keeps the data and draws plain lines. */
package com.github.mikephil.charting.components;

public class Description {
    protected boolean enabled = true;
    protected String text = "Description Label";
    protected float textSize = 8f;

    public void setEnabled(boolean enabled) { this.enabled = enabled; }
    public boolean isEnabled() { return enabled; }
    public void setText(String text) { this.text = text; }
    public String getText() { return text; }
    public void setTextSize(float size) { this.textSize = size; }
}
