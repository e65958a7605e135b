// Stand-in for Minecraft's CommandSourceStack: who runs a command, at what permission level, in
// which level, and where its messages go.
package net.minecraft.commands;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.function.Consumer;
import java.util.function.Supplier;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

public class CommandSourceStack {
    private final ServerPlayer player;
    private final ServerLevel level;
    private final int permissionLevel;
    private final Consumer<String> output;

    /** player may be null for a source that is not a player; output receives each message's text. */
    public CommandSourceStack(ServerPlayer player, ServerLevel level, int permissionLevel, Consumer<String> output) {
        this.player = player;
        this.level = level;
        this.permissionLevel = permissionLevel;
        this.output = output;
    }

    public boolean m_6761_(int level) {
        return permissionLevel >= level;
    }

    public void m_288197_(Supplier<Component> message, boolean broadcastToOps) {
        output.accept(message.get().getString());
    }

    public void m_81352_(Component message) {
        output.accept(message.getString());
    }

    public ServerPlayer m_81375_() throws CommandSyntaxException {
        if (player == null)
            throw new CommandSyntaxException("A player is required to run this command here");
        return player;
    }

    public ServerLevel m_81372_() {
        return level;
    }
}
