package fyi.coolapps.skywriter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.World;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;

/**
 * Shows the world-anchored texts: one TextDisplay per text where they exist, otherwise a stack of armor stands.
 * They are disposable: removed and recreated as needed. Everything spawned here is tagged, so sweep() can find
 * leftovers in the loaded worlds.
 */
final class Floating {

    static final String TAG = "skywriter"; // to mark whatever the plugin spawned

    private final Skywriter plugin;
    /**
     * Holds either one text display with every line, or one armor stand per line; lines is what
     * was last rendered, compared to decide whether an update is needed.
     */
    private static final class Shown {
        List<Entity> entities = new ArrayList<>();
        List<String> lines = new ArrayList<>();
        boolean display;
    }
    private final Map<String, Shown> shown = new HashMap<>();
    private long ticks;
    /**
     * Set once a display fails to spawn and never cleared here, so every later spawn uses armor
     * stands.
     */
    private boolean displayFailed;

    Floating(Skywriter plugin) { this.plugin = plugin; }

    /**
     * A floatMode of "armorstand" forces stands even where displays work.
     */
    boolean displays() { return !displayFailed && Displays.available() && !"armorstand".equals(plugin.settings().floatMode); }

    /** Remove everything currently shown */
    void removeAll() {
        for (Shown s : shown.values()) for (Entity e : s.entities) e.remove();
        shown.clear();
    }

    void remove(String id) {
        Shown s = shown.remove(id);
        if (s != null) for (Entity e : s.entities) e.remove();
    }

    /** Kill every skywriter-tagged entity in the loaded worlds */
    void sweep() {
        for (World w : Bukkit.getWorlds()) for (Entity e : w.getEntities()) if (e.getScoreboardTags().contains(TAG)) e.remove();
    }

    /** One sync pass: spawns/removes/updates so the world matches the store. */
    void tick(int period) {
        ticks += period;
        boolean pro = plugin.pro();
        // Without pro only the first three texts are shown; the rest are removed.
        int allowed = pro ? Integer.MAX_VALUE : 3;
        // True on about one call per 20 ticks: with period 5, ticks 20, 40 and so on give ticks %
        // 20 = 0 < 5. With a period of 20 or more it is true on every call.
        int index = 0; boolean placeholderTurn = (ticks % 20) < period;
        for (Store.Entry e : plugin.store().all().values()) {
            if (e.block) continue;
            // Block texts were skipped above and don't count toward the limit; texts past it are
            // removed on every pass, in the store's iteration order.
            if (index++ >= allowed) { remove(e.id); continue; }
            World w = Bukkit.getWorld(e.world);
            Shown s = shown.get(e.id);
            // Floor before the shift: x = -0.5 floors to -1, which is chunk -1, where a plain int
            // cast would give chunk 0.
            if (w == null || !w.isChunkLoaded((int) Math.floor(e.x) >> 4, (int) Math.floor(e.z) >> 4)) {
                if (s != null) remove(e.id); // chunk not loaded => nothing to show
                continue;
            }

            boolean alive = s != null && !s.entities.isEmpty();
            // A single invalid entity, such as a killed stand, counts as the whole text being
            // gone, so the text is respawned.
            if (alive) for (Entity en : s.entities) if (!en.isValid()) { alive = false; break; }

            boolean animated = pro && e.animate > 0 && tagged(e);
            boolean live = pro && placeholders(e);
            // Nothing to refresh: not animated and no placeholder update due this tick.
            if (alive && !animated && !(live && placeholderTurn)) continue;

            List<String> lines = render(e, pro, animated);
            if (!alive) {
                remove(e.id);
                s = spawn(e, w, lines, pro);
                // spawn() returns null when there are no lines; nothing is stored, so the spawn is
                // tried again on the next pass.
                if (s != null) shown.put(e.id, s);
            } else if (!lines.equals(s.lines)) {
                update(s, lines);
            }
        }
        // Now remove what's no longer there (or is now a block)
        if (shown.size() > 0) {
            // Ids are collected first, since remove() changes the map being iterated.
            List<String> gone = new ArrayList<>();
            for (String id : shown.keySet()) { Store.Entry e = plugin.store().get(id); if (e == null || e.block) gone.add(id); }
            for (String id : gone) remove(id);
        }
    }

    private static boolean tagged(Store.Entry e) {
        for (String l : e.lines) if (Rich.hasTags(l)) return true;
        return false;
    }

    private static boolean placeholders(Store.Entry e) {
        for (String l : e.lines) if (l.indexOf('{') >= 0 || l.indexOf('%') >= 0) return true;
        return false;
    }

    /**
     * Phase is the fraction of the current cycle, in [0, 1): with animate = 2 and the clock at
     * 12,500 ms, 500 / 2000 = 0.25.
     */
    private List<String> render(Store.Entry e, boolean pro, boolean animated) {
        // An animated text has one cycle, so one phase: every character on the line reads the same instant.
        double phase = animated ? (System.currentTimeMillis() % (long) (e.animate * 1000)) / (e.animate * 1000) : 0;
        // Without pro, at most four lines are shown.
        int max = pro ? Integer.MAX_VALUE : 4;
        List<String> out = new ArrayList<>();
        for (String raw : e.lines) {
            if (out.size() >= max) break;
            // Placeholders are filled only with pro
            String line = pro ? fill(raw) : raw;
            out.add(Rich.render(line, pro, animated, phase));
        }
        return out;
    }

