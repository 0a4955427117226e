// Stand-in for the Bukkit server API, not the real API: only the members this project calls.
package org.bukkit.entity;

public interface ArmorStand extends Entity {
    void setVisible(boolean visible);
    void setMarker(boolean marker);
    void setSmall(boolean small);
}
