// Stand-in for the Bukkit server API, not the real API: only the members this project calls.
package org.bukkit;

public final class Color {
    private final int alpha, red, green, blue;

    private Color(int alpha, int red, int green, int blue) {
        for (int v : new int[] {alpha, red, green, blue}) {
            if (v < 0 || v > 255) throw new IllegalArgumentException("colour part out of 0..255: " + v);
        }
        this.alpha = alpha; this.red = red; this.green = green; this.blue = blue;
    }

    public static Color fromARGB(int alpha, int red, int green, int blue) { return new Color(alpha, red, green, blue); }

    @Override
    public String toString() { return String.format("#%02x%02x%02x%02x", alpha, red, green, blue); }
}
