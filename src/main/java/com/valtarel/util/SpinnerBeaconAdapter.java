/*
 * Supplies spinner rows that pair a text label with an image, using one row layout for both the
 * closed spinner and its drop-down list. getView and getDropDownView both delegate to
 * getCustomView, which reads the label and the image at the same position from two parallel
 * arrays.
 */
package com.valtarel.util;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.valtarel.R;

public class SpinnerBeaconAdapter extends ArrayAdapter<String> {

	public Context context;
	public String[] labels;
	public Integer[] imageIds;

	public SpinnerBeaconAdapter(Context context, int textViewResourceId, String[] labels, Integer[] imageIds) {
		super(context, R.layout.spinner_beacon_value, R.id.spinnerTextView, labels);
		this.context = context;
		this.labels = labels;
		this.imageIds = imageIds;
	}

	public View getCustomView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View row = inflater.inflate(R.layout.spinner_beacon_value, parent, false);
		TextView label = (TextView) row.findViewById(R.id.spinnerTextView);
		label.setText(labels[position]);
		ImageView icon = (ImageView) row.findViewById(R.id.spinnerImages);
		// The same position indexes imageIds, so that array needs at least as many entries as
		// labels. A shorter array throws ArrayIndexOutOfBoundsException here.
		icon.setImageResource(imageIds[position]);
		return row;
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		return getCustomView(position, convertView, parent);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return getCustomView(position, convertView, parent);
	}
}
