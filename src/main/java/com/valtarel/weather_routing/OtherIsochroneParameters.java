package com.valtarel.weather_routing;

import com.valtarel.paid.Route;
import com.valtarel.polar.Boat;
import com.valtarel.weather_routing.util.RoutingGrib;

import net.sourceforge.jgrib.GribRecord;

/**
 * Mutable holder for the inputs of one isochrone calculation. Every field is public and every
 * accessor only reads or writes a field, with no validation. Several accessor names differ from
 * the field names (getI for iterationCount, getpLeg for legIndex, getmTWD for twd, getOrtho_bear
 * for orthoBear, a _2 suffix for the "2" fields), so search by both.
 */
public class OtherIsochroneParameters 
{
	// Holds the parameters used to calculate an isochrone
	/** The routing grib files**/
	public RoutingGrib routingGrib;
	public RoutingRun routingRun;
	/** The leg index **/
	public int legIndex;
	/** The route being routed **/
	public Route route;
	/** The remaining distance to the end of the route **/
	public double remDistanceToRouteEnd;
	public int iterationCount;
	/** The bearing sectors **/
	public int[] bearingSectors;
	
	/** Loop time in ms **/
	public long loopTimeMilli;
	/** The  time increment for this isochrone **/
	public int incrTime;
	/** Last time increment (ms) **/
	public Long lastIncrTimeMilli;
	/**
	 * Primitive, so unlike the current GRIB times these default to 0 rather than null.
	 */
	public long prevGribTime;
	public long nextGribTime;
	/** The previous model GRIB record for wind east/west (U) **/
	public GribRecord prevRecUGRD;
	/** The previous model GRIB record for wind north/south (V) **/
	public GribRecord prevRecVGRD;
	/** The next model GRIB record for wind east/west (U) **/
	public GribRecord nextRecUGRD;
	/** The next model GRIB record for wind north/south (V) **/
	public GribRecord nextRecVGRD;
	/**
	 * Second set of wind times and records; their accessors use a _2 suffix, e.g.
	 * getPrevGribTime_2 and getNextRecUGRD_2.
	 */
	public long prevGribTime2;
	public long nextGribTime2;
	/** The previous model GRIB record for wind east/west (U) **/
	public GribRecord prevRecUGRD2;
	/** The previous model GRIB record for wind north/south (V) **/
	public GribRecord prevRecVGRD2;
	/** The next model GRIB record for wind east/west (U) **/
	public GribRecord nextRecUGRD2;
	/** The next model GRIB record for wind north/south (V) **/
	public GribRecord nextRecVGRD2;
	
	/** The GRIB time for the PREVIOUS model U/V  current files **/
	public Long prevCurrentGribTime;
	/** The GRIB time for the next model U/V current files **/
	public Long nextCurrentGribTime;
	/** The prev model GRIB record for current east/west (Uo) **/
	public GribRecord prevRecUOGRD;
	/** The prev model GRIB record for current north/south (Vo) **/
	public GribRecord prevRecVOGRD;
	/** The next model GRIB record for current east/west (Uo) **/
	public GribRecord nextRecUOGRD;
	/** The next model GRIB record for current north/south (Vo) **/
	public GribRecord nextRecVOGRD;
	/**
	 * Primitive like the wind times, so the wave times default to 0.
	 */
	public long prevWavesGribTime;
	public long nextWavesGribTime;
	/** The previous model GRIB record for HTSGW (wave height)**/
	public GribRecord prevRecHTSGW;
	/** The next model GRIB record for HTSGW (wave height)**/
	public GribRecord nextRecHTSGW;
	/** The previous model GRIB recfor waves/swell direction **/
	public GribRecord prevRecWVDIR;
	/** The next model GRIB record for wvae/swell direction **/
	public GribRecord nextRecWVDIR;
	/** The previous model GRIB record for swell direction **/
	public GribRecord prevRecSWDIR;
	/** The next model GRIB record for swell direction **/
	public GribRecord nextRecSWDIR;
	/** The previous model GRIB record for wave period **/
	public GribRecord prevRecWVPER;
	/** The next model GRIB record for wave period **/
	public GribRecord nextRecWVPER;
	
	/** Start latitude **/
	public double startLat;
	/** Start longitude **/
	public double startLng;
	/** End latitude **/
	public double endLat;
	/** End longitude **/
	public double endLng;
	/** Orthodromic bearing **/
	public double orthoBear;
	/** Orthodromic distance **/
	public double orthoDist;
	/** Loxodromic bearing **/
	public double loxoBear;
	/** The bearing sweep angle **/
	public int bearingSweepAngle;
	/** The sector increment **/
	public int sectorIncrement;
	/**  Mixed bearing sector flag**/
	public boolean bMixedBs;
	public boolean bOverHalf;
	/** The boat polar data **/
	public Boat boat;
	/** Whether the leg may end at sea **/
	public int endAtSea;
	
