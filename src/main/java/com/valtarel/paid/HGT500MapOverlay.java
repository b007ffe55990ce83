/*
 * Builds and paints semi-transparent filled bands of a gridded value field on an osmdroid map.
 * When there are more than two points, the constructor runs calcIsoHGT500 once for each of
 * thirteen thresholds. Each run walks the grid cell by cell, cuts each cell at the threshold by
 * linear interpolation, and appends IsoPolygon pieces in microdegree coordinates to polygons.
 * draw() later feeds consecutive polygons with the same isoValue into one shared path through
 * IsoPolygon.drawPolygon, and fills each run in a colour from setColorForElevation. All geometry
 * is computed up front, so draw only projects and paints, and two preferences can hide the
 * overlay.
 */
package com.valtarel.paid;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.Projection;
import org.osmdroid.views.overlay.Overlay;

/**
 * The overlay owns the finished polygons and a single Path. drawPolygon appends to that path and
 * draw fills it, so both must run within one draw pass.
 */
public class HGT500MapOverlay extends Overlay{

	/**
	 * Scratch points reused by every drawPolygon call for screen conversion; their contents hold
	 * only until the next conversion.
	 */
	public final Point tempPoint1 = new Point();
	public final Point tempPoint2 = new Point();
	/**
	 * Outline collected from one run of equal isoValue polygons and filled by draw, which rewinds
	 * it at the start and after each fill.
	 */
	public final Path path;


	// ===========================================================
	// Fields
	// ===========================================================
	protected Paint mFillPaint;
	/**
	 * Last colour chosen by setColorForElevation, kept between calls, so a NaN value, which
	 * matches no band, reuses the previous colour.
	 */
	public int red, green, blue;
	public int alpha = 100;
	/**
	 * Target sample count from which step is derived; larger grids are thinned.
	 */
	public int maxPoints = 10000;
	/**
	 * Grid stride in both directions, set in the constructor; the number of cells drops by about
	 * step squared.
	 */
	public int step = 1;

	public int pointCount;
	/**
	 * Every IsoPolygon from all thresholds, in creation order. draw fills polygons with equal
	 * isoValue together only when they sit next to each other here.
	 */
	public ArrayList polygons;

	/**
	 * Replaced for each cell and after each piece is added, so it only carries the piece being
	 * built.
	 */
	public IsoPolygon currentPolygon;
	public SharedPreferences prefs;

	public boolean debug = false;
	/**
	 * When false, every two-crossing case except top plus right adds no polygon.
	 */
	public boolean connectEdges = true;

	// ===========================================================
	// Constructors
	// ===========================================================
	public HGT500MapOverlay(Context ctx, int nLong, int nLat, float[] alt500Val, double latlon[], int pCount) {
		super(ctx);

		pointCount = pCount;

		prefs = PreferenceManager.getDefaultSharedPreferences(ctx);


		// The integer division runs before the root. E.g. 45000 points: 45000/10000 = 4, sqrt 4 =
		// 2, so step = 3; any count below 10000 gives 0 and step 1.
		step = (int) (Math.sqrt((double) (pointCount / maxPoints)) + 1);

		currentPolygon = new IsoPolygon();

		polygons = new ArrayList();
		path = new Path();

		mFillPaint = new Paint();
		mFillPaint.setAntiAlias(true);
		mFillPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		mFillPaint.setStrokeWidth(1);

		if (debug) Log.v("HGT500MapOverlay", "nLong = "+nLong);
		if (debug) Log.v("HGT500MapOverlay", "nLat = "+nLat);
		if (debug) Log.v("HGT500MapOverlay", "nLong * nLat = "+nLong * nLat );
		if (debug) Log.v("HGT500MapOverlay", "maxPoints = "+maxPoints );

		if (debug) Log.v("HGT500MapOverlay", "inc = "+step );

		if (debug) Log.v("HGT500MapOverlay", "Creating mPath" );

		// With two or fewer points no polygons are computed and draw paints nothing.
		if(pointCount > 2) {

			// Ascending thresholds; each call uses the gap to the next value as its band width, so
			// 5000 gets 100 and 1000 gets 4000.
			int[] mIsoVal = new int[]{1000, 5000, 5100, 5200, 5300, 5400, 5500, 5600, 5700, 5800, 5900, 6000, 10000};

			// the last iso value keeps the difference of the one before it
			int mIsoValDiff = 0;
			for(int i=0;i<=12;i++) {
				if(i<12) { mIsoValDiff = mIsoVal[i+1] - mIsoVal[i]; }
				// Each call appends to polygons, so the list is ordered by threshold and, within
				// one threshold, by pass.
				calcIsoHGT500(nLong, nLat, mIsoVal[i], mIsoValDiff, latlon, alt500Val);

			}
		} //end if pointCount>2


	}

