/*
 * Tests BlockTexts through a running test harness. It checks where each voxel lands for every
 * facing and for flat texts, which builds are refused without touching the world, and how undo
 * restores the earlier blocks and rebuilds guards from the undo file. It also checks that burns,
 * entity changes, pistons, explosions and player breaks spare letter blocks only while protect is
 * on. h.tick(1) lets a started build or removal finish before the world is read.
 */
package fyi.coolapps.skywriter;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.block.BlockBurnEvent;
import org.bukkit.event.block.BlockExplodeEvent;
import org.bukkit.event.block.BlockPistonExtendEvent;
import org.bukkit.event.block.BlockPistonRetractEvent;
import org.bukkit.event.entity.EntityChangeBlockEvent;
import org.junit.jupiter.api.Test;

class BlockTextsTest {

    /**
     * A block entry anchored at x,y,z in "world", with every other field left at its default.
     */
    static Store.Entry entry(String id, String facing, int x, int y, int z) {
        Store.Entry e = new Store.Entry();
        e.id = id;
        e.block = true;
        e.world = "world";
        e.facing = facing;
        e.x = x;
        e.y = y;
        e.z = z;
        return e;
    }

    static Layout.Result voxels(String... blocks) {
        Layout.Result r = new Layout.Result();
        // Block i goes at column i, row 0, layer 0, so voxels("a","b") lays a and b side by side
        // along the text.
        for (int i = 0; i < blocks.length; i++) r.voxels.add(new Layout.Voxel(i, 0, 0, blocks[i]));
        r.depth = 1;
        return r;
    }

    @Test
    void placeTurnsEachFacingStandingAndFlat() {
        Layout.Voxel v = new Layout.Voxel(3, 2, 1, "stone");
        // Voxel column 3, row 2, layer 1 with depth 2 from anchor (10,64,20): facing north the
        // column runs +x and the layer -z, giving (13,66,19); south mirrors both to (7,66,21).
        assertArrayEquals(new int[] {13, 66, 19}, BlockTexts.place(entry("a", "north", 10, 64, 20), v, 2));
        assertArrayEquals(new int[] {7, 66, 21}, BlockTexts.place(entry("a", "south", 10, 64, 20), v, 2));
        // East runs the column along +z and the layer along +x, giving (11,66,23); west runs both
        // the other way, giving (9,66,17).
        assertArrayEquals(new int[] {11, 66, 23}, BlockTexts.place(entry("a", "east", 10, 64, 20), v, 2));
        assertArrayEquals(new int[] {9, 66, 17}, BlockTexts.place(entry("a", "west", 10, 64, 20), v, 2));
        // "up" is placed exactly like north.
        assertArrayEquals(new int[] {13, 66, 19}, BlockTexts.place(entry("a", "up", 10, 64, 20), v, 2));
        Store.Entry flat = entry("a", "north", 10, 64, 20);
        flat.flat = true;
        // Flat: the row runs along -z (20-2=18) and the layers stack upward from the anchor, layer
        // 1 at 64 and layer 0 at 65 with depth 2.
        assertArrayEquals(new int[] {13, 64, 18}, BlockTexts.place(flat, v, 2));
        assertArrayEquals(new int[] {13, 65, 18}, BlockTexts.place(flat, new Layout.Voxel(3, 2, 0, "stone"), 2));
    }

    @Test
    void buildRefusesAndLeavesTheWorldAlone() throws Exception {
        try (Harness h = new Harness()) {
            BlockTexts b = h.plugin.blockTexts();
            Store.Entry e = entry("t", "north", 0, 64, 0);
            e.world = "nether";
            // The harness has no world named "nether", so the build is refused with the no-world
            // text.
            assertEquals(h.plugin.messages().raw("no-world", "world", "nether"), b.build(e, voxels("stone"), null));
            // y 320 is above the world's top of 319.
            assertEquals(h.plugin.messages().raw("out-of-world", "low", -64, "high", 319),
                    b.build(entry("t", "north", 0, 320, 0), voxels("stone"), null));
            // One unknown block name refuses the whole build, and the world and built state stay
            // unchanged.
            assertEquals(h.plugin.messages().raw("no-block", "block", "diamond"), b.build(entry("t", "north", 0, 64, 0), voxels("stone", "diamond"), null));
            assertEquals("air", h.block(0, 64, 0));
            assertFalse(b.built("t"));
            // A light is dropped outside the world and where a block stands, never failing the build.
            h.server.world().getBlockAt(1, 64, 0).setType(Material.STONE);
            List<Integer> done = new ArrayList<>();
            assertNull(b.build(entry("t", "north", 0, 64, 0), voxels("gold_block", "light", "light"), done::add));
            // A second build of the same id while the first is still running is refused as busy.
            assertEquals(h.plugin.messages().raw("busy", "id", "t"), b.build(entry("t", "north", 0, 64, 0), voxels("stone"), null));
            h.tick(1);
            assertEquals(List.of(2), done);
            assertEquals("stone", h.block(1, 64, 0));
            assertEquals("light", h.block(2, 64, 0));
            // Once finished, building the same id again is refused as already built.
            assertEquals(h.plugin.messages().raw("already-built", "id", "t"), b.build(entry("t", "north", 0, 64, 0), voxels("stone"), null));
            Layout.Result high = voxels("stone");
            high.voxels.add(new Layout.Voxel(0, 1, 0, "light"));
            // The stone at 319 is placed, and the light above it at 320 is skipped instead of
            // refusing the build.
            assertNull(b.build(entry("sky", "north", 0, 319, 5), high, null), "a light above the world is left out");
        }
    }