	public double twd;
	public double tws;
	/** True if the destination was reached **/
	public boolean isArrived;
	/** Distance to end point **/
	public long dist2End;

	/** The minimum Course To Waypoint **/
	public double minCtw0;
	/** The max Course To Waypoint **/
	public double maxCtw0;
	/** The bearing sector multiplier **/
	public int bsMultiplier;
	/**
	 * All references, including the boxed Long times, start null, numeric fields start at 0 and
	 * booleans false. Callers must set whatever they later read.
	 */
	public OtherIsochroneParameters()
	{
		
	}
	/**
	 * Stores every argument as given, with arrays and GRIB records kept by reference, not copied.
	 * The long arguments for lastIncrTimeMilli and the current GRIB times are autoboxed, so after
	 * this constructor those Long fields are not null.
	 */
	public OtherIsochroneParameters(
			RoutingRun routingRun,
			int pLeg,
			Route route,
			double remDistanceToRouteEnd,
			int iterationCount,
			int[] bearingSectors,
			long loopTimeMilli,
			int incrTime,
			long lastIncrTimeMilli,
			long prevGribTime, long nextGribTime,
			RoutingGrib routingGrib,
			GribRecord prevRecUGRD, GribRecord prevRecVGRD,
			GribRecord nextRecUGRD, GribRecord nextRecVGRD,
			long prevGribTime2, long nextGribTime2,
			GribRecord prevRecUGRD2, GribRecord prevRecVGRD2,
			GribRecord nextRecUGRD2, GribRecord nextRecVGRD2,
			long prevCurrentGribTime, long nextCurrentGribTime,
			GribRecord prevRecUOGRD, GribRecord prevRecVOGRD,
			GribRecord nextRecUOGRD, GribRecord nextRecVOGRD,
			long prevWavesGribTime, long nextWavesGribTime, 
			GribRecord prevRecHTSGW, GribRecord nextRecHTSGW,
			GribRecord prevRecWVDIR, GribRecord nextRecWVDIR,
			GribRecord prevRecSWDIR, GribRecord nextRecSWDIR,
			GribRecord prevRecWVPER, GribRecord nextRecWVPER,
			double startLat,
			double startLng,
			double endLat,
			double endLng,
			double orthoBear,
			double orthoDist,
			double loxoBear,
			int bearingSweepAngle,
			int sectorIncrement,
			boolean bMixedBs,
			boolean bOverHalf,
			Boat boat,
			int endAtSea,
			double twd,
			double tws,
			boolean isArrived,
			long dist2End,
			double minCtw0,
			double maxCtw0,
			int bsMultiplier			
			)
	{
		this.routingRun = routingRun;
		// The pLeg argument becomes legIndex, read back through getpLeg.
		this.legIndex = pLeg;
		this.route = route;
		this.remDistanceToRouteEnd =remDistanceToRouteEnd;
		this.iterationCount = iterationCount;
		// Shares the caller's array; changing its elements changes the sectors seen here.
		this.bearingSectors = bearingSectors;
		this.loopTimeMilli = loopTimeMilli;
		this.incrTime = incrTime;
		this.lastIncrTimeMilli = lastIncrTimeMilli;
		this.routingGrib = routingGrib;
		this.prevGribTime = prevGribTime;
		this.nextGribTime = nextGribTime;
		this.prevRecUGRD = prevRecUGRD;
		this.prevRecVGRD = prevRecVGRD;
		this.nextRecUGRD = nextRecUGRD;
		this.nextRecVGRD = nextRecVGRD;
		this.prevGribTime2 = prevGribTime2;	this.nextGribTime2 = nextGribTime2;
		this.prevRecUGRD2 = prevRecUGRD2;
		this.prevRecVGRD2 = prevRecVGRD2;
		this.nextRecUGRD2 = nextRecUGRD2;
		this.nextRecVGRD2 = nextRecVGRD2;
		this.prevCurrentGribTime = prevCurrentGribTime;
		this.nextCurrentGribTime = nextCurrentGribTime;
		this.prevRecUOGRD = prevRecUOGRD;
		this.prevRecVOGRD =prevRecVOGRD;
		this.nextRecUOGRD = nextRecUOGRD;
		this.nextRecVOGRD = nextRecVOGRD;
		this.prevWavesGribTime = prevWavesGribTime;this.nextWavesGribTime = nextWavesGribTime;
		this.prevRecHTSGW =prevRecHTSGW;	this.nextRecHTSGW = nextRecHTSGW;
		this.prevRecWVDIR = prevRecWVDIR;
		this.nextRecWVDIR = nextRecWVDIR;
		this.prevRecSWDIR = prevRecSWDIR;
		this.nextRecSWDIR = nextRecSWDIR;
		this.prevRecWVPER = prevRecWVPER;
		this.nextRecWVPER = nextRecWVPER;
		this.startLat = startLat;this.startLng = startLng;this.endLat = endLat;this.endLng=endLng;this.orthoBear=orthoBear;this.orthoDist=orthoDist;this.loxoBear=loxoBear;this.bearingSweepAngle=bearingSweepAngle;this.sectorIncrement=sectorIncrement;this.bMixedBs=bMixedBs;this.bOverHalf=bOverHalf;this.boat=boat;this.endAtSea=endAtSea;this.twd=twd;this.tws=tws;this.isArrived=isArrived;this.dist2End=dist2End;this.minCtw0=minCtw0;this.maxCtw0=maxCtw0;this.bsMultiplier=bsMultiplier;
		
	}
	/**
	 * Returns the stored array itself, not a copy.
	 */
	public int[] getBearingSectors() {
		return bearingSectors;
	}
	public int getBearingSweepAngle() {
		return bearingSweepAngle;
	}
	public Boat getBoat() {
		return boat;
	}
	public int getBs_multiplier() {
		return bsMultiplier;
	}
	public int getEndAtSea() {
		return endAtSea;
	}
	public double getEndLat() {
		return endLat;
	}
	public double getEndLng() {
		return endLng;
	}
	/**
	 * Returns iterationCount.
	 */
	public int getI() {
		return iterationCount;
	}
	public int getIncrTime() {
		return incrTime;
	}
	
