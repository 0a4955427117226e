// Stand-in for a server's world, not a real one: flat ground, the blocks set since start and the entities in it.
package standin.server;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.entity.TextDisplay;

public final class FlatWorld implements World {
    static final int MIN = -64, MAX = 320, GROUND = 63;

    private final String name;
    private final StandInServer server;
    /** Each block set since start, by "x y z", in the order first set. */
    final Map<String, BlockData> changed = Collections.synchronizedMap(new LinkedHashMap<>());
    final List<StandInEntity> entities = new CopyOnWriteArrayList<>();

    FlatWorld(String name, StandInServer server) {
        this.name = name;
        this.server = server;
    }

    /** Bedrock at the bottom, stone, three layers of dirt, grass at y 63. */
    static Material natural(int y) {
        if (y == MIN) return Material.BEDROCK;
        if (y < GROUND - 3) return Material.STONE;
        if (y < GROUND) return Material.DIRT;
        return y == GROUND ? Material.GRASS_BLOCK : Material.AIR;
    }

    BlockData dataAt(int x, int y, int z) {
        BlockData d = changed.get(x + " " + y + " " + z);
        return d != null ? d : new StandInBlockData(y < MIN || y >= MAX ? Material.AIR : natural(y));
    }

    void set(int x, int y, int z, BlockData d) {
        if (y < MIN || y >= MAX) throw new IllegalArgumentException("y " + y + " is outside the world");
        changed.put(x + " " + y + " " + z, d);
    }

    @Override public String getName() { return name; }
    @Override public Block getBlockAt(int x, int y, int z) { return new StandInBlock(this, x, y, z); }
    @Override public int getMinHeight() { return MIN; }
    @Override public int getMaxHeight() { return MAX; }

    @Override
    public int getHighestBlockYAt(int x, int z) {
        for (int y = MAX - 1; y > MIN; y--) if (!dataAt(x, y, z).getMaterial().isAir()) return y;
        return MIN;
    }

    /** Loaded within 8 chunks of spawn or of an online player in this world. */
    @Override
    public boolean isChunkLoaded(int cx, int cz) {
        // Loading here is a fixed square of 8 chunks around spawn and each player, while Bukkit
        // answers from the chunks the server really holds.
        if (Math.max(Math.abs(cx), Math.abs(cz)) <= 8) return true;
        for (Player p : getPlayers()) {
            Location l = p.getLocation();
            if (Math.max(Math.abs((l.getBlockX() >> 4) - cx), Math.abs((l.getBlockZ() >> 4) - cz)) <= 8) return true;
        }
        return false;
    }

    @Override public List<Entity> getEntities() { return new ArrayList<>(entities); }

    @Override
    public List<Player> getPlayers() {
        List<Player> out = new ArrayList<>();
        for (Player p : server.getOnlinePlayers()) if (p.getWorld() == this) out.add(p);
        return out;
    }

    @Override
    public <T extends Entity> T spawn(Location at, Class<T> type) {
        StandInEntity e;
        // Only armor stands and text displays can be spawned, while Bukkit spawns any spawnable
        // entity class.
        if (type == ArmorStand.class) e = new StandInEntity.Stand(at);
        else if (type == TextDisplay.class) e = new StandInEntity.Text(at);
        else throw new IllegalArgumentException("the stand-in world cannot spawn " + type.getName());
        entities.add(e);
        return type.cast(e);
    }

    @Override
    public <T> void spawnParticle(Particle particle, double x, double y, double z, int count,
            double offsetX, double offsetY, double offsetZ, double extra, T data, boolean force) {
        // Nobody watches the stand-in world, so a particle shows nowhere.
    }
}
