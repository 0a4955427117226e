package fyi.coolapps.skywriter;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockBurnEvent;
import org.bukkit.event.block.BlockExplodeEvent;
import org.bukkit.event.block.BlockPistonExtendEvent;
import org.bukkit.event.block.BlockPistonRetractEvent;
import org.bukkit.event.entity.EntityChangeBlockEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.scheduler.BukkitRunnable;

/**
 * placing a ready Layout in the world, block by block. the paint is set through
 * Block.setBlockData() with applyPhysics=false, so dropping many letters
 * doesn't ring the world with updates.
 *
 * before every build it writes an undo file – a gzip drop of the block states
 * at every position it's about to put down. /sw remove <id> then puts back
 * exactly what was in the world before, not just air. if the undo file can't
 * be written, build places nothing.
 */
final class BlockTexts implements Listener {

    private final Skywriter plugin;
    private final File undoDir;

    /** per world, the packed coordinates put down by Skywriter – the set block
     *  breaks/explosions are stripped against while the protect setting is on.
     *  It's mirrored from the undo/*.gz files: updated at build()/remove() time
     *  and rebuilt by loadGuards(). */
    private final Map<String, Set<Long>> guarded = new HashMap<>();

    /** text ids mid-paint. build() and remove() refuse while the id is here –
     *  otherwise a second runner would work on the same positions. */
    private final Set<String> busy = new HashSet<>();

    BlockTexts(Skywriter plugin) {
        this.plugin = plugin;
        this.undoDir = new File(plugin.getDataFolder(), "undo");
    }

    /** still being painted by the runner – see remove(). */
    boolean busy(String id) { return busy.contains(id); }

    /** true when an undo file exists for this id. */
    boolean built(String id) { return undoFile(id).exists(); }

    private File undoFile(String id) { return new File(undoDir, id + ".gz"); }

    /**
     * maps one layout voxel into the world. (fx, fz) is the facing direction,
     * (rx, rz) the text's right in world terms. a standing text runs u to the
     * right, v upwards and w along the facing; a flat one runs v along the
     * facing and stacks its depth downwards from the origin's height.
     */
    static int[] place(Store.Entry e, Layout.Voxel v, int depth) {
        int fx = 0, fz = 0;
        switch (e.facing) {
            case "south": fz = 1;  break;
            case "west":  fx = -1; break;
            case "east":  fx = 1;  break;
            // Any facing other than south, west or east is treated as north.
            default:      fz = -1; break;    // north
        }
        // Right is the facing turned a quarter clockwise seen from above: north (0,-1) gives right
        // (1,0), east (1,0) gives right (0,1), i.e. south.
        int rx = -fz, rz = fx;
        int ox = (int) e.x, oy = (int) e.y, oz = (int) e.z;
        // Example, facing north, origin (10,64,20), depth 2, voxel u=3 v=2 w=0: (13, 65, 18). With
        // w=1 it lands at y=64, so layer 0 sits depth-1 above the origin and the last layer on the
        // origin's height.
        if (e.flat) {
            return new int[] {
                ox + rx * v.u + fx * v.v,
                oy + (depth - 1 - v.w),
                oz + rz * v.u + fz * v.v
            };
        }
        // Example, facing north, origin (10,64,20), voxel u=3 v=2 w=1: (13, 66, 19).
        return new int[] {
            ox + rx * v.u + fx * v.w,
            oy + v.v,
            oz + rz * v.u + fz * v.w
        };
    }

    /** the world's minimum height, looked up via reflection; 0 where
     *  getMinHeight() isn't available. */
    static int minHeight(World w) {
        // Reflection keeps this working on API versions without getMinHeight; 0 is then the floor.
        try { return (Integer) World.class.getMethod("getMinHeight").invoke(w); }
        catch (ReflectiveOperationException | RuntimeException e) { return 0; }
    }

