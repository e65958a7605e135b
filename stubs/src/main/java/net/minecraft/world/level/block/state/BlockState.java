// Stand-in for Minecraft's BlockState: a block with a value of its property, as in oak_log[axis=x],
// or with none.
package net.minecraft.world.level.block.state;

import net.minecraft.world.level.block.Block;

public class BlockState {
    private final Block block;
    private final String propertyValue;

    public BlockState(Block block, String propertyValue) {
        this.block = block;
        this.propertyValue = propertyValue;
    }

    public Block m_60734_() {
        return block;
    }

    @Override
    public String toString() {
        return propertyValue.isEmpty() ? block.toString() : block + "[" + propertyValue + "]";
    }
}
