/*
 * Picks which shoreline shapefile a weather routing run uses, fills in its asset path, display
 * description and shoreline id, and saves the path under the "shoreline_filename" default
 * preference. Either constructor resets the shared fields and passes coordinates to setShapefile;
 * the one-argument form takes them from the start and end of the route named by the "route"
 * preference. All four fields are static, so every instance shares them, and the getters report
 * whatever the most recent constructor or setShapefile call left behind. Id 0 means choose
 * automatically from the coordinates; ids 1 to 18 each select one fixed file.
 */
package com.valtarel.paid;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The Class Shoreline.
 */
public class Shoreline {
	
	/** The shapefile desc. */
	public static String shapefileDesc;
	
	/** The in shapefile. */
	public static String inShapefile;
	
	/** The shapefile id. */
	public static int shapefileId;
	
	/** The shapefile type. */
	public static int shapefileType;


	/**
	 * Gets the in shapefile.
	 *
	 * @return the inShapefile
	 */
	public String getInShapefile() {
		// Reads the static field, so the value belongs to the last shoreline set by any instance,
		// not necessarily this one.
		return inShapefile;
	}


	/**
	 * Gets the shapefile desc.
	 *
	 * @return the shapefileDesc
	 */
	public String getShapefileDesc() {
		return shapefileDesc;
	}


	/**
	 * Gets the shapefile id.
	 *
	 * @return the shapefileId
	 */
	public int getShapefileId() {
		return shapefileId;
	}


	/**
	 * Gets the shapefile type.
	 *
	 * @return the shapefileType
	 */
	public int getShapefileType() {
		return shapefileType;
	}


	/**
	 * Instantiates a new shoreline.
	 * Guess shoreline from route coordinates
	 *
	 * @param shapefileId the shapefile id
	 */
	public Shoreline(int shapefileId)  { 
		// The reset is needed because setShapefile only ever raises shapefileType to 1 and leaves
		// the fields untouched for ids it has no case for; without it a Great Lakes type or an old
		// path from an earlier instance would carry over.
		shapefileType=0;
		shapefileDesc="";
		inShapefile="";
		//Guess shoreline from route
		String filename = PreferenceManager.getDefaultSharedPreferences(SailGribApp.getAppContext()).getString("route", "");
		double lat1=0;
		double lon1=0;
		double lat2=0;
		double lon2=0;
		// Names of four characters or fewer are ignored. Splitting on a literal dot keeps only the
		// text before the first dot, so "leg.a.b" becomes "leg", and Route is opened with that
		// stem.
		if (filename.length()> 4) {
			filename = filename.split("\\.")[0];			
			Route route = new Route(filename, true);
			lat1=route.getStartLat();
			lon1=route.getStartLon();
			lat2=route.getEndLat();
			lon2=route.getEndLon();				
		}	
		// The route coordinates only change the outcome when shapefileId is 0; any other id picks
		// its file directly.
		setShapefile(shapefileId, lat1,lon1,lat2,lon2);
	}
	
	/**
	 * Instantiates a new shoreline.
	 *
	 * @param shapefileId the shapefile id
	 * @param lat1 the lat1
	 * @param lon1 the lon1
	 * @param lat2 the lat2
	 * @param lon2 the lon2
	 */
	public Shoreline(int shapefileId, double lat1, double lon1, double lat2,	double lon2) {
		// Same reset as the route-based constructor, for callers that already know the endpoints.
		shapefileType=0;
		shapefileDesc="";
		inShapefile="";
		setShapefile(shapefileId, lat1,lon1,lat2,lon2);
	}
	
