/*
 * Reads the plugin config into plain fields, clamping each number into a fixed range and checking
 * each word against the choices it allows, with a warning and a fallback when a value fails.
 * Palettes are read block by block through block(), which checks names against the server's
 * materials, and are then finished by edges(), which fills in missing edge blocks. load() always
 * ends with at least one palette, and the chosen palette name always names one of them.
 */
package fyi.coolapps.skywriter;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;

/**
 * The config, read into plain fields, and the things that turn words of it
 * into blocks the server knows. Every bad value is answered with a log line
 * and a value that works.
 */
final class Settings {

    String language = "en";
    String licenseKey = "";
    boolean banner = true;

    boolean protect = true;
    boolean updatesCheck = true;
    // whether an update is downloaded, not only announced.
    boolean updatesDownload = true;
    // whether telemetry is sent.
    boolean telemetry = true;
    String font = "classic";
    String palette = "white";

    int scale = 1;
    int depth = 1;
    int ahead = 6;
    int blocksPerTick = 2000;
    int maxBlocks = 100000;
    String floatMode = "auto";
    double up = 2.0;
    double lineSpacing = 0.3;
    double viewRange = 1.0;
    int frameTicks = 2;

    final Map<String, Layout.Palette> palettes = new LinkedHashMap<>();

    // Read a FileConfiguration into a Settings, every bad value warned about
    // rather than left to throw.
    static Settings load(FileConfiguration c, Logger log) {
        Settings s = new Settings();
        // Any value other than es, case ignored, becomes en, so language only ever holds en or es.
        s.language = "es".equalsIgnoreCase(c.getString("language", "en")) ? "es" : "en";
        s.banner = c.getBoolean("banner", true);
        s.licenseKey = License.normalize(c.getString("license.key", ""));
        s.updatesCheck = c.getBoolean("updates.check", true);
        s.updatesDownload = c.getBoolean("updates.download", true);
        s.telemetry = c.getBoolean("telemetry.enabled", true);
        // The name is lowercased before the lookup, so Classic and classic both pass; a name
        // Font.of rejects falls back to classic.
        s.font = c.getString("block-text.font", "classic").toLowerCase(Locale.ROOT);
        if (Font.of(s.font) == null) {
            log.warning("config.yml: block-text.font \"" + s.font + "\" is not a font (classic, mini); using classic.");
            s.font = "classic";
        }
        // The palette name is only checked further down, once the palettes themselves have been
        // read.
        s.palette = c.getString("block-text.palette", "white").toLowerCase(Locale.ROOT);

        // Out-of-range numbers are pulled to the nearest bound rather than rejected: a scale of 0
        // becomes 1, and 25 becomes 10.
        s.scale = clamp(c.getInt("block-text.scale", 1), 1, 10);
        s.depth = clamp(c.getInt("block-text.depth", 1), 1, 8);
        s.ahead = clamp(c.getInt("block-text.ahead", 6), 1, 200);
        s.blocksPerTick = clamp(c.getInt("block-text.blocks-per-tick", 2000), 100, 50000);
        s.maxBlocks = clamp(c.getInt("block-text.max-blocks", 100000), 100, 2000000);
        s.protect = c.getBoolean("block-text.protect", true);

        s.floatMode = c.getString("floating-text.mode", "auto").toLowerCase(Locale.ROOT);
        if (!s.floatMode.equals("auto") && !s.floatMode.equals("display") && !s.floatMode.equals("armorstand")) {
            log.warning("config.yml: floating-text.mode \"" + s.floatMode + "\" is not a mode (auto, display, armorstand); using auto.");
            s.floatMode = "auto";
        }
        s.up = c.getDouble("floating-text.up", 2.0);
        // Line spacing and view range have a floor of 0.1 but no ceiling, while up is taken as
        // written.
        s.lineSpacing = Math.max(0.1, c.getDouble("floating-text.line-spacing", 0.3));
        s.viewRange = Math.max(0.1, c.getDouble("floating-text.view-range", 1.0));
        s.frameTicks = clamp(c.getInt("floating-text.frame-ticks", 2), 1, 20);

        // Palettes are stored under lowercased names in config order, so the first key below is
        // the first palette in the file; two names differing only in case leave the later one.
        ConfigurationSection ps = c.getConfigurationSection("palettes");
        if (ps != null) {
            for (String name : ps.getKeys(false)) {
                ConfigurationSection p = ps.getConfigurationSection(name);
                // A palette entry that is not a section is skipped without a warning.
                if (p == null) continue;
                List<String> face = new ArrayList<>();
                for (String b : p.getStringList("face")) {
                    String ok = block(b, "palettes." + name + ".face", log);
                    if (ok != null) face.add(ok);
                }
                // Unknown face blocks are dropped one by one, and the palette is dropped only when
                // none remain.
                if (face.isEmpty()) {
                    log.warning("config.yml: palette \"" + name + "\" has no block this server knows in its face; skipped.");
                    continue;
                }
                // An empty string means the block is not given. A name that block() rejects also
                // becomes null, so for light, dark and glow edges() then supplies its default.
                String back = p.getString("back", "");
                String outline = p.getString("outline", "");
                String light = p.getString("light", "");
                String dark = p.getString("dark", "");
                String glow = p.getString("glow", "");
                s.palettes.put(name.toLowerCase(Locale.ROOT), edges(
                        new Layout.Palette(name.toLowerCase(Locale.ROOT), face,
                                back.isEmpty() ? null : block(back, "palettes." + name + ".back", log),
                                outline.isEmpty() ? null : block(outline, "palettes." + name + ".outline", log)),
                        light.isEmpty() ? null : block(light, "palettes." + name + ".light", log),
                        dark.isEmpty() ? null : block(dark, "palettes." + name + ".dark", log),
                        glow.isEmpty() ? null : block(glow, "palettes." + name + ".glow", log)));
            }
        }
        // With no usable palette, a built-in white one takes its place, so the palette map is
        // never empty after this point.
        if (s.palettes.isEmpty()) {
            List<String> white = new ArrayList<>();
            white.add("white_concrete");
            s.palettes.put("white", edges(new Layout.Palette("white", white, null, "black_concrete"), null, null, null));
        }
        // Both sides are lowercased, so the check ignores case.
        if (!s.palettes.containsKey(s.palette)) {
            String first = s.palettes.keySet().iterator().next();
            log.warning("config.yml: block-text.palette \"" + s.palette + "\" is not one of the palettes; using " + first + ".");
            s.palette = first;
        }
        return s;
    }

