/*
 * Runs a complete mock firmware update without hardware by polling MockOtaSession for commands and
 * answering each one with a canned response until no command is left. The firmware is two built-in
 * sample byte strings, checked against their fixed digests before the session starts. If the flag
 * is set, the session is made to time out instead of acknowledging data for the SECOND_CODE file.
 * After a successful transfer, the reboot and version check are confirmed at once, and the final
 * progress is returned.
 */
package com.brasavel.app;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/** Runs the mock firmware update against built-in sample files. */
final class MockOtaDemo {
    private static final String DEMO_VERSION = "demo-1";
    private static final int FIRST_CODE = 4;
    private static final int SECOND_CODE = 1;

    private MockOtaDemo() {}

    /**
     * The loop ends when pollCommand returns null, which happens after the last data
     * acknowledgement or after any recovery, so the returned progress is either past the transfer
     * or in RECOVERY_REQUIRED.
     */
    static MockOtaSession.Progress run(boolean timeoutAfterFirstPacket) {
        byte[] payload = DEMO_VERSION.getBytes(StandardCharsets.UTF_8);
        MockOtaSession session = new MockOtaSession(verifiedSamples(),
                (target, actual) -> DEMO_VERSION.equals(target) && Arrays.equals(payload, actual));
        // These empty-payload frames are reused for every RESET and DATA response; the session
        // decides whether they count as valid replies.
        byte[] ready = SerialFrameCodec.encode(0xFF, 0xFD, new byte[0]);
        byte[] ack = SerialFrameCodec.encode(0xFF, 0xFC, new byte[0]);
        MockOtaSession.Command command;
        while ((command = session.pollCommand()) != null) {
            switch (command.kind) {
                case ENTER:
                    session.enterWritten(command);
                    break;
                case RESET:
                    session.receiveReady(command, ready);
                    break;
                case OPEN_FILE:
                    session.mockFileOpened(command, true);
                    break;
                case DATA:
                    // With the flag set, the first DATA command for code 1 calls timeout, which
                    // clears the pending command, so the next poll returns null and the loop stops
                    // in recovery.
                    if (timeoutAfterFirstPacket && command.fileCode == SECOND_CODE) {
                        session.timeout();
                    } else {
                        session.receiveDataAck(command, ack);
                    }
                    break;
            }
        }
        // This demo confirms the reboot immediately.
        if (session.progress().phase() == MockOtaSession.Phase.WAITING_REBOOT) {
            // Passing true reports a complete file set, which moves the session to
            // CHECKING_VERSION so the version frame below can be checked.
            session.mockReboot(true);
            session.confirmVersion(SerialFrameCodec.encode(0xF0, DeviceSettingsCodec.VERSION, payload));
        }
        return session.progress();
    }

    /**
     * Builds a manifest whose declared sizes come from the sample strings themselves, then
     * verifies it with a verifier that accepts only this manifest instance and supplies sample
     * bytes by part code.
     */
    private static FirmwareManifest.Verified verifiedSamples() {
        byte[] first = "BeadFun OTA demo sample A".getBytes(StandardCharsets.UTF_8);
        byte[] second = "BeadFun OTA demo sample B".getBytes(StandardCharsets.UTF_8);
        FirmwareManifest manifest = new FirmwareManifest(DEMO_VERSION, Arrays.asList(
                new FirmwareManifest.Part(FIRST_CODE, "demo-sample-a", first.length,
                        "7a454fbe1d17385cd7d0bb26d0d13489f863e216d94d1625ba5983dce982e9fa"),
                new FirmwareManifest.Part(SECOND_CODE, "demo-sample-b", second.length,
                        "cc6d9cef418ae45b03d08002e92a0cab3dd301068bb436ab315229e2f9f79549")));
        try {
            return manifest.verify(new FirmwareManifest.Verifier() {
                @Override public boolean acceptsManifest(FirmwareManifest candidate) { return candidate == manifest; }
                @Override public byte[] verifiedBytes(FirmwareManifest.Part part) {
                    // Any code other than FIRST_CODE receives the second sample.
                    return part.code() == FIRST_CODE ? first : second;
                }
            });
        } catch (IOException invalidSamples) {
            // A verification failure on the fixed samples is rethrown unchecked, so run callers do
            // not have to handle IOException.
            throw new IllegalStateException("内置升级模拟数据校验失败", invalidSamples);
        }
    }
}
