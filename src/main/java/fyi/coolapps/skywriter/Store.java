/*
 * Holds every text in an insertion-ordered map keyed by lowercase id, and loads it from or saves
 * it to the "texts" section of texts.yml. load() replaces the map with the file's entries and
 * skips any key that is not a section or fails validId. save() rewrites the whole file from the
 * map, and which keys it writes depends on the kind of entry: image block, text block or floating.
 * Callers change the map through put and remove, and nothing reaches disk until save() runs. The
 * yml key "shadow" holds an integer drop depth for block texts and a boolean flag for floating
 * texts.
 */
package fyi.coolapps.skywriter;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Persistence for texts, in texts.yml: "block" entries and "float" entries.
 */
final class Store {

    /** One text, block or floating. Fields irrelevant to its type keep defaults. */
    static final class Entry {
        /**
         * This is the map key: get and remove lowercase their argument, but put uses this value as
         * given, so it must already be lowercase to be found again.
         */
        String id;
        boolean block;
        String world = "";
        double x, y, z;
        String facing = "north";
        // -- block texts --
        String text = "";
        String font = "classic";
        String palette = "white";
        /**
         * A spacing of -1 means unset: save omits it, and load restores -1 when the key is
         * missing.
         */
        int scale = 1, depth = 1, spacing = -1;
        boolean outline, flat, smooth, bevel, glow, lit;
        /**
         * drop is persisted under the yml key "shadow", and a sparkle of 0 means off.
         */
        int weight, slant, drop, stars, sparkle;
        String orbit = "", board = "", frame = "", image = "";
        int width;
        // -- floating texts --
        List<String> lines = new ArrayList<>();
        double size = 1.0;
        String billboard = "center";
        String background = "none";
        boolean bright = true, shadow = true;
        double animate;
    }

    private final File file;
    private final Logger log;
    private final Map<String, Entry> entries = new LinkedHashMap<>(); // file order, lowercase ids

    Store(File dataFolder, Logger log) {
        this.file = new File(dataFolder, "texts.yml");
        this.log = log;
    }

    /**
     * Returns the live map rather than a copy, so changes made through it are what save() writes.
     */
    Map<String, Entry> all() {
        return entries;
    }

    Entry get(String id) {
        return entries.get(id.toLowerCase(Locale.ROOT));
    }

    void put(Entry e) {
        entries.put(e.id, e);
    }

    void remove(String id) {
        entries.remove(id.toLowerCase(Locale.ROOT));
    }

    int count(boolean block) {
        int n = 0;
        for (Entry e : entries.values()) {
            if (e.block == block) {
                n++;
            }
        }
        return n;
    }

    static boolean validId(String id) {
        // The whole id must match, so "My_Text-2" passes while "a b", an empty string or a
        // 33-character id fail.
        return id.matches("[A-Za-z0-9_-]{1,32}");
    }

    void load() {
        // Clearing first means a missing file or a missing "texts" section leaves the store empty
        // rather than keeping old entries.
        entries.clear();
        if (!file.exists()) {
            return;
        }
        YamlConfiguration y = YamlConfiguration.loadConfiguration(file);
        ConfigurationSection all = y.getConfigurationSection("texts");
        if (all == null) {
            return;
        }
        for (String key : all.getKeys(false)) {
            ConfigurationSection s = all.getConfigurationSection(key);
            if (s == null || !validId(key)) {
                log.warning("texts.yml: \"" + key + "\" is not a text; skipped.");
                continue;
            }
            Entry e = new Entry();
            e.id = key.toLowerCase(Locale.ROOT);
            // Any type other than "block", in any case and including a missing type, yields a
            // floating entry.
            e.block = "block".equalsIgnoreCase(s.getString("type", "float"));
            e.world = s.getString("world", "");
            e.x = s.getDouble("x");
            e.y = s.getDouble("y");
            e.z = s.getDouble("z");
            e.facing = s.getString("facing", "north").toLowerCase(Locale.ROOT);
            e.text = s.getString("text", "");
            e.font = s.getString("font", "classic");
            e.palette = s.getString("palette", "white");
            e.scale = s.getInt("scale", 1);
            e.depth = s.getInt("depth", 1);
            e.spacing = s.getInt("spacing", -1);
            e.outline = s.getBoolean("outline");
            e.flat = s.getBoolean("flat");
            e.smooth = s.getBoolean("smooth");
            e.bevel = s.getBoolean("bevel");
            e.glow = s.getBoolean("glow");
            e.lit = s.getBoolean("lit");
            e.weight = s.getInt("weight", 0);
            e.slant = s.getInt("slant", 0);
            // Only a block entry whose "shadow" is an integer gets a drop depth; a boolean or
            // missing value, or any floating entry, gets 0.
            e.drop = e.block && s.isInt("shadow") ? s.getInt("shadow") : 0;
            e.stars = s.getInt("stars", 0);
            e.orbit = s.getString("orbit", "");
            e.board = s.getString("board", "");
            e.frame = s.getString("frame", "");
            // A boolean sparkle reads as 3 (on) or 0 (off); an integer is kept as is.
            e.sparkle = s.isBoolean("sparkle") ? (s.getBoolean("sparkle") ? 3 : 0) : s.getInt("sparkle", 0);
            e.image = s.getString("image", "");
            e.width = s.getInt("width", 0);
            e.lines = new ArrayList<>(s.getStringList("lines"));
            e.size = s.getDouble("size", 1.0);
            e.billboard = s.getString("billboard", "center");
            e.background = s.getString("background", "none");
            e.bright = s.getBoolean("bright", true);
            // For floats "shadow" counts only when it is a boolean; an integer or missing value
            // gives true, so "shadow: 2" reads as true.
            e.shadow = !s.isBoolean("shadow") || s.getBoolean("shadow");
            e.animate = s.getDouble("animate", 0.0);
            // Keys such as "Foo" and "foo" both map to "foo", and the one iterated later replaces
            // the earlier.
            entries.put(e.id, e);
        }
    }

