// Stand-in for the Minecraft server and the Forge loader around it: a world folder with one flat
// dimension, minecraft:overworld, and the host's part that the example server and the tests share:
// load the mod once per JVM, start (a new dispatcher holding /setblock, RegisterCommandsEvent,
// ServerStartedEvent), tick (ServerTickEvent START, then END), run the tasks handed to it between
// ticks, run typed commands, and stop (ServerStoppingEvent).
package net.minecraft.server;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.coordinates.BlockPosArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

public class MinecraftServer implements Executor {
    /** The mod's main class, the one that mods.toml's mod id names. */
    private static final String MOD_CLASS = "com.norvenex.chunkback.ChunkBackMod";
    private static boolean modLoaded;

    private final Path worldFolder;
    private final ServerLevel overworld;
    private final PlayerList playerList = new PlayerList();
    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
    private final BlockingQueue<Runnable> tasks = new LinkedBlockingQueue<>();

    private MinecraftServer(Path worldFolder) {
        this.worldFolder = worldFolder;
        this.overworld = new ServerLevel(this,
                ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation("overworld")));
    }

    /** Loads the mod, on the first start in this JVM, then starts a server on the world folder. */
    public static MinecraftServer start(Path worldFolder) {
        loadMod();
        MinecraftServer server = new MinecraftServer(worldFolder);
        server.dispatcher.register(Commands.m_82127_("setblock")
                .requires(source -> source.m_6761_(2))
                .then(Commands.m_82129_("pos", BlockPosArgument.m_118239_())
                        .then(Commands.m_82129_("block", StringReader::readUnquotedString)
                                .executes(ctx -> setBlock(ctx.getSource(), BlockPosArgument.m_264582_(ctx, "pos"),
                                        StringArgumentType.getString(ctx, "block"))))));
        MinecraftForge.EVENT_BUS.post(new RegisterCommandsEvent(server.dispatcher));
        MinecraftForge.EVENT_BUS.post(new ServerStartedEvent(server));
        return server;
    }

    private static synchronized void loadMod() {
        if (modLoaded)
            return;
        try {
            Class.forName(MOD_CLASS).getConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot load " + MOD_CLASS, e);
        }
        FMLJavaModLoadingContext.get().getModEventBus().post(new FMLCommonSetupEvent());
        modLoaded = true;
    }

    /** Places a block's default state, given by the block's name, or one of its states, as in oak_log[axis=x]. */
    private static int setBlock(CommandSourceStack source, BlockPos pos, String name) throws CommandSyntaxException {
        BlockState state = Blocks.STATES.stream().filter(s -> s.toString().equals(name)
                        || s == s.m_60734_().m_49966_() && s.m_60734_().toString().equals(name)).findFirst()
                .orElseThrow(() -> new CommandSyntaxException("Unknown block state '" + name + "'"));
        if (!source.m_81372_().m_7731_(pos, state, 3))
            throw new CommandSyntaxException("Cannot place block outside of the world");
        source.m_288197_(() -> Component.m_237113_(
                "Changed the block at " + pos.x() + ", " + pos.y() + ", " + pos.z()), true);
        return 1;
    }

    public void tick() {
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.START));
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.END));
    }

    /** Hands a task to the server thread, which runs it between ticks. */
    @Override
    public void execute(Runnable task) {
        tasks.add(task);
    }

    /** Runs the tasks handed over until the given time, as the server does while it waits for the next tick. */
    public void runTasksUntil(long timeMillis) throws InterruptedException {
        for (long left; (left = timeMillis - System.currentTimeMillis()) > 0; ) {
            Runnable task = tasks.poll(left, TimeUnit.MILLISECONDS);
            if (task != null)
                task.run();
        }
    }

    /** Runs a typed line (a leading slash allowed); a line that cannot be run is told to the source. */
    public int runCommand(CommandSourceStack source, String line) {
        try {
            return dispatcher.execute(withoutSlash(line), source);
        } catch (CommandSyntaxException e) {
            source.m_81352_(Component.m_237113_(e.getMessage()));
            return 0;
        }
    }

    /** The suggestions for the last word of a partly typed line. */
    public List<String> suggest(CommandSourceStack source, String line) {
        return dispatcher.getCompletionSuggestions(withoutSlash(line), source);
    }

    private static String withoutSlash(String line) {
        return line.startsWith("/") ? line.substring(1) : line;
    }

    public void stop() {
        MinecraftForge.EVENT_BUS.post(new ServerStoppingEvent(this));
    }

    public Path m_129843_(LevelResource resource) {
        return worldFolder.resolve(resource.id()).normalize();
    }

    public ServerLevel m_129880_(ResourceKey<ServerLevel> dimension) {
        return overworld.m_46472_().equals(dimension) ? overworld : null;
    }

    public ServerLevel overworld() {
        return overworld;
    }

    public PlayerList m_6846_() {
        return playerList;
    }
}
