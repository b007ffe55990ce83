/*
 * Provides a compound widget that shows a number followed by a unit in a text field, with six
 * buttons that step it by ±1, ±5 and ±10. Each button has its own StepClickListener holding its
 * step; a click adds that step to currentValue, then either wraps the result into 0..359 or clamps
 * it to minValue..maxValue. The result is stored in currentValue and written back to the text
 * field with the unit appended. Typed text is never parsed, so currentValue is the only source of
 * the value. Call setUnit before setValue, because the unit is only read when the text is
 * rewritten.
 */
package com.valtarel.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;

import com.valtarel.R;

public class HorizontalNumberPicker extends LinearLayout {

	public EditText textField;
	public Button lessButton, moreButton, less5Button, more5Button,
			less10Button, more10Button;
	public boolean circular;
	public int minValue;
	public int maxValue;
	public int currentValue;
	public String unit;

	public float npWeight;

	public HorizontalNumberPicker(Context context,
			@Nullable AttributeSet attrs) {
		super(context, attrs);
		// The layout must be inflated into this view before the findViewById calls below can
		// resolve the field and buttons.
		inflate(context, R.layout.numberpicker_horizontal, this);
		this.textField = (EditText) findViewById(R.id.et_number);
		

        this.lessButton = findViewById(R.id.btn_less);
		this.lessButton.setOnClickListener(new StepClickListener(-1));
		this.moreButton = (Button) findViewById(R.id.btn_more);
		this.moreButton.setOnClickListener(new StepClickListener(1));
		
		this.less5Button = (Button) findViewById(R.id.btn_less5);
		this.less5Button.setOnClickListener(new StepClickListener(-5));
		this.more5Button = (Button) findViewById(R.id.btn_more5);
		this.more5Button.setOnClickListener(new StepClickListener(5));
		
		this.less10Button = (Button) findViewById(R.id.btn_less10);
		this.less10Button.setOnClickListener(new StepClickListener(-10));
		this.more10Button = (Button) findViewById(R.id.btn_more10);
		this.more10Button.setOnClickListener(new StepClickListener(10));

		// Clamping to minValue..maxValue is the default; both bounds start at 0 until setMin and
		// setMax are called.
		circular = false;

	}

	/**
	 * OnClickListeners for the step buttons
	 */
	public class StepClickListener implements OnClickListener {

		public final int step;

		public StepClickListener(int step) {
			this.step = step;
		}

		@Override
		public void onClick(View v) {
			// The base comes from getValue, which returns the stored currentValue rather than
			// whatever the user typed.
			int newValue = getValue() + this.step;
			if (circular == true) {
				// Only one wrap is applied, which covers steps of up to ±360. For example, 355 +
				// 10 = 365 becomes 5, and 3 − 5 = −2 becomes 358.
				if (newValue >= 360)	newValue -= 360;
				else if (newValue < 0)	{
					newValue += 360;
				}
			} else {
				// For example, with min 0 and max 20, a value of 18 plus 5 gives 23, which is
				// clamped to 20.
				if (newValue < minValue)	newValue = minValue;
				else if (newValue > maxValue)	newValue = maxValue;
			}
			currentValue = newValue;
			textField.setText(String.valueOf(newValue) + unit);
		}
	}

	/**
	 * Only makes the matching step button visible. Values other than ±1, ±5 and ±10 change
	 * nothing.
	 */
	public void displayButton(int byValue){
		switch (byValue) {
		case -1:
			lessButton.setVisibility(VISIBLE);
			break;
		case -5:
			less5Button.setVisibility(VISIBLE);
			break;
		case -10:
			less10Button.setVisibility(VISIBLE);
			break;
		case 1:
			moreButton.setVisibility(VISIBLE);
			break;
		case 5:
			more5Button.setVisibility(VISIBLE);
			break;
		case 10:
			more10Button.setVisibility(VISIBLE);
			break;
		}
	}
	
	public int getMax() {
		return this.maxValue;
	}

	public int getMin() {
		return this.minValue;
	}

	public String getUnit() {
		return this.unit;
	}
	/**
	 * @return the value displayed in the textfield of this PickerView
	 */
	public int getValue() {
		// Returns 0 only while the text field is absent; otherwise it returns the stored value.
		if (this.textField != null) {
			return currentValue;
		} else {
			return 0;
		}
	}

	public boolean isCircular() {
		return this.circular;
	}

	public void setCircular(boolean value) {
		this.circular = value;
	}

	public void setMax(int value) {
		this.maxValue = value;
	}

	public void setMin(int value) {
		this.minValue = value;
	}

	public void setNpWeight(float weight) {
		this.npWeight = weight;
		// The cast requires the text field's params to be LinearLayout params. Setting them again
		// makes the new weight take effect.
		LayoutParams npLayoutParams = (LayoutParams) textField.getLayoutParams();
		npLayoutParams.weight = this.npWeight;
		this.textField.setLayoutParams(npLayoutParams);
	}

	public void setUnit(String unit) {
		this.unit = unit;
	}

	/**
	 * Sets the number in the textfield to the given value (if the textfield is not null).
	 * 
	 * @param value
	 *            to set the number in the textfield to
	 */
	public void setValue(int value) {
		if (this.textField != null) {
			currentValue = value;
			textField.setText(String.valueOf(currentValue) + this.unit);
		}
	}
}
