/*
 * Holds one navigation log sample: a time, a position, the navigation values in the double fields,
 * and optional identity strings and flags. The full constructor fills everything. The
 * navigation-only constructor leaves the strings null and the three flags false. Most double
 * getters return boxed Double, and the flag accessors use boxed Boolean over primitive fields.
 * Reads therefore autobox, and writes unbox.
 */
package com.valtarel.navygatio;

//log record for GTS
public class GTSLogRecord {
	public long timeMilli;
	/**
	 * All of these default to 0.0 when unset. The class applies no unit, range or angle
	 * normalization to them.
	 */
	public double lat, lon, cog, sog, hdg, stw, aws, awa, tws, twa, twd, stwTarget, stwEfficiency, vmg, vmgTarget, vmgTargetAngle, vmgTargetEfficiency;
	public String boat_id;
	public String event_id;
	public String source;
	public String boat_type;
	public String group_id;
	/**
	 * Primitive flags. Their Boolean setters unbox the argument, so passing null throws
	 * NullPointerException.
	 */
	public boolean is_valid;
	public boolean is_public ;
	public boolean is_computed;

	//Constructor with all values
	public GTSLogRecord(long timeMilli, double lat, double lon, String boat_id, String event_id, String source, String boat_type, String group_id, boolean is_valid,
						boolean is_public, boolean is_computed, double COG, double SOG, double HDG, double STW, double AWS, double AWA, double TWS, double TWA, double TWD,
						double STW_Target, double STW_efficiency, double VMG, double VMG_target, double VMG_target_angle, double VMG_efficiency) {

		// The parameter order differs from the field order: identity and flags come before COG,
		// and VMG_efficiency is stored in vmgTargetEfficiency.
		this.timeMilli = timeMilli;
		this.lat = lat;
		this.lon = lon;
		this.boat_id = boat_id;
		this.event_id = event_id;
		this.source = source;
		this.boat_type = boat_type;
		this.group_id = group_id;
		this.is_valid = is_valid;
		this.is_public = is_public;
		this.is_computed = is_computed;
		this.cog = COG;
		this.sog = SOG;
		this.hdg = HDG;
		this.stw = STW;
		this.aws = AWS;
		this.awa = AWA;
		this.tws = TWS;
		this.twa = TWA;
		this.twd = TWD;
		this.stwTarget = STW_Target;
		this.stwEfficiency = STW_efficiency;
		this.vmg = VMG;
		this.vmgTarget = VMG_target;
		this.vmgTargetAngle = VMG_target_angle;
		this.vmgTargetEfficiency = VMG_efficiency;


	}

	//Constructor with the navigation values only
	public GTSLogRecord(long timeMilli, double lat, double lon, double COG, double SOG, double HDG, double STW, double AWS, double AWA, double TWS, double TWA, double TWD,
                        double STW_Target, double STW_efficiency, double VMG, double VMG_target, double VMG_target_angle, double VMG_efficiency) {
		// boat_id, event_id, source, boat_type and group_id stay null, and is_valid, is_public and
		// is_computed stay false. toString then prints null and false for them.
		this.timeMilli = timeMilli;
		this.lat = lat;
		this.lon = lon;
		this.cog = COG;
		this.sog = SOG;
		this.hdg = HDG;
		this.stw = STW;
		this.aws = AWS;
		this.awa = AWA;
		this.tws = TWS;
		this.twa = TWA;
		this.twd = TWD;
		this.stwTarget = STW_Target;
		this.stwEfficiency = STW_efficiency;
		this.vmg = VMG;
		this.vmgTarget = VMG_target;
		this.vmgTargetAngle = VMG_target_angle;
		this.vmgTargetEfficiency = VMG_efficiency;
	}

	/**
	 * Returns a Double boxed from the primitive field, so the result is never null.
	 */
	public Double getAWA() {
		return awa;
	}

	public void setAWA(double AWA) {
		this.awa = AWA;
	}

	public Double getAWS() {
		return aws;
	}

	public void setAWS(double AWS) {
		this.aws = AWS;
	}


	public String getBoat_id() {
		return boat_id;
	}

	public void setBoat_id(String boat_id) {
		this.boat_id = boat_id;
	}

	public String getBoat_type() {
		return boat_type;
	}

	public void setBoat_type(String boat_type) {
		this.boat_type = boat_type;
	}

	public Double getCOG() {
		return cog;
	}

	public void setCOG(double COG) {
		this.cog= COG;
	}

	public String getEvent_id() {
		return event_id;
	}

	public void setEvent_id(String event_id) {
		this.event_id = event_id;
	}

	public String getGroup_id() {
		return group_id;
	}

