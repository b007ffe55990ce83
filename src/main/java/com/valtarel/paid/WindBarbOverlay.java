/*
 * Draws a wind barb for each visible point of a lon/lat grid onto an osmdroid map. The constructor
 * keeps the grid arrays and reads display preferences. On each frame, draw re-reads those
 * preferences and derives the barb scale from the pixel distance between grid points 0 and 1. It
 * then picks a thinning step and calls drawWindBarb for each visible point. drawWindBarb colours
 * the shared stroke paint and hands off to drawPennant, drawBarbShaft or drawCalm, which write
 * their intermediate geometry into the public fields. Those fields are per-call scratch rather
 * than lasting state, and updateStrokeWidth must follow any change to pixelSpacing or
 * displayWaveDirection for the line width to match.
 */
package com.valtarel.paid;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.RectF;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.Projection;
import org.osmdroid.views.overlay.Overlay;

public class WindBarbOverlay extends Overlay {
    public int maxLatE6, maxLonE6, minLatE6, minLonE6;
    public int columns, rows;
    public GeoPoint topLeft, bottomRight, point;
    public GeoPoint mapCenter, minPoint, maxPoint;
    public Paint strokePaint, fillPaint;
    public int red, green, blue;
    public int speedIndex;
    public Point anchor, point1, barbPoint;
    public Projection projection;
    /**
     * coords holds interleaved lon,lat pairs, so point i sits at 2i and 2i+1, in row-major order
     * with columns points per row. speeds are in m/s and directions in radians, both indexed by
     * point.
     */
    public double[] speeds, coords, directions;
    public double shaftDx, shaftDy, halfDx, halfDy, flagAngle;
    public float lineX1, lineX2, lineY1, lineY2, halfStartX, halfStartY;
    public float halfEndX, halfEndY;
    public float pennantY, pennantEndX, pennantEndY, ovalRadius;
    public int pennantCount, barbCount;
    public float tipX;
    public int barbIndex, hasHalfBarb;
    public int nVal;
    public RectF ovalBounds;
    public Path path;
    public SharedPreferences prefs;
    public Context context;

    public boolean satelliteView, thinBarbs, displayWaveDirection;
    /**
     * Stays at 100 until the first draw replaces it with a measured value.
     */
    public int pixelSpacing = 100; 	// Default spacing between wind barbs
    public int barbWidth;				// "3" default stroke width
    public int maxPoints = 600;		// Max number of points to draw 
    public boolean debugLogging = false;

    public WindBarbOverlay(Context context, int Nx, int Ny, int R, int G, double[] dir, double[] values, double[] coord, int nVal) {
        super(context);
        this.context = context;
        coords = coord;
        speeds = values;
        directions = dir;
        this.nVal = nVal;
        columns = Nx; rows = Ny;
        minPoint = new GeoPoint(0,0);
        maxPoint = new GeoPoint(0,0);
        // Grid points 0 and 1 (coord[0..3]) become minPoint and maxPoint, which draw projects to
        // measure grid spacing. With fewer than four values both stay at 0,0, so both project to
        // the same pixel and the spacing falls to the 5 px minimum.
        if (coord.length >= 4){
            minLatE6 = (int) (coord[1] * 1e6);
            minLonE6 = (int) (coord[0] * 1e6);
            maxLatE6 = (int) (coord[3] * 1e6);
            maxLonE6 = (int) (coord[2] * 1e6);
            minPoint = new GeoPoint(minLatE6, minLonE6);
            maxPoint = new GeoPoint(maxLatE6, maxLonE6);
        }
        anchor = new Point(0, 0);
        point1 = new Point(0, 0);
        point = new GeoPoint(0, 0);
        path = new Path();
        strokePaint = new Paint();
        strokePaint.setAntiAlias(true);
        strokePaint.setStyle(Paint.Style.STROKE);
        fillPaint = new Paint();
        fillPaint.setAntiAlias(true);
        fillPaint.setStyle(Paint.Style.FILL);
        // Scale text size with dpi
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		int textSize = (int) (14 * metrics.density);
		fillPaint.setTextSize(textSize);
        fillPaint.setStrokeWidth(4);
        fillPaint.setTextAlign(Paint.Align.CENTER);
        if (satelliteView) {
        	fillPaint.setColor(Color.rgb(255,255,255));
        } else {
        	fillPaint.setColor(Color.rgb(0,0,0));
        }

        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        
        satelliteView = prefs.getBoolean("satellite_view", false);
        thinBarbs=prefs.getBoolean("thin_windbarbs", false);
        displayWaveDirection = prefs.getBoolean("display_wave_direction", true);
        // barbWidth is read only here, so a changed width preference takes effect only on a newly
        // built overlay.
        barbWidth = prefs.getInt("windbarbs_width", 3);
        // In colour mode the stroke colour is set per barb in drawWindBarb instead.
        if(prefs.getBoolean("monochrome_windbarbs", false)) {
        	if (satelliteView) {
        		strokePaint.setColor(Color.rgb(255,255,255));
        	} else {
        		strokePaint.setColor(Color.rgb(0,0,0));
        	}
        }
        // pixelSpacing is still 100 here, so the width starts at barbWidth+1 with wave direction
        // shown, or barbWidth+3 without.
        updateStrokeWidth();
    }


