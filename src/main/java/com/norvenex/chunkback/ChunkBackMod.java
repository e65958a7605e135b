/*
 * Wires the mod into Forge: the constructor hooks a setup log message onto the mod bus and
 * registers this instance and SnapshotManager on the game bus. One static SnapshotManager is
 * created and its index loaded when the server starts. The index is saved and the manager shut
 * down when the server stops. In between, the commands reach it through getSnapshotManager.
 */
package com.norvenex.chunkback;

import com.norvenex.chunkback.command.RollbackCommand;
import com.norvenex.chunkback.data.SnapshotManager;
import com.mojang.logging.LogUtils;

import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

import org.slf4j.Logger;

/**
 * ChunkBack - chunk snapshot and restore mod (Forge).
 *
 * Captures chunk states and restores them later. Holds the shared
 * SnapshotManager for the running server.
 */
@Mod(ChunkBackMod.MOD_ID)
@Mod.EventBusSubscriber(modid = ChunkBackMod.MOD_ID)
public class ChunkBackMod {

    public static final String MOD_ID = "chunkback";
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Null until the server has started, so getSnapshotManager returns null before then; each
     * start replaces it with a new instance.
     */
    private static SnapshotManager snapshotManager;

    public ChunkBackMod() {
        IEventBus modEventBus = FMLJavaModLoadingContext.get().getModEventBus();

        modEventBus.addListener(this::commonSetup);

        MinecraftForge.EVENT_BUS.register(this);
        // Passing the class rather than an instance makes Forge register its static
        // @SubscribeEvent methods.
        MinecraftForge.EVENT_BUS.register(SnapshotManager.class);
    }

    private void commonSetup(final FMLCommonSetupEvent event) {
        LOGGER.info("ChunkBack by Sample Author - initializing RLE voxel compression...");
    }

    @SubscribeEvent
    public void onServerStarted(ServerStartedEvent event) {
        snapshotManager = new SnapshotManager(event.getServer());
        // The index is loaded right after construction, so the count logged below covers snapshots
        // already on disk.
        snapshotManager.loadIndex();
        LOGGER.info("ChunkBack ready. {} snapshots on disk.",
            snapshotManager.getAllSnapshots().size());
    }

    @SubscribeEvent
    public void onServerStopping(ServerStoppingEvent event) {
        // Guards against a stop arriving when no start ever created a manager; the index is saved
        // before shutdown is called.
        if (snapshotManager != null) {
            snapshotManager.saveIndex();
            snapshotManager.shutdown();
        }
    }

    @SubscribeEvent
    public void onRegisterCommands(RegisterCommandsEvent event) {
        RollbackCommand.register(event.getDispatcher());
    }

    public static SnapshotManager getSnapshotManager() {
        return snapshotManager;
    }
}
