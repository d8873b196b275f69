/*
 * Accepts only advertisements whose name is the production prefix plus six digits or uppercase
 * letters; in engineering mode the board must also advertise the engineering service. It reports
 * each connection key once and numbers keys from 1 in the order they are first accepted. K needs
 * equals and hashCode.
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
    private final Mode mode;

    enum Mode { PRODUCTION, ENGINEERING }

    DeviceDiscovery(Mode mode) { this.mode = mode; }

    Found<K> observe(K connection, String advertisedName, boolean advertisesEngineeringService) {
        if (connection == null || advertisedName == null
                || !PRODUCTION_NAME.matcher(advertisedName).matches()
                || (mode == Mode.ENGINEERING && !advertisesEngineeringService))
            return null;
        // A repeated key returns null, so each device is reported only once.
        if (!observed.add(connection)) return null;
        return new Found<>(connection, advertisedName,
                advertisedName.substring(PRODUCTION_PREFIX.length()),
                observed.size(), mode);
    }

    boolean isEmpty() { return observed.isEmpty(); }

    record Found<K>(K connection, String name, String serial, int ordinal, Mode mode) { }
}
