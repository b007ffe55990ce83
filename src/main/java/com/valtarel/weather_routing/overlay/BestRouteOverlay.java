/*
 * Draws an isochrone's best route on an osmdroid map. For each routing point it strokes the leg in
 * screen pixels, then optionally adds a wind barb, a current arrow and course-over-ground labels
 * at the leg's start. The constructor reads the display switches from the default shared
 * preferences once and builds the paints, paths and GeoPoints that draw reuses for every point.
 * draw refreshes the projection field first, and the private helpers read that field, so they only
 * work when called from inside draw. Wind barbs and current arrows share windPaint, so each helper
 * leaves its colour and style behind for the next one.
 */
package com.valtarel.weather_routing.overlay;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.RectF;
import android.preference.PreferenceManager;
import android.util.Log;

import com.valtarel.paid.GeoMath;
import com.valtarel.weather_routing.Isochrone;
import com.valtarel.weather_routing.RoutingPoint;

import java.util.IllegalFormatConversionException;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.Projection;
import org.osmdroid.views.overlay.Overlay;

/**
 * Best Route Overlay class.
 */
public class BestRouteOverlay extends Overlay {
	public static final String TAG = BestRouteOverlay.class.getSimpleName();
	/**
	 * When true, draw logs the isochrone id and the route size, or the fact that there are no
	 * best-route points.
	 */
	public boolean debugLogging = false;
	
	/**
	 * Base pixel length for every glyph: at 100 a barb's stick is 40 px, a current arrow is at
	 * most 50 px long and 10 px wide, and the calm oval is 16 px across.
	 */
	public double scale = 100;
	public Isochrone isochrone;
	/**
	 * Routing point being drawn, overwritten on each loop pass of draw.
	 */
	public RoutingPoint routingPoint;
	/**
	 * Current speed of the point in m/s, converted from the routing point's value by multiplying
	 * by 1852/3600.
	 */
	public double currentSpeed ;
	public double currentDirection;
	/**
	 * Screen positions of the leg ends and of the optional middle point, reassigned on every
	 * projection.
	 */
	public Point startPixel;
	public Point endPixel;
	public Point thirdPixel;
	/**
	 * Set at the start of each draw; the helper methods read it instead of taking the map view's
	 * projection themselves.
	 */
	public Projection projection;
	/**
	 * Read only in the constructor, so later preference changes reach this overlay only if the
	 * public boolean fields are set directly.
	 */
	public SharedPreferences preferences;
	public boolean satelliteView;
	public boolean drawCurrentArrows;
	public boolean monochromeWindBarbs;
	public boolean drawCourseOverGround;
	public boolean useSailColors;
	public boolean vrMode;
	public Context context;
	
