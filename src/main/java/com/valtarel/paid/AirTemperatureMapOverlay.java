/*
 * Draws filled temperature contour bands and contour lines over an osmdroid map from a regular
 * grid of Kelvin values with matching lon/lat pairs. The constructor stores the grid, reads
 * display preferences, prepares the paints, and finds the grid spacing and the positions of the
 * lowest and highest values. draw() reads the preferences again, stores the current projection,
 * then calls drawContourLevel once for each 5-degree level from below the minimum to above the
 * maximum. For each level, every visible cell is sorted by which of its edges the level crosses,
 * in the manner of marching squares. The part of the cell at or above the level is filled with a
 * translucent band colour through the triangle, quad, pentagon or hexagon helpers, and the
 * crossing segment is drawn on top. All helpers share the one Path and the vertex and pixel
 * fields, and they need projection to be set by draw() first.
 */
package com.valtarel.paid;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;

import org.apache.log4j.Logger;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.Projection;
import org.osmdroid.views.overlay.Overlay;

/**
 * The drawing helpers overwrite the shared vertex, pixel and path fields, so calls on one instance
 * must not interleave.
 */
public class AirTemperatureMapOverlay extends Overlay {

  public static final String TAG = "AirTemperatureMapOverlay";

  public Logger logger = Logger.getLogger(AirTemperatureMapOverlay.class);

  /**
   * Caps the number of grid points used to choose the sampling step in drawContourLevel; draw()
   * renders nothing unless this is above 2.
   */
  public int maxPoints;
  /**
   * Scratch colour set by setTemperatureColor; if no band matches, such as for NaN, the previous
   * colour stays.
   */
  public int red, green, blue;

  /**
   * Divides the visible point count when choosing the sampling step; a larger divisor gives a
   * smaller step, so more cells are drawn.
   */
  public int cellDivisor = 900;

  /**
   * Extremes of gridValues in Kelvin, found in the constructor; the maximum leaves out values of
   * 200000 or more.
   */
  public double minTemp;
  public double maxTemp;

  public Paint linePaint;
  /**
   * Alpha for the opaque contour-line paint; alpha below is the much lower alpha for band fills.
   */
  public int fillAlpha;
  public Paint fillPaint;
  /**
   * With this low alpha, fills from successive levels stack, so higher areas get several
   * translucent layers.
   */
  public int alpha;
  public Paint textPaint;
  /**
   * One Path is rewound and rebuilt by each shape helper before it is drawn.
   */
  public Path path;

  /**
   * Scratch geo points, overwritten with the corners of each shape before each helper call.
   */
  public GeoPoint vertex0;
  public GeoPoint vertex1;
  public GeoPoint vertex2;
  public GeoPoint vertex3;
  public GeoPoint vertex4;
  public GeoPoint vertex5;

  /**
   * Replaced with fresh Points from projection.toPixels on each helper call; drawTemperatureLabel
   * reads pixel0 directly.
   */
  public Point pixel0;
  public Point pixel1;
  public Point pixel2;
  public Point pixel3;
  public Point pixel4;
  public Point pixel5;

  /**
   * Screen density, used to scale the label text size.
   */
  public float density;

  /**
   * Interleaved pairs in row-major order: point i has longitude at i*2 and latitude at i*2+1.
   */
  public double[] gridCoords;
  /**
   * Row-major values; the point at row r and column c is at r*gridWidth+c.
   */
  public float[] gridValues;
  /**
   * Grid spacing in microdegrees, found in the constructor from the first point of row 0, the
   * first point of row 1, and the second point of row 0.
   */
  public double latStep;
  public double lonStep;
  /**
   * Visible corners and map centre, computed again for each level in drawContourLevel.
   */
  public GeoPoint topLeft;
  public GeoPoint bottomRight;
  public GeoPoint mapCenter;
  public int gridWidth;
  public int gridHeight;

  /**
   * Microdegree positions of the minimum and maximum grid values, used to place the two labels.
   */
  public int minTempLatE6;
  public int minTempLonE6;
  public int maxTempLatE6;
  public int maxTempLonE6;
  public boolean drawContourLines = true;
  public Projection projection;
  public boolean drawLabels = true;
  public SharedPreferences prefs;
  public boolean satelliteView;
  public String temperatureUnit;

