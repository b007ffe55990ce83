package com.valtarel.beacon;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.valtarel.paid.SailGribApp;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.Normalizer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * Writes beacons as GPX waypoints, either as plain GPX 1.0/1.1 or in the GP39 form with the
 * symbol, color, comment and flag extensions.
 */
public class BeaconsGPXFileWriter {


    public static final SimpleDateFormat timestampFormat = new SimpleDateFormat("yyyyMMdd_HH:mm'Z'");
    public static final String LOG_TAG = BeaconsGPXFileWriter.class.getSimpleName();

    /**
     * Saves a list of beacons as a GP39 GPX waypoint file.
     *
     * @param waypoints the beacons to write.
     * @param file the output file.
     * @throws IOException If an IO error occurs.
     */
    public static void writeGP39GpxWaypointFile(final ArrayList<Beacon> waypoints, final File file)
            throws IOException {

        Log.d(LOG_TAG, "Beacons - " + " writeGP39GpxWaypointFile: " + file.getAbsolutePath());

        /* Prepare the output file. */
        final FileWriter writer = new FileWriter(file);
        try {

        /* Write the XML declaration. */
        writer.write("<?xml version=\"1.0\"?>\n");

		/* Write the gpx element and attributes. */
        writer.write("<gpx version=\"1.1\""
                + " xmlns=\"http://www.topografix.com/GPX/1/1\""
                + " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\""
                + " xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">\n");

		/* Write the points out. */
        writeGP39Waypoints(waypoints, writer);

        /* Write the closing gpx tag. */
        writer.write("</gpx>");

        } finally {
            writer.close();
        }
    }

    /**
     * Saves a list of beacons as a GP39 GPX waypoint file, using the JC color table.
     *
     * @param waypoints the beacons to write.
     * @param file the output file.
     * @throws IOException If an IO error occurs.
     */
    public static void writeGP39JCGpxWaypointFile(final ArrayList<Beacon> waypoints, final File file)
            throws IOException {

        Log.d(LOG_TAG, "Beacons - " + " writeGP39JCGpxWaypointFile: " + file.getAbsolutePath());

        /* Prepare the output file. */
        final FileWriter writer = new FileWriter(file);
        try {

        /* Write the XML declaration. */
        writer.write("<?xml version=\"1.0\"?>\n");

		/* Write the gpx element and attributes. */
        writer.write("<gpx version=\"1.1\""
                + " xmlns=\"http://www.topografix.com/GPX/1/1\""
                + " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\""
                + " xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">\n");

		/* Write the points out. */
        writeGP39JCWaypoints(waypoints, writer);

        /* Write the closing gpx tag. */
        writer.write("</gpx>");

        } finally {
            writer.close();
        }
    }

    /**
     * Writes one wpt element per beacon, using the JC color table. An empty list writes nothing,
     * so the caller still produces a valid empty gpx element. The list must not be null.
     */
    public static void writeGP39JCWaypoints(final ArrayList<Beacon> waypoints,
                                            final FileWriter writer) throws IOException {

        // The three tables are parallel arrays of 39 entries each. Entry n of color and symbol
        // belongs to entry n of beacon_image_filename, so any insertion or reordering must touch
        // all three at the same place. This JC table differs from the one in writeGP39Waypoints
        // only in its first four entries, the cardinal marks, which get 4, 5, 1, 3 instead of 1,
        // 1, 1, 1.
        int color[] = new int[]{
                4, 5,  //beacon_cardinal_east north
                1, 3,  //beacon_cardinal_south west
                1, 1, 1,  //beacon_lighthouse_1 2 3
                0, 2, 5,  //beacon_mark_channel_port starboard beacon_mark_isolated_danger
                0, 2,  //beacon_mark_lateral_port starboard
                0, 1, 5,  //beacon_mark_safe_water beacon_mark_special beacon_other_anchor
                5, 3, 2,  //beacon_other_antenna  beacon_other_boat_blue green
                0, 1,  //beacon_other_boat_red yellow
                1, 1, 1, 1,  //beacon_other_form_circle square star triangle
                6, 6, 5, 6, 6,  //beacon_other_fort house beacon_other_mob rock wreck
                4, 0, 1,  //beacon_regatta_cylinder_orange red yellow
                4, 0, 1,  //beacon_regatta_tetra_orange red yellow
                3, 3, 3, 3  //beacon_regatta_yellow_1 beacon_regatta_yellow_2 beacon_regatta_yellow_3 beacon_target
        };


        int symbol[] = new int[]{
                2, 2, 2, 2,  //beacon_cardinal_east north south west
                0, 0, 0,  //beacon_lighthouse_1 2 3
                1, 2, 0,  //beacon_mark_channel_port starboard beacon_mark_isolated_danger
                1, 2,  //beacon_mark_lateral_port starboard
                0, 1, // beacon_mark_safe_water beacon_mark_special
                7, 9, // beacon_other_anchor beacon_other_antenna
                9, 9, 9, 9, // beacon_other_boat_blue green red yellow
                0, 1, 2, 2, //beacon_other_form_circle square star triangle
                0, 0, 8, 0, 6,  //beacon_other_fort house beacon_other_mob rock wreck
                0, 0, 0, // beacon_regatta_cylinder_orange red yellow
                9, 9, 9, // beacon_regatta_tetra_orange red yellow
                9, 9, 9, 9 //beacon_regatta_yellow_1 beacon_regatta_yellow_2 beacon_regatta_yellow_3 beacon_target
        };

        String[] beacon_image_filename = new String[]{
                "beacon_cardinal_east", "beacon_cardinal_north",
                "beacon_cardinal_south",
                "beacon_cardinal_west",

                "beacon_lighthouse_1", "beacon_lighthouse_2", "beacon_lighthouse_3",

                "beacon_mark_channel_port", "beacon_mark_channel_starboard",
                "beacon_mark_isolated_danger",
                "beacon_mark_lateral_port", "beacon_mark_lateral_starboard",
                "beacon_mark_safe_water",
                "beacon_mark_special",

                "beacon_other_anchor", "beacon_other_antenna",
                "beacon_other_boat_blue", "beacon_other_boat_green", "beacon_other_boat_red", "beacon_other_boat_yellow",
                "beacon_other_form_circle", "beacon_other_form_square", "beacon_other_form_star",
                "beacon_other_form_triangle",
                "beacon_other_fort", "beacon_other_house", "beacon_other_mob",
                "beacon_other_rock", "beacon_other_wreck",

                "beacon_regatta_cylinder_orange", "beacon_regatta_cylinder_red", "beacon_regatta_cylinder_yellow",
                "beacon_regatta_tetra_orange", "beacon_regatta_tetra_red", "beacon_regatta_tetra_yellow",
                "beacon_regatta_yellow_1", "beacon_regatta_yellow_2", "beacon_regatta_yellow_3",
                "beacon_target"};

        DateTimeFormatter dateTimeFormatterGpxWpt = DateTimeFormat.forPattern("HH:mm ddMMMyy");

        int symbol_num = 0;
        String shortName = "";

        if (waypoints.size() > 0) {
            for (int i = 0; i < waypoints.size(); i++) {
                Beacon waypoint = waypoints.get(i);


                // Spaces go first, then NFD splits accented letters into a base letter plus
                // combining marks, and the non-ASCII strip drops the marks. For example, "Île
                // d'Yeu" becomes "ILED'YEU". The name must not be null.
                shortName = Normalizer.normalize(waypoint.getName().replace(" ", "").toUpperCase(), Normalizer.Form.NFD)
                        .replaceAll("[^\\p{ASCII}]", "");

                // Truncation comes after the strip, so the limit counts the ASCII characters
                // actually written. At most 8 are kept.
                shortName = shortName.substring(0, Math.min(shortName.length(), 8));

                // The image file name must contain a dot. Without one, lastIndexOf gives -1 and
                // substring throws StringIndexOutOfBoundsException, which is outside the try below
                // and aborts the whole write. For example, "beacon_target.png" becomes
                // "beacon_target".
                String img_filename_no_ext = waypoint.getImage_filename().substring(0, waypoint.getImage_filename().lastIndexOf('.'));


                int color_num = 0;

                // Returns -1 for a file name not in the table. The lookup in the try block below
                // then throws ArrayIndexOutOfBoundsException, which is what routes the waypoint to
                // the fallback values.
                int index_found = Arrays.asList(beacon_image_filename).indexOf(img_filename_no_ext);


                // Angle brackets and slashes are dropped before accents are stripped. The comment
                // must not be null.
                String comment = Normalizer.normalize(waypoint.getComment().replace("<", "").replace(">", "").replace("/", "").toUpperCase(), Normalizer.Form.NFD)
                        .replaceAll("[^\\p{ASCII}]", "");

                // At most 13 characters are kept.
                comment = comment.substring(0, Math.min(comment.length(), 13));

                if (comment.length() == 0) {
                    // An empty comment is replaced by the current UTC time. "HH:mm ddMMMyy" with a
                    // three-letter month is 5 + 1 + 7 = 13 characters, which matches the limit
                    // above. This text is not upper-cased, and the month name follows the default
                    // locale.
                    comment = dateTimeFormatterGpxWpt.withZoneUTC().print(new DateTime());
                }

                // Unknown image files fall back to color 0 and symbol 0
                try {
                    color_num = color[index_found];
                    symbol_num = symbol[index_found];
                } catch (IndexOutOfBoundsException ex) {
                    Log.e(LOG_TAG, " " + ex.getMessage());
                    symbol_num = 0;
                }

                writer.write(new StringBuffer().append("\t<wpt "
                        + "lat=\""
                        + waypoint.getLatitude() + "\" "
                        + "lon=\""
                        + waypoint.getLongitude()
                        + "\">\n")
                        .append("\t\t<name>" + escapeXml(shortName) + "</name>\n")
                        .append("\t\t<extensions>\n")

                        .append("\t\t\t<GP39Symbol>" + symbol_num + "</GP39Symbol>\n")   //SYMBOL
                        .append("\t\t\t<FECColor>" + color_num + "</FECColor>\n")
                        .append("\t\t\t<GP39Comment>" + escapeXml(comment) + "</GP39Comment>\n")
                        .append("\t\t\t<GP39Flag>1</GP39Flag>\n")
                        .append("\t\t</extensions>\n")
                        .append("\t</wpt>\n")

                        .toString());

                Log.d(LOG_TAG, "Beacons -  writeGP39JCWaypoints: " + shortName + " symbol: " + symbol_num + " color: " + color_num);

            }
        }
    }


    /**
     * Writes one wpt element per beacon in the GP39 form. The symbols are the same as in the JC
     * variant, but all cardinal marks get color 1.
     */
    public static void writeGP39Waypoints(final ArrayList<Beacon> waypoints,
                                          final FileWriter writer) throws IOException {

        int color[] = new int[]{
                1, 1,  //beacon_cardinal_east north
                1, 1,  //beacon_cardinal_south west
                1, 1, 1,  //beacon_lighthouse_1 2 3
                0, 2, 5,  //beacon_mark_channel_port starboard beacon_mark_isolated_danger
                0, 2,  //beacon_mark_lateral_port starboard
                0, 1, 5,  //beacon_mark_safe_water beacon_mark_special beacon_other_anchor
                5, 3, 2,  //beacon_other_antenna  beacon_other_boat_blue green
                0, 1,  //beacon_other_boat_red yellow
                1, 1, 1, 1,  //beacon_other_form_circle square star triangle
                6, 6, 5, 6, 6,  //beacon_other_fort house beacon_other_mob rock wreck
                4, 0, 1,  //beacon_regatta_cylinder_orange red yellow
                4, 0, 1,  //beacon_regatta_tetra_orange red yellow
                3, 3, 3, 3  //beacon_regatta_yellow_1 beacon_regatta_yellow_2 beacon_regatta_yellow_3 beacon_target
        };


        int symbol[] = new int[]{
                2, 2, 2, 2,  //beacon_cardinal_east north south west
                0, 0, 0,  //beacon_lighthouse_1 2 3
                1, 2, 0,  //beacon_mark_channel_port starboard beacon_mark_isolated_danger
                1, 2,  //beacon_mark_lateral_port starboard
                0, 1, // beacon_mark_safe_water beacon_mark_special
                7, 9, // beacon_other_anchor beacon_other_antenna
                9, 9, 9, 9, // beacon_other_boat_blue green red yellow
                0, 1, 2, 2, //beacon_other_form_circle square star triangle
                0, 0, 8, 0, 6,  //beacon_other_fort house beacon_other_mob rock wreck
                0, 0, 0, // beacon_regatta_cylinder_orange red yellow
                9, 9, 9, // beacon_regatta_tetra_orange red yellow
                9, 9, 9, 9 //beacon_regatta_yellow_1 beacon_regatta_yellow_2 beacon_regatta_yellow_3 beacon_target
        };

        String[] beacon_image_filename = new String[]{
                "beacon_cardinal_east", "beacon_cardinal_north",
                "beacon_cardinal_south",
                "beacon_cardinal_west",

                "beacon_lighthouse_1", "beacon_lighthouse_2", "beacon_lighthouse_3",

                "beacon_mark_channel_port", "beacon_mark_channel_starboard",
                "beacon_mark_isolated_danger",
                "beacon_mark_lateral_port", "beacon_mark_lateral_starboard",
                "beacon_mark_safe_water",
                "beacon_mark_special",

                "beacon_other_anchor", "beacon_other_antenna",
                "beacon_other_boat_blue", "beacon_other_boat_green", "beacon_other_boat_red", "beacon_other_boat_yellow",
                "beacon_other_form_circle", "beacon_other_form_square", "beacon_other_form_star",
                "beacon_other_form_triangle",
                "beacon_other_fort", "beacon_other_house", "beacon_other_mob",
                "beacon_other_rock", "beacon_other_wreck",

                "beacon_regatta_cylinder_orange", "beacon_regatta_cylinder_red", "beacon_regatta_cylinder_yellow",
                "beacon_regatta_tetra_orange", "beacon_regatta_tetra_red", "beacon_regatta_tetra_yellow",
                "beacon_regatta_yellow_1", "beacon_regatta_yellow_2", "beacon_regatta_yellow_3",
                "beacon_target"};

        DateTimeFormatter dateTimeFormatterGpxWpt = DateTimeFormat.forPattern("HH:mm ddMMMyy");

        int symbol_num = 0;
        String shortName = "";

        if (waypoints.size() > 0) {
            for (int i = 0; i < waypoints.size(); i++) {
                Beacon waypoint = waypoints.get(i);


                shortName = Normalizer.normalize(waypoint.getName().replace(" ", "").toUpperCase(), Normalizer.Form.NFD)
                        .replaceAll("[^\\p{ASCII}]", "");

                shortName = shortName.substring(0, Math.min(shortName.length(), 8));

                // The image file name must contain a dot. Without one, substring(0, -1) throws and
                // aborts the whole write, because this is outside the try below.
                String img_filename_no_ext = waypoint.getImage_filename().substring(0, waypoint.getImage_filename().lastIndexOf('.'));


                int index_found = Arrays.asList(beacon_image_filename).indexOf(img_filename_no_ext);


                String comment = Normalizer.normalize(waypoint.getComment().replace("<", "").replace(">", "").replace("/", "").toUpperCase(), Normalizer.Form.NFD)
                        .replaceAll("[^\\p{ASCII}]", "");

                comment = comment.substring(0, Math.min(comment.length(), 13));

                if (comment.length() == 0) {
                    // An empty comment is replaced by the current UTC time. "HH:mm ddMMMyy" is 13
                    // characters with a three-letter month, which fits the same limit; this text
                    // is not upper-cased.
                    comment = dateTimeFormatterGpxWpt.withZoneUTC().print(new DateTime());
                }

                int color_num = 0;

                // Unknown image files fall back to color 0 and symbol 0
                try {
                    color_num = color[index_found];
                    symbol_num = symbol[index_found];
                } catch (IndexOutOfBoundsException ex) {
                    Log.e(LOG_TAG, " " + ex.getMessage());
                    symbol_num = 0;
                }

                writer.write(new StringBuffer().append("\t<wpt "
                        + "lat=\""
                        + waypoint.getLatitude() + "\" "
                        + "lon=\""
                        + waypoint.getLongitude()
                        + "\">\n")
                        .append("\t\t<name>" + escapeXml(shortName) + "</name>\n")
                        .append("\t\t<extensions>\n")

                        .append("\t\t\t<GP39Symbol>" + symbol_num + "</GP39Symbol>\n")   //SYMBOL
                        .append("\t\t\t<FECColor>" + color_num + "</FECColor>\n")
                        .append("\t\t\t<GP39Comment>" + escapeXml(comment) + "</GP39Comment>\n")
                        .append("\t\t\t<GP39Flag>1</GP39Flag>\n")
                        .append("\t\t</extensions>\n")
                        .append("\t</wpt>\n")

                        .toString());

                Log.d(LOG_TAG, "Beacons -  writeGP39Waypoints: " + shortName + " symbol: " + symbol_num + " color: " + color_num);

            }
        }
    }


    /**
     * Saves a list of beacons as a GPX waypoint file.
     *
     * @param waypoints the beacons to write.
     * @param file the output file.
     * @throws IOException If an IO error occurs.
     */
    public static void writeGpxWaypointFile(final ArrayList<Beacon> waypoints, final File file)
            throws IOException {

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(SailGribApp.getAppContext());

        /* Prepare the output file. */
        final FileWriter writer = new FileWriter(file);
        try {

        /* Write the XML declaration. */
        writer.write("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n");

		/* Write the gpx element and attributes. */
        if (sharedPreferences.getBoolean("gpx_version_11", false)) {
            writer.write("<gpx\n"
                    + "\tversion=\"1.1\"\n"
                    + "\tcreator=\"SailGrib\"\n"
                    + "\txmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"\n"
                    + "\txmlns=\"http://www.topografix.com/GPX/1/1\"\n"
                    + "\txsi:schemaLocation=\"http://www.topografix.com/GPX/1/1 http://www.topografix.com/GPX/1/1/gpx.xsd\">\n");

        } else {
            writer.write("<gpx\n"
                    + "\tversion=\"1.0\"\n"
                    + "\tcreator=\"SailGrib\"\n"
                    + "\txmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"\n"
                    + "\txmlns=\"http://www.topografix.com/GPX/1/0\"\n"
                    + "\txsi:schemaLocation=\"http://www.topografix.com/GPX/1/0 http://www.topografix.com/GPX/1/0/gpx.xsd\">\n");
        }

		/* Write the points out. */
        writeWaypoints(waypoints, writer);


        /* Write the closing gpx tag. */
        writer.write("</gpx>");

        } finally {
            writer.close();
        }
    }

    /**
     * Writes one wpt element per beacon with position and a short name only, without extensions.
     * An empty list writes nothing.
     */
    public static void writeWaypoints(final ArrayList<Beacon> waypoints,
                                      final FileWriter writer) throws IOException {

        String name = "";

        if (waypoints.size() > 0) {
            for (int i = 0; i < waypoints.size(); i++) {
                Beacon waypoint = waypoints.get(i);


                // Names are reduced to ASCII, so the UTF-8 encoding declared in the header holds
                // whatever charset the writer uses.
                name = Normalizer.normalize(waypoint.getName().replace(" ", "").toUpperCase(), Normalizer.Form.NFD)
                        .replaceAll("[^\\p{ASCII}]", "");

                // The plain GPX export keeps only 6 characters, against 8 in the GP39 exports. For
                // example, "ILEDYEU" becomes "ILEDYE".
                name = name.substring(0, Math.min(name.length(), 6));

                writer.write(new StringBuffer().append("\t<wpt "
                        + "lat=\""
                        + waypoint.getLatitude() + "\" "
                        + "lon=\""
                        + waypoint.getLongitude()
                        + "\">\n")
                        .append("\t\t<name>" + escapeXml(name) + "</name>\n")
                        .append("\t</wpt>\n")

                        .toString());

            }
        }
    }

    /**
     * Escapes the characters that would break the XML text content.
     */
    private static String escapeXml(String text) {
        // The ampersand must be replaced first. Otherwise the "&" inside "&lt;", "&gt;" and
        // "&quot;" would be escaped again, turning "<" into "&amp;lt;".
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

}
