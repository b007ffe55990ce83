// Stand-in for the Java ESRI Shape File Reader (org.nocrala), which no registry serves.
package org.nocrala.tools.gis.data.esri.shapefile.shape.shapes;

import org.nocrala.tools.gis.data.esri.shapefile.shape.AbstractShape;
import org.nocrala.tools.gis.data.esri.shapefile.shape.PointData;
import org.nocrala.tools.gis.data.esri.shapefile.shape.ShapeType;

import java.util.Arrays;

/** A polygon record: its bounding box and its rings (parts), each a list of points. */
public class PolygonShape extends AbstractShape {
    private final double boxMinX, boxMinY, boxMaxX, boxMaxY;
    private final int[] partFirstPoints;
    private final PointData[] points;

    /**
     * Unlike the library's PolygonShape, which reads its box, parts and points from the record's
     * input stream, this stub takes them ready-parsed as arguments.
     */
    public PolygonShape(double boxMinX, double boxMinY, double boxMaxX, double boxMaxY,
                        int[] partFirstPoints, PointData[] points) {
        super(ShapeType.POLYGON);
        this.boxMinX = boxMinX;
        this.boxMinY = boxMinY;
        this.boxMaxX = boxMaxX;
        this.boxMaxY = boxMaxY;
        this.partFirstPoints = partFirstPoints;
        this.points = points;
    }

    public double getBoxMinX() {
        return boxMinX;
    }

    public double getBoxMinY() {
        return boxMinY;
    }

    public double getBoxMaxX() {
        return boxMaxX;
    }

    public double getBoxMaxY() {
        return boxMaxY;
    }

    public int getNumberOfParts() {
        return partFirstPoints.length;
    }

    public PointData[] getPointsOfPart(int i) {
        int end = i + 1 < partFirstPoints.length ? partFirstPoints[i + 1] : points.length;
        return Arrays.copyOfRange(points, partFirstPoints[i], end);
    }
}
