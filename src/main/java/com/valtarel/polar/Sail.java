/*
 * Holds a sailing polar: boat speeds for each pair of true wind angle and true wind speed, kept as
 * a flat list together with the two axes and their counts, all supplied through setters before any
 * lookup. getBoatSpeed and getBoatSpeedByIndex read single table cells. getSpeedThroughWater
 * interpolates linearly between the cells around any wind, first along speed and then along angle.
 * setBestVMGPoints scans every speed column for the angles with the best upwind and downwind VMG
 * and stores one point per speed. getVelocityMadeGood interpolates those points by wind speed, so
 * setBestVMGPoints (or the two list setters) must run first.
 */
package com.valtarel.polar;

import com.valtarel.paid.GeoMath;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * points is read as a row-major grid, with one row per entry of trueWindAngles and one column per
 * entry of trueWindSpeeds, so it must hold trueWindAngleCount × trueWindSpeedCount entries in that
 * order; every index computation uses the stored counts, not the list sizes.
 */
public class Sail {
	/**
	 * @uml.property  name="name"
	 */
	public String name;
	/**
	 * @uml.property  name="points"
	 */
	public ArrayList<Point> points;
	/**
	 * @uml.property  name="bestVMGUpPoints"
	 */
	public ArrayList<Point> bestVMGUpPoints;
	/**
	 * @uml.property  name="bestVMGDownPoints"
	 */
	public ArrayList<Point> bestVMGDownPoints;
	/**
	 * @uml.property  name="trueWindSpeedCount"
	 */
	public Integer trueWindSpeedCount;
	/**
	 * @uml.property  name="trueWindAngleCount"
	 */
	public Integer trueWindAngleCount;
	/**
	 * @uml.property  name="trueWindSpeeds"
	 */
	public ArrayList<Double> trueWindSpeeds;
	/**
	 * @uml.property  name="trueWindAngles"
	 */
	public ArrayList<Double> trueWindAngles;
	
	
    /**
     * @param name polar name
     */
    public Sail (String name) {
      // Only the name is set; every list and count stays null until its setter runs.
      this.name = name;
    }


    /**
     * @return bestVMGDownPoints
     * @uml.property  name="bestVMGDownPoints"
     */
    public ArrayList<Point> getBestVMGDownPoints() {
      return bestVMGDownPoints;
    }


    /**
     * @return bestVMGUpPoints
     * @uml.property  name="bestVMGUpPoints"
     */
    public ArrayList<Point> getBestVMGUpPoints() {
      return bestVMGUpPoints;
    }

    /**
     * @param trueWindAngle TWA
     * @param trueWindSpeed TWS in knots
     * @return Boat Speed in knots
     */
    public double getBoatSpeed (double trueWindAngle, double trueWindSpeed) {
    	// Angles or speeds at or below 1e-6 give 0 without a lookup, so a 0° row or a 0-knot
    	// column is never read here.
    	if (trueWindAngle <= 1.0E-06 || trueWindSpeed <= 1.0E-06)
    		return 0;
        else
        {
        	
        	int trueWindAngleIndex=0;
        	int trueWindSpeedIndex=0;
        	Iterator itAngle = this.trueWindAngles.iterator();
        	// The index is found by exact Double.compare equality, not by nearest value, so
        	// arguments have to be values taken from the axis lists, as setBestVMGPoints passes; a
        	// value not in the list leaves the index equal to the list size.
        	while (itAngle.hasNext() && Double.compare(((Double)itAngle.next()).doubleValue(),trueWindAngle)!=0) {
        		trueWindAngleIndex++;
        	}
        	
        	Iterator itSpeed = this.trueWindSpeeds.iterator();
        	while (itSpeed.hasNext() && Double.compare(((Double)itSpeed.next()).doubleValue(), trueWindSpeed)!=0) {
        		trueWindSpeedIndex++;
        	}
        	
        	// With trueWindSpeedCount 4, angle index 2 and speed index 1, this reads
        	// points.get(2*4+1) = points.get(9).
        	return points.get(trueWindAngleIndex*trueWindSpeedCount+trueWindSpeedIndex).getBoatSpeed();
        }
      }


