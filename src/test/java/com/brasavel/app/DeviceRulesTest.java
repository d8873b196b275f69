/*
 * Checks the board record codec, where CreationPattern accepts a pattern, the simulated board's
 * connection and colour limits, the simulated import library limit and the firmware demo's timeout
 * path.
 */
package com.brasavel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.IOException;

import org.junit.Test;

public class DeviceRulesTest {
    @Test public void boardRecordRoundTripsAndRejectsCorruption() throws IOException {
        byte[] record = BoardProtocol.encode(Pattern.sample());
        assertEquals("星花小样", BoardProtocol.decode(record).name);
        // Flipping one bit at byte 40 must make decode throw IOException.
        record[40] ^= 1;
        assertThrows(IOException.class, () -> BoardProtocol.decode(record));
    }

    @Test public void creationMustFitTheBoardAndHoldBeads() {
        // The sample placed at x = SIDE - 23 does not fit, and a blank 4 × 4 pattern has no beads.
        assertThrows(IllegalArgumentException.class, () -> CreationPattern.from(Pattern.sample(), CreationPattern.SIDE - 23, 0));
        assertThrows(IllegalArgumentException.class, () -> CreationPattern.from(Pattern.blank(4)));
    }

    @Test public void simulatedBoardNeedsAConnectionAndKeepsItsColourInRange() {
        SimulatedBoard board = new SimulatedBoard();
        CreationPattern creation = CreationPattern.from(Pattern.sample());
        // Preview throws before connect.
        assertThrows(IllegalArgumentException.class, () -> board.preview(creation));
        board.connect();
        board.preview(creation);
        board.stepColor(100);
        // Stepping by ±100 clamps to colourCount and 1.
        assertEquals(creation.colorCount, board.activeColor());
        board.stepColor(-100);
        assertEquals(1, board.activeColor());
    }

    @Test public void simulatedImportKeepsTheNewestTwentyUntilCleared() {
        SimulatedImportAdapter device = new SimulatedImportAdapter(0);
        CreationPattern creation = CreationPattern.from(Pattern.sample());
        DeviceProtocolAdapter.TransferObserver observer = new DeviceProtocolAdapter.TransferObserver() {
            @Override public void bytesTransferred(int completed, int total) { }
            @Override public void waitingForStorage() { }
        };
        // Twenty-one confirmed sends leave twenty stored names, and clearing empties the library.
        for (int i = 0; i < 21; i++) assertEquals(DeviceProtocolAdapter.Outcome.CONFIRMED, device.send(creation, observer).outcome);
        assertEquals(20, device.storedNamesForTest().size());
        assertEquals(DeviceProtocolAdapter.Outcome.CONFIRMED, device.clearCreationLibrary().outcome);
        assertEquals(0, device.storedNamesForTest().size());
    }

    @Test public void firmwareUpdateThatTimesOutNeedsRecovery() {
        // run(true) ends in RECOVERY_REQUIRED.
        assertEquals(MockOtaSession.Phase.RECOVERY_REQUIRED, MockOtaDemo.run(true).phase());
    }
}
