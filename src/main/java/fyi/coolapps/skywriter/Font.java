/*
 * Holds two built-in block fonts that turn a character into a grid of booleans, true where a cell
 * is filled. A character goes through fold (upper-casing and mapping look-alike symbols), then
 * base swaps an accented letter for its plain letter so that glyph is used. accent picks which
 * mark cells draws in the reserved rows on top. Glyphs are registered once, from the static block,
 * through put, which rejects grids of the wrong height or with rows of unequal width. Fonts are
 * reached by name through of.
 */
package fyi.coolapps.skywriter;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/** The block letterforms: every glyph is a grid of rows of equal width, '#' for a filled cell. */
final class Font {

    final String name;
    final int height; // rows per glyph
    final int above; // rows above the glyph reserved for accents
    final int space; // The gap between characters
    /**
     * Keys are folded characters. Accented letters are never stored, only their base letters, and
     * no entry exists for the space character.
     */
    private final Map<Character, String[]> glyphs = new HashMap<>();

    /* Accent marks drawn in the rows above a glyph: acute, tilde and diaeresis. */
    private final String[] acute, tilde, dots;

    private Font(String name, int height, int above, int space, String[] acute, String[] tilde, String[] dots) {
        this.name = name;
        this.height = height;
        this.above = above;
        this.space = space;
        this.acute = acute;
        this.tilde = tilde;
        this.dots = dots;
    }

    /**
     * Rows come as one string split on single spaces, e.g. "### .#. .#." gives three rows of width
     * 3. Putting the same character twice replaces the earlier glyph.
     */
    private void put(char c, String rows) {
        String[] r = rows.split(" ");
        // These checks throw while the static block runs, so a bad glyph makes class
        // initialisation fail with ExceptionInInitializerError rather than leaving a short or
        // ragged grid for cells to read.
        if (r.length != height) throw new IllegalStateException(name + " '" + c + "': " + r.length + " rows");
        for (String row : r) if (row.length() != r[0].length()) throw new IllegalStateException(name + " '" + c + "': ragged rows");
        glyphs.put(c, r);
    }

    /**
     * Matching ignores case, so "MINI" and "Mini" both give MINI; any other name, including null,
     * gives null.
     */
    static Font of(String name) {
        if ("mini".equalsIgnoreCase(name)) return MINI;
        if ("classic".equalsIgnoreCase(name)) return CLASSIC;
        return null;
    }

    /* Which accent a character carries: 1 acute, 2 tilde, 3 diaeresis, 0 none. */
    private static int accent(char c) {
        // Expects an already folded, upper-case character: a lower-case 'é' returns 0 unless it
        // went through fold first.
        switch (c) {
            case 'Á': case 'É': case 'Í': case 'Ó': case 'Ú': return 1;
            case 'Ñ': return 2;
            case 'Ü': return 3;
            default: return 0;
        }
    }

    private static char base(char c) {
        switch (c) {
            case 'Á': return 'A'; case 'É': return 'E'; case 'Í': return 'I';
            case 'Ó': return 'O'; case 'Ú': case 'Ü': return 'U';
            case 'Ñ': return 'N'; default: return c;
        }
    }

    /** A character upper-cased, with dashes, quotes and some symbols mapped to ones the fonts have. */
    static char fold(char c) {
        // Locale.ROOT keeps upper-casing independent of the server's default locale. When the
        // upper-case form is longer than one char, only its first is kept: 'ß' upper-cases to "SS"
        // and folds to 'S'.
        char u = String.valueOf(c).toUpperCase(Locale.ROOT).charAt(0);
        switch (u) {
            case '–': case '—': return '-';
            case '‘': case '’': return '\'';
            case '“': case '”': return '"';
            case '★': case '♦': case '✦': case '✧': return '*';
            case '♥': case '❤': return '♥';
            case '■': case '▬': case '━': case '█': return '▬';
            case '•': case '·': return '·';
            default: return u;
        }
    }

