// Stand-in for the Bukkit server API, not the real API: only the members this project calls.
package org.bukkit.command;

public interface CommandSender {
    void sendMessage(String message);
    String getName();
}
