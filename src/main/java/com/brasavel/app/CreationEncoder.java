package com.brasavel.app;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/** 把点阵与调色板编码为创作图纸帧。 */
final class CreationEncoder {
    static final int BASIC_INFO = 0x10;
    static final int PALETTE = 0x11;
    static final int PIXELS = 0x12;
    static final int CHECKSUM = 0x13;
    static final int ACK = 0x14;

    static final int PALETTE_ENTRIES_PER_FRAME = 84;
    static final int PIXELS_PER_FRAME = 1016;
    private static final int SOURCE = 0x00;
    private static final int NAME_BYTES = 64;
    private static final int COLOR_CODE_BYTES = 8;
    private static final int PALETTE_ENTRY_BYTES =
            COLOR_CODE_BYTES + 2 + 2;
    private static final int BASIC_INFO_BYTES =
            NAME_BYTES + 5 + 2;
    enum ChecksumMode { EXCLUDE_SEQUENCE, INCLUDE_SEQUENCE }
    enum ColorCodes { ACTUAL_ONLY, LOCAL_SAMPLE_CODES }

    private CreationEncoder() { }

    static List<byte[]> frames(CreationPattern pattern, ChecksumMode mode) {
        return frames(pattern, mode, ColorCodes.ACTUAL_ONLY);
    }

    static List<byte[]> frames(CreationPattern pattern, ChecksumMode mode,
                               ColorCodes colorCodes) {
        Objects.requireNonNull(pattern);
        Objects.requireNonNull(mode);
        Objects.requireNonNull(colorCodes);
        byte[] cells = pattern.pixelIndices();
        validate(pattern, cells);
        byte[] info = basicInformation(pattern);
        List<byte[]> out = new ArrayList<>();
        out.add(SerialFrameCodec.encode(SOURCE, BASIC_INFO, info));
        long checksum = sumBytes(info) + sumBytes(cells);
        Set<String> codes = new HashSet<>();

        for (int offset = 0; offset < pattern.palette.size();
             offset += PALETTE_ENTRIES_PER_FRAME) {
            int count = Math.min(pattern.palette.size() - offset,
                    PALETTE_ENTRIES_PER_FRAME);
            ByteBuffer payload = littleEndian(count * PALETTE_ENTRY_BYTES);
            for (int i = 0; i < count; i++) {
                CreationPattern.Entry entry =
                        pattern.palette.get(offset + i);
                if (colorCodes == ColorCodes.ACTUAL_ONLY
                        && entry.actual == null)
                    throw new IllegalArgumentException(
                            "请先为图纸中的颜色匹配实际色号");
                if (colorCodes == ColorCodes.ACTUAL_ONLY
                        && !codes.add(entry.colorCode))
                    throw new IllegalArgumentException(
                            "发往灯板的实际色号重复，无法区分色卡来源");
                putColorCode(payload, entry.colorCode);
                payload.putShort((short) entry.rgb565);
                payload.putShort((short) entry.beadCount);
            }
            byte[] frame = payload.array();
            checksum += sumBytes(frame);
            out.add(SerialFrameCodec.encode(SOURCE, PALETTE, frame));
        }

        List<byte[]> pixelFrames = pixelFrames(cells);
        for (int i = 0; i < pixelFrames.size(); i++) {
            out.add(pixelFrames.get(i));
            if (mode == ChecksumMode.INCLUDE_SEQUENCE)
                checksum += i & 0xff;
        }
        out.add(SerialFrameCodec.encode(SOURCE, CHECKSUM,
                littleEndian(4).putInt((int) checksum).array()));
        return out;
    }

    static List<byte[]> pixelFrames(byte[] cells) {
        Objects.requireNonNull(cells);
        if (cells.length == 0 || cells.length > CreationPattern.CELL_COUNT)
            throw new IllegalArgumentException("创作点阵长度超出灯板范围");
        List<byte[]> out = new ArrayList<>();
        for (int offset = 0; offset < cells.length;
             offset += PIXELS_PER_FRAME) {
            int count = Math.min(cells.length - offset,
                    PIXELS_PER_FRAME);
            byte[] payload = new byte[count + 1];
            payload[0] = (byte) out.size();
            System.arraycopy(cells, offset, payload, 1, count);
            out.add(SerialFrameCodec.encode(SOURCE, PIXELS,
                    payload));
        }
        return out;
    }

