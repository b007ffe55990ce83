/*
 * Places a weather chart image on an osmdroid map as a georeferenced overlay. After the public
 * metadata fields are filled, activate decodes the image file and derives a Mercator scale and
 * equator row from the reference pixels and coordinates. It then converts pixel positions to
 * GeoPoints and hands the image and positions to a WeatherChartOverlay. A background task makes
 * three exact colours transparent in a copy of the image, swaps that copy into the overlay, and
 * sets a map-refresh flag in shared preferences. isVisible and the overlay's draw flag are kept in
 * step by activate and setDoDraw.
 */
package com.valtarel.weather_charts;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import com.valtarel.paid.SailGribApp;
import com.valtarel.util.ImageUtil;

import java.io.File;

import org.beyka.tiffbitmapfactory.TiffBitmapFactory;
import org.joda.time.DateTime;
import org.osmdroid.util.BoundingBox;
import org.osmdroid.util.GeoPoint;

public class WeatherChart {


    //region Properties

    private boolean logEnabled = true;
    private final static String logTag = WeatherChart.class.getSimpleName();

    /**
     * Replaced by the overlay passed to activate; the constructor's instance only keeps the field
     * non-null until then.
     */
    private WeatherChartOverlay weatherChartOverlay;
    private BoundingBox boundingBox;
    /**
     * Mirrors the overlay's draw flag; false until a decode in activate succeeds.
     */
    public boolean isVisible;
    /**
     * Geographic position of the image's pixel centre, computed in activate; null before a
     * successful activate.
     */
    private GeoPoint pCenter;
    /**
     * Holds the decoded image, then its rotated form, and finally the processed copy from
     * RemoveWhiteTask.
     */
    private Bitmap mBitmap;


    //Json Properties ---------------------
    public String source;
    public String zone;
    public String type;
    public String data;
    public String description;
    public String file_name;
    public String url;
    public int rank;
    public int mercator;
    public int map_width;
    public int map_height;
    /**
     * Pixel columns whose longitudes are west_ref_lon and east_ref_lon; their difference becomes
     * knownMap_width.
     */
    public int west_ref_x;
    public int east_ref_x;
    /**
     * Pixel row lying at latitude south_ref_lat, which anchors the vertical Mercator placement.
     */
    public int south_ref_y;
    public int knownMap_width;
    public int transparency;
    public int reference_time;
    public int effective_time;
    public float rotate_clockwise;
    /**
     * These bounds feed only the BoundingBox; overlay placement comes from the reference values
     * instead.
     */
    public double westlong;
    public double northlat;
    public double eastlong;
    public double southlat;
    public double east_ref_lon;
    public double west_ref_lon;
    public double south_ref_lat;
    public double knownMap_lon_delta;
    /**
     * Pixels per radian of longitude, derived in activate.
     */
    public double worldMapRadius;
    public double equator_y;
    public double size;
    public long updated;
    //-------------------------------------

    public final static String chartFilePath = SailGribApp.getAppBasePath().getAbsolutePath() + "/" + SailGribApp.getWeatherChartPath();

    //endregion

    //region Constructor
    public WeatherChart() {
        this.isVisible = false;
        // A hidden placeholder overlay means getWeatherChartOverlay and setDoDraw see an object
        // even before activate runs.
        this.weatherChartOverlay = new WeatherChartOverlay();
        this.weatherChartOverlay.setDoDraw(false);
    }
    //endregion