  public AirTemperatureMapOverlay(Context ctx, int gridWidth, int gridHeight, float[] gridValues,
      double[] gridCoords, int maxPoints) {
    super(ctx);

    this.gridCoords = gridCoords;
    this.gridValues = gridValues;
    this.maxPoints = maxPoints;
    this.gridWidth = gridWidth;
    this.gridHeight = gridHeight;

    prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
    // Read once here for the starting paint colours; draw() checks the preference again on every
    // frame.
    satelliteView = prefs.getBoolean("satellite_view", false);

    // drawTemperatureLabel shows Fahrenheit only when this is exactly "Fahrenheit".
    temperatureUnit = prefs.getString("unit_tmp", ctx
        .getString(R.string.display_parameters_default_unit_tmp));

    DisplayMetrics metrics = ctx.getResources().getDisplayMetrics();
    density = metrics.density;

    // White lines on satellite imagery and black lines otherwise; draw() applies the same rule
    // again.
    linePaint = new Paint();
    linePaint.setAntiAlias(true);
    linePaint.setStyle(Paint.Style.FILL);
    linePaint.setStrokeWidth(1.0f);
    fillAlpha = 255;
    if (this.satelliteView) {
      linePaint.setARGB(fillAlpha, 255, 255, 255);
    } else {
      linePaint.setARGB(fillAlpha, 0, 0, 0);
    }

    // color set in drawContourLevel()
    fillPaint = new Paint();
    fillPaint.setAntiAlias(true);
    fillPaint.setStyle(Paint.Style.FILL);
    fillPaint.setStrokeWidth(1.0f);
    alpha = 40;

    textPaint = new Paint();
    textPaint.setAntiAlias(true);;
    textPaint.setStyle(Paint.Style.FILL);
    textPaint.setStrokeWidth(4f);
    textPaint.setTextAlign(Paint.Align.CENTER);
    if (this.satelliteView) {
      textPaint.setColor(Color.rgb(255, 255, 255));
    } else {
      textPaint.setColor(Color.rgb(0, 0, 0));
    }

    path = new Path();
    path.setFillType(Path.FillType.EVEN_ODD);

    // Placeholder coordinates; every use sets latitude and longitude first.
    vertex0 = new GeoPoint(0d, 0d);
    vertex1 = new GeoPoint(0d, 0d);
    vertex2 = new GeoPoint(0d, 0d);
    vertex3 = new GeoPoint(0d, 0d);
    vertex4 = new GeoPoint(0d, 0d);
    vertex5 = new GeoPoint(0d, 0d);

    pixel0 = new Point();
    pixel1 = new Point();
    pixel2 = new Point();
    pixel3 = new Point();
    pixel4 = new Point();
    pixel5 = new Point();

    try {
      // Example: with gridWidth 3, index 7 is the latitude of point 3, the first point of row 1;
      // for 45.5 and 45.0 this gives latStep 500000.
      latStep = Math.abs(gridCoords[gridWidth * 2 + 1] - gridCoords[1]) * 1e6;
      lonStep = Math.abs(gridCoords[2] - gridCoords[0]) * 1e6;
    } catch (Exception e) {
      Log.e(TAG, "Exception: " + e.getMessage(), e);
      logger.error("AirTemperatureMapOverlay, Exception: " + e.getMessage());
      return;
    }

    // Seeding with the first value means the first index wins on ties, since the scan below uses
    // strict comparisons.
    minTemp = gridValues[0];
    maxTemp = gridValues[0];
    int minIndex = 0;
    int maxIndex = 0;

    for (int i = 0; i < gridValues.length; i++) {
      if (gridValues[i] < minTemp) {
        minTemp = gridValues[i];
        minIndex = i;
      }
      // Values of 200000 or more are left out of the maximum only; the minimum has no such filter.
      if (gridValues[i] > maxTemp && gridValues[i] < 200000) {
        maxTemp = gridValues[i];
        maxIndex = i;
      }
    }

    // The value index becomes a coordinate-pair index: longitude at index*2 and latitude at
    // index*2+1, scaled to microdegrees.
    minTempLatE6 = (int) (gridCoords[minIndex * 2 + 1] * 1e6);
    minTempLonE6 = (int) (gridCoords[minIndex * 2] * 1e6);
    maxTempLatE6 = (int) (gridCoords[maxIndex * 2 + 1] * 1e6);
    maxTempLonE6 = (int) (gridCoords[maxIndex * 2] * 1e6);

  }

  /**
   * Subtracts 273.15 to get Celsius, then picks a colour from 5-degree bands that run from below
   * -15 to 40 and above; for example, 290.15 K is 17 °C, which falls in the 15 to 20 band and
   * gives 254, 175, 0 at the fill alpha.
   */
  public final void setTemperatureColor(double value, Paint thePaint) {
    value -= 273.15;

    if (value < -15.0) { // very dark blue
      red = 0;
      green = 100;
      blue = 254;
    } else if (value >= -15.0 && value < -10.0) { // less dark blue
      red = 192;
      green = 200;
      blue = 254;
    } else if (value >= -10 && value < -5) { // bright blue/cyan
      red = 0;
      green = 230;
      blue = 160;
    } else if (value >= -5 && value < 0) { // blue/green
      red = 0;
      green = 230;
      blue = 120;
    } else if (value >= 0 && value < 5) { // bright green
      red = 0;
      green = 240;
      blue = 40;
    } else if (value >= 5 && value < 10) { // darker green
      red = 0;
      green = 250;
      blue = 0;
    } else if (value >= 10 && value < 15) { // light yellow
      red = 254;
      green = 254;
      blue = 0;
    } else if (value >= 15 && value < 20) { // more yellow
      red = 254;
      green = 175;
      blue = 0;
    } else if (value >= 20 && value < 25) { // more orange
      red = 254;
      green = 150;
      blue = 0;
    } else if (value >= 25 && value < 30) { // orange
      red = 230;
      green = 100;
      blue = 0;
    } else if (value >= 30 && value < 35) { // red
      red = 180;
      green = 25;
      blue = 30;
    } else if (value >= 35 && value < 40) { // dark red
      red = 180;
      green = 0;
      blue = 0;
    } else if (value >= 40) { // dark pink
      red = 254;
      green = 0;
      blue = 150;
    }

    thePaint.setARGB(alpha, red, green, blue);
  }

