/*
 * Builds the byte frames for Ambient commands: animation and still-image headers, animation
 * frame-description packets, image data chunks, image checksums and a subtitle frame. Every
 * builder checks that each field fits its unsigned width, writes a little-endian body and hands it
 * with a command number to SerialFrameCodec.encode. Multi-packet builders number their packets
 * with a one-byte sequence that starts at the caller's value and wraps from 255 to 0, and they
 * return unmodifiable lists in send order. Subtitle text is checked to be one line of complete,
 * non-blank characters within the byte limit.
 */
package com.brasavel.app;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Frame and payload builders for Ambient commands. */
final class AmbientCodec {
    /**
     * Subtitle size is counted in UTF-16 code units times two, so 1016 bytes allows at most 508
     * code units.
     */
    static final int MAX_SUBTITLE_BYTES = 1016;
    /**
     * Each image data frame carries one sequence byte plus at most this many data bytes, so its
     * body is at most 1017 bytes.
     */
    private static final int MAX_IMAGE_DATA_BYTES = 1016;
    /**
     * One four-byte offset plus five two-byte fields, matching what FrameDescription.writeTo puts.
     */
    private static final int FRAME_DESCRIPTION_BYTES = 14;
    /**
     * 72 descriptions of 14 bytes make 1008 bytes, plus the sequence byte a body of 1009.
     */
    private static final int FRAMES_PER_DESCRIPTION_PACKET = 72;
    private static final int SOURCE = 0;
    private AmbientCodec() {}

    enum ImageKind {
        ANIMATION(0x17, 0x18),
        STILL(0x1B, 0x1C);
        final int dataCommand;
        final int checksumCommand;
        ImageKind(int dataCommand, int checksumCommand) {
            this.dataCommand = dataCommand;
            this.checksumCommand = checksumCommand;
        }
    }

/**
 * The compact constructor rejects any field outside its unsigned width, so the narrowing casts in
 * writeTo never lose bits.
 */
record FrameDescription(long dataOffset, int x, int y, int width, int height, int repetitions) {
        FrameDescription { checkUnsigned(dataOffset, 32); checkUnsigned(x, 16); checkUnsigned(y, 16); checkUnsigned(width, 16); checkUnsigned(height, 16); checkUnsigned(repetitions, 16); }
        private void writeTo(ByteBuffer payload) {
            payload.putInt((int) dataOffset); payload.putShort((short) x); payload.putShort((short) y);
            payload.putShort((short) width); payload.putShort((short) height); payload.putShort((short) repetitions);
        }
    }

    static byte[] animationHeader(int frameCount, long totalBytes) {
        checkUnsigned(frameCount, 16); checkUnsigned(totalBytes, 32);
        ByteBuffer body = payload(6).putShort((short) frameCount).putInt((int) totalBytes);
        return frame(0x15, body);
    }

    /**
     * Splits the descriptions into packets of up to 72; for example 150 descriptions give packets
     * of 72, 72 and 6 with sequences first, first+1 and first+2.
     */
    static List<byte[]> animationDescriptions(List<FrameDescription> descriptions, int firstSequence) {
        if (descriptions.isEmpty()) throw new IllegalArgumentException("动画无帧描述");
        checkUnsigned(descriptions.size(), 16); checkUnsigned(firstSequence, 8);
        List<byte[]> packets = new ArrayList<>();
        int sequence = firstSequence;
        for (int offset = 0; offset < descriptions.size(); offset += FRAMES_PER_DESCRIPTION_PACKET) {
            int count = Math.min(descriptions.size() - offset, FRAMES_PER_DESCRIPTION_PACKET);
            ByteBuffer body = payload(1 + count * FRAME_DESCRIPTION_BYTES).put((byte) sequence);
            for (int index = offset; index < offset + count; index++) descriptions.get(index).writeTo(body);
            packets.add(frame(0x16, body));
            // Masking wraps the sequence, so a first sequence of 255 numbers the second packet 0.
            sequence = (sequence + 1) & 0xFF;
        }
        return Collections.unmodifiableList(packets);
    }

