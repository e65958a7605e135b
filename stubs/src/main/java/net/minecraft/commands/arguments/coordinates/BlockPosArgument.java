// Stand-in for Minecraft's BlockPosArgument: a block position typed as three integers x y z.
package net.minecraft.commands.arguments.coordinates;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;

public class BlockPosArgument implements ArgumentType<BlockPos> {

    public static BlockPosArgument m_118239_() {
        return new BlockPosArgument();
    }

    public static BlockPos m_264582_(CommandContext<CommandSourceStack> context, String name) {
        return context.getArgument(name, BlockPos.class);
    }

    @Override
    public BlockPos parse(StringReader reader) throws CommandSyntaxException {
        // Minecraft also accepts relative ~ and ^ coordinates; this stub reads only plain
        // integers.
        int x = reader.readInt();
        int y = readNext(reader);
        return new BlockPos(x, y, readNext(reader));
    }

    private static int readNext(StringReader reader) throws CommandSyntaxException {
        if (!reader.canRead())
            throw new CommandSyntaxException("Incomplete (expected 3 coordinates)");
        reader.skip();
        return reader.readInt();
    }
}
