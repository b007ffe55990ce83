/*
 * Holds one sample for a realtime chart: thirteen float readings named latitude through vmg_eff,
 * plus a polar string and a timestamp. Each float setter stores its value and sets a bit in flags,
 * and the matching has*() reads that bit back, so a reader can tell a supplied zero from a value
 * never given. The full constructor marks all thirteen floats as present, while the empty one
 * leaves flags at zero. polar and timestamp carry no flag.
 */
package com.valtarel.graph;

/**
 * Graph Point object - single point on the realtime graph
 * - can hold multiple types of information
 */

@SuppressWarnings("WeakerAccess")
public class GraphPoint {
	/**
	 * The fields are public, so assigning one directly stores the value without setting its bit,
	 * and the matching has*() still returns false afterwards.
	 */
	public float latitude = 0;
	public float longitude = 0;
	public float sog = 0;
	public float cog = 0;
	public float stw = 0;
	public float ctw = 0;
	public float tws = 0;
	public float twd = 0;
	public float twa = 0;
	public float cs = 0;
	public float cd = 0;
	public float stw_eff = 0;
	public float vmg_eff = 0;
	/**
	 * Starts as an empty string and has no flag, so nothing records whether it was ever set.
	 */
	public String polar = "";
	/**
	 * Bit set recording which fields hold a value, one bit per MASK_ constant. setLatitude through
	 * setVmg_eff and the full constructor set bits, and nothing here clears them.
	 */
	public int flags = 0;
	/**
	 * Defaults to the creation time in milliseconds since the epoch. Both constructors keep this
	 * unless a value is passed in or setTimestamp is called.
	 */
	public long timestamp = System.currentTimeMillis();

	// Mask for the different flags
	private static final int MASK_LATITUDE = 1 << 0;
	/**
	 * Each mask is a single distinct bit from 0 to 12, one per float field, in the same order as
	 * the fields are declared.
	 */
	private static final int MASK_LONGITUDE = 1 << 1;
	private static final int MASK_SOG = 1 << 2;
	private static final int MASK_COG = 1 << 3;
	private static final int MASK_STW = 1 << 4;
	private static final int MASK_CTW = 1 << 5;
	private static final int MASK_TWS = 1 << 6;
	private static final int MASK_TWD = 1 << 7;
	private static final int MASK_TWA = 1 << 8;
	private static final int MASK_CS = 1 << 9;
	private static final int MASK_CD = 1 << 10;
	private static final int MASK_STW_EFF = 1 << 11;
	private static final int MASK_VMG_EFF = 1 << 12;

	/**
	 * Each has*() tests one bit. For example, flags = 5 (bits 0 and 2) makes hasLatitude and
	 * hasSOG true and hasLongitude false.
	 */
	public boolean hasLatitude() {
		return (this.flags & MASK_LATITUDE) != 0;
	}

	public boolean hasLongitude() {
		return (this.flags & MASK_LONGITUDE) != 0;
	}

	public boolean hasSOG() {
		return (this.flags & MASK_SOG) != 0;
	}

	public boolean hasCOG() {
		return (this.flags & MASK_COG) != 0;
	}

	public boolean hasSTW() {
		return (this.flags & MASK_STW) != 0;
	}

	public boolean hasCTW() {
		return (this.flags & MASK_CTW) != 0;
	}

	public boolean hasTWS() {
		return (this.flags & MASK_TWS) != 0;
	}

	public boolean hasTWD() {
		return (this.flags & MASK_TWD) != 0;
	}

	public boolean hasTWA() {
		return (this.flags & MASK_TWA) != 0;
	}

	public boolean hasCS() {
		return (this.flags & MASK_CS) != 0;
	}

	public boolean hasCD() {
		return (this.flags & MASK_CD) != 0;
	}

	public boolean hasSTW_EFF() {
		return (this.flags & MASK_STW_EFF) != 0;
	}

	public boolean hasVMG_EFF() {
		return (this.flags & MASK_VMG_EFF) != 0;
	}


	// Getters
	public float getLatitude() {
		// Getters return the stored value whether or not its flag is set, so an unset float reads
		// 0 and an unset polar reads "". Check has*() first to tell these apart.
		return latitude;
	}

