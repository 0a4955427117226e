package fyi.coolapps.skywriter;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.ChatColor;
import org.bukkit.configuration.Configuration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Reads the right message bundle and answers with the words, colour codes and all.
 *
 * The words come from messages_<language>.yml in the plugin's data folder.
 */
final class Messages {

    private final JavaPlugin plugin;
    private YamlConfiguration text = new YamlConfiguration();

    Messages(JavaPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Load the bundle for the given language, filling any holes from the one
     * that ships in the jar. The shipped bundles are saved to the data folder
     * first if they are not there yet.
     */
    void load(String language) {
        // Both shipped bundles are written out, not just the chosen one, and only when missing, so
        // edits to files already in the data folder are kept.
        for (String lang : new String[]{"en", "es"}) {
            File f = new File(plugin.getDataFolder(), "messages_" + lang + ".yml");
            if (!f.exists()) {
                plugin.saveResource("messages_" + lang + ".yml", false);
            }
        }
        String name = "messages_" + language + ".yml";
        YamlConfiguration loaded = YamlConfiguration.loadConfiguration(new File(plugin.getDataFolder(), name));
        // Defaults come only from a jar bundle of the same name. A language without one loads with
        // no fallback, and a missing key then shows as the key itself.
        try (InputStream in = plugin.getResource(name)) {
            if (in != null) {
                loaded.setDefaults(YamlConfiguration.loadConfiguration(
                        new InputStreamReader(in, StandardCharsets.UTF_8)));
            }
        } catch (IOException e) {
            plugin.getLogger().warning(name + ": " + e.getMessage());
        }
        this.text = loaded;
    }

    // The text for a key (or the key itself when missing), fields filled in and
    // colour codes turned to live ones, without the prefix.
    String raw(String key, Object... pairs) {
        String s = text.getString(key);
        if (s == null) s = key;
        // Pairs are read as name, value, and an odd last element is ignored. For example, raw(k,
        // "n", 3) turns {n} into 3.
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            s = s.replace("{" + pairs[i] + "}", String.valueOf(pairs[i + 1]));
        }
        // Fields are filled in first, so an & code inside a filled-in value is turned too.
        return ChatColor.translateAlternateColorCodes('&', s);
    }

    // A chat line: the shared prefix, then the same text raw() makes; empty text stays empty.
    String line(String key, Object... pairs) {
        String s = raw(key, pairs);
        // The check comes after turning, so a key set to "" gives no line at all rather than a
        // bare prefix.
        return s.isEmpty() ? "" : ChatColor.translateAlternateColorCodes('&', text.getString("prefix", "")) + s;
    }

    // The text a key holds as it stands, braces and codes untouched.
    String text(String key) {
        return text.getString(key);
    }

    // The shared prefix, colour codes turned.
    String prefix() {
        return ChatColor.translateAlternateColorCodes('&', text.getString("prefix", ""));
    }

    // A list of lines, colour codes turned. When the shipped bundle has more lines
    // for the key than the saved file, the shipped ones are used.
    List<String> lines(String key) {
        List<String> out = new ArrayList<>();
        List<String> own = text.getStringList(key);
        Configuration defaults = text.getDefaults();
        // Only the counts are compared, so a saved list as long or longer wins whatever it holds.
        if (defaults != null && defaults.getStringList(key).size() > own.size()) {
            own = defaults.getStringList(key);
        }
        for (String s : own) {
            out.add(ChatColor.translateAlternateColorCodes('&', s));
        }
        return out;
    }
}
