// Stand-in for Minecraft's LevelChunkSection: 16x16x16 block states, with no array while all air.
package net.minecraft.world.level.chunk;

import java.util.Arrays;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * setBlockState returns nothing here, unlike Minecraft's, which returns the state it replaced.
 */
public class LevelChunkSection {
    private static final BlockState AIR = Blocks.AIR.m_49966_();
    private BlockState[] states;
    private int nonAirCount;

    public BlockState m_62982_(int x, int y, int z) {
        return states == null ? AIR : states[y << 8 | z << 4 | x];
    }

    public void setBlockState(int x, int y, int z, BlockState state) {
        if (states == null) {
            if (state == AIR)
                return;
            states = new BlockState[4096];
            Arrays.fill(states, AIR);
        }
        int index = y << 8 | z << 4 | x;
        nonAirCount += (state != AIR ? 1 : 0) - (states[index] != AIR ? 1 : 0);
        states[index] = state;
    }

    public boolean m_188008_() {
        return nonAirCount == 0;
    }
}