  /**
   * Projects the six geo points to pixels, joins them in the given order into a closed path, and
   * fills it; projection must already be set by draw().
   */
  public final void drawHexagon(GeoPoint vertex0, GeoPoint vertex1, GeoPoint vertex2, GeoPoint vertex3,
      GeoPoint vertex4, GeoPoint vertex5, double level, Canvas canvas, Paint fillPaint2, MapView view) {
    pixel0 = projection.toPixels(vertex0, null);
    pixel1 = projection.toPixels(vertex1, null);
    pixel2 = projection.toPixels(vertex2, null);
    pixel3 = projection.toPixels(vertex3, null);
    pixel4 = projection.toPixels(vertex4, null);
    pixel5 = projection.toPixels(vertex5, null);

    path.rewind();
    path.moveTo(pixel0.x, pixel0.y);
    path.lineTo(pixel1.x, pixel1.y);
    path.lineTo(pixel2.x, pixel2.y);
    path.lineTo(pixel3.x, pixel3.y);
    path.lineTo(pixel4.x, pixel4.y);
    path.lineTo(pixel5.x, pixel5.y);
    path.lineTo(pixel0.x, pixel0.y);
    path.close();
    canvas.drawPath(path, fillPaint2);
  }

  /**
   * Fills the parts of the visible grid cells that are at or above the given contour level and
   * draws the contour line segments.
   *
   * @param width number of grid columns
   * @param height number of grid rows
   * @param value contour level in Kelvin
   * @param depth margin below the level within which a cell is still processed
   * @param coords grid coordinates as lon/lat pairs
   * @param values grid values
   * @param canvas
   * @param view
   */
  public final void drawContourLevel(int width, int height, double value, int depth, double[] coords,
      float[] values, Canvas canvas, MapView view) {

    // Reused for every cell of this level and filled in the corner order given below.
    double[] cellValues = new double[4];

    // The colour is taken from the level before the small offset below is applied, so the band
    // choice is not affected by it.
    setTemperatureColor(value, fillPaint);

    // Visible screen corners in geo coordinates, which the cell visibility test below uses.
    topLeft = (GeoPoint) projection.fromPixels(0, 0);
    bottomRight = (GeoPoint) projection.fromPixels(view.getWidth() - 1, view.getHeight() - 1);

    mapCenter = (GeoPoint) view.getMapCenter();

    // correct the visible longitudes when the view crosses the antimeridian
    if ((mapCenter.getLongitudeE6() < 0) && (Math.abs(topLeft.getLongitudeE6() + 180000000) < 1000000)) {
      topLeft.setLongitude((mapCenter.getLongitude() * 2.0 + 360) - bottomRight.getLongitude());
    }

    if ((mapCenter.getLongitudeE6() > 0)
        && (Math.abs(bottomRight.getLongitudeE6() - 180000000) < 1000000)) {
      bottomRight.setLongitude((mapCenter.getLongitude() * 2.0 + -360) - topLeft.getLongitude());
    }

    int topLatE6 = topLeft.getLatitudeE6();
    int leftLonE6 = topLeft.getLongitudeE6();
    int bottomLatE6 = bottomRight.getLatitudeE6();
    int rightLonE6 = bottomRight.getLongitudeE6();

    // Unwraps a view that crosses the antimeridian so that the right longitude is larger than the
    // left.
    if (leftLonE6 > 0 && rightLonE6 < 0) {
      rightLonE6 = rightLonE6 + 360000000;
    }

    // Estimates the number of grid points in view; with maxPoints 40000 and a result of 10000, the
    // step is 10000/900 = 11 in integer division, the square root is about 3.32, and adding 1
    // truncates to 4, so every fourth row and column is sampled.
    int bufferSize = (int) (Math.abs(topLatE6 - bottomLatE6) / latStep)
        * (int) (Math.abs(leftLonE6 - rightLonE6) / lonStep);

    // Lowers the level by a tiny amount so a corner exactly equal to the level counts as above it
    // instead of giving a zero product in the edge tests.
    value -= 3.1415926535897933e-06;

    // grid step, so that at most about maxPoints / cellDivisor cells are drawn
    int step = (int) (Math.sqrt(Math.min(maxPoints, bufferSize) / cellDivisor) + 1.0);

    // intersections of the contour level with the cell edges
    int crossLat01 = 0;
    // Declared outside the loops but read only in branches where the matching crosses flag was set
    // to 1 for the same cell.
    int crossLon01 = 0;
    int crossLat13 = 0;
    int crossLon13 = 0;
    int crossLat23 = 0;
    int crossLon23 = 0;
    int crossLat02 = 0;

    int x0, y0, x1, y1;

    // Stopping at height-step and width-step keeps row+step and col+step inside the grid; with
    // width 10 and step 4, only columns 0 and 4 start cells, and column 9 is never used.
    for (int row = 0; row < height - step; row += step) {
      for (int col = 0; col < width - step; col += step) {
        // Longitudes come from row 0 and latitudes from column 0, which assumes every row shares
        // its longitudes and every column shares its latitudes.
        x0 = (int) (coords[col * 2] * 1e6);
        x1 = (int) (coords[(col + step) * 2] * 1e6);
        y0 = (int) (coords[row * 2 * width + 1] * 1e6);
        y1 = (int) (coords[(row + step) * 2 * width + 1] * 1e6);

        // skip cells outside the visible area
        if (!(y1 >= bottomLatE6 - 1000000 && y0 <= topLatE6 + 1000000 && x1 >= leftLonE6 - 1000000
            && x0 <= rightLonE6 + 1000000)) {
          // The margin of 1000000 microdegrees, one degree on each side, keeps cells that overlap
          // the screen edge.
          continue;
        }

        // Cells whose longitudes are both at or beyond 180 east are shifted by 360 into the
        // negative range; for example, 182000000 becomes -178000000.
        if (x0 >= 180000000 && x1 >= 180000000) {
          x0 -= 360000000;
          x1 -= 360000000;
        }

        // corners: 0 = (y0, x0), 1 = (y0, x1), 2 = (y1, x0), 3 = (y1, x1)
        cellValues[0] = values[row * width + col];
        cellValues[1] = values[row * width + col + step];
        cellValues[2] = values[(row + step) * width + col];
        cellValues[3] = values[(row + step) * width + col + step];

        // Skips cells whose four corners are all more than depth below the level; cells below the
        // level but within depth still reach the tests below and draw nothing.
        if (cellValues[0] - value + depth < 0 && cellValues[2] - value + depth < 0
            && cellValues[1] - value + depth < 0 && cellValues[3] - value + depth < 0) {
          continue;
        }

        // Calculate the intersection with the 4 cell edges
        // -------------------------------------------------------

        int crosses01, crosses13, crosses23, crosses02;
        int firstColumnHigher;
        int secondRowHigher;

        // A non-positive product means the level lies between corners 2 and 3, which may touch.
        // Linear interpolation follows: with x0 10e6, x1 11e6, c2 280, c3 270 and level 275, the
        // crossing is 11e6 - 1e6/10*5 = 10.5e6.
        if ((cellValues[2] - value) * (cellValues[3] - value) > 0) {
          crosses23 = 0;
          // firstColumnHigher counts the crossed horizontal edges whose higher end is at x0, so
          // the value 2 means the band lies on the x0 side.
          firstColumnHigher = 0;
        } else {
          crossLon23 = (int) (x1 + (x0 - x1) / (cellValues[2] - cellValues[3])
              * (value - cellValues[3]));
          crossLat23 = y1;
          if (cellValues[2] > cellValues[3]) {
            firstColumnHigher = 1;
          } else {
            firstColumnHigher = 0;
          }
          crosses23 = 1;
        }

        if ((cellValues[0] - value) * (cellValues[1] - value) > 0) {
          crosses01 = 0;
        } else {
          crossLon01 = (int) (x1 + (x0 - x1) / (cellValues[0] - cellValues[1])
              * (value - cellValues[1]));
          if (cellValues[0] > cellValues[1]) {
            firstColumnHigher++;
          }
          crossLat01 = y0;
          crosses01 = 1;
        }

        // Unlike the horizontal edges, a vertical edge with either corner exactly at the level
        // counts as not crossed. secondRowHigher counts crossed vertical edges that rise toward
        // y1.
        if (!((cellValues[0] - value) * (cellValues[2] - value) > 0) && cellValues[0] != value
            && cellValues[2] != value) {
          crossLat02 = (int) (y1 + (y0 - y1) / (cellValues[0] - cellValues[2])
              * (value - cellValues[2]));
          if (cellValues[2] > cellValues[0]) {
            secondRowHigher = 1;
          } else {
            secondRowHigher = 0;
          }
          crosses02 = 1;
        } else {
          secondRowHigher = 0;
          crosses02 = 0;
        }

        if (!((cellValues[1] - value) * (cellValues[3] - value) > 0) && cellValues[1] != value
            && cellValues[3] != value) {
          crossLat13 = (int) (y1 + (y0 - y1) / (cellValues[1] - cellValues[3])
              * (value - cellValues[3]));
          if (cellValues[3] > cellValues[1]) {
            secondRowHigher++;
          }
          crosses13 = 1;
          // Edge 13 is the x1 side, so its longitude is fixed and only its latitude is
          // interpolated.
          crossLon13 = x1;
        } else {
          crosses13 = 0;
        }

        // split is the number of crossed edges, from 0 to 4; only 0, 2 and 4 reach a drawing
        // branch.
        int horizontalCrossings = crosses23 + crosses01;
        int split = horizontalCrossings + crosses02 + crosses13;

        // No boundary crossings: fill the whole cell if it is above the level
        if (split == 0 && cellValues[0] >= value) {
          vertex0.setLatitude(y0 / 1e6);
          vertex0.setLongitude(x0 / 1e6);

          vertex1.setLatitude(y0 / 1e6);
          vertex1.setLongitude(x1 / 1e6);

          vertex2.setLatitude(y1 / 1e6);
          vertex2.setLongitude(x1 / 1e6);

          vertex3.setLatitude(y1 / 1e6);
          vertex3.setLongitude(x0 / 1e6);

          drawQuad(vertex0, vertex1, vertex2, vertex3, value, canvas, fillPaint, view);
        }

        if (split == 4) {
          // Saddle cell: the average of the corners decides between two triangles and a hexagon
          if ((cellValues[0] + cellValues[1] + cellValues[2] + cellValues[3]) / 4 <= value) {
            // An average at or below the level means the centre is low, so each high corner gets
            // its own triangle. c0 >= c1 puts the high corners at 0 and 3, and otherwise at 1 and
            // 2.
            if (cellValues[0] >= cellValues[1]) {
              vertex0.setLatitude(crossLat01 / 1e6);
              vertex0.setLongitude(crossLon01 / 1e6);
              vertex1.setLatitude(crossLat02 / 1e6);
              vertex1.setLongitude(x0 / 1e6);
              vertex2.setLatitude(y0 / 1e6);
              vertex2.setLongitude(x0 / 1e6);

              drawTriangle(vertex0, vertex1, vertex2, value, canvas, fillPaint, view);

              if (drawContourLines) {
                drawSegment(vertex0, vertex1, value, canvas, linePaint, view);
              }

              vertex3.setLatitude(crossLat23 / 1e6);
              vertex3.setLongitude(crossLon23 / 1e6);
              vertex4.setLatitude(crossLat13 / 1e6);
              vertex4.setLongitude(crossLon13 / 1e6);
              vertex5.setLatitude(y1 / 1e6);
              vertex5.setLongitude(x1 / 1e6);

              drawTriangle(vertex3, vertex4, vertex5, value, canvas, fillPaint, view);

              if (drawContourLines) {
                drawSegment(vertex3, vertex4, value, canvas, linePaint, view);
              }
            } else {
              vertex0.setLatitude(crossLat13 / 1e6);
              vertex0.setLongitude(crossLon13 / 1e6);
              vertex1.setLatitude(crossLat01 / 1e6);
              vertex1.setLongitude(crossLon01 / 1e6);
              vertex2.setLatitude(y0 / 1e6);
              vertex2.setLongitude(x1 / 1e6);

              drawTriangle(vertex0, vertex1, vertex2, value, canvas, fillPaint, view);

              if (drawContourLines) {
                drawSegment(vertex0, vertex1, value, canvas, linePaint, view);
              }

              vertex3.setLatitude(crossLat02 / 1e6);
              vertex3.setLongitude(x0 / 1e6);
              vertex4.setLatitude(crossLat23 / 1e6);
              vertex4.setLongitude(crossLon23 / 1e6);
              vertex5.setLatitude(y1 / 1e6);
              vertex5.setLongitude(x0 / 1e6);

              drawTriangle(vertex3, vertex4, vertex5, value, canvas, fillPaint, view);

              if (drawContourLines) {
                drawSegment(vertex3, vertex4, value, canvas, linePaint, view);
              }
            }
          } else if (cellValues[0] >= cellValues[1]) {
            vertex0.setLatitude(crossLat01 / 1e6);
            vertex0.setLongitude(crossLon01 / 1e6);
            vertex1.setLatitude(crossLat13 / 1e6);
            vertex1.setLongitude(crossLon13 / 1e6);
            vertex2.setLatitude(y1 / 1e6);
            vertex2.setLongitude(x1 / 1e6);
            vertex3.setLatitude(crossLat23 / 1e6);
            vertex3.setLongitude(crossLon23 / 1e6);
            vertex4.setLatitude(crossLat02 / 1e6);
            vertex4.setLongitude(x0 / 1e6);
            vertex5.setLatitude(y0 / 1e6);
            vertex5.setLongitude(x0 / 1e6);

            drawHexagon(vertex0, vertex1, vertex2, vertex3, vertex4, vertex5, value, canvas,
                fillPaint, view);

            if (drawContourLines) {
              drawSegment(vertex0, vertex1, value, canvas, linePaint, view);
            }

            if (drawContourLines) {
              drawSegment(vertex3, vertex4, value, canvas, linePaint, view);
            }
          } else {
            // Mirror case: the hexagon keeps corners 1 and 2, and the segments cut around the low
            // corners 0 (edges 01 to 02) and 3 (edges 13 to 23).
            vertex0.setLatitude(crossLat01 / 1e6);
            vertex0.setLongitude(crossLon01 / 1e6);
            vertex1.setLatitude(y0 / 1e6);
            vertex1.setLongitude(x1 / 1e6);
            vertex2.setLatitude(crossLat13 / 1e6);
            vertex2.setLongitude(crossLon13 / 1e6);
            vertex3.setLatitude(crossLat23 / 1e6);
            vertex3.setLongitude(crossLon23 / 1e6);
            vertex4.setLatitude(y1 / 1e6);
            vertex4.setLongitude(x0 / 1e6);
            vertex5.setLatitude(crossLat02 / 1e6);
            vertex5.setLongitude(x0 / 1e6);

            drawHexagon(vertex0, vertex1, vertex2, vertex3, vertex4, vertex5, value, canvas,
                fillPaint, view);

            if (drawContourLines) {
              drawSegment(vertex0, vertex5, value, canvas, linePaint, view);
            }

            if (drawContourLines) {
              drawSegment(vertex2, vertex3, value, canvas, linePaint, view);
            }
          }
        } else if (split == 2) {
          if (horizontalCrossings == 2) {
            // Edges 01 and 23: quadrilateral
            vertex0.setLatitude(crossLat01 / 1e6);
            vertex0.setLongitude(crossLon01 / 1e6);
            vertex1.setLatitude(crossLat23 / 1e6);
            vertex1.setLongitude(crossLon23 / 1e6);

            // Example: with c0 280, c1 270, c2 279, c3 271 and level 275, both edges are higher at
            // x0, which gives 2, so the quad takes the x0 corners.
            if (firstColumnHigher == 2) {
              vertex2.setLatitude(y1 / 1e6);
              vertex2.setLongitude(x0 / 1e6);
              vertex3.setLatitude(y0 / 1e6);
              vertex3.setLongitude(x0 / 1e6);
            } else {
              vertex2.setLatitude(y1 / 1e6);
              vertex2.setLongitude(x1 / 1e6);
              vertex3.setLatitude(y0 / 1e6);
              vertex3.setLongitude(x1 / 1e6);
            }
            drawQuad(vertex0, vertex1, vertex2, vertex3, value, canvas, fillPaint, view);

            if (drawContourLines) {
              drawSegment(vertex0, vertex1, value, canvas, linePaint, view);
            }
          } else if (crosses23 + crosses13 == 2) {
            // Edges 13 and 23: pentagon or triangle
            vertex0.setLatitude(crossLat13 / 1e6);
            vertex0.setLongitude(crossLon13 / 1e6);
            vertex1.setLatitude(crossLat23 / 1e6);
            vertex1.setLongitude(crossLon23 / 1e6);

            // Only edge 23 added to firstColumnHigher here, so 1 means corner 2 is high and only
            // corner 3 is low. The pentagon then covers corners 2, 0 and 1; otherwise only corner
            // 3 is high and gets a triangle.
            if (firstColumnHigher == 1) {
              vertex2.setLatitude(y1 / 1e6);
              vertex2.setLongitude(x0 / 1e6);
              vertex3.setLatitude(y0 / 1e6);
              vertex3.setLongitude(x0 / 1e6);
              vertex4.setLatitude(y0 / 1e6);
              vertex4.setLongitude(x1 / 1e6);

              drawPentagon(vertex0, vertex1, vertex2, vertex3, vertex4, value, canvas, fillPaint,
                  view);
            } else {
              vertex2.setLatitude(y1 / 1e6);
              vertex2.setLongitude(x1 / 1e6);

              drawTriangle(vertex0, vertex1, vertex2, value, canvas, fillPaint, view);
            }

            if (drawContourLines) {
              drawSegment(vertex0, vertex1, value, canvas, linePaint, view);
            }
          } else if (crosses23 + crosses02 == 2) {
            // Edges 23 and 02: triangle or pentagon
            vertex0.setLatitude(crossLat23 / 1e6);
            vertex0.setLongitude(crossLon23 / 1e6);
            vertex1.setLatitude(crossLat02 / 1e6);
            vertex1.setLongitude(x0 / 1e6);

            // Only edge 23 counted, so 1 means corner 2 alone is above the level and is filled as
            // a triangle; otherwise the pentagon covers corners 0, 1 and 3.
            if (firstColumnHigher == 1) {
              vertex2.setLatitude(y1 / 1e6);
              vertex2.setLongitude(x0 / 1e6);

              drawTriangle(vertex0, vertex1, vertex2, value, canvas, fillPaint, view);
            } else {
              vertex2.setLatitude(y0 / 1e6);
              vertex2.setLongitude(x0 / 1e6);
              vertex3.setLatitude(y0 / 1e6);
              vertex3.setLongitude(x1 / 1e6);
              vertex4.setLatitude(y1 / 1e6);
              vertex4.setLongitude(x1 / 1e6);

              drawPentagon(vertex0, vertex1, vertex2, vertex3, vertex4, value, canvas, fillPaint,
                  view);
            }

            if (drawContourLines) {
              drawSegment(vertex0, vertex1, value, canvas, linePaint, view);
            }
          } else if (crosses02 + crosses13 == 2) {
            // Edges 02 and 13: quadrilateral
            vertex0.setLatitude(crossLat02 / 1e6);
            vertex0.setLongitude(x0 / 1e6);
            vertex1.setLatitude(crossLat13 / 1e6);
            vertex1.setLongitude(crossLon13 / 1e6);

            // 2 means both vertical edges rise toward y1, so the quad takes the y1 corners;
            // otherwise it takes the y0 corners.
            if (secondRowHigher == 2) {
              vertex2.setLatitude(y1 / 1e6);
              vertex2.setLongitude(x1 / 1e6);
              vertex3.setLatitude(y1 / 1e6);
              vertex3.setLongitude(x0 / 1e6);
            } else {
              vertex2.setLatitude(y0 / 1e6);
              vertex2.setLongitude(x1 / 1e6);
              vertex3.setLatitude(y0 / 1e6);
              vertex3.setLongitude(x0 / 1e6);
            }
            drawQuad(vertex0, vertex1, vertex2, vertex3, value, canvas, fillPaint, view);

            if (drawContourLines) {
              drawSegment(vertex0, vertex1, value, canvas, linePaint, view);
            }
          } else if (crosses02 + crosses01 == 2) {
            // Edges 02 and 01: triangle or pentagon
            vertex0.setLatitude(crossLat02 / 1e6);
            vertex0.setLongitude(x0 / 1e6);
            vertex1.setLatitude(crossLat01 / 1e6);
            vertex1.setLongitude(crossLon01 / 1e6);

            // Only edge 01 counted, so 1 means corner 0 alone is high and gets a triangle;
            // otherwise the pentagon covers corners 1, 3 and 2.
            if (firstColumnHigher == 1) {
              vertex2.setLatitude(y0 / 1e6);
              vertex2.setLongitude(x0 / 1e6);

              drawTriangle(vertex0, vertex1, vertex2, value, canvas, fillPaint, view);
            } else {
              vertex2.setLatitude(y0 / 1e6);
              vertex2.setLongitude(x1 / 1e6);
              vertex3.setLatitude(y1 / 1e6);
              vertex3.setLongitude(x1 / 1e6);
              vertex4.setLatitude(y1 / 1e6);
              vertex4.setLongitude(x0 / 1e6);

              drawPentagon(vertex0, vertex1, vertex2, vertex3, vertex4, value, canvas, fillPaint,
                  view);
            }

            if (drawContourLines) {
              drawSegment(vertex0, vertex1, value, canvas, linePaint, view);
            }
          } else if (crosses13 + crosses01 == 2) {
            // Edges 01 and 13: pentagon or triangle
            vertex0.setLatitude(crossLat01 / 1e6);
            vertex0.setLongitude(crossLon01 / 1e6);
            vertex1.setLatitude(crossLat13 / 1e6);
            vertex1.setLongitude(crossLon13 / 1e6);

            // Only edge 01 counted, so 1 means corner 0 is high and only corner 1 is low, which
            // the pentagon leaves out; otherwise corner 1 alone is high and gets a triangle.
            if (firstColumnHigher == 1) {
              vertex2.setLatitude(y1 / 1e6);
              vertex2.setLongitude(x1 / 1e6);
              vertex3.setLatitude(y1 / 1e6);
              vertex3.setLongitude(x0 / 1e6);
              vertex4.setLatitude(y0 / 1e6);
              vertex4.setLongitude(x0 / 1e6);

              drawPentagon(vertex0, vertex1, vertex2, vertex3, vertex4, value, canvas, fillPaint,
                  view);
            } else {
              vertex2.setLatitude(y0 / 1e6);
              vertex2.setLongitude(x1 / 1e6);

              drawTriangle(vertex0, vertex1, vertex2, value, canvas, fillPaint, view);
            }

            if (drawContourLines) {
              drawSegment(vertex0, vertex1, value, canvas, linePaint, view);
            }
          }
        }
      }
    }

  }