    public void activate(WeatherChartOverlay weatherChartOverlay, String filePathImage) {
        this.weatherChartOverlay = weatherChartOverlay;
        String extension = "";
        // The extension is the text after the last dot; no dot, or a dot only at index 0, leaves
        // it empty and the file goes to BitmapFactory. Only "tif" in any letter case selects the
        // TIFF decoder, so ".tiff" does not.
        int i = filePathImage.lastIndexOf('.');
        if (i > 0) {
            extension = filePathImage.substring(i + 1);
        }
        if (extension.equalsIgnoreCase("tif")) {
            mBitmap = TiffBitmapFactory.decodeFile(new File(filePathImage));
        } else {
            final BitmapFactory.Options options = new BitmapFactory.Options();
            // Asks for 32-bit ARGB, which keeps an alpha channel in the decoded image.
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            mBitmap = BitmapFactory.decodeFile(filePathImage, options);
        }
        //Check if bitmap can be decoded
        if (mBitmap == null) {
            // A null result from either decoder hides the chart and leaves all geometry and the
            // bounding box as they were.
            isVisible = false;
            this.weatherChartOverlay.setDoDraw(false);
        } else {
            // The task gets the unrotated decode, so its onPostExecute rotates the result itself;
            // until then the overlay shows the image without transparency.
            RemoveWhiteTask removeWhiteTask = new RemoveWhiteTask();
            removeWhiteTask.execute(mBitmap, null, null);

            // This rotation affects only the image shown immediately; the processed copy is
            // rotated separately when the task finishes.
            if (rotate_clockwise != 0) {
                mBitmap = ImageUtil.rotateBitmap(mBitmap, this.rotate_clockwise);
            }
            //Prepare image
            BitmapDrawable bitmapDrawable = new BitmapDrawable(SailGribApp.getAppContext().getResources(), mBitmap);


            //Prepare data
            knownMap_width = this.east_ref_x - west_ref_x;
            // knownMap_width pixels span knownMap_lon_delta degrees, so both reference pairs must
            // be set before activate.
            this.knownMap_lon_delta = this.east_ref_lon - this.west_ref_lon;
            // Radius example: 1000 px across 100 degrees is 10 px per degree and 3600 px around
            // the world, so worldMapRadius = 3600 / 2π ≈ 572.96 px. A zero longitude span gives an
            // infinite radius.
            double south_ref_lat_rad = this.south_ref_lat * Math.PI / 180;
            //radius of the world map in pixels
            this.worldMapRadius = (this.knownMap_width / this.knownMap_lon_delta) * 360 / (2 * Math.PI);
            // The Mercator height of the reference latitude is R/2·ln((1+sin φ)/(1−sin φ)); pixel
            // rows grow downward, so adding it moves from the reference row to the equator row.
            // For φ = 30°, ln 3 ≈ 1.0986 and R ≈ 572.96 put the equator about 314.7 px below
            // south_ref_y; φ = 0 puts it on south_ref_y.
            this.equator_y = this.south_ref_y + worldMapRadius / 2 * Math.log((1 + Math.sin(south_ref_lat_rad)) / (1 - Math.sin(south_ref_lat_rad)));

            //Calculate coordinates
            GeoPoint pSouthEast = toGeoPointFloat(this.map_width - 1, this.map_height - 1);
            // The south-east corner uses the last pixel and the centre uses half the dimensions;
            // both rely on map_width and map_height from metadata, not on the decoded bitmap's
            // size.
            pCenter = toGeoPointFloat((double) this.map_width / 2, (double) this.map_height / 2);

            this.weatherChartOverlay.setImage(bitmapDrawable);
            this.weatherChartOverlay.setCenterPosition(pCenter);
            this.weatherChartOverlay.setSouthEastPosition(pSouthEast);
            // Bearing is fixed at 0 because any rotation has already been applied to the bitmap
            // itself.
            this.weatherChartOverlay.setBearing(0);
            this.weatherChartOverlay.setDimensions(this.map_width, this.map_height);
            isVisible = true;
            this.weatherChartOverlay.setDoDraw(true);

            //Creating bounding box from weather chart coordinates
            boundingBox = createBoundingBox();
        }
    }

    //region GeoPoint Management
    private GeoPoint toGeoPointFloat(double x, double y){
        //Inverse Mercator projection from pixel coordinates
        double top = (this.equator_y - y) / this.worldMapRadius;
        // Inverts the Mercator height: latitude = 2·atan(e^top) − 90°. At y = equator_y, top = 0
        // and latitude is 0; in the earlier example, y = equator_y − 314.7 gives top ≈ 0.5493 and
        // latitude ≈ 30°.
        double latitude = (2 * Math.atan(Math.exp(top)) - Math.PI / 2) * 180 / Math.PI;
        // Longitude is linear in x: west_ref_x gives west_ref_lon and east_ref_x gives
        // east_ref_lon, and columns outside that pair extrapolate. Needs the values derived in
        // activate to be set first.
        double x_percent = (x - this.west_ref_x) / knownMap_width;
        double longitude = west_ref_lon + x_percent * this.knownMap_lon_delta;
        return new GeoPoint(latitude, longitude);
    }
    private BoundingBox createBoundingBox() {
        // Built from the metadata bounds, not from the computed corners; osmdroid takes north,
        // east, south, west in that order. The field is set here and again by the caller's
        // assignment.
        boundingBox = new BoundingBox(northlat, eastlong, southlat, westlong);
        return boundingBox;
    }
    //endregion

    //region class AsynTask used to remove white pixels
    private class RemoveWhiteTask extends AsyncTask<Bitmap, Void, Bitmap> {
        private RemoveWhiteTask() {
        }

