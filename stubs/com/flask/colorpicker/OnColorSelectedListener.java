/*
 * Stand-in for the QuadFlask colorpicker (com.flask.colorpicker.OnColorSelectedListener).
 */
package com.flask.colorpicker;

public interface OnColorSelectedListener {
    void onColorSelected(int selectedColor);
}
