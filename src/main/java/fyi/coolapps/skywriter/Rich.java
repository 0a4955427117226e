package fyi.coolapps.skywriter;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Reads the gradient and rainbow tags and the & codes a line can carry, and
 * hands back the line in legacy § colour codes, hex colours included.
 */
final class Rich {

    private Rich() {
    }

    // the legacy format codes: colours, the decorations, the reset and the x that starts a hex
    // colour (&x&r&r&g&g&b&b).
    private static final String CODES = "0123456789abcdefklmnorx";

    // Does the line carry a gradient or rainbow tag?
    static boolean hasTags(String line) {
        String l = line.toLowerCase(Locale.ROOT);
        // Case does not matter, so <Rainbow> and <GRADIENT:...> count too.
        return l.contains("<gradient:") || l.contains("<rainbow>");
    }

    /**
     * The line in legacy § codes: gradient and rainbow spans coloured letter by
     * letter, &#rrggbb hex colours and &x codes turned to their § forms.
     */
    static String render(String line, boolean pro, boolean animated, double phase) {
        StringBuilder out = new StringBuilder();
        String formats = "";
        int i = 0;
        int n = line.length();
        while (i < n) {
            char c = line.charAt(i);
            if (c == '<') {
                String rest = line.substring(i).toLowerCase(Locale.ROOT);
                boolean gradient = rest.startsWith("<gradient:");
                boolean rainbow = rest.startsWith("<rainbow>");
                if (gradient || rainbow) {
                    int open = line.indexOf('>', i);
                    String closeTag = gradient ? "</gradient>" : "</rainbow>";
                    // The span ends at the first closing tag of its kind after the opening one.
                    int close = open < 0 ? -1 : line.toLowerCase(Locale.ROOT).indexOf(closeTag, open);
                    // Without a '>' or a closing tag, the '<' falls through and is written as
                    // plain text.
                    if (open > 0 && close > 0) {
                        // the colours inside the opening tag: none for a rainbow,
                        // any number for a gradient.
                        List<int[]> stops = new ArrayList<>();
                        if (gradient) {
                            // Stops are split on ':' and any that is not #rrggbb is dropped. For
                            // example, <gradient:#ff0000:red:#0000ff> keeps two.
                            for (String s : line.substring(i + "<gradient:".length(), open).split(":")) {
                                int[] rgb = hex(s.trim());
                                if (rgb != null) stops.add(rgb);
                            }
                        }
                        span(out, line.substring(open + 1, close), gradient, stops, pro, animated, phase, formats);
                        i = close + closeTag.length();
                        continue;
                    }
                }
            }
            // a hex colour &#rrggbb, or a single-letter legacy code.
            if (c == '&' && i + 7 < n && line.charAt(i + 1) == '#' && hex(line.substring(i + 1, i + 8)) != null) {
                out.append(colour(hex(line.substring(i + 1, i + 8))));
                // A hex colour clears the decorations, as a legacy colour does.
                formats = "";
                i += 8;
                continue;
            }
            if (c == '&' && i + 1 < n && CODES.indexOf(Character.toLowerCase(line.charAt(i + 1))) >= 0) {
                char code = Character.toLowerCase(line.charAt(i + 1));
                out.append('§').append(code);
                // Decorations are remembered because a colour clears them. span() gets them, so a
                // span keeps the bold or italic that came before it.
                if ("klmno".indexOf(code) >= 0) formats += "§" + code;
                else formats = ""; // a colour code resets what went before it.
                i += 2;
                continue;
            }
            out.append(c);
            i++;
        }
        return out.toString();
    }

