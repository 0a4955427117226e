/*
 * Checks how Layout.build turns text into voxels without a server, against two palettes: "white"
 * with one face block and no extras, and "fire" with a three-block gradient, a depth block, an
 * outline and edge blocks. build fills a Layout.Spec with the text and lets each test set its
 * options; blocks counts voxels by block, and at finds the block at one u, v, w cell, with v
 * counted up from the bottom row and w into the depth. The Font and Rich checks at the end need no
 * layout.
 */
package fyi.coolapps.skywriter;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/** Layout, Font and Rich: how text becomes blocks and colours. */
class LayoutTest {

    static final Map<String, Layout.Palette> PALETTES = new LinkedHashMap<>();

    static {
        // With nulls the palette falls back: the outline block later shows up as black_concrete.
        PALETTES.put("white", new Layout.Palette("white", List.of("white_concrete"), null, null).edges(null, null, null));
        // Fire's second block fills the back layers, its third is the outline, and the edges give
        // the bevel light and dark blocks and a block that shows up in the stars.
        PALETTES.put("fire", new Layout.Palette("fire", List.of("yellow_concrete", "orange_concrete", "red_concrete"), "red_terracotta", "black_wool")
                .edges("yellow_wool", "brown_wool", "shroomlight"));
    }

    static Layout.Result build(String text, java.util.function.Consumer<Layout.Spec> how) {
        Layout.Spec s = new Layout.Spec();
        s.text = text;
        how.accept(s);
        return Layout.build(s, PALETTES);
    }

    static Map<String, Long> blocks(Layout.Result r) {
        return r.voxels.stream().collect(Collectors.groupingBy(v -> v.block, Collectors.counting()));
    }

    static String at(Layout.Result r, int u, int v, int w) {
        // The first voxel at the cell wins; null means the cell is empty.
        for (Layout.Voxel x : r.voxels) if (x.u == u && x.v == v && x.w == w) return x.block;
        return null;
    }

    @Test
    void scaleSmoothAndThicken() {
        boolean[][] one = {{true}};
        // Scale 2 turns one cell into a 2x2 square: 4 cells.
        assertEquals(4, count(Layout.scaleUp(one, 2, false)));
        boolean[][] diagonal = {{true, false, false}, {false, true, false}, {false, false, true}};
        // Three diagonal cells at scale 4 give a 12x12 grid; unsmoothed that is 3 times 16, the 48
        // checked below.
        boolean[][] smooth = Layout.scaleUp(diagonal, 4, true);
        assertFalse(smooth[4][7], "the corner away from the stroke is cut");
        assertTrue(smooth[4][4]);
        assertEquals(48, count(Layout.scaleUp(diagonal, 4, false)));
        boolean[][] step = {{true, true}, {true, false}};
        // The step scaled by 2 is 4x4; cell 2,2 is the corner of the empty quarter that smoothing
        // fills.
        assertTrue(Layout.scaleUp(step, 2, true)[2][2], "the inner corner of a step is filled");
        assertFalse(Layout.scaleUp(step, 2, false)[2][2]);
        // Thickening by 0 hands back the same array, not a copy.
        assertSame(one, Layout.thicken(one, 0));
        assertEquals(4, count(Layout.thicken(one, 1)));
        // Thickening grows the grid by n: 1x1 becomes 2x2 at 1 and 3 rows at 2.
        assertEquals(3, Layout.thicken(one, 2).length);
    }

    private static int count(boolean[][] g) {
        int n = 0;
        for (boolean[] row : g) for (boolean b : row) if (b) n++;
        return n;
    }