	public BestRouteOverlay(Context context, Isochrone isochrone){
		super(context);
		
		this.context = context;
		this.isochrone = isochrone; 
		
		// Each switch falls back to the default given here when its key is missing, so sail
		// colours and current arrows start on and the rest start off.
		preferences = PreferenceManager.getDefaultSharedPreferences(context);
		satelliteView = preferences.getBoolean("satellite_view", false);
		drawCurrentArrows=preferences.getBoolean("draw_best_route_current_arrows", true);
		monochromeWindBarbs = preferences.getBoolean("monochrome_windbarbs", false);
		drawCourseOverGround = preferences.getBoolean("draw_best_route_cogs", false);
		useSailColors = preferences.getBoolean("best_route_sail_color", true);
		vrMode = preferences.getBoolean("is_vr", false);
		
		windPaint = new Paint();
		windPaint.setAntiAlias(true);
		windPaint.setStyle(Paint.Style.STROKE);
		windPaint.setStrokeWidth(3f);
		// In colour mode the barb colour is set per barb from the wind speed, so only monochrome
		// needs a fixed colour here: white over satellite imagery, black otherwise.
		if(monochromeWindBarbs){
			if(satelliteView) windPaint.setColor(Color.rgb(255, 255, 255));
			else windPaint.setColor(Color.rgb(0, 0, 0));
		}
		
		routePaint = new Paint();
		routePaint.setStrokeWidth(5f);
		routePaint.setStyle(Paint.Style.STROKE);
		routePaint.setColor(Color.rgb(0, 0, 205));
		routePaint.setAntiAlias(true);
		
		
		textPaint = new Paint();
		textPaint.setStrokeWidth(1f);
		textPaint.setStyle(Paint.Style.FILL);
		textPaint.setTextAlign(Align.CENTER);
		textPaint.setColor(Color.rgb(0, 0, 205));
		textPaint.setAntiAlias(true);
		// Text size is density-independent: 15.5 times the density, for example 31 px on a
		// density-2 screen.
		textPaint.setTextSize(15.5f * context.getResources().getDisplayMetrics().density);
		
		routePath = new Path();
		startPoint = new GeoPoint(0,0);
		endPoint = new GeoPoint(0,0);
		thirdPoint  = new GeoPoint(0,0);
		windPoint = new GeoPoint(0,0);
		currentArrowPath = new Path();
		// Even-odd filling only matters for self-crossing outlines; the arrow and flag shapes are
		// refilled from scratch each time.
		currentArrowPath.setFillType(Path.FillType.EVEN_ODD);
		currentPoint = new GeoPoint(0,0);
		textPath =  new Path();
		textPath.setFillType(Path.FillType.EVEN_ODD);
		pixelScratch = new Point();
		flagPath = new Path();
		flagPath.setFillType(Path.FillType.EVEN_ODD);
		markerBounds = new RectF();
		// Starting style for windPaint; drawCurrentArrow and drawBarbFlag later switch it, and the
		// calm oval is drawn with whatever style is current.
		windPaint.setStyle(Style.FILL_AND_STROKE);
	}
	
	
	/**
	 * Paints and paths are allocated once and mutated on every draw, so draw must not run on two
	 * canvases at the same time.
	 */
	public Paint windPaint ;
	public Paint routePaint ;
	public Paint textPaint;
	public Path routePath;
	/**
	 * Scratch GeoPoints whose coordinates are overwritten for each leg rather than allocated per
	 * point.
	 */
	public GeoPoint startPoint;
	public GeoPoint endPoint;
	public GeoPoint thirdPoint;
	public GeoPoint windPoint;
	public Path currentArrowPath;
	public GeoPoint currentPoint;
	public Path textPath;
	/**
	 * Pixel position of the glyph anchor; drawWindBarb and drawCurrentArrow replace it with the
	 * result of projection.toPixels.
	 */
	public Point pixelScratch;
	public Path flagPath;
	public RectF markerBounds;
	
