package fyi.coolapps.skywriter;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.bukkit.Bukkit;
import org.bukkit.Particle;
import org.bukkit.World;
import org.bukkit.entity.Player;

/**
 * Glints on the front face of built block texts.
 *
 * Only the front layer shines. Nothing is spawned unless a player is within
 * RANGE blocks of the text. Pro only.
 */
final class Sparkles {

    // how near a player must be, in blocks, for a text to sparkle.
    static final int RANGE = 192;

    static final int PERIOD = 5;

    private final Skywriter plugin;
    private final BlockTexts blocks;
    private final Particle glint;
    // one in five particles is a firework spark, where the server has one.
    private final Particle spark;

    Sparkles(Skywriter plugin, BlockTexts blocks) {
        this.plugin = plugin;
        this.blocks = blocks;
        this.glint = particle("END_ROD");
        this.spark = particle("FIREWORK", "FIREWORKS_SPARK");
    }

    // The first of the given particle names this server's version knows, or null.
    private static Particle particle(String... names) {
        for (String n : names) {
            try {
                return Particle.valueOf(n);
            } catch (IllegalArgumentException ignored) {
            }
        }
        return null;
    }

    // A text's front face blocks and their centre, worked out once per text.
    private static final class Front {
        int[] at = new int[0];
        double cx;
        double cy;
        double cz;
        // the direction the front faces.
        double dx;
        double dy;
        double dz;
    }

    private final Map<String, Front> fronts = new HashMap<>();
    private final Random random = new Random();

    void forget(String id) {
        fronts.remove(id);
    }

    void forgetAll() {
        fronts.clear();
    }

    private Front frontOf(Store.Entry e) {
        Front f = fronts.get(e.id);
        if (f != null) return f;
        f = new Front();
        int fx = 0;
        int fz = 0;
        // Any facing other than east, south or west, north included, looks along -z.
        switch (e.facing) {
            case "east": fx = 1; break;
            case "south": fz = 1; break;
            case "west": fx = -1; break;
            default: fz = -1;
        }
        // the way the face looks: up when flat, otherwise against the facing.
        int sx = e.flat ? 0 : -fx;
        int sy = e.flat ? 1 : 0;
        int sz = e.flat ? 0 : -fz;
        f.at = Fronts.front(blocks.positions(e.id), sx, sy, sz);
        f.dx = sx;
        f.dy = sy;
        f.dz = sz;
        for (int i = 0; i < f.at.length; i += 3) {
            f.cx += f.at[i];
            f.cy += f.at[i + 1];
            f.cz += f.at[i + 2];
        }
        // max(1) keeps an empty front from dividing by zero; tick() skips empty fronts anyway.
        int n = Math.max(1, f.at.length / 3);
        f.cx /= n;
        f.cy /= n;
        f.cz /= n;
        // The front is cached until forget(id) or forgetAll(), so a text whose blocks change keeps
        // its old front until then.
        fronts.put(e.id, f);
        return f;
    }

    void tick() {
        if (glint == null || !plugin.pro()) return;
        for (Store.Entry e : plugin.store().all().values()) {
            // Fronts are cached on first use, so they are worked out only for texts that are built
            // and not busy.
            if (!e.block || e.sparkle <= 0 || blocks.busy(e.id) || !blocks.built(e.id)) continue;
            World w = Bukkit.getWorld(e.world);
            // Empty worlds are passed over before any front is worked out.
            if (w == null || w.getPlayers().isEmpty()) continue;
            Front f = frontOf(e);
            if (f.at.length == 0) continue;
            // only when some player is within RANGE of the front's centre.
            boolean near = false;
            for (Player p : w.getPlayers()) {
                double dx = p.getLocation().getX() - f.cx;
                double dy = p.getLocation().getY() - f.cy;
                double dz = p.getLocation().getZ() - f.cz;
                // Distances are compared squared, with no root: 192 × 192 = 36864.
                if (dx * dx + dy * dy + dz * dz <= RANGE * RANGE) {
                    near = true;
                    break;
                }
            }
            if (!near) continue;
            // The sparkle level counts only up to 10.
            int count = Fronts.burst(f.at.length / 3, Math.min(10, e.sparkle));
            for (int i = 0; i < count; i++) {
                // This picks a random front block; k is a multiple of 3, the start of its x, y, z.
                int k = random.nextInt(f.at.length / 3) * 3;
                // just out from the face of a random front block, wandering across
                // the face along the axes it does not look along.
                double x = f.at[k] + 0.5 + f.dx * 0.7 + (f.dx == 0 ? random.nextDouble() - 0.5 : 0);
                double y = f.at[k + 1] + 0.5 + f.dy * 0.7 + (f.dy == 0 ? random.nextDouble() - 0.5 : 0);
                double z = f.at[k + 2] + 0.5 + f.dz * 0.7 + (f.dz == 0 ? random.nextDouble() - 0.5 : 0);
                Particle p = spark != null && random.nextInt(5) == 0 ? spark : glint;
                // one particle at the exact spot, forced so it shows at a distance.
                w.spawnParticle(p, x, y, z, 1, 0, 0, 0, 0, null, true);
            }
        }
    }
}