    /**
     * get boat speed in knots by wind speed and wind angle index
     * @param trueWindAngleIndex
     * @param trueWindSpeedIndex
     * @return boat speed
     */
    public double getBoatSpeedByIndex (int trueWindAngleIndex, int trueWindSpeedIndex) {
        return this.points.get(trueWindAngleIndex*trueWindSpeedCount+trueWindSpeedIndex).getBoatSpeed();
    }

    /**
     * @return name
     * @uml.property  name="name"
     */
    public String getName () {
      return this.name;
    }

    /**
     * @return polar points
     * @uml.property  name="points"
     */
    public ArrayList<Point> getPoints() {
      return this.points;
    }


    /**
     * @return boat speed in knots
     */
    public double getSpeedThroughWater (double trueWindSpeed, double trueWindAngle) {
        // A zero speed or angle, or a NaN angle, returns 0 before any axis is read; angles outside
        // the first..last entry of trueWindAngles also give 0, while speeds outside the speed axis
        // are handled below.
        if (trueWindSpeed == 0.0d || trueWindAngle == 0.0d || Double.isNaN(trueWindAngle))
            return 0.0d;

        double StWS = 0.0d;
        double wsMin = 0.0d;
        double wsMax = 0.0d;
        double StwBelow = 0.0d;
        double StwAt = 0.0d;
        double StwAbove = 0.0d;
        int nWsMin = -1;
        int nWsMax = -1;
        double waMin = 0.0d;
        double waMax = 0.0d;
        int nWaMin = -1;
        int nWaMax = -1;

        // TWA too low?
        if (trueWindAngle < this.trueWindAngles.get(0))
            StWS = 0.0d;

        // TWA too high?
        else if (trueWindAngle > this.trueWindAngles.get(getTrueWindAngleCount()-1))
            StWS = 0.0d;

        else {

            // Below the lowest tabulated speed the bracket runs from 0 knots to the first column,
            // so the result scales linearly up from zero wind.
            if (trueWindSpeed < this.getTrueWindSpeeds().get(0)) {
                wsMin = (double) 0;
                nWsMin = 0;
                wsMax = this.getTrueWindSpeeds().get(0);
                nWsMax = 0;
            } else {
                // find position to interpolate: wsMax walks up the speeds, wsMin keeps the previous one
                nWsMin = 0;
                // wsMax walks up the speed axis until it reaches trueWindSpeed or the last column,
                // with wsMin and nWsMin one step behind; this only brackets correctly on an
                // ascending axis. With speeds 6, 10, 14, 20 and 12 knots it stops at wsMin 10
                // (index 1) and wsMax 14 (index 2). Above the last speed it stops on the last
                // column, and the interpolation below extrapolates along the last segment.
                while (wsMax < trueWindSpeed && nWsMax < getTrueWindSpeedCount() - 1) {
                    nWsMin = nWsMax;
                    nWsMax++;
                    wsMin = wsMax;
                    wsMax = this.getTrueWindSpeeds().get(nWsMax);
                }

                if (nWsMax <= getTrueWindSpeedCount() - 1) {
                    wsMax = this.getTrueWindSpeeds().get(nWsMax);
                } else {
                    //rollover? -->maximum value reached!!!
                    nWsMax = getTrueWindSpeedCount() - 1;
                    wsMax = this.getTrueWindSpeeds().get(getTrueWindSpeedCount() - 1);
                }
            }

            // find position to interpolate: waMax walks up the angles, waMin keeps the previous one
            while (waMax < trueWindAngle && nWaMax < getTrueWindAngleCount() - 1) {
                // Same walk along the angle axis; the range checks above keep the target inside
                // the axis, so the loop ends on the first angle at or above it.
                nWaMin = nWaMax;
                nWaMax++;
                waMin = waMax;
                waMax = this.getTrueWindAngles().get(nWaMax);
            }

            if (nWaMax <= getTrueWindAngleCount() - 1) {
                waMax = this.getTrueWindAngles().get(nWaMax);
            } else {
                //rollover? --> maximum value reached !!!
                nWaMax = getTrueWindAngleCount() - 1;
                waMax = this.getTrueWindAngles().get(getTrueWindAngleCount() - 1);
            }
            // When the target equals the first axis value the loop runs once and the lower index
            // is still -1; reusing the upper index makes both bracket rows or columns the same
            // cell.
            if (nWaMin < 0)
                nWaMin = nWaMax;
            if (nWsMin < 0)
                nWsMin = nWsMax;

            double Bmin = 0;
            double Bmax = 0;
            double Amin = 0;
            double Amax = 0;

            // Below the lowest speed only the first column (nWsMax is 0) is read, and the
            // zero-wind corners are fixed at 0.
            if (trueWindSpeed < this.getTrueWindSpeeds().get(0)) {
                Bmax = this.getBoatSpeedByIndex(nWaMin, nWsMax);
                Amax = this.getBoatSpeedByIndex(nWaMax, nWsMax);
                Bmin = 0.0d;
                Amin = 0.0d;


            } else {
                // B is the lower angle row and A the upper one; min and max are the lower and
                // upper speed columns.
                Bmin = this.getBoatSpeedByIndex(nWaMin, nWsMin);
                Bmax = this.getBoatSpeedByIndex(nWaMin, nWsMax);
                Amin = this.getBoatSpeedByIndex(nWaMax, nWsMin);
                Amax = this.getBoatSpeedByIndex(nWaMax, nWsMax);
            }

            double diff = 0;


            diff = wsMax - wsMin;
            // Interpolate along wind speed in each angle row: with Bmin 5, Bmax 7, wsMin 10, wsMax
            // 14 and 12 knots, StwBelow is 5 + 2·2/4 = 6.
            if (diff > 0)
                StwBelow = Bmin + (Bmax - Bmin) * (trueWindSpeed - wsMin) / diff;
            if (diff > 0) {
                StwAbove = Amin + (Amax - Amin) * (trueWindSpeed - wsMin) / diff;
                StwAt = StwBelow;
            } else {
                StwAbove = 0.0d;
                StwAt = Amax;
            }

            diff = waMax - waMin;
            // Then interpolate between the two row results along the angle: with StwAt 6, StwAbove
            // 8, waMin 40, waMax 50 and 45°, the result is 7.
            if (diff > 0)
                StWS = StwAt + (StwAbove - StwAt) * (trueWindAngle - waMin) / diff;
            else
                StWS = StwAbove;
        }
        return StWS;
    }


