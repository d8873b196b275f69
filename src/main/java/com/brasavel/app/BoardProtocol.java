/*
 * Turns a Pattern into a compact checksummed binary record for a board and back. The record has a
 * fixed 26-byte header (magic, version, two UUID halves, width, height, name length, color count),
 * then the UTF-8 name, three RGB bytes per palette color, one byte per cell, and a trailing
 * CRC-32C over everything before it. encode and decode share payloadSize, so both enforce the same
 * bounds and the exact-length rule, and decode rejects every bad input with an IOException.
 */
package com.brasavel.app;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

public final class BoardProtocol {
    /**
     * Width and height each fit the single unsigned byte they are stored in.
     */
    public static final int BOARD_SIZE = 104;
    public static final int MAX_PATTERN_BYTES = 16_384;
    /**
     * The color count is stored in one byte, so 255 is the largest value it can hold.
     */
    public static final int MAX_COLORS = 255;

    private static final int MAGIC = 0x4d514450;
    private static final int VERSION = 1;
    private static final int HEADER_BYTES = 26;
    private static final int RGB_BYTES = 3;
    private static final int CHECKSUM_BYTES = 4;

    private BoardProtocol() {}

    public static byte[] encode(Pattern pattern) throws IOException {
        byte[] nameBytes = pattern.name.getBytes(StandardCharsets.UTF_8);
        UUID id = UUID.fromString(pattern.id);
        // Bounds are checked before allocation; ByteBuffer writes big-endian by default.
        int bytes = payloadSize(pattern.width, pattern.height, pattern.palette.length, nameBytes.length);
        ByteBuffer data = ByteBuffer.allocate(bytes);

        data.putInt(MAGIC).put((byte) VERSION);
        data.putLong(id.getMostSignificantBits());
        data.putLong(id.getLeastSignificantBits());
        // These narrowing casts are exact because payloadSize has limited width and height to
        // 1..104, colors to at most 255 and the name to 1..96 bytes.
        data.put((byte) pattern.width).put((byte) pattern.height);
        data.putShort((short) nameBytes.length).put((byte) pattern.palette.length);
        data.put(nameBytes);
        for (int color : pattern.palette) {
            // Alpha is dropped: only bits 23-16, 15-8 and 7-0 are written, as red, green and blue.
            data.put((byte) (color >>> 16))
                    .put((byte) (color >>> 8))
                    .put((byte) color);
        }
        data.put(pattern.cells);
        // By now every byte before the last four is written, and those are exactly the bytes the
        // CRC covers.
        data.putInt(crc32c(data.array(), bytes - CHECKSUM_BYTES));
        return data.array();
    }

    public static Pattern decode(byte[] bytes) throws IOException {
        // 26 + 4 = 30 bytes is the smallest input that holds a header and a checksum.
        if (bytes.length < HEADER_BYTES + CHECKSUM_BYTES || bytes.length > MAX_PATTERN_BYTES) {
            throw new IOException("图纸数据长度无效");
        }

        ByteBuffer data = ByteBuffer.wrap(bytes);
        if (data.getInt() != MAGIC || data.get() != VERSION) throw new IOException("图纸格式版本不受支持");
        int checksumOffset = bytes.length - CHECKSUM_BYTES;
        // getInt(offset) reads at an absolute position and doesn't move the buffer, so parsing
        // goes on right after the version byte.
        if (data.getInt(checksumOffset) != crc32c(bytes, checksumOffset)) {
            throw new IOException("图纸数据校验失败");
        }

        UUID id = new UUID(data.getLong(), data.getLong());
        int width = data.get() & 0xff;
        int height = data.get() & 0xff;
        int nameBytes = data.getShort() & 0xffff;
        int colors = data.get() & 0xff;
        // The length must match exactly; e.g. 10 by 10 cells, 4 colors and a 6-byte name need 26 +
        // 6 + 12 + 100 + 4 = 148 bytes.
        if (bytes.length != payloadSize(width, height, colors, nameBytes)) {
            throw new IOException("图纸内容长度不匹配");
        }

        byte[] encodedName = new byte[nameBytes];
        data.get(encodedName);
        int[] palette = new int[colors];
        for (int index = 0; index < colors; index++) {
            int red = data.get() & 0xff;
            int green = data.get() & 0xff;
            int blue = data.get() & 0xff;
            // Decoded colors are always opaque, since the record holds no alpha.
            palette[index] = 0xff000000 | red << 16 | green << 8 | blue;
        }
        byte[] cells = new byte[width * height];
        data.get(cells);

        try {
            // A strict decoder throws on malformed UTF-8 instead of silently replacing characters.
            String name = StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(encodedName)).toString();
            Pattern pattern = new Pattern(id.toString(), name, width, height, palette, cells);
            // If the built Pattern's name differs from the decoded text, the record is rejected.
            if (!pattern.name.equals(name)) throw new IOException("图纸名称不符合格式");
            return pattern;
        } catch (IllegalArgumentException | CharacterCodingException error) {
            throw new IOException("图纸内容无效", error);
        }
    }

    private static int payloadSize(int width, int height, int colors, int nameBytes) throws IOException {
        if (width < 1 || width > BOARD_SIZE || height < 1 || height > BOARD_SIZE) {
            throw new IOException("图纸尺寸超出灯板范围");
        }
        // Zero colors is allowed; the 96-byte name limit counts UTF-8 bytes, so multi-byte scripts
        // fit fewer characters.
        if (colors > MAX_COLORS || nameBytes < 1 || nameBytes > 96) {
            throw new IOException("图纸色数或名称超出灯板范围");
        }
        int bytes = HEADER_BYTES + nameBytes + colors * RGB_BYTES + width * height + CHECKSUM_BYTES;
        if (bytes > MAX_PATTERN_BYTES) throw new IOException("图纸超过 16 KiB");
        return bytes;
    }

    // Bitwise CRC-32C (Castagnoli, reflected polynomial)
    private static int crc32c(byte[] bytes, int length) {
        int crc = 0xffffffff;
        for (int index = 0; index < length; index++) {
            crc ^= bytes[index] & 0xff;
            for (int bit = 0; bit < 8; bit++) {
                // -(crc & 1) is all ones when the low bit is set and zero otherwise, so the
                // polynomial is XORed in only on a set bit.
                crc = (crc >>> 1) ^ (0x82f63b78 & -(crc & 1));
            }
        }
        return ~crc;
    }
}
