/*
 * Paints a translucent wind-speed colour field over an osmdroid map, one quad per grid cell. Each
 * corner is coloured by its own speed, so the canvas blends colours across the cell. The
 * constructor derives the grid cell size and sets speeds to null on any failure, which makes draw
 * return at once. drawGradient finds the visible lat/lon box, picks a thinning step from
 * cellLimit, and for each kept cell calls colorFor on the corners and computeAlpha for the cell.
 * onTouchEvent switches cellLimit between a drag value and an idle value, so the step is coarser
 * while the map moves.
 */
package com.valtarel.paid;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.util.Log;
import android.view.MotionEvent;

import org.apache.log4j.Logger;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.Projection;
import org.osmdroid.views.overlay.Overlay;

public class WindGradientOverlay extends Overlay {
	public static final String LOG_TAG = "WindGradientOverlay";
	public Logger log = Logger.getLogger(WindGradientOverlay.class);
	public Projection projection;
	public GeoPoint topLeft, bottomRight, mapCenter;
	public double[] speeds, coords;
	public int maxLatE6, maxLonE6, minLatE6, minLonE6;
	public int maxCells, cellLimit, moveCellLimit = 50; // fewer cells while dragging
	public int rowCount, columnCount, cellCount;
	public int latE6Top, latE6Bottom, lonE6Left, lonE6Right;
	public Point topLeftPixel, bottomRightPixel;
	public int columns, rows;
	public double latCellSize, lonCellSize;
	
	public int idleCellLimit = 1000; // more cells when not dragging
	public double value00, value10, value01, value11;
	public int red, green, blue;
	public Path path;
	public GeoPoint gridTopLeft, gridBottomRight;
	public final Paint paint = new Paint();
	public final float[] vertices = new float[8];
	public final float[] textureCoords = new float[8];
	/**
	 * Entries 0–3 hold the corner colours, in the same order as the vertices.
	 */
	public final int[] colors = new int[8];
	public double speedScale, alphaScale;
	/**
	 * Two triangles per quad: corners 0,1,3 and 1,2,3, that is top-left, bottom-left, top-right
	 * and bottom-left, bottom-right, top-right.
	 */
	public final short[] indices = new short[] {0, 1, 3, 1, 2, 3};

	public Matrix matrix = new Matrix();
	public Matrix inverseMatrix = new Matrix();

	public WindGradientOverlay(Context context, int Nx, int Ny, double[] values, double[] coord, 
			int maxPoints, double scale, double alpha) {
		super(context);
		coords = coord;
		speeds = values;
		maxCells = maxPoints;
		columns = Nx; rows = Ny;
		speedScale = scale;
		alphaScale = alpha;
		// With a null speed array there is no path or cell size, and draw returns on its speeds
		// check.
		if (speeds == null) return;
		path = new Path();
		path.setFillType(Path.FillType.EVEN_ODD);
		gridTopLeft = new GeoPoint(0,0);
		gridBottomRight = new GeoPoint(0,0);

		// Get grid cell size in lat/lon
		int index = Nx*2 + 1;
		try {
			latCellSize = Math.abs(coords[index]-coords[1])*1e6; 
			lonCellSize = Math.abs(coords[2]-coords[0])*1e6;
		} catch (ArrayIndexOutOfBoundsException e) {
			Log.e(LOG_TAG, "ArrayIndexOutOfBoundsException: "+e.getMessage(), e);
			log.error(LOG_TAG+e.getMessage());
			// A null speeds array marks the overlay unusable, so draw returns at once.
			speeds = null;
			return;
		} catch (NullPointerException e) {
			Log.e(LOG_TAG, "NullPointerException: "+e.getMessage(), e);
			log.error(LOG_TAG+e.getMessage());
			speeds = null;
			return;
		} catch (Exception e) {
			Log.e(LOG_TAG, "Exception: "+e.getMessage(), e);
			log.error(LOG_TAG+e.getMessage());
			speeds = null;
			return;
		}

		// Starts with the larger idle budget until a touch arrives.
		cellLimit = idleCellLimit;
	}

