/*
 * Holds the full state of one routing step in public mutable fields: identifiers for path, loop
 * and sector, three coordinate pairs, wind, current, course and speed values, int flags, sail and
 * tack data, and wave values. A point is filled either by the long constructor or by reusing an
 * instance through setAll; both stamp timestamp with the current system time, while the two short
 * constructors leave it at 0. setAll does not write the wave values, is_crossed_sea, in_wake or
 * xing_segment, so a reused instance keeps their previous contents. The getters and setters mirror
 * the fields without checks, and toString renders most fields as one line of text.
 */
package com.valtarel.weather_routing;

public class RoutingPoint {
	/**
	 * path_id is set by every constructor except the no-arg one, which leaves it 0; loop_id stays
	 * 0 until setAll, the long constructor or setLoop_id writes it.
	 */
	public int path_id, loop_id;
	/**
	 * Kept as a long while loop_id is an int; setAll and the long constructor both take it as
	 * long.
	 */
	public long loop_timenr;
	public int sector_id;
	public int bearing_sector;
	/**
	 * Strings are stored by reference and may be null; toString wraps these two in single quotes
	 * but prints sail_name bare.
	 */
	public String path_id_path;
	public String bearing_path;
	/**
	 * Distances and bearings are kept exactly as passed, with no unit conversion or normalisation,
	 * so a bearing of 370 stays 370 rather than becoming 10.
	 */
	public double dist_from_start;
	public double bear_from_start;
	public double dist_to_finish;
	public double bear_to_finish;
	/**
	 * Three coordinate pairs exist: lat1/lng1 and lat2/lng2 here, lat3/lng3 further down; each is
	 * a plain double with no range check, so an out-of-range latitude is stored as given.
	 */
	public double lat1, lng1, lat2, lng2;
	/**
	 * Speeds, directions and angles for wind and current are raw doubles; nothing here wraps
	 * angles or rejects negative speeds.
	 */
	public double true_wind_speed;
	public double true_wind_direction;
	public double surface_wind_speed;
	public double surface_wind_direction;
	public double surface_wind_angle;
	public double apparent_wind_speed;
	public double apparent_wind_direction;
	public double apparent_wind_angle;
	public double current_speed;
	public double current_direction;
	public double course_over_ground;
	public double speed_over_ground;
	public double distance_over_ground;
	public double course_through_water;
	public double speed_through_water;
	public double distance_through_water;
	/**
	 * Flag-like values kept as int rather than boolean; nothing in this class restricts them to 0
	 * and 1, so callers decide what each number means.
	 */
	public int is_dist_from_start_max;
	public int is_dist_to_finish_min;
	public int is_best_path_for_sector, is_at_sea, is_xing;
	/**
	 * Both short constructors set these false and the long constructor leaves them at the default
	 * false, but setAll never touches them, so a reused instance keeps whatever they held before.
	 */
	public boolean in_wake;
	public boolean xing_segment;
	public double lat3, lng3;
	public double speed_over_ground3;
	public double course_over_ground3;
	public double distance_over_ground3;
	public double course_through_water3;
	public int is_motoring;
	public int leg_id;
	/**
	 * init_dist_to_finish and init_dist_to_finish3 are stored independently of dist_to_finish;
	 * nothing here keeps these values consistent with one another.
	 */
	public double init_dist_to_finish;
	public double rem_distance_to_route_end;
	public double init_dist_to_finish3;
	public int bearing_sector_to_finish;
	/**
	 * May be null; toString prints it without quotes, so a null shows as the text null.
	 */
	public String sail_name;
	public int tack;
	public int is_tack_penalty;
	public int is_tack_inside_penalty;
	public int is_sail_change_penalty;
	/**
	 * A double here; setIncr_time has both a double and a long overload, and both write this
	 * field.
	 */
	public double incr_time;
	/**
	 * Wall-clock milliseconds from System.currentTimeMillis(), written by setAll and the long
	 * constructor at the moment they run; the two short constructors leave it 0.
	 */
	public long timestamp;
	/**
	 * Only the long constructor and their own setters write these four; setAll leaves them
	 * unchanged, and the no-arg constructor relies on their default 0.
	 */
	public double htsgw,wvdir,wvper,swdir;
	/**
	 * False unless the long constructor or setIs_crossed_sea sets it.
	 */
	public boolean is_crossed_sea;

