package com.valtarel.afiledialog.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valtarel.R;

import java.io.File;
import java.util.LinkedList;
import java.util.List;

/**
 * The Class FileItem.
 */
public class FileItem extends LinearLayout {

	/** UI elements. */
	public ImageView icon;
	/** The label. */
	public TextView label;

	/** State. */
	public File file;
	/** The selectable. */
	public boolean selectable;

	/** The listeners. */
	public List listeners;

	/**
	 * Instantiates a new file item.
	 * 
	 * @param context
	 *            the context
	 */
	public FileItem(Context context) {
		super(context);
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflating with attachToRoot true adds the layout's views as children of this item, so
		// this must run before the findViewById calls below or they find nothing.
		inflater.inflate(R.layout.daidalos_file_item, this, true);

		file = null;
		selectable = true;
		icon = (ImageView) findViewById(R.id.imageViewIcon);
		label = (TextView) findViewById(R.id.textViewLabel);

		listeners = new LinkedList();

		// Clicks reach the registered listeners only while the item is selectable; see
		// clickListener.
		setOnClickListener(clickListener);
	}

	/**
	 * Instantiates a new file item.
	 * 
	 * @param context
	 *            the context
	 * @param file
	 *            the file
	 */
	public FileItem(Context context, File file) {
		this(context);
		// setFile ignores null, so a null file leaves the item without a file and with its label
		// unchanged.
		setFile(file);
	}

	/**
	 * Instantiates a new file item.
	 * 
	 * @param context
	 *            the context
	 * @param file
	 *            the file
	 * @param label
	 *            the label
	 */
	public FileItem(Context context, File file, String label) {
		this(context, file);
		// Runs after setFile, so this label replaces the file name that setFile set.
		setLabel(label);
	}

	/**
	 * Adds the listener.
	 * 
	 * @param listener
	 *            the listener
	 */
	public void addListener(OnFileClickListener listener) {
		listeners.add(listener);
	}

	/**
	 * Updates the icon and the label color.
	 */
	public final void updateAppearance() {
		// icon
		int id;
		// An unselectable item always shows the gray icon, even for a directory; a selectable item
		// with no file shows the document icon.
		if (selectable) {
			
			if (file != null && file.isDirectory()) {
				id = R.drawable.folder;
			} else {
				id = R.drawable.document;
			}
		} else {
			id = R.drawable.document_gray;
		}

		icon.setImageDrawable(getResources().getDrawable(id));
	
		// label color 
		if (id == R.drawable.document_gray) {
			label.setTextColor(getResources().getColor(
					R.color.daidalos_inactive_file));
		} else {
			label.setTextColor(getResources().getColor(
					R.color.daidalos_active_file));
		}

	}

	/**
	 * Gets the file.
	 * 
	 * @return the file
	 */
	public File getFile() {
		return file;
	}

	/**
	 * Checks if is selectable.
	 * 
	 * @return true, if is selectable
	 */
	public boolean isSelectable() {
		return selectable;
	}

	/**
	 * Removes the all listeners.
	 */
	public void removeAllListeners() {
		listeners.clear();
	}

	/**
	 * Removes the listener.
	 * 
	 * @param listener
	 *            the listener
	 */
	public void removeListener(OnFileClickListener listener) {
		listeners.remove(listener);
	}

	/**
	 * Sets the file; a null file is ignored.
	 * 
	 * @param file
	 *            the new file
	 */
	public void setFile(File file) {
		if (file != null) {
			this.file = file;
			setLabel(file.getName());
			updateAppearance();
		}
	}

	/**
	 * Sets the label.
	 * 
	 * @param label
	 *            the new label
	 */
	public void setLabel(String label) {
		if (label == null) {
			// A null label is shown as empty text.
			label = "";
		}

		this.label.setText(label);
	}

	/**
	 * Sets the selectable.
	 * 
	 * @param selectable
	 *            the new selectable
	 */
	public void setSelectable(boolean selectable) {
		this.selectable = selectable;
		updateAppearance();
	}

	/**
	 * Listener notified when a selectable file item is clicked.
	 */
	public interface OnFileClickListener {

		/**
		 * On click.
		 * 
		 * @param item
		 *            the item
		 */
		public void onClick(FileItem item);
	}

	/** The click listener. */
	public OnClickListener clickListener = new OnClickListener() {
		public void onClick(View v) {
			if (selectable) {
				// Listeners are called in the order they were added, and one added twice is called
				// twice.
				for (int i = 0; i < listeners.size(); i++) {
					((OnFileClickListener) listeners.get(i)).onClick(FileItem.this);
				}
			}
		}
	};

}
