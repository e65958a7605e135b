/*
 * Keeps the server's snapshots in memory, saves their metadata to an NBT index file, and drives
 * capture, restore and deletion. Captures run on a two-thread daemon pool, which reads the blocks
 * through the server thread, and register their result before the index is rewritten. Restores
 * either run in one call on the server thread between ticks or are queued
 * in pendingRestores, where onServerTick advances one task per tick until the snapshot reports
 * completion. Both maps are concurrent because pool threads and the server thread both use them.
 * loadIndex must be called before queries can see saved snapshots, and shutdown drains the pool
 * before a final index write.
 */
package com.norvenex.chunkback.data;

import com.norvenex.chunkback.ChunkBackMod;
import com.mojang.logging.LogUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.slf4j.Logger;

/**
 * Manages all snapshot operations: create, restore, delete, list.
 * Large snapshots are restored tick by tick to avoid blocking the server thread.
 */
@Mod.EventBusSubscriber(modid = ChunkBackMod.MOD_ID)
public class SnapshotManager {

    private static final Logger LOGGER = LogUtils.getLogger();
    private final MinecraftServer server;
    /**
     * Holds snapshots.nbt and one <uuid>.vxs data file per snapshot; the constructor creates it if
     * it is missing.
     */
    private final Path snapshotDir;
    /**
     * Registered snapshots by id; pool threads write it during capture and the server thread reads
     * it, so it must be concurrent.
     */
    private final Map<UUID, VoxelSnapshot> snapshots;
    /**
     * Tick-driven restores keyed by snapshot id, so there is at most one queued restore per
     * snapshot; starting a second one replaces the first.
     */
    private final Map<UUID, RestoreTask> pendingRestores;
    /**
     * Two daemon threads named ChunkBack-IO; because they are daemons, they do not keep the JVM
     * alive on exit.
     */
    private final ExecutorService ioExecutor;

    private static final String INDEX_FILE = "snapshots.nbt";

    /**
     * Sets up state only; snapshots already on disk are not loaded until loadIndex is called.
     */
    public SnapshotManager(MinecraftServer server) {
        this.server = server;
        this.snapshotDir = server.m_129843_(LevelResource.f_78182_).resolve("chunkback");
        this.snapshots = new ConcurrentHashMap<>();
        this.pendingRestores = new ConcurrentHashMap<>();
        this.ioExecutor = Executors.newFixedThreadPool(2, r -> {
            Thread t = new Thread(r, "ChunkBack-IO");
            t.setDaemon(true);
            return t;
        });

        try {
            Files.createDirectories(snapshotDir);
        } catch (IOException e) {
            // A failure is only logged; later writes into the missing directory then fail with
            // their own IOExceptions.
            LOGGER.error("Failed to create snapshot directory", e);
        }
    }

    // === Create ===

    /**
     * Capture a snapshot asynchronously. Capture and disk I/O run on the
     * IO executor; each section's blocks are read on the server thread.
     */
    public CompletableFuture<VoxelSnapshot> createSnapshot(
            String name, String dimension, Set<VoxelSnapshot.ChunkPos> chunks) {

        ServerLevel level = server.m_129880_(ResourceKey.m_135785_(
                Registries.f_256858_,
                new ResourceLocation(dimension)));

        // An unknown dimension is reported through a failed future rather than a thrown exception,
        // so callers handle every failure in one place.
        if (level == null) {
            return CompletableFuture.failedFuture(
                    new IllegalArgumentException("Dimension not found: " + dimension));
        }

        // The id and file path are fixed before going async, so the capture writes directly to its
        // final .vxs location.
        UUID snapshotId = UUID.randomUUID();
        Path diskPath = snapshotDir.resolve(snapshotId.toString() + ".vxs");

        return CompletableFuture.supplyAsync(() -> {
            try {
                LOGGER.info("Capturing snapshot '{}' ({} chunks)...", name, chunks.size());

                long start = System.currentTimeMillis();
                VoxelSnapshot snapshot = VoxelSnapshot.capture(
                        name, level, chunks, diskPath, snapshotId);

                // The snapshot is registered only after capture returns, so a failed capture
                // leaves neither a map entry nor an index record.
                snapshots.put(snapshotId, snapshot);
                saveIndex();

                long elapsed = System.currentTimeMillis() - start;
                LOGGER.info("Snapshot '{}' saved in {}ms: {} sections, {} blocks",
                        name, elapsed, snapshot.getSectionCount(), snapshot.getTotalBlocks());

                return snapshot;
            } catch (IOException e) {
                // Wrapping keeps the IOException as the cause when the returned future completes
                // exceptionally.
                throw new CompletionException(e);
            }
        }, ioExecutor);
    }