	/**
	 * Runs once per map redraw: it skips the shadow pass and returns early when there is no
	 * isochrone or no best-route list. Otherwise it walks the route points in list order, and each
	 * point's line is drawn before its glyphs, so later legs paint over earlier barbs.
	 */
	@Override
	public void draw(Canvas canvas, MapView view, boolean shadow){
		
		if (shadow) { 
			return;
		}
		if(isochrone==null){
			return;
		}
		else if(isochrone.getBestRoutePoints()==null){
			if(debugLogging) Log.v(TAG,"isochrone: "+isochrone.getIsochrone_id()+" / isochrone.getBestRoutePoints()==null ");
			return;
		}
		
		 // Must happen before any helper call, because drawWindBarb and drawCurrentArrow project
		 // through this field.
		 projection = view.getProjection();
		
		if(debugLogging) Log.v(TAG,"isochrone: "+isochrone.getIsochrone_id()+" / iisochrone.getBestRoutePoints().size() = "+isochrone.getBestRoutePoints().size());
		
		for(int rp = 0 ; rp<isochrone.getBestRoutePoints().size() ; rp++){
			routingPoint = isochrone.getBestRoutePoints().get(rp);
			//change route color if sail used
			if(useSailColors && vrMode){ 
				String sailName = routingPoint.getSail_name();
				if(sailName.equalsIgnoreCase("jib"))
					routePaint.setColor(Color.rgb(251, 240, 0));
				else if(routingPoint.getSail_name().equalsIgnoreCase("spinnaker"))
					routePaint.setColor(Color.rgb(0, 234, 152));
				else if(routingPoint.getSail_name().equalsIgnoreCase("genoa"))
					routePaint.setColor(Color.rgb(199, 153, 247));
				else if(routingPoint.getSail_name().equalsIgnoreCase("solent"))
					routePaint.setColor(Color.rgb(247, 81, 78));
				else if(routingPoint.getSail_name().equalsIgnoreCase("code_0"))
					routePaint.setColor(Color.rgb(251, 166, 0));
				else if(routingPoint.getSail_name().equalsIgnoreCase("heavy_gennaker"))
					routePaint.setColor(Color.rgb(248, 144, 233));
				else if(routingPoint.getSail_name().equalsIgnoreCase("light_gennaker"))
					routePaint.setColor(Color.rgb(89, 177, 214));
			}
			
			// A third point of exactly (0, 0) marks a straight leg from point 1 to point 2; any
			// other value sends the leg through point 3 in the else branch.
			if(routingPoint.getLat3() == 0.0 && routingPoint.getLng3() == 0.0){
				// Coordinates pass through integer micro-degrees, which truncates toward zero
				// below the sixth decimal.
				int x_lat1_isochrone = (int) (routingPoint.getLat1()*1E6);
				int x_lng1_isochrone = (int) (routingPoint.getLng1()*1E6);
				int x_lat2_isochrone = (int) (routingPoint.getLat2()*1E6);
				int x_lng2_isochrone = (int) (routingPoint.getLng2()*1E6);


				// Wraps longitudes below -180 by one turn; for example -190.5 becomes -190500000 +
				// 360000000 = 169500000, that is 169.5 degrees. The compound assignment narrows
				// the double sum back to int.
				if(x_lng1_isochrone< -180E6) x_lng1_isochrone += 360E6;
				if(x_lng2_isochrone< -180E6) x_lng2_isochrone += 360E6;

				//draw path
				startPoint.setLatitude(x_lat1_isochrone/1E6);
				startPoint.setLongitude(x_lng1_isochrone/1E6);
				endPoint.setLatitude(x_lat2_isochrone/1E6);
				endPoint.setLongitude(x_lng2_isochrone/1E6);
				startPixel = projection.toPixels(startPoint, null);
				endPixel  = projection.toPixels(endPoint, null);  

				// Motoring legs are dashed with 10 px on, 5 off, 5 on, 5 off, starting 3 px into
				// the pattern. Any other value clears the effect so the dash does not carry over
				// from a previous point.
				if(routingPoint.getIs_motoring()==1){
					routePaint.setPathEffect(new DashPathEffect(new float[] {10, 5, 5, 5}, 3));
				}
				else{
					routePaint.setPathEffect(null);
				}

				// rewind empties the shared path while keeping its storage, so only this leg is
				// stroked.
				routePath.rewind();
				routePath.moveTo(startPixel.x, startPixel.y);
				routePath.lineTo(endPixel.x,endPixel.y);
				canvas.drawPath(routePath, routePaint);

				//draw wind barb
				windPoint.setCoords(x_lat1_isochrone/1E6, x_lng1_isochrone/1E6);
				// The barb sits at the leg's start; zero or negative wind speed draws neither a
				// barb nor a calm marker.
				if(routingPoint.getTrue_wind_speed()>0.0 ){
					// Wind direction is passed in radians and the speed in m/s, using 1852 m per
					// nautical mile and 3600 s per hour.
					drawWindBarb(windPoint, GeoMath.toRadians(routingPoint.getTrue_wind_direction()), routingPoint.getTrue_wind_speed() * 1852 /3600, canvas, windPaint, view, shadow, context);
				}

				//draw current arrow
				if(drawCurrentArrows){
					// The arrow shares the barb's anchor point and windPaint, so it is drawn over
					// the barb.
					currentPoint.setCoords(x_lat1_isochrone/1E6, x_lng1_isochrone/1E6);
					currentSpeed = routingPoint.getCurrent_speed() * 1852 /3600;
					currentDirection = routingPoint.getCurrent_direction();

					if(currentSpeed>0.0) drawCurrentArrow(currentPoint, currentSpeed, currentDirection, canvas, windPaint, currentArrowPath, view, shadow, context);
				}

				// draw COG
				if(drawCourseOverGround){
					// Reprojects the same ends because the wind and current helpers have already
					// overwritten pixelScratch.
					startPoint.setCoords(x_lat1_isochrone/1E6, x_lng1_isochrone/1E6);
					endPoint.setCoords(x_lat2_isochrone/1E6, x_lng2_isochrone/1E6);
					String cog = "";
					try{
						// Whole degrees with locale grouping, followed by the degree sign written
						// as the octal escape \260.
						cog = String.format("%1$,.0f", routingPoint.getCourse_over_ground()) + "\260";
					}
					catch(IllegalFormatConversionException e){
						// On a format failure the label stays empty, and an empty string is still
						// passed to drawTextOnPath below.
						Log.e(TAG, e+" "+Double.toString(routingPoint.getCourse_over_ground()));
					}
					// The text path always runs from the lower to the higher longitude, so the
					// label follows the same screen direction whichever way the leg was sailed.
					// Each direction uses its own text offsets.
					if(x_lng1_isochrone<=x_lng2_isochrone){
						textPath.rewind();
						startPixel = projection.toPixels(startPoint, null);
						endPixel  = projection.toPixels(endPoint, null); 
						double distance = Math.sqrt(((endPixel.y-startPixel.y)*(endPixel.y-startPixel.y) + (endPixel.x-startPixel.x)*(endPixel.x-startPixel.x)));
						// Labels are drawn only on legs longer than 50 px on screen, so short legs
						// are left bare.
						if(distance>50.0){
							textPath.moveTo(startPixel.x, startPixel.y);
							textPath.lineTo(endPixel.x, endPixel.y);
							canvas.drawTextOnPath(cog, textPath, -2, -2, textPaint);
						}
					}
					else{
						textPath.rewind();
						startPixel = projection.toPixels(startPoint, null);
						endPixel  = projection.toPixels(endPoint, null); 
						double distance = Math.sqrt(((endPixel.y-startPixel.y)*(endPixel.y-startPixel.y) + (endPixel.x-startPixel.x)*(endPixel.x-startPixel.x)));
						if(distance>50.0){
							textPath.moveTo(endPixel.x, endPixel.y);
							textPath.lineTo(startPixel.x, startPixel.y);
							canvas.drawTextOnPath(cog, textPath, .1f, .1f, textPaint);
						}
					}
				}
			}
			else{
				// Same steps as the straight leg, with a third point that the route passes through
				// between start and end.
				int x_lat1_isochrone = (int) (routingPoint.getLat1()*1E6);
				int x_lng1_isochrone = (int) (routingPoint.getLng1()*1E6);
				int x_lat2_isochrone = (int) (routingPoint.getLat2()*1E6);
				int x_lng2_isochrone = (int) (routingPoint.getLng2()*1E6);
				int x_lat3_isochrone = (int) (routingPoint.getLat3()*1E6);
				int x_lng3_isochrone = (int) (routingPoint.getLng3()*1E6);

				// Each of the three longitudes is wrapped on its own, so one leg can mix wrapped
				// and unwrapped ends.
				if(x_lng1_isochrone< -180E6) x_lng1_isochrone += 360E6;
				if(x_lng2_isochrone< -180E6) x_lng2_isochrone += 360E6;
				if(x_lng3_isochrone< -180E6) x_lng3_isochrone += 360E6;

				//draw path
				startPoint.setLatitude(x_lat1_isochrone/1E6);
				startPoint.setLongitude(x_lng1_isochrone/1E6);
				endPoint.setLatitude(x_lat2_isochrone/1E6);
				endPoint.setLongitude(x_lng2_isochrone/1E6);
				thirdPoint.setLatitude(x_lat3_isochrone/1E6);
				thirdPoint.setLongitude(x_lng3_isochrone / 1E6);
				// Pixels are taken after all three GeoPoints are set; the path then goes start,
				// third, end.
				startPixel = projection.toPixels(startPoint, null);
				endPixel  = projection.toPixels(endPoint, null); 
				thirdPixel = projection.toPixels(thirdPoint, null);

				if(routingPoint.getIs_motoring()==1){
					routePaint.setPathEffect(new DashPathEffect(new float[] {10, 5, 5, 5}, 3));
				}
				else{
					routePaint.setPathEffect(null);
				}

				routePath.rewind(); 
				routePath.moveTo(startPixel.x, startPixel.y);
				routePath.lineTo(thirdPixel.x,thirdPixel.y);
				routePath.lineTo(endPixel.x,endPixel.y);
				canvas.drawPath(routePath, routePaint);

				//draw wind barb
				windPoint.setCoords(x_lat1_isochrone/1E6, x_lng1_isochrone/1E6);
				if(routingPoint.getTrue_wind_speed()>0.0 ){
					// Wind and current glyphs use only the first point, as in the straight-leg
					// case.
					drawWindBarb(windPoint, GeoMath.toRadians(routingPoint.getTrue_wind_direction()), routingPoint.getTrue_wind_speed() * 1852 /3600, canvas, windPaint, view,shadow, context);
				}

				//draw current arrow 
				if(drawCurrentArrows){
					currentPoint.setCoords(x_lat1_isochrone/1E6, x_lng1_isochrone/1E6);
					currentSpeed = routingPoint.getCurrent_speed() * 1852 /3600;
					currentDirection = routingPoint.getCurrent_direction();

					if(currentSpeed>0.0) drawCurrentArrow(currentPoint, currentSpeed, currentDirection, canvas, windPaint, currentArrowPath, view,shadow, context);
				}

				// draw COG 
				if(drawCourseOverGround){
					startPoint.setCoords(x_lat1_isochrone/1E6, x_lng1_isochrone / 1E6);
					endPoint.setCoords(x_lat2_isochrone/1E6, x_lng2_isochrone/1E6);
					thirdPoint.setCoords(x_lat3_isochrone/1E6, x_lng3_isochrone/1E6);
					// The first segment, start to third, is labelled with the second course value;
					// this call has no catch, unlike the straight-leg branch.
					String cog = String.format("%1$,.0f", routingPoint.getCourse_over_ground3()) + "\260";

					// Same lower-to-higher-longitude rule as above, applied to the start and third
					// longitudes.
					if(x_lng1_isochrone<=x_lng3_isochrone){
						textPath.rewind();
						startPixel = projection.toPixels(startPoint, null);
						endPixel  = projection.toPixels(thirdPoint, null); 
						double distance = Math.sqrt(((endPixel.y-startPixel.y)*(endPixel.y-startPixel.y) + (endPixel.x-startPixel.x)*(endPixel.x-startPixel.x)));
						if(distance>50.0){
							textPath.moveTo(startPixel.x, startPixel.y);
							textPath.lineTo(endPixel.x, endPixel.y);
							canvas.drawTextOnPath(cog, textPath, -2, -2, textPaint);
						}
					}
					else{
						textPath.rewind();
						startPixel = projection.toPixels(startPoint, null);
						endPixel  = projection.toPixels(thirdPoint, null); 
						double distance = Math.sqrt(((endPixel.y-startPixel.y)*(endPixel.y-startPixel.y) + (endPixel.x-startPixel.x)*(endPixel.x-startPixel.x)));
						if(distance>50.0){
							textPath.moveTo(endPixel.x, endPixel.y);
							textPath.lineTo(startPixel.x, startPixel.y);
							canvas.drawTextOnPath(cog, textPath, .1f, .1f, textPaint);
						}
					}

					// The second segment, third to end, gets the leg's main course value.
					cog = String.format("%1$,.0f", routingPoint.getCourse_over_ground()) + "\260";

					// Orientation here compares the third and end longitudes; the 50 px minimum
					// applies to this segment on its own.
					if(x_lng3_isochrone<=x_lng2_isochrone){
						textPath.rewind();
						startPixel = projection.toPixels(thirdPoint, null);
						endPixel  = projection.toPixels(endPoint, null); 
						double distance = Math.sqrt(((endPixel.y-startPixel.y)*(endPixel.y-startPixel.y) + (endPixel.x-startPixel.x)*(endPixel.x-startPixel.x)));
						if(distance>50.0){
							textPath.moveTo(startPixel.x, startPixel.y);
							textPath.lineTo(endPixel.x, endPixel.y);
							canvas.drawTextOnPath(cog, textPath, -2, -2, textPaint);
						}
					}
					else{
						textPath.rewind();
						startPixel = projection.toPixels(thirdPoint, null);
						endPixel  = projection.toPixels(endPoint, null); 
						double distance = Math.sqrt(((endPixel.y-startPixel.y)*(endPixel.y-startPixel.y) + (endPixel.x-startPixel.x)*(endPixel.x-startPixel.x)));
						if(distance>50.0){
							textPath.moveTo(endPixel.x, endPixel.y);
							textPath.lineTo(startPixel.x, startPixel.y);
							canvas.drawTextOnPath(cog, textPath, .1f, .1f, textPaint);
						}
					}

				}

			}
		} 
	}

