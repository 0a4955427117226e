// Stand-in for the Bukkit server API, not the real API: only the members this project calls.
package org.bukkit.block.data;

import org.bukkit.Material;

public interface BlockData {
    Material getMaterial();
    String getAsString();
}
