/*
 * Lays patterns out as pieces on one square canvas of side cells and merges them into one pattern.
 * Pieces enter layers, the drawing order with the top piece last, only through restorePlacement,
 * which place and hence autoArrange call after finding a free spot. Every position change goes
 * through move's clamp. visibleSwatches relies on that clamp when it paints the layers bottom to
 * top for pixels, colorCount and toPattern.
 */
package com.brasavel.app;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

// 一张画布上放多张图纸。每个图案是一个可旋转的格子块。
final class PatternComposition {
    /**
     * Canvas sides that autoArrange tries in order, keeping the first on which every piece fits,
     * otherwise the last.
     */
    static final int[] SIZES = {52, 78, 104, 130};
    private final List<Piece> pieces = new ArrayList<>();
    private final List<Piece> layers = new ArrayList<>();
    private final List<Piece> pieceView = Collections.unmodifiableList(pieces);
    private final List<Piece> layerView = Collections.unmodifiableList(layers);
    private int side;

    /**
     * rotation counts clockwise quarter turns, and x, y give the top-left canvas cell; placed is
     * set when restorePlacement adds the piece to layers and cleared by remove and autoArrange.
     */
    static final class Piece {
        final Pattern source;
        int rotation;
        int x;
        int y;
        // 在画布上占多长的一条边（格）；等于原图最长边时按 1:1，另一边按长宽比等比缩放。
        int longEdge;
        boolean placed;

        Piece(Pattern source) {
            this.source = source;
            this.longEdge = originalLongEdge();
        }

        int originalLongEdge() {
            return Math.max(source.width, source.height);
        }

        int width() { return widthAt(longEdge); }
        int height() { return heightAt(longEdge); }

        int widthAt(int edge) {
            return scaleDimension(rotation % 2 == 0 ? source.width : source.height, edge);
        }

        int heightAt(int edge) {
            return scaleDimension(rotation % 2 == 0 ? source.height : source.width, edge);
        }

        /**
         * Scales against the longer source side and never returns less than 1: a 20×10 source at
         * longEdge 10 becomes 10×5, and 5×10 after an odd rotation swaps the sides.
         */
        private int scaleDimension(int original, int edge) {
            return Math.max(1, Math.round(original * (float) edge / originalLongEdge()));
        }

        // 按当前尺寸取样后的颜色格（未旋转），背景格为 0。
        int[] raster() {
            // Index k means palette[k−1] and 0 means background; the & 0xff reads each byte as
            // 0–255.
            byte[] sampled = sampledIndices();
            int[] pixels = new int[sampled.length];
            for (int i = 0; i < sampled.length; i++) {
                int index = sampled[i] & 0xff;
                if (index != 0) pixels[i] = source.palette[index - 1];
            }
            return pixels;
        }

        // 采样始终由“原始宽高”到当前格尺寸计算，而不是由上一次缩放结果继续缩放。
        // 每个格子取对应源区域中心的颜色；若结果全为背景，则至少保留一个可见格。
        private byte[] sampledIndices() {
            int w = unrotatedWidth(), h = unrotatedHeight();
            // An unscaled piece gets the pattern's own array rather than a copy, so callers may
            // only read it.
            if (w == source.width && h == source.height) return source.cells;
            byte[] out = new byte[w * h];
            boolean visibleCell = false;
            for (int y = 0; y < h; y++) {
                // Integer centre sampling: ((2y+1)·H)/(2h) picks the source row under the middle
                // of target row y, so shrinking 10 rows to 5 reads rows 1, 3, 5, 7 and 9.
                int sy = ((y * 2 + 1) * source.height) / (h * 2);
                for (int x = 0; x < w; x++) {
                    int sx = ((x * 2 + 1) * source.width) / (w * 2);
                    byte sampled = source.cells[sy * source.width + sx];
                    if (sampled != 0) {
                        out[y * w + x] = sampled;
                        visibleCell = true;
                    }
                }
            }
            // If every sampled centre was background, the first non-background source cell is
            // copied to its proportional spot; for example, (7,3) of a 10×10 source lands at (3,1)
            // in 5×5.
            if (!visibleCell) {
                for (int i = 0; i < source.cells.length; i++) {
                    byte sampled = source.cells[i];
                    if (sampled == 0) continue;
                    int x = (i % source.width) * w / source.width;
                    int y = (i / source.width) * h / source.height;
                    out[y * w + x] = sampled;
                    break;
                }
            }
            return out;
        }

        int unrotatedWidth() { return scaleDimension(source.width, longEdge); }
        int unrotatedHeight() { return scaleDimension(source.height, longEdge); }
    }

    PatternComposition(List<Pattern> patterns) {
        for (Pattern pattern : patterns) pieces.add(new Piece(pattern));
    }

