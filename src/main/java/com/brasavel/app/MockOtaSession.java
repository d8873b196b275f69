/*
 * Simulates the firmware update as a state machine that holds at most one pending command. Each
 * command is handed out once by pollCommand, and the only response accepted is one for that same
 * polled command of the expected kind. The sequence is ENTER, RESET, then an OPEN_FILE and packets
 * of up to 128 bytes for each manifest file, then WAITING_REBOOT, mockReboot, and confirmVersion,
 * which reaches COMPLETE. Any invalid frame, rejection, out-of-order call, timeout or disconnect
 * records a reason and enters RECOVERY_REQUIRED. That state and COMPLETE are both terminal, and
 * once either is reached every later call is ignored.
 */
package com.brasavel.app;

import java.util.List;
import java.util.Objects;

/**
 * A state machine for simulating the firmware update without hardware. The caller polls one command at a
 * time and feeds back only its matching response.
 */
final class MockOtaSession {
    /**
     * A verifier that throws is treated the same as one that returns false.
     */
    interface VersionVerifier { boolean matches(String targetVersion, byte[] versionPayload); }

    enum Phase { ENTERING, WAITING_READY, OPENING_FILE, WAITING_PACKET_ACK, WAITING_REBOOT, CHECKING_VERSION, COMPLETE,
        RECOVERY_REQUIRED }
    enum Kind { ENTER, RESET, OPEN_FILE, DATA }

    /**
     * Responses are matched to commands by object identity. bytes returns a copy, so callers
     * cannot change the stored bytes.
     */
    static final class Command {
        final Kind kind;
        final int fileCode;
        final int sequence;
        private final byte[] data;
        private Command(Kind kind, int fileCode, int sequence, byte[] data) {
            this.kind = kind; this.fileCode = fileCode; this.sequence = sequence; this.data = data;
        }
        byte[] bytes() { return data.clone(); }
    }

    /**
     * acknowledgedFiles is the index of the current file, which equals the number of files whose
     * every packet has been acknowledged.
     */
    record Progress(Phase phase, int currentFileCode, int acknowledgedFiles, int totalFiles,
                    long acknowledgedBytes, long totalBytes, String detail) {}

    private final FirmwareManifest.Verified firmware;
    private final VersionVerifier versionVerifier;
    private final List<FirmwareManifest.Part> files;
    private final long totalBytes;
    private Phase phase = Phase.ENTERING;
    /**
     * The session starts with an unpolled ENTER command, so the first pollCommand returns it.
     */
    private Command pending = new Command(Kind.ENTER, -1, -1, IapCodec.enter());
    /**
     * False until the pending command is handed out; a response that arrives before the poll is
     * treated as a mismatch.
     */
    private boolean polled;
    private String detail = "";
    private int fileIndex;
    private byte[] file;
    /**
     * offset is the count of acknowledged bytes in the current file. packetBytes is the size of
     * the packet still awaiting its acknowledgement.
     */
    private int offset;
    private int sequence;
    private int packetBytes;
    private long acknowledgedBytes;

    MockOtaSession(FirmwareManifest.Verified firmware, VersionVerifier versionVerifier) {
        this.firmware = Objects.requireNonNull(firmware);
        this.versionVerifier = Objects.requireNonNull(versionVerifier);
        if (!firmware.hasCompleteIntegrity()) throw new IllegalArgumentException("模拟升级需要目标版本和所有固件文件的校验信息");
        files = firmware.files();
        long size = 0;
        // The total uses the declared sizes from the manifest, not the lengths of the loaded byte
        // arrays.
        for (FirmwareManifest.Part part : files) size += part.expectedBytes();
        totalBytes = size;
    }

    Progress progress() {
        // Reports -1 when no file is open: before the first OPEN_FILE, after the last file, or
        // after recovery has cleared file.
        int currentCode = file == null || fileIndex >= files.size() ? -1 : files.get(fileIndex).code();
        return new Progress(phase, currentCode, fileIndex, files.size(), acknowledgedBytes, totalBytes, detail);
    }

    Command pollCommand() {
        if (pending != null && !polled) {
            polled = true;
            return pending;
        }
        return null;
    }

    void enterWritten(Command command) {
        if (!expects(command, Kind.ENTER)) return;
        phase = Phase.WAITING_READY;
        queue(new Command(Kind.RESET, -1, -1, IapCodec.reset()));
    }