    @Test
    void lettersTagsAndPlainBuild() {
        // Only letters count: the tag, the space and the bar are left out of "Hi there|x", leaving
        // 8.
        assertEquals(8, Layout.letters("{fire}Hi there|x"));
        assertEquals(0, Layout.letters("{fire} {white}"));
        // Only {a} and {B} are tags; "{ a }" has spaces and "{c" is never closed.
        assertEquals(2, Layout.tags("{a}{B}{ a }{c"));
        Layout.Result r = build("I", s -> {});
        assertEquals(11, r.voxels.size());
        assertEquals(3, r.width);
        assertEquals(7, r.height);
        assertEquals(1, r.centre);
        assertEquals(1, r.letters);
        // Scale 2 makes each cell 2x2: 11 times 4 is 44.
        assertEquals(44, build("I", s -> s.scale = 2).voxels.size());
        // With 7 rows and a lean of 2, (7 - 1) / 2 adds 3 columns.
        assertEquals(3 + 3, build("I", s -> s.slant = 2).width, "slant adds (rows - 1) / lean columns");
        // Depth 2 repeats the 11 cells in a second layer: 22.
        assertEquals(22, build("I", s -> s.depth = 2).voxels.size());
        Layout.Result lines = build("I|III", s -> {});
        // "III" is three 3-wide letters with a column between each: 11; two 7-row lines with 2
        // rows between give 16.
        assertEquals(11, lines.width);
        assertEquals(16, lines.height);
        assertEquals("white_concrete", at(lines, 4, 15, 0), "the short line is centred");
        assertEquals(null, at(lines, 0, 15, 0));
        // Unknown characters and palettes are collected in the result, not thrown.
        assertEquals(List.of('€'), build("I€", s -> {}).unknownChars);
        assertEquals(List.of("nope"), build("I", s -> s.palette = "nope").unknownPalettes);
    }

    @Test
    void paletteTagsGradientsAndBevel() {
        Layout.Result multi = build("{fire}I{white}I", s -> {});
        // With multi on, each tag switches palette mid-text, so two palettes are used.
        assertEquals(2, multi.palettesUsed);
        assertTrue(blocks(multi).containsKey("white_concrete") && blocks(multi).containsKey("red_concrete"));
        Layout.Result single = build("{fire}I{white}I{zzz}", s -> s.multi = false);
        assertEquals(1, single.palettesUsed);
        assertFalse(blocks(single).containsKey("white_concrete"), "without multi only a leading tag sets the palette");
        // The unknown tag is still reported even though it colours nothing.
        assertEquals(List.of("zzz"), single.unknownPalettes);
        Layout.Result fire = build("I", s -> s.palette = "fire");
        // The gradient starts at the top row, v 6, with the first face block and ends at the
        // bottom with the last.
        assertEquals("yellow_concrete", at(fire, 0, 6, 0), "gradient rows run top to bottom");
        assertEquals("red_concrete", at(fire, 0, 0, 0));
        // All 11 cells of the back layer take fire's depth block.
        assertEquals(Long.valueOf(11), blocks(build("I", s -> { s.palette = "fire"; s.depth = 2; })).get("red_terracotta"));
        Layout.Result bevel = build("I", s -> { s.palette = "fire"; s.bevel = true; });
        assertEquals("yellow_wool", at(bevel, 0, 6, 0));
        // The bottom-right of the bottom bar takes the dark edge block.
        assertEquals("brown_wool", at(bevel, 1, 0, 0));
        assertEquals("yellow_wool", at(bevel, 0, 0, 0), "a stroke one block tall takes the light");
        // Cells inside the stem keep their gradient colour; the middle row is orange.
        assertEquals("orange_concrete", at(bevel, 1, 3, 0));
        // With the gradient off, the top row no longer takes the first block.
        assertEquals("orange_concrete", at(build("I", s -> { s.palette = "fire"; s.gradient = false; }), 0, 6, 0));
    }

    @Test
    void outlineHaloBoardOrbitStarsShadowAndLights() {
        Layout.Result outline = build("I", s -> s.outline = true);
        // The outline adds a column on each side: 3 plus 2 is 5.
        assertEquals(5, outline.width);
        assertEquals("black_concrete", at(outline, 0, 0, 0));
        Layout.Result fireOutline = build("I", s -> { s.outline = true; s.palette = "fire"; s.depth = 2; });
        assertEquals("black_wool", at(fireOutline, 0, 0, 1), "the outline runs through the depth");
        Layout.Result halo = build("I", s -> s.glow = true);
        assertEquals("sea_lantern", at(halo, 0, 0, 0));
        // Glow rings the letter with sea_lantern but adds no layer, so depth stays 1.
        assertEquals(1, halo.depth);
        Layout.Result board = build("I", s -> s.board = "stone");
        assertEquals("smooth_stone", at(board, 0, 0, 0));
        assertEquals("smooth_stone", at(board, 0, 0, 1));
        assertEquals("stone", at(board, 1, 1, 1));
        // The board puts stone behind the letter and a smooth_stone rim across both layers, giving
        // depth 2.
        assertEquals(2, board.depth);
        Layout.Result orbit = build("II", s -> s.orbit = "fire");
        assertTrue(orbit.voxels.stream().anyMatch(v -> v.w == -1), "the near half is in front");
        assertTrue(orbit.voxels.stream().anyMatch(v -> v.w == 1), "the far half is behind");
        // The ring passes in front and behind the letters and widens the result.
        assertTrue(orbit.width > build("II", s -> {}).width);
        Layout.Result stars = build("II", s -> { s.stars = 2; s.palette = "fire"; });
        assertEquals(2, stars.stars);
        assertTrue(blocks(stars).containsKey("shroomlight"));
        Layout.Result shadow = build("I", s -> s.shadow = 1);
        assertEquals("white_concrete", at(shadow, 1, 0, 1), "the shadow is offset right, down and back");
        // The shadow is the face block shifted one right, one down and one back, which adds a
        // layer.
        assertEquals(2, shadow.depth);
        Layout.Result lit = build("I", s -> s.lit = true);
        assertEquals(Layout.LIGHT, at(lit, 0, 6, -1));
        // Only some front cells get a light, so the lights are spaced out.
        assertNotEquals(Layout.LIGHT, at(lit, 1, 6, -1));
    }