    /**
     * Folding first lets lower-case letters count: 'ñ' folds to 'Ñ', which carries the tilde, so
     * this returns true.
     */
    boolean accented(char c) { return accent(fold(c)) != 0; }

    /** Can this font draw c? Accented letters count through their base letter. */
    boolean has(char c) { char f = fold(c); return f == ' ' || glyphs.containsKey(base(f)); }

    /** How the character is drawn, as rows of cells. withAbove adds the accent rows on top; unknown characters become '?' */
    boolean[][] cells(char c, boolean withAbove) {
        // Example: 'é' folds to 'É', base gives 'E', so the plain E rows are copied and the acute
        // is added above them. A character with no glyph, such as '%' in MINI, gets the '?' grid.
        char f = fold(c);
        String[] rows = glyphs.get(base(f));
        if (rows == null) rows = glyphs.get('?');

        int w = rows[0].length();
        int top = withAbove ? above : 0;
        // With withAbove the grid has above + height rows, 10 for CLASSIC and 7 for MINI. The top
        // rows stay empty unless the character carries an accent.
        boolean[][] out = new boolean[top + height][w];
        for (int y = 0; y < height; y++) for (int x = 0; x < w; x++) out[top + y][x] = rows[y].charAt(x) == '#';

        int a = accent(f);
        if (withAbove && a != 0) {
            String[] mark = a == 1 ? acute : a == 2 ? tilde : dots;
            // Mark rows land in out rows 0 to above - 1, directly over the glyph rows, which start
            // at index top.
            for (int y = 0; y < mark.length && y < above; y++) {
                // Centre the mark over the glyph.
                int shift = (mark[y].length() - w) / 2;
                // Integer division centres the mark: the 5-wide CLASSIC acute over the 3-wide 'I'
                // gives shift 1, so glyph columns 0 to 2 read mark columns 1 to 3, and the '#' at
                // mark column 3 lands on glyph column 2.
                for (int x = 0; x < w; x++) {
                    int mx = x + shift;
                    // The bounds test skips columns that fall outside the mark when shift is
                    // negative, and mark cells beyond the glyph's width are never read, so the
                    // grid keeps width w.
                    if (mx >= 0 && mx < mark[y].length() && mark[y].charAt(mx) == '#') out[y][x] = true;
                }
            }
        }
        return out;
    }

    /* The two built-in fonts, each with its acute, tilde and diaeresis marks. */
    static final Font CLASSIC = new Font("classic", 7, 3, 3,
            new String[]{"...#.", "..#..", "....."},
            new String[]{".##.#", "#.##.", "....."},
            new String[]{".....", ".#.#.", "....."});
    /**
     * The MINI marks are 3 wide like most MINI glyphs, so over those glyphs they sit with shift 0,
     * and their two rows match above.
     */
    static final Font MINI = new Font("mini", 5, 2, 2,
            new String[]{".#.", "..."},
            new String[]{"###", "..."},
            new String[]{"#.#", "..."});

