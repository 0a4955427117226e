/*
 * Runs each sub-command end to end through a Harness: a test types console lines, where "as steve"
 * makes the player the sender, then steps ticks so queued builds and floating-text passes run. It
 * then checks the replies, the Store entry, the placed blocks and the files written. Each test
 * opens its own Harness in try-with-resources, so its folder, server and log handler belong to
 * that test alone and are closed after it.
 */
package fyi.coolapps.skywriter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

import standin.server.StandInEntity;

/** Each sub-command as a player (steve, at spawn looking north) or the console types it. */
class CommandsTest {

    /**
     * Both "sw" alone and "sw help" print the whole help list, so the console holds exactly twice
     * the bundle's help lines; any extra console line would break the equality.
     */
    @Test
    void helpListsTheBundleLines() throws Exception {
        try (Harness h = new Harness()) {
            h.run("sw");
            h.run("sw help");
            assertEquals(2 * h.plugin.messages().lines("help").size(), h.server.console.received.size());
            assertTrue(h.console().contains("/sw text <id>"));
        }
    }

    @Test
    void textIsBuiltCentredAheadStoredAndUndoable() throws Exception {
        try (Harness h = new Harness()) {
            StandInEntity.Online steve = h.join("steve");
            // The id is typed as "Hello" but stored and reported as "hello", so ids are kept
            // lower-case.
            h.run("as steve sw text Hello I palette=gold outline=true");
            // One tick lets the queued build run; the "is built" reply only comes after it.
            h.tick(1);
            assertTrue(Harness.heard(steve).contains("hello is built"), Harness.heard(steve));
            Store.Entry e = h.plugin.store().get("hello");
            assertEquals("north", e.facing);
            // 'I' is 3 wide, 5 with its outline; centred on x 0, six blocks north, on the grass.
            assertEquals(-2, (int) e.x);
            // Facing north puts the text toward negative z, six blocks from the player.
            assertEquals(-6, (int) e.z);
            // The lowest row, which is outline here, sits at y 64.
            assertEquals(64, (int) e.y);
            assertEquals("gold_block", h.block(0, 71, -6));
            // The bottom-left corner is outline, and with the gold palette that block is
            // brown_concrete, not black.
            assertEquals("brown_concrete", h.block(-2, 64, -6));
            // An undo file is kept per id, so a later remove can put back what the build replaced.
            assertTrue(h.file("plugins/Skywriter/undo/hello.gz").isFile());
            String yml = Files.readString(h.file("plugins/Skywriter/texts.yml").toPath());
            // texts.yml keeps the text and each option as typed, so a reload can rebuild it.
            assertTrue(yml.contains("text: I") && yml.contains("palette: gold") && yml.contains("outline: true"), yml);
            h.run("save-all");
            // Blocks only reach world/blocks.txt after save-all, written with the minecraft:
            // namespace.
            assertTrue(Files.readString(h.file("world/blocks.txt").toPath()).contains("0 71 -6 minecraft:gold_block"));
        }
    }

    @Test
    void imageIsLaidFromTheImagesFolder() throws Exception {
        try (Harness h = new Harness()) {
            File images = h.file("plugins/Skywriter/images");
            images.mkdirs();
            BufferedImage img = new BufferedImage(4, 2, BufferedImage.TYPE_INT_ARGB);
            // One opaque colour over all 4x2 pixels, so every pixel maps to the same block.
            for (int x = 0; x < 4; x++) for (int y = 0; y < 2; y++) img.setRGB(x, y, 0xFF8E2121);
            ImageIO.write(img, "png", new File(images, "flag.png"));
            StandInEntity.Online steve = h.join("steve");
            // At width 4 the 4x2 image keeps its size: 8 pixels times depth 2 gives the 16 blocks
            // in the reply.
            h.run("as steve sw image flag flag.png 4 depth=2");
            h.tick(1);
            Store.Entry e = h.plugin.store().get("flag");
            assertEquals("flag.png", e.image);
            assertEquals(4, e.width);
            // Width 4 centred on x 0 covers columns -2 to 1 and two rows from y 64; this is the
            // top-left front block.
            assertEquals("red_concrete", h.block(-2, 65, -6));
            // The opposite corner: last column, bottom row, second depth layer one block further
            // north at z -7.
            assertEquals("red_concrete", h.block(1, 64, -7));
            assertTrue(Harness.heard(steve).contains("flag is built: 16 blocks"), Harness.heard(steve));
            // A missing file is answered with its name and the reason, and nothing is stored.
            h.run("as steve sw image other missing.png 4");
            assertTrue(Harness.heard(steve).contains("missing.png: "));
            assertNull(h.plugin.store().get("other"));
        }
    }

    @Test
    void floatIsStoredAndShown() throws Exception {
        try (Harness h = new Harness()) {
            h.join("steve");
            // "|" splits the lines and the spaces around it are dropped; "Sign" is stored as
            // "sign".
            h.run("as steve sw float Sign &aHello | World size=2 background=#FF0000");
            Store.Entry e = h.plugin.store().get("sign");
            assertEquals(java.util.List.of("&aHello", "World"), e.lines);
            // Floating text is stored two blocks above the y 64 that block texts stand on.
            assertEquals(66.0, e.y);
            assertEquals(2.0, e.size);
            // The display entity only appears after tick passes, not when the command runs.
            h.tick(2);
            StandInEntity shown = (StandInEntity) h.server.world().getEntities().get(0);
            assertTrue(shown.getScoreboardTags().contains(Floating.TAG));
            // & codes become § codes and each line but the last ends with §r before the newline.
            assertEquals("§aHello§r\nWorld", ((org.bukkit.entity.TextDisplay) shown).getText());
            h.run("save-all");
            // Entities are saved with two decimals, centred on the block at 0.50 0.50.
            assertTrue(Files.readString(h.file("world/entities.txt").toPath()).contains("text_display 0.50 66.00 0.50"));
        }
    }

