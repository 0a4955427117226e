// Stand-in for the Bukkit server API, not the real API: only the members this project calls.
package org.bukkit.scheduler;

public interface BukkitTask {
    int getTaskId();
    void cancel();
}