    List<Piece> pieces() { return pieceView; }
    List<Piece> layers() { return layerView; }
    int side() { return side; }

    void autoArrange() {
        // Greedy packing with the largest current area first; sorting a copy leaves pieces in
        // input order.
        List<Piece> order = new ArrayList<>(pieces);
        order.sort((a, b) -> Integer.compare(b.width() * b.height(), a.width() * a.height()));
        for (int size : SIZES) {
            // Each attempt starts from an empty canvas, while rotations and scales carry over.
            side = size;
            for (Piece piece : layers) piece.placed = false;
            layers.clear();
            for (Piece piece : order) place(piece);
            // If no size fits everything, side stays at the largest size and layers holds only the
            // pieces that fitted.
            if (layers.size() == pieces.size()) return;
        }
    }

    /**
     * Never moves pieces: it returns false and keeps side if any placed piece would stick out.
     */
    boolean resize(int size) {
        for (Piece piece : layers) {
            if (piece.x + piece.width() > size || piece.y + piece.height() > size) return false;
        }
        side = size;
        return true;
    }

    // 修改图案在画布上的长边长度并保留原长宽比。
    void scalePiece(Piece piece, int longEdge) {
        // A scaled side never exceeds longEdge, so this bound guarantees the piece fits; move then
        // pulls it back inside if it now overhangs.
        if (longEdge < 1 || longEdge > side) throw new IllegalArgumentException("图案尺寸超出画布");
        piece.longEdge = longEdge;
        move(piece, piece.x, piece.y);
    }

    // 将已摆放的图案框进新画布，用同一比例同时调整位置和大小。
    void fitLayout(int size) {
        // Starting largest at size caps the scale at 1, so only layouts that stick out shrink: a
        // furthest edge of 78 on size 52 gives 2/3, turning x=30, longEdge 24 into x=20, longEdge
        // 16.
        int largest = size;
        for (Piece p : layers) {
            largest = Math.max(largest, Math.max(p.x + p.width(), p.y + p.height()));
        }
        float scale = size / (float) largest;
        side = size;
        for (Piece p : layers) {
            // longEdge changes before move so that the clamp uses the new dimensions.
            p.longEdge = Math.max(1, Math.round(p.longEdge * scale));
            move(p, Math.round(p.x * scale), Math.round(p.y * scale));
        }
    }

    boolean place(Piece piece) {
        if (piece.placed || piece.width() > side || piece.height() > side) return false;
        // Difference array over bounding rectangles, with +1 at the top-left and bottom-right
        // corners and −1 at the other two; the extra row and column take corners at side, so
        // placed pieces must lie inside the canvas.
        int[][] coverage = new int[side + 1][side + 1];
        for (Piece placed : layers) {
            int right = placed.x + placed.width();
            int bottom = placed.y + placed.height();
            coverage[placed.y][placed.x]++;
            coverage[placed.y][right]--;
            coverage[bottom][placed.x]--;
            coverage[bottom][right]++;
        }
        // Prefix sums turn the corner marks into the number of rectangles covering each cell.
        for (int y = 0; y < side; y++) {
            int horizontal = 0;
            for (int x = 0; x < side; x++) {
                horizontal += coverage[y][x];
                coverage[y][x] = horizontal + (y == 0 ? 0 : coverage[y - 1][x]);
            }
        }
        // Converts the array in place to an inclusive prefix count of occupied cells; this works
        // because row y−1 is already converted and each cell is read before it is overwritten.
        for (int y = 0; y < side; y++) {
            int occupied = 0;
            for (int x = 0; x < side; x++) {
                occupied += coverage[y][x] > 0 ? 1 : 0;
                coverage[y][x] = occupied + (y == 0 ? 0 : coverage[y - 1][x]);
            }
        }
        // The first window in row-then-column order whose occupied count, taken from four prefix
        // entries, is zero wins; bounding boxes block even where their cells are background.
        for (int y = 0; y <= side - piece.height(); y++) {
            for (int x = 0; x <= side - piece.width(); x++) {
                int right = x + piece.width() - 1;
                int bottom = y + piece.height() - 1;
                int overlap = coverage[bottom][right];
                if (x > 0) overlap -= coverage[bottom][x - 1];
                if (y > 0) overlap -= coverage[y - 1][right];
                if (x > 0 && y > 0) overlap += coverage[y - 1][x - 1];
                if (overlap == 0) {
                    restorePlacement(piece, x, y, piece.rotation);
                    return true;
                }
            }
        }
        return false;
    }

    // 先设置旋转再摆放，使坐标按旋转后的尺寸限制在画布内，然后放到最上层。
    void restorePlacement(Piece piece, int x, int y, int quarterTurns) {
        piece.placed = true;
        piece.rotation = quarterTurns;
        move(piece, x, y);
        layers.add(piece);
    }