	/**
	 * May be null (see field); unbox only after a null check.
	 */
	public Long getLastIncrTimeMilli() {
		return lastIncrTimeMilli;
	}
	public long getLoopTimeMilli() {
		return loopTimeMilli;
	}
	public double getLoxo_bear() {
		return loxoBear;
	}
	
	/**
	 * Null unless set by the full constructor or the setter; unboxing a null value throws.
	 */
	public Long getNextCurrentGribTime() {
		return nextCurrentGribTime;
	}
	
	public long getNextGribTime() {
		return nextGribTime;
	}
	public long getNextGribTime_2() {
		return nextGribTime2;
	}
	public GribRecord getNextRecHTSGW() {
		return nextRecHTSGW;
	}
	public GribRecord getNextRecSWDIR() {
		return nextRecSWDIR;
	}
	public GribRecord getNextRecUGRD() {
		return nextRecUGRD;
	}
	public GribRecord getNextRecUGRD_2() {
		return nextRecUGRD2;
	}
	public GribRecord getNextRecUOGRD() {
		return nextRecUOGRD;
	}
	public GribRecord getNextRecVGRD() {
		return nextRecVGRD;
	}
	public GribRecord getNextRecVGRD_2() {
		return nextRecVGRD2;
	}
	public GribRecord getNextRecVOGRD() {
		return nextRecVOGRD;
	}
	public GribRecord getNextRecWVDIR() {
		return nextRecWVDIR;
	}
	public GribRecord getNextRecWVPER() {
		return nextRecWVPER;
	}
	public long getNextWavesGribTime() {
		return nextWavesGribTime;
	}
	public double getOrtho_bear() {
		return orthoBear;
	}
	public double getOrtho_dist() {
		return orthoDist;
	}
	/**
	 * Null unless set by the full constructor or the setter; unboxing a null value throws.
	 */
	public Long getPrevCurrentGribTime() {
		return prevCurrentGribTime;
	}
	public long getPrevGribTime() {
		return prevGribTime;
	}
	public long getPrevGribTime_2() {
		return prevGribTime2;
	}
	public GribRecord getPrevRecHTSGW() {
		return prevRecHTSGW;
	}
	public GribRecord getPrevRecSWDIR() {
		return prevRecSWDIR;
	}
	public GribRecord getPrevRecUGRD() {
		return prevRecUGRD;
	}
	public GribRecord getPrevRecUGRD_2() {
		return prevRecUGRD2;
	}
	public GribRecord getPrevRecUOGRD() {
		return prevRecUOGRD;
	}
	public GribRecord getPrevRecVGRD() {
		return prevRecVGRD;
	}
	public GribRecord getPrevRecVGRD_2() {
		return prevRecVGRD2;
	}
	public GribRecord getPrevRecVOGRD() {
		return prevRecVOGRD;
	}
	public GribRecord getPrevRecWVDIR() {
		return prevRecWVDIR;
	}
	public GribRecord getPrevRecWVPER() {
		return prevRecWVPER;
	}
	public long getPrevWavesGribTime() {
		return prevWavesGribTime;
	}
	public double getRem_distance_to_route_end() {
		return remDistanceToRouteEnd;
	}
	public Route getRoute() {
		return route;
	}

