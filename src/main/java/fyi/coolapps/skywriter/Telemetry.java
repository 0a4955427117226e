package fyi.coolapps.skywriter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.management.ManagementFactory;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.scheduler.BukkitTask;

/**
 * Anonymous usage statistics: about a minute after collection is enabled and then
 * once an hour, a short JSON report is posted to the telemetry endpoint. No player
 * names or UUIDs are sent. The identifier is a random UUID generated locally and
 * stored in identity.properties in this plugin's folder.
 */
final class Telemetry implements Listener {

    /** Payload schema version. */
    static final int SCHEMA = 1;

    /** The "plugin" value. */
    static final String PLUGIN = "skywriter";

    /** Where reports go unless -Dskywriter.telemetryUrl overrides it. See endpoint(). */
    static final String DEFAULT_ENDPOINT = "https://telemetry.example/api/telemetry";

    /** Wire key set, in payload order. */
    static final List<String> FIELDS = Collections.unmodifiableList(Arrays.asList(
            "schema", "id", "plugin", "plugin_version", "server_software",
            "minecraft_version", "java_version", "os_name", "os_arch",
            "server_port", "players_online", "players_max", "players_24h",
            "language", "license_tier", "license_provider", "license_key_id",
            "uptime_minutes"));

    /** Delay before the first report: 60 s after enable. */
    static final long FIRST_DELAY_TICKS = 1200L;

    /** One hour between reports (20 ticks per second). */
    static final long INTERVAL_TICKS = 72_000L;

    /** "players_24h" window: a player seen within the last 24 h counts. */
    static final long DAY_MILLIS = 86_400_000L;

    private final Skywriter plugin;
    private final URI endpoint;

    /** Outcome of the most recent report, for the /skywriter telemetry display. */
    enum Result {
        /**
         * DELIVERED is a 2xx reply, REFUSED any other status, NETWORK an I/O failure and SKIPPED a
         * payload that could not be built.
         */
        DELIVERED, REFUSED, NETWORK, SKIPPED
    }

    /** A report attempt: when, outcome, HTTP status (0 when none) and body. */
    static final class Last {
        final long at;
        final Result result;
        final int status;
        final String json;

        Last(long at, Result result, int status, String json) {
            this.at = at;
            this.result = result;
            this.status = status;
            this.json = json;
        }
    }

    private final Properties identity = new Properties();
    private final File identityFile;

    /** Last-seen epoch millis per player, in memory only; entries older than a day
     * are dropped when counted. */
    private final Map<UUID, Long> seen = new ConcurrentHashMap<>();

    /** Non-null only while telemetry is collecting. */
    private BukkitTask task;

    /** Epoch millis of the next report while collecting; 0 when off. */
    private long nextAt;

    /**
     * Written by the async send task and read by the telemetry display, hence volatile.
     */
    private volatile Last last;

    Telemetry(Skywriter plugin, File dataFolder) {
        this.plugin = plugin;
        // An invalid -Dskywriter.telemetryUrl yields null, which keeps collection off.
        this.endpoint = endpoint(System.getProperty("skywriter.telemetryUrl", DEFAULT_ENDPOINT));
        identityFile = new File(dataFolder, "identity.properties");
        if (identityFile.exists()) {
            try (InputStream in = new FileInputStream(identityFile)) {
                // A read failure is ignored; the id check below then replaces whatever id could
                // not be read.
                identity.load(in);
            } catch (IOException ignored) {
            }
        }
        // Only a lowercase UUID in canonical form is accepted; a missing, unreadable or malformed
        // id is replaced by a new random one and saved.
        if (!UUID_TEXT.matcher(identity.getProperty("telemetry-id", "")).matches()) {
            identity.setProperty("telemetry-id", UUID.randomUUID().toString());
            saveIdentity();
        }
        long now = System.currentTimeMillis();
        // Players already online when this is built get no join event, so they are counted as seen
        // now.
        for (Player p : Bukkit.getOnlinePlayers()) {
            seen.put(p.getUniqueId(), now);
        }
    }

    private static final Pattern UUID_TEXT = Pattern.compile(
            "[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}");

    /** Normalizes the telemetry endpoint; null means collection must stay off.
     * Accepts only http(s) URLs with a host and without credentials, queries or
     * fragments; plain HTTP is allowed only for loopback hosts. */
    static URI endpoint(String raw) {
        try {
            URI u = new URI(raw == null ? "" : raw.trim());
            String scheme = u.getScheme() == null ? "" : u.getScheme().toLowerCase(Locale.ROOT);
            String host = u.getHost() == null ? "" : u.getHost().toLowerCase(Locale.ROOT);
            // A path is allowed, but any user info, query or fragment rejects the URL, as does a
            // missing host.
            if (host.isEmpty() || u.getRawUserInfo() != null || u.getRawQuery() != null || u.getRawFragment() != null) {
                return null;
            }
            // Only these literal spellings count as loopback for plain HTTP; URI.getHost returns
            // an IPv6 literal with its brackets.
            boolean loopback = host.equals("127.0.0.1") || host.equals("localhost") || host.equals("[::1]");
            return (scheme.equals("https") || (scheme.equals("http") && loopback)) ? u : null;
        } catch (Exception e) {
            // A null or blank input, or one that fails to parse, also ends here as null.
            return null;
        }
    }