    /**
     * Projects the point to pixels and colours paint from the speed, or white/black in monochrome.
     * It then draws a shaft with pennants and barbs, or a calm circle at 1 kt or less. direction
     * is in radians clockwise from screen-up, since x grows with sin and y shrinks with cos.
     */
    private void drawWindBarb(GeoPoint point, double direction, double velocity, 
    		Canvas canvas, Paint paint, MapView mapView, boolean shadow, Context context) {
        barbPoint = this.projection.toPixels(point, null);
        if(!prefs.getBoolean("monochrome_windbarbs", false)) {
            // Speed in knots maps onto 0–1020 across four 255-step bands. Example: 10 m/s is 19.44
            // kts, and floor(19.44*1020/35) is 566, the third band, giving red 56, green 255 and
            // blue 0.
            speedIndex = (int) Math.min(1020, Math.floor(velocity*1.0*3600/1852*1020/35));
            // The colour scale is clipped to 35 kts
            if (speedIndex>=0 && speedIndex<255) {
                red = 0;
                green = speedIndex;
                blue = 200;
            } else if (speedIndex>=255 && speedIndex<510) {
                red = 0;
                green = 255;
                // blue is 510-speedIndex capped at 200, so it only starts falling once speedIndex
                // passes 310.
                blue = Math.min(200, (510-speedIndex));
            } else if (speedIndex>=510 && speedIndex<765) {
                red = speedIndex-510;
                green = 255;
                blue = 0;
            } else if (speedIndex>=765 && speedIndex<=1020) {
                red = 255;
                green = 1020-speedIndex;
                blue = 0;
            }
            paint.setColor(Color.rgb(red, green, blue));
        } else {
        	if (satelliteView) {
        		paint.setColor(Color.rgb(255,255,255));
        	} else {
        		paint.setColor(Color.rgb(0,0,0));
        	}
        }

        // Scale barb size
        double scale = (double) pixelSpacing;

        // The shaft is 0.4 of the spacing, e.g. 40 px at 100 px spacing.
        double shaftLength = 0.8*scale/2.0;
        double vtmp = velocity*3600/1852;
        // vtmp is the speed in knots. At 1 kt or less a calm circle is drawn instead of a shaft.
        if (vtmp>1.f) {
            if (displayWaveDirection) {
                // Shaft starts at the grid point, with smaller barbs
                shaftDx = shaftLength*Math.sin(direction);
                shaftDy = shaftLength*Math.cos(direction);
                lineX1 = barbPoint.x;
                lineX2 = (float) (barbPoint.x+shaftDx);
                lineY1 = barbPoint.y;
                lineY2 = (float) (barbPoint.y-shaftDy);

                canvas.drawLine(lineX1, lineY1, lineX2, lineY2, paint);

                // Adding 2.5 kts rounds to the nearest 5, with pennants counting 50 kts and full
                // barbs 10 kts. Example: 63 kts gives 65.5, so one pennant and floor(6.55)-5 = 1
                // barb, and 63 % 10 = 3 adds a half barb.
                double vkts = velocity*1.94384449;
                double vktsRounded = vkts + 2.5;

                pennantCount = (int) Math.floor(Math.max(0.0,vktsRounded/50));
                barbCount = (int) Math.floor(vktsRounded/10) - 5 * pennantCount;

                hasHalfBarb = 0;
                if (vkts % 10 > 2.5 && vkts % 10 < 7.5) {
                    hasHalfBarb = 1;
                }

                // Each pennant takes two slots of shaftLength/5 (8 px on a 40 px shaft) from the
                // tip inward. Barbs then fill one slot each, so the shared barbIndex ends on the
                // next free slot.
                for (barbIndex=0;barbIndex<2*pennantCount;barbIndex+=2) {
                    drawPennant(barbPoint.x, barbPoint.y, shaftLength - barbIndex*(shaftLength)/5, shaftLength*0.5, direction, canvas, paint);
                }
                for (barbIndex=2*pennantCount;barbIndex<2*pennantCount+barbCount;barbIndex++) {
                    drawBarbShaft(barbPoint.x, barbPoint.y, shaftLength - barbIndex*(shaftLength)/5, shaftLength*0.5, direction, canvas, paint);
                }
                // The half barb goes in the next free slot but never at the tip. With no pennants
                // or barbs it moves to slot 1, so 5 kts shows a single short barb inset from the
                // end.
                if (hasHalfBarb == 1 && vtmp > 2.5) {
                    if (barbIndex == 0) {
                        barbIndex = 1;
                    }
                    drawBarbShaft(barbPoint.x, barbPoint.y, shaftLength - barbIndex*shaftLength/5, shaftLength*0.25, direction, canvas, paint);
                }

            } else {
                // Shaft centered on the grid point
                shaftDx = shaftLength*Math.sin(direction);
                shaftDy = shaftLength*Math.cos(direction);
                // The shaft runs shaftLength each side of the point, 80 px in all at 100 px
                // spacing. Slots are shaftLength/2.5 (16 px) apart and barbs are a full
                // shaftLength long.
                lineX1 = (float) (barbPoint.x-shaftDx);
                lineX2 = (float) (barbPoint.x+shaftDx);
                lineY1 = (float) (barbPoint.y+shaftDy);
                lineY2 = (float) (barbPoint.y-shaftDy);
                canvas.drawLine(lineX1, lineY1, lineX2, lineY2, paint);

                // Same knot rounding and counts as the wave-direction branch.
                double vkts = velocity*1.94384449;
                double vktsRounded = vkts + 2.5;

                pennantCount = (int) Math.floor(Math.max(0.0,vktsRounded/50));
                barbCount = (int) Math.floor(vktsRounded/10) - 5 * pennantCount;

                hasHalfBarb = 0;
                if (vkts % 10 > 2.5 && vkts % 10 < 7.5) {
                    hasHalfBarb = 1;
                }

                // drawPennant's width stays 0.16*pixelSpacing, one 16 px slot here, while
                // barbIndex still advances two slots per pennant.
                for (barbIndex=0;barbIndex<2*pennantCount;barbIndex+=2) {
                    drawPennant(barbPoint.x, barbPoint.y, shaftLength - barbIndex*(shaftLength)/2.5, shaftLength*1.0, direction, canvas, paint);
                }
                for (barbIndex=2*pennantCount;barbIndex<2*pennantCount+barbCount;barbIndex++) {
                    drawBarbShaft(barbPoint.x, barbPoint.y, shaftLength - barbIndex*(shaftLength)/2.5, shaftLength*1.0, direction, canvas, paint);
                }
                // The half barb is half a shaftLength here, against a quarter in the other branch.
                if (hasHalfBarb == 1 && vtmp > 2.5) {
                    if (barbIndex == 0) {
                        barbIndex = 1;
                    }
                    drawBarbShaft(barbPoint.x, barbPoint.y, shaftLength - barbIndex*shaftLength/2.5, shaftLength*0.5, direction, canvas, paint);
                }

            }
        } else {
            drawCalm(barbPoint.x,barbPoint.y,shaftLength, shaftLength*1.0, direction, canvas, paint);
        }
    }

