// Stand-in for a Minecraft server, not a real one or a game: it loads the plug-in jars in plugins/, keeps one flat
// world, ticks 20 times a second and takes console lines. Tests make one and step its ticks themselves.
package standin.server;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.StreamHandler;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.PluginCommandYamlParser;
import org.bukkit.entity.Player;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPluginLoader;
import org.bukkit.scheduler.BukkitScheduler;

public final class StandInServer implements Server {

    /** The console: what it is sent is printed and kept. */
    public static final class Console implements ConsoleCommandSender {
        public final List<String> received = new ArrayList<>();

        @Override
        public void sendMessage(String message) {
            received.add(message);
            System.out.println(message);
        }

        @Override public String getName() { return "CONSOLE"; }
    }

    private final File dir;
    private final FlatWorld world;
    private final StandInScheduler scheduler = new StandInScheduler();
    private final StandInPluginManager plugins = new StandInPluginManager();
    private final JavaPluginLoader loader = new JavaPluginLoader(this);
    private final Map<String, PluginCommand> commands = new LinkedHashMap<>();
    private final Map<String, StandInEntity.Online> players = new LinkedHashMap<>();
    private final Logger log = Logger.getLogger("Server");
    public final Console console = new Console();
    private volatile boolean running = true;

    /** A server whose files live in dir: plugins/ and world/. */
    public StandInServer(File dir) {
        this.dir = dir;
        this.world = new FlatWorld("world", this);
        new File(dir, "plugins").mkdirs();
        Bukkit.setServer(this);
    }

    public FlatWorld world() { return world; }
    public StandInScheduler scheduler() { return scheduler; }
    public StandInEntity.Online player(String name) { return players.get(name); }

    /** Loads one plug-in (a jar, or a folder of classes holding plugin.yml) and its commands. */
    public Plugin load(File file) {
        // Bukkit calls each plug-in's onLoad after loading it; nothing here does, so onLoad never
        // runs.
        Plugin p = loader.loadPlugin(file);
        // A second plug-in with the same name replaces the first in the map; Bukkit's plug-in
        // manager reports the duplicate and loads only one.
        plugins.plugins.put(p.getName(), p);
        for (Command c : PluginCommandYamlParser.parse(p)) {
            // Only the bare name and aliases are keyed; Bukkit also registers each command under
            // the plug-in's name as a prefix, as in name:command.
            commands.put(c.getName().toLowerCase(Locale.ROOT), (PluginCommand) c);
            for (String a : c.getAliases()) commands.putIfAbsent(a.toLowerCase(Locale.ROOT), (PluginCommand) c);
        }
        return p;
    }

    /** Loads every jar in plugins/, then enables them. */
    public void start() {
        File[] jars = new File(dir, "plugins").listFiles((d, n) -> n.endsWith(".jar"));
        if (jars != null) {
            // Plug-ins load and enable in file-name order; depend, softdepend and loadbefore from
            // plugin.yml are not looked at, while Bukkit orders by them and skips a plug-in whose
            // dependency is missing.
            Arrays.sort(jars);
            for (File jar : jars) {
                try {
                    load(jar);
                } catch (RuntimeException e) {
                    log.log(Level.SEVERE, e.getMessage(), e);
                }
            }
        }
        enable();
    }

    public void enable() {
        for (Plugin p : plugins.getPlugins()) {
            log.info("Enabling " + p.getDescription().getFullName());
            try {
                loader.enablePlugin(p);
            } catch (RuntimeException e) {
                log.log(Level.SEVERE, "Error enabling " + p.getName(), e);
            }
        }
        log.info("Done! Type join <name>, as <name> <command>, or stop.");
    }

    /** Steps n ticks on the calling thread. */
    public void tick(int n) {
        for (int i = 0; i < n; i++) scheduler.tick();
    }