	/**
	 * Draws a station-model style barb: a stick of half the barb size pointing along angle (0 up,
	 * growing clockwise), with 50 kt flags and 10 kt ticks from the tip inward and a short tick
	 * for a remaining 5 kt. Below 1 kt it draws a calm oval instead.
	 */
	private void drawWindBarb(GeoPoint point, double angle, double speed, Canvas canvas, Paint _windPaint, MapView mv, boolean shadow, Context context) {
		
		// Replaces pixelScratch with a freshly projected point; the stored projection must be
		// current.
		pixelScratch = projection.toPixels(point, null);
		// angle=0 --> North

		//set paint color for windspeed or use the monochrome color
		if(!monochromeWindBarbs){
			// Converts the m/s value back to knots and maps 0 to 35 kt onto 0 to 1020 steps across
			// four 255-step colour ramps.
			int R = 0;
			int G = 0;
			int B = 0;

			// interpolate the color from blue (calm) to red (35 kt and more)
			double wind_speed = speed;
			wind_speed *= 3600;
			wind_speed /= 1852;  //Knots

			// For example 17.5 kt gives floor(17.5 * 1020 / 35) = 510, pure green, and anything at
			// 35 kt or above is clamped to 1020, pure red.
			int wind_speed_maps = (int) Math.min(1020, Math.floor(wind_speed*1020/35));
			if(wind_speed_maps<0){
				R=0;
				G=0;
				B=0;
			}
			if((wind_speed_maps>= 0) && (wind_speed_maps<255)){  //blue -> cyan
				R=0;
				G=wind_speed_maps;
				B=255;
			}
			if((wind_speed_maps>=255) && (wind_speed_maps<510)){ //cyan -> green
				R=0;
				G=255;
				B=510-wind_speed_maps;
			}
			if((wind_speed_maps>=510) && (wind_speed_maps<765)){ //green -> yellow
				R=wind_speed_maps-510;
				G=255;
				B=0;
			}
			// The ranges do not overlap, so only one branch sets the colour; a negative speed
			// leaves black.
			if((wind_speed_maps>=765) && (wind_speed_maps<=1020)){ //yellow -> red
				R=255;
				G=1020-wind_speed_maps;
				B=0;
			}
			_windPaint.setColor(Color.rgb(R, G, B));
		}
		else{
			if(satelliteView)  _windPaint.setColor(Color.rgb(255, 255, 255));
			else _windPaint.setColor(Color.rgb(0, 0, 0));
		}


		double angused = angle;
		// At scale 100 the barb size is 80 px, so the stick and the flag/tick positions span 40
		// px.
		double barbSize = 0.8*scale;
		double halfSize = barbSize / 2.0;
		double knots = 3600 * speed / 1852;

		// knots is the same m/s-to-knots conversion as in the colour block; 1 kt or less skips to
		// the calm marker.
		if(knots>1){
			// main stick
			double x = Math.sin(angused) * halfSize;
			double y = Math.cos(angused) * halfSize;
			int x0 = pixelScratch.x;
			int y0 = pixelScratch.y;
			canvas.drawLine(x0, y0, (float) (x0 + x), (float) (y0 - y), _windPaint);

			// flags of 50 kt, ticks of 10 kt, a short tick for a remaining 5 kt
			double speed_knots = 1.94384449 * speed;
			// Adding 2.5 rounds to the nearest 5 kt before counting. For example 23 kt gives 25.5,
			// so no flag and two ticks, and the remainder 3 adds a short tick.
			double rounded_knots = speed_knots + 2.5;
			int flags = (int) Math.floor(Math.max(0.0, rounded_knots / 50.0));
			// Tick count excludes the five 10 kt steps each flag already covers; 55 kt gives 57.5,
			// so one flag and zero ticks.
			int t = (int) Math.floor(rounded_knots / 10.0) - flags*5;
			double remainder = speed_knots % 10.0;
			// The short tick is drawn when the true speed's remainder lies strictly between 2.5
			// and 7.5 kt.
			boolean long_barb = remainder > 2.5 && remainder < 7.5;

			// Each flag takes two slots along the stick, each slot halfSize/5 (8 px at scale 100)
			// further toward the anchor.
			for(int f=0;f<flags*2;f+=2){
				drawBarbFlag(pixelScratch.x, pixelScratch.y, halfSize - f*halfSize/5.0, halfSize*0.5, angused, canvas, _windPaint);
			}

			int f;
			// Ticks continue from the slot after the last flag, and f is kept after the loop to
			// place the short tick.
			for(f=flags*2;f<t+flags*2;f++){
				drawBarbTick(pixelScratch.x, pixelScratch.y, halfSize - f*halfSize/5.0, halfSize*0.5, angused, canvas, _windPaint);      
			}

			if(long_barb && knots>2.5)
			{
				// With no flags or ticks the short tick moves in one slot from the tip, so it is
				// not drawn on the very end.
				int position = f == 0 ? 1 : f;
				drawBarbTick(pixelScratch.x, pixelScratch.y, halfSize - position*halfSize/5.0, 0.25*halfSize, angused, canvas, _windPaint);
			}
			return;
		}

		// calm
		drawCalmMarker(pixelScratch.x, pixelScratch.y, halfSize, 1.0*halfSize, angused, canvas, _windPaint);
	}
	
