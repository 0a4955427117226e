// Stand-in for the Bukkit server API, not the real API: only the members this project calls.
package org.bukkit.configuration;

public class MemoryConfiguration extends MemorySection implements Configuration {
    protected Configuration defaults;

    public MemoryConfiguration() {}

    /**
     * Takes null, where Bukkit throws IllegalArgumentException.
     */
    @Override
    public void setDefaults(Configuration defaults) { this.defaults = defaults; }

    @Override
    public Configuration getDefaults() { return defaults; }
}
