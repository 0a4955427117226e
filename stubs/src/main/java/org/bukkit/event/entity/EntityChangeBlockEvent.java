// Stand-in for the Bukkit server API, not the real API: only the members this project calls.
package org.bukkit.event.entity;

import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

public class EntityChangeBlockEvent extends Event implements Cancellable {
    private final Block block;
    private boolean cancelled;

    /**
     * The entity is dropped, while Bukkit keeps it for getEntity.
     */
    public EntityChangeBlockEvent(Entity what, Block block) {
        this.block = block;
    }

    public Block getBlock() { return block; }
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }
}