    // A gradient or a rainbow span, coloured letter by letter. Spaces take no colour.
    private static void span(StringBuilder out, String inner, boolean gradient, List<int[]> stops,
                boolean pro, boolean animated, double phase, String outerFormats) {
        // The span's letters, and the formats the codes before each of them put on it.
        StringBuilder chars = new StringBuilder();
        List<String> formatAt = new ArrayList<>();
        String formats = outerFormats;
        for (int i = 0; i < inner.length(); i++) {
            char c = inner.charAt(i);
            // Inside a span only decorations and &r are kept. Colour codes are dropped, since the
            // span sets every letter's colour.
            if (c == '&' && i + 1 < inner.length() && CODES.indexOf(Character.toLowerCase(inner.charAt(i + 1))) >= 0) {
                char code = Character.toLowerCase(inner.charAt(i + 1));
                if ("klmno".indexOf(code) >= 0) formats += "§" + code;
                else if (code == 'r') formats = "";
                i += 1;
            } else {
                chars.append(c);
                formatAt.add(formats);
            }
        }
        int n = chars.length();
        if (!pro) {
            // without Pro the words still come out, in the gradient's first colour,
            // without movement.
            if (gradient && !stops.isEmpty()) out.append(colour(stops.get(0)));
            String last = null;
            for (int i = 0; i < n; i++) {
                if (!formatAt.get(i).equals(last)) {
                    // When the decorations change, the colour is sent again first, so decorations
                    // dropped by &r really end. With no colour to send, §r ends them instead.
                    if (last != null && gradient && !stops.isEmpty()) out.append(colour(stops.get(0)));
                    else if (last != null && !formatAt.get(i).startsWith(last)) out.append("§r");
                    out.append(formatAt.get(i));
                    last = formatAt.get(i);
                }
                out.append(chars.charAt(i));
            }
            // The span closes with §r, so nothing it set runs on past it.
            out.append("§r");
            return;
        }
        for (int i = 0; i < n; i++) {
            char c = chars.charAt(i);
            if (c == ' ') {
                out.append(c);
                continue;
            }
            // t runs from 0 at the first letter to 1 at the last, with spaces counted; a single
            // letter gets 0.
            double t = n <= 1 ? 0.0 : (double) i / (n - 1);
            int[] rgb;
            if (gradient) {
                if (stops.isEmpty()) {
                    rgb = new int[]{255, 255, 255};
                } else if (stops.size() == 1) {
                    rgb = stops.get(0);
                } else {
                    // animated, the gradient slides back and forth with the phase.
                    if (animated) {
                        // When animated, t is folded into a back-and-forth. At phase 0 it is
                        // unchanged; at phase 0.5 the first letter sits at 1 and the last at 0.
                        t = frac(t * 0.5 + phase) * 2.0;
                        if (t > 1.0) t = 2.0 - t;
                    }
                    double pos = t * (stops.size() - 1);
                    // Capping at size - 2 keeps a + 1 in range at t = 1. Three stops give pos 2, a
                    // 1, f 1, which is exactly the last stop.
                    int a = (int) Math.min(stops.size() - 2, Math.floor(pos));
                    double f = pos - a;
                    int[] x = stops.get(a);
                    int[] y = stops.get(a + 1);
                    rgb = new int[]{mix(x[0], y[0], f), mix(x[1], y[1], f), mix(x[2], y[2], f)};
                }
            } else {
                // Dividing by n, not n - 1, keeps the last letter off the first hue: four letters
                // get 0, 0.25, 0.5 and 0.75.
                rgb = hue(frac((n <= 1 ? 0.0 : (double) i / n) + phase));
            }
            out.append(colour(rgb)).append(formatAt.get(i)).append(c);
        }
        out.append("§r");
    }

    private static double frac(double v) {
        return v - Math.floor(v);
    }

    private static int mix(int a, int b, double f) {
        return (int) Math.round(a + (b - a) * f);
    }

    // A hue around the wheel, full out, for a rainbow.
    static int[] hue(double h) {
        double x = h * 6.0;
        // The % 6 puts an h of exactly 1.0 back in the first sector, the same colour as 0.
        int i = (int) Math.floor(x) % 6;
        double f = x - Math.floor(x);
        int up = (int) Math.round(255 * f);
        int down = (int) Math.round(255 * (1.0 - f));
        switch (i) {
            case 0:
                return new int[]{255, up, 0};
            case 1:
                return new int[]{down, 255, 0};
            case 2:
                return new int[]{0, 255, up};
            case 3:
                return new int[]{0, down, 255};
            case 4:
                return new int[]{up, 0, 255};
            default:
                return new int[]{255, 0, down};
        }
    }

    // A colour written as #rrggbb, or null if it is not one.
    static int[] hex(String s) {
        // Only exactly seven characters with '#' first can pass; anything else gives null.
        if (s == null || s.length() != 7 || s.charAt(0) != '#') return null;
        try {
            int v = Integer.parseInt(s.substring(1), 16);
            return new int[]{(v >> 16) & 0xff, (v >> 8) & 0xff, v & 0xff};
        } catch (NumberFormatException e) {
            return null;
        }
    }

    // A colour as the legacy hex form: §x followed by § and each of the six digits.
    static String colour(int[] rgb) {
        // For example, {255, 128, 0} gives §x§f§f§8§0§0§0.
        String h = String.format(Locale.ROOT, "%02x%02x%02x", rgb[0], rgb[1], rgb[2]);
        StringBuilder b = new StringBuilder("§x");
        for (char c : h.toCharArray()) b.append('§').append(c);
        return b.toString();
    }
}
