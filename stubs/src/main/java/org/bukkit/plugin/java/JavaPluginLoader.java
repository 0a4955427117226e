// Stand-in for the Bukkit server API, not the real API: only the members this project calls.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;

import org.bukkit.Server;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

/** Loads a plug-in from a jar (or a folder of classes) through its plugin.yml. */
public final class JavaPluginLoader {
    private final Server server;

    public JavaPluginLoader(Server instance) { this.server = instance; }

    public Plugin loadPlugin(File file) {
        try {
            // Each plug-in's class loader has only this loader's as its parent, so it cannot see
            // other plug-ins' classes, which Bukkit's plug-in class loaders share.
            URLClassLoader loader = new URLClassLoader(new URL[] {file.toURI().toURL()}, getClass().getClassLoader());
            URL yml = loader.findResource("plugin.yml");
            if (yml == null) throw new IllegalArgumentException(file + " has no plugin.yml");
            PluginDescriptionFile d;
            try (InputStream in = yml.openStream()) {
                d = new PluginDescriptionFile(in);
            }
            File data = new File(file.getAbsoluteFile().getParentFile(), d.getName());
            JavaPlugin.PENDING.set(new Object[] {server, d, data, file, loader});
            try {
                Class<?> main = Class.forName(d.getMain(), true, loader);
                JavaPlugin p = main.asSubclass(JavaPlugin.class).getDeclaredConstructor().newInstance();
                p.onLoad();
                return p;
            } finally {
                JavaPlugin.PENDING.remove();
            }
        } catch (IOException | ReflectiveOperationException e) {
            throw new IllegalArgumentException("Could not load " + file + ": " + e, e);
        }
    }

    public void enablePlugin(Plugin plugin) { ((JavaPlugin) plugin).setEnabled(true); }

    public void disablePlugin(Plugin plugin) { ((JavaPlugin) plugin).setEnabled(false); }
}
