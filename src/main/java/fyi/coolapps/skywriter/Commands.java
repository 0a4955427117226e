/*
 * Handles every /skywriter subcommand. The first argument picks a branch, and that branch reads
 * its positional arguments and then any trailing key=value options, checks them, and fills a
 * Store.Entry. Block texts and images go to BlockTexts and are stored only once it accepts the
 * build. Floating texts are stored and saved at once, and removal works through Floating,
 * BlockTexts, Store and Sparkles. Any failed check throws Refusal, which onCommand catches and
 * turns into a single message, so no branch returns an error value.
 */
package fyi.coolapps.skywriter;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * /skywriter (alias /sw): help, text, image, float, remove, list, reload and telemetry. Every reply goes through
 * Messages; a refusal is a message.
 */
final class Commands implements CommandExecutor {

    /** The block-text keys of texts.yml that text takes as key=value; shadow is Store's drop. */
    private static final Set<String> TEXT_OPTIONS = Set.of("font", "palette", "scale", "depth", "spacing", "outline",
            "flat", "smooth", "bevel", "weight", "slant", "shadow", "glow", "lit", "stars", "orbit", "board", "frame", "sparkle");
    /**
     * Image options; any key outside this set is refused as unknown rather than ignored.
     */
    private static final Set<String> IMAGE_OPTIONS = Set.of("depth", "flat", "lit", "sparkle");
    /**
     * Floating options; size and animate are read as decimals, the rest as words or switches.
     */
    private static final Set<String> FLOAT_OPTIONS = Set.of("size", "billboard", "background", "bright", "shadow", "animate");

    /** A refusal on its way to the sender: the message key and its fields. */
    private static final class Refusal extends RuntimeException {
        final String key;
        /**
         * Alternating field names and values, handed unchanged to Messages.line.
         */
        final Object[] pairs;

        Refusal(String key, Object... pairs) {
            // No cause, no suppression and no stack trace: one is thrown for every rejected
            // command and only its key and fields are used.
            super(key, null, false, false);
            this.key = key;
            this.pairs = pairs;
        }
    }

    private final Skywriter plugin;

    Commands(Skywriter plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // With no arguments the help is shown; the subcommand is matched case-insensitively, so
        // TEXT and text are the same.
        String sub = args.length == 0 ? "help" : args[0].toLowerCase(Locale.ROOT);
        try {
            switch (sub) {
                case "help":
                    for (String line : plugin.messages().lines("help")) sender.sendMessage(line);
                    break;
                case "list": list(sender); break;
                case "remove": remove(sender, args); break;
                case "reload":
                    plugin.reload();
                    tell(sender, "reloaded");
                    break;
                case "telemetry": telemetry(sender); break;
                case "text":
                case "image":
                case "float":
                    // Only these three build from the player's position and yaw; the other
                    // subcommands also run from the console.
                    if (!(sender instanceof Player)) throw new Refusal("player-only");
                    if (sub.equals("text")) text((Player) sender, args);
                    else if (sub.equals("image")) image((Player) sender, args);
                    else floating((Player) sender, args);
                    break;
                default: throw new Refusal("unknown-command", "command", sub);
            }
        } catch (Refusal r) {
            tell(sender, r.key, r.pairs);
        }
        // Always true, refusals included, so Bukkit never adds the command's usage line to the
        // plugin's own message.
        return true;
    }

    private void tell(CommandSender to, String key, Object... pairs) {
        String m = plugin.messages().line(key, pairs);
        // A message left empty in the language file sends nothing, so any single line can be
        // silenced.
        if (!m.isEmpty()) to.sendMessage(m);
    }

    /** A new id, lower-cased: refused when Store would not take it or it is in use. */
    private String newId(String raw) {
        // Lower-cased before both checks, so "Sign" after "sign" is refused as taken.
        String id = raw.toLowerCase(Locale.ROOT);
        if (!Store.validId(id)) throw new Refusal("bad-id", "id", raw);
        if (plugin.store().get(id) != null) throw new Refusal("id-taken", "id", id);
        return id;
    }

    /** The trailing key=value words, taken off the list; an unknown key is refused. */
    private static Map<String, String> options(List<String> words, Set<String> known) {
        Map<String, String> out = new LinkedHashMap<>();
        while (!words.isEmpty()) {
            String w = words.get(words.size() - 1);
            int eq = w.indexOf('=');
            // Words are read from the end, and reading stops at the first one that is not
            // key=value with a letters-only key; "a=b hello" keeps a=b as text. A last word like
            // "E=mc2" is still read as an option and refused, since "e" is no known key.
            if (eq <= 0 || !w.substring(0, eq).matches("[A-Za-z]+")) break;
            String key = w.substring(0, eq).toLowerCase(Locale.ROOT);
            if (!known.contains(key)) throw new Refusal("unknown-option", "option", key);
            // Reading backwards, putIfAbsent keeps the last occurrence: "scale=2 scale=3" gives
            // scale 3.
            out.putIfAbsent(key, w.substring(eq + 1));
            // Taking the option off leaves words holding only the text or, for image and float,
            // whatever is left to check.
            words.remove(words.size() - 1);
        }
        return out;
    }

