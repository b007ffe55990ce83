package com.valtarel.race_tracking;

import com.valtarel.paid.Route;

import java.util.ArrayList;

/* Race 2 Track Class
 */
public class Race2Track {

	public int id;														// id in race table
	public long created, modified;
	/**
	 * Raw list that getRaceBoats hands out as ArrayList<RaceBoat> unchecked, so a wrong element
	 * type fails only when read. It stays null until setRaceBoats is called.
	 */
	public ArrayList raceBoats;										// list of boats in the race object

	public String name;												// name of the race
	public Route raceCourse;											// race course route
	public long startTime;  											// start timestamp
	public String startPoint;											// start point
	public String rankingPoint;										// ranking point for the race
	/**
	 * Ranking is not calculated while this is null; CalcRanking checks it before building a
	 * Ranking.
	 */
	public String raceCourseFileName;

	public String racingClass;
	public String positionFileType;
	public String positionHeader;
	public String positionDateFormat;
	/**
	 * Plain int, so 0 when never set.
	 */
	public int referenceBoatIdInRace;

	/**
	 * Only the id is set here; strings, the course and the boat list stay null, and numbers stay
	 * 0, until their setters run.
	 */
	public Race2Track(int id) {
		super();
		this.id = id;
	}

	/**
	 * @return the race_boats
	 */
	public ArrayList<RaceBoat> getRaceBoats() {
		// Returns the stored list itself, so changes made through it change the race.
		return raceBoats;
	}

	public String getRace_course_file_name() {
		return raceCourseFileName;
	}

	/**
	 * @param raceCourseFileName The race course file name to set
	 */
	public void setRace_course_file_name(String raceCourseFileName) {
		this.raceCourseFileName = raceCourseFileName;
	}

	/**
	 * @return the raceCourse
	 */
	public Route getRace_course() {
		return raceCourse;
	}

	/**
	 * @param raceCourse The raceCourse to set
	 */
	public void setRace_course(Route raceCourse) {
		this.raceCourse = raceCourse;
	}

	/**
	 * @param raceBoats The race_boats to set
	 */
	public void setRaceBoats(ArrayList<RaceBoat> raceBoats) {
		this.raceBoats = raceBoats;
	}

	/**
	 * @return the created
	 */
	public long getCreated() {
		return created;
	}

	/**
	 * @return the id
	 */
	public int getId() {
		return id;
	}

	/**
	 * @return the modified
	 */
	public long getModified() {
		return modified;
	}

	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * @return the position_date_format
	 */
	public String getPosition_date_format() {
		return positionDateFormat;
	}

	/**
	 * @return the position_file_type
	 */
	public String getPosition_file_type() {
		return positionFileType;
	}

	/**
	 * @return the position_header
	 */
	public String getPosition_header() {
		return positionHeader;
	}

	/**
	 * @return the racing_class
	 */
	public String getRacing_class() {
		return racingClass;
	}

	/**
	 * @return the ranking_point
	 */
	public String getRanking_point() {
		return rankingPoint;
	}

	/**
	 * @return the reference_boat_id_in_race
	 */
	public int getReference_boat_id_in_race() {
		return referenceBoatIdInRace;
	}

	/**
	 * @return the start_point
	 */
	public String getStart_point() {
		return startPoint;
	}

	/**
	 * @return the start_time
	 */
	public long getStart_time() {
		return startTime;
	}

	/**
	 * @param created the created to set
	 */
	public void setCreated(long created) {
		this.created = created;
	}

	/**
	 * @param id the id to set
	 */
	public void setId(int id) {
		this.id = id;
	}

	/**
	 * @param modified the modified to set
	 */
	public void setModified(long modified) {
		this.modified = modified;
	}

	/**
	 * @param name the name to set
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * @param positionDateFormat the position_date_format to set
	 */
	public void setPosition_date_format(String positionDateFormat) {
		this.positionDateFormat = positionDateFormat;
	}

	/**
	 * @param positionFileType the position_file_type to set
	 */
	public void setPosition_file_type(String positionFileType) {
		this.positionFileType = positionFileType;
	}

	/**
	 * @param positionHeader the position_header to set
	 */
	public void setPosition_header(String positionHeader) {
		this.positionHeader = positionHeader;
	}

	/**
	 * @param racingClass the racing_class to set
	 */
	public void setRacing_class(String racingClass) {
		this.racingClass = racingClass;
	}

	/**
	 * @param rankingPoint the ranking_point to set
	 */
	public void setRanking_point(String rankingPoint) {
		this.rankingPoint = rankingPoint;
	}

	/**
	 * @param referenceBoatIdInRace the reference_boat_id_in_race to set
	 */
	public void setReference_boat_id_in_race(int referenceBoatIdInRace) {
		this.referenceBoatIdInRace = referenceBoatIdInRace;
	}

	/**
	 * @param startPoint the start_point to set
	 */
	public void setStart_point(String startPoint) {
		this.startPoint = startPoint;
	}

	/**
	 * @param startTime the start_time to set
	 */
	public void setStart_time(long startTime) {
		this.startTime = startTime;
	}
}
