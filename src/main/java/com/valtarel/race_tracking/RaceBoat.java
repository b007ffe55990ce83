package com.valtarel.race_tracking;

import com.valtarel.paid.GeoMath;

import java.util.ArrayList;

/**
 * Race Boat class
 */
public class RaceBoat {
	public int id;						// id in boat table in Race object
	public int raceId; 				// race id in Race object
	public long created, modified;
	/**
	 * Raw list of BoatPosition, null until setBoatPositions. Every position method below calls
	 * size() on it and throws NullPointerException while it is null. They search from the end,
	 * treating the last element as the newest.
	 */
	public ArrayList boatPositions;	// position track of the boat
	
	public String name;
	public String skipper;
	public String boatClass;
	public int hullCount;
	public double length, width;
	public String polar;
	public int boatIdInRace; 
	public double rating;
	public boolean display;
	public String displayColor;
	public String freeText1,freeText2,freeText3;
	
	
	
	public int rankingGross;
	public int 		rankingGrossClass;
	public int 		rankingNet;
	public int 		rankingNetClass;
	public long 		arrivalDatetime;
	public boolean arrived; 
	public boolean retired;	
	public double 	distToFinishAdjusted;
	public double 	estimatedCorrectedSailingTime;
	
	
	
	/**
	 * @return the created
	 */
	public long getCreated() {
		return created;
	}
	/**
	 * @param created the created to set
	 */
	public void setCreated(long created) {
		this.created = created;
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
	 * @return the modified
	 */
	public long getModified() {
		return modified;
	}
	/**
	 * @param modified the modified to set
	 */
	public void setModified(long modified) {
		this.modified = modified;
	}
	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}
	/**
	 * @param name the name to set
	 */
	public void setName(String name) {
		this.name = name;
	}
	/**
	 * @return the positions
	 */
	public ArrayList<BoatPosition> getBoatPositions() {
		return boatPositions;
	}
	/**
	 * @param boatPositions the positions to set
	 */
	public void setBoatPositions(ArrayList<BoatPosition> boatPositions) {
		this.boatPositions = boatPositions;
	}
	


	/**
	 * @return the skipper
	 */
	public String getSkipper() {
		return skipper;
	}
	/**
	 * @param skipper the skipper to set
	 */
	public void setSkipper(String skipper) {
		this.skipper = skipper;
	}

	/**
	 * @return the boat_class
	 */
	public String getBoat_class() {
		return boatClass;
	}
	/**
	 * @param boatClass the boat_class to set
	 */
	public void setBoat_class(String boatClass) {
		this.boatClass = boatClass;
	}
	/**
	 * @return the hull_count
	 */
	public int getHull_count() {
		return hullCount;
	}
	/**
	 * @param hullCount the hull_count to set
	 */
	public void setHull_count(int hullCount) {
		this.hullCount = hullCount;
	}
	/**
	 * @return the length
	 */
	public double getLength() {
		return length;
	}
	/**
	 * @param length the length to set
	 */
	public void setLength(double length) {
		this.length = length;
	}

	/**
	 * @return the width
	 */
	public double getWidth() {
		return width;
	}
	/**
	 * @param width the width to set
	 */
	public void setWidth(double width) {
		this.width = width;
	}
	/**
	 * @return the polar
	 */
	public String getPolar() {
		return polar;
	}
	/**
	 * @param polar the polar to set
	 */
	public void setPolar(String polar) {
		this.polar = polar;
	}
	/**
	 * @return the boat_id_in_race
	 */
	public int getBoat_id_in_race() {
		return boatIdInRace;
	}
	/**
	 * @param boatIdInRace the boat_id_in_race to set
	 */
	public void setBoat_id_in_race(int boatIdInRace) {
		this.boatIdInRace = boatIdInRace;
	}
	/**
	 * @param raceId the race id to set
	 */
	public void setRace_id(int raceId) {
		this.raceId = raceId;
	}



	/**
	 * @return the rating, or 1 if not positive
	 */
	public double getRating() {
		// Zero or negative ratings are read as 1, so callers never get 0 or a negative value.
		if (rating > 0)
			return rating;
		else
			return 1;
	}
	/**
	 * @param rating to set
	 */
	public void setRating(double rating) {
		this.rating = rating;
	}

