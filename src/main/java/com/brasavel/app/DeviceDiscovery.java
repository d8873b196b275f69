/*
 * Accepts only advertisements whose name is the production prefix plus six digits or uppercase
 * letters. It reports each connection key once and numbers keys from 1 in the order they are first
 * accepted. K needs equals and hashCode.
 */
package com.brasavel.app;

import java.util.HashSet;
import java.util.Set;

/** 只接受生产广播名的设备，并按连接去重编号。 */
final class DeviceDiscovery<K> {
    private static final String PRODUCTION_PREFIX = "beadfun-";
    private static final java.util.regex.Pattern PRODUCTION_NAME =
            java.util.regex.Pattern.compile("beadfun-[0-9A-Z]{6}");
    private final Set<K> observed = new HashSet<>();

    Found<K> observe(K connection, String advertisedName) {
        if (connection == null || advertisedName == null
                || !PRODUCTION_NAME.matcher(advertisedName).matches())
            return null;
        // A repeated key returns null, so each device is reported only once.
        if (!observed.add(connection)) return null;
        return new Found<>(connection, advertisedName,
                advertisedName.substring(PRODUCTION_PREFIX.length()),
                observed.size());
    }

    boolean isEmpty() { return observed.isEmpty(); }

    record Found<K>(K connection, String name, String serial, int ordinal) { }
}