	/**
	 * Starts a point with just an id: path_id is set, the two boolean flags false and the four
	 * wave values 0, which match their defaults; every other field, timestamp included, stays at
	 * its Java default.
	 */
	public RoutingPoint(int path_id_) {
		super();
		in_wake=false;
		xing_segment = false;
		this.path_id = path_id_;
		htsgw = 0;
		wvdir = 0;
		wvper = 0;
		swdir = 0;
	}

	/**
	 * Leaves every field, path_id included, at its default; values appear only once setAll or the
	 * setters write them.
	 */
	public RoutingPoint() {
		super();
		in_wake=false;
		xing_segment = false;
	}

	/**
	 * Overwrites the same fields as the long constructor, in the same order, except htsgw, wvdir,
	 * wvper, swdir and is_crossed_sea, which keep their previous values; in_wake and xing_segment
	 * are not touched either. The arguments are positional and many adjacent ones share a type, so
	 * swapping two of them still compiles: passing lat2 where lat1 belongs simply stores the two
	 * points mirrored.
	 */
	public void setAll(int path_id_, int loop_id_, long loop_timenr_,
								 int sector_id_, int bearing_sector_, String path_id_path_, String bearing_path_,
								 double dist_from_start_, double bear_from_start_, double dist_to_finish_,
								 double bear_to_finish_, double lat1_, double lng1_, double lat2_, double lng2_,
								 double true_wind_speed_, double true_wind_direction_, double surface_wind_speed_,
								 double surface_wind_direction_, double surface_wind_angle_,
								 double apparent_wind_speed_, double apparent_wind_direction_, double apparent_wind_angle_,
								 double current_speed_, double current_direction_,
								 //model leg
								 double course_over_ground_, double speed_over_ground_, double distance_over_ground_,
								 double course_through_water_, double speed_through_water_,
								 double distance_through_water_,
								 //model info
								 int is_dist_from_start_max_, int is_dist_to_finish_min_,
								 int is_best_path_for_sector_, int is_at_sea_, int is_xing_,
								 //constant efficiency model
								 double lat3_, double lng3_,
								 double speed_over_ground3_, double course_over_ground3_, double distance_over_ground3_,
								 double course_through_water3_, int is_motoring_, int leg_id_, double init_dist_to_finish_,
								 double rem_distance_to_route_end_, double init_dist_to_finish3_, int bearing_sector_to_finish_,
								 String sail_name_, int tack_, int is_tack_penalty_, int is_tack_inside_penalty_, int is_sail_change_penalty_, double incr_time_){
		this.path_id=path_id_;
		this.loop_id=loop_id_;
		this.loop_timenr=loop_timenr_;
		this.sector_id = sector_id_;
		this.bearing_sector = bearing_sector_;
		this.path_id_path = path_id_path_;
		this.bearing_path = bearing_path_;
		this.dist_from_start = dist_from_start_;
		this.bear_from_start = bear_from_start_;
		this.dist_to_finish = dist_to_finish_;
		this.bear_to_finish = bear_to_finish_;
		this.lat1=lat1_;
		this.lng1=lng1_;
		this.lat2=lat2_;
		this.lng2=lng2_;
		this.true_wind_speed=true_wind_speed_;
		this.true_wind_direction=true_wind_direction_;
		this.surface_wind_speed=surface_wind_speed_;
		this.surface_wind_direction= surface_wind_direction_;
		this.surface_wind_angle = surface_wind_angle_;
		this.apparent_wind_speed=apparent_wind_speed_;
		this.apparent_wind_direction=apparent_wind_direction_;
		this.apparent_wind_angle =apparent_wind_angle_;
		this.current_speed=current_speed_;
		this.current_direction=current_direction_;
		//model leg
		this.course_over_ground=course_over_ground_;
		this.speed_over_ground=speed_over_ground_;
		this.distance_over_ground=distance_over_ground_;
		this.course_through_water = course_through_water_;
		this.speed_through_water=speed_through_water_;
		this.distance_through_water=distance_through_water_;
		//model info
		this.is_dist_from_start_max = is_dist_from_start_max_;
		this.is_dist_to_finish_min = is_dist_to_finish_min_;
		this.is_best_path_for_sector = is_best_path_for_sector_;
		this.is_at_sea = is_at_sea_;
		this.is_xing = is_xing_;
		//constant efficiency model
		this.lat3 = lat3_;
		this.lng3 = lng3_;
		this.speed_over_ground3=speed_over_ground3_;
		this.course_over_ground3=course_over_ground3_;
		this.distance_over_ground3=distance_over_ground3_;
		this.course_through_water3=course_through_water3_;
		this.is_motoring = is_motoring_;
		this.leg_id = leg_id_;
		this.init_dist_to_finish = init_dist_to_finish_;
		this.rem_distance_to_route_end = rem_distance_to_route_end_;
		this.init_dist_to_finish3 = init_dist_to_finish3_;
		this.bearing_sector_to_finish = bearing_sector_to_finish_;
		this.sail_name = sail_name_;
		this.tack = tack_;
		this.is_tack_penalty = is_tack_penalty_;
		this.is_tack_inside_penalty = is_tack_inside_penalty_;
		this.is_sail_change_penalty = is_sail_change_penalty_;
		this.incr_time = incr_time_;
		// Restamped on every call, so after reuse timestamp reflects the latest setAll rather than
		// when the object was created.
		this.timestamp = System.currentTimeMillis();
	}