    /**
     * Outlines a circle of radius 0.08*pixelSpacing (8 px at 100 px) around the anchor. paint is
     * in stroke style, so the circle is drawn as a ring.
     */
    private void drawCalm(int aX, int aY, double barbLength, double pennantLength, double direction, Canvas canvas, Paint paint){
        double scale = (double) pixelSpacing;

        ovalRadius=(float) (0.8*scale/10);
        ovalBounds = new RectF(aX - ovalRadius, aY - ovalRadius, aX + ovalRadius, aY + ovalRadius);
        canvas.drawOval(ovalBounds, paint);
    }

    /**
     * Draws one barb line: it finds the point barbLength out along the shaft, then draws a line
     * pennantLength long at flagAngle. It overwrites the shared shaftDx/shaftDy fields, which
     * drawWindBarb has finished with before calling it.
     */
    private void drawBarbShaft(int aX, int aY, double barbLength, double pennantLength, double direction, Canvas canvas, Paint paint){
        shaftDx = barbLength*Math.sin(direction);
        shaftDy = barbLength*Math.cos(direction);
        halfStartX = (float) (aX+shaftDx);
        halfStartY = (float) (aY-shaftDy);
        // Barbs leave the shaft at 72 degrees
        flagAngle = 1.2566370614359172 + direction;
        halfDx = pennantLength*Math.sin(flagAngle);
        halfDy = pennantLength*Math.cos(flagAngle);
        halfEndX = (float) (halfStartX+halfDx);
        halfEndY = (float) (halfStartY-halfDy);
        canvas.drawLine(halfStartX, halfStartY, halfEndX, halfEndY, paint);
    }