        @Override
        protected Bitmap doInBackground(final Bitmap... params) {
            // Timing serves only the debug log below.
            long start = new DateTime().getMillis();

            long millTime;
            Bitmap bitmapOrig = params[0];
            // Drawing the source onto a new ARGB_8888 bitmap gives a mutable copy; setPixels needs
            // one, and a BitmapFactory decode is immutable by default.
            Bitmap workingBitmap = Bitmap.createBitmap(bitmapOrig.getWidth(), bitmapOrig.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(workingBitmap);
            canvas.drawBitmap(bitmapOrig, 0, 0, new Paint());
            // One int per pixel: a 2000×1500 chart needs 3,000,000 ints, about 12 MB, on top of
            // both bitmaps.
            int[] pixels = new int[workingBitmap.getHeight() * workingBitmap.getWidth()];
            int transparentColor = Color.TRANSPARENT;
            int replacedColor1 = Color.WHITE;
            // Two further exact ARGB values that are cleared along with white.
            int replacedColor2 = -1314561;
            int replacedColor3 = -921124;
            workingBitmap.getPixels(pixels, 0, workingBitmap.getWidth(), 0, 0, workingBitmap.getWidth(),
                    workingBitmap.getHeight());
            for (int i = 0; i < pixels.length; i++) {
                // Only exact matches are cleared, so a pixel that differs in any channel, such as
                // an anti-aliased edge, keeps its colour.
                if (pixels[i] == replacedColor1 || pixels[i] == replacedColor2 || pixels[i] == replacedColor3) {
                    pixels[i] = transparentColor;
                }
            }

            workingBitmap.setPixels(pixels, 0, workingBitmap.getWidth(), 0, 0, workingBitmap.getWidth(),
                    workingBitmap.getHeight());
            millTime = new DateTime().getMillis() - start;
            if (logEnabled) {
                Log.d(logTag, "Milliseconds to replace white pixels by transparent ones: " + millTime);
            }
            return workingBitmap;
        }

        @Override
        protected void onPostExecute(final Bitmap bitmap) {
            // Runs on the main thread after doInBackground returns, replacing mBitmap with the
            // processed copy.
            mBitmap = bitmap;

            // Reads rotate_clockwise at this moment, so the value current when the task finishes
            // is used.
            if (rotate_clockwise != 0) {
                mBitmap = ImageUtil.rotateBitmap(mBitmap, rotate_clockwise);
            }
            //Load image obtained
            BitmapDrawable bitmapDrawable = new BitmapDrawable(SailGribApp.getAppContext().getResources(), mBitmap);
            weatherChartOverlay.setImage(bitmapDrawable);

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(SailGribApp.getAppContext());
            //Transparency applied to the overlay
            int percentage = 0;
            // Math.round(0) is 0, so the overlay's transparency is set to 0 here; the transparency
            // field is not read.
            weatherChartOverlay.setTransparency(Math.round(percentage));

            //Refresh the MapView
            SharedPreferences.Editor editor = prefs.edit();
            // commit writes the refresh_mapview flag synchronously before returning.
            editor.putBoolean("refresh_mapview", true);
            editor.commit();
        }
    }

    //endregion

    //region Getters and setters

    public BoundingBox getBoundingBox() {
        return boundingBox;
    }

