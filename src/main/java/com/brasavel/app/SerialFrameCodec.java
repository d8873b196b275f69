/*
 * Encodes and parses serial frames made of two marker bytes, a 16-bit little-endian total length,
 * a source byte, an id byte, the payload, and a one-byte additive check. encode validates its
 * arguments and builds a frame whose length field covers the whole frame. Parser collects bytes in
 * a fixed buffer and scans for a marker pair, a plausible length and a matching check byte.
 * Whenever one of these tests fails, it skips just one byte and searches again, so a real frame
 * that starts inside rejected data can still be found.
 */
package com.brasavel.app;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

/** Binary serial frame: A5 5A LEN_L LEN_H SOURCE ID PAYLOAD CHECK. */
final class SerialFrameCodec {
    static final int MAX_FRAME_SIZE = 1024;
    static final int MIN_FRAME_SIZE = 7;
    /**
     * The seven fixed bytes are the two markers, two length bytes, source, id and the check byte,
     * leaving at most 1017 payload bytes.
     */
    static final int MAX_PAYLOAD_SIZE = MAX_FRAME_SIZE - MIN_FRAME_SIZE;
    private static final int MARKER_FIRST = 0xA5;
    private static final int MARKER_SECOND = 0x5A;
    private static final int PAYLOAD_OFFSET = 6;

    private SerialFrameCodec() {}

    static byte[] encode(int source, int id, byte[] payload) {
        Objects.requireNonNull(payload);
        if (source < 0 || source > 0xFF || id < 0 || id > 0xFF || payload.length > MAX_PAYLOAD_SIZE) {
            throw new IllegalArgumentException("串口帧的数据源、编号或长度无效");
        }
        // The length counts the whole frame: an empty payload gives 7, and a 10-byte payload gives
        // 17, stored as 0x11 then 0x00.
        int length = payload.length + MIN_FRAME_SIZE;
        byte[] frame = new byte[length];
        frame[0] = (byte) MARKER_FIRST;
        frame[1] = (byte) MARKER_SECOND;
        frame[2] = (byte) length;
        frame[3] = (byte) (length >>> 8);
        frame[4] = (byte) source;
        frame[5] = (byte) id;
        System.arraycopy(payload, 0, frame, PAYLOAD_OFFSET, payload.length);
        // The check byte is the sum of every preceding byte, including the markers and the length,
        // kept modulo 256.
        frame[length - 1] = checksum(frame, 0, length - 1);
        return frame;
    }

    private static byte checksum(byte[] bytes, int start, int endExclusive) {
        int sum = 0;
        for (int i = start; i < endExclusive; i++) sum += bytes[i] & 0xFF;
        // Only the low eight bits are kept: a sum of 0x1F3 gives the check byte 0xF3.
        return (byte) sum;
    }

    static final class Frame {
        private final int source;
        private final int id;
        private final byte[] payload;

        private Frame(int source, int id, byte[] payload) {
            this.source = source;
            this.id = id;
            this.payload = payload;
        }

        int source() { return source; }
        int id() { return id; }
        byte[] payload() { return payload.clone(); }
    }

    /** Keeps at most one maximum-size frame of bytes and skips corrupt data one byte at a time. */
    static final class Parser {
        /**
         * Bytes from first up to end are unconsumed. Bytes before first have already been parsed
         * or skipped.
         */
        private final byte[] buffer = new byte[MAX_FRAME_SIZE];
        private int first;
        private int end;

        /**
         * Bytes are added and parsed one at a time, so the frames come back in the order they
         * complete, and any partial frame stays buffered for the next chunk.
         */
        synchronized List<Frame> feed(byte[] chunk) {
            Objects.requireNonNull(chunk);
            List<Frame> frames = new ArrayList<>();
            for (byte received : chunk) {
                // drain never waits on more than 1024 unconsumed bytes, because any candidate of
                // that size is either extracted or skipped. So when the buffer is full, first is
                // above zero and this shift frees room.
                if (end == buffer.length) compactFromFirstMarker();
                buffer[end++] = received;
                drain(frames);
            }
            return frames;
        }

        private void compactFromFirstMarker() {
            int length = end - first;
            System.arraycopy(buffer, first, buffer, 0, length);
            first = 0;
            end = length;
        }

        private void drain(List<Frame> frames) {
            while (first < end) {
                if ((buffer[first] & 0xFF) != MARKER_FIRST) {
                    first++;
                    continue;
                }
                // An incomplete header keeps the bytes buffered until more data arrives.
                if (end - first < 2) return;
                if ((buffer[first + 1] & 0xFF) != MARKER_SECOND) {
                    first++;
                    continue;
                }
                if (end - first < 4) return;
                int length = (buffer[first + 2] & 0xFF) | ((buffer[first + 3] & 0xFF) << 8);
                // An out-of-range length means this marker pair is not a real frame start.
                if (length < MIN_FRAME_SIZE || length > MAX_FRAME_SIZE) {
                    first++;
                    continue;
                }
                if (end - first < length) return;
                int checkOffset = first + length - 1;
                // On a check mismatch only the first marker byte is dropped, so a valid frame that
                // begins inside this span can still be parsed.
                if (checksum(buffer, first, checkOffset) != buffer[checkOffset]) {
                    first++;
                    continue;
                }
                frames.add(new Frame(buffer[first + 4] & 0xFF, buffer[first + 5] & 0xFF,
                        Arrays.copyOfRange(buffer, first + PAYLOAD_OFFSET, checkOffset)));
                first += length;
            }
            // When everything has been consumed, both indexes return to zero, so the next bytes
            // are written from the start of the buffer.
            if (first == end) reset();
        }

        synchronized void reset() {
            first = 0;
            end = 0;
        }

        synchronized int bufferedBytes() { return end - first; }
    }
}