	private void drawGradient(Canvas canvas, MapView mapView) {
		topLeft = (GeoPoint) projection.fromPixels(0, 0);
		bottomRight = (GeoPoint) projection.fromPixels(mapView.getWidth()-1, mapView.getHeight()-1);

		mapCenter = (GeoPoint) mapView.getMapCenter();

		// Handle the date line
		if (mapCenter.getLongitudeE6()<0) {
			if (Math.abs(topLeft.getLongitudeE6()+180000000) < 1000000) {
				topLeft.setLongitude(2.0*mapCenter.getLongitude()+360-bottomRight.getLongitude());
			}
		}
		if (mapCenter.getLongitudeE6()>0) {
			if (Math.abs(bottomRight.getLongitudeE6()-180000000) < 1000000) {
				bottomRight.setLongitude(2.0*mapCenter.getLongitude()-360-topLeft.getLongitude());
			}
		}

		// minLatE6 takes the top edge's latitude and maxLatE6 the bottom's, and the culling test
		// below uses them in that sense.
		minLatE6 = topLeft.getLatitudeE6();
		minLonE6 = topLeft.getLongitudeE6();
		maxLatE6 = bottomRight.getLatitudeE6();
		maxLonE6 = bottomRight.getLongitudeE6();

		if (minLonE6>0 && maxLonE6<0) {
			maxLonE6+=360000000;
		}

		rowCount = (int) (Math.abs(minLatE6-maxLatE6)/latCellSize);
		columnCount = (int) (Math.abs(minLonE6-maxLonE6)/lonCellSize);	
		cellCount = rowCount*columnCount;

		// Thin out the gradient cells depending on the zoom level so that
		// about no more than cellLimit cells are drawn
		int inc = (int) (Math.sqrt(Math.min(maxCells,cellCount)/cellLimit)+1);

		try {

			// Draw cells
			for (int row=0; row<rows-inc; row+=inc) {
				for (int column=0; column<columns-inc; column+=inc) {		
					// Longitudes come from row 0 and latitudes from column 0, so the grid is read
					// as a regular lat/lon lattice.
					lonE6Left = (int) (coords[2*column] * 1e6);
					lonE6Right = (int) (coords[2*(column+inc)] * 1e6);	
					latE6Top = (int) (coords[2*row*columns+1] * 1e6);
					latE6Bottom = (int) (coords[2*(row+inc)*columns+1] * 1e6);

					// A cell is skipped when an edge lies more than 1° (1,000,000 E6) beyond the
					// visible box on the matching side.
					if (latE6Bottom < maxLatE6-1000000 || latE6Top > minLatE6+1000000 ||
							lonE6Right < minLonE6-1000000 || lonE6Left > maxLonE6+1000000) continue;

					// handle wrap around
					if (lonE6Left >= 180000000 && lonE6Right >= 180000000) {
						lonE6Left-=360000000;
						lonE6Right-=360000000;
					}

					// value01 is the column at column+inc and value10 the row at row+inc, the
					// cell's actual corners.
					value00 = speeds[row*columns + column];
					value01 = speeds[row*columns + column+inc];
					value10 = speeds[(row+inc)*columns + column];	
					value11 = speeds[(row+inc)*columns + column+inc];

					// Any corner above 1000 counts as missing and drops the whole cell.
					if (value00 > 1000 || value10 > 1000
							|| value01 > 1000 || value11 > 1000) continue;

					gridTopLeft.setLatitude(latE6Top/1e6);
					gridTopLeft.setLongitude(lonE6Left/1e6);
					gridBottomRight.setLatitude(latE6Bottom/1e6);
					gridBottomRight.setLongitude(lonE6Right/1e6);

					topLeftPixel = projection.toPixels(gridTopLeft, null);
					bottomRightPixel = projection.toPixels(gridBottomRight, null);

					// Texture coordinates mirror the vertex positions. Corners run top-left,
					// bottom-left, bottom-right, top-right.
					setVertex(textureCoords, 0, topLeftPixel.x, topLeftPixel.y);
					setVertex(textureCoords, 1, topLeftPixel.x, bottomRightPixel.y);
					setVertex(textureCoords, 2, bottomRightPixel.x, bottomRightPixel.y);
					setVertex(textureCoords, 3, bottomRightPixel.x, topLeftPixel.y);

					setVertex(vertices, 0, topLeftPixel.x, topLeftPixel.y);
					setVertex(vertices, 1, topLeftPixel.x, bottomRightPixel.y);
					setVertex(vertices, 2, bottomRightPixel.x, bottomRightPixel.y);
					setVertex(vertices, 3, bottomRightPixel.x, topLeftPixel.y);
					// Colour order matches the corners: value10 is row+inc (bottom-left), value11
					// is bottom-right, and value01 is column+inc (top-right).
					colors[0] = colorFor(value00);
					colors[1] = colorFor(value10);
					colors[2] = colorFor(value11);
					colors[3] = colorFor(value01);

					// Set color transparency based on speed value
					int alpha = computeAlpha(speedScale, alphaScale, value00, value10, value01, value11);
					paint.setAlpha(alpha);

					// save/restore brackets the concat so the matrix does not carry into the next
					// cell or other overlays.
					matrix.invert(inverseMatrix);
					canvas.save();
					canvas.concat(matrix);
					// vertexCount 8 counts floats (four x,y pairs), and the six indices draw the
					// two triangles.
					canvas.drawVertices(Canvas.VertexMode.TRIANGLES, 8, vertices, 0,
							textureCoords, 0, colors, 0,
							indices, 0, 6, paint);
					canvas.restore();
				}
			}
		} catch (ArrayIndexOutOfBoundsException e) {
			// An index past the grid ends drawing for this frame, and cells already painted stay.
			Log.e(LOG_TAG, "ArrayIndexOutOfBoundsException: "+e.getMessage(), e);
			log.error(LOG_TAG+e.getMessage());
		}
	}