    /**
     * @return trueWindAngleCount
     * @uml.property  name="trueWindAngleCount"
     */
    public Integer getTrueWindAngleCount() {
        return trueWindAngleCount;
    }


    /**
     * @return trueWindAngles
     * @uml.property  name="trueWindAngles"
     */
    public ArrayList<Double> getTrueWindAngles() {
        return trueWindAngles;
    }


    /**
     * @return trueWindSpeedCount
     * @uml.property  name="trueWindSpeedCount"
     */
    public Integer getTrueWindSpeedCount() {
        return trueWindSpeedCount;
    }


    /**
     * @return trueWindSpeeds
     * @uml.property  name="trueWindSpeeds"
     */
    public ArrayList<Double> getTrueWindSpeeds() {
        return trueWindSpeeds;
    }


    /**
     * @return Point of true wind angle , wind speed and boat speed
     */
    public Point getVelocityMadeGood (double trueWindSpeed, double trueWindAngle, boolean roundAngle) {
        // Zero wind returns the requested angle with a VMG of 0 and reads no list.
        if (trueWindSpeed == 0d)
            return new Point(trueWindAngle, trueWindSpeed, 0.0d);
        double angle = 0.0d;
        double VMG = 0.0d;
        double StW = 0.0d;
        double topWindSpeed = 0.0d;
        double topWindAngle = 0.0d;
        double topVMG = 0.0d;
        double botWindSpeed = 0.0d;
        double botWindAngle = 0.0d;
        double botVMG = 0.0d;
        double diff = 0.0d;
        int i = 0;

        // speed too low?
        if (trueWindSpeed < this.bestVMGUpPoints.get(0).getTrueWindSpeed()) {
            // The low-speed test always uses the upwind list; below its first row, VMG ramps from
            // 0 at 0 knots up to that row while the angle comes from the first row of the chosen
            // list.
            botWindSpeed = 0.d;
            if (trueWindAngle < 90) {
                botWindAngle = this.bestVMGUpPoints.get(0).getTrueWindAngle();
            } else {
                botWindAngle = this.bestVMGDownPoints.get(0).getTrueWindAngle();
            }
            botVMG = 0.d;
            i = 0;
        } else {
            // find position to interpolate...
            for (i = -1; topWindSpeed <  trueWindSpeed && i < trueWindSpeedCount-1; i++) {
                // Each pass moves bot to the previous top and top to the next row until top's
                // speed reaches trueWindSpeed or the last row, leaving i as top's index. With rows
                // at 6, 10, 14 and 12 knots, bot is the 10-knot row and i is 2.
                botWindAngle = topWindAngle;
                botWindSpeed = topWindSpeed;
                botVMG = topVMG;

                if (trueWindAngle < 90) {
                    topWindSpeed = this.bestVMGUpPoints.get((i+1)).getTrueWindSpeed();
                    topWindAngle = this.bestVMGUpPoints.get((i+1)).getTrueWindAngle();
                    topVMG = this.bestVMGUpPoints.get((i+1)).getBoatSpeed();
                } else {
                    topWindSpeed = this.bestVMGDownPoints.get((i+1)).getTrueWindSpeed();
                    topWindAngle = this.bestVMGDownPoints.get((i+1)).getTrueWindAngle();
                    topVMG = this.bestVMGDownPoints.get((i+1)).getBoatSpeed();
                }
            }
        }
        if (trueWindAngle < 90) {
            if (i <= (trueWindSpeedCount - 1)) {
                topWindSpeed = this.bestVMGUpPoints.get((i)).getTrueWindSpeed();
                topWindAngle = this.bestVMGUpPoints.get((i)).getTrueWindAngle();
                topVMG = this.bestVMGUpPoints.get((i)).getBoatSpeed();
            } else { 
                // rollover? -> high speeds not covered by the polar
                topWindSpeed = this.bestVMGUpPoints.get((trueWindSpeedCount - 1)).getTrueWindSpeed();
                topWindAngle = this.bestVMGUpPoints.get((trueWindSpeedCount - 1)).getTrueWindAngle();
                topVMG = this.bestVMGUpPoints.get((trueWindSpeedCount - 1)).getBoatSpeed();
            }

        } else {
            if (i <= (trueWindSpeedCount - 1)) {
                topWindSpeed = this.bestVMGDownPoints.get((i)).getTrueWindSpeed();
                topWindAngle = this.bestVMGDownPoints.get((i)).getTrueWindAngle();
                topVMG = this.bestVMGDownPoints.get((i)).getBoatSpeed();
            } else {
                // rollover? -> high speeds not covered by the polar
                topWindSpeed = this.bestVMGDownPoints.get((trueWindSpeedCount - 1)).getTrueWindSpeed();
                topWindAngle = this.bestVMGDownPoints.get((trueWindSpeedCount - 1)).getTrueWindAngle();
                topVMG = this.bestVMGDownPoints.get((trueWindSpeedCount - 1)).getBoatSpeed();
            }
        }

        // nothing found
        if (botVMG == 0.d && botWindAngle == 0.0d)
          botWindAngle = topWindAngle;  

        // If the loop stopped on its first row, bot is still 0 knots, 0° and 0 VMG; the check
        // above copies top's angle into bot so only VMG ramps from zero while the angle holds
        // steady.
        diff = (topWindSpeed - botWindSpeed);
        if (diff > 0.0d) {
          // Bot (10 kn, 42°, 4.0) and top (14 kn, 40°, 4.8) at 12 knots give VMG 4.4 at 41°; above
          // the last row the fraction exceeds 1 and both values extrapolate.
          VMG = botVMG + (topVMG - botVMG) * (trueWindSpeed - botWindSpeed  ) / diff;
          angle = botWindAngle + (topWindAngle - botWindAngle) * (trueWindSpeed - botWindSpeed  ) / diff;
        } else {
          VMG = botVMG;
          angle = botWindAngle;
        }
        if (roundAngle) {
          // The angle is snapped to a whole degree and VMG is rebuilt as the interpolated polar
          // speed at that angle times the absolute cosine, so the returned VMG belongs to the
          // rounded angle.
          angle = Math.round(angle);
          StW = getSpeedThroughWater(trueWindSpeed, angle);
          VMG = StW*Math.abs(Math.cos(GeoMath.toRadians(Math.round(angle))));
        }
        return new Point(angle, trueWindSpeed, VMG);
    }


