// Stand-in for Minecraft's SectionPos: the position of a 16x16x16 section, in section coordinates.
package net.minecraft.core;

public record SectionPos(int x, int y, int z) {
    public static SectionPos m_123173_(int x, int y, int z) {
        return new SectionPos(x, y, z);
    }

    /** The position's local x, y and z within its section, packed as y << 8 | z << 4 | x. */
    public static short m_123218_(BlockPos pos) {
        return (short) ((pos.y() & 15) << 8 | (pos.z() & 15) << 4 | pos.x() & 15);
    }
}
