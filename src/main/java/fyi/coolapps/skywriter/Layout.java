package fyi.coolapps.skywriter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Lays text out as blocks in 3D space.
 *
 * The result is a flat list of (position, block) pairs.
 */
final class Layout {
    /** Tilt of the orbit ellipse, in degrees. */
    static final double ORBIT_TILT = 14;

    /** Block placed in front of the lettering as a light source. */
    static final String LIGHT = "light";

    private Layout() {}

    /** A named set of blocks: the face gradient from top to bottom, plus optional back, outline and edge blocks. */
    static final class Palette {
        final String name;
        final List<String> face;
        final String back;     // rear layers; null uses the face block
        final String outline;
        // edge highlights on the face's extremes; null means plain material
        String light, dark, glow;

        Palette(String name, List<String> face, String back, String outline) {
            this.name = name;
            this.face = face;
            // Empty strings are stored as null, so later checks need only test for null.
            this.back = back == null || back.isEmpty() ? null : back;
            this.outline = outline == null || outline.isEmpty() ? null : outline;
        }

        Palette edges(String light, String dark, String glow) {
            this.light = light == null || light.isEmpty() ? null : light;
            this.dark = dark == null || dark.isEmpty() ? null : dark;
            this.glow = glow == null || glow.isEmpty() ? null : glow;
            return this;
        }
        /**
         * Returns the middle entry of the face list; with 4 entries that is index 2. An empty face
         * list makes this throw.
         */
        String main() { return face.get(face.size() / 2); }
    }

    static final class Spec {
        String text = "";
        Font font = Font.CLASSIC;
        int scale = 1, depth = 1, spacing = -1;
        boolean outline = false, gradient = true, multi = true;
        String palette = "white", board = null;
        String frame = "smooth_stone";
        String orbit = null;
        boolean smooth = false;
        int weight = 0, slant = 0, shadow = 0, stars = 0;
        boolean glow = false;
        boolean bevel = false;
        boolean lit = false;
    }

    static final class Voxel {
        final int u, v, w;
        final String block;
        Voxel(int u, int v, int w, String block) {
            this.u = u; this.v = v; this.w = w; this.block = block;
        }
    }

    static final class Result {
        final List<Voxel> voxels = new ArrayList<>();
        int width, height, depth, centre, letters, palettesUsed, stars;
        final List<String> unknownPalettes = new ArrayList<>();
        final List<Character> unknownChars = new ArrayList<>();
    }

    private static final class Ch {
        final char c; final int palette;
        Ch(char c, int palette) { this.c = c; this.palette = palette; }
    }

    static int letters(String text) {
        int n = 0; boolean inTag = false;
        for (char c : text.toCharArray()) {
            // An unclosed '{' hides everything after it from the count.
            if (inTag) { if (c == '}') inTag = false; }
            else if (c == '{') inTag = true;
            else if (c != ' ' && c != '|' && c != '\n') n++;
        }
        return n;
    }

    /** Counts the distinct `{palette}` tags in a string. */
    static int tags(String text) {
        List<String> seen = new ArrayList<>();
        // Counting stops at the first '{' that has no '}' after it. Names are trimmed and
        // lowercased before they are compared.
        for (int i = 0; (i = text.indexOf('{', i)) >= 0; i++) {
            int end = text.indexOf('}', i);
            if (end < 0) break;
            String name = text.substring(i + 1, end).trim().toLowerCase(Locale.ROOT);
            if (!seen.contains(name)) seen.add(name);
            i = end;
        }
        return seen.size();
    }