	/**
	 * Sets the fields for the given id and persists the chosen path. Only ids 0 through 18 have a
	 * case; any other id leaves path, description and type as they were, and through either
	 * constructor that means an empty path is written.
	 */
	public void setShapefile(int shapefileId, double lat1, double lon1, double lat2,	double lon2) {
		
		Context ctx = SailGribApp.getAppContext();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		// Ids 1 to 18 are stored as given; 0 is replaced inside case 0 by the id of the file it
		// picks.
		if (shapefileId >= 1 && shapefileId <= 18) this.shapefileId=shapefileId;
		switch (shapefileId) {
		
		// Automatic choice. The world shoreline is set first as the fallback, so any path below
		// that finds no regional match keeps it.
		case 0:
			//Guess shoreline from route coordinates	
			this.shapefileId=1;
			shapefileDesc="Auto("+ctx.getResources().getString(R.string.weatherrouting_parameters_shoreline_world)+")";
			inShapefile="sailgrib/shapefile/GSHHS_l_L1_clipped.shp";
			
			// All-zero endpoints are the marker the first constructor leaves when there is no
			// usable route.
			if (lat1==0 && lon1==0 && lat2==0 && lon2==0) break;
			
			//US Great Lakes
			if (Math.min(lat1,lat2)>40 && Math.max(lat1,lat2)<49 && Math.max(lon1,lon2) < -75 && Math.min(lon1, lon2)>-93) {
				// The Great Lakes box is tested before the distance check, so it wins for routes
				// of any length: both endpoints need latitude strictly between 40 and 49 and
				// longitude strictly between -93 and -75. It is the only automatic pick that sets
				// shapefileType to 1.
				inShapefile="sailgrib/shapefile/GSHHS_h_L2_USGreatLakes_clipped.shp";
				this.shapefileId=15;
				shapefileDesc="Auto("+ctx.getResources().getString(R.string.weatherrouting_parameters_shoreline_us_great_lakes)+")";
				shapefileType=1;
				break;
			}			
			else {
				//Short routes: regional shorelines
				if (GeoMath.distance(lat1, lon1, lat2, lon2)<350  ) {
					//France Atlantic
					if (Math.min(lat1,lat2)>42.5 && Math.max(lat1,lat2)<50 && Math.max(lon1,lon2) < 4 && Math.min(lon1, lon2)>-10) {
						// Regional boxes are tried only when GeoMath.distance between the
						// endpoints is under 350. Each box tests the minimum and maximum of both
						// latitudes and both longitudes with strict bounds, so both endpoints must
						// lie inside; the first match breaks out of the switch. Example: (46, -2)
						// to (47, -3) gives min lat 46 > 42.5, max lat 47 < 50, max lon -2 < 4,
						// min lon -3 > -10, so id 14.
						inShapefile="sailgrib/shapefile/GSHHS_h_L1_FranceAtlHR_clipped.shp";
						this.shapefileId=14;
						shapefileDesc="Auto("+ctx.getResources().getString(R.string.weatherrouting_parameters_shoreline_france_atl_hr)+")";
						break;
					}
					else
						//France Med
						if (Math.min(lat1,lat2)>41 && Math.max(lat1,lat2)<44.5 && Math.max(lon1,lon2) < 10 && Math.min(lon1, lon2)>2) {
							// Reached only after France Atlantic fails; a route from (43, 5) to
							// (43.5, 7) fits latitude 41 to 44.5 and longitude 2 to 10 and takes
							// id 13.
							inShapefile="sailgrib/shapefile/GSHHS_h_L1_FranceMedHR_clipped.shp";
							this.shapefileId=13;
							shapefileDesc="Auto("+ctx.getResources().getString(R.string.weatherrouting_parameters_shoreline_france_med_hr)+")";
							break;
						}
						else 
							//Mediterranean
							if ((Math.min(lat1,lat2)>29 && Math.max(lat1,lat2)<46 && Math.max(lon1,lon2) < 36 && Math.min(lon1, lon2)>0)
									||
									(Math.min(lat1,lat2)>34 && Math.max(lat1,lat2)<43 && Math.max(lon1,lon2) < 0 && Math.min(lon1, lon2)>-4.5)
									) {
								// Two boxes are joined with or. Example: (36, -3) to (37, -1)
								// fails the first box because min lon -3 is not above 0, then
								// passes the second (lat 34 to 43, lon -4.5 to 0), so id 11. Most
								// of the first box also lies inside the Europe box tested later,
								// so moving this test after it would hand those routes the Europe
								// file.
								inShapefile="sailgrib/shapefile/GSHHS_h_L1_MediterraneanSeaHR_clipped.shp";
								this.shapefileId=11;
								shapefileDesc="Auto("+ctx.getResources().getString(R.string.weatherrouting_parameters_shoreline_med_sea_hr)+")";
								break;
							}						
							else {
								//Atlantic Europe
								if (Math.min(lat1,lat2)>28 && Math.max(lat1,lat2)<67 && Math.max(lon1,lon2) < 6 && Math.min(lon1, lon2)>-31) {
									// Atlantic Europe spans latitude 28 to 67 and longitude -31 to
									// 6; it covers the France Atlantic box and part of the France
									// Med box, which is why those are tested first.
									inShapefile="sailgrib/shapefile/GSHHS_h_L1_EuropeAtlanticHR_clipped.shp";
									this.shapefileId=12;
									shapefileDesc="Auto("+ctx.getResources().getString(R.string.weatherrouting_parameters_shoreline_europe_atl_hr)+")";
									break;
								}
								else
									//US west coast
									if (Math.min(lat1,lat2)>31.2 && Math.max(lat1,lat2)<48.5 && Math.max(lon1,lon2) < -116 && Math.min(lon1, lon2)>-126) {
										// This box lies wholly inside the later North America box
										// (lat 24 to 60, lon -130 to -60), so only the order gives
										// west coast routes id 18.
										inShapefile="sailgrib/shapefile/GSHHS_h_L1_US_West_Coast_clipped.shp";
										this.shapefileId=18;
										shapefileDesc="Auto("+ctx.getResources().getString(R.string.weatherrouting_parameters_shoreline_us_west_coast_hr)+")";
										break;
									}
									else
										//Europe
										if (Math.min(lat1,lat2)>24 && Math.max(lat1,lat2)<60 && Math.max(lon1,lon2) < 35 && Math.min(lon1, lon2)>-30) {
											inShapefile="sailgrib/shapefile/GSHHS_i_L1_Europe_clipped.shp";
											this.shapefileId=2;
											shapefileDesc="Auto("+ctx.getResources().getString(R.string.weatherrouting_parameters_shoreline_europe)+")";
											break;
										}
										else
											//Caribbean Sea
											if (Math.min(lat1,lat2)>10 && Math.max(lat1,lat2)<24 && Math.max(lon1,lon2) < -58 && Math.min(lon1, lon2)>-82) {
												// The Caribbean box ends at latitude 24, where the
												// North America box starts; with strict bounds a
												// route with an endpoint at exactly 24 matches
												// neither and no later box covers it, so it keeps
												// the world file.
												inShapefile="sailgrib/shapefile/GSHHS_h_L1_Caribbean_clipped.shp";
												this.shapefileId=3;
												shapefileDesc="Auto("+ctx.getResources().getString(R.string.weatherrouting_parameters_shoreline_caribbean)+")";
												break;
											}
											else
												//North America
												if (Math.min(lat1,lat2)>24 && Math.max(lat1,lat2)<60 && Math.max(lon1,lon2) < -60 && Math.min(lon1, lon2)>-130) {
													inShapefile="sailgrib/shapefile/GSHHS_i_L1_NorthAmerica_clipped.shp";
													this.shapefileId=4;
													shapefileDesc="Auto("+ctx.getResources().getString(R.string.weatherrouting_parameters_shoreline_north_america)+")";
													break;
												}
												else
													//South America
													if (Math.min(lat1,lat2)>-50 && Math.max(lat1,lat2)<10 && Math.max(lon1,lon2) < -35 && Math.min(lon1, lon2)>-90) {
														inShapefile="sailgrib/shapefile/GSHHS_i_L1_SouthAmerica_clipped.shp";
														this.shapefileId=5;
														shapefileDesc="Auto("+ctx.getResources().getString(R.string.weatherrouting_parameters_shoreline_south_america)+")";
														break;
													}
													else
														//Australia
														if (Math.min(lat1,lat2)>-46 && Math.max(lat1,lat2)<-6 && Math.max(lon1,lon2) < 180 && Math.min(lon1, lon2)>96) {
															// Latitudes here are negative: both endpoints must
															// lie between -46 and -6, longitude between 96 and
															// 180, and the Oceania file is used under id 8.
															inShapefile="sailgrib/shapefile/GSHHS_i_L1_Oceania_clipped.shp";
															this.shapefileId=8;
															shapefileDesc="Auto("+ctx.getResources().getString(R.string.weatherrouting_parameters_shoreline_oceania)+")";
															break;
														}
														else
															//Asia
															if (Math.min(lat1,lat2)>10 && Math.max(lat1,lat2)<50 && Math.max(lon1,lon2) < 145 && Math.min(lon1, lon2)>65) {
																inShapefile="sailgrib/shapefile/GSHHS_i_L1_Asia_clipped.shp";
																this.shapefileId=9;
																shapefileDesc="Auto("+ctx.getResources().getString(R.string.weatherrouting_parameters_shoreline_asia)+")";
																break;
															}
															else
																//Africa
																if (Math.min(lat1,lat2)>-34 && Math.max(lat1,lat2)<37 && Math.max(lon1,lon2) < 55 && Math.min(lon1, lon2)>-25) {
																	// The Africa box overlaps Europe, which is tested
																	// first: (26, -15) to (27, -14) fails every earlier
																	// box but passes Europe (lat above 24, lon above
																	// -30), so it gets id 2, not 10.
																	inShapefile="sailgrib/shapefile/GSHHS_i_L1_Africa_clipped.shp";
																	this.shapefileId=10;
																	shapefileDesc="Auto("+ctx.getResources().getString(R.string.weatherrouting_parameters_shoreline_africa)+")";
																	break;
																}
																else
																	//US Great Lakes
																	if (Math.min(lat1,lat2)>40 && Math.max(lat1,lat2)<49 && Math.max(lon1,lon2) < -75 && Math.min(lon1, lon2)>-93) {
																		inShapefile="sailgrib/shapefile/GSHHS_h_L2_USGreatLakes_clipped.shp";
																		this.shapefileId=15;
																		shapefileDesc="Auto("+ctx.getResources().getString(R.string.weatherrouting_parameters_shoreline_us_great_lakes)+")";
																		shapefileType=1;
																	}
								// Reached after the last regional test; with no match the world
								// defaults set at the start of case 0 remain.
								break;
							}
				}
				else {
					//Long routes: world shoreline
					inShapefile="sailgrib/shapefile/GSHHS_l_L1_clipped.shp";
					// Routes at or beyond 350 by GeoMath.distance get the world shoreline unless
					// the Great Lakes box above already took them.
					this.shapefileId=1;
					shapefileDesc="Auto("+ctx.getResources().getString(R.string.weatherrouting_parameters_shoreline_world)+")";
				}
			}
			
			break; 
		// Manual choices use the plain description without the Auto wrapper, and shapefileId was
		// already stored at the range check; of these cases only 15 changes shapefileType.
		case 1:
			inShapefile="sailgrib/shapefile/GSHHS_l_L1_clipped.shp";
			shapefileDesc=ctx.getResources().getString(R.string.weatherrouting_parameters_shoreline_world);
			break; 
		case 2:
			inShapefile="sailgrib/shapefile/GSHHS_i_L1_Europe_clipped.shp";
			shapefileDesc=ctx.getResources().getString(R.string.weatherrouting_parameters_shoreline_europe);
			break;
		case 3:
			inShapefile="sailgrib/shapefile/GSHHS_h_L1_Caribbean_clipped.shp";
			shapefileDesc=ctx.getResources().getString(R.string.weatherrouting_parameters_shoreline_caribbean);
			break;
		case 4:
			inShapefile="sailgrib/shapefile/GSHHS_i_L1_NorthAmerica_clipped.shp";
			shapefileDesc=ctx.getResources().getString(R.string.weatherrouting_parameters_shoreline_north_america);
			break;
		case 5:
			inShapefile="sailgrib/shapefile/GSHHS_i_L1_SouthAmerica_clipped.shp";
			shapefileDesc=ctx.getResources().getString(R.string.weatherrouting_parameters_shoreline_south_america);
			break;
		// Ids 6, 7, 16 and 17 are reachable only by choosing them directly; the automatic branch
		// never selects them.
		case 6:
			inShapefile="sailgrib/shapefile/GSHHS_i_L1_EastPacific_clipped.shp";
			shapefileDesc=ctx.getResources().getString(R.string.weatherrouting_parameters_shoreline_east_pacific);
			break;
		case 7:
			inShapefile="sailgrib/shapefile/GSHHS_i_L1_WestPacific_clipped.shp";
			shapefileDesc=ctx.getResources().getString(R.string.weatherrouting_parameters_shoreline_west_pacific);
			break;
		case 8:
			inShapefile="sailgrib/shapefile/GSHHS_i_L1_Oceania_clipped.shp";
			shapefileDesc=ctx.getResources().getString(R.string.weatherrouting_parameters_shoreline_oceania);
			break;
		case 9:
			inShapefile="sailgrib/shapefile/GSHHS_i_L1_Asia_clipped.shp";
			shapefileDesc=ctx.getResources().getString(R.string.weatherrouting_parameters_shoreline_asia);
			break;
		case 10:
			inShapefile="sailgrib/shapefile/GSHHS_i_L1_Africa_clipped.shp";
			shapefileDesc=ctx.getResources().getString(R.string.weatherrouting_parameters_shoreline_africa);
			break;
		case 11:
			inShapefile="sailgrib/shapefile/GSHHS_h_L1_MediterraneanSeaHR_clipped.shp";
			shapefileDesc=ctx.getResources().getString(R.string.weatherrouting_parameters_shoreline_med_sea_hr);
			break;
		case 12:
			inShapefile="sailgrib/shapefile/GSHHS_h_L1_EuropeAtlanticHR_clipped.shp";
			shapefileDesc=ctx.getResources().getString(R.string.weatherrouting_parameters_shoreline_europe_atl_hr);
			break;
		case 13:
			inShapefile="sailgrib/shapefile/GSHHS_h_L1_FranceMedHR_clipped.shp";
			shapefileDesc=ctx.getResources().getString(R.string.weatherrouting_parameters_shoreline_france_med_hr);
			break;
		case 14:
			inShapefile="sailgrib/shapefile/GSHHS_h_L1_FranceAtlHR_clipped.shp";
			shapefileDesc=ctx.getResources().getString(R.string.weatherrouting_parameters_shoreline_france_atl_hr);
			break;
		case 15:
			inShapefile="sailgrib/shapefile/GSHHS_h_L2_USGreatLakes_clipped.shp";
			shapefileDesc=ctx.getResources().getString(R.string.weatherrouting_parameters_shoreline_us_great_lakes);
			shapefileType=1;
			break;
		case 16:
			inShapefile="sailgrib/shapefile/GSHHS_h_L1_Baltic_West_clipped.shp";
			shapefileDesc=ctx.getResources().getString(R.string.weatherrouting_parameters_shoreline_baltic_hr);
			break;
		case 17:
			inShapefile="sailgrib/shapefile/GSHHS_h_L1_US_East_Coast_clipped.shp";
			shapefileDesc=ctx.getResources().getString(R.string.weatherrouting_parameters_shoreline_us_east_coast_hr);
			break;
			
		case 18:
			inShapefile="sailgrib/shapefile/GSHHS_h_L1_US_West_Coast_clipped.shp";
			shapefileDesc=ctx.getResources().getString(R.string.weatherrouting_parameters_shoreline_us_west_coast_hr);
			break;
		}	
		
		// The path is saved whether or not a case matched, so the "shoreline_filename" preference
		// always mirrors inShapefile; commit writes synchronously and its boolean result is not
		// checked.
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("shoreline_filename", inShapefile);
		editor.commit();
	}
}