    /** Disables the plug-ins, saves the world's files and lets async tasks end. */
    public void stop() {
        running = false;
        // Disables in load order; Bukkit disables plug-ins in the reverse of the order they were
        // loaded.
        for (Plugin p : plugins.getPlugins()) {
            if (!p.isEnabled()) continue;
            log.info("Disabling " + p.getDescription().getFullName());
            try {
                loader.disablePlugin(p);
            } catch (RuntimeException e) {
                log.log(Level.SEVERE, "Error disabling " + p.getName(), e);
            }
            scheduler.cancelTasks(p);
            plugins.unregister(p);
        }
        save();
        try {
            scheduler.shutdown(2000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** world/blocks.txt ("x y z blockdata" per block set since start) and world/entities.txt. */
    public void save() {
        File w = new File(dir, "world");
        w.mkdirs();
        try (PrintWriter b = new PrintWriter(new File(w, "blocks.txt"), "UTF-8");
             PrintWriter e = new PrintWriter(new File(w, "entities.txt"), "UTF-8")) {
            synchronized (world.changed) {
                for (Map.Entry<String, BlockData> x : world.changed.entrySet()) b.println(x.getKey() + " " + x.getValue().getAsString());
            }
            for (StandInEntity x : world.entities) e.println(x.describe());
            for (StandInEntity.Online x : players.values()) e.println(x.describe());
        } catch (IOException ex) {
            log.severe("Could not save the world: " + ex.getMessage());
        }
        log.info("Saved the world to " + w);
    }

    /** One console line, run on the calling thread. */
    public void console(String line) {
        String[] a = line.trim().split("\\s+");
        try {
            switch (a[0].toLowerCase(Locale.ROOT)) {
                case "": return;
                case "join": join(a[1]); return;
                case "tp":
                    online(a[1]).teleport(new Location(world, num(a[2]), num(a[3]), num(a[4]), (float) num(a[5]), 0));
                    log.info("Teleported " + a[1]);
                    return;
                case "as": dispatch(online(a[1]), String.join(" ", Arrays.copyOfRange(a, 2, a.length))); return;
                case "break": breakBlock(online(a[1]), (int) num(a[2]), (int) num(a[3]), (int) num(a[4])); return;
                case "explode": explode((int) num(a[1]), (int) num(a[2]), (int) num(a[3]), num(a[4])); return;
                case "save-all": save(); return;
                case "stop": stop(); return;
                default: dispatch(console, line);
            }
        } catch (ArrayIndexOutOfBoundsException | IllegalArgumentException e) {
            log.warning(line + ": " + (e instanceof ArrayIndexOutOfBoundsException ? "too few words" : e.getMessage()));
        }
    }

    private static double num(String s) { return Double.parseDouble(s); }

    private StandInEntity.Online online(String name) {
        StandInEntity.Online p = players.get(name);
        if (p == null) throw new IllegalArgumentException(name + " is not online");
        return p;
    }

    /** A player at spawn, looking north. */
    private void join(String name) {
        if (players.containsKey(name)) throw new IllegalArgumentException(name + " is already online");
        StandInEntity.Online p = new StandInEntity.Online(name, new Location(world, 0.5, FlatWorld.GROUND + 1, 0.5, 180, 0));
        players.put(name, p);
        plugins.callEvent(new PlayerJoinEvent(p, name + " joined the game"));
        // The join message is only logged as given; one a listener sets with setJoinMessage is
        // neither used nor sent, where Bukkit sends it to every player.
        log.info(name + " joined the game");
    }

    private void breakBlock(Player p, int x, int y, int z) {
        Block b = world.getBlockAt(x, y, z);
        BlockBreakEvent e = new BlockBreakEvent(b, p);
        plugins.callEvent(e);
        // Nothing drops: the event's drop-items and experience settings are not used, where a
        // server drops the block's items and experience.
        if (!e.isCancelled()) b.setType(Material.AIR);
        log.info(p.getName() + (e.isCancelled() ? " could not break " : " broke ") + x + " " + y + " " + z);
    }

    private void explode(int x, int y, int z, double r) {
        List<Block> list = new ArrayList<>();
        int n = (int) Math.ceil(r);
        for (int dx = -n; dx <= n; dx++) for (int dy = -n; dy <= n; dy++) for (int dz = -n; dz <= n; dz++) {
            if (dx * dx + dy * dy + dz * dz > r * r || y + dy < FlatWorld.MIN || y + dy >= FlatWorld.MAX) continue;
            Block b = world.getBlockAt(x + dx, y + dy, z + dz);
            if (!b.getType().isAir()) list.add(b);
        }
        int reached = list.size();
        EntityExplodeEvent e = new EntityExplodeEvent(null, new Location(world, x, y, z), list, 1f);
        plugins.callEvent(e);
        // The event's yield is not used, where a server drops items from each destroyed block with
        // that chance.
        if (!e.isCancelled()) for (Block b : list) b.setType(Material.AIR);
        log.info("Explosion at " + x + " " + y + " " + z + ": " + (e.isCancelled() ? 0 : list.size()) + " of " + reached + " blocks destroyed");
    }

    /** A plug-in command, by its name or an alias. */
    public boolean dispatch(CommandSender sender, String line) {
        String[] a = line.trim().replaceFirst("^/", "").split("\\s+");
        PluginCommand c = commands.get(a[0].toLowerCase(Locale.ROOT));
        if (c == null) {
            sender.sendMessage("Unknown command: " + a[0]);
            return false;
        }
        try {
            return c.execute(sender, a[0], Arrays.copyOfRange(a, 1, a.length));
        } catch (RuntimeException e) {
            log.log(Level.SEVERE, "Unhandled exception executing '" + line + "' in " + c.getPlugin().getName(), e);
            return false;
        }
    }

    @Override public String getName() { return "StandIn"; }
    @Override public String getVersion() { return "StandIn (MC: 1.21.4)"; }
    @Override public String getBukkitVersion() { return "1.21.4-R0.1-SNAPSHOT"; }
    /**
     * Port and player limit are fixed here; a real server reads them from server.properties.
     */
    @Override public int getPort() { return 25565; }
    @Override public int getMaxPlayers() { return 20; }
    @Override public Collection<? extends Player> getOnlinePlayers() { return new ArrayList<>(players.values()); }
    @Override public World getWorld(String name) { return world.getName().equals(name) ? world : null; }
    @Override public List<World> getWorlds() { return List.of(world); }
    @Override public BukkitScheduler getScheduler() { return scheduler; }
    @Override public StandInPluginManager getPluginManager() { return plugins; }
    @Override public PluginCommand getPluginCommand(String name) { return commands.get(name.toLowerCase(Locale.ROOT)); }
    @Override public File getUpdateFolderFile() { return new File(new File(dir, "plugins"), "update"); }
    @Override public Logger getLogger() { return log; }
    @Override public BlockData createBlockData(String data) { return StandInBlockData.parse(data); }
    @Override public BlockData createBlockData(Material material) { return new StandInBlockData(material); }

    /** One line per log record: time, level, and the plug-in's name where a plug-in logged it. */
    private static void consoleLogging() {
        Logger root = Logger.getLogger("");
        for (Handler h : root.getHandlers()) root.removeHandler(h);
        Handler h = new StreamHandler(System.out, new Formatter() {
            @Override
            public String format(LogRecord r) {
                String who = r.getLoggerName() == null || r.getLoggerName().equals("Server") ? "" : "[" + r.getLoggerName() + "] ";
                String s = "[" + new SimpleDateFormat("HH:mm:ss").format(new Date(r.getMillis())) + " " + r.getLevel() + "]: " + who + formatMessage(r) + System.lineSeparator();
                if (r.getThrown() != null) s += r.getThrown() + System.lineSeparator();
                return s;
            }
        }) {
            @Override
            public synchronized void publish(LogRecord r) {
                super.publish(r);
                flush();
            }
        };
        root.addHandler(h);
    }

    /** java -cp ... standin.server.StandInServer [folder]: console lines from standard input until stop. */
    public static void main(String[] args) throws Exception {
        consoleLogging();
        StandInServer s = new StandInServer(new File(args.length > 0 ? args[0] : ".").getAbsoluteFile());
        Thread clock = new Thread(() -> s.start(), "Server thread");
        clock.start();
        clock.join();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; s.running && (line = in.readLine()) != null;) {
                    // The next line is read once this one has run and the tick after it, which runs
                    // what the line scheduled (a build's first batch), has come.
                    String l = line;
                    CompletableFuture<Void> ran = new CompletableFuture<>();
                    s.scheduler.runTask(null, () -> {
                        try {
                            s.console(l);
                        } finally {
                            s.scheduler.runTask(null, () -> ran.complete(null));
                        }
                    });
                    ran.join();
                }
            } catch (IOException e) {
                s.log.warning("console: " + e.getMessage());
            }
            s.scheduler.runTask(null, () -> { if (s.running) s.stop(); });
        }, "Console");
        reader.setDaemon(true);
        reader.start();
        long next = System.nanoTime();
        while (s.running) {
            s.scheduler.tick();
            next += 50_000_000L;
            long wait = next - System.nanoTime();
            if (wait > 0) Thread.sleep(wait / 1_000_000L, (int) (wait % 1_000_000L));
        }
        System.exit(0);
    }
}
