package fyi.coolapps.skywriter;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.bukkit.Server;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.TextDisplay;
import org.junit.jupiter.api.Test;

/** The rules of Blocks, Pixels, Fronts, Store, Settings, Messages, Telemetry, Floating, Banner and Displays. */
class PartsTest {

    static final List<String> WARNINGS = new ArrayList<>();
    static final Logger LOG = Logger.getLogger("parts-test");

    static {
        LOG.setUseParentHandlers(false);
        LOG.addHandler(new Handler() {
            @Override public void publish(LogRecord r) { WARNINGS.add(r.getMessage()); }
            @Override public void flush() {}
            @Override public void close() {}
        });
    }

    @Test
    void blocksNearestAndShade() {
        assertEquals("white_concrete", Blocks.nearest(207, 213, 214, Blocks.picture()));
        assertEquals("stone", Blocks.nearest(0, 0, 0, List.of("nope", "stone")));
        assertNull(Blocks.nearest(0, 0, 0, List.of()));
        String darker = Blocks.shade("white_concrete", -0.5, Blocks.picture());
        int[] d = Blocks.rgb(darker), w = Blocks.rgb("WHITE_CONCRETE");
        assertTrue(Blocks.lab(d[0], d[1], d[2])[0] < Blocks.lab(w[0], w[1], w[2])[0] - 4);
        assertNull(Blocks.shade("white_concrete", 0.5, List.of("black_concrete")));
        assertNull(Blocks.shade("nope", 0.5, Blocks.picture()));
    }

