/*
 * Mutable record for one harbor entry. It holds an id, a name and a name_search string, a
 * latitude/longitude, and the integers Z0 and TZ. It also holds ten integer _a/_p pairs named Sa,
 * Q1, O1, K1, N2, M2, S2, MN4, M4 and MS4, plus eight doubles suffixed _h and _t. Every field is
 * public and has a getter and a setter. Two bulk setters fill the _a/_p group from an int matrix
 * and the _h/_t group from a double matrix, so callers building from arrays must follow their
 * index layout.
 */
package com.valtarel.tide;

public class HarborRec {

	public int id;
	public String name;
	public String name_search;
	public double latitude, longitude;
	public int Z0;
	/**
	 * Order matters: column 0 to 9 of row 0 in setHarmonicParameters maps to these fields from
	 * Sa_a to MS4_a.
	 */
	public int Sa_a,Q1_a,O1_a,K1_a,N2_a,M2_a,S2_a,MN4_a,M4_a,MS4_a;
	/**
	 * Filled from row 1 of setHarmonicParameters in the same column order, Sa_p at column 0
	 * through MS4_p at column 9.
	 */
	public int Sa_p,Q1_p,O1_p,K1_p,N2_p,M2_p,S2_p,MN4_p,M4_p,MS4_p;
	public int TZ;

	/**
	 * Columns 0 to 3 of row 0 in setAdjParameters map to PV_h, PM_h, BM_h and BV_h in that order.
	 */
	public double PV_h,PM_h,BM_h,BV_h;
	/**
	 * Filled from row 1 of setAdjParameters in the same column order.
	 */
	public double PV_t,PM_t,BM_t,BV_t;




	/**
	 * Leaves every number at 0 and the strings null, for records filled later by setters or the
	 * bulk setters.
	 */
	public HarborRec(){
	}
	
	/**
	 * Arguments follow field order: identity and position, Z0, the ten _a values, the ten _p
	 * values, TZ, then the four _h and the four _t values.
	 */
	public HarborRec(int id, String name, String name_search,
			double latitude, double longitude, int z0, int sa_a, int q1_a,
			int o1_a, int k1_a, int n2_a, int m2_a, int s2_a, int mN4_a,
			int m4_a, int mS4_a, int sa_p, int q1_p, int o1_p, int k1_p,
			int n2_p, int m2_p, int s2_p, int mN4_p, int m4_p, int mS4_p,
			int tZ, double pV_h, double pM_h, double bM_h, double bV_h,
			double pV_t, double pM_t, double bM_t, double bV_t) {
		super();
		this.id = id;
		this.name = name;
		this.name_search = name_search;
		this.latitude = latitude;
		this.longitude = longitude;
		Z0 = z0;
		Sa_a = sa_a;
		Q1_a = q1_a;
		O1_a = o1_a;
		K1_a = k1_a;
		N2_a = n2_a;
		M2_a = m2_a;
		S2_a = s2_a;
		MN4_a = mN4_a;
		M4_a = m4_a;
		MS4_a = mS4_a;
		Sa_p = sa_p;
		Q1_p = q1_p;
		O1_p = o1_p;
		K1_p = k1_p;
		N2_p = n2_p;
		M2_p = m2_p;
		S2_p = s2_p;
		MN4_p = mN4_p;
		M4_p = m4_p;
		MS4_p = mS4_p;
		TZ = tZ;
		PV_h = pV_h;
		PM_h = pM_h;
		BM_h = bM_h;
		BV_h = bV_h;
		PV_t = pV_t;
		PM_t = pM_t;
		BM_t = bM_t;
		BV_t = bV_t;
	}

	public int getId() {
		return id;
	}


	public String getName() {
		return name;
	}


	/**
	 * The accessors for name_search are spelled getNameSearch and setNameSearch and return or set
	 * that field, not name.
	 */
	public String getNameSearch() {
		return name_search;
	}

	public double getLatitude() {
		return latitude;
	}


	public double getLongitude() {
		return longitude;
	}


	public int getZ0() {
		return Z0;
	}


	public int getSa_a() {
		return Sa_a;
	}


	public int getQ1_a() {
		return Q1_a;
	}


	public int getO1_a() {
		return O1_a;
	}


	public int getK1_a() {
		return K1_a;
	}


	public int getN2_a() {
		return N2_a;
	}


	public int getM2_a() {
		return M2_a;
	}


	public int getS2_a() {
		return S2_a;
	}


	public int getMN4_a() {
		return MN4_a;
	}


	public int getM4_a() {
		return M4_a;
	}


	public int getMS4_a() {
		return MS4_a;
	}


	public int getSa_p() {
		return Sa_p;
	}


	public int getQ1_p() {
		return Q1_p;
	}

	public int getO1_p() {
		return O1_p;
	}


	public int getK1_p() {
		return K1_p;
	}


	public int getN2_p() {
		return N2_p;
	}


	public int getM2_p() {
		return M2_p;
	}


	public int getS2_p() {
		return S2_p;
	}


	public int getMN4_p() {
		return MN4_p;
	}


