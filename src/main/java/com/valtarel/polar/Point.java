/*
 * One cell of a sail's polar table: the TWA of its row, the TWS of its column and the boat speed
 * there. Loading sets the speed to 0.0 for columns missing from a row, and the truncate methods in
 * Boat can zero it later.
 */
package com.valtarel.polar;

/**
 * Store point info : TWA, TWS, BoatSpeed
 */
public class Point {
    public Double trueWindAngle;
    public Double trueWindSpeed;
    /**
     * A primitive, so an unset speed reads as 0.0. The angle and wind speed are boxed and start as
     * null.
     */
    public  double boatSpeed;

    public Point (){

    }
    public Point(Double trueWindAngle, Double trueWindSpeed, double boatSpeed) {

        this.trueWindAngle = trueWindAngle;
        this.trueWindSpeed = trueWindSpeed;
        this.boatSpeed = boatSpeed;
    }


    public double getBoatSpeed() {
        return this.boatSpeed;
    }

    public Double getTrueWindAngle() {
        return trueWindAngle;
    }

    public Double getTrueWindSpeed() {
        return trueWindSpeed;
    }

    public void setBoatSpeed(double boatSpeed) {
        this.boatSpeed = boatSpeed;
    }

    public void setTrueWindAngle(Double trueWindAngle) {
        this.trueWindAngle = trueWindAngle;
    }

    public void setTrueWindSpeed(Double trueWindSpeed) {
        this.trueWindSpeed = trueWindSpeed;
    }
}