	/**
	 * Performs the same assignments as setAll and then also sets the four wave values and
	 * is_crossed_sea; on a new object in_wake and xing_segment remain false. As with setAll,
	 * argument order must match the parameter list exactly, because neighbouring doubles and ints
	 * can be swapped without a compile error.
	 */
	public RoutingPoint(int path_id_, int loop_id_, long loop_timenr_,
						 int sector_id_, int bearing_sector_, String path_id_path_, String bearing_path_,
						 double dist_from_start_, double bear_from_start_, double dist_to_finish_,
						 double bear_to_finish_, double lat1_, double lng1_, double lat2_, double lng2_,
						 double true_wind_speed_, double true_wind_direction_, double surface_wind_speed_,
						 double surface_wind_direction_, double surface_wind_angle_,
						 double apparent_wind_speed_, double apparent_wind_direction_, double apparent_wind_angle_,
						 double current_speed_, double current_direction_,
						 //model leg
						 double course_over_ground_, double speed_over_ground_, double distance_over_ground_,
						 double course_through_water_, double speed_through_water_,
						 double distance_through_water_,
						 //model info
						 int is_dist_from_start_max_, int is_dist_to_finish_min_,
						 int is_best_path_for_sector_, int is_at_sea_, int is_xing_,
						 //constant efficiency model
						 double lat3_, double lng3_,
						 double speed_over_ground3_, double course_over_ground3_, double distance_over_ground3_,
						 double course_through_water3_, int is_motoring_, int leg_id_, double init_dist_to_finish_,
						 double rem_distance_to_route_end_, double init_dist_to_finish3_, int bearing_sector_to_finish_,
						 String sail_name_, int tack_, int is_tack_penalty_, int is_tack_inside_penalty_,
						 int is_sail_change_penalty_, double incr_time_,
						 double htsgw_, double wvdir_, double wvper_, double swdir_, boolean is_crossed_sea_){
		this.path_id=path_id_;
		this.loop_id=loop_id_;
		this.loop_timenr=loop_timenr_;
		this.sector_id = sector_id_;
		this.bearing_sector = bearing_sector_;
		this.path_id_path = path_id_path_;
		this.bearing_path = bearing_path_;
		this.dist_from_start = dist_from_start_;
		this.bear_from_start = bear_from_start_;
		this.dist_to_finish = dist_to_finish_;
		this.bear_to_finish = bear_to_finish_;
		this.lat1=lat1_;
		this.lng1=lng1_;
		this.lat2=lat2_;
		this.lng2=lng2_;
		this.true_wind_speed=true_wind_speed_;
		this.true_wind_direction=true_wind_direction_;
		this.surface_wind_speed=surface_wind_speed_;
		this.surface_wind_direction= surface_wind_direction_;
		this.surface_wind_angle = surface_wind_angle_;
		this.apparent_wind_speed=apparent_wind_speed_;
		this.apparent_wind_direction=apparent_wind_direction_;
		this.apparent_wind_angle =apparent_wind_angle_;
		this.current_speed=current_speed_;
		this.current_direction=current_direction_;
		//model leg
		this.course_over_ground=course_over_ground_;
		this.speed_over_ground=speed_over_ground_;
		this.distance_over_ground=distance_over_ground_;
		this.course_through_water = course_through_water_;
		this.speed_through_water=speed_through_water_;
		this.distance_through_water=distance_through_water_;
		//model info
		this.is_dist_from_start_max = is_dist_from_start_max_;
		this.is_dist_to_finish_min = is_dist_to_finish_min_;
		this.is_best_path_for_sector = is_best_path_for_sector_;
		this.is_at_sea = is_at_sea_;
		this.is_xing = is_xing_;
		//constant efficiency model
		this.lat3 = lat3_;
		this.lng3 = lng3_;
		this.speed_over_ground3=speed_over_ground3_;
		this.course_over_ground3=course_over_ground3_;
		this.distance_over_ground3=distance_over_ground3_;
		this.course_through_water3=course_through_water3_;
		this.is_motoring = is_motoring_;
		this.leg_id = leg_id_;
		this.init_dist_to_finish = init_dist_to_finish_;
		this.rem_distance_to_route_end = rem_distance_to_route_end_;
		this.init_dist_to_finish3 = init_dist_to_finish3_;
		this.bearing_sector_to_finish = bearing_sector_to_finish_;
		this.sail_name = sail_name_;
		this.tack = tack_;
		this.is_tack_penalty = is_tack_penalty_;
		this.is_tack_inside_penalty = is_tack_inside_penalty_;
		this.is_sail_change_penalty = is_sail_change_penalty_;
		this.incr_time = incr_time_;
		this.htsgw = htsgw_;
		this.wvdir = wvdir_;
		this.wvper = wvper_;
		this.swdir = swdir_;
		this.is_crossed_sea = is_crossed_sea_;
		// Stamped from the system clock as the constructor finishes; two points built within the
		// same millisecond get equal values, so timestamp alone cannot order them.
		this.timestamp = System.currentTimeMillis();
	}

