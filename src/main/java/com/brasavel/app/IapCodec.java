/*
 * Builds and recognises frames for the in-application firmware update. Enter, ready,
 * acknowledgement and version frames go through SerialFrameCodec. Reset, file-start and data
 * packets use a layout built here: 0xAA 0x55, a command byte, the total frame length, the body,
 * and a final byte holding the low eight bits of the sum of all earlier bytes.
 */
package com.brasavel.app;

import java.util.Arrays;

/** Frames for the IAP firmware update. */
final class IapCodec {
    static final int CHUNK_BYTES = 128;
    private static final byte[] EMPTY = new byte[0];

    private IapCodec() {
    }

    static byte[] enter() {
        return SerialFrameCodec.encode(0xFF, 0xFE, EMPTY);
    }

    static boolean isReady(byte[] frame) {
        return Arrays.equals(frame, SerialFrameCodec.encode(0xFF, 0xFD, EMPTY));
    }

    static boolean isDataAck(byte[] frame) {
        return Arrays.equals(frame, SerialFrameCodec.encode(0xFF, 0xFC, EMPTY));
    }

    /**
     * Treats everything between the first six bytes and the last byte as the payload and
     * re-encodes it as a 0xF0 version frame. The payload is returned only if that frame equals the
     * input exactly; anything else, including input over 1024 bytes, yields null.
     */
    static byte[] versionPayload(byte[] frame) {
        if (frame == null || frame.length <= SerialFrameCodec.MIN_FRAME_SIZE
                || frame.length > SerialFrameCodec.MAX_FRAME_SIZE) {
            return null;
        }
        byte[] payload = Arrays.copyOfRange(frame, 6, frame.length - 1);
        byte[] expected = SerialFrameCodec.encode(0xF0, DeviceSettingsCodec.VERSION, payload);
        return Arrays.equals(frame, expected) ? payload : null;
    }

    static byte[] reset() {
        // The six-byte reset frame is AA 55 00 06 00 05: 0xAA plus 0x55 plus 0x06 is 0x105, whose
        // low byte is 0x05.
        return finish(frame(0x00, 6));
    }

    static byte[] startFile(int code, long totalBytes) {
        if (code < 0 || code > 4 || totalBytes < 1 || totalBytes > 0xFFFFFFFFL) {
            throw new IllegalArgumentException("IAP 文件代号或大小无效");
        }
        // Byte 5 is fixed at 0x80, bytes 6 to 9 hold the size least significant byte first (0x1234
        // becomes 34 12 00 00), and byte 10 holds the file code.
        byte[] data = frame(0x01, 12);
        data[5] = (byte) 0x80;
        for (int index = 0; index < 4; index++) {
            data[6 + index] = (byte) (totalBytes >>> (8 * index));
        }
        data[10] = (byte) code;
        return finish(data);
    }

    static byte[] data(int sequence, byte[] chunk, int offset, int length) {
        if (chunk == null || sequence < 0 || sequence > 0xFF || length < 1
                || length > CHUNK_BYTES || offset < 0 || offset > chunk.length - length) {
            throw new IllegalArgumentException("IAP 数据包序号或长度无效");
        }
        // The length byte is 6 plus the chunk size, at most 134, with the sequence number in byte
        // 4.
        byte[] data = frame(0x02, 6 + length);
        data[4] = (byte) sequence;
        System.arraycopy(chunk, offset, data, 5, length);
        return finish(data);
    }

    private static byte[] frame(int command, int length) {
        byte[] data = new byte[length];
        data[0] = (byte) 0xAA;
        data[1] = 0x55;
        data[2] = (byte) command;
        data[3] = (byte) length;
        return data;
    }

    private static byte[] finish(byte[] data) {
        int sum = 0;
        for (int index = 0; index < data.length - 1; index++) {
            sum += data[index] & 0xFF;
        }
        data[data.length - 1] = (byte) sum;
        return data;
    }
}