    /**
     * builds a text into the world.
     * Returns an error message, otherwise null while the paint is underway –
     * done(size) fires on the main thread once the last block is set.
     */
    String build(Store.Entry e, Layout.Result r, Consumer<Integer> done) {
        World w = Bukkit.getWorld(e.world);
        if (w == null) return plugin.messages().raw("no-world", "world", e.world);
        if (busy.contains(e.id)) return plugin.messages().raw("busy", "id", e.id);
        // a second build would record the already painted blocks as "before"
        // and undo could no longer restore what was in the world before the
        // very first build.
        if (built(e.id)) return plugin.messages().raw("already-built", "id", e.id);

        // hi is exclusive: valid y runs lo..hi-1, which is also what the error message reports.
        int lo = minHeight(w), hi = w.getMaxHeight();
        List<int[]> at = new ArrayList<>(r.voxels.size());
        List<BlockData> what = new ArrayList<>(r.voxels.size());
        Map<String, BlockData> data = new HashMap<>();
        // "light" isn't a material on every version - drop it there instead
        // of making the whole build fail.
        boolean light = Material.matchMaterial(Layout.LIGHT) != null;

        // Any early return in this loop comes before the undo file is written or a block is set,
        // so a rejected build leaves the world and disk untouched.
        for (Layout.Voxel v : r.voxels) {
            int[] p = place(e, v, r.depth);
            // a light is decorative, not the text itself: where there is no
            // light block, outside the world or in a spot that isn't air it's
            // simply left out, any other block that can't be placed kills the
            // whole build.
            if (v.block.equals(Layout.LIGHT)
                    && (!light || p[1] < lo || p[1] >= hi
                        || !w.getBlockAt(p[0], p[1], p[2]).getType().isAir()))
                continue;
            if (p[1] < lo || p[1] >= hi)
                return plugin.messages().raw("out-of-world", "low", lo, "high", hi - 1);
            // One BlockData per block name, shared by every position that uses it.
            BlockData d = data.get(v.block);
            if (d == null) {
                Material m = Material.matchMaterial(v.block);
                if (m == null || !m.isBlock()) return plugin.messages().raw("no-block", "block", v.block);
                d = m.createBlockData();
                data.put(v.block, d);
            }
            at.add(p);
            what.add(d);
        }

        // the "before" snapshot goes to disk before a single block is set – if
        // this fails, the world stays untouched; a half-built text without an
        // undo file can't be taken down again.
        if (!undoDir.isDirectory() && !undoDir.mkdirs())
            return "plugins/Skywriter/undo could not be created";
        // Format: world name on the first line, then one "x y z blockdata" line per position in
        // placement order. remove(), positions() and loadGuards() all read this layout.
        try (BufferedWriter out = new BufferedWriter(new OutputStreamWriter(
                new GZIPOutputStream(new FileOutputStream(undoFile(e.id))), StandardCharsets.UTF_8))) {
            out.write(e.world);
            out.newLine();
            for (int[] p : at) {
                out.write(p[0] + " " + p[1] + " " + p[2] + " "
                        + w.getBlockAt(p[0], p[1], p[2]).getBlockData().getAsString());
                out.newLine();
            }
        } catch (IOException ex) {
            // Deleting the partial file keeps built() false, so the id can be built again.
            if (!undoFile(e.id).delete())
                plugin.getLogger().warning("A half-written undo file was left: " + undoFile(e.id));
            return "undo/" + e.id + ".gz: " + ex.getMessage();
        }

        // the letters go down from here on – now, and only then, the new
        // positions join the guard set: break/explosions strip them until
        // the undo file is gone again.
        Set<Long> guard = guarded.computeIfAbsent(e.world, k -> new HashSet<>());
        // Guarding before run() starts means each letter is protected as soon as it appears.
        for (int[] p : at) guard.add(pack(p[0], p[1], p[2]));

        run(e.id, w, at, what, done);
        return null;
    }

