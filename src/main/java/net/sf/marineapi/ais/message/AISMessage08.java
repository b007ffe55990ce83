package net.sf.marineapi.ais.message;

/**
 * AIS message 8, binary broadcast, read as meteorological and hydrographic data (DAC 1, FID 11 or
 * 31): position, time, wind, air, current and water values in the units of the message.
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

    int getWindSpeed();

    int getWindGustSpeed();

    int getWindDirection();

    int getWindGustDirection();

    int getAirTemperature();

    int getAirPressure();

    int getSurfaceCurrentSpeed();

    int getSurfaceCurrentDirection();

    int getWaterTemperature();
}
