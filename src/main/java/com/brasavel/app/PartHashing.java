/*
 * Combines a part's code, byte count, identifier and digest into one hash, multiplying by 31
 * before each step.
 */
package com.brasavel.app;

public final class PartHashing {
    public static int combineHash(int code, int expectedBytes, Object artifactId, Object sha256) {
        int hash = code;
        hash = 31 * hash + expectedBytes;
        hash = 31 * hash + java.util.Objects.hashCode(artifactId);
        return 31 * hash + java.util.Objects.hashCode(sha256);
    }
}