    static byte[] stillHeader(int x, int y, int width, int height, long totalBytes) {
        checkUnsigned(x, 16); checkUnsigned(y, 16); checkUnsigned(width, 16); checkUnsigned(height, 16); checkUnsigned(totalBytes, 32);
        ByteBuffer body = payload(12).putShort((short) x).putShort((short) y).putShort((short) width).putShort((short) height).putInt((int) totalBytes);
        return frame(0x1A, body);
    }

    /**
     * Splits the data into chunks of up to 1016 bytes, each prefixed by its sequence byte; for
     * example 2500 bytes give chunks of 1016, 1016 and 468.
     */
    static List<byte[]> imageData(ImageKind kind, byte[] data, int firstSequence) {
        if (data.length == 0) throw new IllegalArgumentException("图像数据为空");
        checkUnsigned(firstSequence, 8);
        List<byte[]> frames = new ArrayList<>();
        int sequence = firstSequence;
        for (int offset = 0; offset < data.length; offset += MAX_IMAGE_DATA_BYTES) {
            int count = Math.min(data.length - offset, MAX_IMAGE_DATA_BYTES);
            ByteBuffer body = payload(count + 1).put((byte) sequence).put(data, offset, count);
            frames.add(frame(kind.dataCommand, body));
            sequence = (sequence + 1) & 0xFF;
        }
        return Collections.unmodifiableList(frames);
    }

    /**
     * The sum is taken as given and only range-checked; it is written as four little-endian bytes.
     */
    static byte[] imageChecksum(ImageKind kind, long sum32) {
        checkUnsigned(sum32, 32);
        return frame(kind.checksumCommand, payload(4).putInt((int) sum32));
    }

    /**
     * The result equals the length of the UTF-16LE encoding used by subtitleForMock, since that
     * charset writes two bytes per code unit.
     */
    static long subtitleByteLength(CharSequence text) { return (long) text.length() * Character.BYTES; }

    /**
     * Throws on the first rule broken: too long, a lone surrogate, a control or line/paragraph
     * separator, or no non-whitespace character; empty text fails the last rule.
     */
    static void validateSubtitle(CharSequence text) {
        if (subtitleByteLength(text) > MAX_SUBTITLE_BYTES) throw new IllegalArgumentException("字幕编码超过 1016 字节");
        boolean hasVisible = false;
        for (int index = 0; index < text.length(); index++) {
            char unit = text.charAt(index);
            int code = unit;
            if (Character.isHighSurrogate(unit)) {
                if (index + 1 >= text.length()
                        || !Character.isLowSurrogate(text.charAt(index + 1))) {
                    throw new IllegalArgumentException("字幕含有不完整的字符");
                }
                // The pre-increment consumes the low surrogate, so the loop does not see it again
                // as a lone surrogate.
                code = Character.toCodePoint(unit, text.charAt(++index));
            } else if (Character.isLowSurrogate(unit)) {
                throw new IllegalArgumentException("字幕含有不完整的字符");
            }
            // ISO controls include newline, carriage return and tab, so any of them, like the two
            // separators, rejects the text as more than one line.
            if (Character.isISOControl(code)
                    || code == 0x2028 || code == 0x2029) {
                throw new IllegalArgumentException("请输入一行字幕");
            }
            if (!Character.isWhitespace(code)) hasVisible = true;
        }
        if (!hasVisible) throw new IllegalArgumentException("请输入字幕内容");
    }

    /** Builds a subtitle frame with a raw UTF-16LE payload for mock use. */
    static byte[] subtitleForMock(String text) {
        validateSubtitle(text);
        return SerialFrameCodec.encode(SOURCE, 30, text.getBytes(StandardCharsets.UTF_16LE));
    }

    /**
     * With 16 bits this allows 0 through 65535; negatives fail too, so an int cast from a large
     * long is caught.
     */
    private static void checkUnsigned(long value, int bits) {
        if (value < 0 || value >= 1L << bits) throw new IllegalArgumentException("字段超出无符号整数范围");
    }

    /**
     * The buffer is sized exactly for its body, because frame sends the whole backing array
     * whether or not every byte was written.
     */
    private static ByteBuffer payload(int length) {
        return ByteBuffer.allocate(length).order(ByteOrder.LITTLE_ENDIAN);
    }

    private static byte[] frame(int command, ByteBuffer payload) {
        return SerialFrameCodec.encode(SOURCE, command, payload.array());
    }
}