	/**
	 * @return the rankingGross
	 */
	public int getRanking_gross() {
		return rankingGross;
	}
	/**
	 * @param rankingGross the ranking_gross to set
	 */
	public void setRanking_gross(int rankingGross) {
		this.rankingGross = rankingGross;
	}
	/**
	 * @return the rankingGrossClass
	 */
	public int getRanking_gross_class() {
		return rankingGrossClass;
	}
	/**
	 * @param rankingGrossClass the ranking_gross_class to set
	 */
	public void setRanking_gross_class(int rankingGrossClass) {
		this.rankingGrossClass = rankingGrossClass;
	}
	/**
	 * @return the rankingNet
	 */
	public int getRanking_net() {
		return rankingNet;
	}
	/**
	 * @param rankingNet the ranking_net to set
	 */
	public void setRanking_net(int rankingNet) {
		this.rankingNet = rankingNet;
	}
	/**
	 * @return the rankingNetClass
	 */
	public int getRanking_net_class() {
		return rankingNetClass;
	}
	/**
	 * @param rankingNetClass the ranking_net_class to set
	 */
	public void setRanking_net_class(int rankingNetClass) {
		this.rankingNetClass = rankingNetClass;
	}
	/**
	 * @return the arrivalDatetime
	 */
	public long getArrival_datetime() {
		return arrivalDatetime;
	}
	/**
	 * @param arrivalDatetime the arrival_datetime to set
	 */
	public void setArrival_datetime(long arrivalDatetime) {
		this.arrivalDatetime = arrivalDatetime;
	}
	/**
	 * @return the arrived
	 */
	public boolean isArrived() {
		return arrived;
	}
	/**
	 * @param arrived the arrived to set
	 */
	public void setArrived(boolean arrived) {
		this.arrived = arrived;
	}
	/**
	 * @return the retired
	 */
	public boolean isRetired() {
		return retired;
	}
	/**
	 * @param retired the retired to set
	 */
	public void setRetired(boolean retired) {
		this.retired = retired;
	}
	/**
	 * @return the distToFinishAdjusted
	 */
	public double getDist_to_finish_adjusted() {
		return distToFinishAdjusted;
	}
	/**
	 * @param distToFinishAdjusted the dist_to_finish_adjusted to set
	 */
	public void setDist_to_finish_adjusted(double distToFinishAdjusted) {
		this.distToFinishAdjusted = distToFinishAdjusted;
	}
	/**
	 * @return the estimatedCorrectedSailingTime
	 */
	public double getEstimated_corrected_sailing_time() {
		return estimatedCorrectedSailingTime;
	}
	/**
	 * @param estimatedCorrectedSailingTime the estimated_corrected_sailing_time to set
	 */
	public void setEstimated_corrected_sailing_time(double estimatedCorrectedSailingTime) {
		this.estimatedCorrectedSailingTime = estimatedCorrectedSailingTime;
	}
	/**
	 * @return the display boolean
	 */
	public boolean isDisplay() {
		return display;
	}
	
	/**
	 * return the index of the latest position in the track of the boat within the tolerance of the given time
	 * @param time in milliseconds
	 * @param toleranceMilli maximum distance in milliseconds between the position time and the given time
	 * @return the index of the position, or -1 if none
	 */
	public int getIdPositionForTimeOffsetMilli(long time, long toleranceMilli) {

		long delta;
		int i = boatPositions.size() - 1;

		if (i >= 0) {
			BoatPosition p1;

			while (i >= 0) {
				p1 = (BoatPosition) boatPositions.get(i);
				// The absolute difference is used, so positions before or after the given time
				// both count.
				delta = Math.abs(p1.getPosition_time() - time);
				// The test is strictly less than: with a tolerance of 60000, a position exactly
				// 60000 ms away is not a match.
				if (delta < toleranceMilli) {
					return i;
				} else
					i--;
			}
		} else {
			return -1;
		}
		// Reached only when nothing matched, with i counted down to -1.
		return i;
	}
	
	/**
	 * return position timeMilli (time) of the latest position in the track of the boat within the tolerance of the given time.
	 * The first position is returned if no later one matches.
	 * @param time in milliseconds
	 * @param toleranceMilli maximum distance in milliseconds between the position time and the given time
	 * @return the position time, or 0 if the track has less than two positions
	 */
	public long getTimeMilliForTimeOffsetMilli(long time, long toleranceMilli) {

		long delta;
		int i = boatPositions.size() - 1;

		// A track with a single position gives 0 here, not that position's time.
		if (i > 0) {
			BoatPosition p;

			// Index 0 is never compared. It is the fallback returned at the end, even when it lies
			// outside the tolerance.
			while (i > 0) {
				p = (BoatPosition) boatPositions.get(i);
				delta = Math.abs(p.getPosition_time() - time);
				if (delta < toleranceMilli) {
					return ((BoatPosition) boatPositions.get(i)).getPosition_time();
				} else
					i--;
			}
		} else {
			return 0;
		}
		return ((BoatPosition) boatPositions.get(i)).getPosition_time();
	}
	
	
	
