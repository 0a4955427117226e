package fyi.coolapps.skywriter;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

final class Banner {

    private Banner() {}

    /** The console figlet – fixed ASCII, no fancy glyphs. */
    static String art(String version, String tier) {
        return "\n"
             + " ___ _  ____   ____      _____ ___ _____ ___ ___\n"
             + "/ __| |/ /\\ \\ / /\\ \\    / / _ \\_ _|_   _| __| _ \\\n"
             + "\\__ \\ ' <  \\ V /  \\ \\/\\/ /|   /| |  | | | _||   /\n"
             + "|___/_|\\_\\  |_|    \\_/\\_/ |_|_\\___| |_| |___|_|_\\\n"
             + "v" + version + " - " + tier + " - vendor.example";
    }

    /** The single-line fallback – plain ASCII separators for consoles that
     *  aren't UTF-8. */
    static String line(String version, String tier, boolean utf8) {
        // The middle dot is outside ASCII, so it is used only when the caller says the console is
        // UTF-8.
        String sep = utf8 ? " · " : " | ";
        return "Skywriter v" + version + sep + tier + sep + "vendor.example";
    }

    /** True when this console's stdout encoding is UTF-8; an unparseable value
     *  is treated as not-UTF-8, an absent one falls back to the default charset. */
    static boolean consoleIsUtf8() {
        String name = System.getProperty("stdout.encoding");
        if (name == null || name.trim().isEmpty()) {
            // An empty or blank stdout.encoding counts as absent, so the older property gets a
            // turn.
            name = System.getProperty("sun.stdout.encoding");
        }
        try {
            Charset cs = (name == null || name.trim().isEmpty())
                ? Charset.defaultCharset()
                : Charset.forName(name.trim());
            return StandardCharsets.UTF_8.equals(cs);
        } catch (RuntimeException e) {
            // Charset.forName throws on an illegal or unsupported name; that counts as not UTF-8
            // instead of propagating.
            return false;
        }
    }
}
