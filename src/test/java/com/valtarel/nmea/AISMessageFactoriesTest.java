/*
 * Each test clears the shared DB_AIS_Target open helper so that a new target database is made. It
 * creates ExternalDataService, feeds it NMEA sentences through processLine and reads the stored
 * results through a fresh DB_AIS_Target. The sentences come from the app's message factories or,
 * for message 14, are built field by field with a SixbitEncoder and given a checksum. Readings
 * that a station reports as absent are expected to be stored as -9999.
 */
package com.valtarel.nmea;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import com.valtarel.nmea.binary.SixbitEncoder;

import net.sf.marineapi.nmea.sentence.Checksum;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** AIS messages the app builds, read back by the data service into the target database. */
@RunWith(RobolectricTestRunner.class)
public class AISMessageFactoriesTest {

    /**
     * Created in setUp and destroyed in tearDown, once for each test.
     */
    private ServiceController<ExternalDataService> service;

    @Before
    public void setUp() {
        DB_AIS_Target.OpenHelper.instance = null; // each test its own target database
        Application app = RuntimeEnvironment.getApplication();
        service = Robolectric.buildService(ExternalDataService.class, new Intent(app, ExternalDataService.class)).create();
    }

    @After
    public void tearDown() {
        service.destroy();
    }

    @Test
    public void staticDataOfMessage24PartBAndASartTestOfMessage14AreStored() throws Exception {
        AISMessage24Factory vessel = new AISMessage24Factory("VDM", 227006760, "Sea Bird", System.currentTimeMillis());
        vessel.setCallSign("FAB1234");
        vessel.setBow(8);
        vessel.setStern(4);
        vessel.setPort(2);
        vessel.setStarboard(2);
        String partB = vessel.getSentencePartB();
        // Part B must come out as a one-fragment !AIVDM sentence on channel A with this fixed
        // payload start.
        assertTrue(partB, partB.startsWith("!AIVDM,1,1,,A,H3HOI:4"));
        // Part A carries the name and part B the call sign and dimensions; both pass through the
        // service before anything is read back.
        service.get().processLine(vessel.getSentencePartA());
        service.get().processLine(partB);

        // message 14, safety related text, as a search and rescue transmitter sends it on test
        SixbitEncoder text = new SixbitEncoder();
        // Fields in the bit order of AIS message 14: 6-bit type 14, 2-bit repeat indicator, 30-bit
        // MMSI, 2 spare bits, then the text as 9 six-bit characters.
        text.addVal(14, 6);
        text.addVal(0, 2);
        text.addVal(970123456, 30);
        text.addVal(0, 2);
        text.addString("SART TEST", 9);
        // The encoder's fill-bit count closes the sentence, and the checksum of the whole body is
        // appended after '*'.
        String body = "!AIVDM,1,1,,A," + text.encode() + "," + text.getPadBits();
        service.get().processLine(body + "*" + Checksum.calculate(body));

        DB_AIS_Target db = new DB_AIS_Target();
        Ship ship = db.getShip(227006760);
        assertEquals("SEA BIRD", ship.getName());
        assertEquals("FAB1234", ship.getCallsign());
        // Length overall is bow plus stern: 8 + 4 = 12.
        assertEquals(12, ship.getTo_bow() + ship.getTo_stern());
        // After the SART TEST text arrives, isTestingAisSart must report that MMSI.
        assertTrue(db.isTestingAisSart(970123456));
    }

    @Test
    public void aWeatherStationWithoutAThermometerStoresNoAirTemperatureAndItsWaterTemperature() {
        // 2047 in the air temperature slot, the case the test name calls a station without a
        // thermometer, must come back as -9999, while the water temperature of 16.5 is still
        // stored.
        service.get().processLine(new AISMessage08Factory("VDM", 2275000, -1.2, 46.1, 12, 250, 18, 260, 2047, 1013, 1.2, 90, 16.5,
                System.currentTimeMillis()).getSentence());
        MeteoHydro weather = new DB_AIS_Target().getMeteoHydro(2275000);
        assertEquals(-9999, weather.getAir_temperature(), 0);
        assertEquals(16.5, weather.getWater_temperature(), 0.01);
    }

    @Test
    public void aWeatherStationWithoutWindOrBarometerStoresNeitherAsAReading() {
        // Zeros in the four wind and gust slots and 511 in the pressure slot must each be stored
        // as -9999, not as a reading.
        service.get().processLine(new AISMessage08Factory("VDM", 2275000, -1.2, 46.1, 0, 0, 0, 0, 14.2, 511, 255, 511, 16.5,
                System.currentTimeMillis()).getSentence());
        MeteoHydro weather = new DB_AIS_Target().getMeteoHydro(2275000);
        assertEquals(-9999, weather.getAir_pressure());
        assertEquals(-9999, weather.getWind_speed(), 0);
        assertEquals(-9999, weather.getGust_speed(), 0);
    }

    @Test
    public void theOwnTransponderNamesTheOwnBoatAndIsHeardOnBoard() {
        // A VDO sentence is the own transponder's report: its MMSI is saved as own_ship_mmsi, and
        // the stored local report time is positive even though the report was built with time 0.
        service.get().processLine(new AISMessage18Factory("VDO", 227006760, -1.0, 46.05, 6.0, 180, 180, 0).getSentence());
        assertEquals("227006760", android.preference.PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .getString("own_ship_mmsi", ""));
        assertTrue(new DB_AIS_Target().getMostRecentLocalPositionReportTimeMilli(227006760) > 0);
    }

    @Test
    public void textOutsideTheSixBitAlphabetLeavesThePayloadEmpty() {
        AISMessage24Factory vessel = new AISMessage24Factory("VDO", 227006760, "Sea Bird", 0);
        vessel.setCallSign("FAB1234");
        String upper = vessel.getPayloadPartB();
        // Lower-case input must encode the same as upper case.
        vessel.setCallSign("fab1234"); // lower case is sent upper-cased
        assertEquals(upper, vessel.getPayloadPartB());
        vessel.setCallSign("FAB~");
        // A single character outside the six-bit alphabet, here ~, empties the whole payload.
        assertEquals("", vessel.getPayloadPartB());
        // widths that are not a multiple of six are filled: 40 bits + 2 pad bits
        SixbitEncoder encoder = new SixbitEncoder();
        encoder.addVal(-1, 40);
        // 40 bits pad up to 42, the next multiple of six, which gives seven characters and 2 pad
        // bits.
        assertEquals(2, encoder.getPadBits());
    }
}