	/**
	 * Draws an oval centred on the anchor, 2 * chSize wide; the radius and angle arguments do not
	 * affect the shape.
	 */
	private void drawCalmMarker(int x, int y, double radius_start, double radius_end, double angused, Canvas canvas, Paint wp)
	{
		// 8 px at scale 100, giving a 16 px oval.
		float chSize = (float) (scale*0.8/10.0);
		markerBounds.set(x+chSize, y+chSize, x- chSize, y- chSize );
		canvas.drawOval(markerBounds, wp);
	}
	
	/**
	 * Draws one tick: it starts height pixels along the stick and runs length pixels at 72 degrees
	 * (PI/2.5) clockwise from the stick.
	 */
	private void drawBarbTick(int x, int y, double height, double length, double angused, Canvas canvas, Paint wp)
	{
		double dx = Math.sin(angused) * (height);
		double dy = Math.cos(angused) * (height);
		
		float s_x = (float) (x+dx);
		float s_y = (float) (y-dy);
		
		// For example a north stick (angle 0) gives ticks pointing up and to the right at 72
		// degrees from north.
		angused += Math.PI/2.5;
		
		float length_x = (float) (s_x+Math.sin(angused) * length);
		float  length_y = (float) (s_y-Math.cos(angused) * length);
		
		canvas.drawLine(s_x, s_y, length_x, length_y, wp);
	}
	