    /** A number option, or def when it is not given; a word is refused. */
    private static <T> T number(Map<String, String> o, String key, T def, Function<String, T> parse) {
        String v = o.get(key);
        if (v == null) return def;
        try {
            // A value out of the type's range also throws NumberFormatException and is refused the
            // same way.
            return parse.apply(v);
        } catch (NumberFormatException e) {
            throw new Refusal("not-number", "option", key, "value", v);
        }
    }

    private static boolean yes(Map<String, String> o, String key, boolean def) {
        String v = o.get(key);
        if (v == null) return def;
        // Case-insensitive: Yes, ON and true all switch on.
        switch (v.toLowerCase(Locale.ROOT)) {
            case "true": case "yes": case "on": return true;
            case "false": case "no": case "off": return false;
            default: throw new Refusal("not-switch", "option", key, "value", v);
        }
    }

    private static String word(Map<String, String> o, String key, String def) {
        // The default is lower-cased too, so a settings value in capitals compares like a typed
        // one.
        return o.getOrDefault(key, def).toLowerCase(Locale.ROOT);
    }

    /** Where the player looks, as north, south, east or west. */
    static String facing(float yaw) {
        // Yaw 0 is south and each quarter turn moves one step along the array; yaw 200 gives
        // round(2.22)=2, north, and yaw -100 gives round(-1.11)=-1, floorMod(-1,4)=3, east.
        return new String[] {"south", "west", "north", "east"}[Math.floorMod(Math.round(yaw / 90f), 4)];
    }

    private void text(Player p, String[] args) {
        // At least an id and one word; the text may still come out empty once trailing options are
        // removed, which no-letters catches.
        if (args.length < 3) throw new Refusal("usage-text");
        String id = newId(args[1]);
        // A mutable copy, because options() removes the option words from it.
        List<String> words = new ArrayList<>(Arrays.asList(args).subList(2, args.length));
        Map<String, String> o = options(words, TEXT_OPTIONS);
        Settings s = plugin.settings();
        Store.Entry e = new Store.Entry();
        e.id = id;
        e.block = true;
        e.text = String.join(" ", words);
        if (Layout.letters(e.text) == 0) throw new Refusal("no-letters");
        e.font = word(o, "font", s.font);
        // A bad font refuses the command, while unknown palettes are only reported after the
        // layout is built.
        if (Font.of(e.font) == null) throw new Refusal("unknown-font", "font", e.font);
        e.palette = word(o, "palette", s.palette);
        // Clamped, not refused: scale=50 becomes 10 and scale=0 becomes 1; depth is held to 1..8
        // the same way.
        e.scale = Math.max(1, Math.min(10, number(o, "scale", s.scale, Integer::valueOf)));
        e.depth = Math.max(1, Math.min(8, number(o, "depth", s.depth, Integer::valueOf)));
        // -1 when not given, passed on unchanged into the layout's spacing.
        e.spacing = number(o, "spacing", -1, Integer::valueOf);
        e.outline = yes(o, "outline", false);
        e.flat = yes(o, "flat", false);
        e.smooth = yes(o, "smooth", false);
        e.bevel = yes(o, "bevel", false);
        e.glow = yes(o, "glow", false);
        e.lit = yes(o, "lit", false);
        e.weight = number(o, "weight", 0, Integer::valueOf);
        e.slant = number(o, "slant", 0, Integer::valueOf);
        // The shadow option lives in the entry's drop field; spec() hands it on as Spec.shadow.
        e.drop = number(o, "shadow", 0, Integer::valueOf);
        e.stars = number(o, "stars", 0, Integer::valueOf);
        e.sparkle = number(o, "sparkle", 0, Integer::valueOf);
        e.orbit = word(o, "orbit", "");
        e.board = word(o, "board", "");
        e.frame = word(o, "frame", "");
        // Unknown palette names and characters do not stop the build; they are reported, and the
        // text is still placed from what Layout made of it.
        Layout.Result r = Layout.build(spec(e, plugin.pro()), s.palettes);
        if (!r.unknownPalettes.isEmpty()) tell(p, "unknown-palettes", "names", String.join(", ", r.unknownPalettes));
        if (!r.unknownChars.isEmpty()) {
            StringBuilder chars = new StringBuilder();
            for (char c : r.unknownChars) chars.append(c);
            tell(p, "unknown-chars", "chars", chars);
        }
        place(p, e, r);
    }