	//************************* setters & getters **********************************
	public int getPath_id() {
		return path_id;
	}

	public void setPath_id(int path_id) {
		this.path_id = path_id;
	}

	public double getLat1() {
		return lat1;
	}

	public void setLat1(double lat1) {
		this.lat1 = lat1;
	}

	public double getLng1() {
		return lng1;
	}

	public void setLng1(double lng1) {
		this.lng1 = lng1;
	}

	public double getLat2() {
		return lat2;
	}

	public void setLat2(double lat2) {
		this.lat2 = lat2;
	}

	public double getLng2() {
		return lng2;
	}

	public void setLng2(double lng2) {
		this.lng2 = lng2;
	}

	public double getTrue_wind_speed() {
		return true_wind_speed;
	}

	public void setTrue_wind_speed(double true_wind_speed) {
		this.true_wind_speed = true_wind_speed;
	}

	public double getSurface_wind_speed() {
		return surface_wind_speed;
	}

	public void setSurface_wind_speed(double surface_wind_speed) {
		this.surface_wind_speed = surface_wind_speed;
	}

	public double getSurface_wind_angle() {
		return surface_wind_angle;
	}

	public void setSurface_wind_angle(double surface_wind_angle) {
		this.surface_wind_angle = surface_wind_angle;
	}

	public double getTrue_wind_direction() {
		return true_wind_direction;
	}

	public void setTrue_wind_direction(double true_wind_direction) {
		this.true_wind_direction = true_wind_direction;
	}

	public double getSurface_wind_direction() {
		return surface_wind_direction;
	}

	public void setSurface_wind_direction(double surface_wind_direction) {
		this.surface_wind_direction = surface_wind_direction;
	}

	public double getCurrent_speed() {
		return current_speed;
	}

	public void setCurrent_speed(double current_speed) {
		this.current_speed = current_speed;
	}

	public double getCurrent_direction() {
		return current_direction;
	}

	public void setCurrent_direction(double current_direction) {
		this.current_direction = current_direction;
	}

	public double getCourse_over_ground() {
		return course_over_ground;
	}