	public RoutingGrib getRoutingGrib() {
		return routingGrib;
	}
	public RoutingRun getRoutingRun() {
		return routingRun;
	}

	public double getStartLat() {
		return startLat;
	}

	public double getStartLng() {
		return startLng;
	}

	public boolean getbMixedBs() {
		return bMixedBs;
	}

	public boolean getbOverHalf() {
		return bOverHalf;
	}

	public boolean getisArrived() {
		return isArrived;
	}

	/**
	 * dist2End is a long, unlike the double distances such as orthoDist and remDistanceToRouteEnd,
	 * so it holds whole numbers only.
	 */
	public long getmDist2End() {
		return dist2End;
	}

	public double getmMaxCTW0() {
		return maxCtw0;
	}

	public double getmMinCTW0() {
		return minCtw0;
	}

	public int getmSectorIncrement() {
		return sectorIncrement;
	}
	public double getmTWD() {
		return twd;
	}

	public double getmTWS() {
		return tws;
	}

	/**
	 * 
	 * @return The leg index
	 */
	public int getpLeg() {
		return legIndex;
	}

	public void setBearingSectors(int[] bearingSectors) {
		this.bearingSectors = bearingSectors;
	}

	


	public void setBearingSweepAngle(int bearingSweepAngle) {
		this.bearingSweepAngle = bearingSweepAngle;
	}

	public void setBoat(Boat boat) {
		this.boat = boat;
	}

	public void setBs_multiplier(int bs_multiplier) {
		this.bsMultiplier = bs_multiplier;
	}

	public void setEndAtSea(int endAtSea) {
		this.endAtSea = endAtSea;
	}

	public void setEndLat(double endLat) {
		this.endLat = endLat;
	}

	public void setEndLng(double endLng) {
		this.endLng = endLng;
	}
	

	/**
	 * Sets iterationCount.
	 */
	public void setI(int iterationCount) {
		this.iterationCount = iterationCount;
	}
	

	public void setIncrTime(int incrTime) {
		this.incrTime = incrTime;
	}
	
	public void setIsArrived(boolean isArrived) {
		this.isArrived = isArrived;
	}

	/**
	 * Accepts null, which getLastIncrTimeMilli then returns.
	 */
	public void setLastIncrTimeMilli(Long lastIncrTime) {
		this.lastIncrTimeMilli = lastIncrTime;
	}

	public void setLoopTimeMilli(long loopTime) {
		this.loopTimeMilli = loopTime;
	}

	public void setLoxo_bear(double loxo_bear) {
		this.loxoBear = loxo_bear;
	}

	/**
	 * Accepts null, which getNextCurrentGribTime then returns.
	 */
	public void setNextCurrentGribTime(Long nextCurrentGribTime) {
		this.nextCurrentGribTime = nextCurrentGribTime;
	}
	
	public void setNextGribTime(long nextGribTime) {
		this.nextGribTime = nextGribTime;
	}
	
	public void setNextGribTime_2(long nextGribTime_2) {
		
			this.nextGribTime2 = nextGribTime_2;
		
	}
	
	public void setNextRecHTSGW(GribRecord nextRecHTSGW) {
		this.nextRecHTSGW = nextRecHTSGW;
	}
	public void setNextRecSWDIR(GribRecord nextRecSWDIR) {
		this.nextRecSWDIR = nextRecSWDIR;
	}
	public void setNextRecUGRD(GribRecord nextRecUGRD) {
		this.nextRecUGRD = nextRecUGRD;
	}
	
	public void setNextRecUGRD_2(GribRecord nextRecUGRD_2) {
		
			this.nextRecUGRD2 = nextRecUGRD_2;
		
	}
	
	public void setNextRecUOGRD(GribRecord nextRecUOGRD) {
		this.nextRecUOGRD = nextRecUOGRD;
	}
	public void setNextRecVGRD(GribRecord nextRecVGRD) {
		this.nextRecVGRD = nextRecVGRD;
	}
	
	public void setNextRecVGRD_2(GribRecord nextRecVGRD_2) {
		
			this.nextRecVGRD2 = nextRecVGRD_2;
		
	}
	
