package com.valtarel.current_atlas;

import android.content.Context;
import android.util.Log;

import com.valtarel.R;
import com.valtarel.paid.SailGribApp;
import com.valtarel.tide.DB_Tides;

import java.util.ArrayList;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class Tide {
	
	public final static String TAG = "Tide";
	public static DateTime referenceTime;
	public static DB_Tides harborDb;
	public static int harborId;
	public static double degToRad = Math.PI/180;
	public static double twoPi = 2*Math.PI;
	public static double timeOffset;
	public static double[][] harmonics;
	public static double[] baseAngles=new double[6];
	public static double[] argAngles=new double[6];
	public static double[] angularSpeeds=new double[6];
	public static Context context = SailGribApp.getAppContext();

	/**
	 * 
	 * type: -1 for low tide, otherwise high tide
	 * coeff: tide coefficient
	 */
	public static double adjustHeight(int type, Double coeff, double[][] hlTidesBM, double[][] hlTidesVE){

		double HW, HWBM, HWVE, LWBM, LWVE,req;

		if(type==-1){
			HWBM=hlTidesBM[0][2]; HWVE=hlTidesBM[0][3];
			LWBM=hlTidesVE[0][2]; LWVE=hlTidesVE[0][3];
			// Linear interpolation on coeff×100 between the reference values. Equal denominators
			// give Infinity or NaN. A null coeff throws when unboxed.
			req=coeff*100;
			HW=LWBM+((LWVE-LWBM)*(req-HWBM)/(HWVE-HWBM));
		}
		else{
			HWBM=hlTidesBM[0][1]; HWVE=hlTidesBM[0][0];
			LWBM=hlTidesVE[0][1]; LWVE=hlTidesVE[0][0];
			req=coeff*100;
			HW=LWBM+((LWVE-LWBM)*(req-HWBM)/(HWVE-HWBM));
		}
		return HW*0.01;
	}

	/** 
	 * type: -1 for low tide, otherwise high tide
	 */
	public static double adjustTime(int type, DateTime closestDate, double[][] hlTidesBM, double[][] hlTidesVE){
		double HW; 
		double HWBM, HWVE, LWBM, LWVE, D0;

		DateTime ref = new DateTime(1900,1,1,0,0,0,DateTimeZone.UTC);
		// Days since 1900-01-01 UTC, with a fraction.
		D0 = (closestDate.getMillis() - ref.getMillis())/86400000.0;  //diff of days between ref day
		
		if(type==-1){
			HWBM=hlTidesBM[1][2]; HWVE=hlTidesBM[1][3];
			LWBM=hlTidesVE[1][2]; LWVE=hlTidesVE[1][3];
			// Each value is weighted by sin² of its distance from the other reference. If both
			// weights are 0, the result is NaN.
			HW=(LWBM*Math.pow(Math.sin(twoPi*(D0-HWVE)),2)+LWVE*Math.pow(Math.sin(twoPi*(D0-HWBM)),2))/(Math.pow(Math.sin(twoPi*(D0-HWVE)),2)+Math.pow(Math.sin(twoPi*(D0-HWBM)),2));	
		}
		else{
			HWBM=hlTidesBM[1][1]; HWVE=hlTidesBM[1][0];
			LWBM=hlTidesVE[1][1]; LWVE=hlTidesVE[1][0];		
			HW=(LWBM*Math.pow(Math.sin(twoPi*(D0-HWVE)),2)+LWVE*Math.pow(Math.sin(twoPi*(D0-HWBM)),2))/(Math.pow(Math.sin(twoPi*(D0-HWVE)),2)+Math.pow(Math.sin(twoPi*(D0-HWBM)),2));	
		}
		return HW; 

	}

	
	/**
     * 
     * @param time time in millis
     * @return Difference between the closest high tide and the timestamp (min)
     */
    
    public static int calClosestHighTide(long time, boolean extended){
        int diff;
        ArrayList<TideEvent> tide = new ArrayList<TideEvent>();
        long closestTime;

        tide = calHLTides(time, extended);
        // Init from first element of the list
        
        try {
        	long min = Long.MAX_VALUE;
        	closestTime = tide.get(0).time.getMillis();           
            for (TideEvent t : tide) {
                if ((Math.abs(time - t.time.getMillis()) < min) && (t.type == 1)) {
                    min = Math.abs(time - t.time.getMillis());
                    closestTime = t.time.getMillis();
                }
            }
        }
        catch(IndexOutOfBoundsException iobe) {
        	Log.e(TAG, iobe.getMessage());
        	return 0;
        }
        diff = (int) ((time - closestTime)/60000.0);
        return diff;
    }
     
	
	/**
	 * 
	 * @param time timestamp in milliseconds
	 * @return Coefficient of the closest high tide
	 */
	public static int calClosestHighTideCoeff(long time) {

		ArrayList<Integer> listCoeff = new ArrayList<Integer>();
		ArrayList<Long> listTime = new ArrayList<Long>();
		long min;

		double h1,h2,h3;
		double time2;
		h1 = calHeightPrincipal(time);
		h2 = calHeightPrincipal((long) (time+0.5*60*60*1000));
		// h3 is sampled at time+(j-1)·0.5h, up to 23.5 h ahead. A high is kept only when h2 is
		// strictly above both neighbours.
		for(int j=3;j<=48;j++){
			h3 = calHeightPrincipal((long) (time+(j-1)*0.5*60*60*1000));
			if((h2>h1) && (h2>h3)){
				// Parabolic vertex around the middle sample. (h3-h1)/(2h2-h1-h3) half-steps of 0.5
				// h equals that ratio times 0.25 h, which is 1/96 of a day.
				time2 = (j-2)*0.5*60*60*1000+time+(h3-h1)/(2*h2-h1-h3)/96*(24*60*60*1000.0);
				// Coefficient is the peak height in metres ×100, rounded up. Example: 5.123 m
				// gives 513.
				listCoeff.add((int) Math.ceil(0+calHeightPrincipal((long) time2)*100));
				listTime.add((long) time2);
			}
			h1=h2 ; h2=h3;
		}       
		// Find the index of the high tide closest to the timestamp
		min=Math.abs(time-listTime.get(0));
		int index=0;
		int i = 0;
		for (Long t : listTime) { 
			if ((Math.abs(time - t) < min)) {
				min = Math.abs(time - t);
				index = i;
			}
			i++;
		}

		return listCoeff.get(index);
	}
	
	/**
	 * 
	 * @param time timestamp in milliseconds
	 * @return difference between the closest low tide and the timestamp (min)
	 */
	public static int calClosestLowTide(long time, boolean extended) {

		int diff;
		ArrayList<TideEvent> tide = new ArrayList<TideEvent>();
		long closestTime;

		tide = calHLTides(time, extended);

		// Init from first element of the list
		long min = Long.MAX_VALUE;
		closestTime = tide.get(0).time.getMillis();           
		for (TideEvent t : tide) {
			if ((Math.abs(time - t.time.getMillis()) < min) && (t.type == -1)) {
				min = Math.abs(time - t.time.getMillis());
				closestTime = t.time.getMillis();
			}
		}

		diff = (int) ((time - closestTime)/60000.0);
		return diff;

	}
	
	public static ArrayList<Integer> calCoeffTides(long time){

		ArrayList<Integer> listCoeff = new ArrayList<Integer>();

		double h1,h2,h3;
		double time2;
		h1 = calHeightPrincipal(time);
		h2 = calHeightPrincipal((long) (time+0.5*60*60*1000));
		for(int j=3;j<=48;j++){
			h3 = calHeightPrincipal((long) (time+(j-1)*0.5*60*60*1000));
			// Same peak detection and refinement as calClosestHighTideCoeff, without picking one.
			if((h2>h1) && (h2>h3)){
				time2 = (j-2)*0.5*60*60*1000+time+(h3-h1)/(2*h2-h1-h3)/96*(24*60*60*1000.0);
				listCoeff.add((int) Math.ceil(0+calHeightPrincipal((long) time2)*100));
			}
			h1=h2 ; h2=h3;
		}       
		return listCoeff;
	}
    
		
	/**
	 * Compute HIGH TIDE and LOW TIDE around timestamp.
	 * If full, computes hl tides over 48 hours starting 12 hours before t, else over 24 hours starting at t.
	 * @param t - timestamp in milliseconds
	 * @param full - boolean to indicate if computing hl tides over 48 hours instead of 24 hours
	 * @return an ArrayList containing type of tide (HighTide, LowTide), time, height
	 */
	public static ArrayList<TideEvent> calHLTides(long t, boolean full){
		
		DateTime time;
		
		double Y1, Y2, h3;
		double hours;

		ArrayList<TideEvent> allHLTides = new ArrayList<TideEvent>();

		long timeInit, previousTime, currentTime;

		if(full){
			// With full, the window is t-12h to t+36h.
			timeInit = t-12*60*60*1000;
			hours = 48; // iterate over 48hours step 0.5h
		}
		else{
			timeInit = t;
			hours = 24; // iterate over 24hours step 0.5h
			}

		Y1 = calSlope(timeInit);
		previousTime = timeInit;
		// Samples the slope every 0.5 h. Events are added in time order.
		for(double c=0.5;c<=hours;c+=0.5){
			currentTime = (long) (timeInit+c*60*60*1000);
			Y2 = calSlope(currentTime); // Test the sign of the slope every 0.5hour

			// If the slope goes from negative to zero or positive, there is a low between the two
			// samples. A sample where Y1 is exactly 0 fits neither branch, so a zero hit at
			// currentTime is reported once, not twice.
			if((Y1*Y2 <=0) && (Y1 < 0)){ // LO
				// Linear root of the slope. Example: Y1=-1 and Y2=3 put the low 0.125 h (7.5 min)
				// after previousTime.
				time = new DateTime(previousTime-(long) (0.5*60*60*1000*Y1/(Y2-Y1)), DateTimeZone.UTC);
				h3 = calHeightPrincipal(time.getMillis());	

				TideEvent t2 = new TideEvent();
				t2.type = -1;
				t2.height = h3;
				t2.time = time;
				allHLTides.add(t2);
			}
			else if((Y1*Y2 <=0) && (Y1 > 0)){ // HI
				time = new DateTime(previousTime-(long) (0.5*60*60*1000*Y1/(Y2-Y1)), DateTimeZone.UTC);
				h3 = calHeightPrincipal(time.getMillis());
				TideEvent t2 = new TideEvent();
				t2.type = 1;
				t2.height = h3;
				t2.time = time;
				allHLTides.add(t2);
			}
			previousTime = currentTime;
			Y1=Y2;

		}

		return allHLTides;
	}

	public static TideEvent calHeight(long t) {
		
		TideEvent t2 = new TideEvent();
		TideEvent T2 = new TideEvent();
		TideEvent T3 = new TideEvent();
		DateTime time;

		double h1,h2,h3;
		ArrayList<TideEvent> hltides = new ArrayList<TideEvent>();
		time = new DateTime(t, DateTimeZone.UTC);
		// Calculate Height for timestamp t
		h3 = calHeightPrincipal(t);
		// Central difference over ±6 min decides rising or falling. Only an exactly flat pair
		// falls through to the high/low test.
		h1 = calHeightPrincipal((long) (t-6*60*1000.0));
		h2 = calHeightPrincipal((long) (t+6*60*1000.0));
		double dy = h2-h1;
		if(dy>0)
			t2.type = 2; // ascending
		else 
			if(dy<0)
			t2.type = -2; // descending
		else
			if(dy==0) {
				if((h3-h1)>0)
					t2.type = 1;
				else
					t2.type = -1;
			}

		// Find the hl tides surrounding timestamp t
		hltides = calHLTides(t, true);
		// T2 becomes the last event before t and T3 the first at or after t. A missing side keeps
		// a default event: height 0, type 0, 1980 time.
		for (TideEvent t1 : hltides) {
			if(t1.time.getMillis()>=t){
				T3=t1;
				break;
			}
			T2=t1;
		}

		// Calculate percentage
		h1 = T2.height;
		if(T3.type==-1){// LO
			// Share of the way from the previous extreme to the next, in percent. If T3 has type
			// 0, percent stays 0.
			t2.percent=(h1-h3)/(h1-T3.height)*100;
		}
		else if(T3.type==1){ // HI
			t2.percent=(h3-h1)/(T3.height-h1)*100;
			}	

		t2.height=h3;
		t2.time=time;
		t2.prevHeight=T2.height;
		t2.nextHeight=T3.height;
		return t2;
		
	}
         	
	/** 
	 * Interpolate tide height from the 2 surrounding hltides, for timestamp (s)
	 * @param s timestamp in milliseconds
	 * @param hltides list of hltides
	 * @return hltide (height, time)
	 */
	public static TideEvent calHeightInterpol(long s, ArrayList<TideEvent> hltides) {
		TideEvent t2, hltide_before, hltide_after;

		DateTime time = new DateTime(s, DateTimeZone.UTC);
		hltide_before = new TideEvent();
		hltide_after = new TideEvent();
		for(TideEvent hltide : hltides){
			if(hltide.time.getMillis() >= s) {
				hltide_after = hltide;
				break;
			}
			hltide_before = hltide;
		}

		// Cosine interpolation. At the previous event's time cos=1, which gives its height. At the
		// next event's time cos=-1, which gives that one. Equal event times make the divisor 0.
		double h2 = (hltide_before.height+hltide_after.height + (hltide_before.height-hltide_after.height)*Math.cos((s-hltide_before.time.getMillis())*Math.PI/(hltide_after.time.getMillis()-hltide_before.time.getMillis())))*0.5; 

		t2 = new TideEvent();
		if((hltide_before.height-hltide_after.height)>0)
			t2.type = -2;
		else
			t2.type = 2;
		t2.height = h2;
		t2.time = time;
		if(hltide_after.type==-1){//Descending
			t2.percent=(hltide_before.height-h2)/(hltide_before.height-hltide_after.height)*100;
		}
		else if (hltide_after.type==1)//Ascending
			t2.percent=(h2-hltide_before.height)/(hltide_after.height-hltide_before.height)*100;
		t2.prevHeight = hltide_before.height;
		t2.nextHeight = hltide_after.height;		
		
		return t2;
	}

	/** 
	 * Compute tide height from harmonic constant
	 * @param s timestamp in milliseconds
	 * @return height (m)
	 */
	public static double calHeightPrincipal(long s) {
		double H0=0.0, T0, T;
		double R;
		referenceTime = new DateTime(1980, 1, 1, 0, 0, 0, DateTimeZone.UTC);

		try {
			// Days since 1980-01-01 UTC, shifted by the harbour offset in ms. Example: a TZ of 1
			// gives an offset of 3,600,000 ms, so times are computed 1 h ahead.
			T0 = (s + timeOffset - referenceTime.getMillis())/(24*60*60.0*1000);      // in days
			// angularSpeeds[0] is 2π per day, so only the fraction of the day is used. Whole days
			// would add multiples of 2π and only make the angle larger.
			argAngles[0] = angularSpeeds[0]*(T0-Math.floor(T0));
			for(int i=1;i<=5;i++)
				argAngles[i] = baseAngles[i]+angularSpeeds[i]*T0;      
			//Convert from centimeters to meters
			H0=harmonics[21][7]*0.01;  
			for(int n=0;n<=20;n++) {
				// Starting phase is 90° times column 6 minus the harbour phase from column 8,
				// converted to radians.
				R=degToRad*(90.0*harmonics[n][6]-harmonics[n][8]);
				   for(int k=0;k<=5;k++) {
						// Columns 0..5 hold whole-number multipliers of argAngles, so the int cast
						// does not change them.
						T=(int)harmonics[n][k];
						if(T !=0) {
							R += argAngles[k]*T;
						}
					}
				// Column 7 is in millimetres. The 21 constituent rows are summed on top of the
				// mean level from row 21.
				H0=H0+harmonics[n][7]*0.001*Math.cos(R) ;//harmonics[i][7] is in millimeters  
			}
		}
		catch(RuntimeException e) {
			// Before init_calHeight runs, harmonics is null. The NullPointerException is caught
			// here and 0.0 is returned.
			Log.e(TAG, " "+e.getMessage());
		}
		return H0;
	}


	/**
	 * Compute the time derivative (slope) of the tide height
	 * @param s timestamp in milliseconds
	 * @return slope of the tide height
	 */
	public static double calSlope(long s) {
		double dy,T0,T,dR;
		double R;
		referenceTime = new DateTime(1980, 1, 1, 0, 0, 0, DateTimeZone.UTC);

		// Same time base as calHeightPrincipal. This method has no catch, so it throws before
		// init_calHeight has run.
		T0 = (s + timeOffset - referenceTime.getMillis())/(24*60*60*1000.0);      // in days
		argAngles[0] = angularSpeeds[0]*(T0-Math.floor(T0));
		for(int i=1;i<=5;i++)
			argAngles[i] = baseAngles[i]+angularSpeeds[i]*T0;      
		dy=0;
		
		for(int n=0;n<=20;n++) {
			R=degToRad*(90.0*harmonics[n][6]-harmonics[n][8]);
			dR=0;				
			for(int k=0;k<=5;k++) {
				T=(int)harmonics[n][k];
				if(T !=0) {
					R+=argAngles[k]*T;
					dR+=angularSpeeds[k]*T;
				}
			}
			// The derivative of cos(R) is -sin(R)·dR. dR is in radians per day, so the slope is in
			// metres per day.
			dy=dy-harmonics[n][7]*0.001*Math.sin(R)*dR; //harmonics[i][7] is in millimeters 
		}
		return dy;
	} 
	
	/** 
	 * Create a list of harmonic tides for each 15 minutes from timestamp s to s + 24h15min
	 * @param s timestamp in milliseconds
	 * @return ArrayList which contains tides (time, type, height)
	 */
	public static ArrayList<TideEvent> calHeights(long s) {

		ArrayList<TideEvent> heights = new ArrayList<Tide.TideEvent>();
		double h1, h2, h3;
		long t1;
		// 0.25 is exact in binary, so this always yields 98 samples, 0 to 24.25 h.
		for(double c=0;c<=24.25;c+=0.25) {// step 15 minutes
			t1 = (long) (s+c*60*60*1000);
			DateTime time = new DateTime(t1, DateTimeZone.UTC);
			// Calculate Height for timestamp 
			h3 = calHeightPrincipal(t1);
			h1 = calHeightPrincipal(t1-15*60*1000);
			// ±15 min neighbours give the rising or falling type, as in calHeight.
			h2 = calHeightPrincipal(t1+15*60*1000);
			
			TideEvent t2 = new TideEvent();
			double dy = h2-h1;
			if(dy>0)
				t2.type = 2; // ascending
			else 
				if(dy<0)
				t2.type = -2; // descending
			else
				if(dy==0) {
					if((h3-h1)>0)
						t2.type = 1;
					else
						t2.type = -1;
				}

			t2.height = h3;
			t2.time = time;
			heights.add(t2);
		}
		return heights;
	}
	
	
	/** 
	 * Interpolate tide height from the 2 surrounding hltides, for each quarter of hour from t to t + 24h15min
	 * @param t timestamp in milliseconds
	 * @param hltides list of hltides
	 * @return ArrayList which contains tides (time, type, height)
	 */ 

	public static ArrayList<TideEvent> calHeightsInterpol(long t, ArrayList<TideEvent> hltides) {
		ArrayList<TideEvent> heights = new ArrayList<Tide.TideEvent>();
		TideEvent t1, hltide_before, hltide_after;

		double h2;
		long t2;
		
		// Same 98 quarter-hour steps and cosine interpolation as calHeightInterpol, without
		// percent.
		for(double c=0;c<=24.25;c+=0.25) {// step 15 minutes
			t2 = (long) (t+c*60*60*1000);
			DateTime time = new DateTime(t2, DateTimeZone.UTC);
			hltide_before = new TideEvent();
			hltide_after = new TideEvent();
			for(TideEvent hltide : hltides){
				if(hltide.time.getMillis() >= t2) {
					hltide_after = hltide;
					break;
				}
				hltide_before = hltide;
			}
			h2 = (hltide_before.height+hltide_after.height + (hltide_before.height-hltide_after.height)*Math.cos((t2-hltide_before.time.getMillis())*Math.PI/(hltide_after.time.getMillis()-hltide_before.time.getMillis())))*0.5; 
			t1 = new TideEvent();
			if((hltide_before.height-hltide_after.height)>0)
				t1.type = -2;
			else
				t1.type = 2;

			t1.height = h2;
			t1.time = time;
			heights.add(t1);

		}// end for
		return heights;
	}
	
	/**
	 * Convert type into String
	 * @param type type number
	 * @return type in string (low, high, ascending, descending)
	 */
	public static String getHLTypeString(int type){
		String hl;
		// Codes: 1 high, -1 low, 2 ascending, -2 descending, 0 is the TideEvent default. Requires
		// context to be set.
		switch (type) {

		case 1:
			hl = context.getString(R.string.tide_high_txt);
			break;
		case -1:
			hl = context.getString(R.string.tide_low_txt);
			break;

		case 0:
			hl = "Not set";
			break;

		case 2:
			hl = context.getString(R.string.tide_ascending_txt);
			break;
		case -2:
			hl = context.getString(R.string.tide_descending_txt);
			break;

		default:
			hl = "Invalid";
			break;
		}
		return hl;
	}
	  
	  /**
	   * Must run before any height or slope call. It sets the static state that all other methods
	   * read.
	   */
	  public static void init_calHeight(DB_Tides harborDb, int stationNum) {
		  Tide.harborDb = harborDb;
		  harborId = stationNum;
        baseAngles[0] = 0;
        baseAngles[1] = 78.16*degToRad;
        baseAngles[2] = 279.82*degToRad;
        baseAngles[3] = 349.5*degToRad;
        baseAngles[4] = 208.1*degToRad;
        baseAngles[5] = 282.6*degToRad;
        // Speeds are per day. The first is in radians, the rest are converted from degrees.
        angularSpeeds[0] = 2*Math.PI;
        angularSpeeds[1] = 13.17639673*degToRad;
        angularSpeeds[2] = 0.98564734*degToRad;
        angularSpeeds[3] = 0.11140408*degToRad;
        angularSpeeds[4] = 0.05295392*degToRad;
        angularSpeeds[5] = 4.7069E-05*degToRad;
        // Columns 0..5 are argument multipliers. Column 6 is a quarter-cycle phase multiple.
        // Columns 7 and 8 are filled below. Column 9 scales the harbour amplitude. Column 10 is a
        // 1-based index into the harbour parameters.
        double[][] t = {
                {0.0, 0.0, 1.0,  0.0,     0.0,      0.0,	 0.0,      -1.0,      -1.0,       1.0,	        1.0},
                {1.0,  0.0,   1.0,  0.0,     0.0,      0.0,  1.0,    -1.0,      -1.0,       1.0,	        4.0},
                {1.0, -2.0,  1.0,  0.0,     0.0,      0.0, -1.0,    -1.0,      -1.0,        1.0,	        3.0},
                {1.0, -3.0,  1.0,  1.0,     0.0,      0.0, -1.0,    -1.0,      -1.0,        1.0,	        2.0},
                {1.0, 0.0, -1.0,  0.0,     0.0,      0.0,  1.0,    -1.0,      -1.0,     -0.333333333333333,	        4.0},
                {1.0, -2.0,  1.0,  0.0,    -1.0,      0.0, -1.0,    -1.0,      -1.0,      0.188679245283019,	        3.0},
                {1.0, 0.0,  1.0,  0.0,     1.0,      0.0,  1.0,    -1.0,      -1.0,    0.135135135135135,     4.0},

                {2.0, -2.0,  2.0,  0.0,     0.0,     0.0,  0.0,    -1.0,     -1.0,        1.0,	          6.0},
                {2.0, -3.0,   2.0,  1.0,     0.0,     0.0,  0.0,    -1.0,     -1.0,        1.0,            5.0},
                {2.0,  0.0,   0.0,  0.0,     0.0,     0.0,  0.0,    -1.0,     -1.0,        1.0,            7.0},
                {2.0, -4.0,   2.0,  2.0,     0.0,     0.0,  0.0,    -1.0,     -1.0,    0.131578947368421,     5.0},
                {2.0, -4.0,   4.0,  0.0,     0.0,     0.0,  0.0,    -1.0,     -1.0,    0.158730158730159,     5.0},
                {2.0, -3.0,   4.0, -1.0,     0.0,     0.0,  0.0,    -1.0,     -1.0,    0.188679245283019,     5.0}, 
                {2.0, -1.0,  2.0, -1.0,     0.0,     0.0,  0.0,    -1.0,     -1.0,    -0.0285714285714286,  6.0},
                {2.0,  0.0,  2.0,  0.0,	 0.0,     0.0,  0.0,    -1.0,     -1.0,     0.27027027027027,  7.0},
                {2.0,  0.0, -1.0,  0.0,     0.0,     1.0,  0.0,    -1.0,     -1.0,    0.0588235294117647,   7.0},
                {2.0, -2.0,  2.0,  0.0,	-1.0,     0.0,  0.0,    -1.0,     -1.0,    -0.037037037037037, 6.0},
                {2.0,  0.0,  2.0,  0.0,     1.0,     0.0,  0.0,    -1.0,     -1.0,     0.0833333333333333,    7.0},

                {4.0, -5.0,  4.0,  1.0,	0.0,      0.0,  0.0,     -1.0,      -1.0,      1.0,                    8.0},
                {4.0, -4.0,  4.0,  0.0,        0.0,      0.0,  0.0,     -1.0,      -1.0,      1.0,                    9.0},
                {4.0, -2.0,  2.0,  0.0,	0.0,      0.0,  0.0,     -1.0,      -1.0,      1.0,                    10.0},
                {0.0,  0.0,  0.0,  0.0,	0.0,      0.0,  0.0,     -1.0,      1.0,       1.0,                     0.0}
        };
        // A new literal array is built on every call, so values from a previous harbour are not
        // carried over.
        harmonics = t;        
      
        int[][] param = harborDb.getHarborHarmonicParameters(harborId);
        for(int i=0;i<=20;i++)
        {
        	// Only rows 0..20 read column 10. Row 21 has index 0 there and is never used to index
        	// param.
        	int index = (int)(harmonics[i][10]-1);
            harmonics[i][7] = harmonics[i][9]*param[0][index];
            harmonics[i][8] = param[1][index];
        }
        // Mean level for row 21, converted with ×0.01 in calHeightPrincipal.
        harmonics[21][7] = harborDb.getHarborZ0(harborId);
        timeOffset = harborDb.getHarborTZ(harborId)*3600000.0;
	  }
	  
	  public static class TideEvent {
			public DateTime time;
			public Double height;
			public int type;
			public double percent;
			public double prevHeight;
			public double nextHeight;
			
			public TideEvent(){
				// Defaults stand for "no event": 1980-01-01 UTC, height 0, type 0.
				time = new DateTime(1980,1,1,0,0,0, DateTimeZone.UTC);
				height = 0.0;
				type = 0;
			}
		}
}