    void receiveReady(Command command, byte[] frame) {
        if (!expects(command, Kind.RESET)) return;
        if (!IapCodec.isReady(frame)) { recover("升级就绪应答无效"); return; }
        openFile();
    }

    void mockFileOpened(Command command, boolean accepted) {
        if (!expects(command, Kind.OPEN_FILE)) return;
        if (!accepted) { recover("模拟设备拒绝打开固件文件"); return; }
        queueData();
    }

    void receiveDataAck(Command command, byte[] frame) {
        if (!expects(command, Kind.DATA)) return;
        if (!IapCodec.isDataAck(frame)) { recover("升级数据应答无效"); return; }
        // Offsets advance only when an acknowledgement arrives. For a 300-byte file, acknowledged
        // packets of 128, 128 and 44 bytes bring offset to 300, and the session then moves to the
        // next file.
        offset += packetBytes;
        acknowledgedBytes += packetBytes;
        // The packet sequence is eight bits wide and wraps from 255 to 0. It restarts at 0 for
        // each file.
        sequence = (sequence + 1) & 0xFF;
        if (offset < file.length) { queueData(); return; }
        fileIndex++;
        if (fileIndex < files.size()) { openFile(); return; }
        file = null;
        // Clearing pending makes pollCommand return null, which ends the caller's polling loop
        // while the session waits for the reboot.
        pending = null;
        phase = Phase.WAITING_REBOOT;
    }

    void mockReboot(boolean completeFileSet) {
        if (terminal()) return;
        // A reboot reported in any other phase, or without a complete file set, counts as a
        // failure instead of being ignored.
        if (phase != Phase.WAITING_REBOOT || !completeFileSet) {
            recover("重启前无法确认完整固件文件集");
            return;
        }
        phase = Phase.CHECKING_VERSION;
    }

    void confirmVersion(byte[] frame) {
        if (terminal()) return;
        if (phase != Phase.CHECKING_VERSION) { recover("未确认重启，无法完成版本核验"); return; }
        byte[] actual = IapCodec.versionPayload(frame);
        try {
            // A frame with no usable version payload, a mismatch and a verifier exception all lead
            // to the recovery below.
            if (actual != null && versionVerifier.matches(firmware.targetVersion(), actual)) {
                phase = Phase.COMPLETE;
                return;
            }
        } catch (RuntimeException ignored) {
            // A failing verifier is handled as a version mismatch.
        }
        recover("重启后的版本无法与目标版本匹配");
    }

    void timeout() { if (!terminal()) recover("等待升级应答超时"); }
    void disconnected() { if (!terminal()) recover("升级连接已断开"); }

    private boolean terminal() {
        return phase == Phase.COMPLETE || phase == Phase.RECOVERY_REQUIRED;
    }

    private boolean expects(Command command, Kind kind) {
        if (terminal()) return false;
        // A null, stale, unpolled or wrong-kind command puts the whole session into recovery, not
        // only rejects the single response.
        if (command == null || command != pending || !polled || command.kind != kind) {
            recover("收到迟到、重复或不匹配的升级应答");
            return false;
        }
        return true;
    }

    private void openFile() {
        FirmwareManifest.Part part = files.get(fileIndex);
        file = firmware.bytes(part.code());
        offset = 0;
        // Each file starts at offset 0 and sequence 0, before its OPEN_FILE command is queued.
        sequence = 0;
        phase = Phase.OPENING_FILE;
        queue(new Command(Kind.OPEN_FILE, part.code(), -1, IapCodec.startFile(part.code(), file.length)));
    }

    private void queueData() {
        // Data is sent in packets of at most 128 bytes.
        packetBytes = Math.min(IapCodec.CHUNK_BYTES, file.length - offset);
        phase = Phase.WAITING_PACKET_ACK;
        queue(new Command(Kind.DATA, files.get(fileIndex).code(), sequence,
                IapCodec.data(sequence, file, offset, packetBytes)));
    }

    /**
     * Replacing the pending command resets polled, so the new command is handed out exactly once.
     */
    private void queue(Command command) { pending = command; polled = false; }

    private void recover(String reason) {
        // Dropping pending and file stops further polling and makes progress report no current
        // file.
        detail = reason; pending = null; file = null; phase = Phase.RECOVERY_REQUIRED;
    }
}
