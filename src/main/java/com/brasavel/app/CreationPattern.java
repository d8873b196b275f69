/*
 * Turns a Pattern into the form sent to the board. Only colors with at least one bead are kept, up
 * to 99, in a new palette, and each cell becomes a 1-based index into that palette, with 0 for an
 * empty cell. The piece sits at an origin on a fixed 104×104 board and must fit there whole. The
 * constructor runs checkPosition and then validate, which also derives the total bead count.
 * positioned moves a piece while reusing its palette and cells, and preview spreads it back over
 * the whole board as a Pattern.
 */
package com.brasavel.app;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** 真实灯板图纸：固定 104×104 墙面，按偏移放入当前图纸。 */
public final class CreationPattern {
    public static final int SIDE = 104;
    /**
     * 104 × 104 = 10816 cells, the largest cell array the board takes.
     */
    public static final int CELL_COUNT = SIDE * SIDE;
    /** 当前灯板协议支持的最多实际色号数。 */
    public static final int DEFAULT_MAX_COLORS = 99;

    /** 调色板中的一种颜色及其豆数。 */
    public static final class Entry {
        public final String colorCode;
        /**
         * May be null; hasUnmappedColors reports whether any entry has no actual color.
         */
        public final ColorCard.Color actual;
        public final int argb;
        /**
         * Derived once from argb by toRgb565, so it always matches argb.
         */
        public final int rgb565;
        /**
         * Number of cells that use this entry; validate requires it to be at least 1 and to match
         * the cells.
         */
        public final int beadCount;

        private Entry(String colorCode, ColorCard.Color actual,
                      int argb, int beadCount) {
            this.colorCode = colorCode;
            this.actual = actual;
            this.argb = argb;
            this.rgb565 = toRgb565(argb);
            this.beadCount = beadCount;
        }
    }

    /** 图纸使用的颜色数超过灯板可发送的实际色号数量。 */
    public static final class ColorLimitException
            extends IllegalArgumentException {
        public final int usedColors;
        public final int maximumColors;
        private ColorLimitException(int usedColors, int maximumColors) {
            super("这张图纸使用 " + usedColors + " 种颜色，当前灯板最多支持 "
                    + maximumColors + " 种。请先回编辑器减色。");
            this.usedColors = usedColors;
            this.maximumColors = maximumColors;
        }
    }

    public final String id, name;
    public final int width, height, originX, originY, colorCount, totalBeadCount;
    public final List<Entry> palette;
    /**
     * Row-major, width × height bytes. Values 1..colorCount point into palette and 0 is empty.
     * Never handed out directly, only as copies.
     */
    private final byte[] pixelIndices;

    private CreationPattern(String id, String name, int width, int height,
                            int originX, int originY,
                            List<Entry> palette, byte[] pixelIndices) {
        checkPosition(width, height, originX, originY);
        this.id = id;
        this.name = name;
        this.width = width;
        this.height = height;
        this.originX = originX;
        this.originY = originY;
        this.colorCount = palette.size();
        this.palette = Collections.unmodifiableList(palette);
        this.pixelIndices = pixelIndices;
        // validate runs last because it reads palette, colorCount and pixelIndices, which are set
        // just above.
        this.totalBeadCount = validate();
    }

    /** 按灯板中心摆放；超过灯板才要求用户调整。 */
    public static CreationPattern from(Pattern source) {
        // Integer division puts an odd leftover on the right or bottom: width 51 gives originX
        // (104 − 51) / 2 = 26, which leaves 26 columns on the left and 27 on the right.
        return from(source, (SIDE - source.width) / 2,
                (SIDE - source.height) / 2);
    }