    @Test
    void undoPutsBackWhatWasThereAndGuardsFollowTheFiles() throws Exception {
        try (Harness h = new Harness()) {
            BlockTexts b = h.plugin.blockTexts();
            h.server.world().getBlockAt(0, 64, 0).setType(Material.OBSIDIAN);
            // The obsidian at column 0 is recorded before the gold replaces it.
            b.build(entry("u", "north", 0, 64, 0), voxels("gold_block", "gold_block"), null);
            h.tick(1);
            assertEquals("gold_block", h.block(0, 64, 0));
            // top() passes over the text's own gold at (1,64,0) and reports 63.
            assertEquals(63, b.top(h.server.world(), 1, 0), "top() looks past its own letters");
            assertEquals(2, b.positions("u").size());
            BlockTexts fresh = new BlockTexts(h.plugin);
            // A new BlockTexts that never saw the build finds the same guard from the saved undo
            // data.
            fresh.loadGuards();
            assertEquals(63, fresh.top(h.server.world(), 1, 0), "guards rebuilt from the undo file");
            List<Integer> done = new ArrayList<>();
            assertNull(b.remove("u", done::add));
            h.tick(1);
            assertEquals(List.of(2), done);
            // Undo puts obsidian back where it stood and air where nothing was.
            assertEquals("obsidian", h.block(0, 64, 0));
            assertEquals("air", h.block(1, 64, 0));
            assertFalse(b.built("u"));
            assertNull(b.remove("u", done::add));
            // Removing an id that is not built returns null and calls back at once with 0, without
            // a tick.
            assertEquals(List.of(2, 0), done);
        }
    }

    private static boolean cancelled(Harness h, Event e) {
        h.server.getPluginManager().callEvent(e);
        // Every event tested here is Cancellable; the cast relies on that.
        return ((Cancellable) e).isCancelled();
    }

    @Test
    void protectKeepsEveryKindOfBreakOffOnlyWhenOn() throws Exception {
        try (Harness h = new Harness()) {
            h.join("steve");
            h.plugin.blockTexts().build(entry("p", "north", 0, 64, 0), voxels("gold_block"), null);
            h.tick(1);
            Block letter = h.server.world().getBlockAt(0, 64, 0), grass = h.server.world().getBlockAt(0, 63, 0);
            for (boolean on : new boolean[] {true, false}) {
                // The setting is read on each event, so flipping it takes effect without a reload.
                h.plugin.settings().protect = on;
                assertEquals(on, cancelled(h, new BlockBurnEvent(letter, null)));
                assertEquals(on, cancelled(h, new EntityChangeBlockEvent(null, letter)));
                // A piston move is cancelled when any block it would push or pull is a letter.
                assertEquals(on, cancelled(h, new BlockPistonExtendEvent(grass, List.of(grass, letter))));
                assertEquals(on, cancelled(h, new BlockPistonRetractEvent(grass, List.of(letter))));
                List<Block> blown = new ArrayList<>(List.of(grass, letter));
                h.server.getPluginManager().callEvent(new BlockExplodeEvent(grass, blown, 1f));
                // An explosion is not cancelled; the letter is taken out of its block list, so the
                // grass still goes.
                assertEquals(on ? List.of(grass) : List.of(grass, letter), blown);
            }
            // Burning a block that is not a letter is never cancelled.
            assertFalse(cancelled(h, new BlockBurnEvent(grass, null)));
            h.plugin.settings().protect = true;
            h.run("break steve 0 64 0");
            assertEquals("gold_block", h.block(0, 64, 0));
            // A player's break of a letter is cancelled, and the player is told why.
            assertTrue(Harness.heard(h.server.player("steve")).contains("That block belongs to a Skywriter text."));
            h.run("explode 0 64 0 1");
            assertEquals("gold_block", h.block(0, 64, 0));
            // The explosion still clears the grass under the letter.
            assertEquals("air", h.block(0, 63, 0));
            h.plugin.settings().protect = false;
            h.run("break steve 0 64 0");
            assertEquals("air", h.block(0, 64, 0));
        }
    }
}