    /**
     * Takes down a text exactly as it was found. Returns an error message (e.g. the id is
     * being painted right now) or null when the undo has started / when there was
     * nothing to undo. While an id is still being painted, restoring it would put
     * back positions the runner hasn't placed yet, and the letters would then land
     * on top of that restore.
     */
    String remove(String id, Consumer<Integer> done) {
        if (busy.contains(id))
            return plugin.messages().raw("busy", "id", id);
        File f = undoFile(id);
        if (!f.exists()) {
            // A missing undo file counts as already removed: done(0) runs right here, before
            // returning, not on a later tick.
            if (done != null) done.accept(0);
            return null;
        }
        List<int[]> at = new ArrayList<>();
        List<BlockData> what = new ArrayList<>();
        String world;
        try (BufferedReader in = new BufferedReader(new InputStreamReader(
                new GZIPInputStream(new FileInputStream(f)), StandardCharsets.UTF_8))) {
            world = in.readLine();
            Map<String, BlockData> data = new HashMap<>();
            String line;
            while ((line = in.readLine()) != null) {
                // Limit 4 keeps the block data string whole even if it contains spaces; shorter
                // lines are skipped.
                String[] p = line.split(" ", 4);
                if (p.length < 4) continue;
                BlockData d = data.get(p[3]);
                if (d == null) {
                    try { d = Bukkit.createBlockData(p[3]); }
                    catch (IllegalArgumentException ex) { d = Material.AIR.createBlockData(); }
                    data.put(p[3], d);
                }
                at.add(new int[] { Integer.parseInt(p[0]), Integer.parseInt(p[1]), Integer.parseInt(p[2]) });
                what.add(d);
            }
        } catch (IOException | NumberFormatException ex) {
            // One bad coordinate aborts the whole undo: nothing is changed and the file stays for
            // another attempt.
            return "undo/" + id + ".gz: " + ex.getMessage();
        }
        // world is null when the file is empty.
        World w = world == null ? null : Bukkit.getWorld(world);
        if (w == null) return plugin.messages().raw("no-world", "world", String.valueOf(world));

        // the text is going away – out of the guard set, then paint.
        Set<Long> guard = guarded.get(world);
        // These positions are unprotected from here on, even while the restore is still running.
        if (guard != null) for (int[] p : at) guard.remove(pack(p[0], p[1], p[2]));

        // The undo file is deleted only after the last block is back; if deletion fails, built()
        // stays true and a new build of this id is refused.
        run(id, w, at, what, n -> {
            if (!f.delete()) plugin.getLogger().warning("Could not delete " + f);
            if (done != null) done.accept(n);
        });
        return null;
    }

    /** sets the blocks on the main thread, at least 100 (or blocksPerTick) per tick. */
    private void run(String id, World w, List<int[]> at, List<BlockData> what, Consumer<Integer> done) {
        // Set here and cleared only after the last batch; build() and remove() refuse the id
        // meanwhile.
        busy.add(id);
        // Example: with blocksPerTick 40, 100 are still set per tick; 250 blocks take three ticks
        // (100, 100, 50).
        int perTick = Math.max(100, plugin.settings().blocksPerTick);
        // A one-element array so the anonymous runnable can advance the index.
        int[] next = {0};
        new BukkitRunnable() {
            public void run() {
                int end = Math.min(at.size(), next[0] + perTick);
                for (int i = next[0]; i < end; i++) {
                    int[] p = at.get(i);
                    Block b = w.getBlockAt(p[0], p[1], p[2]);
                    // applyPhysics=false: no neighbour updates.
                    b.setBlockData(what.get(i), false);
                }
                next[0] = end;
                // An empty list still takes one tick: the first run finds end 0 and finishes with
                // done(0).
                if (end >= at.size()) {
                    cancel();
                    busy.remove(id);
                    // done gets the number of positions in the list, not the number of blocks that
                    // actually changed.
                    if (done != null) done.accept(at.size());
                }
            }
        }.runTaskTimer(plugin, 1L, 1L);
    }

    /** the coordinates in the undo file, read back the same way as remove()
     *  reads it. */
    List<int[]> positions(String id) {
        List<int[]> out = new ArrayList<>();
        File f = undoFile(id);
        if (!f.exists()) return out;
        try (BufferedReader in = new BufferedReader(new InputStreamReader(
                new GZIPInputStream(new FileInputStream(f)), StandardCharsets.UTF_8))) {
            // Skips the world line.
            in.readLine();
            String line;
            while ((line = in.readLine()) != null) {
                String[] p = line.split(" ", 4);
                // Three fields suffice here, unlike remove() which needs four. On a read or number
                // error the positions read so far are returned.
                if (p.length < 3) continue;
                out.add(new int[] { Integer.parseInt(p[0]), Integer.parseInt(p[1]), Integer.parseInt(p[2]) });
            }
        } catch (IOException | NumberFormatException ex) {
            plugin.getLogger().warning(f.getName() + ": " + ex.getMessage());
        }
        return out;
    }

