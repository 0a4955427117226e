// Stand-in for the Bukkit server API, not the real API: only the members this project calls.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

public abstract class JavaPlugin implements Plugin {
    /** What JavaPluginLoader hands the plug-in it is about to construct. */
    static final ThreadLocal<Object[]> PENDING = new ThreadLocal<>();

    private final Server server;
    private final PluginDescriptionFile description;
    private final File dataFolder, file;
    private final ClassLoader classLoader;
    private final Logger logger;
    private boolean enabled;
    private FileConfiguration config;

    /** Only JavaPluginLoader constructs plug-ins. */
    public JavaPlugin() {
        Object[] p = PENDING.get();
        if (p == null) throw new IllegalStateException("a plug-in is made by the server's plug-in loader");
        server = (Server) p[0];
        description = (PluginDescriptionFile) p[1];
        dataFolder = (File) p[2];
        file = (File) p[3];
        classLoader = (ClassLoader) p[4];
        // This is a plain logger named after the plug-in, while Bukkit's plug-in logger also puts
        // the plug-in name in brackets before each message.
        logger = Logger.getLogger(description.getName());
    }

    public void onLoad() {}
    @Override public void onEnable() {}
    @Override public void onDisable() {}

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) { return false; }

    @Override public final String getName() { return description.getName(); }
    @Override public final File getDataFolder() { return dataFolder; }
    @Override public final PluginDescriptionFile getDescription() { return description; }
    @Override public final Logger getLogger() { return logger; }
    @Override public final Server getServer() { return server; }
    @Override public final boolean isEnabled() { return enabled; }
    protected final File getFile() { return file; }
    protected final ClassLoader getClassLoader() { return classLoader; }

    final void setEnabled(boolean on) {
        if (on == enabled) return;
        enabled = on;
        if (on) onEnable(); else onDisable();
    }

    public PluginCommand getCommand(String name) {
        // The name is looked up once, exactly as given, while Bukkit lower-cases it and, on a
        // miss, also tries the form with the plug-in's name and a colon in front.
        PluginCommand c = server.getPluginCommand(name);
        return c != null && c.getPlugin() == this ? c : null;
    }

    @Override
    public FileConfiguration getConfig() {
        if (config == null) reloadConfig();
        return config;
    }

    /** config.yml from the data folder, with the jar's config.yml as its defaults. */
    public void reloadConfig() {
        File f = new File(dataFolder, "config.yml");
        config = f.exists() ? YamlConfiguration.loadConfiguration(f) : new YamlConfiguration();
        InputStream in = getResource("config.yml");
        if (in != null) {
            try (InputStreamReader r = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                config.setDefaults(YamlConfiguration.loadConfiguration(r));
            } catch (IOException e) {
                logger.warning("config.yml defaults: " + e.getMessage());
            }
        }
    }

    public void saveDefaultConfig() {
        if (!new File(dataFolder, "config.yml").exists()) saveResource("config.yml", false);
    }

    @Override
    public InputStream getResource(String filename) {
        try {
            URL url = classLoader.getResource(filename);
            if (url == null) return null;
            URLConnection c = url.openConnection();
            c.setUseCaches(false);
            return c.getInputStream();
        } catch (IOException e) {
            return null;
        }
    }

    /** Copies a file out of the jar into the data folder; an existing one is kept unless replace. */
    @Override
    public void saveResource(String resourcePath, boolean replace) {
        String path = resourcePath.replace('\\', '/');
        File out = new File(dataFolder, path);
        try (InputStream in = getResource(path)) {
            if (in == null) throw new IllegalArgumentException("The embedded resource '" + path + "' cannot be found");
            if (out.exists() && !replace) {
                logger.warning("Could not save " + out.getName() + " to " + out + " because " + out.getName() + " already exists.");
                return;
            }
            Files.createDirectories(out.getAbsoluteFile().getParentFile().toPath());
            Files.copy(in, out.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            logger.severe("Could not save " + out.getName() + " to " + out + ": " + e.getMessage());
        }
    }
}
