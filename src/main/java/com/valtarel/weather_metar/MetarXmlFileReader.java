/*
 * Parses a METAR XML file with a streaming SAX parser into MetarObservation objects. Text of each
 * element is collected into a shared buffer, reset at every start tag and read at the matching end
 * tag, where boolean flags set by startElement decide which field gets the text. A STATION_ID end
 * creates a fresh observation and an ELEVATION_M end adds it to the result, so a record needs a
 * station id before its other fields and an elevation to be kept at all. A number error outside
 * the two guarded fields ends the whole parse, and the list built so far is returned.
 */
package com.valtarel.weather_metar;

import android.util.Log;

import java.io.File;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.log4j.Logger;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

public class MetarXmlFileReader {
    private static final String logTag = MetarXmlFileReader.class.getSimpleName();
    private Logger logger = Logger.getLogger(MetarXmlFileReader.class);
    /**
     * Instance state shared by all calls; cleared at each start tag, so it holds only the text of
     * the element being read.
     */
    private StringBuffer textBuffer = new StringBuffer();
    private String elementText;
    /**
     * The T and Z are literals; the zone comes from withZoneUTC at parse time.
     */
    private DateTimeFormatter dateFormatter = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss'Z'"); // 2012-12-31T17:08:00Z

    /**
     * @param xmlFile METAR xml file to parse
     * @return list of parsed Metar Observations
     */
    public List<MetarObservation> getMetarObservations(File xmlFile) {
        // list of parsed observations
        final List<MetarObservation> metarObservations = new ArrayList<MetarObservation>();

        // Create a SAXParser
        try {
            SAXParserFactory spf = SAXParserFactory.newInstance();
            SAXParser sp = spf.newSAXParser();

            // instantiate default handler that will process the parsed elements
            sp.parse(xmlFile, new DefaultHandler() {

                // Each flag is set at its element's start tag and cleared at its end tag, only
                // after the text has been used.
                private boolean inMetar = false;
                private boolean inStationId = false;
                private boolean inObservationTime = false;
                private boolean inLatitude = false;
                private boolean inLongitude = false;
                private boolean inTempC = false;
                private boolean inWindDir = false;
                private boolean inWindSpeed = false;
                private boolean inWindGust = false;
                private boolean inSeaLevelPressure = false;
                private boolean inAltimInHg = false;
                private boolean inElevation = false;
                private int elementCount = 0;
                // The record being filled; null until the first STATION_ID closes.
                private MetarObservation observation;

                // external entities are never resolved
                @Override
                public InputSource resolveEntity(String publicId, String systemId) {
                    // Every external entity resolves to empty text, so no outside file or URL is
                    // read while parsing.
                    return new InputSource(new StringReader(""));
                }

                // called on element text
                public void characters(char[] ch, int start, int lgth) {
                    // SAX may deliver one element's text in several chunks, so each chunk is
                    // appended rather than assigned.
                    textBuffer.append(ch, start, lgth);
                }

                // called when the closing tag occurs
                public void endElement(String uri, String localName, String qName) {
                    // Read before any flag is cleared below, so the flag of the element now
                    // closing is still set.
                    elementText = textBuffer.toString(); // char data

                    if (inStationId) {
                        // A new station id replaces the current record; the old one is kept only
                        // if its ELEVATION_M already added it.
                        observation = new MetarObservation(elementText);
                    }

                    if (inObservationTime) {
                        observation.setObservation_time(elementText);
                        try {
                            String dateStr = elementText; // 2012-12-31T17:08:00Z

                            // Text in the pattern's shape is read as a UTC time and stored as
                            // epoch millis; if parsing fails, the error is logged and the default
                            // millis stay.
                            org.joda.time.DateTime dateTime = dateFormatter.withZoneUTC().parseDateTime(dateStr);
                            dateTime = dateTime.withZone(DateTimeZone.UTC);
                            observation.setObs_datetimemilli(dateTime.getMillis()); // add it
                        } catch (Exception e) {
                            Log.e(logTag, " " + e.getMessage());
                        }
                    }

                    if (inLatitude) {
                        // Not guarded: non-numeric text throws NumberFormatException, which
                        // escapes the handler and ends the parse through the outer catch.
                        observation.setLatitude(Double.parseDouble(elementText));
                    }
                    if (inLongitude) {
                        observation.setLongitude(Double.parseDouble(elementText));
                    }
                    if (inTempC) {
                        observation.setTemp_c(Double.parseDouble(elementText));
                    }
                    if (inWindDir) {
                        try {
                            // The first parse only tests the text; non-numeric direction text
                            // stores 999 instead of ending the parse.
                            Integer.parseInt(elementText);
                            observation.setWind_dir_degrees(Integer.parseInt(elementText));
                        } catch (NumberFormatException e) {
                            observation.setWind_dir_degrees(999);
                        }
                    }
                    if (inWindSpeed) {
                        observation.setWind_speed_kt(Integer.parseInt(elementText));
                    }
                    if (inWindGust) {
                        observation.setWind_gust_kt(Integer.parseInt(elementText));
                    }
                    if (inSeaLevelPressure) {
                        observation.setSea_level_pressure_mb(Double.parseDouble(elementText));
                    }
                    if (inAltimInHg) {
                        observation.setAltim_in_hg(Double.parseDouble(elementText));
                    }
                    if (inElevation) {
                        observation.setElevation_m(Double.parseDouble(elementText));
                        // Adding here means a record is kept only once its ELEVATION_M closes;
                        // fields that close later still update the same object already in the
                        // list.
                        metarObservations.add(observation); // add observation to list of stations
                    }

                    // Flags are cleared by tag name, matched without regard to case, for each
                    // element that closes.
                    if (qName.equalsIgnoreCase("METAR")) {
                        inMetar = false;
                    }

                    if (qName.equalsIgnoreCase("OBSERVATION_TIME")) {
                        inObservationTime = false;
                    }

                    if (qName.equalsIgnoreCase("STATION_ID")) {
                        inStationId = false;
                    }

                    if (qName.equalsIgnoreCase("LATITUDE")) {
                        inLatitude = false;
                    }

                    if (qName.equalsIgnoreCase("LONGITUDE")) {
                        inLongitude = false;
                    }

                    if (qName.equalsIgnoreCase("TEMP_C")) {
                        inTempC = false;
                    }

                    if (qName.equalsIgnoreCase("WIND_DIR_DEGREES")) {
                        inWindDir = false;
                    }

                    if (qName.equalsIgnoreCase("WIND_SPEED_KT")) {
                        inWindSpeed = false;
                    }
                    if (qName.equalsIgnoreCase("WIND_GUST_KT")) {
                        inWindGust = false;
                    }
                    if (qName.equalsIgnoreCase("SEA_LEVEL_PRESSURE_MB")) {
                        inSeaLevelPressure = false;
                    }
                    if (qName.equalsIgnoreCase("ALTIM_IN_HG")) {
                        inAltimInHg = false;
                    }
                    if (qName.equalsIgnoreCase("ELEVATION_M")) {
                        inElevation = false;
                    }
                }

                // called when a new element in the stream is encountered
                public void startElement(String uri, String localName, String qName, Attributes attributes) {
                    // Clearing here drops text gathered between elements, such as whitespace
                    // before a child tag.
                    textBuffer.setLength(0);

                    if (qName.equalsIgnoreCase("METAR")) {
                        inMetar = true;
                    }
                    if (qName.equalsIgnoreCase("OBSERVATION_TIME")) {
                        inObservationTime = true;
                    }
                    if (qName.equalsIgnoreCase("STATION_ID")) {
                        inStationId = true;
                    }
                    if (qName.equalsIgnoreCase("LATITUDE")) {
                        inLatitude = true;
                    }
                    if (qName.equalsIgnoreCase("LONGITUDE")) {
                        inLongitude = true;
                    }
                    if (qName.equalsIgnoreCase("TEMP_C")) {
                        inTempC = true;
                    }
                    if (qName.equalsIgnoreCase("WIND_DIR_DEGREES")) {
                        inWindDir = true;
                    }
                    if (qName.equalsIgnoreCase("WIND_SPEED_KT")) {
                        inWindSpeed = true;
                    }
                    if (qName.equalsIgnoreCase("WIND_GUST_KT")) {
                        inWindGust = true;
                    }
                    if (qName.equalsIgnoreCase("SEA_LEVEL_PRESSURE_MB")) {
                        inSeaLevelPressure = true;
                    }
                    if (qName.equalsIgnoreCase("ALTIM_IN_HG")) {
                        inAltimInHg = true;
                    }
                    if (qName.equalsIgnoreCase("ELEVATION_M")) {
                        inElevation = true;
                    }
                }
            }); //end of default handler

        } catch (Exception e) {
            // Parse and number errors are logged only; the observations added before the failure
            // are still returned.
            Log.e(logTag, "Exception: " + e.getMessage(), e);
            logger.error("MetarXmlFileReader Exception: " + e.getMessage());
        }
        Log.d(logTag, "Found " + metarObservations.size() + " in  " + xmlFile.getName() + " xml metar file");
        // Never null; empty when no record reached its ELEVATION_M or the parse failed before the
        // first one.
        return metarObservations;
    }
}
