package fyi.coolapps.skywriter;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The leading face of a set of cells: those with no other cell next to them
 * in a given direction.
 */
final class Fronts {
    /**
     * The cap on burst size. A front of any size asks for no more than this many.
     */
    private static final int MAX_BURST = 24;

    private Fronts() {}

    /** The cells with no other cell at offset (dx, dy, dz), flattened as x, y, z triples. */
    static int[] front(List<int[]> cells, int dx, int dy, int dz) {
        Set<Long> occupied = new HashSet<>();
        for (int[] c : cells) occupied.add(key(c[0], c[1], c[2]));

        int n = 0;
        int[] out = new int[cells.size() * 3];
        for (int[] c : cells) {
            // A zero offset finds every cell itself, so the front is empty. A cell listed twice is
            // output twice.
            if (occupied.contains(key(c[0] + dx, c[1] + dy, c[2] + dz))) continue;
            out[n++] = c[0]; out[n++] = c[1]; out[n++] = c[2];
        }
        return Arrays.copyOf(out, n);
    }

    private static long key(int x, int y, int z) {
        // x and z wrap modulo 2^26, and y keeps 12 bits after the +2048 shift. Keys stay distinct
        // only for y in -2048..2047.
        return ((long) (x & 0x3FFFFFF) << 38)
                | ((long) (z & 0x3FFFFFF) << 12)
                | ((y + 2048) & 0xFFF);
    }

    /**
     * Burst size for a front of `cells`, scaled by the `sparkle` level and capped
     * at MAX_BURST. Never less than one unless either input is not positive.
     */
    static int burst(int cells, int sparkle) {
        if (cells <= 0 || sparkle <= 0) return 0;
        // The long product cannot overflow. For example, 300 cells at sparkle 100 give 30000 /
        // 1500 = 20.
        return Math.max(1, Math.min(MAX_BURST, (int) ((long) cells * sparkle / 1500)));
    }
}
