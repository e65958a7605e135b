// Stand-in for Minecraft's ServerGamePacketListenerImpl, a player's connection: logs each packet sent.
package net.minecraft.server.network;

import com.mojang.logging.LogUtils;
import org.slf4j.Logger;

public class ServerGamePacketListenerImpl {
    private static final Logger LOGGER = LogUtils.getLogger();
    private final String playerName;

    public ServerGamePacketListenerImpl(String playerName) {
        this.playerName = playerName;
    }

    public void m_9829_(Object packet) {
        LOGGER.info("To {}: {}", playerName, packet);
    }
}
