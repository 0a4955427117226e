// Stand-in for a server's plug-in manager, not a real server: plug-ins by name and an event bus.
package standin.server;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;

public final class StandInPluginManager implements PluginManager {

    private static final class Handler {
        final Plugin plugin;
        final Listener listener;
        final Method method;
        final EventHandler spec;

        Handler(Plugin plugin, Listener listener, Method method, EventHandler spec) {
            this.plugin = plugin;
            this.listener = listener;
            this.method = method;
            this.spec = spec;
        }
    }

    final Map<String, Plugin> plugins = new LinkedHashMap<>();
    private final List<Handler> handlers = new ArrayList<>();

    /** Every public @EventHandler method that takes one event. */
    @Override
    public synchronized void registerEvents(Listener listener, Plugin plugin) {
        // Only public methods, inherited ones included; Bukkit also takes the listener class's own
        // non-public handler methods.
        for (Method m : listener.getClass().getMethods()) {
            EventHandler spec = m.getAnnotation(EventHandler.class);
            if (spec == null || m.getParameterCount() != 1 || !Event.class.isAssignableFrom(m.getParameterTypes()[0])) continue;
            // As a server does, so that listener classes need not be public.
            m.setAccessible(true);
            handlers.add(new Handler(plugin, listener, m, spec));
        }
        handlers.sort(Comparator.comparing(h -> h.spec.priority()));
    }

    /** Calls the handlers of enabled plug-ins in priority order; ignoreCancelled ones skip a cancelled event. */
    @Override
    public void callEvent(Event event) {
        // No thread check: Bukkit throws IllegalStateException for a synchronous event called off
        // the main thread or an asynchronous one called on it.
        List<Handler> list;
        synchronized (this) {
            list = new ArrayList<>(handlers);
        }
        for (Handler h : list) {
            if (!h.plugin.isEnabled() || !h.method.getParameterTypes()[0].isInstance(event)) continue;
            if (h.spec.ignoreCancelled() && event instanceof Cancellable && ((Cancellable) event).isCancelled()) continue;
            try {
                h.method.invoke(h.listener, event);
            } catch (InvocationTargetException e) {
                Logger.getLogger("Server").log(Level.SEVERE, "Could not pass " + event.getEventName() + " to " + h.plugin.getName(), e.getCause());
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    synchronized void unregister(Plugin plugin) {
        handlers.removeIf(h -> h.plugin == plugin);
    }

    @Override public Plugin getPlugin(String name) { return plugins.get(name); }
    @Override public Plugin[] getPlugins() { return plugins.values().toArray(new Plugin[0]); }

    @Override
    public boolean isPluginEnabled(String name) {
        Plugin p = plugins.get(name);
        return p != null && p.isEnabled();
    }
}