    // The light, dark and glow blocks of a palette's edges: light and dark shaded
    // from the face when not given, sea_lantern as the glow when not given.
    static Layout.Palette edges(Layout.Palette p, String light, String dark, String glow) {
        // The face list is never empty here, because load skips empty faces. Light is shaded from
        // the first face block and dark from the last.
        if (light == null) light = Blocks.shade(p.face.get(0), 0.45, Blocks.picture());
        if (dark == null) dark = Blocks.shade(p.face.get(p.face.size() - 1), -0.35, Blocks.picture());
        return p.edges(light, dark, glow == null ? "sea_lantern" : glow);
    }

    // A block name checked against this server's materials, returned as its key,
    // or null and a warning when it is not a block.
    static String block(String name, String where, Logger log) {
        // Names are trimmed before matching, and the bare key is returned: " White_Concrete "
        // gives white_concrete. Items that are not blocks give null.
        Material m = name == null ? null : Material.matchMaterial(name.trim());
        if (m != null && m.isBlock()) return m.getKey().getKey();
        if (log != null) log.warning("config.yml: " + where + ": \"" + name + "\" is not a block on this server; left out.");
        return null;
    }

    private static int clamp(int v, int lo, int hi) {
        return Math.max(lo, Math.min(hi, v));
    }
}
