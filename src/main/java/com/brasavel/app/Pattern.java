/*
 * Holds an immutable bead grid in which cells stores one unsigned byte per square in row-major
 * order: 0 means no bead and k means palette entry k-1. colorReferences optionally ties each
 * palette entry to a Color whose argb must match. Every editing method (withCell, renamed,
 * replaceColor, reducedTo) builds a fresh Pattern through the validating constructor, so size,
 * palette length and slot bounds are rechecked each time. Merging and reduction both renumber
 * slots through an old-to-new table indexed by cell value. fromPixels quantizes an ARGB image by
 * repeatedly splitting weighted color boxes and mapping each pixel to the nearest box average.
 */
package com.brasavel.app;

import com.brasavel.app.ColorCard.Color;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

/** 完整图纸：方格记录颜色槽；为 0 时不拼豆。 */
public final class Pattern {
    /**
     * MAX_COLORS is 255 because a slot must fit in an unsigned byte with 0 reserved for empty;
     * MAX_NAME_BYTES is counted in UTF-8 bytes by cleanName.
     */
    public static final int MAX_SIZE = 130, MAX_COLORS = 255, MAX_NAME_BYTES = 96;
    public final String id, name; public final int width, height; public final int[] palette;
    /**
     * Parallel to palette; a null entry means that slot is not tied to any Color.
     */
    public final byte[] cells; private final Color[] colorReferences;

