// Stand-in for Minecraft's BuiltInRegistries: the block registry, in a fixed order so ids stay the
// same between runs.
package net.minecraft.core.registries;

import java.util.List;
import net.minecraft.core.Registry;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

public class BuiltInRegistries {
    public static final Registry<Block> f_256975_ = new Registry<>(List.of(
            Blocks.AIR, Blocks.STONE, Blocks.GRASS_BLOCK, Blocks.DIRT, Blocks.BEDROCK, Blocks.GLASS));
}