	/**
	 * return position timeMilli (time) of track of the boat (last one), or 0 if none.
	 */
	public long getCurrentPositionTimeMilli() {

		
		int i = boatPositions.size() - 1;
		// An empty track returns 0, which callers cannot tell apart from a time of 0.
		if (i >= 0) {
			BoatPosition p = (BoatPosition) boatPositions.get(i);
			return p.getPosition_time();
		} else {
			return 0;
		}
	}
	/**
	 * return latitude of track of the boat (last one), or 0 if none.
	 */
	public double getCurrentLatitude() {

		
		int i = boatPositions.size() - 1;
		// 0 for an empty track is also a valid latitude, so check the list size when that matters.
		if (i >= 0) {
			BoatPosition p = (BoatPosition) boatPositions.get(i);
			return p.getLatitude();
		} else {
			return 0;
		}
	}
	/**
	 * return longitude of track of the boat (last one), or 0 if none.
	 */
	public double getCurrentLongitude() {

		
		int i = boatPositions.size() - 1;
		if (i >= 0) {
			BoatPosition p = (BoatPosition) boatPositions.get(i);
			return p.getLongitude();
		} else {
			return 0;
		}
	}
	
	/**
	 * return the bearing between the last two positions of the track, or 0 if less than two positions.
	 */
	public float getCurrentCOG()
	  {
		float cog = 0;
		
		int lastIndex = boatPositions.size() - 1;
		if (lastIndex > 0) {
			BoatPosition p1, p2;
			
			// Runs from the second-to-last position to the last one, giving the course of the
			// latest leg.
			p1 = (BoatPosition) boatPositions.get(lastIndex - 1);
			p2 = (BoatPosition) boatPositions.get(lastIndex);
			
			return (float) GeoMath.bearing(p1.getLatitude(),p1.getLongitude(),p2.getLatitude(),p2.getLongitude());
		}
		
		return cog;
	  }

	
	/**
	 * return the speed between the last two positions of the track (distance per hour), or 0 if not available.
	 */
	public double getCurrentSOG()
    {
		double sog=0;
      
		int lastIndex = boatPositions.size() - 1;
		if (lastIndex > 0) {
			double dist = 0;
			BoatPosition p1, p2;
			
			p1 = (BoatPosition) boatPositions.get(lastIndex - 1);
			p2 = (BoatPosition) boatPositions.get(lastIndex);
			
			dist = GeoMath.distance(p1.getLatitude(),p1.getLongitude(),p2.getLatitude(),p2.getLongitude());
			// Stored as a double so the division below is not truncated. For example, 3 distance
			// units over 1,800,000 ms gives 3 / 0.5 = 6 per hour.
			double deltaMilli =  p2.getPosition_time()-p1.getPosition_time();
			// Equal or out-of-order times leave the speed at 0 instead of dividing by zero or
			// going negative.
			if (deltaMilli>0)
			{
				sog= dist/(deltaMilli/3600000);
			}
		}
		
		return sog;
    }

	/**
	 * @return the freeText1
	 */
	public String getFree_text_1() {
		return freeText1;
	}

	/**
	 * @param freeText1 the freeText1 to set
	 */
	public void setFree_text_1(String freeText1) {
		this.freeText1 = freeText1;
	}

	/**
	 * @return the freeText2
	 */
	public String getFree_text_2() {
		return freeText2;
	}

	/**
	 * @param freeText2 the freeText2 to set
	 */
	public void setFree_text_2(String freeText2) {
		this.freeText2 = freeText2;
	}

	/**
	 * @return the freeText3
	 */
	public String getFree_text_3() {
		return freeText3;
	}

	/**
	 * @param freeText3 the freeText3 to set
	 */
	public void setFree_text_3(String freeText3) {
		this.freeText3 = freeText3;
	}

	/**
	 * @param display "N" hides the boat, any other value shows it
	 */
	public void setDisplay(String display) {
		// Only "N", in any letter case, hides the boat; a null argument throws
		// NullPointerException.
		if (display.equalsIgnoreCase("N")) {
			this.display = false;
			}
		else {this.display = true;
		}
		
	}

	/**
	 * @return the displayColor
	 */
	public String getDisplay_color() {
		return displayColor;
	}

	/**
	 * @param displayColor the displayColor to set
	 */
	public void setDisplay_color(String displayColor) {
		this.displayColor = displayColor;
	}

	/**
	 * Boat in race
	 */
	public RaceBoat()
	{
	
	}

	/**
	 * Sets only the id in race; all other fields keep Java defaults, and boatPositions stays null.
	 */
	public RaceBoat(int boatInRaceId)
	{
		this.boatIdInRace  = boatInRaceId; 
	}


	/**
	 * @param display the display to set
	 */
	public void setDisplay(boolean display) {
		this.display = display;
	}
}