	public float getLongitude() {
		return longitude;
	}

	public float getSog() {
		return sog;
	}

	public float getCog() {
		return cog;
	}

	public float getStw() {
		return stw;
	}

	public float getCtw() {
		return ctw;
	}

	public float getTws() {
		return tws;
	}

	public float getTwd() {
		return twd;
	}

	public float getTwa() {
		return twa;
	}

	public float getCs() {
		return cs;
	}

	public float getCd() {
		return cd;
	}

	public float getStw_eff() {
		return stw_eff;
	}

	public float getVmg_eff() {
		return vmg_eff;
	}

	public String getPolar() {
		return polar;
	}

	public long getTimestamp() {
		return timestamp;
	}

	// Setters
	public void setLatitude(float latitude) {
		// OR-ing the mask keeps every other bit. Calling a setter again overwrites the value and
		// leaves the bit set, and no method here clears a bit.
		this.latitude = latitude;
		flags |= MASK_LATITUDE;
	}

	public void setLongitude(float longitude) {
		this.longitude = longitude;
		flags |= MASK_LONGITUDE;
	}

	public void setSog(float sog) {
		this.sog = sog;
		flags |= MASK_SOG;
	}

	public void setCog(float cog) {
		this.cog = cog;
		flags |= MASK_COG;
	}

	public void setStw(float stw) {
		this.stw = stw;
		flags |= MASK_STW;
	}

	public void setCtw(float ctw) {
		this.ctw = ctw;
		flags |= MASK_CTW;
	}


	public void setTws(float tws) {
		this.tws = tws;
		flags |= MASK_TWS;
	}


	public void setTwd(float twd) {
		this.twd = twd;
		flags |= MASK_TWD;
	}


	public void setTwa(float twa) {
		this.twa = twa;
		flags |= MASK_TWA;
	}

	public void setCs(float cs) {
		this.cs = cs;
		flags |= MASK_CS;
	}

	public void setCd(float cd) {
		this.cd = cd;
		flags |= MASK_CD;
	}


	public void setStw_eff(float stw_eff) {
		this.stw_eff = stw_eff;
		flags |= MASK_STW_EFF;
	}

	public void setVmg_eff(float vmg_eff) {
		this.vmg_eff = vmg_eff;
		flags |= MASK_VMG_EFF;
	}

	/**
	 * Unlike the float setters, setPolar and setTimestamp change no bit in flags.
	 */
	public void setPolar(String polar) {
		this.polar = polar;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	@Override
	public String toString() {
		// Prints every value whether its flag is set or not, and leaves flags out.
		return "GraphPoint{" +
				"latitude=" + latitude +
				", longitude=" + longitude +
				", sog=" + sog +
				", cog=" + cog +
				", stw=" + stw +
				", ctw=" + ctw +
				", tws=" + tws +
				", twd=" + twd +
				", twa=" + twa +
				", cs=" + cs +
				", cd=" + cd +
				", stw_eff=" + stw_eff +
				", vmg_eff=" + vmg_eff +
				", polar=" + polar +
				", timestamp=" + timestamp +
				'}';
	}

	/**
	 * Sets every value and every flag (bits 0 to 12), so every has*() returns true for a point
	 * built here.
	 */
	public GraphPoint(float latitude, float longitude, float sog, float cog, float stw, float ctw, float tws, float twd, float twa, float cs, float cd, float stw_eff, float vmg_eff, String polar, long timestamp) {
		this.latitude = latitude;
		this.longitude = longitude;
		this.sog = sog;
		this.cog = cog;
		this.stw = stw;
		this.ctw = ctw;
		this.tws = tws;
		this.twd = twd;
		this.twa = twa;
		this.cs = cs;
		this.cd = cd;
		this.stw_eff = stw_eff;
		this.vmg_eff = vmg_eff;
		this.polar = polar;
		this.timestamp = timestamp;
		// 1 << 12 is 4096, shifting once more gives 8192, and subtracting 1 gives 8191: thirteen
		// one-bits, one for each mask from bit 0 to bit 12.
		this.flags = (MASK_VMG_EFF << 1) - 1;
	}

	/**
	 * Leaves flags at 0, so every has*() returns false until a setter runs.
	 */
	public GraphPoint() {
	}
}
