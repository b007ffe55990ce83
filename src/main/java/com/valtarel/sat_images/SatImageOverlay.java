package com.valtarel.sat_images;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;

import org.osmdroid.util.BoundingBox;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.Projection;
import org.osmdroid.views.overlay.Overlay;

public class SatImageOverlay extends Overlay {

  public static final float NO_DIMENSION = -1;
  protected Drawable mImage;
  protected GeoPoint centerPosition;
  protected GeoPoint southEastPosition;
  // width of the image in meters
  protected float mWidth = 10;
  // height of the image in meters
  protected float mHeight = NO_DIMENSION;
  // rotation in degrees
  protected float mBearing = 0;
  // transparency of the overlay ( 0 = not transparent, 255 = fully transparent)
  protected int mTransparency = 100;

  protected Point mPositionPixels = new Point();
  protected Point mSouthEastPixels = new Point();
  public boolean doDraw = false;

  @Override
  public void draw(Canvas canvas, MapView mapView, boolean shadow) {
    if (shadow) {
      return;
    }
    if (this.mImage == null) {
      return;
    }
    if (doDraw == false) {
      return;
    }

    // Compute the height

    if (mHeight == NO_DIMENSION) {
      // Get the initial size
      final int w = mImage.getIntrinsicWidth();
      final int h = mImage.getIntrinsicHeight();
      // Set the size while keeping the ratio
      mHeight = mWidth * h / w;
    }

    // The anchor position (centering point)
    final Projection pj = mapView.getProjection();
    pj.toPixels(centerPosition, mPositionPixels);
    pj.toPixels(southEastPosition, mSouthEastPixels);

    // Apply the size
    int widthPx = 2*(mSouthEastPixels.x-mPositionPixels.x);
    int heightPx = 2*(mSouthEastPixels.y-mPositionPixels.y);
    mImage.setBounds(-widthPx / 2, -heightPx / 2, widthPx / 2, heightPx / 2);

    // Apply the transparency
    mImage.setAlpha(Math.min(255, Math.max(0, 255 - mTransparency)));

    // Perform the actual drawing
    Overlay.drawAt(canvas, mImage, mPositionPixels.x, mPositionPixels.y, false, -mBearing);
  }

  /**
   * @return rotation of the image in degrees (0-360)
   */
  public float getBearing() {
    return mBearing;
  }

  /**
   * @return bounding box of the overlay ground position,
   * assuming the center position is the center of the image
   */
  public BoundingBox getBoundingBox() {
    if (mHeight == NO_DIMENSION && mImage != null) {
      // Get the initial size
      final int w = mImage.getIntrinsicWidth();
      final int h = mImage.getIntrinsicHeight();
      // Set the size while keeping the ratio
      mHeight = mWidth * h / w;
    }
    final GeoPoint ne = centerPosition.destinationPoint(mWidth, 90f);
    final GeoPoint sw = ne.destinationPoint(mHeight, -180f);
    final double north = 2 * centerPosition.getLatitude() - sw.getLatitude();
    final double west = 2 * centerPosition.getLongitude() - ne.getLongitude();

    return new BoundingBox(north, ne.getLongitude(), sw.getLatitude(), west);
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
  
  /**
   * @return the transparency value
   */
  public int getTransparency() {
    return mTransparency;
  }

  public float getWidth() {
    return mWidth;
  }

  /**
   * @param bearing between 0 and 360, 0 is default value
   */
  public void setBearing(final float bearing) {
    this.mBearing = bearing;
  }

  /**
   * Change position
   */
  public void setCenterPosition(final GeoPoint center) {
    this.centerPosition = center.clone();
  }

  /**
   * Set the overlay physical image width. The height is then computed
   * from the image ratio.
   *
   * @param width width in meters
   */
  public void setDimensions(final float width) {
    this.mWidth = width;
    mHeight = NO_DIMENSION;
  }

  /**
   * Allows to select which SatImageOverlays should be drawn
   *
   * @param doDraw true if this overlay should be drawn
   */
  public void setDoDraw(boolean doDraw) {
    this.doDraw = doDraw;
  }

  public void setImage(final Drawable drawable) {
    this.mImage = drawable;
  }

  /**
   * Change position
   */
  public void setSouthEastPosition(final GeoPoint southEast) {
    this.southEastPosition = southEast.clone();
  }

  /**
   * @param transparency 0 = not transparent, 255 = fully transparent
   */
  public void setTransparency(final int transparency) {
    this.mTransparency = transparency;
  }

  /**
   * Set the overlay physical image dimensions.
   *
   * @param width  width in meters
   * @param height height in meters
   */
  public void setDimensions(final float width, final float height) {
    this.mWidth = width;
    this.mHeight = height;
  }

}
