package com.valtarel.paid;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

/**
 * Shows one text row per File in files.
 */
public class FilePickerRecyclerViewAdapter extends RecyclerView.Adapter<FilePickerRecyclerViewAdapter.ViewHolder> {

	public LayoutInflater inflater;
	public ItemClickListener itemClickListener;
	public ItemLongClickListener itemLongClickListener;
	/**
	 * This is a raw list, and its elements must be File because onBindViewHolder casts them.
	 */
	public ArrayList files;
	/**
	 * Day, abbreviated month and time, with the month name in the default locale.
	 */
	public SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMM HH:mm");

	// data is passed into the constructor
	public FilePickerRecyclerViewAdapter(Context context, ArrayList data) {
		this.inflater = LayoutInflater.from(context);
		this.files = data;
	}

	// inflates the row layout from xml when needed
	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = inflater.inflate(R.layout.file_recyclerview_row, parent, false);
		return new ViewHolder(view);
	}

	// binds the data to the TextView in each row
	@Override
	public void onBindViewHolder(ViewHolder holder, int position) {
		File file = (File) files.get(position);
		Context context = SailGribApp.getAppContext();

		// replaceFirst treats the base path as a regex. Only the trailing file name is cut from
		// the path. Size is truncated to whole kB, so 1500
		// bytes shows as 1 kb.
		String line = context.getString(R.string.file_list_directory)
				+ file.getAbsolutePath().substring(0, file.getAbsolutePath().length() - file.getName().length()).replaceFirst(SailGribApp.getAppBasePath().getAbsolutePath(), "")
				+ context.getString(R.string.file_list_file_name) + file.getName()
				+ context.getString(R.string.file_list_file_size) + (int) (file.length() / 1024) + " kb"
				+ context.getString(R.string.file_list_file_last_modified)
				+ dateFormat.format(file.lastModified());

		holder.fileNameView.setText(line);
	}

	// total number of rows
	@Override
	public int getItemCount() {
		return files.size();
	}


	// stores and recycles views as they are scrolled off screen
	public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
		public TextView fileNameView;

		public ViewHolder(View itemView) {
			super(itemView);
			fileNameView = itemView.findViewById(R.id.file_picker_item);
			itemView.setOnClickListener(this);
			itemView.setOnLongClickListener(this);
		}

		@Override
		public void onClick(View view) {
			// getAdapterPosition() can be -1 if the row was removed before the click was handled.
			if (itemClickListener != null) itemClickListener.onItemClick(view, getAdapterPosition());
		}

		@Override
		public boolean onLongClick(View view) {
			if (itemLongClickListener != null)
				itemLongClickListener.onItemLongClick(view, getAdapterPosition());
			// The long click is always consumed, even with no listener, and the listener's result
			// is ignored.
			return true;
		}
	}

	// allows clicks events to be caught
	public void setItemClickListener(ItemClickListener itemClickListener) {
		this.itemClickListener = itemClickListener;
	}

	public void setItemLongClickListener(ItemLongClickListener itemLongClickListener) {
		this.itemLongClickListener = itemLongClickListener;
	}

	// receives item click events
	public interface ItemClickListener {
		void onItemClick(View view, int position);
	}

	// receives item long click events
	public interface ItemLongClickListener {
		boolean onItemLongClick(View view, int position);
	}
}
