/*
 * Feeds DeviceDiscovery device keys with advertised names and an engineering-service flag,
 * checking which observations return a Found and with which serial, ordinal and mode.
 */
package com.brasavel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class DeviceDiscoveryTest {
    @Test public void productionScanAcceptsOnlyWellFormedNamesOncePerDevice() {
        DeviceDiscovery<String> discovery = new DeviceDiscovery<>(DeviceDiscovery.Mode.PRODUCTION);
        // Lowercase hex, a seven-character serial and a missing name are all rejected.
        assertNull(discovery.observe("a", "beadfun-12ab34", false));
        assertNull(discovery.observe("a", "beadfun-12AB345", false));
        assertNull(discovery.observe("a", null, false));
        DeviceDiscovery.Found<String> first = discovery.observe("a", "beadfun-12AB34", false);
        assertEquals("12AB34", first.serial());
        assertEquals(1, first.ordinal());
        assertEquals(DeviceDiscovery.Mode.PRODUCTION, first.mode());
        // The same key seen again returns null, while a new key gets the next ordinal even with
        // the flag set.
        assertNull(discovery.observe("a", "beadfun-12AB34", false));
        assertEquals(2, discovery.observe("b", "beadfun-000000", true).ordinal());
    }

    @Test public void engineeringScanNeedsTheEngineeringService() {
        DeviceDiscovery<String> discovery = new DeviceDiscovery<>(DeviceDiscovery.Mode.ENGINEERING);
        // In engineering mode a correct name alone is not enough; the flag must be true.
        assertNull(discovery.observe("a", "beadfun-12AB34", false));
        assertEquals(DeviceDiscovery.Mode.ENGINEERING,
                discovery.observe("a", "beadfun-12AB34", true).mode());
    }
}
