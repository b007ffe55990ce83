// Stand-in for the Java ESRI Shape File Reader (org.nocrala), which no registry serves.
package org.nocrala.tools.gis.data.esri.shapefile.exception;

public class InvalidShapeFileException extends Exception {
    public InvalidShapeFileException(String message) {
        super(message);
    }
}
