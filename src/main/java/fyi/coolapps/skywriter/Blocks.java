package fyi.coolapps.skywriter;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * which blocks there are and how they look, laid down in one place: known
 * Minecraft blocks with an RGB colour, and whether each is usable for pictures.
 *
 * "picture" is true for the blocks the automatic choice may pick from.
 */
final class Blocks {

    private Blocks() {}

    /** block → {r,g,b}. */
    private static final Map<String, int[]> RGB = new LinkedHashMap<>();
    /** the blocks marked as usable for pictures, in insertion order. */
    private static final List<String> PICTURE = new ArrayList<>();

    static {
        // The three colour tables are parallel to dyes: row i belongs to dyes[i], so each needs 16
        // rows in this order; a short table fails class initialisation with an index error.
        String[] dyes = {"white","orange","magenta","light_blue","yellow","lime","pink","gray",
                         "light_gray","cyan","purple","blue","brown","green","red","black"};
        int[][] concrete = {
            {207,213,214},{224,97,1},{169,48,159},{36,137,199},{241,175,21},{94,169,24},
            {214,101,143},{55,58,62},{125,125,115},{21,119,136},{100,32,156},{45,47,143},
            {96,60,32},{73,91,36},{142,33,33},{8,10,15}};
        int[][] wool = {
            {234,236,237},{241,118,20},{189,68,179},{58,175,217},{249,198,40},{112,185,26},
            {238,141,172},{63,68,72},{142,142,135},{21,138,145},{122,42,173},{53,57,157},
            {114,72,41},{85,110,28},{161,39,35},{21,21,26}};
        int[][] terracotta = {
            {210,178,161},{162,84,38},{150,88,109},{113,109,138},{186,133,35},{104,118,53},
            {162,78,79},{58,42,36},{135,107,98},{87,91,91},{118,70,86},{74,60,91},
            {77,51,36},{76,83,42},{143,61,47},{37,23,17}};
        for (int i = 0; i < dyes.length; i++) put(dyes[i] + "_concrete", concrete[i][0], concrete[i][1], concrete[i][2], true);
        for (int i = 0; i < dyes.length; i++) put(dyes[i] + "_wool", wool[i][0], wool[i][1], wool[i][2], true);
        for (int i = 0; i < dyes.length; i++) put(dyes[i] + "_terracotta", terracotta[i][0], terracotta[i][1], terracotta[i][2], true);

        put("terracotta", 152, 94, 68, true);
        put("snow_block", 249, 254, 254, true);
        put("quartz_block", 236, 230, 223, true);
        // Same colour as quartz_block but kept out of pictures, so the automatic choice sees only
        // one of the two.
        put("smooth_quartz", 236, 230, 223, false);
        put("iron_block", 220, 220, 220, false);
        put("packed_ice", 141, 180, 250, true);
        put("blue_ice", 116, 167, 253, true);
        put("lapis_block", 31, 67, 140, true);
        put("gold_block", 246, 208, 61, true);
        put("diamond_block", 98, 237, 228, false);
        put("emerald_block", 42, 203, 87, false);
        put("redstone_block", 175, 25, 5, false);
        put("coal_block", 16, 16, 16, false);
        put("obsidian", 15, 10, 24, true);
        put("sea_lantern", 172, 200, 190, false);
        put("glowstone", 171, 131, 84, false);
        put("shroomlight", 241, 147, 71, false);
        put("prismarine_bricks", 99, 172, 158, false);
        put("dark_prismarine", 52, 92, 76, false);
        put("nether_bricks", 44, 22, 26, false);
        put("stone", 126, 126, 126, false);
        put("smooth_stone", 159, 159, 159, false);
    }

    /**
     * A repeated name overwrites its colour but is added to PICTURE a second time.
     */
    private static void put(String name, int r, int g, int b, boolean picture) {
        RGB.put(name, new int[] {r, g, b});
        // picture() hands out this list itself, not a copy, so a caller changing it changes every
        // later choice.
        if (picture) PICTURE.add(name);
    }

