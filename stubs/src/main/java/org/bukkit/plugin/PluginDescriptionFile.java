// Stand-in for the Bukkit server API, not the real API: only the members this project calls.
package org.bukkit.plugin;

import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

/** plugin.yml: name, version, main class and commands. */
public final class PluginDescriptionFile {
    private final String name, version, main;
    private final Map<String, Map<String, Object>> commands = new LinkedHashMap<>();

    @SuppressWarnings("unchecked")
    public PluginDescriptionFile(InputStream stream) {
        Object top = new Yaml().load(stream);
        if (!(top instanceof Map)) throw new IllegalArgumentException("plugin.yml is not a map of keys");
        Map<String, Object> m = (Map<String, Object>) top;
        // Bukkit also refuses a name with characters other than letters, digits, space,
        // underscore, dot and hyphen, and throws InvalidDescriptionException where this throws
        // IllegalArgumentException.
        for (String key : new String[] {"name", "version", "main"}) {
            if (m.get(key) == null) throw new IllegalArgumentException("plugin.yml has no " + key);
        }
        name = String.valueOf(m.get("name"));
        version = String.valueOf(m.get("version"));
        main = String.valueOf(m.get("main"));
        if (m.get("commands") instanceof Map) {
            for (Map.Entry<String, Object> e : ((Map<String, Object>) m.get("commands")).entrySet()) {
                commands.put(e.getKey(), e.getValue() instanceof Map ? (Map<String, Object>) e.getValue() : new LinkedHashMap<>());
            }
        }
    }

    public String getName() { return name; }
    public String getVersion() { return version; }
    public String getMain() { return main; }
    public String getFullName() { return name + " v" + version; }
    public Map<String, Map<String, Object>> getCommands() { return commands; }
}