	/**
	 * Picks one of twelve colours in 60-unit steps from 5280 to 5880 and writes it into paint with
	 * the fixed alpha. E.g. 5300 falls in [5280, 5340) and gives (0, 255, 126); anything below
	 * 5280, including the 1000 band, gets the first colour.
	 */
	private void setColorForElevation(double ele, Paint paint) {

		// Palette blue to yellow to red

		if (ele < 5280.0) {
			red = 0;
			green = 255;
			blue = 190;
		}
		else if ((ele >= 5280.0) && (ele < 5340.0)) {
			red = 0;
			green = 255;
			blue = 126;
		}
		else if ((ele >= 5340.0) && (ele < 5400.0)) {
			red = 0;
			green = 255;
			blue = 63;
		}
		else if ((ele >= 5400.0) && (ele < 5460.0)) {
			red = 1;
			green = 255;
			blue = 0;
		}
		else if ((ele >= 5460.0) && (ele < 5520.0)) {
			red = 65;
			green = 255;
			blue = 0;
		}
		else if ((ele >= 5520.0) && (ele < 5580.0)) {
			red = 128;
			green = 255;
			blue = 0;
		}
		else if ((ele >= 5580.0) && (ele < 5640.0)) {
			red = 192;
			green = 255;
			blue = 0;
		}
		else if ((ele >= 5640.0) && (ele < 5700.0)) {
			red = 255;
			green = 255;
			blue = 0;
		}
		else if ((ele >= 5700.0) && (ele < 5760.0)) {
			red = 255;
			green = 191;
			blue = 0;
		}
		else if ((ele >= 5760.0) && (ele < 5820.0)) {
			red = 255;
			green = 127;
			blue = 0;
		}
		else if ((ele >= 5820.0) && (ele < 5880.0)) {
			red = 255;
			green = 64;
			blue = 0;
		}
		else if (ele >= 5880.0) {
			red = 255;
			green = 0;
			blue = 0;
		}

		// alpha 100 of 255 leaves the map visible under the fill.
		paint.setARGB(alpha, red, green, blue);
	}


	/**
	 * Paints the iso polygons onto the map
	 */
	@Override
	public void draw(final Canvas canvas, final MapView mapView, final boolean shadow) {
		// osmdroid also calls draw for a shadow layer; only the normal pass paints.
		if (shadow) {
			return;
		}

		// Both preferences default to true, so the overlay shows until either one is switched off.
		if(!prefs.getBoolean("display_grib", true)) return;
		if(!prefs.getBoolean("display_hgt500", true)) return;

		final Projection projection = mapView.getProjection();

		path.rewind();  //clears the path

		try {

			if(polygons.size() > 0) {
				double mIsoVal0 = ((IsoPolygon) polygons.get(0)).isoValue;

				setColorForElevation(mIsoVal0, mFillPaint);
				// When isoValue changes, the path collected so far is filled in the previous
				// value's colour and emptied before the new run starts. Equal values that are not
				// adjacent end up in separate fills.
				for (Object polygon : polygons) {
					if(((IsoPolygon) polygon).isoValue != mIsoVal0) {
						if (debug) Log.v("HGT500Map draw", "canvas.drawPath mIsoVal0 :"+mIsoVal0);

						setColorForElevation(mIsoVal0, mFillPaint);
						canvas.drawPath(path, mFillPaint);
						path.rewind();

						mIsoVal0 = ((IsoPolygon) polygon).isoValue;
					}
					((IsoPolygon) polygon).drawPolygon(canvas, mapView, shadow, projection);
				}
				// Fills the last run, which the loop never fills because no later value change
				// follows it.
				setColorForElevation(mIsoVal0, mFillPaint);
				canvas.drawPath(path, mFillPaint);
			}
		} catch (IndexOutOfBoundsException e) {
			// An index error only logs. Runs already filled stay on the canvas, and the rest of
			// this pass is skipped.
			Log.e("HGT500", "IndexOutOfBoundsException: "+e.getMessage());
		}
	}

