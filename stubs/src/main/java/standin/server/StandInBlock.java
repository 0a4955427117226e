// Stand-in for a server's block, not a real one: a position in a FlatWorld.
package standin.server;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;

final class StandInBlock implements Block {
    private final FlatWorld world;
    private final int x, y, z;

    StandInBlock(FlatWorld world, int x, int y, int z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    @Override public World getWorld() { return world; }
    @Override public int getX() { return x; }
    @Override public int getY() { return y; }
    @Override public int getZ() { return z; }
    @Override public Location getLocation() { return new Location(world, x, y, z); }
    @Override public Material getType() { return getBlockData().getMaterial(); }
    @Override public void setType(Material type) { world.set(x, y, z, new StandInBlockData(type)); }
    @Override public BlockData getBlockData() { return world.dataAt(x, y, z); }
    @Override public void setBlockData(BlockData data) { setBlockData(data, true); }
    /**
     * applyPhysics is ignored here; in Bukkit, false keeps the change from updating neighbouring
     * blocks.
     */
    @Override public void setBlockData(BlockData data, boolean applyPhysics) { world.set(x, y, z, data); }
}
