/*
 * Combines a charging flag and three levels into one hash, multiplying by 31 before each addition.
 */
package com.brasavel.app;

public final class CandidateStatusHashing {
    public static int combineHash(boolean isCharging, int volumeLevel, int brightnessLevel, int batteryLevel) {
        int hash = Boolean.hashCode(isCharging);
        hash = 31 * hash + volumeLevel;
        hash = 31 * hash + brightnessLevel;
        return 31 * hash + batteryLevel;
    }
}