    /** The layout of a block entry; a Spec field keeps its own default where the entry leaves it empty. */
    static Layout.Spec spec(Store.Entry e, boolean pro) {
        Layout.Spec spec = new Layout.Spec();
        spec.text = e.text;
        spec.font = Font.of(e.font);
        spec.palette = e.palette;
        spec.scale = e.scale;
        spec.depth = e.depth;
        spec.spacing = e.spacing;
        spec.outline = e.outline;
        spec.smooth = e.smooth;
        spec.bevel = e.bevel;
        spec.glow = e.glow;
        spec.lit = e.lit;
        spec.weight = e.weight;
        spec.slant = e.slant;
        spec.shadow = e.drop;
        spec.stars = e.stars;
        // An empty orbit, board or frame leaves the Spec's own value; the number and switch fields
        // are copied even at zero or false.
        if (!e.orbit.isEmpty()) spec.orbit = e.orbit;
        if (!e.board.isEmpty()) spec.board = e.board;
        if (!e.frame.isEmpty()) spec.frame = e.frame;
        // True for any licence tier other than free.
        spec.multi = pro;
        return spec;
    }

    private void image(Player p, String[] args) {
        // Needs id, file name and width; anything after the width must be a known option, or the
        // usage is shown.
        if (args.length < 4) throw new Refusal("usage-image");
        String id = newId(args[1]);
        // Options begin after the width, which is positional.
        List<String> words = new ArrayList<>(Arrays.asList(args).subList(4, args.length));
        Map<String, String> o = options(words, IMAGE_OPTIONS);
        if (!words.isEmpty()) throw new Refusal("usage-image");
        Store.Entry e = new Store.Entry();
        e.id = id;
        e.block = true;
        e.image = args[2];
        // The width goes through number() in a one-entry map, so a word is refused as not-number
        // like any option; it is then clamped to 1..Pixels.MAX_SOURCE.
        e.width = Math.max(1, Math.min(Pixels.MAX_SOURCE, number(Map.of("width", args[3]), "width", 1, Integer::valueOf)));
        e.depth = Math.max(1, Math.min(8, number(o, "depth", 1, Integer::valueOf)));
        e.flat = yes(o, "flat", false);
        e.lit = yes(o, "lit", false);
        e.sparkle = number(o, "sparkle", 0, Integer::valueOf);
        BufferedImage img;
        try {
            // Looked up by the typed name under the plugin's images folder.
            img = Pixels.read(new File(new File(plugin.getDataFolder(), "images"), e.image));
        } catch (IOException ex) {
            throw new Refusal("image-error", "file", e.image, "error", ex.getMessage());
        }
        // Rows follow the picture's proportions, with at least 1: a 200x100 picture at width 40
        // gives 20 rows, and at depth 2 that is 40*20*2=1600 blocks, checked before Pixels.build
        // makes any voxel.
        long rows = Math.max(1, Math.round((double) img.getHeight() * e.width / img.getWidth()));
        limit(e.width * rows * e.depth);
        // Images take their colours from Blocks.picture(), not from the text palettes in settings.
        place(p, e, Pixels.build(img, e.width, e.depth, e.lit, Blocks.picture()));
    }

    private void limit(long voxels) {
        // Only a count above maxBlocks is refused; a count equal to it passes.
        if (voxels > plugin.settings().maxBlocks) throw new Refusal("too-many-blocks", "count", voxels, "max", plugin.settings().maxBlocks);
    }

    /**
     * Builds a block entry `ahead` blocks in front of the player, on the ground, centred on that spot; stores it
     * once the build has started and tells the player when it is done.
     */
    private void place(Player p, Store.Entry e, Layout.Result r) {
        // Checked on the voxel count actually produced, whatever the caller estimated before.
        limit(r.voxels.size());
        Location at = p.getLocation();
        World w = at.getWorld();
        e.facing = facing(at.getYaw());
        // Unit step toward the facing: north (0,-1), south (0,1), east (1,0), west (-1,0).
        int fx = e.facing.equals("east") ? 1 : e.facing.equals("west") ? -1 : 0;
        int fz = e.facing.equals("south") ? 1 : e.facing.equals("north") ? -1 : 0;
        int ahead = plugin.settings().ahead;
        int x = at.getBlockX() + fx * ahead, z = at.getBlockZ() + fz * ahead;
        e.world = w.getName();
        e.y = plugin.blockTexts().top(w, x, z) + 1;
        // Moved left along the text's right (-fz, fx) by its centre column.
        e.x = x + fz * r.centre;
        // With ahead 6 from block (0,_,0) facing north and centre 5: x=0, z=-6, so e.x=-5 and
        // e.z=-6.
        e.z = z - fx * r.centre;
        String id = e.id;
        // Returns the refusal already worded, or null once the build has started; the callback
        // runs later with the number of blocks placed.
        String refused = plugin.blockTexts().build(e, r, n -> tell(p, "built", "id", id, "count", n));
        if (refused != null) {
            p.sendMessage(plugin.messages().prefix() + refused);
            return;
        }
        // Stored and saved only after build accepted, so a refused build leaves no entry;
        // "building" goes out now, "built" from the callback later.
        plugin.store().put(e);
        plugin.store().save();
        tell(p, "building", "id", id, "count", r.voxels.size());
    }

