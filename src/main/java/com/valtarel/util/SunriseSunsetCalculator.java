/*
 * Builds the library's calculator from a Location's latitude and longitude and a time zone id,
 * then forwards each date query to it unchanged.
 */
package com.valtarel.util;

import java.util.Calendar;

/**
 * Sunrise and sunset of a Location (official zenith), computed by the served
 * com.luckycatlabs SunriseSunsetCalculator library.
 */
public class SunriseSunsetCalculator {

	private final com.luckycatlabs.sunrisesunset.SunriseSunsetCalculator calculator;

	public SunriseSunsetCalculator(Location location, String timeZoneIdentifier) {
		// toPlainString passes the BigDecimal coordinates as plain decimals, never in exponent
		// notation.
		calculator = new com.luckycatlabs.sunrisesunset.SunriseSunsetCalculator(
				new com.luckycatlabs.sunrisesunset.dto.Location(location.getLatitude().toPlainString(), location.getLongitude().toPlainString()),
				timeZoneIdentifier);
	}

	public Calendar getOfficialSunriseCalendarForDate(Calendar date) {
		return calculator.getOfficialSunriseCalendarForDate(date);
	}

	public Calendar getOfficialSunsetCalendarForDate(Calendar date) {
		return calculator.getOfficialSunsetCalendarForDate(date);
	}
}
