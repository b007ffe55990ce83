package com.valtarel.weather_routing.overlay;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.preference.PreferenceManager;

import com.valtarel.weather_routing.Isochrone;
import com.valtarel.weather_routing.RoutingPoint;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.Projection;
import org.osmdroid.views.overlay.Overlay;

/**
 * Draws every selected isochrone point as a line from its (lat1, lng1) to its (lat2, lng2)
 * position, coloured by true wind speed.
 */
public class IsochroneSegmentsOverlay extends Overlay
{
	public Paint					paint;
	public Isochrone				isochrone;					// isochrone to display
	public boolean					satelliteView;
	public boolean					monochromeWindbarbs;
	public RoutingPoint				currentPoint;
	public Projection				projection;
	public GeoPoint					startGeoPoint;				// GeoPoint of the starting point of the segment
	public GeoPoint					endGeoPoint;				// GeoPoint of the end point of the segment
	public Point					startPoint;					// Pixel coordinates of the starting point of the segment
	public Point					endPoint;					// Pixel coordinates of the end point of the segment


	public IsochroneSegmentsOverlay(Context ctx, Isochrone isochrone)
	{
		super(ctx);
		this.isochrone = isochrone;

		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ctx);
		// Both display preferences are read once, at construction.
		satelliteView = settings.getBoolean("satellite_view", false);
		monochromeWindbarbs = settings.getBoolean("monochrome_windbarbs", false);

		paint = new Paint();
		paint.setStrokeWidth(1);
		paint.setColor(Color.rgb(0, 153, 0));
		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.STROKE);

		startGeoPoint = new GeoPoint(0, 0);
		endGeoPoint = new GeoPoint(0, 0);
		startPoint = new Point();
		endPoint = new Point();

		currentPoint = new RoutingPoint();
	}

	/**
	 * Takes wind speed in m/s and maps 0 to 35 knots onto 0 to 1020 along blue, cyan, green,
	 * yellow and red. For example, 10 m/s is 19.44 knots and gives colour 566, so r = 56, g = 255,
	 * b = 0. A negative speed matches no band and is drawn black.
	 */
	public final void setWindSpeedColor(double windSpeed)
	{
		int r, g, b;
		r = g = b = 0;

		if (!monochromeWindbarbs)
		{
			// windSpeed is in m/s. Need in knots.
			int color = (int) Math.min(1020.0, Math.floor((windSpeed * 1.0)*3600.0/1852.0*1020.0/35.0));	// color = 1020 for wind speed >= 35 knts ; color = 0 for wind speed <= 0

			// upper values are more than 255, three band of colors only 255 integer wide
			if (0 <= color && color < 255)			// Blue to Cyan
			{
				r = 0;
				g = color;
				b = 255;
			}
			else
				if (255 <= color && color < 510)	// Cyan to green
				{
					r = 0;
					g = 255;
					b = 510 - color;
				}
				else
					if (510 <= color && color < 765)	// Green to yellow
					{
						r = color - 510;
						g = 255;
						b = 0;
					}
					else
						if (765 <= color && color <= 1020)	// Yellow to red
						{
							r = 255;
							g = 1020 - color;
							b = 0;
						}
			paint.setColor(Color.rgb(r, g, b));
		}
		else
		{
			if (satelliteView)
				paint.setColor(Color.rgb(255, 255, 255));	// white on satellite view
			else
				paint.setColor(Color.rgb(0, 0, 0));	// black on standard view
		}
		
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow)
	{
		if (shadow) return;
		if (this.isochrone == null || this.isochrone.getSelectedIsochronePoints() == null ) return;
		if (this.isochrone.getSelectedIsochronePoints().size() == 0) return;
		
		projection = mapView.getProjection();

		// Draw a segment for each isochrone point, between its two positions
		for (int i = 0; i < this.isochrone.getSelectedIsochronePoints().size(); i++)
		{
			currentPoint = isochrone.getSelectedIsochronePoints().get(i);
			
			// Returns the geographical position of the beginning and end of the segment
			int lat1 = (int)(currentPoint.getLat1()  * 1E6);
			int lng1 = (int)(currentPoint.getLng1()  * 1E6);
			int lat2 = (int)(currentPoint.getLat2()  * 1E6);
			int lng2 = (int)(currentPoint.getLng2() * 1E6);

			double windSpeed = currentPoint.getTrue_wind_speed(); // get true wind speed for coloring

			// Bring longitudes below -180 degrees back into range
			if (lng1 < -180 * 1E6) lng1 += 360 * 1E6;	// Lon greater than -180 degrees
			if (lng2 < -180 * 1E6) lng2 += 360 * 1E6;	// Lon greater than -180 degrees
			
			startGeoPoint.setCoords(lat1 / 1E6, lng1 / 1E6);
			endGeoPoint.setCoords(lat2 / 1E6, lng2 / 1E6);
			startPoint = projection.toPixels(startGeoPoint, null);
			endPoint = projection.toPixels(endGeoPoint, null);

			// Multiplying by 1852/3600 converts knots to m/s, the unit setWindSpeedColor expects
			// before it converts back to knots.
			setWindSpeedColor(windSpeed*1852.0/3600.0);


			// Draw the segment in screen coordinates
			canvas.drawLine((float)startPoint.x, (float)startPoint.y, (float)endPoint.x, (float)endPoint.y, paint);
		}
	}
}