    private void floating(Player p, String[] args) {
        if (args.length < 3) throw new Refusal("usage-float");
        String id = newId(args[1]);
        List<String> words = new ArrayList<>(Arrays.asList(args).subList(2, args.length));
        Map<String, String> o = options(words, FLOAT_OPTIONS);
        if (words.isEmpty()) throw new Refusal("usage-float");
        Store.Entry e = new Store.Entry();
        e.id = id;
        // Split on '|' into trimmed lines, keeping empty ones because of the -1 limit: "Hi | there
        // |" gives "Hi", "there" and "".
        for (String line : String.join(" ", words).split("\\|", -1)) e.lines.add(line.trim());
        Location at = p.getLocation();
        e.world = at.getWorld().getName();
        e.x = at.getX();
        // The exact position, raised by the up setting above the player's feet, not snapped to a
        // block.
        e.y = at.getY() + plugin.settings().up;
        e.z = at.getZ();
        e.facing = facing(at.getYaw());
        e.size = number(o, "size", 1.0, Double::valueOf);
        e.billboard = word(o, "billboard", "center");
        e.background = word(o, "background", "none");
        e.bright = yes(o, "bright", true);
        e.shadow = yes(o, "shadow", true);
        e.animate = number(o, "animate", 0.0, Double::valueOf);
        // Stored at once, since floating texts have no build step to wait for.
        plugin.store().put(e);
        plugin.store().save();
        tell(p, "floating", "id", id, "lines", e.lines.size());
    }

    private void remove(CommandSender sender, String[] args) {
        if (args.length < 2) throw new Refusal("usage-remove");
        String id = args[1].toLowerCase(Locale.ROOT);
        Store.Entry e = plugin.store().get(id);
        if (e == null) throw new Refusal("unknown-id", "id", id);
        // A floating text goes at once; a block text is undone first, and its entry and sparkles
        // are dropped only when the callback reports the old blocks restored.
        if (!e.block) {
            plugin.floating().remove(id);
            plugin.store().remove(id);
            plugin.store().save();
            tell(sender, "removed", "id", id);
            return;
        }
        String refused = plugin.blockTexts().remove(id, n -> {
            plugin.store().remove(id);
            plugin.store().save();
            plugin.sparkles().forget(id);
            tell(sender, "restored", "id", id, "count", n);
        });
        // When refused, the entry stays in the store untouched.
        if (refused != null) sender.sendMessage(plugin.messages().prefix() + refused);
    }

    private void list(CommandSender sender) {
        Store store = plugin.store();
        tell(sender, "list-counts", "blocks", store.count(true), "floating", store.count(false));
        for (Store.Entry e : store.all().values()) {
            // An entry that is not a block is float; a block entry with no image name is text.
            String kind = !e.block ? "float" : e.image.isEmpty() ? "text" : "image";
            tell(sender, "list-entry", "id", e.id, "kind", kind, "world", e.world,
                    "x", Math.round(e.x), "y", Math.round(e.y), "z", Math.round(e.z));
        }
    }

    /**
     * Shows whether reports run, the host they go to, this server's id and the next report time.
     * It also shows either the last answer or, before any report, the payload that would be sent.
     */
    private void telemetry(CommandSender sender) {
        Telemetry t = plugin.telemetry();
        Messages m = plugin.messages();
        tell(sender, "telemetry-state", "state", m.raw(t.running() ? "telemetry-on" : "telemetry-off"),
                "host", t.endpoint() == null ? "-" : t.endpoint().getHost());
        tell(sender, "telemetry-id", "id", t.id());
        if (t.running()) tell(sender, "telemetry-next", "time", time(t.nextAt()));
        Telemetry.Last last = t.last();
        if (last == null) {
            tell(sender, "telemetry-none");
            sender.sendMessage(t.payload());
        } else {
            tell(sender, "telemetry-last", "result", last.result, "status", last.status, "time", time(last.at));
            sender.sendMessage(last.json);
        }
    }

    private static String time(long millis) {
        // Formatted in the JVM's default time zone.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(millis));
    }
}