    static BufferedImage image(int w, int h, int argb) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        for (int x = 0; x < w; x++) for (int y = 0; y < h; y++) img.setRGB(x, y, argb);
        return img;
    }

    @Test
    void pixelsScaleSkipClearPixelsLightAndRefuse() throws Exception {
        BufferedImage half = image(2, 1, 0xFF8E2121);
        half.setRGB(1, 0, 0x108E2121);
        Layout.Result r = Pixels.build(half, 2, 1, false, Blocks.picture());
        assertEquals(1, r.voxels.size());
        assertEquals("red_concrete", r.voxels.get(0).block);
        assertEquals(4, Pixels.build(image(4, 4, 0xFF000000), 2, 1, false, Blocks.picture()).voxels.size());
        Layout.Result up = Pixels.build(image(1, 1, 0xFFFFFFFF), 3, 2, false, Blocks.picture());
        assertEquals(18, up.voxels.size());
        assertEquals(1, up.centre);
        assertEquals(3, up.height);
        Layout.Result lit = Pixels.build(image(2, 2, 0xFFFFFFFF), 2, 1, true, Blocks.picture());
        assertEquals(1, lit.voxels.stream().filter(v -> v.block.equals("light") && v.w == -1).count());
        Path dir = Files.createTempDirectory("pixels");
        File text = dir.resolve("a.png").toFile();
        Files.writeString(text.toPath(), "not a picture");
        assertEquals("that file is not a PNG, JPEG or GIF picture", assertThrows(java.io.IOException.class, () -> Pixels.read(text)).getMessage());
        File big = dir.resolve("big.png").toFile();
        ImageIO.write(image(4097, 1, 0xFFFFFFFF), "png", big);
        assertTrue(assertThrows(java.io.IOException.class, () -> Pixels.read(big)).getMessage().contains("larger than 4096"));
    }

    @Test
    void frontsAndBursts() {
        List<int[]> cells = List.of(new int[] {0, 0, 0}, new int[] {0, 0, 1});
        assertArrayEquals(new int[] {0, 0, 0}, Fronts.front(cells, 0, 0, -1));
        assertArrayEquals(new int[] {0, 0, 0, 0, 0, 1}, Fronts.front(cells, 0, 1, 0));
        assertEquals(0, Fronts.front(cells, 0, 0, 0).length);
        assertEquals(20, Fronts.burst(300, 100));
        assertEquals(1, Fronts.burst(1, 1));
        assertEquals(24, Fronts.burst(100000, 10));
        assertEquals(0, Fronts.burst(0, 5));
    }

    @Test
    void storeSavesAndLoadsEachKind() throws Exception {
        Path dir = Files.createTempDirectory("store");
        Store s = new Store(dir.toFile(), LOG);
        Store.Entry b = BlockTextsTest.entry("b", "east", -3, 64, 7);
        b.text = "Hi";
        b.spacing = 2;
        b.drop = 3;
        b.sparkle = 5;
        b.board = "stone";
        b.frame = "obsidian";
        b.orbit = "fire";
        Store.Entry img = BlockTextsTest.entry("img", "north", 0, 64, 0);
        img.image = "a.png";
        img.width = 10;
        img.text = "lost";
        img.lit = true;
        Store.Entry f = new Store.Entry();
        f.id = "f";
        f.world = "world";
        f.x = 1.234;
        f.lines = List.of("a", "b");
        f.shadow = false;
        f.size = 1.5;
        for (Store.Entry e : List.of(b, img, f)) s.put(e);
        assertTrue(s.save());
        s.load();
        Store.Entry b2 = s.get("B"), i2 = s.get("img"), f2 = s.get("f");
        assertEquals(List.of(2, 3, 5, 7), List.of(b2.spacing, b2.drop, b2.sparkle, (int) b2.z));
        assertEquals(List.of("Hi", "stone", "obsidian", "fire", "east"), List.of(b2.text, b2.board, b2.frame, b2.orbit, b2.facing));
        assertTrue(b2.shadow);
        assertEquals(List.of("a.png", "", "true", "10"), List.of(i2.image, i2.text, "" + i2.lit, "" + i2.width));
        assertEquals(List.of("a", "b"), f2.lines);
        assertEquals(1.23, f2.x);
        assertFalse(f2.shadow);
        assertEquals(0, f2.drop);
        assertEquals(2, s.count(true));
        Files.writeString(dir.resolve("texts.yml"), "texts:\n  'bad id!': {type: block}\n  Up: {type: block, shadow: 2, sparkle: true}\n"
                + "  flt: {shadow: 4, sparkle: false}\n");
        s.load();
        assertEquals(List.of("up", "flt"), new ArrayList<>(s.all().keySet()));
        assertTrue(WARNINGS.contains("texts.yml: \"bad id!\" is not a text; skipped."));
        assertEquals(List.of(2, 3), List.of(s.get("up").drop, s.get("up").sparkle));
        assertEquals(List.of(0, 0), List.of(s.get("flt").drop, s.get("flt").sparkle));
        assertFalse(s.get("flt").block);
    }

    @Test
    void settingsClampAndFallBack() throws Exception {
        YamlConfiguration c = new YamlConfiguration();
        c.loadFromString("language: FR\nblock-text: {font: comic, scale: 25, depth: 0, ahead: 500, palette: nope}\n"
                + "floating-text: {mode: laser, line-spacing: 0.01, frame-ticks: 99}\n"
                + "palettes:\n  Odd: {face: [not_a_block, diamond]}\n  Sun: {face: [Gold_Block, 'minecraft:orange_concrete'], outline: bogus}\n");
        Settings s = Settings.load(c, LOG);
        assertEquals(List.of("en", "classic", "auto", "sun"), List.of(s.language, s.font, s.floatMode, s.palette));
        assertEquals(List.of(10, 1, 200, 20), List.of(s.scale, s.depth, s.ahead, s.frameTicks));
        assertEquals(0.1, s.lineSpacing);
        assertEquals(List.of("sun"), new ArrayList<>(s.palettes.keySet()));
        Layout.Palette sun = s.palettes.get("sun");
        assertEquals(List.of("gold_block", "orange_concrete"), sun.face);
        assertNull(sun.outline);
        assertEquals("sea_lantern", sun.glow);
        assertTrue(sun.light != null && sun.dark != null);
        for (String w : new String[] {"block-text.font \"comic\" is not a font", "palette \"Odd\" has no block", "\"diamond\" is not a block",
                "palettes.Sun.outline: \"bogus\"", "block-text.palette \"nope\" is not one of the palettes; using sun."}) {
            assertTrue(WARNINGS.stream().anyMatch(x -> x.contains(w)), w);
        }
        Settings plain = Settings.load(new YamlConfiguration(), LOG);
        assertEquals("white", plain.palette);
        assertEquals("black_concrete", plain.palettes.get("white").outline);
        assertEquals(List.of("white_concrete"), plain.palettes.get("white").face);
    }

    @Test
    void messagesFillGapsFromTheJar() throws Exception {
        try (Harness h = new Harness()) {
            Messages m = h.plugin.messages();
            int shipped = m.lines("help").size();
            Files.writeString(h.file("plugins/Skywriter/messages_en.yml").toPath(), "prefix: '&c! '\nprotected: ''\nhelp: ['&aone']\n");
            m.load("en");
            assertEquals("Skywriter was reloaded.", m.raw("reloaded").replaceAll("§.", ""));
            assertEquals("", m.line("protected"));
            assertEquals("§c! §cThere is no text 5.", m.line("unknown-id", "id", 5, "odd"));
            assertEquals("nothing-here", m.raw("nothing-here"));
            assertEquals(shipped, m.lines("help").size(), "the longer shipped list wins");
            Files.writeString(h.file("plugins/Skywriter/messages_en.yml").toPath(), "help: [a, b, c, d, e, f, g, h, i, j, k]\n");
            m.load("en");
            assertEquals(11, m.lines("help").size());
            m.load("es");
            assertEquals("Solo un jugador puede hacer eso.", m.raw("player-only").replaceAll("§.", ""));
        }
    }

    @Test
    void telemetryRules() throws Exception {
        assertEquals("https://t.example/a", Telemetry.endpoint(" https://t.example/a ").toString());
        for (String ok : new String[] {"http://127.0.0.1:9/x", "http://localhost/x", "http://[::1]:9/x"}) assertTrue(Telemetry.endpoint(ok) != null, ok);
        for (String bad : new String[] {"http://t.example/x", "https://u:p@t.example/", "https://t.example/?a=1", "https://t.example/#f",
                "ftp://t.example/", "https:///x", "", null, "::"}) assertNull(Telemetry.endpoint(bad), bad);
        assertEquals("a b", Telemetry.text("  a\u0007 b\n "));
        assertEquals(64, Telemetry.text("x".repeat(100)).length());
        assertEquals("", Telemetry.text(null));
        Map<String, Object> o = new LinkedHashMap<>();
        o.put("s", "q\"b\\\n");
        o.put("n", 2);
        o.put("t", true);
        o.put("z", null);
        assertEquals("{\"s\":\"q\\\"b\\\\\\u000a\",\"n\":2,\"t\":true,\"z\":null}", Telemetry.json(o));
        assertEquals("1.21.4", Telemetry.minecraftVersion("1.21.4-R0.1-SNAPSHOT"));
        assertEquals("1.20", Telemetry.minecraftVersion("1.20"));
        assertEquals("-x", Telemetry.minecraftVersion("-x"));
        assertEquals("", Telemetry.minecraftVersion(null));
        assertEquals("CraftBukkit", Telemetry.serverSoftware(named(" CraftBukkit ")));
        assertEquals("", Telemetry.serverSoftware(named(null)));
        try (Harness h = new Harness()) {
            Telemetry t = h.plugin.telemetry();
            assertEquals("StandIn", Telemetry.serverSoftware(h.server));
            h.join("steve");
            long now = System.currentTimeMillis();
            assertEquals(1, t.players24h(now));
            assertEquals(1, t.players24h(now + 2 * Telemetry.DAY_MILLIS), "still online a day later");
            List<String> keys = new ArrayList<>();
            Matcher k = Pattern.compile("[{,]\"([a-z_0-9]+)\":").matcher(t.payload());
            while (k.find()) keys.add(k.group(1));
            assertEquals(Telemetry.FIELDS, keys);
            assertTrue(t.running());
            assertTrue(h.file("plugins/Skywriter/identity.properties").isFile());
        }
    }

    private static Server named(String name) {
        return (Server) Proxy.newProxyInstance(Server.class.getClassLoader(), new Class<?>[] {Server.class},
                (p, m, a) -> m.getName().equals("getName") ? name : null);
    }

    @Test
    void floatingLimitsModesAndRemoval() throws Exception {
        try (Harness h = new Harness()) {
            h.join("steve");
            h.run("as steve sw float a 1|2|3|4|5");
            for (String id : new String[] {"b", "c", "d"}) h.run("as steve sw float " + id + " x");
            h.run("tp steve 1000 64 0 0");
            h.run("as steve sw float far x");
            h.run("tp steve 0 64 0 0");
            h.tick(2);
            List<Entity> shown = h.server.world().getEntities();
            assertEquals(3, shown.size(), "free shows three texts");
            assertEquals("1§r\n2§r\n3§r\n4", ((TextDisplay) shown.get(0)).getText(), "and four lines");
            h.plugin.store().remove("a");
            h.tick(2);
            assertEquals(3, h.server.world().getEntities().size(), "d takes a's place; far is out of loaded chunks");
            assertTrue(shown.get(0).isValid() == false);
        }
        try (Harness h = new Harness("floating-text:\n  mode: armorstand\nupdates:\n  check: false\n")) {
            h.join("steve");
            h.run("as steve sw float a top| |&abottom");
            h.tick(2);
            List<Entity> stands = h.server.world().getEntities();
            assertEquals(3, stands.size());
            assertTrue(stands.get(0) instanceof ArmorStand);
            assertEquals(List.of("top", " ", "§abottom"), List.of(stands.get(0).getCustomName(), stands.get(1).getCustomName(), stands.get(2).getCustomName()));
            assertEquals(66.6, stands.get(0).getLocation().getY(), 1e-9);
            stands.get(1).remove();
            h.tick(2);
            assertEquals(3, h.server.world().getEntities().size(), "a killed stand brings the text back whole");
            assertFalse(h.server.world().getEntities().contains(stands.get(0)));
        }
    }

    @Test
    void bannerAndDisplayColours() {
        String before = System.getProperty("stdout.encoding");
        try {
            System.setProperty("stdout.encoding", "UTF-8");
            assertTrue(Banner.consoleIsUtf8());
            System.setProperty("stdout.encoding", "ISO-8859-1");
            assertFalse(Banner.consoleIsUtf8());
            System.setProperty("stdout.encoding", "no such charset!");
            assertFalse(Banner.consoleIsUtf8());
        } finally {
            if (before == null) System.clearProperty("stdout.encoding"); else System.setProperty("stdout.encoding", before);
        }
        assertEquals("Skywriter v1 · pro · vendor.example", Banner.line("1", "pro", true));
        assertArrayEquals(new int[] {128, 255, 0, 0}, Displays.argb("#FF0000"));
        assertArrayEquals(new int[] {128, 17, 34, 51}, Displays.argb("#80112233"));
        assertArrayEquals(new int[] {0, 0, 0, 0}, Displays.argb("none"));
        assertArrayEquals(new int[] {0, 0, 0, 0}, Displays.argb("#GG0000"));
        assertArrayEquals(new int[] {0, 0, 0, 0}, Displays.argb(null));
    }
}