	/**
	 * Fills a triangle whose base lies on the stick from height to 0.6 * height and whose third
	 * corner sits length pixels out at 72 degrees from the stick.
	 */
	private void drawBarbFlag(int x, int y, double height, double length, double angused, Canvas canvas, Paint wp)
	{
		float h_x = (float)(x+Math.sin(angused) * height);
		float h_y = (float)(y-Math.cos(angused) * height);
		// At height 40 the flag's base runs from 40 to 24 px along the stick.
		double new_height = height-height/2.5;
		  
		float n_h_x =  (float)(x+Math.sin(angused)*(new_height));
		float n_h_y =  (float)(y-Math.cos(angused)*(new_height));
		  
		double sp = Math.sin(angused+Math.PI/2.5) * length;
		double cp = Math.cos(angused+Math.PI/2.5) * length;
		
		flagPath.rewind();
		flagPath.moveTo(h_x, h_y);
		flagPath.lineTo((float) (h_x + sp), (float) (h_y - cp));
		flagPath.lineTo(n_h_x, n_h_y);
		flagPath.lineTo(h_x, h_y);
		flagPath.close();
		// Fills the triangle and then leaves windPaint in STROKE style, which later barbs and
		// ovals inherit.
		wp.setStyle(Style.FILL_AND_STROKE);
		canvas.drawPath(flagPath, wp);
		wp.setStyle(Style.STROKE);
		
	}
	
