// Stand-in for the Java ESRI Shape File Reader (org.nocrala), which no registry serves.
package org.nocrala.tools.gis.data.esri.shapefile;

/** What the reader accepts: a shape with more points than the maximum is refused. */
public class ValidationPreferences {
    private int maxNumberOfPointsPerShape = 10000;

    public void setMaxNumberOfPointsPerShape(int maxNumberOfPointsPerShape) {
        this.maxNumberOfPointsPerShape = maxNumberOfPointsPerShape;
    }

    public int getMaxNumberOfPointsPerShape() {
        return maxNumberOfPointsPerShape;
    }
}
