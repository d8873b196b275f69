/*
 * Combines a charging flag and three levels into one hash, multiplying by 31 before each addition.
 */
package com.brasavel.app;

public final class CandidateStatusHashing {
    public static int combineHash(boolean isCharging, int volumeLevel, int brightnessLevel, int batteryLevel) {
        int _hash = (Boolean.hashCode(isCharging));
        _hash = 31 * _hash + volumeLevel;
        _hash = 31 * _hash + brightnessLevel;
        return 31 * _hash + batteryLevel;
    }
}
