// Stand-in for the Bukkit server API, not the real API: only the members this project calls.
package org.bukkit;

import java.util.UUID;

public interface OfflinePlayer {
    String getName();
    UUID getUniqueId();
}
