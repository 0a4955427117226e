/*
 * Checks once per start for a newer release. start() runs check() on an async task, and check()
 * reads a properties answer and compares its version with the running one. A newer version is
 * logged and, when download is on, fetched into Bukkit's update folder under the running jar's
 * name. Every failure logs a warning and ends the check without throwing. Each address, including
 * the download link taken from the answer, must pass Telemetry.endpoint before a connection is
 * opened.
 */
package fyi.coolapps.skywriter;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Properties;

import org.bukkit.Bukkit;

/**
 * The update check: off the main thread, asks the vendor's update endpoint for the newest release (a properties
 * body: version=... and download=...), announces a newer one and, when asked to, downloads it into the server's
 * update folder under the running jar's name, so the server installs it at its next start.
 */
final class Updates {

    /** -Dskywriter.updateUrl points the check elsewhere, under Telemetry.endpoint()'s rules. */
    static final String DEFAULT_ENDPOINT = "https://vendor.example/skywriter/latest.properties";

    private final Skywriter plugin;
    private final String jarName;

    Updates(Skywriter plugin, String jarName) {
        this.plugin = plugin;
        this.jarName = jarName;
    }

    void start(boolean download) {
        // Off the main thread, since a request can wait up to 40 s on its timeouts.
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> check(download));
    }

    /** The newer version announced, or null when there is none or the check failed. */
    String check(boolean download) {
        String running = plugin.getDescription().getVersion();
        URI endpoint = Telemetry.endpoint(System.getProperty("skywriter.updateUrl", DEFAULT_ENDPOINT));
        if (endpoint == null) {
            plugin.getLogger().warning("Update check skipped: skywriter.updateUrl is not an accepted address.");
            return null;
        }
        Properties release = new Properties();
        HttpURLConnection c = null;
        try {
            c = open(endpoint);
            int status = c.getResponseCode();
            if (status / 100 != 2) {
                plugin.getLogger().warning("Update check refused (HTTP " + status + ").");
                return null;
            }
            try (InputStream in = c.getInputStream()) {
                release.load(new InputStreamReader(in, StandardCharsets.UTF_8));
            }
        } catch (IOException | IllegalArgumentException e) {
            plugin.getLogger().warning("Update check failed: " + e);
            return null;
        } finally {
            if (c != null) c.disconnect();
        }
        String version = release.getProperty("version", "").trim();
        // Only dotted numbers pass, so newer() can parse every part of the answer: "1.2" and "10"
        // pass, "1.2-beta" does not.
        if (!version.matches("\\d+(\\.\\d+)*")) {
            plugin.getLogger().warning("Update check: the answer names no version.");
            return null;
        }
        // An equal or older version ends the check without a log line.
        if (!newer(version, running)) return null;
        plugin.getLogger().info("Skywriter " + version + " is out (this server runs " + running + ").");
        if (download) download(release.getProperty("download", "").trim(), version);
        return version;
    }

    private void download(String from, String version) {
        URI url = Telemetry.endpoint(from);
        File folder = Bukkit.getUpdateFolderFile();
        // Written as jarName.part and moved into place only when complete, so an interrupted
        // download never leaves a partial jar under the name the server installs.
        File part = new File(folder, jarName + ".part");
        HttpURLConnection c = null;
        try {
            if (url == null) throw new IOException("the download address is not an accepted one: " + from);
            c = open(url);
            if (c.getResponseCode() / 100 != 2) throw new IOException("HTTP " + c.getResponseCode());
            Files.createDirectories(folder.toPath());
            try (InputStream in = c.getInputStream()) {
                Files.copy(in, part.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            File jar = new File(folder, jarName);
            Files.move(part.toPath(), jar.toPath(), StandardCopyOption.REPLACE_EXISTING);
            plugin.getLogger().info("Skywriter " + version + " was downloaded to " + jar + "; the server installs it at its next start.");
        } catch (IOException | IllegalArgumentException e) {
            // The partial file is removed; a complete jar already in the update folder is not
            // touched.
            part.delete();
            plugin.getLogger().warning("The update could not be downloaded: " + e.getMessage());
        } finally {
            if (c != null) c.disconnect();
        }
    }

    private static HttpURLConnection open(URI url) throws IOException {
        HttpURLConnection c = (HttpURLConnection) url.toURL().openConnection();
        c.setConnectTimeout(10_000);
        // The longer read timeout allows for a slow jar download.
        c.setReadTimeout(30_000);
        c.setRequestProperty("User-Agent", "Skywriter/0.2.3 (vendor.example)");
        return c;
    }

    /** True when a is newer than b, part by part as numbers: 0.2.10 is newer than 0.2.9. */
    static boolean newer(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            long p = i < x.length ? Long.parseLong(x[i]) : 0;
            long q = i < y.length ? Long.parseLong(y[i]) : 0;
            // The first differing part decides; missing parts count as 0, so 1.0 and 1.0.0 are
            // equal and neither is newer.
            if (p != q) return p > q;
        }
        return false;
    }
}