    /** Fill in placeholders at render time. */
    private String fill(String line) {
        if (line.indexOf('{') >= 0) {
            // One instant serves both {time} and {date}, formatted in the JVM's default time zone.
            Date now = new Date();
            line = line.replace("{online}", String.valueOf(Bukkit.getOnlinePlayers().size()))
                    .replace("{max}", String.valueOf(Bukkit.getMaxPlayers()))
                    .replace("{time}", new SimpleDateFormat("HH:mm").format(now))
                    .replace("{date}", new SimpleDateFormat("dd/MM/yyyy").format(now));
        }
        if (line.indexOf('%') >= 0 && Bukkit.getPluginManager().isPluginEnabled("PlaceholderAPI")) {
            try { // soft dep: works when installed, never referenced directly so it doesn't break builds when not
                Class<?> papi = Class.forName("me.clip.placeholderapi.PlaceholderAPI");
                // Filled with no player; any failure or non-String result leaves the line as it
                // was.
                Object filled = papi.getMethod("setPlaceholders", OfflinePlayer.class, String.class).invoke(null, null, line);
                if (filled instanceof String) line = (String) filled;
            } catch (ReflectiveOperationException | LinkageError | RuntimeException ex) { /* left as it was */ }
        }
        return line;
    }

    private Shown spawn(Store.Entry e, World w, List<String> lines, boolean pro) {
        if (lines.isEmpty()) return null;
        Shown s = new Shown();
        s.lines = lines;
        Location at = new Location(w, e.x, e.y, e.z, yaw(e.facing), 0);

        if (displays()) {
            Displays.Look look = new Displays.Look();
            // The pro size is clamped to 0.1..10, so a size of 25 becomes 10.
            look.scale = (float) (pro ? Math.max(0.1, Math.min(10, e.size)) : 1);
            look.billboard = e.billboard;
            look.bright = e.bright;
            look.shadow = e.shadow;
            // Without pro this is "none", which argb() turns into a transparent background.
            look.background = pro ? e.background : "none";
            look.viewRange = (float) plugin.settings().viewRange;
            try {
                Entity d = Displays.spawn(at, join(lines), look);
                d.addScoreboardTag(TAG);
                s.entities.add(d);
                s.display = true;
                return s;
            } catch (ReflectiveOperationException | RuntimeException ex) {
                // Displays don't work here, so armor stands are used from now on.
                displayFailed = true;
                plugin.getLogger().warning("Text displays could not be used on this server (" + ex + "); floating text is made of armor stands instead.");
            }
        }

        double gap = plugin.settings().lineSpacing;
        // The first line goes on top: with 3 lines and a gap of 0.25, the offsets are 0.5, 0.25
        // and 0, so the last line sits at the anchor.
        for (int i = 0; i < lines.size(); i++) {
            // One stand per line, stacked downward; blank lines keep a straight stack.
            Location l = at.clone().add(0, (lines.size() - 1 - i) * gap, 0);
            ArmorStand a = w.spawn(l, ArmorStand.class);
            a.setPersistent(false);
            a.setVisible(false);
            a.setGravity(false);
            a.setMarker(true);
            a.setSmall(true);
            a.setInvulnerable(true);
            a.setCustomName(lines.get(i).isEmpty() ? " " : lines.get(i));
            // A blank line's name stays hidden, but its stand still takes its slot in the stack.
            a.setCustomNameVisible(!lines.get(i).trim().isEmpty());
            a.addScoreboardTag(TAG);
            s.entities.add(a);
        }
        return s;
    }

    private void update(Shown s, List<String> lines) {
        if (s.display) {
            try {
                Displays.text(s.entities.get(0), join(lines));
                s.lines = lines;
            } catch (ReflectiveOperationException | RuntimeException ex) { for (Entity e : s.entities) e.remove(); s.entities.clear(); }
            return;
        }
        if (lines.size() != s.entities.size()) { // line count changed: clear so the stack is respawned
            for (Entity e : s.entities) e.remove();
            s.entities.clear();
            return;
        }
        for (int i = 0; i < lines.size(); i++) {
            s.entities.get(i).setCustomName(lines.get(i).isEmpty() ? " " : lines.get(i));
            s.entities.get(i).setCustomNameVisible(!lines.get(i).trim().isEmpty());
        }
        s.lines = lines;
    }

    private static String join(List<String> lines) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < lines.size(); i++) {
            // §r resets formatting before each newline, so a colour left open on one line doesn't
            // carry into the next.
            if (i > 0) b.append("§r\n");
            b.append(lines.get(i));
        }
        return b.toString();
    }

    private static float yaw(String facing) {
        // Any other value, "north" included, gives yaw 0.
        switch (facing) {
            case "east": return 90;
            case "south": return 180;
            case "west": return -90;
            default: return 0;
        }
    }
}
