// Stand-in for the Java ESRI Shape File Reader (org.nocrala), which no registry serves.
// Reads the polygon records of an ESRI .shp file; other record types are skipped.
package org.nocrala.tools.gis.data.esri.shapefile;

import org.nocrala.tools.gis.data.esri.shapefile.exception.InvalidShapeFileException;
import org.nocrala.tools.gis.data.esri.shapefile.shape.AbstractShape;
import org.nocrala.tools.gis.data.esri.shapefile.shape.PointData;
import org.nocrala.tools.gis.data.esri.shapefile.shape.ShapeType;
import org.nocrala.tools.gis.data.esri.shapefile.shape.shapes.PolygonShape;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class ShapeFileReader {
    private static final int FILE_CODE = 9994;

    private final DataInputStream in;
    private final ValidationPreferences preferences;

    public ShapeFileReader(InputStream is) throws InvalidShapeFileException, IOException {
        this(is, new ValidationPreferences());
    }

    public ShapeFileReader(InputStream is, ValidationPreferences preferences)
            throws InvalidShapeFileException, IOException {
        this.in = new DataInputStream(is);
        this.preferences = preferences;
        byte[] header = new byte[100];
        try {
            in.readFully(header);
        } catch (EOFException e) {
            throw new InvalidShapeFileException("File shorter than its 100-byte header");
        }
        // Only the file code is checked and the rest of the header is discarded, while the library
        // keeps it as a ShapeFileHeader.
        if (ByteBuffer.wrap(header).order(ByteOrder.BIG_ENDIAN).getInt(0) != FILE_CODE) {
            throw new InvalidShapeFileException("Not a shapefile: wrong file code");
        }
    }

    /** The next shape of the file, or null at its end. */
    public AbstractShape next() throws InvalidShapeFileException, IOException {
        while (true) {
            byte[] recordHeader = new byte[8];
            int n = in.read(recordHeader);
            if (n <= 0) return null;
            try {
                in.readFully(recordHeader, n, 8 - n);
            } catch (EOFException e) {
                throw new InvalidShapeFileException("Truncated record header");
            }
            int contentLength = ByteBuffer.wrap(recordHeader).order(ByteOrder.BIG_ENDIAN).getInt(4) * 2;
            byte[] content = new byte[contentLength];
            try {
                in.readFully(content);
            } catch (EOFException e) {
                throw new InvalidShapeFileException("Truncated record");
            }
            ByteBuffer b = ByteBuffer.wrap(content).order(ByteOrder.LITTLE_ENDIAN);
            ShapeType type = ShapeType.parse(b.getInt());
            if (type == null) throw new InvalidShapeFileException("Unknown shape type");
            // The library returns point, polyline and other records as their own shape classes;
            // this stub passes over every record that is not a plain polygon, POLYGON_Z and
            // POLYGON_M included.
            if (type != ShapeType.POLYGON) continue;
            double minX = b.getDouble(), minY = b.getDouble(), maxX = b.getDouble(), maxY = b.getDouble();
            int numParts = b.getInt();
            int numPoints = b.getInt();
            if (numPoints > preferences.getMaxNumberOfPointsPerShape()) {
                throw new InvalidShapeFileException("Polygon with " + numPoints + " points, more than "
                        + preferences.getMaxNumberOfPointsPerShape());
            }
            int[] parts = new int[numParts];
            for (int i = 0; i < numParts; i++) parts[i] = b.getInt();
            PointData[] points = new PointData[numPoints];
            for (int i = 0; i < numPoints; i++) points[i] = new PointData(b.getDouble(), b.getDouble());
            return new PolygonShape(minX, minY, maxX, maxY, parts, points);
        }
    }
}
