package net.sf.lorvorio.ais.message;

/**
 * AIS message 8, binary broadcast, with the meteorological and hydrographic payload (DAC 1, FID 11
 * or FID 31). Values are as transmitted; the not-available markers pass through.
 */
public interface AISMessage08 extends AISMessage {

    double getLatitudeInDegrees();

    double getLongitudeInDegrees();

    boolean getPositionAccuracy();

    int getTypeOfEPFD();

    int getUtcYear();

    int getUtcMonth();

    int getUtcDay();

    int getUtcHour();

    int getUtcMinute();

    int getUtcSecond();

    /** Knots (127: not available). */
    int getWindSpeed();

    int getWindGustSpeed();

    /** Degrees (511: not available). */
    int getWindDirection();

    int getWindGustDirection();

    /** Tenths of a degree Celsius. */
    int getAirTemperature();

    /** Hectopascals. */
    int getAirPressure();

    /** Tenths of a knot (255: not available). */
    int getSurfaceCurrentSpeed();

    int getSurfaceCurrentDirection();

    /** Tenths of a degree Celsius. */
    int getWaterTemperature();
}