    void move(Piece piece, int x, int y) {
        piece.x = Math.max(0, Math.min(x, side - piece.width()));
        piece.y = Math.max(0, Math.min(y, side - piece.height()));
    }

    void bringToFront(Piece piece) {
        layers.remove(piece);
        layers.add(piece);
    }

    void rotate(Piece piece) {
        // Swapped sides can overhang, so move re-clamps: a 10×4 piece at y=45 on side 52 becomes
        // 4×10 and moves to y=42.
        piece.rotation = (piece.rotation + 1) % 4;
        move(piece, piece.x, piece.y);
    }

    void remove(Piece piece) {
        layers.remove(piece);
        piece.placed = false;
    }

    Piece at(int x, int y) {
        // Checks the top layer first so the topmost bounding box wins, even where its cells are
        // background.
        for (int i = layers.size() - 1; i >= 0; i--) {
            Piece p = layers.get(i);
            if (x >= p.x && x < p.x + p.width() && y >= p.y && y < p.y + p.height()) return p;
        }
        return null;
    }

    private Swatch[] visibleSwatches() {
        // Null marks empty cells; only non-background cells overwrite, so lower layers show
        // through the background cells of higher ones.
        Swatch[] output = new Swatch[side * side];
        for (Piece piece : layers) {
            int w = piece.unrotatedWidth(), h = piece.unrotatedHeight();
            byte[] cells = piece.sampledIndices();
            Swatch[] swatches = new Swatch[piece.source.palette.length + 1];
            for (int i = 1; i < swatches.length; i++) {
                swatches[i] = new Swatch(piece.source.palette[i - 1], piece.source.color(i));
            }
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    int index = cells[y * w + x] & 0xff;
                    if (index == 0) continue;
                    int dx = x, dy = y;
                    // Case 1 turns clockwise, sending the top-left cell to column h−1 of row 0;
                    // case 2 is a half turn and case 3 turns counter-clockwise.
                    switch (piece.rotation) {
                        case 1: dx = h - 1 - y; dy = x; break;
                        case 2: dx = w - 1 - x; dy = h - 1 - y; break;
                        case 3: dx = y; dy = w - 1 - x; break;
                    }
                    int tx = piece.x + dx, ty = piece.y + dy;
                    output[ty * side + tx] = swatches[index];
                }
            }
        }
        return output;
    }

    private static final class Swatch {
        final int argb;
        final ColorCard.Color reference;
        /**
         * Cells with a colour-card reference are grouped by that reference, others by their ARGB
         * value; colorCount and toPattern count colours by this key.
         */
        final Object identity;
        Swatch(int argb, ColorCard.Color reference) {
            this.argb = argb;
            this.reference = reference;
            this.identity = reference == null ? argb : reference;
        }
    }

    int[] pixels() {
        Swatch[] swatches = visibleSwatches();
        int[] output = new int[swatches.length];
        for (int i = 0; i < swatches.length; i++) {
            if (swatches[i] != null) output[i] = swatches[i].argb;
        }
        return output;
    }

    int colorCount() {
        Set<Object> colors = new HashSet<>();
        for (Swatch swatch : visibleSwatches()) if (swatch != null) colors.add(swatch.identity);
        return colors.size();
    }

    Pattern toPattern(String name) {
        Swatch[] swatches = visibleSwatches();
        // Builds the palette in first-seen row-major order, numbering identities from 1 so that 0
        // stays background.
        Map<Object, Integer> colorToIndex = new HashMap<>();
        List<Swatch> palette = new ArrayList<>();
        byte[] cells = new byte[swatches.length];
        for (int i = 0; i < swatches.length; i++) {
            Swatch swatch = swatches[i];
            if (swatch == null) continue;
            Integer index = colorToIndex.get(swatch.identity);
            if (index == null) {
                if (palette.size() == Pattern.MAX_COLORS) throw new IllegalArgumentException("合并图纸最多支持 255 种色号，请减少用色后再合并");
                palette.add(swatch);
                index = palette.size();
                colorToIndex.put(swatch.identity, index);
            } else if (swatch.reference != null && palette.get(index - 1).argb != swatch.argb) {
                throw new IllegalArgumentException("同一色卡版本的色号「" + swatch.reference.code + "」对应不同颜色，请检查源图纸的色卡");
            }
            cells[i] = (byte) index.intValue();
        }
        int[] colors = new int[palette.size()];
        ColorCard.Color[] references = new ColorCard.Color[palette.size()];
        for (int i = 0; i < palette.size(); i++) {
            Swatch swatch = palette.get(i);
            colors[i] = swatch.argb;
            references[i] = swatch.reference;
        }
        return new Pattern(UUID.randomUUID().toString(), name, side, side, colors, cells, references);
    }
}
