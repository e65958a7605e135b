// Stand-in for Minecraft's Blocks: the few blocks of the flat test world, a log whose axis is its
// property, and all their states in a fixed order, so that the states' ids stay the same between
// runs.
package net.minecraft.world.level.block;

import java.util.List;
import java.util.stream.Stream;
import net.minecraft.world.level.block.state.BlockState;

public class Blocks {
    public static final Block AIR = new Block("air");
    public static final Block STONE = new Block("stone");
    public static final Block GRASS_BLOCK = new Block("grass_block");
    public static final Block DIRT = new Block("dirt");
    public static final Block BEDROCK = new Block("bedrock");
    public static final Block GLASS = new Block("glass");
    public static final Block OAK_LOG = new Block("oak_log", "axis=y", "axis=x", "axis=z");

    /** A state's id is its place here. */
    public static final List<BlockState> STATES = Stream.of(AIR, STONE, GRASS_BLOCK, DIRT, BEDROCK, GLASS, OAK_LOG)
            .flatMap(Block::states).toList();
}