	public void setGroup_id(String group_id) {
		this.group_id = group_id;
	}

	public Double getHDG() {
		return hdg;
	}

	public void setHDG(double HDG) {
		this.hdg = HDG;
	}

	public Boolean getIs_computed() {
		return is_computed;
	}

	/**
	 * Unboxes its argument. A null Boolean throws NullPointerException here, and likewise in the
	 * other two flag setters.
	 */
	public void setIs_computed(Boolean is_computed) {
		this.is_computed = is_computed;
	}

	public Boolean getIs_public() {
		return is_public;
	}

	public void setIs_public(Boolean is_public) {
		this.is_public = is_public;
	}

	public Boolean getIs_valid() {
		return is_valid;
	}

	public void setIs_valid(Boolean is_valid) {
		this.is_valid = is_valid;
	}

	public Double getLAT() {
		return lat;
	}

	public void setLAT(double LAT) {
		this.lat = LAT;
	}

	public Double getLON() {
		return lon;
	}

	public void setLON(double LON) {
		this.lon = LON;
	}

	public Double getSOG() {
		return sog;
	}

	public void setSOG(double SOG) {
		this.sog = SOG;
	}

	public Double getSTW() {
		return stw;
	}

	public void setSTW(double STW) {
		this.stw = STW;
	}

	/**
	 * The efficiency, target and VMG accessors return primitive double, unlike the boxed getters
	 * for the other values.
	 */
	public double getSTW_Efficiency() {
		return stwEfficiency;
	}

	public void setSTW_Efficiency(double STW_Efficiency) {
		this.stwEfficiency = STW_Efficiency;
	}

	public double getSTW_Target() {
		return stwTarget;
	}

	public void setSTW_Target(double STW_Target) {
		this.stwTarget = STW_Target;
	}

	public String getSource() {
		return source;
	}

	public void setSource(String source) {
		this.source = source;
	}

	public Double getTWA() {
		return twa;
	}

	public void setTWA(double TWA) {
		this.twa = TWA;
	}

	public Double getTWD() {
		return  twd ;
	}

	public void setTWD(double TWD) {
		this.twd = TWD;
	}

	public Double getTWS() {
		return tws ;
	}

	public void setTWS(double TWS) {
		this.tws = TWS;
	}

	public long getTimeMilli() {
		return timeMilli;
	}

	public void setTimeMilli(long timeMilli) {
		this.timeMilli = timeMilli;
	}

	public double getVMG() {
		return vmg;
	}

	public void setVMG(double VMG) {
		this.vmg = VMG;
	}

	public double getVMG_Target() {
		return vmgTarget;
	}

	public void setVMG_Target(double VMG_target) {
		this.vmgTarget =  VMG_target;
	}

	/**
	 * Reads and writes vmgTargetEfficiency, the field both constructors fill from their
	 * VMG_efficiency argument.
	 */
	public double getVMG_Target_Efficiency() {
		return vmgTargetEfficiency;
	}

	public void setVMG_Target_Efficiency(double VMG_Efficiency) {
		this.vmgTargetEfficiency =  VMG_Efficiency;
	}

	/**
	 * Spelled with a lower-case "target", unlike getVMG_Target. Callers must match this spelling
	 * exactly.
	 */
	public double getVMG_target_Angle() {
		return vmgTargetAngle;
	}

	public void setVMG_target_Angle(double VMG_target_Angle) {
		this.vmgTargetAngle =  VMG_target_Angle;
	}



	@Override
	public String toString() {
		// Lists identity and flags before the position and the navigation values. The labels are
		// upper-case names, not the field names.
		return "GTSLogRecord{" +
				"timeMilli=" + timeMilli +
				", boat_id='" + boat_id + '\'' +
				", event_id='" + event_id + '\'' +
				", source='" + source + '\'' +
				", boat_type='" + boat_type + '\'' +
				", group_id='" + group_id + '\'' +
				", is_valid=" + is_valid +
				", is_public=" + is_public +
				", is_computed=" + is_computed +
				", LAT=" + lat +
				", LON=" +lon+
				", COG=" + cog +
				", SOG=" +sog+
				", HDG=" +hdg+
				", STW=" +stw+
				", AWS=" +aws+
		        ", AWA=" +awa+
				", TWS=" +tws+
				", TWA=" +twa+
				", TWD=" +twd+
				", STW_Target=" +stwTarget+
				", STW_Efficiency=" +stwEfficiency+
				", VMG=" +vmg+
				", VMG_Target=" +vmgTarget+
				", VMG_target_Angle=" +vmgTargetAngle+
				", VMG_Target_Efficiency=" +vmgTargetEfficiency+
				'}';
	}
}
