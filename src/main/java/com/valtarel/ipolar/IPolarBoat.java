/*
 * Holds one boat's polar data as a plain data holder: a name, seven float measurements and two
 * integer codes, each a public field that its getter and setter read and write directly, with no
 * checks or conversions.
 */
package com.valtarel.ipolar;

/**
 * 
 * IPolarBoat
 * represent the polar boat data in the model class.
 *
 */

public class IPolarBoat {
	
	public String name;
	public float loa, dsp, msa, jsa, lwl, ssa, asa;
	public int sailing_style, polar_type;
	
	
	/**
	 * Leaves name null and every numeric field at 0, so the setters or direct field writes must
	 * fill it in.
	 */
	public IPolarBoat(){}
	
	/**
	 * Copies each argument into the field of the same name, with no validation, so zero, negative
	 * or null values are stored exactly as passed.
	 */
	public IPolarBoat(String name, float loa, 
			float dsp, float msa, float jsa, float lwl, float ssa,
			float asa, int sailing_style, int polar_type){
		this.name = name;
		this.loa = loa;
		this.dsp = dsp;
		this.msa = msa;
		this.jsa = jsa;
		this.lwl = lwl;
		this.ssa = ssa;
		this.asa = asa;
		this.sailing_style = sailing_style;
		this.polar_type = polar_type;
	}

	public float getAsa() {
		return asa;
	}

	public float getDsp() {
		return dsp;
	}

	public float getJsa() {
		return jsa;
	}

	public float getLoa() {
		return loa;
	}
	
	public float getLwl() {
		return lwl;
	}
	

	public float getMsa() {
		return msa;
	}


	public String getName() {
		return name;
	}

	/**
	 * The accessor names keep the underscored field names, so any code that looks members up by
	 * name must use these spellings.
	 */
	public int getPolar_type() {
		return polar_type;
	}

	public int getSailing_style() {
		return sailing_style;
	}

	public float getSsa() {
		return ssa;
	}

	public void setAsa(float asa) {
		this.asa = asa;
	}

	public void setDsp(float dsp) {
		this.dsp = dsp;
	}

	public void setJsa(float jsa) {
		this.jsa = jsa;
	}

	public void setLoa(float loa) {
		this.loa = loa;
	}

	public void setLwl(float lwl) {
		this.lwl = lwl;
	}
	
	public void setMsa(float msa) {
		this.msa = msa;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setPolar_type(int polar_type) {
		this.polar_type = polar_type;
	}

	public void setSailing_style(int sailing_style) {
		this.sailing_style = sailing_style;
	}

	public void setSsa(float ssa) {
		this.ssa = ssa;
	}
	
}
