// Stand-in for Minecraft's LevelChunk: a 16 x 384 x 16 column of 24 sections, from y -64, generated
// flat: bedrock at y -64, stone to y -5, dirt to y -1, grass_block at y 0, air above.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

public class LevelChunk {
    private static final int MIN_SECTION = -4;
    private final LevelChunkSection[] sections = new LevelChunkSection[24];

    public LevelChunk() {
        for (int i = 0; i < sections.length; i++) {
            sections[i] = new LevelChunkSection();
            for (int y = 0; y < 16; y++) {
                Block block = flatBlock((i + MIN_SECTION) * 16 + y);
                for (int z = 0; z < 16 && block != Blocks.AIR; z++)
                    for (int x = 0; x < 16; x++)
                        sections[i].setBlockState(x, y, z, block.m_49966_());
            }
        }
    }

    private static Block flatBlock(int y) {
        return y == -64 ? Blocks.BEDROCK : y <= -5 ? Blocks.STONE : y <= -1 ? Blocks.DIRT
                : y == 0 ? Blocks.GRASS_BLOCK : Blocks.AIR;
    }

    public int m_151560_() {
        return MIN_SECTION;
    }

    public int m_151559_() {
        return sections.length;
    }

    public LevelChunkSection m_183278_(int index) {
        return sections[index];
    }

    public int m_151564_(int blockY) {
        return (blockY >> 4) - MIN_SECTION;
    }
}