	public void setCourse_over_ground(double course_over_ground) {
		this.course_over_ground = course_over_ground;
	}

	public double getSpeed_through_water() {
		return speed_through_water;
	}

	public void setSpeed_through_water(double speed_through_water) {
		this.speed_through_water = speed_through_water;
	}

	public double getCourse_through_water() {
		return course_through_water;
	}

	public void setCourse_through_water(double course_through_water) {
		this.course_through_water = course_through_water;
	}

	public double getApparent_wind_speed() {
		return apparent_wind_speed;
	}

	public void setApparent_wind_speed(double apparent_wind_speed) {
		this.apparent_wind_speed = apparent_wind_speed;
	}

	public double getApparent_wind_angle() {
		return apparent_wind_angle;
	}

	public void setApparent_wind_angle(double apparent_wind_angle) {
		this.apparent_wind_angle = apparent_wind_angle;
	}

	public double getApparent_wind_direction() {
		return apparent_wind_direction;
	}

	public void setApparent_wind_direction(double apparent_wind_direction) {
		this.apparent_wind_direction = apparent_wind_direction;
	}

	public double getLat3() {
		return lat3;
	}

	public void setLat3(double lat3) {
		this.lat3 = lat3;
	}

	public double getLng3() {
		return lng3;
	}

	public void setLng3(double lng3) {
		this.lng3 = lng3;
	}

	public double getSpeed_over_ground3() {
		return speed_over_ground3;
	}

	public void setSpeed_over_ground3(double speed_over_ground3) {
		this.speed_over_ground3 = speed_over_ground3;
	}

	public double getCourse_over_ground3() {
		return course_over_ground3;
	}

	public void setCourse_over_ground3(double course_over_ground3) {
		this.course_over_ground3 = course_over_ground3;
	}

	public double getCourse_through_water3() {
		return course_through_water3;
	}

	public void setCourse_through_water3(double course_through_water3) {
		this.course_through_water3 = course_through_water3;
	}

	public int getIs_motoring() {
		return is_motoring;
	}

	public void setIs_motoring(int is_motoring) {
		this.is_motoring = is_motoring;
	}

	public int getIs_dist_from_start_max() {
		return is_dist_from_start_max;
	}

	public void setIs_dist_from_start_max(int is_dist_from_start_max) {
		this.is_dist_from_start_max = is_dist_from_start_max;
	}

	public int getIs_dist_to_finish_min() {
		return is_dist_to_finish_min;
	}

	public void setIs_dist_to_finish_min(int is_dist_to_finish_min) {
		this.is_dist_to_finish_min = is_dist_to_finish_min;
	}

	public double getSpeed_over_ground() {
		return speed_over_ground;
	}

	public void setSpeed_over_ground(double speed_over_ground) {
		this.speed_over_ground = speed_over_ground;
	}

	public double getDistance_over_ground() {
		return distance_over_ground;
	}

	public void setDistance_over_ground(double distance_over_ground) {
		this.distance_over_ground = distance_over_ground;
	}

	public double getDistance_through_water() {
		return distance_through_water;
	}

	public void setDistance_through_water(double distance_through_water) {
		this.distance_through_water = distance_through_water;
	}

	public double getDistance_over_ground3() {
		return distance_over_ground3;
	}

	public void setDistance_over_ground3(double distance_over_ground3) {
		this.distance_over_ground3 = distance_over_ground3;
	}

	public int getLeg_id() {
		return leg_id;
	}

	public void setLeg_id(int leg_id) {
		this.leg_id = leg_id;
	}

	public int getLoop_id() {
		return loop_id;
	}

	public void setLoop_id(int loop_id) {
		this.loop_id = loop_id;
	}

	public String getBearing_path() {
		return bearing_path;
	}

	public void setBearing_path(String bearing_path) {
		this.bearing_path = bearing_path;
	}

	public int getIs_best_path_for_sector() {
		return is_best_path_for_sector;
	}

	public void setIs_best_path_for_sector(int is_best_path_for_sector) {
		this.is_best_path_for_sector = is_best_path_for_sector;
	}

	public int getBearing_sector_to_finish() {
		return bearing_sector_to_finish;
	}