    public void setBoundingBox(BoundingBox boundingBox) {
        this.boundingBox = boundingBox;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Reports isVisible, which activate and setDoDraw maintain.
     */
    public boolean getDoDraw() {
        return isVisible;
    }

    public void setDoDraw(boolean doDraw) {
        // Keeps isVisible and the overlay flag in step; the null check covers a null overlay
        // passed to activate.
        this.isVisible = doDraw;
        if(weatherChartOverlay != null) {
            this.weatherChartOverlay.setDoDraw(doDraw);
        }
    }

    public double getEast_ref_lon() {
        return east_ref_lon;
    }

    public void setEast_ref_lon(double east_ref_lon) {
        this.east_ref_lon = east_ref_lon;
    }

    public int getEast_ref_x() {
        return east_ref_x;
    }

    public void setEast_ref_x(int east_ref_x) {
        this.east_ref_x = east_ref_x;
    }

    public double getEastlong() {
        return eastlong;
    }

    public void setEastlong(double eastlong) {
        this.eastlong = eastlong;
    }

    public int getEffective_time() {
        return effective_time;
    }

    public void setEffective_time(int effective_time) {
        this.effective_time = effective_time;
    }

    public String getFile_name() {
        return file_name;
    }

    public void setFile_name(String file_name) {
        this.file_name = file_name;
    }

    public int getMap_height() {
        return map_height;
    }

    public void setMap_height(int map_height) {
        this.map_height = map_height;
    }

    public int getMap_width() {
        return map_width;
    }

    public void setMap_width(int map_width) {
        this.map_width = map_width;
    }

    public int getMercator() {
        return mercator;
    }

    public void setMercator(int mercator) {
        this.mercator = mercator;
    }

    public double getNorthlat() {
        return northlat;
    }

    public void setNorthlat(double northlat) {
        this.northlat = northlat;
    }

    public int getRank() {
        return rank;
    }

    public void setRank(int rank) {
        this.rank = rank;
    }

    public int getReference_time() {
        return reference_time;
    }

    public void setReference_time(int reference_time) {
        this.reference_time = reference_time;
    }

    public float getRotate_clockwise() {
        return rotate_clockwise;
    }

    public void setRotate_clockwise(float rotate_clockwise) {
        this.rotate_clockwise = rotate_clockwise;
    }

    public double getSize() {
        return size;
    }

    public void setSize(double size) {
        this.size = size;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public double getSouth_ref_lat() {
        return south_ref_lat;
    }

    public void setSouth_ref_lat(double south_ref_lat) {
        this.south_ref_lat = south_ref_lat;
    }

    public int getSouth_ref_y() {
        return south_ref_y;
    }

    public void setSouth_ref_y(int south_ref_y) {
        this.south_ref_y = south_ref_y;
    }

    public double getSouthlat() {
        return southlat;
    }

    public void setSouthlat(double southlat) {
        this.southlat = southlat;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public long getUpdated() {
        return updated;
    }

    public void setUpdated(long updated) {
        this.updated = updated;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public double getWest_ref_lon() {
        return west_ref_lon;
    }

    public void setWest_ref_lon(double west_ref_lon) {
        this.west_ref_lon = west_ref_lon;
    }

    public int getWest_ref_x() {
        return west_ref_x;
    }

    public void setWest_ref_x(int west_ref_x) {
        this.west_ref_x = west_ref_x;
    }

    public double getWestlong() {
        return westlong;
    }

    public void setWestlong(double westlong) {
        this.westlong = westlong;
    }

    public String getZone() {
        return zone;
    }

    public void setZone(String zone) {
        this.zone = zone;
    }

    /**
     * Returns the constructor's placeholder until activate supplies another overlay.
     */
    public WeatherChartOverlay getWeatherChartOverlay() {
        return weatherChartOverlay;
    }

    /**
     * Null until activate decodes an image.
     */
    public GeoPoint getpCenter() {
        return pCenter;
    }

    @Override
    public String toString() {
        // Lists the overlay, the bitmap's own toString, the metadata and the derived geometry;
        // isVisible and logEnabled are not included.
        return "WeatherChart{" +
                "weatherChartOverlay=" + weatherChartOverlay +
                ", boundingBox=" + boundingBox +
                ", pCenter=" + pCenter +
                ", mBitmap=" + mBitmap +
                ", source='" + source + '\'' +
                ", zone='" + zone + '\'' +
                ", type='" + type + '\'' +
                ", data='" + data + '\'' +
                ", description='" + description + '\'' +
                ", file_name='" + file_name + '\'' +
                ", url='" + url + '\'' +
                ", rank=" + rank +
                ", mercator=" + mercator +
                ", map_width=" + map_width +
                ", map_height=" + map_height +
                ", west_ref_x=" + west_ref_x +
                ", east_ref_x=" + east_ref_x +
                ", south_ref_y=" + south_ref_y +
                ", knownMapWidth=" + knownMap_width +
                ", transparency=" + transparency +
                ", reference_time=" + reference_time +
                ", effective_time=" + effective_time +
                ", rotate_clockwise=" + rotate_clockwise +
                ", westlong=" + westlong +
                ", northlat=" + northlat +
                ", eastlong=" + eastlong +
                ", southlat=" + southlat +
                ", east_ref_lon=" + east_ref_lon +
                ", west_ref_lon=" + west_ref_lon +
                ", south_ref_lat=" + south_ref_lat +
                ", knownMap_lon_delta=" + knownMap_lon_delta +
                ", worldMapRadius=" + worldMapRadius +
                ", equator_y=" + equator_y +
                ", size=" + size +
                ", updated=" + updated +
                '}';
    }

//endregion
}