    private void saveIdentity() {
        try {
            identityFile.getParentFile().mkdirs();
            try (OutputStream out = new FileOutputStream(identityFile)) {
                identity.store(out, "Skywriter: random identifiers of this installation. "
                        + "telemetry-id names the usage report; quote it to have its data deleted.");
            }
        } catch (IOException e) {
            plugin.getLogger().warning("Could not save identity.properties: " + e.getMessage());
        }
    }

    /** The random per-installation id. */
    String id() {
        return identity.getProperty("telemetry-id");
    }

    URI endpoint() {
        return endpoint;
    }

    boolean running() {
        return task != null;
    }

    long nextAt() {
        return nextAt;
    }

    Last last() {
        return last;
    }

    /** Reconcile the live lifecycle with the effective setting; safe to call repeatedly. */
    void setEnabled(boolean on) {
        // A null endpoint always stops collection, whatever the setting.
        if (on && endpoint != null) {
            // Repeated calls while running never start a second timer.
            if (task != null) {
                return; // already collecting
            }
            // The notice is printed once, before the first report, and remembered in
            // identity.properties so it does not repeat across restarts.
            if (!"true".equals(identity.getProperty("telemetry-notice-shown"))) {
                plugin.getLogger().info("Anonymous usage statistics are on: about a minute "
                        + "after start and then once an hour this server sends " + endpoint.getHost()
                        + " a short report (plugin, server, Minecraft and Java versions, player "
                        + "counts, the license tier), never player names, UUIDs or IPs. "
                        + "/skywriter telemetry shows it. To turn it off, set "
                        + "telemetry.enabled to false in config.yml and run /skywriter reload.");
                // Set in memory even if saving fails, so in that case the notice returns only
                // after a restart.
                identity.setProperty("telemetry-notice-shown", "true");
                saveIdentity();
            }
            // 1,200 ticks × 50 ms = 60,000 ms from now, matching the timer's first delay.
            nextAt = System.currentTimeMillis() + FIRST_DELAY_TICKS * 50L;
            task = Bukkit.getScheduler().runTaskTimer(
                    plugin, this::tick, FIRST_DELAY_TICKS, INTERVAL_TICKS);
        } else {
            stop();
        }
    }

    /** Stops collecting and cancels the timer. */
    void stop() {
        if (task != null) {
            task.cancel();
        }
        task = null;
        nextAt = 0;
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent e) {
        seen.put(e.getPlayer().getUniqueId(), System.currentTimeMillis());
    }

    /** Players seen within the last 24 h, those online now included; older entries are removed. */
    int players24h(long now) {
        for (Player p : Bukkit.getOnlinePlayers()) {
            seen.put(p.getUniqueId(), now);
        }
        int n = 0;
        for (Iterator<Long> it = seen.values().iterator(); it.hasNext();) {
            // An entry exactly 24 h old, now minus 86,400,000 ms, counts as expired and is
            // removed.
            if (now - it.next() >= DAY_MILLIS) {
                it.remove();
            } else {
                n++;
            }
        }
        return n;
    }