    static int readAck(SerialFrameCodec.Frame frame) {
        if (frame == null || frame.source() != SOURCE
                || frame.id() != ACK)
            throw new IllegalArgumentException("创作应答的数据源或编号无效");
        byte[] payload = frame.payload();
        if (payload.length != 1)
            throw new IllegalArgumentException("创作应答应该有 1 字节状态");
        return payload[0] & 0xff;
    }

    private static byte[] basicInformation(CreationPattern pattern) {
        String name = pattern.name;
        if (name.isEmpty() || name.length() > 32 || name.indexOf('\u0000') >= 0
                || name.charAt(0) == '\ufeff')
            throw new IllegalArgumentException(
                    "灯板图纸名称需要 1 至 32 个 UTF-16 码元且不能含结束符或 BOM");
        ByteBuffer out = littleEndian(BASIC_INFO_BYTES);
        try {
            out.put(StandardCharsets.UTF_16LE.newEncoder()
                    .encode(CharBuffer.wrap(name)));
        } catch (CharacterCodingException invalid) {
            throw new IllegalArgumentException("灯板图纸名称含有无效的 Unicode 字符",
                    invalid);
        }
        ((Buffer) out).position(NAME_BYTES);
        out.put((byte) pattern.originX);
        out.put((byte) pattern.originY);
        out.put((byte) pattern.width);
        out.put((byte) pattern.height);
        out.put((byte) pattern.colorCount);
        out.putShort((short) pattern.totalBeadCount);
        return out.array();
    }

    private static void putColorCode(ByteBuffer out, String colorCode) {
        if (colorCode.isEmpty()
                || colorCode.length() > COLOR_CODE_BYTES)
            throw new IllegalArgumentException(
                    "发往灯板的实际色号须为 1 至 8 个 ASCII 字节");
        int end = out.position() + COLOR_CODE_BYTES;
        for (int i = 0; i < colorCode.length(); i++) {
            char value = colorCode.charAt(i);
            if (value < 0x20 || value > 0x7e)
                throw new IllegalArgumentException(
                        "发往灯板的实际色号须使用可见 ASCII 字符");
            out.put((byte) value);
        }
        ((Buffer) out).position(end);
    }

    private static void validate(CreationPattern pattern,
                                 byte[] cells) {
        if (pattern.width < 1 || pattern.width > CreationPattern.SIDE
                || pattern.height < 1 || pattern.height > CreationPattern.SIDE
                || pattern.originX < 0 || pattern.originY < 0
                || pattern.originX > CreationPattern.SIDE - pattern.width
                || pattern.originY > CreationPattern.SIDE - pattern.height
                || cells.length != pattern.width * pattern.height)
            throw new IllegalArgumentException("创作点阵尺寸或灯板起始位置不符合协议");
        int colors = pattern.colorCount;
        if (colors < 1 || colors > CreationPattern.DEFAULT_MAX_COLORS
                || pattern.palette.size() != colors)
            throw new IllegalArgumentException("发往灯板的调色板须有 1 至 99 种颜色");
        int[] counts = new int[colors + 1];
        for (byte cell : cells) {
            int index = cell & 0xff;
            if (index > colors)
                throw new IllegalArgumentException("创作点阵色号超出调色板");
            counts[index]++;
        }
        for (int i = 0; i < colors; i++) {
            CreationPattern.Entry entry = pattern.palette.get(i);
            if (entry.beadCount < 1
                    || entry.beadCount != counts[i + 1]
                    || entry.rgb565 < 0
                    || entry.rgb565 > 0xffff)
                throw new IllegalArgumentException("创作调色板颜色或豆数无效");
        }
        if (pattern.totalBeadCount != cells.length - counts[0])
            throw new IllegalArgumentException("创作总豆数与点阵不一致");
    }

    private static long sumBytes(byte[] value) {
        long sum = 0;
        for (byte b : value) sum += b & 0xff;
        return sum;
    }

    private static ByteBuffer littleEndian(int capacity) {
        return ByteBuffer.allocate(capacity)
                .order(ByteOrder.LITTLE_ENDIAN);
    }
}
