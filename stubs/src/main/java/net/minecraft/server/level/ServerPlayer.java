// Stand-in for Minecraft's ServerPlayer: a player standing at a position of a level.
package net.minecraft.server.level;

import net.minecraft.core.BlockPos;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.level.ChunkPos;

public class ServerPlayer {
    public final ServerGamePacketListenerImpl f_8906_;
    private final ServerLevel level;
    private final BlockPos position;

    /** Joins the level's players. */
    public ServerPlayer(String name, ServerLevel level, BlockPos position) {
        this.f_8906_ = new ServerGamePacketListenerImpl(name);
        this.level = level;
        this.position = position;
        level.m_6907_().add(this);
    }

    public ServerLevel m_284548_() {
        return level;
    }

    public ChunkPos m_146902_() {
        return new ChunkPos(position.x() >> 4, position.z() >> 4);
    }
}