	/**
	 * Writes point index as an x,y pair at offset 2*index, so index 3 fills slots 6 and 7.
	 */
	public static void setVertex(float[] vertices, int index, float x, float y) {
		int offset = index * 2;
		vertices[offset] = x;
		vertices[offset + 1] = y;
	}

	/**
	 * Takes the mean of the four corner speeds in knots, scaled so that speedScale kts maps to
	 * alphaScale, and caps it there. Example: speedScale 35, alphaScale 200 and a mean of 10 m/s
	 * (19.44 kts) give 111.
	 */
	public final int computeAlpha(double speedScale, double alphaScale, double v00, double v10, double v01, double v11) {
		double avgSpeed = (v00+v10+v01+v11)/4.0; 				// m/s
		return (int) (Math.min(alphaScale, avgSpeed * 3600/1852 * (alphaScale/speedScale)));
	}

	/**
	 * Same four-band ramp as the barbs, but full scale is speedScale kts. The colour carries alpha
	 * 250 via a #AARRGGBB string. Example: speedScale 35 and 10 m/s give index 566 and red 56, so
	 * #fa38ff00.
	 */
	public final int colorFor(double speed_mps) {
		int speedIndex = (int) (Math.min(1020,Math.floor(speed_mps*1.0*3600/1852*1020/speedScale)));
		if (speedIndex>=0 && speedIndex<255) {
			red = 0;
			green = speedIndex;
			blue = 200;
		} else if (speedIndex>=255 && speedIndex<510) {
			red = 0;
			green = 255;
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
		return Color.parseColor(String.format("#%02x%02x%02x%02x", 250, red, green, blue));
	}

	@Override 
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		if (shadow) return;
		if (speeds == null)
		return;
		projection = mapView.getProjection();

		// A maxCells of 2 or less draws nothing.
		if (maxCells > 2) {
			drawGradient(canvas, mapView);
		}	
	}

	@Override
	public boolean onTouchEvent(MotionEvent event, MapView mapView) {
		// Dragging (ACTION_MOVE) drops the budget to moveCellLimit, and any other action restores
		// idleCellLimit. Returning false leaves the event to the map and other overlays.
		if (event.getAction()==MotionEvent.ACTION_MOVE) {
			cellLimit = moveCellLimit;
		} else {
			cellLimit = idleCellLimit;
		}
		return false;
	}
}
