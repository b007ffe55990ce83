package com.valtarel.navygatio;

import java.util.UUID;

/**
 * Helpers shared by the logbook forms.
 */
public class LogBookUtil {

    /**
     * A new random id for one logbook entry.
     */
    public static String createLogBookUUID() {
        return UUID.randomUUID().toString();
    }
}
