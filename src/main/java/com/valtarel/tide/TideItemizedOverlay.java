/*
 * Holds tide markers for an osmdroid map. addItem turns the stored marker drawable into a bitmap,
 * rotates it about its center, attaches it to a new OverlayItem and calls populate(). The base
 * class then reads the list back through size() and createItem(). Snapping to items is disabled.
 */
package com.valtarel.tide;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.valtarel.paid.SailGribApp;

import java.util.ArrayList;

import org.osmdroid.api.IMapView;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedOverlay;
import org.osmdroid.views.overlay.OverlayItem;

public class TideItemizedOverlay extends ItemizedOverlay<OverlayItem> {
    /**
     * Backing list for createItem and size; populate() must follow every change.
     */
    public ArrayList<OverlayItem> items = new ArrayList<OverlayItem>();
    public MapView mapView;
    /**
     * addItem rotates from the drawable stored here each time, so rotations do not build on one
     * another.
     */
    public Drawable markerDrawable;
 
    public TideItemizedOverlay(Drawable marker, MapView mapView) {
    	super(marker);
    	this.mapView = mapView;
    	this.markerDrawable = marker;
    }
    
    @Override
    public OverlayItem createItem(int i) {
    	return (items.get(i));
    }
    
    @Override
    public int size() {
    	return (items.size());
    }

    /**
     * A BitmapDrawable's bitmap is returned directly. Other drawables are drawn into a new
     * ARGB_8888 bitmap at their intrinsic size, which must be positive, and their bounds are reset
     * as a side effect.
     */
    private static Bitmap drawableToBitmap(Drawable drawable) {
    	  if (drawable instanceof BitmapDrawable) {
    	    return ((BitmapDrawable)drawable).getBitmap();
    	  }

    	  Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
    	  Canvas canvas = new Canvas(bitmap); 
    	  drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
    	  drawable.draw(canvas);

    	  return bitmap;            
    	}  

    /**
     * Adds a tide marker, rotated by the given angle :
	 * pt : position of the marker
	 * title :  title of the marker
	 * snippet : snippet of the marker
	 * rotation : rotation angle of the marker
	 * pointType : 0 anchors the marker at its bottom center, any other value at its center
     */
    public void addItem(GeoPoint pt, String title, String snippet, double rotation, int pointType) {

    	// The application context is used only to get Resources for the new BitmapDrawable.
    	Context context = SailGribApp.getAppContext();

    	OverlayItem item = new OverlayItem(title, snippet,  pt);

    	if (pointType==0) {
    		item.setMarkerHotspot(OverlayItem.HotspotPlace.BOTTOM_CENTER);
    	}
    	else {
    		item.setMarkerHotspot(OverlayItem.HotspotPlace.CENTER);
    	}

    	Bitmap source = drawableToBitmap(markerDrawable);
    	int sourceHeight = source.getHeight();
    	int sourceWidth = source.getWidth();
    	// Integer division happens before widening, so a 25-pixel width gives a pivot of 12.0.
    	float pivotX = sourceWidth / 2;
    	float pivotY = sourceHeight / 2;
    	Matrix matrix = new Matrix();
    	matrix.setRotate((float) rotation, pivotX, pivotY);
    	Resources resources = context.getResources(); 
    	// For angles that are not multiples of 90, the rotated bitmap is the bounding box, larger
    	// than the source.
    	BitmapDrawable bd = new BitmapDrawable(resources,Bitmap.createBitmap(source, 0, 0, sourceWidth, sourceHeight, matrix, false));

    	item.setMarker(bd);
    	item.setMarker(bd);
    	items.add(item);

    	populate();
    }

	@Override
	public boolean onSnapToItem(int arg0, int arg1, Point arg2, IMapView arg3) {
		return false;
	}
    
}
