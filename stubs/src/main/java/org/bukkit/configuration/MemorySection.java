// Stand-in for the Bukkit server API, not the real API: only the members this project calls.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** A section of values reached by dotted paths; a value missing here is looked up in the root's defaults. */
public class MemorySection implements ConfigurationSection {
    protected final Map<String, Object> map = new LinkedHashMap<>();
    private final Configuration root;
    private final String fullPath;

    /** The root section: only a Configuration may use this. */
    protected MemorySection() {
        // Casts, so a section that is not a Configuration fails with ClassCastException; Bukkit
        // throws IllegalStateException.
        this.root = (Configuration) this;
        this.fullPath = "";
    }

    protected MemorySection(ConfigurationSection parent, String name) {
        this.root = parent.getRoot();
        this.fullPath = parent.getCurrentPath().isEmpty() ? name : parent.getCurrentPath() + "." + name;
    }

    @Override public Configuration getRoot() { return root; }
    @Override public String getCurrentPath() { return fullPath; }

    @Override
    public Set<String> getKeys(boolean deep) {
        Set<String> out = new LinkedHashSet<>();
        for (Map.Entry<String, Object> e : map.entrySet()) {
            out.add(e.getKey());
            if (deep && e.getValue() instanceof ConfigurationSection) {
                for (String k : ((ConfigurationSection) e.getValue()).getKeys(true)) out.add(e.getKey() + "." + k);
            }
        }
        return out;
    }

    @Override public Object get(String path) { return get(path, defaultValue(path)); }

    @Override
    public Object get(String path, Object def) {
        // The separator is always '.', where Bukkit reads it from the root's options.
        int dot = path.indexOf('.');
        // An empty path looks up the key "" and gives def, where Bukkit returns this section.
        if (dot < 0) {
            Object v = map.get(path);
            return v == null ? def : v;
        }
        Object child = map.get(path.substring(0, dot));
        return child instanceof ConfigurationSection ? ((ConfigurationSection) child).get(path.substring(dot + 1), def) : def;
    }

    private Object defaultValue(String path) {
        Configuration d = root.getDefaults();
        return d == null ? null : d.get(fullPath.isEmpty() ? path : fullPath + "." + path);
    }

    @Override
    public void set(String path, Object value) {
        int dot = path.indexOf('.');
        // A missing parent is made even when value is null, leaving an empty section; Bukkit
        // returns without making it.
        if (dot >= 0) {
            String head = path.substring(0, dot);
            Object child = map.get(head);
            ConfigurationSection s = child instanceof ConfigurationSection ? (ConfigurationSection) child : createSection(head);
            s.set(path.substring(dot + 1), value);
        } else if (value == null) {
            map.remove(path);
        } else if (value instanceof Map) {
            ConfigurationSection s = createSection(path);
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) s.set(String.valueOf(e.getKey()), e.getValue());
        } else {
            map.put(path, value);
        }
    }

    @Override
    public ConfigurationSection createSection(String path) {
        int dot = path.indexOf('.');
        if (dot >= 0) {
            String head = path.substring(0, dot);
            Object child = map.get(head);
            ConfigurationSection s = child instanceof ConfigurationSection ? (ConfigurationSection) child : createSection(head);
            return s.createSection(path.substring(dot + 1));
        }
        MemorySection s = new MemorySection(this, path);
        map.put(path, s);
        return s;
    }

    @Override
    public ConfigurationSection getConfigurationSection(String path) {
        Object v = get(path, null);
        if (v != null) return v instanceof ConfigurationSection ? (ConfigurationSection) v : null;
        return defaultValue(path) instanceof ConfigurationSection ? createSection(path) : null;
    }

    @Override public String getString(String path) { return getString(path, null); }

    @Override
    public String getString(String path, String def) {
        Object v = get(path, def == null ? defaultValue(path) : def);
        return v == null ? def : v.toString();
    }

    @Override public int getInt(String path) { return get(path) instanceof Number ? ((Number) get(path)).intValue() : 0; }

    @Override
    public int getInt(String path, int def) {
        Object v = get(path, def);
        return v instanceof Number ? ((Number) v).intValue() : def;
    }

    @Override public boolean isInt(String path) { return get(path) instanceof Integer; }

    @Override public double getDouble(String path) { return get(path) instanceof Number ? ((Number) get(path)).doubleValue() : 0; }

    @Override
    public double getDouble(String path, double def) {
        Object v = get(path, def);
        return v instanceof Number ? ((Number) v).doubleValue() : def;
    }

    @Override public boolean getBoolean(String path) { return Boolean.TRUE.equals(get(path)); }

    @Override
    public boolean getBoolean(String path, boolean def) {
        Object v = get(path, def);
        return v instanceof Boolean ? (Boolean) v : def;
    }

    @Override public boolean isBoolean(String path) { return get(path) instanceof Boolean; }

    @Override
    public List<String> getStringList(String path) {
        List<String> out = new ArrayList<>();
        Object v = get(path);
        if (!(v instanceof List)) return out;
        for (Object o : (List<?>) v) {
            if (o instanceof String || o instanceof Number || o instanceof Boolean || o instanceof Character) out.add(String.valueOf(o));
        }
        return out;
    }

    /** The section as plain maps and lists, ready for YAML. */
    protected Map<String, Object> toMap() {
        Map<String, Object> out = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : map.entrySet()) {
            Object v = e.getValue();
            out.put(e.getKey(), v instanceof MemorySection ? ((MemorySection) v).toMap() : v);
        }
        return out;
    }

    @Override
    public String toString() { return getClass().getSimpleName() + "[path='" + fullPath + "']"; }
}
