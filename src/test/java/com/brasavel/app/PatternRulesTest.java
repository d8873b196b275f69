package com.brasavel.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Rules of the colour card, the pattern grid, its store and the composition canvas. */
public class PatternRulesTest {
    @Rule public final TemporaryFolder folder = new TemporaryFolder();

    @Test public void colorCardCsvRejectsBadHeadersRowsAndMixedBrands() throws IOException {
        ColorCard card = card("\uFEFF Brand,Version,Code,HEX \n\n\"Mard\",2024,\"A,1\",#ff8800\n");
        assertEquals("A,1", card.colors.get(0).code);
        assertEquals(0xFFFF8800, card.colors.get(0).argb);
        assertEquals("色卡 CSV 表头应为 brand,version,code,hex", csvError("brand,code\nMard,A1\n"));
        assertEquals("第 3 行色卡有误：需要品牌、版本、色号和 #RRGGBB", csvError("brand,version,code,hex\n\nMard,2024,A1,#FF88\n"));
        assertEquals("每个文件只支持一份同品牌、同版本色卡",
                csvError("brand,version,code,hex\nMard,2024,A1,#FF8800\nPerler,2024,A2,#FF8800\n"));
        assertEquals("色卡含有重复色号：A1", csvError("brand,version,code,hex\nMard,2024,A1,#FF8800\nMard,2024,A1,#000000\n"));
    }

    @Test public void pixelsAreReducedToTheColourLimit() {
        int[] pixels = {0xFFFF0000, 0xFFFE0000, 0xFF0000FF, 0x40FFFFFF};
        Pattern pattern = Pattern.fromPixels("四格", 2, 2, pixels, 2);
        assertEquals(2, pattern.palette.length);
        assertEquals(pattern.cells[0], pattern.cells[1]);
        assertNotEquals(pattern.cells[0], pattern.cells[2]);
        assertEquals(0, pattern.cells[3]);
        assertThrows(IllegalArgumentException.class, () -> Pattern.fromPixels("四格", 2, 2, pixels, 256));
    }

    @Test public void cellsAreEditedAndColoursReplacedOrMerged() {
        Pattern blank = Pattern.blank(4);
        Pattern painted = blank.withCell(3, 1, 9);
        assertEquals(9, painted.cells[7]);
        assertEquals(0, blank.cells[7]);
        assertSame(painted, painted.withCell(3, 1, 9));
        assertThrows(IllegalArgumentException.class, () -> blank.withCell(4, 0, 1));
        assertThrows(IllegalArgumentException.class, () -> blank.withCell(0, 0, 10));

        ColorCard.Color a1 = new ColorCard.Color("Mard", "2024", "A1", 0xFF112233);
        Pattern recoloured = painted.replaceColor(9, a1);
        assertEquals("A1", recoloured.colorCode(9));
        assertEquals(0xFF112233, recoloured.palette[8]);
        Pattern merged = recoloured.withCell(0, 0, 1).replaceColor(1, a1);
        assertEquals(8, merged.palette.length);
        assertEquals(8, merged.cells[0]);
        assertEquals(8, merged.cells[7]);
        assertEquals("A1", merged.colorCode(8));
    }

    @Test public void storeSavesLoadsAndDeletesPatternsAndKeepsTheColourCard() throws IOException {
        PatternStore store = new PatternStore(folder.getRoot());
        assertNull(store.loadColorCard());
        store.saveColorCard(card("brand,version,code,hex\nMard,2024,A1,#112233\n"));
        ColorCard.Color a1 = store.loadColorCard().colors.get(0);
        assertEquals(0xFF112233, a1.argb);

        Pattern pattern = Pattern.sample().replaceColor(1, a1);
        store.save(pattern);
        store.save(pattern.renamed("新名"));
        Path file = folder.getRoot().toPath().resolve(pattern.id + ".mqwork");
        Files.copy(file, file.resolveSibling(UUID.randomUUID() + ".mqwork"));
        List<Pattern> loaded = store.loadAll();
        assertEquals(1, loaded.size());
        assertEquals("新名", loaded.get(0).name);
        assertEquals("A1", loaded.get(0).colorCode(1));
        assertArrayEquals(pattern.cells, loaded.get(0).cells);
        store.delete(pattern.id);
        assertEquals(0, store.loadAll().size());
    }

    @Test public void compositionPlacesRotatesAndMergesColours() {
        byte[] full = new byte[40];
        Arrays.fill(full, (byte) 1);
        Pattern bar = new Pattern(UUID.randomUUID().toString(), "条", 10, 4, new int[] {0xFF112233}, full);
        Pattern dot = new Pattern(UUID.randomUUID().toString(), "点", 2, 1, new int[] {0xFF112233, 0xFF445566}, new byte[] {1, 2});
        PatternComposition composition = new PatternComposition(List.of(dot, bar));
        composition.autoArrange();
        PatternComposition.Piece dotPiece = composition.pieces().get(0), barPiece = composition.pieces().get(1);
        assertEquals(52, composition.side());
        assertEquals(10, dotPiece.x);
        assertFalse(composition.place(dotPiece));

        composition.move(barPiece, 0, 45);
        composition.rotate(barPiece);
        assertEquals(4, barPiece.width());
        assertEquals(42, barPiece.y);
        Pattern merged = composition.toPattern("合并");
        assertEquals(2, merged.palette.length);
        assertEquals(42, merged.beadCount());
        assertEquals(1, merged.cells[51 * 52 + 3]);

        ColorCard.Color red = new ColorCard.Color("Mard", "2024", "A1", 0xFFFF0000);
        ColorCard.Color blue = new ColorCard.Color("Mard", "2024", "A1", 0xFF0000FF);
        PatternComposition clash = new PatternComposition(List.of(
                new Pattern(UUID.randomUUID().toString(), "红", 1, 1, new int[] {red.argb}, new byte[] {1}, new ColorCard.Color[] {red}),
                new Pattern(UUID.randomUUID().toString(), "蓝", 1, 1, new int[] {blue.argb}, new byte[] {1}, new ColorCard.Color[] {blue})));
        clash.autoArrange();
        assertThrows(IllegalArgumentException.class, () -> clash.toPattern("合并"));
    }

    private static ColorCard card(String csv) throws IOException {
        return ColorCard.readCsv(new ByteArrayInputStream(csv.getBytes(StandardCharsets.UTF_8)));
    }

    private static String csvError(String csv) {
        return assertThrows(IOException.class, () -> card(csv)).getMessage();
    }
}
