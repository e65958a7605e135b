// Stand-in for Minecraft's ServerLevel: a dimension of chunks, each generated on first use (also
// from the mod's I/O threads), and the players in it.
package net.minecraft.server.level;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;

/**
 * Chunks are generated flat on first access and never loaded from saved region files, as Minecraft
 * would load them.
 */
public class ServerLevel {
    private final MinecraftServer server;
    private final ResourceKey<ServerLevel> dimension;
    private final Map<Long, LevelChunk> chunks = new ConcurrentHashMap<>();
    private final List<ServerPlayer> players = new CopyOnWriteArrayList<>();

    public ServerLevel(MinecraftServer server, ResourceKey<ServerLevel> dimension) {
        this.server = server;
        this.dimension = dimension;
    }

    public ResourceKey<ServerLevel> m_46472_() {
        return dimension;
    }

    public LevelChunk m_6325_(int chunkX, int chunkZ) {
        return chunks.computeIfAbsent((long) chunkX << 32 | chunkZ & 0xFFFFFFFFL, key -> new LevelChunk());
    }

    public BlockState m_8055_(BlockPos pos) {
        LevelChunkSection section = sectionAt(pos);
        return section == null ? Blocks.AIR.m_49966_() : section.m_62982_(pos.x() & 15, pos.y() & 15, pos.z() & 15);
    }

    /** False when the position is above or below the world. */
    public boolean m_7731_(BlockPos pos, BlockState state, int flags) {
        LevelChunkSection section = sectionAt(pos);
        if (section == null)
            return false;
        // Flags are ignored here, whereas Minecraft's flag 3 also updates neighbours and sends the
        // change to players.
        section.setBlockState(pos.x() & 15, pos.y() & 15, pos.z() & 15, state);
        return true;
    }

    private LevelChunkSection sectionAt(BlockPos pos) {
        LevelChunk chunk = m_6325_(pos.x() >> 4, pos.z() >> 4);
        int index = chunk.m_151564_(pos.y());
        return index < 0 || index >= chunk.m_151559_() ? null : chunk.m_183278_(index);
    }

    public MinecraftServer m_7654_() {
        return server;
    }

    public List<ServerPlayer> m_6907_() {
        return players;
    }
}