	/**
	 * latlon holds interleaved pairs, the first read as longitude and the second as latitude, row
	 * by row with nLong points per row; alt500Val uses the same row-major order. Longitude comes
	 * only from the first row and latitude only from the first column. Results are appended to
	 * polygons, and nothing is cleared.
	 */
	public final void calcIsoHGT500(int nLong, int nLat, double isoVal, int mIsoValDiff, double latlon[], float alt500Val[]) {
		double val0;
		int lon0, lon1;
		double val1;
		int lat0, lat1;
		double val2;
		double val3;

		// threshold shifted slightly below the iso value
		double mIsoVal0 = isoVal - 3.1415926535897933E-6;
		// Pass one tags its pieces one band lower, so they take the lower band's colour. E.g.
		// isoVal 5200 with band 100 gives tags just under 5100 for pass one and just under 5200
		// for pass two. The downward shift also makes a corner exactly equal to isoVal count as
		// above.
		double polygonIsoVal = mIsoVal0 - mIsoValDiff;

		int j, k;
		boolean mCase0Done = false;

		int jj;

		for(jj=0;jj<2;jj++) {  //Run twice. First for the cell parts below the threshold (stored with the lower band's value), then for the parts above it
			// Every piece-choosing test below flips on mCase0Done, so pass one keeps the side of
			// each crossing below the threshold and pass two the side above.
			if(jj==1) { polygonIsoVal = mIsoVal0; mCase0Done = true; }
			// A final row is reached only when nLat - 1 is a multiple of step. E.g. nLat 11 with
			// step 3 gives j = 0, 3, 6, which covers rows 0 to 9 and leaves out row 10.
			for (j=0;j<nLat-step;j+=step) {   //we stop before the end so we can access j+step later.
				for (k=0;k<nLong-step;k+=step) {   //we stop before the end so we can access k+step later.
					// Scaled to microdegrees and truncated to int for the GeoPoint constructor;
					// lon0/lon1 are the cell's left and right, lat0/lat1 its bottom and top.
					lon0 = (int) (latlon[2*k]*1000000);
					lon1 = (int) (latlon[2*(k+step)]*1000000);
					lat0 = (int) (latlon[2*(j*nLong) + 1]*1000000);
					lat1 = (int) (latlon[2*((j+step)*nLong) + 1]*1000000);
					// Corners: val0 bottom-left, val1 bottom-right, val2 top-left, val3 top-right.
					val0 = alt500Val[(j*nLong) + k];
					val1 = alt500Val[(j*nLong) + k+step];
					val2 = alt500Val[((j+step)*nLong) + k];
					val3 = alt500Val[((j+step)*nLong) + k+step];

					// A cell is handled only if at least one corner lies in [threshold, threshold
					// + band width); other cells add nothing in either pass.
					if(((val0 >= mIsoVal0) && (val0 < (mIsoVal0+mIsoValDiff))) || ((val2 >= mIsoVal0) && (val2 < (mIsoVal0+mIsoValDiff))) || ((val1 >= mIsoVal0) && (val1 < (mIsoVal0+mIsoValDiff))) || ((val3 >= mIsoVal0) && (val3 < (mIsoVal0+mIsoValDiff)))) {
						int numPoints = 0;
						int mCase0Lat = 0, mCase0Lon = 0, mCase1Lat = 0, mCase1Lon = 0, mCase2Lat = 0, mCase2Lon = 0, mCase3Lat = 0, mCase3Lon = 0;
						boolean hasCase0 = false, hasCase1 = false, hasCase2 = false, hasCase3 = false;
						int mCase2Top = 0;
						int mSideTop = 0;

						//Case 0: top side, between val2 and val3
						//Case 1: bottom side, between val0 and val1
						//Case 2: left side, between val0 and val2
						//Case 3: right side, between val1 and val3

						if(!(((val2-mIsoVal0) * (val3-mIsoVal0)) > 0)) { mCase0Lon = (int) (lon1 + (lon0-lon1)/(val2-val3) * (  mIsoVal0 - val3)); mCase0Lat = lat1; if(val2 > val3) mCase2Top = 1; hasCase0 = true; numPoints++; }
						// An edge counts as crossed when the product of its ends' distances from
						// the threshold is not positive, and the crossing point is linearly
						// interpolated. E.g. val2 5000, val3 5200, threshold near 5100: the
						// product is about -10000, and lon1 + (lon0 - lon1) / -200 * -100 gives
						// the midpoint. mCase2Top gains one for each horizontal edge whose left
						// end is higher.
						if(!(((val0-mIsoVal0) * (val1-mIsoVal0)) > 0)) { mCase1Lon = (int) (lon1 + (lon0-lon1)/(val0-val1) * (  mIsoVal0 - val1)); if(val0 > val1) { mCase2Top += 1; }  mCase1Lat = lat0;  hasCase1 = true; numPoints++; }
						// The vertical edges are also skipped when an end equals the threshold
						// exactly, so numPoints can be odd; only 0, 2 and 4 build polygons.
						// mSideTop counts vertical edges whose top end is higher.
						if(!(((val0-mIsoVal0) * (val2-mIsoVal0)) > 0) && (val0 != mIsoVal0) && (val2 != mIsoVal0)) { mCase2Lat = (int) (lat1 + (lat0-lat1)/(val0-val2) * (  mIsoVal0 - val2)); mCase2Lon = lon0; if(val2 > val0) { mSideTop = 1; }  hasCase2 = true; numPoints++; }
						if(!(((val1-mIsoVal0) * (val3-mIsoVal0)) > 0) && (val1 != mIsoVal0) && (val3 != mIsoVal0)) { mCase3Lat = (int) (lat1 + (lat0-lat1)/(val1-val3) * (  mIsoVal0 - val3)); if(val3 > val1) { mSideTop += 1; }  mCase3Lon = lon1;  hasCase3 = true; numPoints++; }

						// A fresh polygon per cell keeps pieces already in polygons from being
						// changed later.
						currentPolygon = new IsoPolygon();

						if(numPoints == 0 && mCase0Done) { //No boundary crossing: the whole cell lies in the band, or none of it does.
							// Only pass two adds the whole cell, tagged with the threshold, so an
							// in-band cell gets one rectangle.
							if(val0 < (mIsoVal0+mIsoValDiff) && (val2 < (mIsoVal0+mIsoValDiff)) && (val1 < (mIsoVal0+mIsoValDiff)) && (val3 < (mIsoVal0+mIsoValDiff)) && val0 >= mIsoVal0 && (val2 >= mIsoVal0) && (val1 >= mIsoVal0) && (val3 >= mIsoVal0)) {
								GeoPoint[] pts = new GeoPoint[] {
										new GeoPoint(lat0, lon0),
										new GeoPoint(lat0, lon1),
										new GeoPoint(lat1, lon1),
										new GeoPoint(lat1, lon0)
								};
								List<GeoPoint> l = Arrays.asList(pts);

								currentPolygon.setPolygon(l, polygonIsoVal);
								polygons.add(currentPolygon);
							}
						}
						// Four crossings mean a saddle. Both passes add the same shape here and
						// differ only in the tag.
						if(numPoints == 4) {
							if(((val0 + val1 + val2 + val3 ) / 4) <= mIsoVal0) {  //Average below the threshold: two separate corner triangles
								// With val0 >= val1 the triangles cut off the bottom-left and
								// top-right corners; otherwise the bottom-right and top-left.
								if(val0 >= val1) {
									GeoPoint[] pts = new GeoPoint[] {
											new GeoPoint(mCase1Lat, mCase1Lon),
											new GeoPoint(mCase2Lat, mCase2Lon),
											new GeoPoint(lat0, lon0)
									};
									List<GeoPoint> l = Arrays.asList(pts);

									currentPolygon.setPolygon(l, polygonIsoVal);
									polygons.add(currentPolygon);

									currentPolygon = new IsoPolygon();
									GeoPoint[] pts1 = new GeoPoint[] {
											new GeoPoint(mCase0Lat, mCase0Lon),
											new GeoPoint(mCase3Lat, mCase3Lon),
											new GeoPoint(lat1, lon1)
									};
									List<GeoPoint> l1 = Arrays.asList(pts1);

									currentPolygon.setPolygon(l1, polygonIsoVal);
									polygons.add(currentPolygon);
								}
								else {
									GeoPoint[] pts = new GeoPoint[] {
											new GeoPoint(mCase3Lat, mCase3Lon),
											new GeoPoint(mCase1Lat, mCase1Lon),
											new GeoPoint(lat0, lon1)
									};
									List<GeoPoint> l = Arrays.asList(pts);

									currentPolygon.setPolygon(l, polygonIsoVal);
									polygons.add(currentPolygon);

									currentPolygon = new IsoPolygon();
									GeoPoint[] pts1 = new GeoPoint[] {
											new GeoPoint(mCase2Lat, mCase2Lon),
											new GeoPoint(mCase0Lat, mCase0Lon),
											new GeoPoint(lat1, lon0)
									};
									List<GeoPoint> l1 = Arrays.asList(pts1);

									currentPolygon.setPolygon(l1, polygonIsoVal);
									polygons.add(currentPolygon);
								}
							}
							else {  //Average above the threshold: one hexagon through the four crossings


								// The hexagon keeps the bottom-left and top-right corners when
								// val0 >= val1, else the bottom-right and top-left, joined through
								// the four crossings.
								if(val0 >= val1) {
									GeoPoint[] pts = new GeoPoint[] {
											new GeoPoint(mCase1Lat, mCase1Lon),
											new GeoPoint(mCase3Lat, mCase3Lon),
											new GeoPoint(lat1, lon1),
											new GeoPoint(mCase0Lat, mCase0Lon),
											new GeoPoint(mCase2Lat, mCase2Lon),
											new GeoPoint(lat0, lon0)
									};
									List<GeoPoint> l = Arrays.asList(pts);

									currentPolygon.setPolygon(l, polygonIsoVal);
									polygons.add(currentPolygon);
								}
								else {
									GeoPoint[] pts = new GeoPoint[] {
											new GeoPoint(mCase1Lat, mCase1Lon),
											new GeoPoint(lat0, lon1),
											new GeoPoint(mCase3Lat, mCase3Lon),
											new GeoPoint(mCase0Lat, mCase0Lon),
											new GeoPoint(lat1, lon0),
											new GeoPoint(mCase2Lat, mCase2Lon)
									};
									List<GeoPoint> l = Arrays.asList(pts);

									currentPolygon.setPolygon(l, polygonIsoVal);
									polygons.add(currentPolygon);
								}

							} //end if else numpoints==4

						}
						// Exactly two crossed edges select one of the six pair branches. Each test
						// reads (flag matches and pass two) or (flag differs and pass one), so the
						// two passes take opposite sides of the crossing line.
						if(numPoints == 2) {
							if(hasCase0&&hasCase1) {
								GeoPoint ptCase1 = new GeoPoint(mCase1Lat, mCase1Lon);
								GeoPoint ptCase0 = new GeoPoint(mCase0Lat, mCase0Lon);
								GeoPoint[] pts = null;
								if(connectEdges == true) {
									// A value of 2 means the left end is higher on both edges. In
									// that case pass two takes the left half; otherwise pass one
									// does, and the other pass takes the right half.
									if(((mCase2Top==2) && mCase0Done) || ((mCase2Top!=2) && !mCase0Done)) {
										pts = new GeoPoint[] {
												ptCase1,
												ptCase0,
												new GeoPoint(lat1, lon0),
												new GeoPoint(lat0, lon0)
										};
										List<GeoPoint> l = Arrays.asList(pts);
										currentPolygon.setPolygon(l, polygonIsoVal);
										polygons.add(currentPolygon);
									}
									else {
										pts = new GeoPoint[] {
												ptCase1,
												ptCase0,
												new GeoPoint(lat1, lon1),
												new GeoPoint(lat0, lon1)
										};
										List<GeoPoint> l = Arrays.asList(pts);
										currentPolygon.setPolygon(l, polygonIsoVal);
										polygons.add(currentPolygon);
									}

								}
							}
							if(hasCase0&&hasCase3) {
								GeoPoint ptCase3 = new GeoPoint(mCase3Lat, mCase3Lon);
								GeoPoint ptCase0 = new GeoPoint(mCase0Lat, mCase0Lon);
								GeoPoint[] pts = null;
								// Only the top edge adds to mCase2Top here, so 1 means val2 > val3
								// and the top-right corner is low. Pass two takes the pentagon of
								// the other three corners, and pass one the top-right triangle.
								if(((mCase2Top==1) && mCase0Done) || ((mCase2Top!=1) && !mCase0Done)) {
									pts = new GeoPoint[] {
											ptCase3,
											ptCase0,
											new GeoPoint(lat1, lon0),
											new GeoPoint(lat0, lon0),
											new GeoPoint(lat0, lon1)
									};
									List<GeoPoint> l = Arrays.asList(pts);

									currentPolygon.setPolygon(l, polygonIsoVal);
									polygons.add(currentPolygon);
								}
								else {
									pts = new GeoPoint[] {
											ptCase3,
											ptCase0,
											new GeoPoint(lat1, lon1)
									};
									List<GeoPoint> l = Arrays.asList(pts);
									currentPolygon.setPolygon(l, polygonIsoVal);
									polygons.add(currentPolygon);
								}
							}
							if(hasCase0&&hasCase2) {
								GeoPoint ptCase0 = new GeoPoint(mCase0Lat, mCase0Lon);
								GeoPoint ptCase2 = new GeoPoint(mCase2Lat, mCase2Lon);
								GeoPoint[] pts = null;
								if(connectEdges == true) {
									// Again 1 means val2 > val3, so the top-left corner is the
									// high one. Pass two takes that triangle, and pass one the
									// pentagon.
									if(((mCase2Top==1) && mCase0Done) || ((mCase2Top!=1) && !mCase0Done)) {
										pts = new GeoPoint[] {
												ptCase0,
												ptCase2,
												new GeoPoint(lat1, lon0)
										};
										List<GeoPoint> l = Arrays.asList(pts);
										currentPolygon.setPolygon(l, polygonIsoVal);
										polygons.add(currentPolygon);
									}
									else {
										pts = new GeoPoint[] {
												ptCase0,
												ptCase2,
												new GeoPoint(lat0, lon0),
												new GeoPoint(lat0, lon1),
												new GeoPoint(lat1, lon1)
										};
										List<GeoPoint> l = Arrays.asList(pts);
										currentPolygon.setPolygon(l, polygonIsoVal);
										polygons.add(currentPolygon);
									}

								}
							}
							if(hasCase2&&hasCase3) {
								GeoPoint ptCase2 = new GeoPoint(mCase2Lat, mCase2Lon);
								GeoPoint ptCase3 = new GeoPoint(mCase3Lat, mCase3Lon);
								GeoPoint[] pts = null;
								if(connectEdges == true) {
									// 2 means the top end is higher on both vertical edges, so
									// pass two takes the top half and pass one the bottom half.
									if(((mSideTop==2) && mCase0Done) || ((mSideTop!=2) && !mCase0Done)) {
										pts = new GeoPoint[] {
												ptCase2,
												ptCase3,
												new GeoPoint(lat1, lon1),
												new GeoPoint(lat1, lon0)
										};
										List<GeoPoint> l = Arrays.asList(pts);
										currentPolygon.setPolygon(l, polygonIsoVal);
										polygons.add(currentPolygon);
									}
									else {
										pts = new GeoPoint[] {
												ptCase2,
												ptCase3,
												new GeoPoint(lat0, lon1),
												new GeoPoint(lat0, lon0)
										};
										List<GeoPoint> l = Arrays.asList(pts);
										currentPolygon.setPolygon(l, polygonIsoVal);
										polygons.add(currentPolygon);
									}
								}
							}
							if(hasCase2&&hasCase1) {
								GeoPoint ptCase2 = new GeoPoint(mCase2Lat, mCase2Lon);
								GeoPoint ptCase1 = new GeoPoint(mCase1Lat, mCase1Lon);
								GeoPoint[] pts = null;
								if(connectEdges == true) {
									// Only the bottom edge counts here, so 1 means val0 > val1 and
									// the bottom-left corner is high. Pass two takes that
									// triangle, and pass one the pentagon.
									if(((mCase2Top==1) && mCase0Done) || ((mCase2Top!=1) && !mCase0Done)) {
										pts = new GeoPoint[] {
												ptCase2,
												ptCase1,
												new GeoPoint(lat0, lon0)
										};
										List<GeoPoint> l = Arrays.asList(pts);
										currentPolygon.setPolygon(l, polygonIsoVal);
										polygons.add(currentPolygon);
									}
									else {
										pts = new GeoPoint[] {
												ptCase2,
												ptCase1,
												new GeoPoint(lat0, lon1),
												new GeoPoint(lat1, lon1),
												new GeoPoint(lat1, lon0)
										};
										List<GeoPoint> l = Arrays.asList(pts);
										currentPolygon.setPolygon(l, polygonIsoVal);
										polygons.add(currentPolygon);
									}
								}
							}
							if(hasCase3&&hasCase1) {
								GeoPoint ptCase1 = new GeoPoint(mCase1Lat, mCase1Lon);
								GeoPoint ptCase3 = new GeoPoint(mCase3Lat, mCase3Lon);
								GeoPoint[] pts = null;
								if(connectEdges == true) {
									// 1 means val0 > val1, so the bottom-right corner is low. Pass
									// two takes the pentagon without it, and pass one the
									// bottom-right triangle.
									if(((mCase2Top==1) && mCase0Done) || ((mCase2Top!=1) && !mCase0Done)) {
										pts = new GeoPoint[] {
												ptCase1,
												ptCase3,
												new GeoPoint(lat1, lon1),
												new GeoPoint(lat1, lon0),
												new GeoPoint(lat0, lon0)
										};
										List<GeoPoint> l = Arrays.asList(pts);
										currentPolygon.setPolygon(l, polygonIsoVal);
										polygons.add(currentPolygon);
									}
									else {
										pts = new GeoPoint[] {
												ptCase1,
												ptCase3,
												new GeoPoint(lat0, lon1)
										};
										List<GeoPoint> l = Arrays.asList(pts);

										currentPolygon.setPolygon(l, polygonIsoVal);
										polygons.add(currentPolygon);
									}
								}
							}
						}

					}

				} //end for k
			} // end for j
		} //ends for jj (run twice)
		if (debug) Log.v("HGT500Map calcIsoHGT500", "mPolygons : " + polygons.size());

	}

