// Stand-in for the Java ESRI Shape File Reader (org.nocrala), which no registry serves.
package org.nocrala.tools.gis.data.esri.shapefile.shape;

/** A point of a shape: x is the longitude, y the latitude. */
public class PointData {
    private final double x;
    private final double y;

    public PointData(double x, double y) {
        this.x = x;
        this.y = y;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }
}