  /**
   * Projects both end points and draws a straight line with the given paint, leaving the results
   * in pixel0 and pixel1.
   */
  public final void drawSegment(GeoPoint vertex0, GeoPoint vertex1, double value, Canvas canvas,
      Paint linePaint2, MapView view) {
    pixel0 = projection.toPixels(vertex0, null);
    pixel1 = projection.toPixels(vertex1, null);

    canvas.drawLine(pixel0.x, pixel0.y, pixel1.x, pixel1.y, linePaint2);

  }

  @Override
  public void draw(android.graphics.Canvas canvas, org.osmdroid.views.MapView view, boolean shadow) {
    // Everything is drawn in the non-shadow pass only.
    if (shadow) {
      return;
    }

    boolean isGribDisplayed = prefs.getBoolean("display_grib", true);
    if (!isGribDisplayed) {
      return;
    }

    boolean isAirTemperatureDisplayed = prefs.getBoolean("display_air_temperature", true);
    if (!isAirTemperatureDisplayed) {
      return;
    }

    // Checked on every frame so that switching the satellite view changes line and label colours
    // without a new overlay.
    if (prefs.getBoolean("satellite_view", false)) {
      linePaint.setARGB(fillAlpha, 255, 255, 255);
      textPaint.setColor(Color.rgb(255, 255, 255));
    } else {
      linePaint.setARGB(fillAlpha, 0, 0, 0);
      textPaint.setColor(Color.rgb(0, 0, 0));
    }

    // Must be set before drawContourLevel and the shape helpers run, since they all project
    // through this field.
    projection = view.getProjection();
    int contourLine;

    if (maxPoints > 2) {
      // Example: minTemp 271.5 and maxTemp 292.0 give contourLine floor(54.3)-1 = 53 and nLines
      // floor(58.4)+1-53 = 6, so the loop draws 7 levels.
      contourLine = (int) Math.max(1, Math.floor(minTemp / 5d) - 1);
      int nLines = (int) Math.max(1, Math.floor(maxTemp / 5d) + 1) - contourLine;

      // Continuing the example: 271.5 % 5 is 1.5, so 271.5-1.5-5 = 265, plus 3.15 gives 268.15;
      // the levels run from 268.15 to 298.15, which is -5 °C to 25 °C.
      double contourValue = (int) (minTemp - (minTemp % 5d) - 5d) + 3.15;

      for (int idx = 0; idx <= nLines; idx++) {
        // A depth of 5 matches the level spacing, so each level handles only cells that come
        // within 5 K of it.
        drawContourLevel(gridWidth, gridHeight, contourValue + (5 * idx), 5, gridCoords, gridValues,
            canvas, view);
      }

      if (drawLabels) {
        if (view.getZoomLevel() <= 13) {
          textPaint.setTextSize(density * 15.5f);
        } else {
          textPaint.setTextSize(density * 20.5f);
        }

        // The projected point is stored in pixel0 before the call, and drawTemperatureLabel draws
        // at pixel0.
        vertex0.setLatitude(minTempLatE6 / 1e6);
        vertex0.setLongitude(minTempLonE6 / 1e6);

        pixel0 = projection.toPixels(vertex0, null);
        drawTemperatureLabel(canvas, pixel0, minTemp);

        vertex0.setLatitude(maxTempLatE6 / 1e6);
        vertex0.setLongitude(maxTempLonE6 / 1e6);

        pixel0 = projection.toPixels(vertex0, null);
        drawTemperatureLabel(canvas, pixel0, maxTemp);
      }
    }
  }

