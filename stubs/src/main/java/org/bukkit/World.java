// Stand-in for the Bukkit server API, not the real API: only the members this project calls.
package org.bukkit;

import java.util.List;

import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;

public interface World {
    String getName();
    Block getBlockAt(int x, int y, int z);
    int getHighestBlockYAt(int x, int z);
    int getMinHeight();
    int getMaxHeight();
    boolean isChunkLoaded(int x, int z);
    List<Entity> getEntities();
    List<Player> getPlayers();
    <T extends Entity> T spawn(Location location, Class<T> clazz);
    <T> void spawnParticle(Particle particle, double x, double y, double z, int count,
            double offsetX, double offsetY, double offsetZ, double extra, T data, boolean force);
}
