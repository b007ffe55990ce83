/*
 * Plain holder for one satellite image file record: id, file name, and update and effective times
 * as longs, with the numeric fields defaulting to 0 until their setters are called.
 */
package com.valtarel.sat_images;

public class SatImageFile {

	private int id=0;

	private String file_name;
	private long updated=0;
	private long effective_time=0;

	public SatImageFile() {

	}

	public long getEffective_time() {
		return effective_time;
	}

	public String getFile_name() {
		return file_name;
	}

	public int getId() {
		return id;
	}

	public long getUpdated() {
		return updated;
	}

	public void setEffective_time(long effective_time) {
		this.effective_time = effective_time;
	}

	public void setFile_name(String file_name) {
		this.file_name = file_name;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setUpdated(long updated) {
		this.updated = updated;
	}

}
