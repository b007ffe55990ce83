/*
 * Holds the catalogue data for one satellite image, including the pixel positions and coordinates
 * of its reference points, and places the decoded picture on the map through a SatImageOverlay.
 * Fields are filled through the setters, and activate must be called afterwards. activate decodes
 * the file, rotates it if needed, derives a Mercator scale from the references, and converts image
 * pixels to map positions with toGeoPoint. It then hands the picture, positions, size and
 * transparency to the overlay. The doDraw flag is kept in step with the overlay's own flag in the
 * constructor, in activate and in setDoDraw.
 */
package com.valtarel.sat_images;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.preference.PreferenceManager;

import com.valtarel.paid.SailGribApp;
import com.valtarel.util.ImageUtil;

import java.io.File;

import org.beyka.tiffbitmapfactory.TiffBitmapFactory;
import org.osmdroid.util.BoundingBox;
import org.osmdroid.util.GeoPoint;

public class SatImage {
    private SatImageOverlay satImageOverlay;
    private boolean visible;
    private BoundingBox boundingBox;
    private GeoPoint pCenter;
    private Bitmap mBitmap;
    private String source;
    private String zone;
    private String type;
    private String data;
    private String description;
    private String file_name;
    private String url;
    private int rank;
    /**
     * The request screen appends a Mercator label to the file name title when this is 1.
     */
    private int mercator;
    private int map_width;
    private int map_height;
    /**
     * Calibration inputs: two pixel columns with their longitudes and one pixel row with its
     * latitude, all in the image's own pixel coordinates.
     */
    private int west_ref_x;
    private int east_ref_x;
    private int south_ref_y;
    /**
     * Derived in activate from the reference columns; stays 0 until then.
     */
    private int knownMapWidth;
    /**
     * Transparency preference scaled by 255/100, computed in activate.
     */
    private int transparency;
    /**
     * Pixels per radian of longitude, used as the Mercator sphere radius in image pixels by
     * activate and toGeoPoint.
     */
    private double worldMapRadius;
    private int reference_time;
    private int effective_time;
    private float rotate_clockwise;
    private double westlong;
    private double northlat;
    private double eastlong;
    private double southlat;
    private double east_ref_lon;
    private double west_ref_lon;
    private double south_ref_lat;
    private double knownMap_lon_delta;
    /**
     * Image row of the Equator, which may lie outside the image.
     */
    private double equator_y;
    private double size;
    private long updated;
    private boolean doDraw;

    /**
     * Starts with a placeholder overlay that is told not to draw, so an image that is never
     * activated stays hidden.
     */
    public SatImage() {
        visible = true;
        satImageOverlay = new SatImageOverlay();
        doDraw = false;
        satImageOverlay.setDoDraw(false);
    }


    /* Compute the bounding box */

    private BoundingBox computeBoundingBox() {

        // Uses the stored edge coordinates in north, east, south, west order, not the corners
        // computed in activate.
        boundingBox = new BoundingBox(this.northlat, this.eastlong, this.southlat, this.westlong);

        return boundingBox;
    }

