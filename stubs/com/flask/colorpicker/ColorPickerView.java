/*
 * Stand-in for the QuadFlask colorpicker (com.flask.colorpicker.ColorPickerView), which no
 * registry serves: only the wheel types the app names.
 */
package com.flask.colorpicker;

public class ColorPickerView {
    public enum WHEEL_TYPE { FLOWER, CIRCLE }
}