    /**
     * @param bestVMGDownPoints
     * @uml.property  name="bestVMGDownPoints"
     */
    public void setBestVMGDownPoints(ArrayList<Point> bestVMGDownPoints) {
        this.bestVMGDownPoints = bestVMGDownPoints;
    }


    /**
     * compute point for best VMG up and down
     */
    public void setBestVMGPoints() {
        // Both lists are rebuilt from scratch from the grid, axes and counts, which must already
        // be set; the result holds one up and one down point per wind speed, in axis order.
        this.bestVMGUpPoints = new ArrayList();
        this.bestVMGDownPoints = new ArrayList();
        Double trueWindSpeed, trueWindAngle, VMGup, VMGdown, boatSpeed;
        double bestVMGdown, bestVMGup, bestVMGangleup, bestVMGangledown;
        for (int j=0;j<trueWindSpeedCount;j++) {
        	trueWindSpeed = this.trueWindSpeeds.get(j);
        	// Best values restart at 0 for each speed, so a side with no positive VMG records
        	// angle 0 and VMG 0.
        	bestVMGangleup = bestVMGup = bestVMGangledown = bestVMGdown = 0.0d;
        	for (int i=0;i<=(trueWindAngleCount-1);i++) {
        		trueWindAngle = this.trueWindAngles.get(i);
                boatSpeed = getBoatSpeed(trueWindAngle, trueWindSpeed);
                if (trueWindAngle < 90) {
                    VMGup = boatSpeed*Math.cos(GeoMath.toRadians(trueWindAngle));
                    // Strict < keeps the first upwind angle scanned on a tie, while the downwind
                    // test's <= keeps the last one.
                    if (bestVMGup < VMGup.doubleValue()) {
                    	bestVMGup = VMGup;
                        bestVMGangleup = trueWindAngle;
                    }
                } else {
                    VMGdown = boatSpeed*Math.abs(Math.cos(GeoMath.toRadians(trueWindAngle)));
                    if (bestVMGdown <= VMGdown.doubleValue()) {
                    	bestVMGdown = VMGdown;
                    	bestVMGangledown = trueWindAngle;
                    }
                }
        	}
        	
        	// Each Point carries the best angle, the wind speed and the VMG in its boat-speed
        	// slot, which getVelocityMadeGood reads back through getBoatSpeed.
        	this.bestVMGUpPoints.add(new Point(bestVMGangleup, trueWindSpeed, bestVMGup));
        	this.bestVMGDownPoints.add(new Point(bestVMGangledown, trueWindSpeed, bestVMGdown));
        	
        }
      }