    // === Restore ===

    /**
     * Start a restore. Small snapshots are restored at once on the server thread,
     * between ticks; large ones are spread across multiple server ticks.
     */
    public void startRestore(UUID id, RestoreCallback callback) {
        VoxelSnapshot snapshot = snapshots.get(id);
        // Every outcome, including a missing snapshot or dimension, is reported through the
        // callback; this method never throws for those cases.
        if (snapshot == null) {
            callback.onError("Snapshot not found");
            return;
        }

        ServerLevel level = server.m_129880_(ResourceKey.m_135785_(
                Registries.f_256858_,
                new ResourceLocation(snapshot.getDimension())));

        if (level == null) {
            callback.onError("Dimension not available");
            return;
        }

        // For small snapshots, restore immediately
        if (snapshot.getTotalBlocks() < 200000) {
            // Below 200000 blocks the whole snapshot is restored in one call on the server thread,
            // which alone may change blocks. For example, 199999 blocks take this path and 200000
            // go to the tick queue. The callback then runs on the server thread and receives the
            // count that restoreImmediate returns.
            server.execute(() -> {
                try {
                    int updated = snapshot.restoreImmediate(level);
                    callback.onComplete(updated);
                } catch (Exception e) {
                    callback.onError(e.getMessage());
                }
            });
            return;
        }

        // For large snapshots, use tick-based restore
        RestoreTask task = new RestoreTask(snapshot, level, callback);
        // Only queued here; no blocks change until the end of the next server tick.
        pendingRestores.put(id, task);
        LOGGER.info("Tick-based restore started for '{}' ({} blocks)",
                snapshot.getName(), snapshot.getTotalBlocks());
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Only the END phase is handled, so each server tick advances restores exactly once.
        if (event.phase != TickEvent.Phase.END)
            return;

        // The handler is static, so it reaches the live instance through the mod; a null result
        // skips the tick.
        SnapshotManager manager = ChunkBackMod.getSnapshotManager();
        if (manager == null)
            return;

        Iterator<Map.Entry<UUID, RestoreTask>> it = manager.pendingRestores.entrySet().iterator();
        if (!it.hasNext())
            return;

        // Only the first entry the iterator yields is advanced this tick, so queued restores run
        // one after another. ConcurrentHashMap iteration order, not start order, decides which one
        // goes first.
        Map.Entry<UUID, RestoreTask> entry = it.next();
        RestoreTask task = entry.getValue();

        try {
            boolean complete = task.snapshot.restoreTick(task.level);
            if (complete) {
                // Completion reports the snapshot's total block count cast to int, not the number
                // of blocks that actually changed.
                task.callback.onComplete((int) task.snapshot.getTotalBlocks());
                it.remove();
                LOGGER.info("Restore complete: '{}'", task.snapshot.getName());
            }
        } catch (Exception e) {
            LOGGER.error("Restore error for '{}'", task.snapshot.getName(), e);
            task.callback.onError(e.getMessage());
            // A failing task is dropped after one error, so it is not retried on every tick.
            it.remove();
        }
    }

    // === Delete ===

