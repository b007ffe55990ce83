/*
 * A mutable record for one map point: its name, comment and light text, coordinates, icon file
 * name, a distance, a numeric id and an update time kept both as milliseconds and as text. The
 * constructors fill different subsets of these fields, and any field a constructor skips keeps the
 * Java default: null for strings and 0 for numbers. The fields are public, so reading or writing
 * them directly has the same effect as the getters and setters.
 */
package com.valtarel.beacon;

public class Beacon {
  public String name;
  public String comment;
  public String light;
  public double latitude;
  public double longitude;
  public String imageFilename;
  /**
   * Not computed from the coordinates anywhere here; it stays 0 unless a constructor that takes it
   * or setDistance supplies it.
   */
  public double distance;
  /**
   * Only the constructor that takes an id sets this, and there is no setter, so every other
   * instance reports id 0.
   */
  public int id;
  /**
   * The millisecond and string forms of the update time are stored separately; setting one never
   * changes the other.
   */
  public long updateTimeMillis;
  public String updateTimeString;
  
  public Beacon(String name, String comment, String light, double latitude, double longitude, String imageFilename) {
    super();
    this.name = name;
    this.comment = comment;
    this.light = light;
    this.latitude = latitude;
    this.longitude = longitude;
    this.imageFilename = imageFilename;
  }
  
  public String getComment() {
    return comment;
  }

  public void setComment(String comment) {
    this.comment = comment;
  }

  public Beacon(String name, double latitude, double longitude) {
    super();
    this.name = name;
    this.latitude = latitude;
    this.longitude = longitude;
  }
  
  /**
   * Name, comment, light and image file name all stay null here, so anything reading them must
   * handle null.
   */
  public Beacon(double latitude, double longitude) {
    super();
    this.latitude = latitude;
    this.longitude = longitude;
  }

  /**
   * Unlike the coordinate-only constructors, the name becomes an empty string rather than null;
   * comment, light and image file name stay null.
   */
  public Beacon() {
    super();
    this.name = "";
    this.latitude = 0;
    this.longitude = 0;
  }

  public Beacon(String name, String comment, String light, double latitude, double longitude, String imageFilename, double distance) {
    super();
    this.name = name;
    this.comment = comment;
    this.light = light;
    this.latitude = latitude;
    this.longitude = longitude;
    this.imageFilename = imageFilename;
    this.distance = distance;
  }

  public Beacon(int id, String name, double latitude, double longitude, double distance) {
    super();
    this.id = id;
    this.name = name;
    this.latitude = latitude;
    this.longitude = longitude;
    this.distance = distance;
  }

  public Beacon(String name, double latitude, double longitude, String imageFilename) {
    super();
    this.name = name;
    this.latitude = latitude;
    this.longitude = longitude;
    this.imageFilename = imageFilename;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public double getLatitude() {
    return latitude;
  }

  public void setLatitude(double latitude) {
    this.latitude = latitude;
  }

  public double getLongitude() {
    return longitude;
  }

  public void setLongitude(double longitude) {
    this.longitude = longitude;
  }

  /**
   * The accessor names use a spelling that differs from the field name, and callers go through
   * that spelling.
   */
  public String getImage_filename() {
    return imageFilename;
  }

  public void setImage_filename(String imageFilename) {
    this.imageFilename = imageFilename;
  }
  
  public double getDistance() {
    return distance;
  }

  public void setDistance(double distance) {
    this.distance = distance;
  }
  
  public int getId() {
    return id;
  }
  
  public long getUpdatetimemilli() {
    return updateTimeMillis;
  }

  public void setUpdatetimemilli(long updatetimemilli) {
    this.updateTimeMillis = updatetimemilli;
  }

  public String getUpdatetimestring() {
    return updateTimeString;
  }

  public void setUpdatetimestring(String updatetimestring) {
    this.updateTimeString = updatetimestring;
  }

  public String getLight() {
    return light;
  }

  public void setLight(String light) {
    this.light = light;
  }

}
