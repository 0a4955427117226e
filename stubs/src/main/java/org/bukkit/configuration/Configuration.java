// Stand-in for the Bukkit server API, not the real API: only the members this project calls.
package org.bukkit.configuration;

public interface Configuration extends ConfigurationSection {
    void setDefaults(Configuration defaults);
    Configuration getDefaults();
}
