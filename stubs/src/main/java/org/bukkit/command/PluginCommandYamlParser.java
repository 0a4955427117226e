// Stand-in for the Bukkit server API, not the real API: only the members this project calls.
package org.bukkit.command;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bukkit.plugin.Plugin;

public class PluginCommandYamlParser {
    /** The commands plugin.yml declares, with their aliases and usage. */
    public static List<Command> parse(Plugin plugin) {
        List<Command> out = new ArrayList<>();
        for (Map.Entry<String, Map<String, Object>> e : plugin.getDescription().getCommands().entrySet()) {
            PluginCommand c = new PluginCommand(e.getKey(), plugin);
            Map<String, Object> m = e.getValue();
            // Only aliases and usage are read; Bukkit also takes description and permission, and
            // skips aliases containing a colon.
            if (m != null) {
                Object aliases = m.get("aliases");
                List<String> list = new ArrayList<>();
                if (aliases instanceof List) for (Object a : (List<?>) aliases) list.add(String.valueOf(a));
                else if (aliases != null) list.add(String.valueOf(aliases));
                c.setAliases(list);
                if (m.get("usage") != null) c.setUsage(String.valueOf(m.get("usage")));
            }
            out.add(c);
        }
        return out;
    }
}
