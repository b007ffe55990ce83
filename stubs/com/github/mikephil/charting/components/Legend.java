/* Stand-in for MPAndroidChart (com.github.mikephil.charting, not served by any registry here): only the
   members the app calls; it keeps the data and draws plain lines. */
package com.github.mikephil.charting.components;

import android.graphics.Color;
import android.graphics.Typeface;

public class Legend {
    public enum LegendForm { NONE, EMPTY, DEFAULT, SQUARE, CIRCLE, LINE }

    protected LegendForm form = LegendForm.SQUARE;
    protected Typeface typeface;
    protected int textColor = Color.BLACK;

    public void setForm(LegendForm form) { this.form = form; }
    public void setTypeface(Typeface typeface) { this.typeface = typeface; }
    public void setTextColor(int color) { this.textColor = color; }
    public int getTextColor() { return textColor; }
}
