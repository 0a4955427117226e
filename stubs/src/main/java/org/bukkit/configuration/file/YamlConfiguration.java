// Stand-in for the Bukkit server API, not the real API: only the members this project calls.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.Reader;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

/** YAML read and written through SnakeYAML. */
public class YamlConfiguration extends FileConfiguration {

    @Override
    public String saveToString() {
        DumperOptions o = new DumperOptions();
        o.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        o.setIndent(2);
        return map.isEmpty() ? "" : new Yaml(o).dump(toMap());
    }

    @Override
    public void loadFromString(String contents) {
        Object top = new Yaml().load(contents);
        map.clear();
        if (top == null) return;
        if (!(top instanceof Map)) throw new IllegalArgumentException("the top level is not a map of keys");
        for (Map.Entry<?, ?> e : ((Map<?, ?>) top).entrySet()) set(String.valueOf(e.getKey()), e.getValue());
    }

    /** An unreadable or broken file is logged and gives an empty configuration. */
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration c = new YamlConfiguration();
        try {
            c.load(file);
        } catch (Exception e) {
            // A missing file is logged too, while Bukkit's loadConfiguration passes over a missing
            // file silently and logs only read and parse errors.
            Logger.getLogger("Server").log(Level.SEVERE, "Cannot load " + file + ": " + e.getMessage());
        }
        return c;
    }

    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration c = new YamlConfiguration();
        try {
            c.load(reader);
        } catch (Exception e) {
            Logger.getLogger("Server").log(Level.SEVERE, "Cannot load configuration from stream: " + e.getMessage());
        }
        return c;
    }
}
