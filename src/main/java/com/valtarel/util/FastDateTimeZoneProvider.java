/*
 * Supplies Joda-Time with zones backed by the platform TimeZone database, collecting its ids once
 * at class load and turning each requested id into a fixed-offset zone.
 */
package com.valtarel.util;

import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.TimeZone;

import org.joda.time.DateTimeZone;
import org.joda.time.tz.Provider;

public class FastDateTimeZoneProvider implements Provider {

    public static final Set<String> AVAILABLE_IDS = new HashSet<>();

    static {
        AVAILABLE_IDS.addAll(Arrays.asList(TimeZone.getAvailableIDs()));
    }

    @Override
    public Set getAvailableIDs() {
        return AVAILABLE_IDS;
    }

    @Override
    public DateTimeZone getZone(String id) {
        if (id == null) {
            return DateTimeZone.UTC;
        }

        TimeZone tz = TimeZone.getTimeZone(id);
        if (tz == null) {
            return DateTimeZone.UTC;
        }

        // The offset is frozen at call time: raw offset plus DST savings if now is in daylight
        // time, so 3,600,000 + 3,600,000 ms gives +02:00 in summer, with no later transitions.
        int offset = tz.getRawOffset();

        if (tz.inDaylightTime(new Date())) {
            offset += tz.getDSTSavings();
        }

        return DateTimeZone.forOffsetMillis(offset);
    }

}
