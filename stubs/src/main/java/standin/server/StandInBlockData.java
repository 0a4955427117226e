// Stand-in for a server's block data, not a real one: a material without block states.
package standin.server;

import org.bukkit.Material;
import org.bukkit.block.data.BlockData;

final class StandInBlockData implements BlockData {
    private final Material material;

    StandInBlockData(Material material) {
        if (!material.isBlock()) throw new IllegalArgumentException(material + " is not a block");
        this.material = material;
    }

    /** Reads what getAsString writes; states in [brackets] are dropped. */
    static StandInBlockData parse(String data) {
        String s = data.trim();
        int b = s.indexOf('[');
        Material m = Material.matchMaterial(b < 0 ? s : s.substring(0, b));
        if (m == null || !m.isBlock()) throw new IllegalArgumentException("Could not parse data: " + data);
        return new StandInBlockData(m);
    }

    @Override public Material getMaterial() { return material; }
    /**
     * Only the material's key; Bukkit's getAsString also writes the block's states in brackets
     * after it.
     */
    @Override public String getAsString() { return material.getKey().toString(); }
    @Override public String toString() { return getAsString(); }
}