    public void activate(SatImageOverlay satImageOverlay, String imagePath) {

        // The caller's overlay replaces the placeholder. The calibration fields, map_width and
        // map_height must already be set, because everything below reads them.
        this.satImageOverlay = satImageOverlay;

        // Check image extension
        String extension = "";
        // The dot must be past index 0, so a path whose only dot is its first character has no
        // extension. Only "tif", in any case, goes to the TIFF decoder; every other extension,
        // including "tiff", goes to BitmapFactory.
        int i = imagePath.lastIndexOf('.');
        if (i > 0) {
            extension = imagePath.substring(i + 1);
        }

        // if extension is tiff, convert it to bitmap to display it
        if (extension.equalsIgnoreCase("tif")) {
            //create File for a given path
            File tiffFile = new File(imagePath);
            //Converts File to bitmap
            this.mBitmap = TiffBitmapFactory.decodeFile(tiffFile);
        } else {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Requests 32-bit ARGB pixels so the decoded picture keeps an alpha channel.
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            this.mBitmap = BitmapFactory.decodeFile(imagePath, options);
        }
        // A failed decode hides the image and leaves the map positions, the bounding box and the
        // derived scale values unchanged.
        if (mBitmap == null) {
            doDraw = false;
            satImageOverlay.setDoDraw(false);
        } else {

            //rotate clock wise if necessary
            if (rotate_clockwise != 0) {
                // Rotation is applied to the pixels themselves, which is why the overlay bearing
                // is set to 0 below.
                mBitmap = ImageUtil.rotateBitmap(mBitmap, rotate_clockwise);
            }

            BitmapDrawable bm = new BitmapDrawable(SailGribApp.getAppContext().getResources(), mBitmap);

            double latInRad = south_ref_lat * Math.PI / 180;
            /* Width (pixels) of Mercator world map at known latitude */
            knownMapWidth = east_ref_x - west_ref_x;
            knownMap_lon_delta = east_ref_lon - west_ref_lon;
            // Example: reference columns 0 and 1000 at longitudes -10 and 10 give 50 pixels per
            // degree, so the radius is 50 * 360 / (2π), about 2864.8 pixels. The two reference
            // columns and the two longitudes must differ, or the width or the longitude span is
            // zero.
            worldMapRadius = knownMapWidth / knownMap_lon_delta * 360 / (2 * Math.PI);

            /* Mercator y coordinate at Equator */
            double yAt0 = worldMapRadius / 2 * Math.log(
                    (1 + Math.sin(latInRad)) / (1 - Math.sin(latInRad)));
            // yAt0 is the Mercator distance in pixels from the Equator to the reference latitude,
            // R·atanh(sin φ). Since rows grow downward, adding it to the reference row gives the
            // Equator's row. For a reference latitude of 0, yAt0 is 0 and equator_y equals
            // south_ref_y.
            equator_y = south_ref_y + yAt0;

            /* Convert SE corner image position to lat/lon */
            GeoPoint pSouthEast = toGeoPoint(map_width - 1, map_height - 1);

            /* Location of image centre */
            pCenter = toGeoPoint(map_width / (double) 2, map_height / (double) 2);

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(SailGribApp.getAppContext());
            int transparencyPref = prefs.getInt("sat_image_transparency", 20);
            transparencyPref = Math.max(0, transparencyPref);
            // Only negative values are clamped. Integer arithmetic turns the default 20 into 20 *
            // 255 / 100 = 51.
            transparency = (transparencyPref * 255) / 100;

            // sets image
            satImageOverlay.setImage(bm);
            // The centre and the last pixel's corner (map_width - 1, map_height - 1) both come
            // from map_width and map_height, not from the decoded bitmap's own size.
            satImageOverlay.setCenterPosition(pCenter);
            satImageOverlay.setSouthEastPosition(pSouthEast);
            satImageOverlay.setBearing(0);
            satImageOverlay.setTransparency(transparency);
            satImageOverlay.setDimensions(map_width, map_height);
            // Drawing is switched on only after the overlay has its image, positions, transparency
            // and size.
            doDraw = true;
            satImageOverlay.setDoDraw(true);

            // updates bounding rectangle
            boundingBox = computeBoundingBox();


        }
    }

    /**
     * Converts image x,y to lat/lon
     *
     * @param x image x pixel coordinate
     * @param y image y pixel coordinate
     * @return lat/lon
     */
    private GeoPoint toGeoPoint(double x, double y) {
        // calculate Mercator lat from image y pixel coordinate
        double lat = (Math.atan(Math.exp((equator_y - y) / worldMapRadius)) * 2 - Math.PI / 2)
                * (180 / Math.PI);


        // longitude can be calculated directly from image x pixel coordinate
        double lon = west_ref_lon + (x - west_ref_x) / knownMapWidth * knownMap_lon_delta;
        // Latitude uses the inverse Mercator formula 2·atan(exp((equator_y − y) / R)) − π/2 in
        // degrees: y equal to equator_y gives 0, and smaller y, higher in the image, gives
        // northern latitudes. Longitude is linear in x: with the example references, x = 500 gives
        // -10 + 500 / 1000 * 20 = 0.
        GeoPoint p = new GeoPoint(lat, lon);

        return p;
    }



    /**
     * Null until activate succeeds or setBoundingBox is called.
     */
    public BoundingBox getBoundingBox() {
        return boundingBox;
    }

    public String getData() {
        return data;
    }

