// Stand-in for the Bukkit server API, not the real API: only the members this project calls.
package org.bukkit.entity;

import java.util.Set;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;

public interface Entity {
    Location getLocation();
    World getWorld();
    UUID getUniqueId();
    void remove();
    boolean isValid();
    void setPersistent(boolean persistent);
    Set<String> getScoreboardTags();
    boolean addScoreboardTag(String tag);
    String getCustomName();
    void setCustomName(String name);
    void setCustomNameVisible(boolean visible);
    void setGravity(boolean gravity);
    void setInvulnerable(boolean invulnerable);
}
