/*
 * Builds the command frames for volume, brightness, clearing stored creations and requesting the
 * firmware version, and checks the replies the device sends back. Every frame goes through
 * SerialFrameCodec.encode with a source byte and a command id. Settings use source 0x00, the
 * version request uses 0xFF, and the version report arrives on 0xF0. A reply is accepted only when
 * its source, id and payload shape all match. Echo checks rebuild the expected frame and compare
 * it whole, and out-of-range levels or malformed replies raise IllegalArgumentException.
 */
package com.brasavel.app;

import java.util.Arrays;

/** Codec for device settings, status and firmware version frames. */
final class DeviceSettingsCodec {
    static final int VOLUME = 0x01;
    static final int BRIGHTNESS = 0x02;
    static final int STATUS = 0x03;
    static final int CLEAR_CREATIONS = 0x40;
    static final int REQUEST_VERSION = 0x80;
    static final int VERSION = 0x81;

    private static final int BUSINESS_SOURCE = 0x00;
    private static final int VERSION_REPORT_SOURCE = 0xF0;
    private static final int VERSION_REQUEST_SOURCE = 0xFF;

    private DeviceSettingsCodec() {}

    /**
     * Volume accepts 0 to 7 inclusive and travels as a one-byte payload; level 8 throws before
     * anything is encoded.
     */
    static byte[] volume(int level) {
        requireRange(level, 0, 7, "音量");
        return SerialFrameCodec.encode(BUSINESS_SOURCE, VOLUME,
                new byte[] {(byte) level});
    }

    /**
     * Brightness starts at 1, so level 0 is rejected here even though it is valid for volume.
     */
    static byte[] brightness(int level) {
        requireRange(level, 1, 7, "亮度");
        return SerialFrameCodec.encode(BUSINESS_SOURCE, BRIGHTNESS,
                new byte[] {(byte) level});
    }

    static byte[] clearCreations() {
        return SerialFrameCodec.encode(BUSINESS_SOURCE, CLEAR_CREATIONS, new byte[0]);
    }

    static byte[] requestVersion() {
        return SerialFrameCodec.encode(VERSION_REQUEST_SOURCE, REQUEST_VERSION,
                new byte[0]);
    }

    /**
     * Returns true only when the reply is a business-source echo of a volume, brightness or clear
     * command whose payload passes the same range rules as the encoders. A volume reply carrying
     * 9, or a reply with any other id, returns false before the frames are compared.
     */
    static boolean matchesEcho(byte[] command, SerialFrameCodec.Frame reply) {
        if (reply == null || reply.source() != BUSINESS_SOURCE) return false;
        byte[] payload = reply.payload();
        switch (reply.id()) {
            case VOLUME:
                if (payload.length != 1 || (payload[0] & 0xFF) > 7) return false;
                break;
            case BRIGHTNESS:
                if (payload.length != 1 || payload[0] < 1 || payload[0] > 7) return false;
                break;
            case CLEAR_CREATIONS:
                if (payload.length != 0) return false;
                break;
            default:
                return false;
        }
        // Re-encoding the reply's id and payload and comparing the result with the whole sent
        // frame means the echo must agree with the command in id and in every payload byte.
        return Arrays.equals(command,
                SerialFrameCodec.encode(BUSINESS_SOURCE, reply.id(), payload));
    }

    /**
     * Only a 0xF0/0x81 frame is accepted, and its payload is returned as the version bytes with no
     * further length or content check.
     */
    static byte[] readVersion(SerialFrameCodec.Frame reply) {
        if (reply == null || reply.source() != VERSION_REPORT_SOURCE
                || reply.id() != VERSION) {
            throw new IllegalArgumentException("固件版本响应的数据源或编号无效");
        }
        return reply.payload();
    }

    /** Device state must be read from 0x00/0x03, not inferred from the 0xF0/0x81 firmware reply. */
    static CandidateStatus readCandidateStatus(SerialFrameCodec.Frame reply) {
        if (reply == null || reply.source() != BUSINESS_SOURCE || reply.id() != STATUS) {
            throw new IllegalArgumentException("设备状态响应的数据源或编号无效");
        }
        // The four payload bytes are volume, brightness, battery step and charging flag, each read
        // unsigned and range-checked; a payload of 03 05 02 01 yields volume 3, brightness 5,
        // battery 2 and charging true.
        byte[] payload = reply.payload();
        if (payload.length != 4) throw new IllegalArgumentException("候选设备状态必须为 4 字节");
        requireRange(payload[0] & 0xFF, 0, 7, "音量");
        requireRange(payload[1] & 0xFF, 1, 7, "亮度");
        requireRange(payload[2] & 0xFF, 0, 5, "电量档位");
        requireRange(payload[3] & 0xFF, 0, 1, "充电状态");
        // After the range checks all three levels are non-negative, so passing the signed bytes
        // keeps their values; charging is true only for the byte 1.
        return new CandidateStatus(payload[0], payload[1], payload[2],
                payload[3] == 1);
    }

    /**
     * The limits are inclusive, and the message appends the field name to a fixed suffix.
     */
    private static void requireRange(int value, int minimum, int maximum,
            String fieldName) {
        if (value < minimum || value > maximum) {
            throw new IllegalArgumentException(fieldName + "档位超出协议范围");
        }
    }

    /**
     * Immutable snapshot of one status reply, compared and hashed by all four fields.
     */
    static final class CandidateStatus {
        private final int volumeLevel;
        private final int brightnessLevel;
        private final int batteryLevel;
        private final boolean charging;

        CandidateStatus(int volumeLevel, int brightnessLevel, int batteryLevel,
                boolean charging) {
            this.volumeLevel = volumeLevel;
            this.brightnessLevel = brightnessLevel;
            this.batteryLevel = batteryLevel;
            this.charging = charging;
        }

        public int volumeLevel() { return volumeLevel; }
        public int brightnessLevel() { return brightnessLevel; }
        public int batteryLevel() { return batteryLevel; }
        public boolean charging() { return charging; }

        @Override
        public final boolean equals(Object o) {
            if (!(o instanceof CandidateStatus)) return false;
            CandidateStatus other = (CandidateStatus) o;
            return charging == other.charging && volumeLevel == other.volumeLevel
                    && brightnessLevel == other.brightnessLevel && batteryLevel == other.batteryLevel;
        }

        @Override
        public final int hashCode() {
            return CandidateStatusHashing.combineHash(charging, volumeLevel, brightnessLevel, batteryLevel);
        }

        @Override
        public final String toString() {
            return "CandidateStatus[volumeLevel=" + volumeLevel + ", brightnessLevel=" + brightnessLevel
                    + ", batteryLevel=" + batteryLevel + ", charging=" + charging + "]";
        }
    }
}
