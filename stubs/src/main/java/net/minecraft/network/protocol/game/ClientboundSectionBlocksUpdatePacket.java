// Stand-in for Minecraft's ClientboundSectionBlocksUpdatePacket: the changed positions of one section
// with their current states.
package net.minecraft.network.protocol.game;

import it.unimi.dsi.fastutil.shorts.ShortSet;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.chunk.LevelChunkSection;

/**
 * Keeps the states as text for a readable toString; Minecraft's packet keeps position and
 * BlockState arrays.
 */
public class ClientboundSectionBlocksUpdatePacket {
    private final SectionPos section;
    private final Map<Short, String> states = new TreeMap<>();

    public ClientboundSectionBlocksUpdatePacket(SectionPos section, ShortSet positions, LevelChunkSection blocks) {
        this.section = section;
        for (short pos : positions) // packed as SectionPos.m_123218_ packs them
            states.put(pos, blocks.m_62982_(pos & 15, pos >> 8 & 15, pos >> 4 & 15).toString());
    }

    @Override
    public String toString() {
        return "section " + section.x() + "," + section.y() + "," + section.z() + ": "
                + states.size() + " block(s) now " + new TreeSet<>(states.values());
    }
}
