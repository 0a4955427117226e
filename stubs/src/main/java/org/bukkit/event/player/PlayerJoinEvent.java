// Stand-in for the Bukkit server API, not the real API: only the members this project calls.
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;

public class PlayerJoinEvent extends Event {
    private final Player player;

    /**
     * The join message is dropped, while Bukkit keeps it for getJoinMessage.
     */
    public PlayerJoinEvent(Player playerJoined, String joinMessage) {
        this.player = playerJoined;
    }

    public final Player getPlayer() { return player; }
}