    /** Writes all entries to texts.yml. Returns false (and logs) when the file cannot
     * be written. */
    boolean save() {
        // Because this starts from an empty configuration, keys in the file that no entry writes
        // are lost on save.
        YamlConfiguration y = new YamlConfiguration();
        for (Entry e : entries.values()) {
            String p = "texts." + e.id + ".";
            y.set(p + "type", e.block ? "block" : "float");
            y.set(p + "world", e.world);
            // The int cast truncates toward zero, so a block at 12.9 is saved as 12 and one at
            // -3.7 as -3, while floats keep two decimals.
            y.set(p + "x", e.block ? (Object) (int) e.x : round(e.x));
            y.set(p + "y", e.block ? (Object) (int) e.y : round(e.y));
            y.set(p + "z", e.block ? (Object) (int) e.z : round(e.z));
            y.set(p + "facing", e.facing);
            // Image blocks save only these keys, so text-block settings such as font or scale fall
            // back to their defaults after a reload.
            if (e.block && !e.image.isEmpty()) {
                y.set(p + "image", e.image);
                y.set(p + "width", e.width);
                y.set(p + "depth", e.depth);
                y.set(p + "flat", e.flat);
                y.set(p + "lit", e.lit);
                if (e.sparkle > 0) {
                    y.set(p + "sparkle", e.sparkle);
                }
            } else if (e.block) {
                y.set(p + "text", e.text);
                y.set(p + "font", e.font);
                y.set(p + "palette", e.palette);
                y.set(p + "scale", e.scale);
                y.set(p + "depth", e.depth);
                if (e.spacing >= 0) {
                    y.set(p + "spacing", e.spacing);
                }
                y.set(p + "outline", e.outline);
                y.set(p + "flat", e.flat);
                if (e.smooth) {
                    y.set(p + "smooth", true);
                }
                if (e.weight > 0) {
                    y.set(p + "weight", e.weight);
                }
                if (e.slant > 0) {
                    y.set(p + "slant", e.slant);
                }
                if (e.bevel) {
                    y.set(p + "bevel", true);
                }
                // Written as an integer so that load reads it back as drop rather than as a
                // float's boolean shadow.
                if (e.drop > 0) {
                    y.set(p + "shadow", e.drop);
                }
                if (e.glow) {
                    y.set(p + "glow", true);
                }
                if (e.lit) {
                    y.set(p + "lit", true);
                }
                if (e.stars > 0) {
                    y.set(p + "stars", e.stars);
                }
                if (!e.orbit.isEmpty()) {
                    y.set(p + "orbit", e.orbit);
                }
                // frame is saved only together with a non-empty board.
                if (!e.board.isEmpty()) {
                    y.set(p + "board", e.board);
                    y.set(p + "frame", e.frame);
                }
                if (e.sparkle > 0) {
                    y.set(p + "sparkle", e.sparkle);
                }
            } else {
                y.set(p + "lines", e.lines);
                y.set(p + "size", e.size);
                y.set(p + "billboard", e.billboard);
                y.set(p + "background", e.background);
                y.set(p + "bright", e.bright);
                // Saved as a boolean, which load reads back through its isBoolean check.
                y.set(p + "shadow", e.shadow);
                y.set(p + "animate", e.animate);
            }
        }
        try {
            y.save(file);
            return true;
        } catch (IOException ex) {
            log.warning("texts.yml could not be saved: " + ex.getMessage());
            return false;
        }
    }

    private static double round(double v) {
        // Rounds to two decimals, for example 12.3456 becomes 1234.56, rounds to 1235 and returns
        // 12.35.
        return Math.round(v * 100d) / 100d;
    }
}