    /**
     * Draws a filled triangle with its outer corner at barbLength along the shaft, its inner
     * corner 0.16*pixelSpacing nearer the anchor, and its free corner pennantLength out at 72 degrees. With a 40 px
     * shaft the first pennant spans 40 to 24 px, the width of two 8 px slots.
     */
    private void drawPennant(int aX, int aY, double barbLength, double pennantLength, double direction, Canvas canvas, Paint paint){
        shaftDx = barbLength*Math.sin(direction);
        shaftDy = barbLength*Math.cos(direction);
        halfDx = (barbLength-(0.8*pixelSpacing/2.0)/2.5f)*Math.sin(direction);
        halfDy = (barbLength-(0.8*pixelSpacing/2.0)/2.5f)*Math.cos(direction);
        tipX = (float) (aX+shaftDx);
        pennantY = (float) (aY-shaftDy);
        pennantEndX = (float) (aX+halfDx);
        pennantEndY = (float) (aY-halfDy);
        double flagDirection = direction + 1.2566370614359172;
        double flagDx = pennantLength*Math.sin(flagDirection);
        double flagDy = pennantLength*Math.cos(flagDirection);
        float flagEndX = (float) (tipX+flagDx);
        float flagEndY = (float) (pennantY-flagDy);
        // rewind empties the single shared Path while keeping its storage, so each pennant starts
        // fresh.
        path.rewind();
        path.setFillType(Path.FillType.EVEN_ODD);
        path.moveTo(tipX, pennantY);
        path.lineTo(flagEndX, flagEndY);
        path.lineTo(pennantEndX, pennantEndY);
        path.lineTo(tipX, pennantY);
        path.close();
        // strokePaint is shared by every barb, so the style must return to STROKE after the fill,
        // or later calm circles would be drawn filled.
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        canvas.drawPath(path, paint);
        paint.setStyle(Paint.Style.STROKE);
    }
    
    @Override 
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
    	// The shadow pass draws nothing. Preferences are read every frame, so toggles apply on the
    	// next redraw without rebuilding the overlay.
    	if (shadow) return;
    	if(!prefs.getBoolean("display_grib", true)) return;
    	if (!prefs.getBoolean("display_wind", true)) return;
        boolean monochrome = prefs.getBoolean("monochrome_windbarbs", false);
    	satelliteView = prefs.getBoolean("satellite_view", false);
    	thinBarbs=prefs.getBoolean("thin_windbarbs", false);
    	displayWaveDirection = prefs.getBoolean("display_wave_direction", true);
    	if (satelliteView) {
    		fillPaint.setColor(Color.rgb(255,255,255));
    	} else {
    		fillPaint.setColor(Color.rgb(0,0,0));
    	}

        if(monochrome) {
        	if (satelliteView) {
        		strokePaint.setColor(Color.rgb(255,255,255));
        	} else {
        		strokePaint.setColor(Color.rgb(0,0,0));
        	}
        }

        projection = mapView.getProjection();