    /** 只保留实际用到的颜色生成调色板，并把点阵改写为新调色板的索引（0 为空格）。 */
    public static CreationPattern from(Pattern source, int originX, int originY) {
        checkPosition(source.width, source.height, originX, originY);
        int[] counts = source.counts();
        int colors = 0;
        for (int count : counts) if (count > 0) colors++;
        if (colors == 0) throw new IllegalArgumentException("这张图纸没有可发送的豆子。");
        if (colors > DEFAULT_MAX_COLORS)
            throw new ColorLimitException(colors, DEFAULT_MAX_COLORS);

        List<Entry> palette = new ArrayList<>(colors);
        // order maps an old cell value (counts index + 1) to its new 1-based palette index; unused
        // colors and old value 0 stay 0. Example: counts {5, 0, 3} gives order {0, 1, 0, 2}, so
        // old values 1 and 3 become 1 and 2.
        int[] order = new int[counts.length + 1];
        for (int i = 0; i < counts.length; i++) {
            if (counts[i] == 0) continue;
            palette.add(new Entry(source.colorCode(i + 1),
                    source.color(i + 1), source.palette[i], counts[i]));
            order[i + 1] = palette.size();
        }
        byte[] cells = new byte[source.width * source.height];
        for (int i = 0; i < cells.length; i++)
            cells[i] = (byte) order[source.cells[i] & 0xff];
        return new CreationPattern(source.id, source.name, source.width,
                source.height, originX, originY, palette, cells);
    }

    public CreationPattern positioned(int originX, int originY) {
        // The same origin returns this instance, since nothing would change.
        if (originX == this.originX && originY == this.originY) return this;
        // Palette and cells are shared with this instance; neither is modified after construction.
        return new CreationPattern(id, name, width, height, originX,
                originY, palette, pixelIndices);
    }
    public boolean hasUnmappedColors() {
        return palette.stream().anyMatch(entry -> entry.actual == null);
    }
    /**
     * Returns a copy, so callers can't alter the cells that validate checked.
     */
    public byte[] pixelIndices() { return pixelIndices.clone(); }

    /** 生成整张 104 × 104 灯板的预览图纸。 */
    public Pattern preview() {
        int[] palette = new int[colorCount];
        ColorCard.Color[] actualColors = new ColorCard.Color[colorCount];
        for (int i = 0; i < colorCount; i++) {
            Entry entry = this.palette.get(i);
            palette[i] = entry.argb;
            actualColors[i] = entry.actual;
        }
        byte[] fullCells = new byte[CELL_COUNT];
        // Row y of the piece, width cells long, lands on board row originY + y starting at column
        // originX. With origin (27, 27), row 0 starts at 27 × 104 + 27 = 2835. Cells outside the
        // piece stay 0.
        for (int y = 0; y < height; y++)
            System.arraycopy(pixelIndices, y * width,
                    fullCells, (originY + y) * SIDE + originX, width);
        return new Pattern(id, name, SIDE, SIDE, palette, fullCells,
                actualColors);
    }

    private static void checkPosition(int width, int height, int originX,
                                      int originY) {
        if (width < 1 || height < 1
                || width > SIDE || height > SIDE)
            throw new IllegalArgumentException(
                    "灯板图纸尺寸须在 1 × 1 至 104 × 104 格之间，请调整后再发送。");
        if (originX < 0 || originY < 0 || originX > SIDE - width
                || originY > SIDE - height)
            throw new IllegalArgumentException(
                    "起始位置超出灯板，图纸须完整放在 104 × 104 格内。");
    }

    private int validate() {
        if (pixelIndices.length != width * height || colorCount < 1
                || colorCount > DEFAULT_MAX_COLORS)
            throw new IllegalArgumentException("灯板图纸的尺寸或色数有误");
        int[] counts = new int[colorCount + 1];
        for (byte value : pixelIndices) {
            int index = value & 0xff;
            if (index > colorCount)
                throw new IllegalArgumentException("灯板图纸索引超出调色板");
            counts[index]++;
        }
        for (int i = 0; i < colorCount; i++) {
            int count = counts[i + 1];
            if (count < 1 || palette.get(i).beadCount != count)
                throw new IllegalArgumentException("灯板图纸的豆数与点阵不符");
        }
        // The total bead count is all cells minus the empty ones tallied in counts[0].
        return pixelIndices.length - counts[0];
    }

    public static int toRgb565(int argb) {
        int red = (argb >>> 16) & 0xff;
        int green = (argb >>> 8) & 0xff;
        int blue = argb & 0xff;
        // Keeps the top 5, 6 and 5 bits of red, green and blue and drops alpha. For 0xFFFF8040
        // this gives 31 << 11 | 32 << 5 | 8 = 0xFC08.
        return (red >> 3) << 11 | (green >> 2) << 5 | (blue >> 3);
    }
}