	public void setNextRecVOGRD(GribRecord nextRecVOGRD) {
		this.nextRecVOGRD = nextRecVOGRD;
	}
	
	public void setNextRecWVDIR(GribRecord nextRecWVDIR) {
		this.nextRecWVDIR = nextRecWVDIR;
	}
	public void setNextRecWVPER(GribRecord nextRecWVPER) {
		
			this.nextRecWVPER = nextRecWVPER;
		
	}
	public void setNextWavesGribTime(long nextWavesGribTime) {
		
			this.nextWavesGribTime = nextWavesGribTime;
	
	}
	public void setOrtho_bear(double ortho_bear) {
		this.orthoBear = ortho_bear;
	}

	public void setOrtho_dist(double ortho_dist) {
		this.orthoDist = ortho_dist;
	}

	/**
	 * Accepts null, which getPrevCurrentGribTime then returns.
	 */
	public void setPrevCurrentGribTime(Long prevCurrentGribTime) {
		this.prevCurrentGribTime = prevCurrentGribTime;
	}

	public void setPrevGribTime(long prevGribTime) {
		this.prevGribTime = prevGribTime;
	}

	public void setPrevGribTime_2(long prevGribTime_2) {
		
			this.prevGribTime2 = prevGribTime_2;

	}
	
	public void setPrevRecHTSGW(GribRecord prevRecHTSGW) {
		this.prevRecHTSGW = prevRecHTSGW;
	}
	public void setPrevRecSWDIR(GribRecord prevRecSWDIR) {
		this.prevRecSWDIR = prevRecSWDIR;
	}
	public void setPrevRecUGRD(GribRecord prevRecUGRD) {
		this.prevRecUGRD = prevRecUGRD;
	}
	
	public void setPrevRecUGRD_2(GribRecord prevRecUGRD_2) {
		
			this.prevRecUGRD2 = prevRecUGRD_2;

	}
	
	public void setPrevRecUOGRD(GribRecord prevRecUOGRD) {
		this.prevRecUOGRD = prevRecUOGRD;
	}
	public void setPrevRecVGRD(GribRecord prevRecVGRD) {
		this.prevRecVGRD = prevRecVGRD;
	}
	
	public void setPrevRecVGRD_2(GribRecord prevRecVGRD_2) {
		
			this.prevRecVGRD2 = prevRecVGRD_2;

	}
	
	public void setPrevRecVOGRD(GribRecord prevRecVOGRD) {
		this.prevRecVOGRD = prevRecVOGRD;
	}

	public void setPrevRecWVDIR(GribRecord prevRecWVDIR) {
		this.prevRecWVDIR = prevRecWVDIR;
	}
	public void setPrevRecWVPER(GribRecord prevRecWVPER) {
		
			this.prevRecWVPER = prevRecWVPER;

	}
	public void setPrevWavesGribTime(long prevWavesGribTime) {
		
			this.prevWavesGribTime = prevWavesGribTime;

	}
	public void setRem_distance_to_route_end(double remDistanceToRouteEnd) {
		this.remDistanceToRouteEnd = remDistanceToRouteEnd;
	}
	
	
	public void setRoute(Route route) {
		this.route = route;
	}
	public void setRoutingGrib(RoutingGrib routingGrib) {
		this.routingGrib = routingGrib;
	}
	public void setRoutingRun(RoutingRun routingRun) {
		this.routingRun = routingRun;
	}

	

	public void setStartLat(double startLat) {
		this.startLat = startLat;
	}

	public void setStartLng(double startLng) {
		this.startLng = startLng;
	}

	public void setbMixedBs(boolean bMixedBs) {
		this.bMixedBs = bMixedBs;
	}

	public void setbOverHalf(boolean bOverHalf) {
		this.bOverHalf = bOverHalf;
	}

	

	public void setmDist2End(long dist2End) {
		this.dist2End = dist2End;
	}

	public void setmMaxCTW0(double maxCTW0) {
		this.maxCtw0 = maxCTW0;
	}

	public void setmMinCTW0(double minCTW0) {
		this.minCtw0 = minCTW0;
	}

	public void setmSectorIncrement(int sectorIncrement) {
		this.sectorIncrement = sectorIncrement;
	}

	public void setmTWD(double tWD) {
		this.twd = tWD;
	}

	public void setmTWS(double tWS) {
		this.tws = tWS;
	}
	
	/**
	 * 
	 * @param pLeg The leg index
	 */
	public void setpLeg(int pLeg) {
		this.legIndex = pLeg;
	}

}