        // An nVal of 2 or less draws nothing.
        if (nVal > 2) {
        	try {
                anchor = projection.toPixels(minPoint, null);
                point1 = projection.toPixels(maxPoint, null);
                // The pixel distance between grid points 0 and 1 sets the barb scale, clamped to
                // 5–150 px. A zero x distance falls back to the y distance, and that value is held
                // only to the 5 px minimum.
                pixelSpacing = Math.abs(point1.x - anchor.x);
                if (pixelSpacing == 0) {
                    pixelSpacing = Math.max(5, Math.abs(point1.y-anchor.y));
                } else if (pixelSpacing < 5) {
                    pixelSpacing = 5;
                } else if (pixelSpacing>150) {
                    pixelSpacing = 150;
                }

        		// The stroke width follows the spacing before it is multiplied by the thinning
        		// step below.
        		updateStrokeWidth();

        		// Screen corners in lat/lon. topLeft holds the larger latitude and smaller
        		// longitude unless the date-line step rewrites them.
        		topLeft = (GeoPoint) projection.fromPixels(0, 0);
        		bottomRight = (GeoPoint) projection.fromPixels(mapView.getWidth()-1, mapView.getHeight()-1);

                mapCenter = (GeoPoint) mapView.getMapCenter();

                // Handle the date line
                if (mapCenter.getLongitudeE6()<0) {
                    // When the left edge is within 1° of -180, it is replaced by the mirror of the
                    // right edge about the centre, plus 360. Example: centre -170 and right -160
                    // give 180, and maxLon is later lifted to 200, so the box reads 180 to 200.
                    if (Math.abs(topLeft.getLongitudeE6()+180000000) < 1000000) {
                        topLeft.setLongitude(2.0*mapCenter.getLongitude()+360-bottomRight.getLongitude());
                    }
                }
                if (mapCenter.getLongitudeE6()>0) {
                    // Mirror case near +180. Example: centre 170 and left 160 give -180, which the
                    // wrap below turns into 180.
                    if (Math.abs(bottomRight.getLongitudeE6()-180000000) < 1000000) {
                        bottomRight.setLongitude(2.0*mapCenter.getLongitude()-360-topLeft.getLongitude());
                    }
                }

                int maxLat = topLeft.getLatitudeE6();
                int minLon = topLeft.getLongitudeE6();
                int minLat = bottomRight.getLatitudeE6();
                int maxLon = bottomRight.getLongitudeE6();

        		// Cell sizes in E6 degrees: row height from the first point of row 1 against point
        		// 0, column width from point 1 against point 0.
        		double latCellSize = Math.abs(coords[columns*2+1]-coords[1])*1e6; 
        		double lonCellSize = Math.abs(coords[2]-coords[0])*1e6;

        		// A box that crosses the date line is moved onto a 0–360 scale so that maxLon
        		// exceeds minLon.
        		if (minLon>0 && maxLon<0) {
        			maxLon+=360000000;
        		}

        		// These visible cell counts are computed after maxLon is wrapped.
        		int rowCount = (int) (Math.abs(maxLat-minLat)/latCellSize);
        		int columnCount = (int) (Math.abs(minLon-maxLon)/lonCellSize);	
        		int cellCount = rowCount*columnCount;

        		// Thin out the barbs depending on the zoom level so that
        		// about no more than maxPoints points are drawn
        		int inc = (int) (Math.sqrt(Math.min(nVal,cellCount)/maxPoints)+1);
        		pixelSpacing *= inc;

        		// Draw arrows
        		for (int row=0; row<=rows-inc; row+=inc) {
        			for (int column=0; column<=columns-inc; column+=inc) {		
        				int pointIndex = row*columns + column;
        				int lat = (int) (coords[2*pointIndex + 1] * 1e6);
        				int lon = (int) (coords[2*pointIndex]     * 1e6);

        				// The GeoPoint gets a longitude in -180..180. The +360 below changes only
        				// the copy used to test against a box that runs past 180.
        				if (lon > 180000000) lon -= 360000000;
        				point.setLatitude(lat/1e6);
        				point.setLongitude(lon/1e6);
        				
        				if (maxLon>=180000000) {
        					if (lon < 0) lon += 360000000;
        				}

        				if (lat >= minLat && lat <= maxLat && lon >= minLon && lon <= maxLon) {
        					// Infinite speeds and speeds above 1000 are skipped as missing data.
        					if (!Double.isInfinite(speeds[pointIndex]) && speeds[pointIndex]<=1000) {
        						drawWindBarb(point,directions[pointIndex], speeds[pointIndex],
        								canvas, strokePaint, mapView, shadow, context);
        					}
        				}
        			}
        		}
        		if (debugLogging) {Log.v("Wind"," inc: "+inc+" nPointsDraw = "+cellCount+" nPoints: "+nVal);}
			} catch (ArrayIndexOutOfBoundsException e) {
				Log.e("WindBarbOverlay.draw", "ArrayIndexOutOfBoundsException: "+e.getMessage(), e);
			}
		}
    }

    /**
     * Lines are thicker when shafts are centred: barbWidth+1 under 20 px spacing, +2 under 100 px,
     * otherwise +3. With wave direction shown they are barbWidth under 20 px, otherwise +1.
     * Example: barbWidth 3 at 100 px, centred, gives 6.
     */
    public final void updateStrokeWidth(){
        if (!displayWaveDirection) {
            if (pixelSpacing<20) {
                strokePaint.setStrokeWidth(barbWidth+1);
            } else if (pixelSpacing<100) {
                strokePaint.setStrokeWidth(barbWidth+2);
            } else {
                strokePaint.setStrokeWidth(barbWidth+3);
            }
        } else {
            if (pixelSpacing<20) {
                strokePaint.setStrokeWidth(barbWidth);
            } else {
                strokePaint.setStrokeWidth(barbWidth+1);
            }
        }
    }
}
