package com.valtarel.weather_charts;

/**
 * Plain holder for one stored chart file: id, file name, update time and effective time. Getters
 * and setters only, with no checks on values.
 */
public class WeatherChartFile {
	private long updated;
private	String fileName;
private int id;
private long effectiveTime;
/**
 * @return the effective_time
 */
public long getEffective_time() {
	return effectiveTime;
}
/**
 * @param effectiveTime the effective_time to set
 */
public void setEffective_time(long effectiveTime) {
	this.effectiveTime = effectiveTime;
}
/**
 * @return the file_name
 */
public String getFile_name() {
	return fileName;
}
/**
 * @param fileName the fileName to set
 */
public void setFile_name(String fileName) {
	this.fileName = fileName;
}
/**
 * @return the id
 */
public int getId() {
	return id;
}
/**
 * @param id the id to set
 */
public void setId(int id) {
	this.id = id;
}
/**
 * @return the updated
 */
public long getUpdated() {
	return updated;
}
/**
 * @param updated the updated to set
 */
public void setUpdated(long updated) {
	this.updated = updated;
}
}
