/*
 * Reads, checks and writes a colour table for one brand and version, kept as four-column CSV
 * (brand, version, code, #RRGGBB). readCsv buffers the whole input, checks the header and turns
 * each row into a Color through csvRow. It then hands the list to the constructor, which requires
 * a single brand and version and unique codes. writeCsv emits the same format. The card and Color
 * share field(), so every text value is trimmed and limited the same way.
 */
package com.brasavel.app;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;

/** 用户为某个拼豆品牌和版本提供的有限色号表。 */
public final class ColorCard {
    /**
     * Counted in UTF-8 bytes, not characters: a value made of three-byte CJK characters may hold
     * at most 32 of them.
     */
    static final int MAX_FIELD_BYTES = 96;
    private static final int MAX_CSV_BYTES = 2 * 1024 * 1024;
    private static final String HEADER = "brand,version,code,hex";

    public final String brand;
    public final String version;
    public final List<Color> colors;

    /**
     * Brand and version go through field() first, and each colour's fields, already trimmed by
     * field(), must equal them exactly. An empty list is rejected, and the list is stored as an
     * unmodifiable copy, so later changes to the caller's list don't reach it.
     */
    public ColorCard(String brand, String version, List<Color> colors) {
        this.brand = field(brand);
        this.version = field(version);
        Set<Color> seen = new HashSet<>();
        if (colors.isEmpty()) throw new IllegalArgumentException("色卡没有色号");
        for (Color color : colors) {
            if (!this.brand.equals(color.brand) || !this.version.equals(color.version)) {
                throw new IllegalArgumentException("每个文件只支持一份同品牌、同版本色卡");
            }
            // Color equality ignores argb, so two rows with the same code but different hex values
            // still count as duplicates.
            if (!seen.add(color)) {
                throw new IllegalArgumentException("色卡含有重复色号：" + color.code);
            }
        }
        this.colors = Collections.unmodifiableList(new ArrayList<>(colors));
    }

