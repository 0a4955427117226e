// Stand-in for the Bukkit server API, not the real API: only the members this project calls.
package org.bukkit.event.block;

import org.bukkit.block.Block;

public class BlockBurnEvent extends BlockEvent {
    /**
     * Bukkit keeps the igniting block, and this stub drops it.
     */
    public BlockBurnEvent(Block block, Block ignitingBlock) { super(block); }
}