	// ===========================================================
	// Inner and Anonymous Classes
	// ===========================================================
	public class IsoPolygon {
		/**
		 * Holds one Point per vertex, first as (latE6, lonE6); the first drawPolygon overwrites
		 * them in place with projected values.
		 */
		public ArrayList points;
		public int[][] latLonE6 = new int[0][2];
		/**
		 * Set once points hold projected values; setPolygon clears it so that new vertices are
		 * projected again.
		 */
		public boolean projected;
		public double isoValue = 0.0D;

		public IsoPolygon() {
			points = new ArrayList();
			isoValue=0;
			projected = false;
		}

		/**
		 * Adds this polygon as a closed subpath to the overlay's shared path without painting;
		 * draw does the fill. Geographic-to-projected conversion runs once and is cached in
		 * points, and each draw only converts those to screen pixels for the current view. Fewer
		 * than two vertices add nothing.
		 */
		public void drawPolygon(Canvas canvas, MapView mapView, boolean shadow, Projection projection){
			int numPoints = points.size();
			if(numPoints < 2) {
				return;
			}

			if(!projected) {
				for (int i=0; i < numPoints; i++) {
					Point point = (Point) points.get(i);
					// The result overwrites the same Point, so the raw microdegree values in
					// points are gone after the first draw.
					projection.toProjectedPixels(point.x, point.y, point);
				}

				projected = true;
			}

			// draw each segment
			Point last = projection.toPixelsFromProjected((Point) points.get(0), tempPoint1);
			path.moveTo(last.x, last.y);
			// Starting again at index 0 repeats the first vertex once; close then joins the
			// outline back to the start.
			for (int i=0; i < numPoints; i++) {
				Point current = (Point) points.get(i);
				current = mapView.getProjection().toPixelsFromProjected(current, tempPoint2);
				path.lineTo(current.x, current.y);

				last.x = current.x;
				last.y = current.y;
			}
			// Ends this subpath, so the next polygon's moveTo begins a separate shape in the same
			// path.
			path.close();
		}

		/**
		 * Replaces all vertices with those of gP, which must hold GeoPoints, and sets the tag.
		 * Each vertex is kept both as a raw pair in latLonE6 and as a Point for drawing.
		 */
		public void setPolygon(List gP, double isoVal) {

			int i = 0;
			int size = gP.size();
			latLonE6 = new int[size][2];
			points = new ArrayList(size);
			for (GeoPoint geoPoint : (List<GeoPoint>) gP) {
				latLonE6[i][0] =  geoPoint.getLatitudeE6();
				latLonE6[i][1] =  geoPoint.getLongitudeE6();
				// x receives latitude and y longitude, the order in which drawPolygon passes them
				// to toProjectedPixels.
				points.add(new Point(geoPoint.getLatitudeE6(), geoPoint.getLongitudeE6()));
				++i;
			}
			projected = false;
			isoValue = isoVal;
		}

	}
}