    @Test
    void fontFoldsAccentsAndUnknowns() {
        assertEquals('-', Font.fold('—'));
        assertEquals('S', Font.fold('ß'));
        assertEquals('♥', Font.fold('❤'));
        assertTrue(Font.CLASSIC.accented('é'));
        assertTrue(Font.CLASSIC.has('ñ'));
        assertFalse(Font.MINI.has('#'));
        boolean[][] e = Font.CLASSIC.cells('É', true);
        // With accents drawn, É is 10 rows tall, the acute on the top row.
        assertEquals(10, e.length);
        assertTrue(e[0][3], "the acute sits over the glyph");
        // Without accents, É is drawn as plain E.
        assertArrayEquals(Font.CLASSIC.cells('E', false), Font.CLASSIC.cells('É', false));
        // Characters the font lacks are drawn as ?.
        assertArrayEquals(Font.MINI.cells('?', false), Font.MINI.cells('€', false));
        // One accented letter makes the whole layout 10 rows tall instead of 7.
        assertEquals(10, build("Ñ", s -> {}).height, "one accent makes the lines taller");
        // Font names are matched without case.
        assertEquals(Font.MINI, Font.of("MINI"));
    }

    @Test
    void richColoursGradientsAndCodes() {
        String red = Rich.colour(new int[] {255, 0, 0}), blue = Rich.colour(new int[] {0, 0, 255});
        // A colour is §x followed by each hex digit with its own §.
        assertEquals("§x§f§f§0§0§0§0", red);
        // With the second argument false, the gradient span takes only its start colour; a §r
        // closes it.
        assertEquals(red + "ab§r", Rich.render("<gradient:#ff0000:#0000ff>ab</gradient>", false, false, 0));
        // With it true, each character steps along the gradient: the first is red, the last blue.
        assertEquals(red + "a" + blue + "b§r", Rich.render("<gradient:#ff0000:#0000ff>ab</gradient>", true, false, 0));
        // With the third flag and an offset of 0.5 the two ends swap.
        assertEquals(blue + "a" + red + "b§r", Rich.render("<gradient:#ff0000:#0000ff>ab</gradient>", true, true, 0.5));
        // Tags match without case; the second of two characters sits halfway round the hue.
        assertEquals(red + "a" + Rich.colour(Rich.hue(0.5)) + "b§r", Rich.render("<RAINBOW>ab</rainbow>", true, false, 0));
        // &#rrggbb gives a hex colour and & codes are lower-cased, so &L becomes §l.
        assertEquals(red + "x§ly", Rich.render("&#ff0000x&Ly", false, false, 0));
        assertEquals(red + "x", Rich.render("&x&f&f&0&0&0&0x", false, false, 0));
        // Bold is set again after each colour inside the span, since the colour code would clear
        // it.
        assertEquals("§l" + red + "§la§r", Rich.render("&l<gradient:#ff0000>a</gradient>", true, false, 0), "decorations carry into a span");
        // &r inside the span clears the bold, so b gets only its colour.
        assertEquals("§l" + red + "§la" + red + "b§r", Rich.render("&l<gradient:#ff0000>a&rb</gradient>", false, false, 0));
        // An unclosed tag is left as literal text.
        assertEquals("<gradient:#ff0000>ab", Rich.render("<gradient:#ff0000>ab", true, false, 0));
        assertTrue(Rich.hasTags("x <Rainbow>y"));
        // & codes alone are not tags.
        assertFalse(Rich.hasTags("&ax"));
    }
}