  /**
   * Same pattern as drawHexagon with five points: project, join them in order into a closed path,
   * and fill.
   */
  public final void drawPentagon(GeoPoint vertex0, GeoPoint vertex1, GeoPoint vertex2, GeoPoint vertex3,
      GeoPoint vertex4, double level, Canvas canvas, Paint fillPaint2, MapView view) {
    pixel0 = projection.toPixels(vertex0, null);
    pixel1 = projection.toPixels(vertex1, null);
    pixel2 = projection.toPixels(vertex2, null);
    pixel3 = projection.toPixels(vertex3, null);
    pixel4 = projection.toPixels(vertex4, null);

    path.rewind();
    path.moveTo(pixel0.x, pixel0.y);
    path.lineTo(pixel1.x, pixel1.y);
    path.lineTo(pixel2.x, pixel2.y);
    path.lineTo(pixel3.x, pixel3.y);
    path.lineTo(pixel4.x, pixel4.y);
    path.lineTo(pixel0.x, pixel0.y);
    path.close();
    canvas.drawPath(path, fillPaint2);
  }

  /**
   * Draws the temperature label at the current pixel0 position.
   *
   * @param canvas
   * @param canvasPos
   * @param value - temperature in Kelvin
   */
  public final void drawTemperatureLabel(Canvas canvas, Point canvasPos, double value) {
    // Formats one decimal after rounding to float precision, using the default locale. Example:
    // 300.15 K gives "27.0 °C", or 27*1.8+32 = "80.6 °F".
    String text;
    if (temperatureUnit.equals("Fahrenheit")) {
      text = String.format("%3.1f", (double) (float) ((value - 273.15) * 1.8 + 32.0)) + " \u00B0F";
      canvas.drawText(text, pixel0.x, pixel0.y, textPaint);
    } else {
      text = String.format("%3.1f", (double) (float) (value - 273.15)) + " \u00B0C";
      canvas.drawText(text, pixel0.x, pixel0.y, textPaint);
    }
  }

