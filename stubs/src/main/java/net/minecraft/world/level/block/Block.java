// Stand-in for Minecraft's Block: a named block with one state.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockState;

public class Block {
    private final String name;
    private final BlockState defaultState = new BlockState(this);

    public Block(String name) {
        this.name = name;
    }

    public BlockState m_49966_() {
        return defaultState;
    }

    @Override
    public String toString() {
        return name;
    }
}