	public int getM4_p() {
		return M4_p;
	}


	public int getMS4_p() {
		return MS4_p;
	}


	public int getTZ() {
		return TZ;
	}


	public double getPV_h() {
		return PV_h;
	}


	public double getPM_h() {
		return PM_h;
	}


	public double getBM_h() {
		return BM_h;
	}


	public double getBV_h() {
		return BV_h;
	}


	public double getPV_t() {
		return PV_t;
	}


	public double getPM_t() {
		return PM_t;
	}


	public double getBM_t() {
		return BM_t;
	}


	public double getBV_t() {
		return BV_t;
	}


	public void setId(int id) {
		this.id = id;
	}


	public void setName(String name) {
		this.name = name;
	}


	public void setNameSearch(String name_search) {
		this.name_search = name_search;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}


	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}


	public void setZ0(int z0) {
		Z0 = z0;
	}


	public void setSa_a(int sa_a) {
		Sa_a = sa_a;
	}


	public void setQ1_a(int q1_a) {
		Q1_a = q1_a;
	}


	public void setO1_a(int o1_a) {
		O1_a = o1_a;
	}


	public void setK1_a(int k1_a) {
		K1_a = k1_a;
	}


	public void setN2_a(int n2_a) {
		N2_a = n2_a;
	}


	public void setM2_a(int m2_a) {
		M2_a = m2_a;
	}


	public void setS2_a(int s2_a) {
		S2_a = s2_a;
	}


	public void setMN4_a(int mN4_a) {
		MN4_a = mN4_a;
	}


	public void setM4_a(int m4_a) {
		M4_a = m4_a;
	}


	public void setMS4_a(int mS4_a) {
		MS4_a = mS4_a;
	}


	public void setSa_p(int sa_p) {
		Sa_p = sa_p;
	}


	public void setQ1_p(int q1_p) {
		Q1_p = q1_p;
	}


	public void setO1_p(int o1_p) {
		O1_p = o1_p;
	}


	public void setK1_p(int k1_p) {
		K1_p = k1_p;
	}


	public void setN2_p(int n2_p) {
		N2_p = n2_p;
	}


	public void setM2_p(int m2_p) {
		M2_p = m2_p;
	}


	public void setS2_p(int s2_p) {
		S2_p = s2_p;
	}


	public void setMN4_p(int mN4_p) {
		MN4_p = mN4_p;
	}


	public void setM4_p(int m4_p) {
		M4_p = m4_p;
	}


	public void setMS4_p(int mS4_p) {
		MS4_p = mS4_p;
	}


	public void setTZ(int tZ) {
		TZ = tZ;
	}


	public void setPV_h(double pV_h) {
		PV_h = pV_h;
	}


	public void setPM_h(double pM_h) {
		PM_h = pM_h;
	}


	public void setBM_h(double bM_h) {
		BM_h = bM_h;
	}


	public void setBV_h(double bV_h) {
		BV_h = bV_h;
	}


	public void setPV_t(double pV_t) {
		PV_t = pV_t;
	}


	public void setPM_t(double pM_t) {
		PM_t = pM_t;
	}


	public void setBM_t(double bM_t) {
		BM_t = bM_t;
	}


	public void setBV_t(double bV_t) {
		BV_t = bV_t;
	}

	/**
	 * Needs at least two rows of at least ten ints, or indexing throws
	 * ArrayIndexOutOfBoundsException; extra entries are ignored. For example, harmonic_param[1][5]
	 * becomes M2_p.
	 */
	public void setHarmonicParameters(int[][] harmonic_param) {
		Sa_a=harmonic_param[0][0];
		Q1_a=harmonic_param[0][1];
		O1_a=harmonic_param[0][2];
		K1_a=harmonic_param[0][3];
		N2_a=harmonic_param[0][4];
		M2_a=harmonic_param[0][5];
		S2_a=harmonic_param[0][6];
		MN4_a=harmonic_param[0][7];
		M4_a=harmonic_param[0][8];
		MS4_a=harmonic_param[0][9];
		Sa_p=harmonic_param[1][0];
		Q1_p=harmonic_param[1][1];
		O1_p=harmonic_param[1][2];
		K1_p=harmonic_param[1][3];
		N2_p=harmonic_param[1][4];
		M2_p=harmonic_param[1][5];
		S2_p=harmonic_param[1][6];
		MN4_p=harmonic_param[1][7];
		M4_p=harmonic_param[1][8];
		MS4_p=harmonic_param[1][9];
	}

	/**
	 * Needs at least two rows of at least four doubles; for example, tab_adj_param[1][2] becomes
	 * BM_t.
	 */
	public void setAdjParameters(double[][] tab_adj_param) {
		PV_h=tab_adj_param[0][0];
		PM_h=tab_adj_param[0][1];
		BM_h=tab_adj_param[0][2];
		BV_h=tab_adj_param[0][3];
		PV_t=tab_adj_param[1][0];
		PM_t=tab_adj_param[1][1];
		BM_t=tab_adj_param[1][2];
		BV_t=tab_adj_param[1][3];
	}

	

}