	public void setBearing_sector_to_finish(int bearing_sector_to_finish) {
		this.bearing_sector_to_finish = bearing_sector_to_finish;
	}

	public int getIs_at_sea() {
		return is_at_sea;
	}

	public void setIs_at_sea(int is_at_sea) {
		this.is_at_sea = is_at_sea;
	}

	public double getBear_to_finish() {
		return bear_to_finish;
	}

	public void setBear_to_finish(double bear_to_finish) {
		this.bear_to_finish = bear_to_finish;
	}

	public double getDist_to_finish() {
		return dist_to_finish;
	}

	public void setDist_to_finish(double dist_to_finish) {
		this.dist_to_finish = dist_to_finish;
	}

	public double getInit_dist_to_finish() {
		return init_dist_to_finish;
	}

	public void setInit_dist_to_finish(double init_dist_to_finish) {
		this.init_dist_to_finish = init_dist_to_finish;
	}

	public double getRem_distance_to_route_end() {
		return rem_distance_to_route_end;
	}

	public void setRem_distance_to_route_end(double rem_distance_to_route_end) {
		this.rem_distance_to_route_end = rem_distance_to_route_end;
	}

	public double getDist_from_start() {
		return dist_from_start;
	}

	public void setDist_from_start(double dist_from_start) {
		this.dist_from_start = dist_from_start;
	}

	public double getInit_dist_to_finish3() {
		return init_dist_to_finish3;
	}

	public void setInit_dist_to_finish3(double init_dist_to_finish3) {
		this.init_dist_to_finish3 = init_dist_to_finish3;
	}

	public String getPath_id_path() {
		return path_id_path;
	}

	public void setPath_id_path(String path_id_path) {
		this.path_id_path = path_id_path;
	}

	public double getBear_from_start() {
		return bear_from_start;
	}

	public void setBear_from_start(double bear_from_start) {
		this.bear_from_start = bear_from_start;
	}

	public int getBearing_sector() {
		return bearing_sector;
	}

	public void setBearing_sector(int bearing_sector) {
		this.bearing_sector = bearing_sector;
	}

	public String getSail_name() {
		return sail_name;
	}

	public void setSail_name(String sail_name) {
		this.sail_name = sail_name;
	}

	public int getIs_xing() {
		return is_xing;
	}

	public void setIs_xing(int is_xing) {
		this.is_xing = is_xing;
	}

	public int getTack() {
		return tack;
	}

	public void setTack(int tack) {
		this.tack = tack;
	}

	public int getIs_tack_penalty() {
		return is_tack_penalty;
	}

	public void setIs_tack_penalty(int is_tack_penalty) {
		this.is_tack_penalty = is_tack_penalty;
	}

	public int getIs_tack_inside_penalty() {
		return is_tack_inside_penalty;
	}

	public void setIs_tack_inside_penalty(int is_tack_inside_penalty) {
		this.is_tack_inside_penalty = is_tack_inside_penalty;
	}

	public int getIs_sail_change_penalty() {
		return is_sail_change_penalty;
	}

	public void setIs_sail_change_penalty(int is_sail_change_penalty) {
		this.is_sail_change_penalty = is_sail_change_penalty;
	}

	public int getSector_id() {
		return sector_id;
	}

	public void setSector_id(int sector_id) {
		this.sector_id = sector_id;
	}

	public long getLoop_timenr() {
		return loop_timenr;
	}

	public void setLoop_timenr(long loop_timenr) {
		this.loop_timenr = loop_timenr;
	}

	public double getIncr_time() {
		return incr_time;
	}

	/**
	 * Chosen only for float or double arguments; an int or long argument resolves to the long
	 * overload below.
	 */
	public void setIncr_time(double incr_time) {
		this.incr_time = incr_time;
	}

	public boolean isIn_wake() {
		return in_wake;
	}

	public void setIn_wake(boolean in_wake) {
		this.in_wake = in_wake;
	}

	public boolean isXing_segment() {
		return xing_segment;
	}

	public void setXing_segment(boolean xing_segment) {
		this.xing_segment = xing_segment;
	}