  /**
   * Projects four points, joins them in order into a closed path, and fills it; the shared path is
   * rewound first.
   */
  public final void drawQuad(GeoPoint vertex0, GeoPoint vertex1, GeoPoint vertex2, GeoPoint vertex3,
      double level, Canvas canvas, Paint fillPaint2, MapView view) {
    pixel0 = projection.toPixels(vertex0, null);
    pixel1 = projection.toPixels(vertex1, null);
    pixel2 = projection.toPixels(vertex2, null);
    pixel3 = projection.toPixels(vertex3, null);

    path.rewind();
    path.moveTo(pixel0.x, pixel0.y);
    path.lineTo(pixel1.x, pixel1.y);
    path.lineTo(pixel2.x, pixel2.y);
    path.lineTo(pixel3.x, pixel3.y);
    path.lineTo(pixel0.x, pixel0.y);
    path.close();
    canvas.drawPath(path, fillPaint2);

  }

  /**
   * Projects three points and fills the closed triangle they form, reusing the shared path and
   * pixel fields.
   */
  public final void drawTriangle(GeoPoint vertex0, GeoPoint vertex1, GeoPoint vertex2, double level,
      Canvas canvas, Paint fillPaint2, MapView view) {

    pixel0 = projection.toPixels(vertex0, null);
    pixel1 = projection.toPixels(vertex1, null);
    pixel2 = projection.toPixels(vertex2, null);

    path.rewind();
    path.moveTo(pixel0.x, pixel0.y);
    path.lineTo(pixel1.x, pixel1.y);
    path.lineTo(pixel2.x, pixel2.y);
    path.lineTo(pixel0.x, pixel0.y);
    path.close();
    canvas.drawPath(path, fillPaint2);

  }

}