	/**
	 * Same four-ramp colour scale as the wind barbs, but full red is reached at 5 kt. For example
	 * 1.286 m/s, about 2.5 kt, gives 510, pure green.
	 */
	private void setSpeedColor(double windSpeedMps, Paint wp){ 
		int R = 0;
		int G = 0;
		int B = 0;

		// interpolate the color from blue (still) to red (5 kt and more)
		double wind_speed = windSpeedMps;
		wind_speed *= 3600;
		wind_speed /= 1852;  //Knots
		
		// The else-if chain means exactly one range applies; a negative speed gives black.
		int wind_speed_maps = (int) Math.min(1020, Math.floor(wind_speed*1020/5));
		if(wind_speed_maps<0){
			R=0;
			G=0;
			B=0;
		}
		else if((wind_speed_maps>= 0) && (wind_speed_maps<255)){  //blue -> cyan
			R=0;
			G=wind_speed_maps;
			B=255;
		}
		else if((wind_speed_maps>=255) && (wind_speed_maps<510)){ //cyan -> green
			R=0;
			G=255;
			B=510-wind_speed_maps;
		}
		else if((wind_speed_maps>=510) && (wind_speed_maps<765)){ //green -> yellow
			R=wind_speed_maps-510;
			G=255;
			B=0;
		}
		else if((wind_speed_maps>=765) && (wind_speed_maps<=1020)){ //yellow -> red
			R=255;
			G=1020-wind_speed_maps;
			B=0;
		}
		wp.setColor(Color.rgb(R, G, B));
	}
	