    static int[] rgb(String block) {
        // Only rgb() lowercases; nearest() and shade() look candidate names up as given, so those
        // must already be lowercase.
        return block == null ? null : RGB.get(block.toLowerCase(Locale.ROOT));
    }

    /** the picture blocks, in the order they were registered. */
    static List<String> picture() { return PICTURE; }

    // sRGB to CIELAB (D65 white point); distances are measured in Lab.
    static double[] lab(int r, int g, int b) {
        double[] c = {r / 255.0, g / 255.0, b / 255.0};
        for (int i = 0; i < 3; i++) {
            c[i] = c[i] <= 0.04045 ? c[i] / 12.92 : Math.pow((c[i] + 0.055) / 1.055, 2.4);
        }
        // The 0.95047 and 1.08883 divisors normalise X and Z to the D65 white: (255,255,255) comes
        // out at L 100 with a and b near 0, black at L 0.
        double x = (0.4124 * c[0] + 0.3576 * c[1] + 0.1805 * c[2]) / 0.95047;
        double y = 0.2126 * c[0] + 0.7152 * c[1] + 0.0722 * c[2];
        double z = (0.0193 * c[0] + 0.1192 * c[1] + 0.9505 * c[2]) / 1.08883;
        double fx = f(x), fy = f(y), fz = f(z);
        return new double[] { 116 * fy - 16, 500 * (fx - fy), 200 * (fy - fz) };
    }

    private static double f(double t) {
        // Below the threshold the cube root is replaced by a linear piece, keeping very dark
        // values finite and smooth.
        return t > 0.008856 ? Math.cbrt(t) : 7.787 * t + 16.0 / 116.0;
    }

    /** the block among the given names whose colour sits nearest to r/g/b;
     *  names without a known colour are skipped, null if none is left. */
    static String nearest(int r, int g, int b, Iterable<String> among) {
        double[] want = lab(r, g, b);
        String best = null;
        double bestD = Double.MAX_VALUE;
        for (String name : among) {
            int[] c = RGB.get(name);
            if (c == null) continue;
            double[] have = lab(c[0], c[1], c[2]);
            // Squared distance: same ordering as the distance itself, without the root.
            double d = (want[0] - have[0]) * (want[0] - have[0])
                     + (want[1] - have[1]) * (want[1] - have[1])
                     + (want[2] - have[2]) * (want[2] - have[2]);
            // Strict <: on a tie the earlier name in among wins; an empty among yields null.
            if (d < bestD) { bestD = d; best = name; }
        }
        return best;
    }

    /**
     * A lighter or darker variant of block. The colour is pushed towards white
     * (amount > 0) or towards black (amount <= 0) first, then the nearest block
     * is picked among those whose Lab lightness is more than 4 above (or below)
     * the block's own. null when block has no known colour, or when no
     * candidate fits.
     */
    static String shade(String block, double amount, Iterable<String> among) {
        int[] c = rgb(block);
        if (c == null) return null;
        int[] t = new int[3];
        for (int i = 0; i < 3; i++) {
            // Example: white_concrete (207,213,214) with amount 0.5 gives (231,234,234), with -0.5
            // gives (103,106,107). Amount 0 counts as darker and leaves the colour unchanged;
            // beyond ±1 the channels clamp to 255 or 0.
            t[i] = (int) Math.max(0, Math.min(255, amount > 0
                    ? c[i] + (255 - c[i]) * amount
                    : c[i] * (1 + amount)));
        }
        double own = lab(c[0], c[1], c[2])[0];
        List<String> fit = new ArrayList<>();
        for (String name : among) {
            int[] o = RGB.get(name);
            if (o == null) continue;
            double l = lab(o[0], o[1], o[2])[0];
            // The 4-unit margin always excludes the block itself and near-equal lightnesses.
            if (amount > 0 ? l > own + 4 : l < own - 4) fit.add(name);
        }
        return nearest(t[0], t[1], t[2], fit);
    }
}
