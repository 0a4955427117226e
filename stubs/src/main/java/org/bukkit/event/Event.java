// Stand-in for the Bukkit server API, not the real API: only the members this project calls.
package org.bukkit.event;

public abstract class Event {
    public String getEventName() { return getClass().getSimpleName(); }
}