	/**
	 * Draws a filled arrow at the anchor: a rectangular shaft along currentDir in degrees (0 up,
	 * clockwise), then a triangular head at the shaft's end. In monochrome mode it keeps the
	 * barb's fixed colour.
	 */
	private void drawCurrentArrow(GeoPoint point, double currentSpeed, double currentDir, Canvas canvas, Paint paint, Path arrow_path, MapView mv, boolean shadow, Context context){
		pixelScratch = projection.toPixels(point, null);
		// monochrome arrows keep the colour of windPaint, which the wind barbs share
		if(!monochromeWindBarbs) setSpeedColor(currentSpeed, paint);

		// arrow length grows with the speed up to 1 m/s
		double arrow_length = Math.min(currentSpeed, 1.0) * scale / 2.0;
		// Length grows linearly up to 1 m/s and is then capped; at scale 100, 0.5 m/s gives 25 px
		// and 2 m/s gives 50 px.
		float length_x = (float) (Math.sin(Math.toRadians(currentDir)) * arrow_length);
		float length_y = (float) (arrow_length * Math.cos(Math.toRadians(currentDir)));

		// Shaft width is scale/10 (10 px at 100), split half on each side of the anchor.
		double arrow_width = scale/10.0;
		double half_width = arrow_width/2.0;

		// shaft
		float p3_x = (float) (pixelScratch.x + Math.sin(Math.toRadians(currentDir + 90.0)) * half_width);
		float p3_y = (float) (pixelScratch.y - Math.cos(Math.toRadians(currentDir + 90.0)) * half_width);

		float p4_x = (float) (pixelScratch.x + Math.sin(Math.toRadians(currentDir - 90.0)) * half_width);
		float p4_y = (float) (pixelScratch.y - half_width * Math.cos(Math.toRadians(currentDir - 90.0)));

		// The shaft outline runs across its base and then along the direction by the arrow length
		// on both sides.
		arrow_path.rewind();
		arrow_path.moveTo(p3_x, p3_y);
		arrow_path.lineTo(p4_x, p4_y);
		arrow_path.lineTo(p4_x + length_x, p4_y - length_y);
		arrow_path.lineTo(p3_x + length_x, p3_y - length_y);
		arrow_path.close();

		// Sets windPaint to FILL and leaves it so; the next flag drawn switches it back to STROKE.
		paint.setStyle(Style.FILL);
		canvas.drawPath(arrow_path, paint);

		// head
		float p2_x = (float) (pixelScratch.x + Math.sin(Math.toRadians(currentDir + 90.0)) * arrow_width + length_x);
		// The head's base reaches a full width to each side at the shaft end, twice the shaft's
		// half width.
		float p2_y = (float) (pixelScratch.y - Math.cos(Math.toRadians(currentDir + 90.0)) * arrow_width - length_y);

		float p5_x = (float) (pixelScratch.x + Math.sin(Math.toRadians(currentDir - 90.0)) * arrow_width + length_x);
		float p5_y = (float) (pixelScratch.y - Math.cos(Math.toRadians(currentDir - 90.0)) * arrow_width - length_y);

		// The tip lies one arrow width beyond the shaft end along the current direction.
		float p6_x = (float) (pixelScratch.x + Math.sin(Math.toRadians(currentDir)) * arrow_width + length_x);
		float p6_y = (float) (pixelScratch.y - arrow_width * Math.cos(Math.toRadians(currentDir)) - length_y);

		arrow_path.rewind();	
		arrow_path.moveTo(p2_x, p2_y);
		arrow_path.lineTo(p5_x, p5_y);
		arrow_path.lineTo(p6_x, p6_y);
		arrow_path.close();
		canvas.drawPath(arrow_path, paint);
	}
	
	
}
