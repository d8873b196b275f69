/*
 * Combines a part's code, byte count, identifier and digest into one hash, multiplying by 31
 * before each step.
 */
package com.brasavel.app;

public final class PartHashing {
    public static int combineHash(int code, int expectedBytes, Object artifactId, Object sha256) {
        int _hash = (code);
        _hash = 31 * _hash + expectedBytes;
        _hash = 31 * _hash + (java.util.Objects.hashCode(artifactId));
        return 31 * _hash + (java.util.Objects.hashCode(sha256));
    }
}
