// Stand-in for the Bukkit server API, not the real API: only the members this project calls.
package org.bukkit.entity;

import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;

public interface Player extends Entity, CommandSender, OfflinePlayer {
    @Override
    String getName();
}
