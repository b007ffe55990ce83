// Stand-in for the Java ESRI Shape File Reader (org.nocrala), which no registry serves.
package org.nocrala.tools.gis.data.esri.shapefile.shape;

/** One record of a .shp file. */
public abstract class AbstractShape {
    private final ShapeType shapeType;

    protected AbstractShape(ShapeType shapeType) {
        this.shapeType = shapeType;
    }

    public ShapeType getShapeType() {
        return shapeType;
    }
}
