/*
 * Turns a dotted version string into one long, so that versions can be compared numerically.
 */
package com.rennero.upgrader.utils;

public class CommonUtils {
    /**
     * Up to four dotted parts of up to four digits each, so that "2.10" ranks above "2.9.1" and "2.1"
     * equals "2.1.0".
     */
    public static long parseVersion(String version) {
        String[] parts = version.split("\\.");
        long parsed = 0;
        for (int i = 0; i < 4; i++) {
            // Each step shifts by four decimal digits and a missing part adds zero, so "2.10"
            // gives 2001000000000 and "2.9.1" gives 2000900010000.
            parsed = parsed * 10000 + (i < parts.length ? Integer.parseInt(parts[i]) : 0);
        }
        return parsed;
    }
}