    /**
     * Every slot starts without a reference.
     */
    public Pattern(String i, String n, int w, int h, int[] p, byte[] c) { this(i, n, w, h, p, c, new Color[p.length]); }
    public Pattern(String i, String n, int w, int h, int[] p, byte[] c, Color[] refs) {
        // Id, name and size are checked before any array, so a bad size throws from area even if
        // the arrays are also wrong.
        id = canonicalId(i); name = cleanName(n); width = w; height = h; int area = area(w, h);
        // The inputs are cloned, so later writes to the caller's arrays cannot change this
        // pattern.
        if (p.length > MAX_COLORS || c.length != area || refs.length != p.length)
            throw new IllegalArgumentException("图纸的色数或网格长度有误"); palette = p.clone(); cells = c.clone(); colorReferences = refs.clone();
        HashSet<Color> reusable = new HashSet<>();
        for (int offset = 0; offset < palette.length; offset++) {
            // Only alpha 255 passes; for example 0x80FF0000 has alpha 128 and is rejected.
            int color = palette[offset]; if (color >>> 24 != 255) throw new IllegalArgumentException("图纸颜色必须不透明");
            Color reference = colorReferences[offset];
            // HashSet.add returns false on a second equal Color, so one Color may back at most one
            // slot, while null entries may repeat freely.
            if (reference != null && (reference.argb != color || !reusable.add(reference)))
                throw new IllegalArgumentException("图纸的实际色号重复或与颜色不符");
        }
        // cell & 255 reads the byte as 0..255; a value equal to palette.length is the last slot,
        // so only larger values are rejected.
        for (byte cell : cells) if ((cell & 255) > palette.length) throw new IllegalArgumentException("图纸格子的色号越界");
    }
    static String canonicalId(String raw) {
        // Requires the text to equal UUID's own rendering apart from case, so only the standard
        // layout passes and the stored id is always that rendering.
        String canonical = UUID.fromString(raw).toString();
        if (!canonical.equalsIgnoreCase(raw)) throw new IllegalArgumentException("图纸 ID 无效"); return canonical;
    }
    private static int area(int w, int h) {
        // Each side is limited to 1..130, so the area is at most 16900 and fits an int.
        if (w < 1 || w > MAX_SIZE || h < 1 || h > MAX_SIZE)
            throw new IllegalArgumentException("图纸尺寸须在 1×1 至 130×130 格之间"); return w * h;
    }
    private static String cleanName(String raw) {
        Objects.requireNonNull(raw); StringBuilder out = new StringBuilder(); int bytes = 0;
        for (int i = 0; i < raw.length(); ) {
            int point = raw.codePointAt(i); i += Character.charCount(point);
            // Control characters and unpaired surrogates, which codePointAt returns on their own,
            // become spaces instead of being dropped.
            if (Character.isISOControl(point) || (point >= Character.MIN_SURROGATE && point <= Character.MAX_SURROGATE)) point = ' ';
            // Leading whitespace is skipped until the first kept character.
            if (out.length() == 0 && Character.isWhitespace(point)) continue;
            // This is the UTF-8 length of the code point; a CJK character costs 3 bytes, so at
            // most 32 of them fit in 96.
            int encoded = point <= 0x7f ? 1 : point <= 0x7ff ? 2 : point <= 0xffff ? 3 : 4;
            // The loop breaks rather than skips, so the name is cut at the first code point that
            // would exceed the limit and never mid-character.
            if (bytes + encoded > MAX_NAME_BYTES) break; out.appendCodePoint(point); bytes += encoded;
        }
        // trim drops trailing spaces, including ones produced from control characters; a name that
        // ends up empty gets the default.
        String cleaned = out.toString().trim(); return cleaned.isEmpty() ? "未命名图纸" : cleaned;
    }
    /**
     * Index slot-1 holds that slot's bead count; empty cells are not counted.
     */
    public int[] counts() { int[] n = new int[palette.length]; for (byte c : cells) if (c != 0) n[(c & 255) - 1]++; return n; }
    public int beadCount() { int t = 0; for (byte c : cells) if (c != 0) t++; return t; }
    public int usedColorCount() { int used = 0; for (int count : counts()) if (count > 0) used++; return used; }
    public Color color(int code) { return colorReferences[colorOffset(code)]; }
    /** 返回不受外部再次修改影响的实色色号快照。 */
    public Color[] colorReferences() { return colorReferences.clone(); }
    /**
     * A slot without a reference gets a two-digit label, e.g. code 7 gives "C07" and 123 gives
     * "C123"; Locale.ROOT keeps the digits ASCII.
     */
    public String colorCode(int code) { Color color = color(code); return color == null ? String.format(Locale.ROOT, "C%02d", code) : color.code; }
    /** 更新图纸名称；不修改格子与色板。 */
    public Pattern renamed(String value) { return new Pattern(id, value, width, height, palette, cells, colorReferences); }
    /** 将一个色号的全部格子整体替换为实色色板的颜色；已有等价色号时改为复用色号。 */
    public Pattern replaceColor(int code, Color replacement) {
        // The code is validated before the search, so a bad code throws even when the replacement
        // is already present.
        int offset = colorOffset(code); Objects.requireNonNull(replacement);
        // If the replacement already backs slot i, the source is merged into that slot; when i+1
        // equals code, the int overload returns this unchanged.
        for (int i = 0; i < colorReferences.length; i++) if (replacement.equals(colorReferences[i]))
            return replaceColor(code, i + 1);
        // Otherwise the slot keeps its number and the cells are untouched; only the stored color
        // and its reference change.
        int[] replacedPalette = palette.clone(); replacedPalette[offset] = replacement.argb;
        Color[] replacedReferences = colorReferences.clone(); replacedReferences[offset] = replacement;
        return new Pattern(id, name, width, height, replacedPalette, cells, replacedReferences);
    }
    /** 将 sourceCode 的全部格子归并到已存在的 targetCode，并删除源色条目。 */
    public Pattern replaceColor(int sourceCode, int targetCode) {
        // colorOffset(targetCode) only validates the target.
        int sourceOffset = colorOffset(sourceCode); colorOffset(targetCode); if (sourceCode == targetCode) return this;
        List<Integer> kept = new ArrayList<>(palette.length - 1);
        for (int i = 0; i < palette.length; i++) if (i != sourceOffset) kept.add(i);
        // Example with 4 slots, source 2 and target 4: kept is [0,2,3], so oldToNew is
        // [0,1,0,2,3]; setting index 2 to 3 sends old slots 2 and 4 to new slot 3.
        int[] oldToNew = paletteRemap(kept); oldToNew[sourceCode] = oldToNew[targetCode];
        return remapColors(kept, oldToNew);
    }
    /** 按“使用格数降序；格数相同按原色号升序”保留多数色，其余色号并入最接近的保留色；全无实际色号时按像素重新量化。 */
    public Pattern reducedTo(int maximum) {
        if (maximum < 1 || maximum > MAX_COLORS) throw new IllegalArgumentException("目标色数应在 1 至 255 之间"); int[] counts = counts();
        List<Integer> used = new ArrayList<>(); boolean hasAuthoritativeColor = false;
        // used lists occupied offsets in ascending order; unused slots play no part.
        for (int i = 0; i < counts.length; i++) if (counts[i] != 0) { used.add(i); hasAuthoritativeColor |= colorReferences[i] != null; }
        if (used.size() <= maximum) return this;
        // With no references, the current colors are rebuilt as pixels and quantized again; only
        // the new palette and cells are kept, so the id stays the same.
        if (!hasAuthoritativeColor) {
            int[] pixels = new int[cells.length]; for (int i = 0; i < cells.length; i++) {
                int slot = cells[i] & 255; if (slot != 0) pixels[i] = palette[slot - 1];
            } Pattern quantized = fromPixels(name, width, height, pixels, maximum);
            return new Pattern(id, name, width, height, quantized.palette, quantized.cells);
        }
        // Sorted by bead count descending, with ties by offset ascending; e.g. counts {3,9,3}
        // order the offsets as 1, 0, 2.
        used.sort(Comparator.comparingInt((Integer i) -> counts[i]).reversed().thenComparingInt(i -> i));
        // The survivors are re-sorted by offset so they keep their original relative order.
        List<Integer> kept = new ArrayList<>(used.subList(0, maximum)); kept.sort((a, b) -> a.compareTo(b));
        int[] keptColors = kept.stream().mapToInt(i -> palette[i]).toArray(); int[] oldToNew = paletteRemap(kept);
        // Each dropped slot maps to its nearest surviving color, and its reference is discarded.
        for (int old : used) if (oldToNew[old + 1] == 0) oldToNew[old + 1] = closest(palette[old], keptColors) + 1;
        return remapColors(kept, oldToNew);
    }
    private int colorOffset(int code) {
        if (code < 1 || code > palette.length) throw new IllegalArgumentException("图纸色号越界"); return code - 1;
    }
    private int[] paletteRemap(List<Integer> kept) {
        // Sized palette.length+1 so a raw cell value indexes it directly; unlisted slots default
        // to 0 and become empty unless the caller fills them.
        int[] oldToNew = new int[palette.length + 1];
        for (int i = 0; i < kept.size(); i++) oldToNew[kept.get(i) + 1] = i + 1;
        return oldToNew;
    }
    private Pattern remapColors(List<Integer> kept, int[] oldToNew) {
        int[] replacedPalette = new int[kept.size()]; Color[] replacedReferences = new Color[kept.size()];
        for (int i = 0; i < kept.size(); i++) { int oldOffset = kept.get(i); replacedPalette[i] = palette[oldOffset]; replacedReferences[i] = colorReferences[oldOffset]; }
        // Values up to 255 survive the byte cast because cells are always read back with & 255.
        byte[] mappedCells = new byte[cells.length]; for (int i = 0; i < cells.length; i++) mappedCells[i] = (byte) oldToNew[cells[i] & 255];
        return new Pattern(id, name, width, height, replacedPalette, mappedCells, replacedReferences);
    }
    public Pattern withCell(int x, int y, int code) {
        // code 0 is allowed and clears the square.
        if (x < 0 || x >= width || y < 0 || y >= height || code < 0 || code > palette.length) throw new IllegalArgumentException("格子坐标或颜色有误");
        // An unchanged square returns the same instance.
        int index = y * width + x; if ((cells[index] & 255) == code) return this;
        byte[] nextCells = cells.clone(); nextCells[index] = (byte) code;
        return new Pattern(id, name, width, height, palette, nextCells, colorReferences);
    }
    public static Pattern fromPixels(String name, int width, int height, int[] argb, int maximum) {
        int area = area(width, height); if (argb.length != area || maximum < 1 || maximum > MAX_COLORS) throw new IllegalArgumentException("图片像素数或选定色数有误");
        Map<Integer, Integer> counts = new LinkedHashMap<>();
        // Pixels with alpha of at least 128 become beads with alpha forced to 255; the rest stay
        // empty. LinkedHashMap keeps first-seen order for the unreduced palette.
        for (int color : argb) if (color >>> 24 >= 128) counts.merge(opaque(color), 1, Integer::sum);
        int[] palette = makePalette(counts, maximum); Map<Integer, Byte> nearest = new HashMap<>();
        // The nearest slot is computed once per distinct color rather than once per pixel.
        for (int color : counts.keySet()) nearest.put(color, (byte) (closest(color, palette) + 1));
        byte[] cells = new byte[area]; for (int i = 0; i < area; i++) if (argb[i] >>> 24 >= 128) cells[i] = nearest.get(opaque(argb[i]));
        return new Pattern(UUID.randomUUID().toString(), name, width, height, palette, cells);
    }

