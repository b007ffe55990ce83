package com.valtarel.weather_charts;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;

import org.osmdroid.util.BoundingBox;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.Projection;
import org.osmdroid.views.overlay.Overlay;

/**
 * This class represents an image that is added as an overlay upon the
 * OSM view, centered at given (lat,lon) coordinates. It does support rotation.
 */
public class WeatherChartOverlay extends Overlay {

	/**
	 * Value used to determine the height of the layer to ensure aspect ratio
	 * is maintained
	 */
	public final static float NO_DIMENSION = -1.0f;
	// Layer center and south-east corner
	protected GeoPoint centerPosition;
	protected GeoPoint southEastPosition;
	public boolean doDraw = false;
	// Layer width in meters
	protected float mWidth = 10;
	// Layer height in meters
	protected float mHeight = NO_DIMENSION;
	// Rotation of the layer
	protected float mBearing = 0.0f;
	// Transparency in percent, 0 is opaque
	protected int mTransparency = 0;
	// Drawable
	protected Drawable mImage;

	protected Point mPositionPixels = new Point();
	protected Point mSouthEastPixels = new Point();

	/**
	 * Default constructor
	 */
	public WeatherChartOverlay() {
	}


	/**
	 * Method called to draw the layer
	 */
	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		if (shadow) {
			return;
		}
		
		if (mImage == null) {	// Nothing to draw
			return;
		}

		if (doDraw == false) {
			return;
		}

		// The user provided a width only: recalculating height
		if (mHeight == NO_DIMENSION) {
			// Computing the new height
			mHeight = (mWidth * mImage.getIntrinsicHeight()) / mImage.getIntrinsicWidth();
		}

		Projection pj = mapView.getProjection();
		pj.toPixels(centerPosition, mPositionPixels);
		pj.toPixels(southEastPosition, mSouthEastPixels);
		
		int width = 2*(mSouthEastPixels.x - mPositionPixels.x); 
		int height = 2*(mSouthEastPixels.y - mPositionPixels.y);
		
		mImage.setBounds(-width/2,-height/2,width/2,height/2);
		mImage.setAlpha(255 - mTransparency * 255 / 100);

		// Drawing the layer to the map
		drawAt(canvas, mImage,
				mPositionPixels.x, mPositionPixels.y, false, - mBearing);
	}
	
	public float getBearing() {
		return mBearing;
	}
	
	public BoundingBox getBoundingBox() {
		// The user provided a width only: recalculating height
		if (mHeight == NO_DIMENSION) {
			if (mImage != null) {	// something to draw
				// Computing the new height
				mHeight = (mWidth * mImage.getIntrinsicHeight()) / mImage.getIntrinsicWidth();
			}
		}
		// compute the corners from the center
		GeoPoint right = centerPosition.destinationPoint(mWidth, 90.0f);
		GeoPoint bottomRight = right.destinationPoint(mHeight, -180.0f);
		double upperLat = centerPosition.getLatitude() + (centerPosition.getLatitude()-bottomRight.getLatitude());
		double leftLon = centerPosition.getLongitude() + (centerPosition.getLongitude()-right.getLongitude());
		
		BoundingBox box = new BoundingBox(upperLat, right.getLongitude(),
				bottomRight.getLatitude(), leftLon); 
		
		return box;
		
	}
	
	public float getHeight() {
		return mHeight;
	}
	
	public Drawable getImage() {
		return mImage;
	}

	public GeoPoint getPosition() {
		return centerPosition.clone();
	}
	
	public int getTransparency() {
		return mTransparency;
	}
	
	public float getWidth() {
		return mWidth;
	}
	
	public void setBearing(float bearing) {
		this.mBearing = bearing;
	}
	
	public void setCenterPosition(GeoPoint position) {
		this.centerPosition = position.clone();
	}
	
	public void setDimensions(float width) {
		this.mWidth = width;
		this.mHeight = NO_DIMENSION;
	}

	public void setDimensions(float width, float height) {
		this.mWidth = width;
		this.mHeight = height;
	}
	
	public void setDoDraw(boolean draw) {
		this.doDraw = draw;
	}
	
	public void setImage(Drawable image) {
		this.mImage = image;
	}

	public void setSouthEastPosition(GeoPoint position) {
		this.southEastPosition = position.clone();
	}
	
	public void setTransparency(int transparency) {
		this.mTransparency = transparency;
	}
}