    /**
     * Rebuilds the guard set from all undo files still on disk.
     * Anything that was built will still have its undo file, anything that was
     * fresh or already removed won't - so the disk state is the truth.
     */
    void loadGuards() {
        // Cleared first so ids removed since the last load don't stay guarded.
        guarded.clear();
        File[] files = undoDir.listFiles((d, n) -> n.endsWith(".gz"));
        // null when the undo folder doesn't exist yet; the guard set then stays empty.
        if (files == null) return;
        for (File f : files) {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(
                    new GZIPInputStream(new FileInputStream(f)), StandardCharsets.UTF_8))) {
                String world = in.readLine();
                if (world == null) continue;
                Set<Long> guard = guarded.computeIfAbsent(world, k -> new HashSet<>());
                String line;
                while ((line = in.readLine()) != null) {
                    String[] p = line.split(" ", 4);
                    if (p.length < 3) continue;
                    guard.add(pack(Integer.parseInt(p[0]), Integer.parseInt(p[1]), Integer.parseInt(p[2])));
                }
            } catch (IOException | NumberFormatException ex) {
                // Positions read from this file before the error stay in the guard set.
                plugin.getLogger().warning(f.getName() + ": " + ex.getMessage());
            }
        }
    }

    /**
     * the topmost block in this column that is neither air nor one of our own
     * guarded letters. World.getHighestBlockYAt() knows nothing about blocks
     * we put down ourselves, so walk down from the reported top until it's no
     * longer a guarded letter or air, stopping at the world's minimum height.
     */
    int top(World w, int x, int z) {
        Set<Long> g = guarded.get(w.getName());
        int lo = minHeight(w);
        int y = w.getHighestBlockYAt(x, z);
        // Stops at lo even if that block is air or guarded, so a column with nothing else in it
        // yields lo.
        while (y > lo) {
            Block b = w.getBlockAt(x, y, z);
            if (b.getType().isAir()) { y--; continue; }
            if (g != null && g.contains(pack(x, y, z))) { y--; continue; }
            break;
        }
        return y;
    }

    // 26 bits per horizontal axis, 12 bits for y offset by 2048.
    private static long pack(int x, int y, int z) {
        // + binds tighter than &, so y is offset before masking. Bits: x 38-63, z 12-37, y 0-11.
        // Example pack(1, 64, -1) = 1<<38 | 0x3FFFFFF<<12 | 2112. Keys are distinct only for x and
        // z in -2^25..2^25-1 and y in -2048..2047; beyond that they wrap and collide.
        return ((x & 0x3FFFFFFL) << 38) | ((z & 0x3FFFFFFL) << 12) | (y + 2048 & 0xFFFL);
    }

    private boolean guarded(Block b) {
        // With protect off nothing counts as guarded, but the sets are still kept current, so
        // switching it back on protects at once.
        if (!plugin.settings().protect) return false;
        Set<Long> g = guarded.get(b.getWorld().getName());
        return g != null && !g.isEmpty()
            && g.contains(pack(b.getX(), b.getY(), b.getZ()));
    }

    private void strip(List<Block> blocks) {
        // Only guarded blocks leave the explosion list; the explosion still destroys the rest.
        blocks.removeIf(this::guarded);
    }

    /**
     * ignoreCancelled skips events another handler already cancelled.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onBreak(BlockBreakEvent e) {
        if (!guarded(e.getBlock())) return;
        e.setCancelled(true);
        String m = plugin.messages().line("protected");
        // An empty "protected" text cancels the break silently.
        if (!m.isEmpty()) e.getPlayer().sendMessage(m);
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onExplode(EntityExplodeEvent e) { strip(e.blockList()); }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onBlockExplode(BlockExplodeEvent e) { strip(e.blockList()); }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onBurn(BlockBurnEvent e) {
        if (guarded(e.getBlock())) e.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onChange(EntityChangeBlockEvent e) {
        // Falling block landing, endermen etc. – guarded block counts.
        if (guarded(e.getBlock())) e.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onPush(BlockPistonExtendEvent e) {
        // One guarded block anywhere in the moved set cancels the whole push.
        for (Block b : e.getBlocks()) if (guarded(b)) { e.setCancelled(true); return; }
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onPull(BlockPistonRetractEvent e) {
        // Sticky piston: being pulled back counts as moving.
        for (Block b : e.getBlocks()) if (guarded(b)) { e.setCancelled(true); return; }
    }
}