	/**
	 * Returns 0 for points built by the short constructors unless setAll or setTimestamp has run
	 * since; setTimestamp can overwrite the stamp with any value.
	 */
	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	/**
	 * Overload taking long: Java prefers it for int and long arguments because long is the more
	 * specific widening. The value is converted to double on assignment, e.g. 600 becomes 600.0,
	 * and a long above 2^53 may lose precision.
	 */
	public void setIncr_time(long time){this.incr_time = time;}
	public double getHtsgw() {
		return htsgw;
	}

	public void setHtsgw(double htsgw) {
		this.htsgw = htsgw;
	}

	public double getWvdir() {
		return wvdir;
	}

	public void setWvdir(double wvdir) {
		this.wvdir = wvdir;
	}

	public double getWvper() {
		return wvper;
	}

	public void setWvper(double wvper) {
		this.wvper = wvper;
	}

	public double getSwdir() {
		return swdir;
	}

	public void setSwdir(double swdir) {
		this.swdir = swdir;
	}

	/**
	 * Returns false unless the long constructor or setIs_crossed_sea set it.
	 */
	public boolean is_crossed_sea() {
		return is_crossed_sea;
	}

	public void setIs_crossed_sea(boolean is_crossed_sea) {
		this.is_crossed_sea = is_crossed_sea;
	}

	@Override
	public String toString() {
		// Lists the fields in the order setAll assigns them, from path_id to timestamp; htsgw,
		// wvdir, wvper, swdir, is_crossed_sea, in_wake and xing_segment do not appear, and null
		// strings render as the text null.
		return "RoutingPoint{" +
				"path_id=" + path_id +
				", loop_id=" + loop_id +
				", loop_timenr=" + loop_timenr +
				", sector_id=" + sector_id +
				", bearing_sector=" + bearing_sector +
				", path_id_path='" + path_id_path + '\'' +
				", bearing_path='" + bearing_path + '\'' +
				", dist_from_start=" + dist_from_start +
				", bear_from_start=" + bear_from_start +
				", dist_to_finish=" + dist_to_finish +
				", bear_to_finish=" + bear_to_finish +
				", lat1=" + lat1 +
				", lng1=" + lng1 +
				", lat2=" + lat2 +
				", lng2=" + lng2 +
				", true_wind_speed=" + true_wind_speed +
				", true_wind_direction=" + true_wind_direction +
				", surface_wind_speed=" + surface_wind_speed +
				", surface_wind_direction=" + surface_wind_direction +
				", surface_wind_angle=" + surface_wind_angle +
				", apparent_wind_speed=" + apparent_wind_speed +
				", apparent_wind_direction=" + apparent_wind_direction +
				", apparent_wind_angle=" + apparent_wind_angle +
				", current_speed=" + current_speed +
				", current_direction=" + current_direction +
				", course_over_ground=" + course_over_ground +
				", speed_over_ground=" + speed_over_ground +
				", distance_over_ground=" + distance_over_ground +
				", course_through_water=" + course_through_water +
				", speed_through_water=" + speed_through_water +
				", distance_through_water=" + distance_through_water +
				", is_dist_from_start_max=" + is_dist_from_start_max +
				", is_dist_to_finish_min=" + is_dist_to_finish_min +
				", is_best_path_for_sector=" + is_best_path_for_sector +
				", is_at_sea=" + is_at_sea +
				", is_xing=" + is_xing +
				", lat3=" + lat3 +
				", lng3=" + lng3 +
				", speed_over_ground3=" + speed_over_ground3 +
				", course_over_ground3=" + course_over_ground3 +
				", distance_over_ground3=" + distance_over_ground3 +
				", course_through_water3=" + course_through_water3 +
				", is_motoring=" + is_motoring +
				", leg_id=" + leg_id +
				", init_dist_to_finish=" + init_dist_to_finish +
				", rem_distance_to_route_end=" + rem_distance_to_route_end +
				", init_dist_to_finish3=" + init_dist_to_finish3 +
				", bearing_sector_to_finish=" + bearing_sector_to_finish +
				", sail_name=" + sail_name +
				", tack=" + tack +
				", is_tack_penalty=" + is_tack_penalty +
				", is_tack_inside_penalty=" + is_tack_inside_penalty +
				", is_sail_change_penalty=" + is_sail_change_penalty +
				", incr_time=" + incr_time +
				", timestamp=" + timestamp +
				'}';
	}
}
