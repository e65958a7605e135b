// Stand-in for Minecraft's Blocks: the few blocks of the flat test world.
package net.minecraft.world.level.block;

public class Blocks {
    public static final Block AIR = new Block("air");
    public static final Block STONE = new Block("stone");
    public static final Block GRASS_BLOCK = new Block("grass_block");
    public static final Block DIRT = new Block("dirt");
    public static final Block BEDROCK = new Block("bedrock");
    public static final Block GLASS = new Block("glass");
}
