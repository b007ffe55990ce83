/*
 * Stand-in for the QuadFlask colorpicker (com.flask.colorpicker.builder.ColorPickerDialogBuilder),
 * which no registry serves. A plain dialog: a list of `density` colours around the hue circle
 * (plus the initial colour), one of which is picked and handed to the listeners.
 */
package com.flask.colorpicker.builder;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;

import com.flask.colorpicker.ColorPickerView;
import com.flask.colorpicker.OnColorSelectedListener;

public class ColorPickerDialogBuilder {

    private final AlertDialog.Builder builder;
    private int initialColor = Color.WHITE;
    private int density = 8;
    private int selectedColor;
    private Integer[] colors;
    private OnColorSelectedListener onColorSelectedListener;
    private String positiveText;
    private ColorPickerClickListener positiveListener;

    private ColorPickerDialogBuilder(Context context) {
        builder = new AlertDialog.Builder(context);
    }

    public static ColorPickerDialogBuilder with(Context context) {
        return new ColorPickerDialogBuilder(context);
    }

    public ColorPickerDialogBuilder setTitle(String title) {
        builder.setTitle(title);
        return this;
    }

    public ColorPickerDialogBuilder initialColor(int initialColor) {
        this.initialColor = initialColor;
        return this;
    }

    /**
     * The wheel type is ignored here, whereas the QuadFlask builder passes it to its colour wheel
     * view, which draws the wheel in that style.
     */
    public ColorPickerDialogBuilder wheelType(ColorPickerView.WHEEL_TYPE wheelType) {
        return this;
    }

    public ColorPickerDialogBuilder density(int density) {
        this.density = Math.max(1, density);
        return this;
    }

    public ColorPickerDialogBuilder setOnColorSelectedListener(OnColorSelectedListener listener) {
        this.onColorSelectedListener = listener;
        return this;
    }

    public ColorPickerDialogBuilder setPositiveButton(String text, ColorPickerClickListener listener) {
        this.positiveText = text;
        this.positiveListener = listener;
        return this;
    }

    public ColorPickerDialogBuilder setNegativeButton(String text, DialogInterface.OnClickListener listener) {
        builder.setNegativeButton(text, listener);
        return this;
    }

    /**
     * The library's dialog shows a colour wheel. This one shows a single-choice list of density +
     * 1 hex labels instead: with density 8, that is the initial colour plus the hues at 0°, 45°,
     * and so on up to 315°.
     */
    public AlertDialog build() {
        colors = new Integer[density + 1];
        String[] labels = new String[density + 1];
        colors[0] = initialColor;
        for (int i = 1; i <= density; i++) {
            colors[i] = Color.HSVToColor(new float[]{360f * (i - 1) / density, 1f, 1f});
        }
        for (int i = 0; i < colors.length; i++) {
            labels[i] = String.format("#%06X", 0xFFFFFF & colors[i]);
        }
        selectedColor = initialColor;
        builder.setSingleChoiceItems(labels, 0, (dialog, which) -> {
            selectedColor = colors[which];
            if (onColorSelectedListener != null) onColorSelectedListener.onColorSelected(selectedColor);
        });
        if (positiveListener != null) {
            builder.setPositiveButton(positiveText, (dialog, which) -> positiveListener.onClick(dialog, selectedColor, colors));
        }
        return builder.create();
    }
}