    /**
     * @param bestVMGUpPoints
     * @uml.property  name="bestVMGUpPoints"
     */
    public void setBestVMGUpPoints(ArrayList<Point> bestVMGUpPoints) {
        this.bestVMGUpPoints = bestVMGUpPoints;
    }


    public void setName (String name) {
        this.name = name;
    }

    /**
     * @param points
     * @uml.property  name="points"
     */
    public void setPolarPoint(ArrayList<Point> points) {
      this.points = points;
    }

    /**
     * @param trueWindAngleCount
     * @uml.property  name="trueWindAngleCount"
     */
    public void setTrueWindAngleCount(Integer trueWindAngleCount) {
        this.trueWindAngleCount = trueWindAngleCount;
    }


    /**
     * @param trueWindAngles
     * @uml.property  name="trueWindAngles"
     */
    public void setTrueWindAngles(ArrayList<Double> trueWindAngles) {
        this.trueWindAngles = trueWindAngles;
    }


    /**
     * @param trueWindSpeedCount
     * @uml.property  name="trueWindSpeedCount"
     */
    public void setTrueWindSpeedCount(Integer trueWindSpeedCount) {
        this.trueWindSpeedCount = trueWindSpeedCount;
    }


    /**
     * @param trueWindSpeeds
     * @uml.property  name="trueWindSpeeds"
     */
    public void setTrueWindSpeeds(ArrayList<Double> trueWindSpeeds) {
        this.trueWindSpeeds = trueWindSpeeds;
    }
	
}