    private void tick() {
        // Set before the payload is built, so even a skipped report moves the next time on by one
        // hour: 72,000 ticks × 50 ms = 3,600,000 ms.
        nextAt = System.currentTimeMillis() + INTERVAL_TICKS * 50L;
        String json;
        try {
            json = payload();
        } catch (RuntimeException e) {
            // A field could not be read: skip this report, keep the schedule.
            last = new Last(System.currentTimeMillis(), Result.SKIPPED, 0, "");
            return;
        }
        // payload() reads server state on the main thread, where the timer runs; only the HTTP
        // post goes to an async task, so a slow endpoint never holds up the server tick.
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> send(json));
    }

    /** The exact JSON body for this server right now, in FIELDS order. */
    String payload() {
        Server s = Bukkit.getServer();
        Map<String, Object> o = new LinkedHashMap<>();
        // Insertion order is the wire order and must follow FIELDS.
        o.put("schema", SCHEMA);
        o.put("id", id());
        o.put("plugin", PLUGIN);
        o.put("plugin_version", "0.2.3");
        o.put("server_software", text(serverSoftware(s)));
        o.put("minecraft_version", text(minecraftVersion(Bukkit.getBukkitVersion())));
        o.put("java_version", text(System.getProperty("java.version", "")));
        o.put("os_name", text(System.getProperty("os.name", "")));
        o.put("os_arch", text(System.getProperty("os.arch", "")));
        // A negative value from the server is reported as 0.
        o.put("server_port", Math.max(0, s.getPort()));
        o.put("players_online", Bukkit.getOnlinePlayers().size());
        o.put("players_max", Math.max(0, s.getMaxPlayers()));
        o.put("players_24h", players24h(System.currentTimeMillis()));
        o.put("language", plugin.language());
        // A null tier throws on the next line, which tick() records as a skipped report.
        String tier = plugin.licenseTier();
        o.put("license_tier", tier);
        // Any tier other than "free" reports the fixed provider value.
        o.put("license_provider", tier.equals("free") ? "none" : "polar");
        // Always sent as JSON null.
        o.put("license_key_id", null);
        // JVM uptime, not plugin uptime, in whole minutes: 119,999 ms reports 1.
        o.put("uptime_minutes", ManagementFactory.getRuntimeMXBean().getUptime() / 60_000L);
        return json(o);
    }

    private void send(String json) {
        int status = 0;
        Result result;
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(endpoint.toString()).openConnection();
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setConnectTimeout(10_000);
            c.setReadTimeout(15_000);
            c.setRequestProperty("Content-Type", "application/json");
            c.setRequestProperty("Accept", "application/json");
            c.setRequestProperty("User-Agent", "Skywriter/0.2.3 (telemetry.example)");
            byte[] body = json.getBytes(StandardCharsets.UTF_8);
            // The declared length is the UTF-8 byte count, not the character count, so non-ASCII
            // values still match it.
            c.setFixedLengthStreamingMode(body.length);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body);
            }
            status = c.getResponseCode();
            // Any 2xx status counts as delivered; every other status is refused.
            result = status / 100 == 2 ? Result.DELIVERED : Result.REFUSED;
        } catch (IOException e) {
            // The status stays 0 when the failure came before a response code was read.
            result = Result.NETWORK;
        } finally {
            if (c != null) {
                c.disconnect();
            }
        }
        last = new Last(System.currentTimeMillis(), result, status, json);
    }

    /** "server_software": the server's name, reported as Spigot when it says
     * "CraftBukkit" (or nothing) and SpigotConfig is present. */
    static String serverSoftware(Server s) {
        String name;
        try {
            name = s.getName();
        } catch (RuntimeException e) {
            name = null;
        }
        boolean spigot;
        try {
            // Passing false only checks that the class exists, without running its static
            // initialization; the server's own class loader is the one that would hold it.
            Class.forName("org.spigotmc.SpigotConfig", false, s.getClass().getClassLoader());
            spigot = true;
        } catch (ClassNotFoundException | LinkageError | RuntimeException notSpigot) {
            spigot = false;
        }
        String n = name == null ? "" : name.trim();
        if (n.isEmpty()) {
            return spigot ? "Spigot" : "";
        }
        // Any other name is returned trimmed but otherwise unchanged.
        return n.equalsIgnoreCase("CraftBukkit") && spigot ? "Spigot" : n;
    }

    /** The bare Minecraft version from a Bukkit version string:
     * "1.21.4-R0.1-SNAPSHOT" yields "1.21.4"; a string without a dash stays whole. */
    static String minecraftVersion(String bukkitVersion) {
        if (bukkitVersion == null) {
            return "";
        }
        int dash = bukkitVersion.indexOf('-');
        // A dash at index 0 keeps the whole string, so "-x" stays "-x".
        return dash > 0 ? bukkitVersion.substring(0, dash) : bukkitVersion;
    }

    /** Trims a value, drops control characters and caps it at 64 characters. */
    static String text(String s) {
        StringBuilder b = new StringBuilder();
        String t = s == null ? "" : s.trim();
        // The 64-character cap counts only characters kept after trimming and dropping controls.
        for (int i = 0; i < t.length() && b.length() < 64; i++) {
            if (!Character.isISOControl(t.charAt(i))) {
                b.append(t.charAt(i));
            }
        }
        return b.toString();
    }

    /** Flat JSON object serializer: Number and Boolean are emitted raw, null stays
     * null, anything else becomes a quoted escaped string. */
    static String json(Map<String, Object> o) {
        StringBuilder b = new StringBuilder("{");
        boolean first = true;
        for (Map.Entry<String, Object> e : o.entrySet()) {
            if (!first) {
                b.append(',');
            }
            first = false;
            quote(b, e.getKey()).append(':');
            Object v = e.getValue();
            if (v == null) {
                b.append("null");
            } else if (v instanceof Number || v instanceof Boolean) {
                b.append(v);
            } else {
                quote(b, String.valueOf(v));
            }
        }
        return b.append('}').toString();
    }

    private static StringBuilder quote(StringBuilder b, String s) {
        b.append('"');
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '"' || c == '\\') {
                b.append('\\').append(c);
            } else if (c < 0x20) {
                b.append(String.format(Locale.ROOT, "\\u%04x", (int) c));
            } else {
                b.append(c);
            }
        }
        return b.append('"');
    }

}