    @Test
    void removeTakesBlockAndFloatingTextsDown() throws Exception {
        try (Harness h = new Harness()) {
            StandInEntity.Online steve = h.join("steve");
            h.run("as steve sw text one I");
            h.run("as steve sw float two Hi");
            h.tick(2);
            // "ONE" finds "one", since ids are matched without case; the console may remove texts
            // too.
            h.run("sw remove ONE");
            h.tick(1);
            assertEquals("air", h.block(0, 70, -6));
            assertNull(h.plugin.store().get("one"));
            assertFalse(h.file("plugins/Skywriter/undo/one.gz").exists());
            assertTrue(h.console().contains("one was removed: 11 blocks put back."), h.console());
            // A floating text goes at once, with no tick, and leaves texts.yml as well.
            h.run("as steve sw remove two");
            assertTrue(h.server.world().getEntities().isEmpty());
            assertFalse(Files.readString(h.file("plugins/Skywriter/texts.yml").toPath()).contains("two"));
            // Removing it twice gets the "no text" message, not an error.
            h.run("sw remove two");
            assertTrue(h.console().contains("There is no text two."));
        }
    }

    @Test
    void listShowsEachTextAndTheCounts() throws Exception {
        try (Harness h = new Harness()) {
            h.join("steve");
            h.run("as steve sw text a I");
            h.run("as steve sw float b Hi");
            h.run("sw list");
            assertTrue(h.console().contains("1 block texts, 1 floating texts"));
            // The block text reports its lowest-left corner: 3 wide centred on 0 starts at x -1.
            assertTrue(h.console().contains("a text in world at -1 64 -6"), h.console());
            // The float's 0.50 coordinates are shown rounded, as 1.
            assertTrue(h.console().contains("b float in world at 1 66 1"), h.console());
        }
    }

    @Test
    void reloadReadsConfigAndTextsAgain() throws Exception {
        try (Harness h = new Harness()) {
            h.join("steve");
            h.run("as steve sw float b Hi");
            h.tick(2);
            // The new config switches the language to es and turns update checks off before the
            // reload reads it.
            Files.writeString(h.file("plugins/Skywriter/config.yml").toPath(), "language: es\nupdates:\n  check: false\n");
            h.run("sw reload");
            assertEquals("es", h.plugin.language());
            assertTrue(h.console().contains("Skywriter se ha recargado."));
            // Reload takes the shown floating texts down at once; they come back on a later pass.
            assertTrue(h.server.world().getEntities().isEmpty(), "shown anew on the next pass");
            h.tick(2);
            assertEquals(1, h.server.world().getEntities().size());
        }
    }

    @Test
    void telemetryShowsStateAndThePayload() throws Exception {
        // Update checks are off, so the only address in the status is the usage-report one Harness
        // set.
        try (Harness h = new Harness("updates:\n  check: false\n")) {
            h.run("sw telemetry");
            String out = h.console();
            // Reports are on by default and name the address they go to.
            assertTrue(out.contains("Usage reports are on, sent to 127.0.0.1"), out);
            assertTrue(out.contains("Installation id: " + h.plugin.telemetry().id()));
            // No tick has run, so no report has gone out yet.
            assertTrue(out.contains("No report was sent yet"));
            assertTrue(out.contains("\"license_tier\":\"free\""));
        }
    }

    @Test
    void refusalsAreMessages() throws Exception {
        // max-blocks 100 makes "HELLO scale=3" too large, giving the "That needs " refusal.
        try (Harness h = new Harness("block-text:\n  max-blocks: 100\nupdates:\n  check: false\n")) {
            StandInEntity.Online steve = h.join("steve");
            // Without "as", the console is the sender, and building needs a player.
            h.run("sw text x Hi");
            h.run("sw nothing");
            // Each of these is refused with its own message and stores nothing.
            for (String c : new String[] {"text bad.id Hi", "text ok {white}", "text ok Hi font=comic", "text ok Hi colour=red",
                    "text ok Hi scale=big", "text ok Hi outline=maybe", "text ok HELLO scale=3", "text ok", "float ok", "image ok a.png wide"}) {
                h.run("as steve sw " + c);
            }
            // Unknown palettes and characters only warn: this is the command that builds "ok".
            h.run("as steve sw text ok I€ palette=nope");
            // The id is taken now, so a second text under it is refused.
            h.run("as steve sw text ok again");
            String said = Harness.heard(steve);
            for (String m : new String[] {"\"bad.id\" is not an id", "That text has no letters.", "comic is not a font",
                    "colour is not an option here.", "scale=big: a number is needed.", "outline=maybe: true or false is needed.",
                    "That needs ", "Usage: /sw text", "Usage: /sw float", "width=wide: a number is needed.",
                    "Not palettes, left as the first one: nope", "Not in the font, drawn as ?: €", "ok is already in use."}) {
                assertTrue(said.contains(m), m + " in:\n" + said);
            }
            assertTrue(h.console().contains("Only a player can do that."));
            assertTrue(h.console().contains("There is no /sw nothing"));
            assertNotNull(h.plugin.store().get("ok"));
            // Every refusal left the Store as it was; only "ok" is in it.
            assertEquals(1, h.plugin.store().all().size());
        }
    }
}
