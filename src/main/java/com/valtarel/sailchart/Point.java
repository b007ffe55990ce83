/*
 * Mutable holder for one sail chart cell: a true wind angle, a true wind speed and the sail label
 * the chart gives for that pair.
 */
package com.valtarel.sailchart;

public class Point {
	public Double trueWindAngle, trueWindSpeed;
	/**
	 * Kept as text; the chart loader stores "0.0" where a row has no value for a speed.
	 */
	public String sail;

	public Point(Double trueWindAngle, Double trueWindSpeed, String sail) {
		super();
		this.trueWindAngle = trueWindAngle;
		this.trueWindSpeed = trueWindSpeed;
		this.sail = sail;
	}
	public Point() {
		super();

	}

	public String getSail() {
		return sail;
	}

	public Double getTrueWindAngle() {
		return trueWindAngle;
	}

	public Double getTrueWindSpeed() {
		return trueWindSpeed;
	}

	public void setSail(String sail) {
		this.sail = sail;
	}
	public void setTrueWindAngle(Double trueWindAngle) {
		this.trueWindAngle = trueWindAngle;
	}
	public void setTrueWindSpeed(Double trueWindSpeed) {
		this.trueWindSpeed = trueWindSpeed;
	}

}