    /**
     * Scales a glyph grid up by `scale`. With `smooth`, the corners of
     * one-block diagonal strokes and of stair steps are cut or filled, so
     * diagonals look less jagged.
     */
    static boolean[][] scaleUp(boolean[][] glyph, int scale, boolean smooth) {
        int rows = glyph.length, cols = glyph[0].length;
        boolean[][] out = new boolean[rows * scale][cols * scale];
        // Scale 1 gives 0, so there is no smoothing. At scale 4, smoothAt is 2 and each corner cut
        // is the 3 sub-cells with fromN + fromW < 2.
        int smoothAt = scale / 2;
        for (int r = 0; r < rows; r++) for (int c = 0; c < cols; c++) {
            boolean on = glyph[r][c];
            boolean n = r > 0 && glyph[r - 1][c];
            boolean s = r + 1 < rows && glyph[r + 1][c];
            boolean w = c > 0 && glyph[r][c - 1];
            boolean e = c + 1 < cols && glyph[r][c + 1];
            boolean nw = r > 0 && c > 0 && glyph[r - 1][c - 1];
            boolean ne = r > 0 && c + 1 < cols && glyph[r - 1][c + 1];
            boolean sw = r + 1 < rows && c > 0 && glyph[r + 1][c - 1];
            boolean se = r + 1 < rows && c + 1 < cols && glyph[r + 1][c + 1];
            // A cell joined to the rest only by two opposite diagonal
            // neighbours is part of a one-block diagonal stroke.
            boolean slash = on && ne && sw && !n && !w && !s && !e && !nw && !se;
            boolean backslash = on && nw && se && !n && !w && !s && !e && !ne && !sw;
            for (int dr = 0; dr < scale; dr++) for (int dc = 0; dc < scale; dc++) {
                boolean fill = on;
                // For booleans, n == w, n != on and w != s force s == on, and n != e forces e ==
                // on. So a step corner is only rounded when both opposite neighbours match this
                // cell.
                if (smooth && smoothAt > 0) {
                    int fromN = dr, fromS = scale - 1 - dr, fromW = dc, fromE = scale - 1 - dc;
                    if (slash && (fromN + fromW < smoothAt || fromS + fromE < smoothAt)) fill = false;
                    else if (backslash && (fromN + fromE < smoothAt || fromS + fromW < smoothAt)) fill = false;
                    // In a corner where both touching neighbours agree and differ
                    // from this cell, take their value, rounding off the step.
                    else if (fromN + fromW < smoothAt && n == w && n != on && w != s && n != e) fill = n;
                    else if (fromN + fromE < smoothAt && n == e && n != on && e != s && n != w) fill = n;
                    else if (fromS + fromW < smoothAt && s == w && s != on && w != n && s != e) fill = s;
                    else if (fromS + fromE < smoothAt && s == e && s != on && e != n && s != w) fill = s;
                }
                out[r * scale + dr][c * scale + dc] = fill;
            }
        }
        return out;
    }

    /** Widens every stroke downward and to the right by `weight` blocks. */
    static boolean[][] thicken(boolean[][] glyph, int weight) {
        // Weight 0 or less returns the same array, not a copy.
        if (weight <= 0) return glyph;
        int h = glyph.length, w = glyph[0].length;
        boolean[][] out = new boolean[h + weight][w + weight];
        for (int r = 0; r < h; r++) for (int c = 0; c < w; c++) {
            if (!glyph[r][c]) continue;
            // Each set cell becomes a (weight+1) by (weight+1) square, so the grid grows by weight
            // in each direction.
            for (int dr = 0; dr <= weight; dr++) for (int dc = 0; dc <= weight; dc++) out[r + dr][c + dc] = true;
        }
        return out;
    }