    public void deleteSnapshot(UUID id) {
        // Removing the id from pendingRestores as well stops any queued tick restore before the
        // snapshot's files are removed.
        VoxelSnapshot snapshot = snapshots.remove(id);
        pendingRestores.remove(id);
        if (snapshot != null) {
            try {
                snapshot.delete();
                // If delete throws, the index is not rewritten even though the in-memory entry is
                // already gone; the next successful saveIndex drops it from disk.
                saveIndex();
            } catch (IOException e) {
                LOGGER.error("Failed to delete snapshot", e);
            }
        }
    }

    // === Query ===

    public VoxelSnapshot getSnapshot(UUID id) {
        return snapshots.get(id);
    }

    public Collection<VoxelSnapshot> getAllSnapshots() {
        // A read-only live view: it reflects later additions and removals and throws on
        // modification.
        return Collections.unmodifiableCollection(snapshots.values());
    }

    // === Persistence ===

    public synchronized void saveIndex() {
        // The whole index is rebuilt from the map and rewritten on every call, one call at a time,
        // as both pool threads may finish a capture together. An IOException is logged rather
        // than thrown, so callers cannot tell that a write failed.
        try {
            CompoundTag index = new CompoundTag();
            ListTag list = new ListTag();
            for (VoxelSnapshot s : snapshots.values()) {
                list.add(s.toNBT());
            }
            index.m_128365_("snapshots", list);
            NbtIo.m_128955_(index, snapshotDir.resolve(INDEX_FILE).toFile());
        } catch (IOException e) {
            LOGGER.error("Failed to save index", e);
        }
    }

    /**
     * Entries are merged into the existing map; a missing file or a null read leaves the map
     * unchanged.
     */
    public void loadIndex() {
        File file = snapshotDir.resolve(INDEX_FILE).toFile();
        if (!file.exists())
            return;

        try {
            CompoundTag index = NbtIo.m_128953_(file);
            if (index == null)
                return;

            // 10 = compound tag type
            ListTag list = index.m_128437_("snapshots", 10);
            for (int i = 0; i < list.size(); i++) {
                VoxelSnapshot snap = VoxelSnapshot.fromNBT(list.m_128728_(i));
                // The disk path is rebuilt from the id rather than taken from stored data, and
                // entries whose .vxs file no longer exists are silently skipped.
                Path path = snapshotDir.resolve(snap.getId().toString() + ".vxs");
                if (Files.exists(path)) {
                    snap.setDiskPath(path);
                    snapshots.put(snap.getId(), snap);
                }
            }
            // The logged count is the whole map size, including any entries that were present
            // before loading.
            LOGGER.info("Loaded {} snapshots", snapshots.size());
        } catch (IOException e) {
            LOGGER.error("Failed to load index", e);
        }
    }

    public void shutdown() {
        ioExecutor.shutdown();
        try {
            // Pending captures get up to 30 seconds to finish; saveIndex runs afterwards so that
            // snapshots they register are included.
            if (!ioExecutor.awaitTermination(30, TimeUnit.SECONDS)) {
                ioExecutor.shutdownNow();
            }
        } catch (InterruptedException e) {
            ioExecutor.shutdownNow();
        }
        saveIndex();
    }

    // === Helper classes ===

    private static class RestoreTask {
        /**
         * Holds only what onServerTick needs; restore progress is kept inside the snapshot, since
         * restoreTick receives nothing else.
         */
        final VoxelSnapshot snapshot;
        final ServerLevel level;
        final RestoreCallback callback;

        RestoreTask(VoxelSnapshot snapshot, ServerLevel level, RestoreCallback callback) {
            this.snapshot = snapshot;
            this.level = level;
            this.callback = callback;
        }
    }

    /**
     * onComplete runs on the server thread, between ticks (small restores) or in a tick (tick
     * restores); onError receives an exception message, which can be null.
     */
    public interface RestoreCallback {
        void onComplete(int blocksRestored);

        void onError(String message);
    }
}