    public static ColorCard readCsv(InputStream input) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        int read;
        while ((read = input.read(chunk)) != -1) {
            // The check runs before the chunk is written, so input is rejected as soon as the
            // running total would pass 2 MiB.
            if (bytes.size() + read > MAX_CSV_BYTES) throw new IOException("色卡文件超过 2 MiB");
            bytes.write(chunk, 0, read);
        }
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(
                bytes.toByteArray()), StandardCharsets.UTF_8.newDecoder()))) {
            String header = reader.readLine();
            // A leading byte-order mark and surrounding spaces are stripped and case is ignored,
            // so a capitalised header that starts with a BOM is still accepted.
            if (header == null || !HEADER.equalsIgnoreCase(header.replaceFirst("^\uFEFF", "").trim())) {
                throw new IOException("色卡 CSV 表头应为 " + HEADER);
            }
            ArrayList<Color> colors = new ArrayList<>();
            String line;
            // The header counts as row 1, and skipped blank lines still advance the count, so
            // messages name the line as it appears in the file.
            int row = 1;
            while ((line = reader.readLine()) != null) {
                row++;
                if (line.trim().isEmpty()) continue;
                try {
                    List<String> fields = csvRow(line);
                    if (fields.size() != 4) {
                        throw new IllegalArgumentException("需要品牌、版本、色号和 #RRGGBB");
                    }
                    if (!fields.get(3).matches("#[0-9a-fA-F]{6}")) {
                        throw new IllegalArgumentException("需要品牌、版本、色号和 #RRGGBB");
                    }
                    // The six hex digits are ORed with an opaque alpha: "#FF8800" gives
                    // 0xFFFF8800, which passes Color's opacity check.
                    colors.add(new Color(fields.get(0), fields.get(1), fields.get(2),
                            (int) (0xFF000000L | Long.parseLong(fields.get(3).substring(1), 16))));
                } catch (IllegalArgumentException error) {
                    throw new IOException("第 " + row + " 行色卡有误：" + error.getMessage(), error);
                }
            }
            if (colors.isEmpty()) throw new IOException("色卡没有色号");
            // Brand and version come from the first row. A later row that differs makes the
            // constructor throw, and that is reported as an IOException.
            Color first = colors.get(0);
            try {
                return new ColorCard(first.brand, first.version, colors);
            } catch (IllegalArgumentException error) {
                throw new IOException(error.getMessage(), error);
            }
        }
    }

    void writeCsv(OutputStream output) throws IOException {
        Writer writer = new OutputStreamWriter(output, StandardCharsets.UTF_8);
        writer.write(HEADER);
        writer.write('\n');
        // The header is ASCII, so its char length equals its byte count. Each row is measured in
        // UTF-8 bytes before it is written.
        int written = HEADER.length() + 1;
        for (Color color : colors) {
            String row = csvField(brand) + ',' + csvField(version) + ','
                    + csvField(color.code) + ','
                    + String.format(Locale.ROOT, "#%06X\n", color.argb & 0xFFFFFF);
            written += row.getBytes(StandardCharsets.UTF_8).length;
            if (written > MAX_CSV_BYTES) throw new IOException("色卡档案超过 2 MiB");
            writer.write(row);
        }
        // The writer is flushed but not closed, so the stream stays open for the caller.
        writer.flush();
    }

    private static String field(String value) {
        String trimmed = Objects.requireNonNull(value).trim();
        // Rejects blank values, values over the byte limit, control characters and unpaired
        // surrogates. A well-formed surrogate pair arrives as one code point above the surrogate
        // range and passes.
        if (trimmed.isEmpty() || trimmed.getBytes(StandardCharsets.UTF_8).length > MAX_FIELD_BYTES
                || trimmed.codePoints().anyMatch(cp -> Character.isISOControl(cp)
                        || cp >= Character.MIN_SURROGATE && cp <= Character.MAX_SURROGATE)) {
            throw new IllegalArgumentException("色卡品牌、版本或色号无效");
        }
        return trimmed;
    }

    private static String csvField(String value) {
        // Every field is quoted and inner quotes are doubled, so commas in a value survive the
        // round trip through csvRow.
        return '"' + value.replace("\"", "\"\"") + '"';
    }

    /**
     * A quoted field may hold commas and doubled quotes and must be followed by a comma or the end
     * of the line. An unquoted field may not hold a quote at all. The line "x""y",z yields x"y and
     * z, and a trailing comma adds an empty last field. Rows come from readLine, so a quoted field
     * cannot span lines.
     */
    private static List<String> csvRow(String line) {
        ArrayList<String> out = new ArrayList<>(4);
        int index = 0;
        while (true) {
            StringBuilder value = new StringBuilder();
            if (index < line.length() && line.charAt(index) == '"') {
                index++;
                boolean closed = false;
                while (index < line.length()) {
                    char ch = line.charAt(index++);
                    if (ch == '"') {
                        if (index != line.length() && line.charAt(index) == '"') {
                            value.append(ch);
                            index++;
                        } else {
                            closed = true;
                            break;
                        }
                    } else value.append(ch);
                }
                if (!closed || (index < line.length() && line.charAt(index) != ',')) {
                    throw new IllegalArgumentException("CSV 引号格式有误");
                }
            } else {
                while (index < line.length() && line.charAt(index) != ',') {
                    char ch = line.charAt(index++);
                    if (ch == '"') throw new IllegalArgumentException("CSV 引号格式有误");
                    value.append(ch);
                }
            }
            // Trimming comes after unquoting, so spaces inside the quotes at either end are
            // removed as well. A space before an opening quote sends the field down the unquoted
            // path, which then throws.
            out.add(value.toString().trim());
            if (index >= line.length()) return out;
            index++;
        }
    }

    public static final class Color {
        public final String brand;
        public final String version;
        public final String code;
        public final int argb;

        public Color(String brand, String version, String code, int argb) {
            this.brand = field(brand);
            this.version = field(version);
            this.code = field(code);
            if ((argb >>> 24) != 0xFF) throw new IllegalArgumentException("色卡颜色必须不透明");
            this.argb = argb;
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) return true;
            if (!(other instanceof Color)) return false;
            Color color = (Color) other;
            return brand.equals(color.brand) && version.equals(color.version) && code.equals(color.code);
        }

        @Override
        public int hashCode() {
            return Objects.hash(brand, version, code);
        }
    }
}