    static Result build(Spec s, Map<String, Palette> palettes) {
        Result out = new Result();
        Font font = s.font;
        int scale = Math.max(1, s.scale), depth = Math.max(1, s.depth);
        // Weight is clamped to 0..scale-1, so scale 1 always gives weight 0.
        int weight = Math.max(0, Math.min(s.weight, Math.max(0, scale - 1)));
        // A negative spacing means the gap between glyphs equals the scale.
        int tracking = s.spacing < 0 ? scale : s.spacing;
        // rows per column of lean along the x axis; at least 2
        int lean = s.slant > 0 ? Math.max(2, s.slant) : 0;
        int shadow = Math.max(0, s.shadow);

        // Parse the text into lines of cells, switching palette where it says so.
        List<Palette> used = new ArrayList<>();
        // An unknown base palette is reported as written. The first palette in map order stands in
        // for it, or a built-in white one when the map is empty.
        Palette first = palettes.get(s.palette.toLowerCase(Locale.ROOT));
        if (first == null) {
            out.unknownPalettes.add(s.palette);
            first = palettes.isEmpty()
                    ? new Palette("white", Collections.singletonList("white_concrete"), null, null)
                    : palettes.values().iterator().next();
        }
        used.add(first);

        List<List<Ch>> lines = new ArrayList<>();
        List<Ch> line = new ArrayList<>();
        int current = 0;
        boolean needsAbove = false;

        // The two-character sequence backslash-n in the text also breaks the line.
        String text = s.text.replace("\\n", "|");
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '{') {
                int end = text.indexOf('}', i);
                // A '{' with no later '}' is not a tag and falls through as an ordinary character.
                if (end > i) {
                    String name = text.substring(i + 1, end).trim().toLowerCase(Locale.ROOT);
                    Palette p = palettes.get(name);
                    if (p == null) { if (!out.unknownPalettes.contains(name)) out.unknownPalettes.add(name); }
                    else if (s.multi) {
                        if (!used.contains(p)) used.add(p);
                        current = used.indexOf(p);
                    } else if (line.isEmpty() && lines.isEmpty()) used.set(0, p);
                    i = end;
                    continue;
                }
            }
            if (c == '|' || c == '\n') { lines.add(line); line = new ArrayList<>(); continue; }
            if (c != ' ' && !font.has(c) && !out.unknownChars.contains(c)) out.unknownChars.add(c);
            // One accented character anywhere makes every glyph use the taller grid, so all lines
            // share one height.
            if (font.accented(c)) needsAbove = true;
            line.add(new Ch(c, current));
        }
        lines.add(line);
        out.palettesUsed = used.size();

        int above = needsAbove ? font.above : 0;
        int rows = above + font.height;
        // For example, above 2, height 7, scale 3 and weight 1 give 9 * 3 + 1 = 28 rows.
        int lineH = rows * scale + weight; // thickening adds `weight` rows once
        int lineGap = 2 * scale;
        int aboveBlocks = above * scale;
        int bodyBlocks = font.height * scale + weight;
        // Extra columns so the most skewed row still fits. With lineH 28 and lean 3, the top row
        // shifts by 27 / 3 = 9.
        int leanMax = lean > 0 ? (lineH - 1) / lean : 0;

        // Render each line to a bitmap first, so it can be centred and boarded.
        List<int[][]> lineGrids = new ArrayList<>();
        int width = 0;
        for (List<Ch> l : lines) {
            // Glyphs are built and scaled once, then measured and drawn.
            List<boolean[][]> built = new ArrayList<>();
            int w = 0;
            for (int i = 0; i < l.size(); i++) {
                Ch ch = l.get(i);
                boolean[][] t = ch.c == ' ' ? null
                        : thicken(scaleUp(font.cells(ch.c, needsAbove), scale, s.smooth), weight);
                built.add(t);
                // Tracking is added between items but not after the last one.
                w += t == null ? font.space * scale : t[0].length;
                if (i + 1 < l.size()) w += tracking;
            }
            // Indexed [column][row]. -1 is empty; anything else is an index into `used`.
            int[][] grid = new int[Math.max(w, 0) + leanMax][lineH];
            for (int[] col : grid) Arrays.fill(col, -1);
            int x = 0;
            for (int i = 0; i < l.size(); i++) {
                boolean[][] t = built.get(i);
                if (t == null) { x += font.space * scale + tracking; continue; }
                out.letters++;
                for (int r = 0; r < t.length; r++) {
                    int skew = lean > 0 ? (lineH - 1 - r) / lean : 0;
                    for (int cc = 0; cc < t[r].length; cc++)
                        if (t[r][cc]) grid[x + cc + skew][r] = l.get(i).palette;
                }
                x += t[0].length + tracking;
            }
            lineGrids.add(grid);
            width = Math.max(width, grid.length);
        }
        // For example, 2 lines of 28 rows with a gap of 6 give 62.
        int textH = lineGrids.size() * lineH + (lineGrids.size() - 1) * lineGap;

        // The margin carries whichever of these is wanted: the outline, the halo
        // around it, the stars at the corners, the board behind, and room for an
        // orbit to pass without cutting the letters.
        int stroke = Math.max(1, scale / 2);
        int starN = Math.max(0, s.stars);
        int margin = (s.outline ? 1 : 0) + (s.glow ? 1 : 0)
                + (starN > 0 ? stroke + 1 : 0);
        int mx = margin, my = margin;
        boolean hasBoard = s.board != null && !s.board.isEmpty();
        // The board gets scale + 2 blocks beyond the outline, halo and star room.
        if (hasBoard) { margin += scale + 2; mx = margin; my = margin; }
        Palette orb = null;
        if (s.orbit != null && !s.orbit.isEmpty()) {
            orb = palettes.get(s.orbit.toLowerCase(Locale.ROOT));
            if (orb == null && !out.unknownPalettes.contains(s.orbit)) out.unknownPalettes.add(s.orbit);
        }
        double aO = 0, bO = 0, ct = 0, st = 0;
        int orbW = 0;
        if (orb != null) {
            ct = Math.cos(Math.toRadians(ORBIT_TILT));
            st = Math.sin(Math.toRadians(ORBIT_TILT));
            orbW = Math.max(2, scale / 2 + 1);
            aO = width / 2.0 + Math.max(2 * scale, width / 6);
            // Each margin is the extent of the tilted ellipse on that axis plus
            // the ring's stroke.
            bO = Math.max(3, textH * 0.32);
            double needX = Math.sqrt(aO * aO * ct * ct + bO * bO * st * st) + orbW;
            double needY = Math.sqrt(aO * aO * st * st + bO * bO * ct * ct) + orbW;
            // Each margin only grows, so an orbit never shrinks room already reserved.
            mx = Math.max(mx, (int) Math.ceil(needX - width / 2.0) + 1);
            my = Math.max(my, (int) Math.ceil(needY - textH / 2.0) + 1);
        }

        // The shadow's offset is reserved once, on the right and at the bottom.
        int aw = width + 2 * mx + shadow, ah = textH + 2 * my + shadow;
        int[][] mat = new int[aw][ah];
        int[][] rowAt = new int[aw][ah];
        for (int[] col : mat) Arrays.fill(col, -1);
        for (int l = 0; l < lineGrids.size(); l++) {
            int[][] g = lineGrids.get(l);
            int x0 = mx + (width - g.length) / 2, y0 = my + l * (lineH + lineGap);
            for (int cc = 0; cc < g.length; cc++) for (int r = 0; r < lineH; r++) {
                if (g[cc][r] < 0) continue;
                mat[x0 + cc][y0 + r] = g[cc][r];
                // Row keys the gradient by position in the line, not by where this
                // line happens to sit, so accented and plain text shade the same.
                rowAt[x0 + cc][y0 + r] = Math.max(0, r - aboveBlocks);
            }
        }

        // Outline and halo are one extra block around the face, each taking the
        // palette of a neighbour.
        int[][] ring = new int[aw][ah], halo = new int[aw][ah];
        for (int[] col : ring) Arrays.fill(col, -1);
        for (int[] col : halo) Arrays.fill(col, -1);
        // The ring and halo take the palette of the first filled neighbour that near() finds. The
        // halo may sit against the outline as well as the face.
        if (s.outline) for (int x = 0; x < aw; x++) for (int y = 0; y < ah; y++)
            if (mat[x][y] < 0) ring[x][y] = near(mat, null, x, y, aw, ah);
        if (s.glow) for (int x = 0; x < aw; x++) for (int y = 0; y < ah; y++)
            if (mat[x][y] < 0 && ring[x][y] < 0) halo[x][y] = near(mat, ring, x, y, aw, ah);

        int layers = depth + shadow;
        // add() keeps only the first block at a position. The order below decides who wins: orbit,
        // then board, stars, letters and shadow.
        Set<Long> seen = new HashSet<>();

        // The orbit is placed first: its near half in front of the letters, its
        // far half behind them and any board.
        if (orb != null) {
            double cx = mx + width / 2.0, cy = my + textH / 2.0;
            // With a board, the far half of the ring sits one layer behind the board slab at depth
            // + shadow.
            int w0 = layers + (hasBoard ? 1 : 0);
            for (int x = 0; x < aw; x++) for (int y = 0; y < ah; y++) {
                double dx = x + 0.5 - cx, dy = y + 0.5 - cy;
                double u = dx * ct - dy * st, v = dx * st + dy * ct;
                double rr = Math.hypot(u / aO, v / bO);
                double ang = Math.atan2(v / bO, u / aO);
                // Radius of the ellipse at this angle
                double r = aO * bO / Math.hypot(bO * Math.cos(ang), aO * Math.sin(ang));
                // Thickest at angle 0, thinning toward the opposite side
                double h = 0.5 + 0.5 * Math.cos(ang);
                double thick = 1 + (orbW - 1) * Math.pow(h, 1.5);
                // Where the ring is thin, it is drawn dashed.
                if (Math.abs(rr - 1) * r > thick / 2) continue;
                // Dashes are about 3 blocks long, measured on the semi-major axis; every other
                // dash is skipped.
                if (thick < 1.6 && ((int) Math.floor((ang + Math.PI) * aO / 3) & 1) == 1) continue;
                // The gradient runs top to bottom over the ring's full height, 2 * (bO + orbW),
                // with the index clamped to the list.
                String block = s.gradient && orb.face.size() != 1
                        ? orb.face.get(Math.max(0, Math.min(orb.face.size() - 1,
                            (int) ((dy + bO + orbW) * orb.face.size() / (2 * (bO + orbW)))))) : orb.main();
                // Cells with v >= 0 go in front of the letters at layer -1; the rest go behind.
                add(out, seen, x, ah - 1 - y, v >= 0 ? -1 : w0, block);
            }
            layers = w0 + 1;
        }

        // The board is a slab behind the whole arrangement, with a frame around
        // its edge running through its full depth.
        if (hasBoard) {
            // bx0 is 0 unless the orbit widened mx beyond the margin. In that case the ring
            // extends past the board.
            int bx0 = mx - margin, by0 = my - margin, bd = depth + shadow;
            // The frame is its own material; without one it uses the board's.
            String frame = s.frame != null && !s.frame.isEmpty() ? s.frame : s.board;
            for (int x = bx0; x < aw - bx0; x++) for (int y = by0; y < ah - by0; y++) {
                boolean edge = x == bx0 || y == by0 || x == aw - bx0 - 1 || y == ah - by0 - 1;
                // Frame cells fill layers 0 through bd, so the frame encloses the letters' depth.
                if (edge) for (int w = 0; w <= bd; w++) add(out, seen, x, ah - 1 - y, w, frame);
                else add(out, seen, x, ah - 1 - y, bd, s.board);
            }
            layers = Math.max(layers, bd + 1);
        }

        int letterDepth = depth + shadow;
        // Stars: a cross in front of the lettering at several of its corners,
        // spread evenly over them.
        if (starN > 0) {
            List<int[]> corners = new ArrayList<>();
            // Scanning x first orders the corners by column, then by row.
            for (int x = 0; x < aw; x++) for (int y = 0; y < ah; y++)
                // Top-left corners of the face's own silhouette
                if (mat[x][y] >= 0 && (y == 0 || mat[x][y - 1] < 0) && (x == 0 || mat[x - 1][y] < 0))
                    corners.add(new int[] { x, y });
            int n = Math.min(starN, corners.size());
            for (int i = 0; i < n; i++) {
                // Spreads n picks over the corners. With 10 corners and n = 3, this gives indices
                // 1, 5 and 8.
                int[] c = corners.get((int) (((long) i * corners.size() + corners.size() / 2) / n) % corners.size());
                Palette p = used.get(mat[c[0]][c[1]]);
                // The star takes the glow block of the palette under its corner.
                String block = p.glow != null ? p.glow : "sea_lantern";
                // Every other star gets a longer arm.
                int len = stroke + i % 2;
                for (int d = -len; d <= len; d++) {
                    // The centre is added twice; the second add is dropped.
                    star(out, seen, c[0] + d, c[1], aw, ah, block);
                    star(out, seen, c[0], c[1] + d, aw, ah, block);
                }
                out.stars++;
            }
        }

        for (int x = 0; x < aw; x++) for (int y = 0; y < ah; y++) {
            int p = mat[x][y];
            int u = ah - 1 - y; // row 0 of the bitmap is the top of the text
            if (p >= 0) {
                Palette pal = used.get(p);
                String front;
                if (s.gradient && pal.face.size() != 1) {
                    // rowAt never exceeds bodyBlocks - 1. For example, row 10 of 21 with 3 face
                    // blocks gives index 1.
                    int idx = Math.min(pal.face.size() - 1, rowAt[x][y] * pal.face.size() / bodyBlocks);
                    front = pal.face.get(idx);
                } else front = pal.main();
                // Bevel needs gradient. A one-block-tall stroke gets the light block, because top
                // is checked first.
                if (s.bevel && s.gradient) {
                    // Edges catch the light. Only where the palette has highlights.
                    boolean top = y == 0 || mat[x][y - 1] < 0;
                    boolean bot = y + 1 >= ah || mat[x][y + 1] < 0;
                    if (top && pal.light != null) front = pal.light;
                    else if (bot && pal.dark != null) front = pal.dark;
                }
                add(out, seen, x, u, 0, front);
                // Without gradient, every layer repeats the front block.
                String back = s.gradient && pal.back != null ? pal.back : front;
                for (int w = 1; w < depth; w++) add(out, seen, x, u, w, back);
            } else if (ring[x][y] >= 0) {
                Palette pal = used.get(ring[x][y]);
                // The outline runs through the full depth; the halo fills only the front layer.
                String outline = pal.outline != null ? pal.outline : "black_concrete";
                for (int w = 0; w < depth; w++) add(out, seen, x, u, w, outline);
            } else if (halo[x][y] >= 0) {
                Palette pal = used.get(halo[x][y]);
                add(out, seen, x, u, 0, pal.glow != null ? pal.glow : "sea_lantern");
            } else continue;
            // A light block in front at every second column and row.
            if (s.lit && x % 2 == 0 && y % 2 == 0) add(out, seen, x, u, -1, LIGHT);
        }

        // Shadow: the letters and outline repeated, offset down, right and back
        // by one block per step.
        for (int b = 1; b <= shadow; b++) for (int x = 0; x < aw - b; x++) for (int y = 0; y < ah - b; y++) {
            int p = mat[x][y] >= 0 ? mat[x][y] : ring[x][y];
            if (p < 0) continue;
            Palette pal = used.get(p);
            // With gradient, this uses back, then outline, then main; without gradient, always
            // main.
            String g = s.gradient && pal.back != null ? pal.back
                    : pal.outline != null && s.gradient ? pal.outline : pal.main();
            add(out, seen, x + b, ah - 1 - (y + b), depth - 1 + b, g);
        }

        out.width = aw;
        out.height = ah;
        // The column of the text's centre in output coordinates.
        out.centre = mx + width / 2;
        out.depth = Math.max(layers, letterDepth);
        return out;
    }

    /**
     * Returns the palette index of the first filled neighbour. The scan runs left column first,
     * top to bottom, so at palette boundaries the left and upper neighbours win. Returns -1 if
     * there is none.
     */
    private static int near(int[][] mat, int[][] also, int x, int y, int w, int h) {
        for (int dx = -1; dx <= 1; dx++) for (int dy = -1; dy <= 1; dy++) {
            int nx = x + dx, ny = y + dy;
            if (nx < 0 || ny < 0 || nx >= w || ny >= h) continue;
            if (mat[nx][ny] >= 0) return mat[nx][ny];
            if (also != null && also[nx][ny] >= 0) return also[nx][ny];
        }
        return -1;
    }

    /**
     * Takes a bitmap row (top down) and clips it to the grid. Stars go in front at layer -1.
     */
    private static void star(Result out, Set<Long> seen, int x, int y, int w, int h, String block) {
        if (x < 0 || y < 0 || x >= w || y >= h) return;
        add(out, seen, x, h - 1 - y, -1, block);
    }

    private static void add(Result out, Set<Long> seen, int u, int v, int w, String block) {
        // Positions stay distinct while v fits in 20 bits and w + 16 stays in 0..2^20-1. w here is
        // never below -1.
        long key = ((long) u << 40) ^ ((long) (v & 0xFFFFF) << 20) ^ (w + 16);
        if (seen.add(key)) out.voxels.add(new Voxel(u, v, w, block));
    }
}
