// Stand-in for Minecraft's Tool: the blocks an item mines faster, and how fast.
package net.minecraft.world.item.component;

import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public record Tool(TagKey<Block> mineable, float speed) {
    /** The mining speed against the block: the tool's speed on its blocks, 1 elsewhere. */
    public float getMiningSpeed(BlockState state) {
        // This stub has one tag with one speed and a fixed default of 1, while Minecraft's Tool
        // has a list of rules and its own default speed.
        return state.is(mineable) ? speed : 1.0F;
    }
}