    public String getDescription() {
        return description;
    }

    public boolean getDoDraw() {
        return doDraw;
    }

    public double getEast_ref_lon() {
        return east_ref_lon;
    }

    public int getEast_ref_x() {
        return east_ref_x;
    }

    public double getEastlong() {
        return eastlong;
    }

    public int getEffective_time() {
        return effective_time;
    }

    public String getFile_name() {
        return file_name;
    }

    public int getMap_height() {
        return map_height;
    }

    public int getMap_width() {
        return map_width;
    }

    public int getMercator() {
        return mercator;
    }

    public double getNorthlat() {
        return northlat;
    }

    public int getRank() {
        return rank;
    }

    public int getReference_time() {
        return reference_time;
    }

    public float getRotate_clockwise() {
        return rotate_clockwise;
    }

    public SatImageOverlay getSatImageOverlay() {
        return satImageOverlay;
    }

    public double getSize() {
        return size;
    }

    public String getSource() {
        return source;
    }

    public double getSouth_ref_lat() {
        return south_ref_lat;
    }

    public int getSouth_ref_y() {
        return south_ref_y;
    }

    public double getSouthlat() {
        return southlat;
    }

    public String getType() {
        return type;
    }

    public long getUpdated() {
        return updated;
    }

    public String getUrl() {
        return url;
    }

    public double getWest_ref_lon() {
        return west_ref_lon;
    }

    public int getWest_ref_x() {
        return west_ref_x;
    }

    public double getWestlong() {
        return westlong;
    }

    public String getZone() {
        return zone;
    }

    /**
     * Null until activate has decoded an image successfully.
     */
    public GeoPoint getpCenter() {
        return pCenter;
    }

    public void setBoundingBox(BoundingBox boundingBox) {
        this.boundingBox = boundingBox;
    }

    public void setData(String data) {
        this.data = data;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setDoDraw(boolean doDraw) {
        this.doDraw = doDraw;
        // The overlay's flag is updated too, skipped when no overlay is set.
        if (satImageOverlay != null) satImageOverlay.setDoDraw(doDraw);
    }

    public void setEast_ref_lon(double east_ref_lon) {
        this.east_ref_lon = east_ref_lon;
    }

    public void setEast_ref_x(int east_ref_x) {
        this.east_ref_x = east_ref_x;
    }

    public void setEastlong(double eastlong) {
        this.eastlong = eastlong;
    }

    public void setEffective_time(int effective_time) {
        this.effective_time = effective_time;
    }

    public void setFile_name(String file_name) {
        this.file_name = file_name;
    }

    public void setMap_height(int map_height) {
        this.map_height = map_height;
    }

    public void setMap_width(int map_width) {
        this.map_width = map_width;
    }

    public void setMercator(int mercator) {
        this.mercator = mercator;
    }

    public void setNorthlat(double northlat) {
        this.northlat = northlat;
    }

    public void setRank(int rank) {
        this.rank = rank;
    }

    public void setReference_time(int reference_time) {
        this.reference_time = reference_time;
    }

    public void setRotate_clockwise(float rotate_clockwise) {
        this.rotate_clockwise = rotate_clockwise;
    }

    public void setSize(double size) {
        this.size = size;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public void setSouth_ref_lat(double south_ref_lat) {
        this.south_ref_lat = south_ref_lat;
    }

    public void setSouth_ref_y(int south_ref_y) {
        this.south_ref_y = south_ref_y;
    }

    public void setSouthlat(double southlat) {
        this.southlat = southlat;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setUpdated(long updated) {
        this.updated = updated;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setWest_ref_lon(double west_ref_lon) {
        this.west_ref_lon = west_ref_lon;
    }

    public void setWest_ref_x(int west_ref_x) {
        this.west_ref_x = west_ref_x;
    }

    public void setWestlong(double westlong) {
        this.westlong = westlong;
    }

    public void setZone(String zone) {
        this.zone = zone;
    }

    @Override
    public String toString() {
        // Labelled SatImageChart. visible and doDraw are left out, and the derived values read 0
        // or null before a successful activate.
        return "SatImageChart{" +
                "satImageOverlay=" + satImageOverlay +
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
                ", knownMapWidth=" + knownMapWidth +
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
}
