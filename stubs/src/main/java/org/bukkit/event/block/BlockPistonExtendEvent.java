// Stand-in for the Bukkit server API, not the real API: only the members this project calls.
package org.bukkit.event.block;

import java.util.List;

import org.bukkit.block.Block;

public class BlockPistonExtendEvent extends BlockPistonEvent {
    public BlockPistonExtendEvent(Block piston, List<Block> blocks) { super(piston, blocks); }
}
