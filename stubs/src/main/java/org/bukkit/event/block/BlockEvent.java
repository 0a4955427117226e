// Stand-in for the Bukkit server API, not the real API: only the members this project calls.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

/** The stand-in gives every block event a cancelled flag. */
public abstract class BlockEvent extends Event implements Cancellable {
    protected final Block block;
    private boolean cancelled;

    protected BlockEvent(Block block) { this.block = block; }

    public final Block getBlock() { return block; }
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }
}