    static {
        {
        // Runs after CLASSIC and MINI are assigned, because static initialisers run in textual
        // order; calling put on a still-null field would throw.
        Font f = CLASSIC;
        /* ─ Letters ─ */
        f.put('A', ".###. #...# #...# ##### #...# #...# #...#");
        f.put('B', "####. #...# #...# ####. #...# #...# ####.");
        f.put('C', ".###. #...# #.... #.... #.... #...# .###.");
        f.put('D', "####. #...# #...# #...# #...# #...# ####.");
        f.put('E', "##### #.... #.... ####. #.... #.... #####");
        f.put('F', "##### #.... #.... ####. #.... #.... #....");
        f.put('G', ".###. #...# #.... #.### #...# #...# .###.");
        f.put('H', "#...# #...# #...# ##### #...# #...# #...#");
        // Glyph widths may differ between characters, 3 for 'I' and 5 for most letters; only the
        // rows within one glyph must match.
        f.put('I', "### .#. .#. .#. .#. .#. ###");
        f.put('J', "..### ...#. ...#. ...#. ...#. #..#. .##..");
        f.put('K', "#...# #..#. #.#.. ##... #.#.. #..#. #...#");
        f.put('L', "#.... #.... #.... #.... #.... #.... #####");
        f.put('M', "#...# ##.## #.#.# #.#.# #...# #...# #...#");
        f.put('N', "#...# ##..# ##..# #.#.# #..## #..## #...#");
        f.put('O', ".###. #...# #...# #...# #...# #...# .###.");
        f.put('P', "####. #...# #...# ####. #.... #.... #....");
        f.put('Q', ".###. #...# #...# #...# #.#.# #..#. .##.#");
        f.put('R', "####. #...# #...# ####. #.#.. #..#. #...#");
        f.put('S', ".#### #.... #.... .###. ....# ....# ####.");
        f.put('T', "##### ..#.. ..#.. ..#.. ..#.. ..#.. ..#..");
        f.put('U', "#...# #...# #...# #...# #...# #...# .###.");
        f.put('V', "#...# #...# #...# #...# #...# .#.#. ..#..");
        f.put('W', "#...# #...# #...# #.#.# #.#.# ##.## #...#");
        f.put('X', "#...# #...# .#.#. ..#.. .#.#. #...# #...#");
        f.put('Y', "#...# #...# .#.#. ..#.. ..#.. ..#.. ..#..");
        f.put('Z', "##### ....# ...#. ..#.. .#... #.... #####");
        /* ─ Digits ─ */
        f.put('0', ".###. #...# #..## #.#.# ##..# #...# .###.");
        f.put('1', ".#. ##. .#. .#. .#. .#. ###");
        f.put('2', ".###. #...# ....# ...#. ..#.. .#... #####");
        f.put('3', ".###. #...# ....# ..##. ....# #...# .###.");
        f.put('4', "...#. ..##. .#.#. #..#. ##### ...#. ...#.");
        f.put('5', "##### #.... ####. ....# ....# #...# .###.");
        f.put('6', ".###. #.... #.... ####. #...# #...# .###.");
        f.put('7', "##### ....# ...#. ..#.. ..#.. ..#.. ..#..");
        f.put('8', ".###. #...# #...# .###. #...# #...# .###.");
        f.put('9', ".###. #...# #...# .#### ....# ....# .###.");
        /* ─ Punctuation ─ */
        f.put('!', "# # # # # . #");
        f.put('¡', "# . # # # # #");
        f.put('?', ".###. #...# ....# ...#. ..#.. ..... ..#..");
        f.put('¿', "..#.. ..... ..#.. .#... #.... #...# .###.");
        // The dot fills only the bottom row, level with the last row of the letters.
        f.put('.', ". . . . . . #");
        f.put(',', ".. .. .. .. .. .# #.");
        f.put(':', ". . # . # . .");
        f.put(';', ".. .. .# .. .# .# #.");
        f.put('-', "... ... ... ### ... ... ...");
        f.put('+', "... ... .#. ### .#. ... ...");
        f.put('=', "... ... ### ... ### ... ...");
        f.put('_', ".... .... .... .... .... .... ####");
        f.put('/', "....# ....# ...#. ..#.. .#... #.... #....");
        f.put('\'', "# # . . . . .");
        f.put('"', "#.# #.# ... ... ... ... ...");
        f.put('(', ".# #. #. #. #. #. .#");
        f.put(')', "#. .# .# .# .# .# #.");
        f.put('<', "... ..# .#. #.. .#. ..# ...");
        f.put('>', "... #.. .#. ..# .#. #.. ...");
        f.put('#', ".#.#. .#.#. ##### .#.#. ##### .#.#. .#.#.");
        f.put('&', ".##.. #..#. #..#. .##.. #.#.# #..#. .##.#");
        f.put('%', "##..# ##..# ...#. ..#.. .#... #..## #..##");
        f.put('@', ".###. #...# #.### #.#.# #.### #.... .###.");
        f.put('*', "..... ..#.. .###. ##### .###. ..#.. .....");
        // '*', '♥', '·' and '▬' are the characters fold maps star, heart, bullet and bar symbols
        // to, and each has a glyph in both fonts.
        f.put('♥', "..... .#.#. ##### ##### .###. ..#.. .....");
        f.put('·', ". . . # . . .");
        f.put('▬', "..... ..... ##### ##### ##### ..... .....");
        }

        {
        // MINI has fewer symbols than CLASSIC: ';', '<', '>', '#', '&', '%' and '@' have no glyph
        // here, so cells draws them as '?' and has reports them undrawable.
        Font f = MINI;
        /* ─ Letters ─ */
        f.put('A', ".#. #.# ### #.# #.#");
        f.put('B', "##. #.# ##. #.# ##.");
        f.put('C', ".## #.. #.. #.. .##");
        f.put('D', "##. #.# #.# #.# ##.");
        f.put('E', "### #.. ##. #.. ###");
        f.put('F', "### #.. ##. #.. #..");
        f.put('G', ".## #.. #.# #.# .##");
        f.put('H', "#.# #.# ### #.# #.#");
        f.put('I', "### .#. .#. .#. ###");
        f.put('J', "..# ..# ..# #.# .#.");
        f.put('K', "#.# #.# ##. #.# #.#");
        f.put('L', "#.. #.. #.. #.. ###");
        f.put('M', "#.# ### #.# #.# #.#");
        f.put('N', "##. #.# #.# #.# #.#");
        f.put('O', "### #.# #.# #.# ###");
        f.put('P', "##. #.# ##. #.. #..");
        f.put('Q', ".#. #.# #.# ### .##");
        f.put('R', "##. #.# ##. #.# #.#");
        f.put('S', ".## #.. .#. ..# ##.");
        f.put('T', "### .#. .#. .#. .#.");
        f.put('U', "#.# #.# #.# #.# ###");
        f.put('V', "#.# #.# #.# #.# .#.");
        f.put('W', "#.# #.# #.# ### #.#");
        f.put('X', "#.# #.# .#. #.# #.#");
        f.put('Y', "#.# #.# .#. .#. .#.");
        f.put('Z', "### ..# .#. #.. ###");
        /* ─ digits ─ */
        f.put('0', ".#. #.# #.# #.# .#.");
        f.put('1', ".#. ##. .#. .#. ###");
        f.put('2', "##. ..# .#. #.. ###");
        f.put('3', "##. ..# .#. ..# ##.");
        f.put('4', "#.# #.# ### ..# ..#");
        f.put('5', "### #.. ##. ..# ##.");
        f.put('6', ".## #.. ### #.# ###");
        f.put('7', "### ..# .#. .#. .#.");
        f.put('8', "### #.# ### #.# ###");
        f.put('9', "### #.# ### ..# ##.");
        /* —- punctuation —- */
        f.put('!', "# # # . #");
        f.put('¡', "# . # # #");
        f.put('?', "##. ..# .#. ... .#.");
        f.put('¿', ".#. ... .#. #.. .##");
        f.put('.', ". . . . #");
        f.put(',', ".. .. .. .# #.");
        f.put(':', ". # . # .");
        f.put('-', "... ... ### ... ...");
        f.put('+', "... .#. ### .#. ...");
        f.put('=', "... ### ... ### ...");
        f.put('_', "... ... ... ... ###");
        f.put('/', "..# ..# .#. #.. #..");
        f.put('\'', "# # . . .");
        f.put('"', "#.# #.# ... ... ...");
        f.put('(', ".# #. #. #. .#");
        f.put(')', "#. .# .# .# #.");
        f.put('*', "... .#. ### .#. ...");
        f.put('♥', "... #.# ### .#. ...");
        f.put('·', ". . # . .");
        f.put('▬', "... ### ### ### ...");
        }
    }
}