    private static int[] makePalette(Map<Integer, Integer> counts, int maximum) {
        // With few enough distinct colors the palette is exact.
        if (counts.size() <= maximum) return counts.keySet().stream().mapToInt(Integer::intValue).toArray();
        List<WeightedColor> values = new ArrayList<>(counts.size()); counts.forEach((c, n) -> values.add(new WeightedColor(c, n)));
        List<ColorBox> boxes = new ArrayList<>(); boxes.add(new ColorBox(values));
        // Box averages are deduplicated in insertion order, so the palette can end up shorter than
        // maximum.
        while (boxes.size() < maximum) {
            // Because there are more distinct colors than boxes, some box holds at least two
            // distinct colors and so has a positive score; the chosen box therefore always splits
            // into two nonempty halves.
            ColorBox widest = boxes.stream().max(Comparator.comparingLong(ColorBox::score)).get(); int position = boxes.indexOf(widest);
            List<WeightedColor> ordered = new ArrayList<>(widest.colors);
            // Ordering by the widest channel, then by argb, makes each split repeatable.
            ordered.sort(Comparator.comparingInt((WeightedColor c) -> channel(c.argb, widest.splitShift)).thenComparingInt(c -> c.argb));
            // 按累计数量约一半处切分，且右侧至少保留一种颜色
            int prefix = 0, splitAt = 0;
            // Stops once half the weight is reached or only one color remains on the right. For
            // counts [5,1,1,1] (total 8) it stops at once, giving [5] and [1,1,1].
            while (true) { prefix += ordered.get(splitAt).count; if (splitAt + 1 >= ordered.size() - 1 || prefix * 2 >= widest.count) break; splitAt++; }
            // The halves replace the old box in place, which keeps the box order and therefore the
            // palette order stable.
            boxes.set(position, new ColorBox(ordered.subList(0, splitAt + 1))); boxes.add(position + 1, new ColorBox(ordered.subList(splitAt + 1, ordered.size())));
        } LinkedHashSet<Integer> out = new LinkedHashSet<>(); for (ColorBox box : boxes) out.add(box.average()); return out.stream().mapToInt(Integer::intValue).toArray();
    }
    private static final class WeightedColor { final int argb, count; WeightedColor(int argb, int count) { this.argb = argb; this.count = count; } }
    private static final class ColorBox {
        final List<WeightedColor> colors; final int splitShift, range, count;
        ColorBox(List<WeightedColor> colors) {
            this.colors = colors; int[] low = {255, 255, 255}, high = {0, 0, 0}; int total = 0;
            // Channel index 0 is red (shift 16), 1 is green, 2 is blue.
            for (WeightedColor value : colors) { for (int c = 0; c < 3; c++) { int part = channel(value.argb, 16 - c * 8); low[c] = Math.min(low[c], part); high[c] = Math.max(high[c], part); } total += value.count; }
            // The strict comparison means ties favour red, then green.
            int selected = 0; for (int c = 1; c < 3; c++) if (high[c] - low[c] > high[selected] - low[selected]) selected = c;
            splitShift = 16 - selected * 8; range = high[selected] - low[selected]; count = total;
        } long score() { return (long) count * range * range; } int average() {
            // Weighted sums peak at 255*16900, well within int.
            int red = 0, green = 0, blue = 0; for (WeightedColor color : colors) { red += channel(color.argb, 16) * color.count; green += channel(color.argb, 8) * color.count; blue += channel(color.argb, 0) * color.count; }
            // rounded rounds half up by adding count/2 before dividing.
            return 255 << 24 | rounded(red) << 16 | rounded(green) << 8 | rounded(blue);
        } private int rounded(int sum) { return (sum + count / 2) / count; }
    }
    /**
     * Uses squared differences weighted 3, 4 and 2 for red, green and blue. Strict < keeps the
     * first of tied choices, and the largest value, 9*65025, fits int.
     */
    private static int closest(int color, int[] choices) {
        int best = 0, distance = Integer.MAX_VALUE; for (int i = 0; i < choices.length; i++) {
            int red = channel(color, 16) - channel(choices[i], 16), green = channel(color, 8) - channel(choices[i], 8), blue = channel(color, 0) - channel(choices[i], 0);
            int next = red * 3 * red + green * 4 * green + blue * 2 * blue; if (next < distance) { distance = next; best = i; }
        } return best;
    }
    private static int opaque(int color) { return 0xFF000000 | color; } private static int channel(int color, int shift) { return (color >>> shift) & 255; }
    /**
     * Starts with nine preset colors and every cell empty; side is checked by area.
     */
    public static Pattern blank(int side) {
        int[] colors = { 0xFF7243CB, 0xFFB396FF, 0xFFFFCE48, 0xFFFF8C67, 0xFF58C5ED, 0xFFEF729F, 0xFF5EBF93, 0xFF302246, 0xFFFFF9DF };
        return new Pattern(UUID.randomUUID().toString(), "自由绘制", side, side, colors, new byte[area(side, side)]);
    }
    /** 内建样例：24×24 格的 5 色星花小样。 */
    public static Pattern sample() {
        int size = 24;
        int[] colors = { 0xFF224B42, 0xFFFCF1D6, 0xFFD86E5C, 0xFFF1BA58, 0xFF608F75 }; byte[] data = new byte[size * size];
        for (int y = 0; y < size; y++) for (int x = 0; x < size; x++) {
            // Folding onto the distance to the nearest edge gives the design fourfold mirror
            // symmetry.
            int nx = Math.min(x, size - 1 - x), ny = Math.min(y, size - 1 - y);
            // Squares with nx+ny below 4, such as x=0 and y=3, leave the corners empty.
            if (nx + ny < 4) continue; byte code = 2;
            // size-1-2d counts down from the edge, e.g. d=11 gives 1 at the centre.
            int edge = Math.min(nx, ny); int outer = size - 1 - Math.max(nx, ny) * 2, middle = size - 1 - edge * 2;
            // The first matching rule wins: the outer ring and the corner diagonal take slot 1,
            // ring 2 takes slot 5, and the rest shape the inner rings.
            if (edge == 0 || nx + ny == 4) code = 1; else if (edge == 2) code = 5;
            else if (outer + middle < 8) code = 4; else if (outer * 2 + Math.abs(middle - 9) < 8) code = 3;
            else if (outer > 5 && outer + middle < 22) code = 5;
            data[y * size + x] = code;
        }
        return new Pattern(UUID.randomUUID().toString(), "星花小样", size, size, colors, data);
    }
}
