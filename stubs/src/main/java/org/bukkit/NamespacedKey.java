// Stand-in for the Bukkit server API, not the real API: only the members this project calls.
package org.bukkit;

public final class NamespacedKey {
    private final String namespace, key;

    /**
     * Unlike Bukkit, no check of allowed characters.
     */
    public NamespacedKey(String namespace, String key) { this.namespace = namespace; this.key = key; }

    public static NamespacedKey minecraft(String key) { return new NamespacedKey("minecraft", key); }

    public String getKey() { return key; }

    @Override
    public String toString() { return namespace + ":" + key; }
}
