/*
 * Mutable record with an id, a name and a name_search string, an id_principal value, a
 * latitude/longitude, and eight doubles suffixed _h and _t. Every field is public and has a getter
 * and a setter.
 */
package com.valtarel.tide;

public class Sub_HarborRec {
	
	public int id;
	public String name;
	public String name_search;
	/**
	 * Stored and returned as given; no code here looks it up or checks it.
	 */
	public int id_principal;
	public double latitude, longitude;
	public double PV_h,PM_h,BM_h,BV_h;
	public double PV_t,PM_t,BM_t,BV_t;
	
	/**
	 * Leaves numbers at 0 and strings null until setters fill them.
	 */
	public Sub_HarborRec() {
	}
	
	/**
	 * Arguments follow field order, with the four _h values before the four _t values.
	 */
	public Sub_HarborRec(int id, String name, String name_search,
			int id_principal, double latitude, double longitude, double pV_h,
			double pM_h, double bM_h, double bV_h, double pV_t, double pM_t,
			double bM_t, double bV_t) {
		super();
		this.id = id;
		this.name = name;
		this.name_search = name_search;
		this.id_principal = id_principal;
		this.latitude = latitude;
		this.longitude = longitude;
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
	 * Returns name_search; its accessors are spelled NameSearch and differ from the field name.
	 */
	public String getNameSearch() {
		return name_search;
	}
	public int getId_principal() {
		return id_principal;
	}
	public double getLatitude() {
		return latitude;
	}
	public double getLongitude() {
		return longitude;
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
	public void setId_principal(int id_principal) {
		this.id_principal = id_principal;
	}
	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}
	public void setLongitude(double longitude) {
		this.longitude = longitude;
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
	
	

}
