/*
 * Drives the mod's chunk snapshot commands end to end, against a server started fresh on a
 * temporary world before each test and stopped after it. Results are read from the chat messages
 * that a permission-4 source collects. Jobs types commands and waits for the reply text, ticking
 * the server and running its queued tasks between checks so asynchronous capture and restore can
 * finish. Rules calls VoxelSection and SnapshotManager directly to check the run-length encoding,
 * batched restore, file header and error paths. Each run clears the shared messages list first, so
 * checks by index see only the latest command's output.
 */
package com.norvenex.chunkback;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.norvenex.chunkback.data.SnapshotManager;
import com.norvenex.chunkback.data.VoxelSection;
import com.norvenex.chunkback.data.VoxelSnapshot;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Runs the mod as the host joins it: loaded once, a server on a temporary world, commands typed by Dev. */
class ChunkBackTest {
    /**
     * JUnit gives each test a new empty directory, so saved snapshots do not carry from one test
     * to the next; the restart tests reuse it within one test by calling start again.
     */
    @TempDir
    Path world;
    MinecraftServer server;
    CommandSourceStack dev;
    /**
     * Copy-on-write, so await can iterate the list while replies are being added to it.
     */
    final List<String> messages = new CopyOnWriteArrayList<>();

    @BeforeEach
    void start() {
        server = MinecraftServer.start(world);
        // Level 4 passes the mod's permission check; sourcesBelowLevelTwoCannotRunIt builds a
        // level-1 source instead.
        dev = source(4);
    }

    @AfterEach
    void stop() {
        server.stop();
    }

    CommandSourceStack source(int permissionLevel) {
        // Standing at 8,1,8 puts the player in chunk 0,0, which the radius saves are counted
        // around: radius 1 gives 3 × 3 = 9 chunks.
        ServerPlayer player = new ServerPlayer("Dev", server.overworld(), new BlockPos(8, 1, 8));
        return new CommandSourceStack(player, player.m_284548_(), permissionLevel, messages::add);
    }

    /** Runs a line as Dev, then ticks until a message holding the text arrives, and returns that message. */
    String run(String line, String expected) throws InterruptedException {
        // Cleared first so a reply to an earlier command cannot satisfy the wait.
        messages.clear();
        server.runCommand(dev, line);
        return await(expected);
    }

    /** Runs a line as Dev, then waits 300 ms with no tick and no task run, so nothing left to the server thread is done yet. */
    void runBeforeTheServerTurns(String line) throws InterruptedException {
        messages.clear();
        server.runCommand(dev, line);
        Thread.sleep(300);
    }

    String await(String expected) throws InterruptedException {
        // At most 2000 rounds of one tick plus about 5 ms of queued tasks, roughly ten seconds of
        // task time, before the test fails.
        for (int tick = 0; tick < 2000; tick++) {
            // Checked before ticking, so a reply sent during runCommand itself is found with no
            // tick at all.
            for (String message : messages)
                if (message.contains(expected))
                    return message;
            server.tick();
            server.runTasksUntil(System.currentTimeMillis() + 5);
        }
        // fail throws, so this return only satisfies the String result type.
        return fail("No message holding '" + expected + "' in " + messages);
    }

    String stateAt(int x, int y, int z) {
        return server.overworld().m_8055_(new BlockPos(x, y, z)).toString();
    }

    Block blockAt(int x, int y, int z) {
        return server.overworld().m_8055_(new BlockPos(x, y, z)).m_60734_();
    }

    SnapshotManager manager() {
        return ChunkBackMod.getSnapshotManager();
    }

    @Nested
    class Jobs {
        @Test
        void saveWithRadiusOrDefaultWithinBounds() throws Exception {
            runBeforeTheServerTurns("/chunkback save near 1"); // so no block is read
            assertEquals(List.of("§eCapturing '§fnear§e' (§f9§e chunks)... This may take a few seconds."), messages);
            // 45 sections is 9 chunks × 5 sections each, and 184320 blocks is 45 × 4096, the 16 ×
            // 16 × 16 blocks of a section.
            await("Snapshot '§fnear§a' saved! Sections: §f45§a | Blocks: §f184320");
            // With no radius the save covers 81 = 9 × 9 chunks, and 405 sections = 81 × 5.
            run("/chunkback save home", "(§f81§e chunks)");
            await("Sections: §f405");
            // Both bounds are enforced by the integer argument type, whose error texts are matched
            // here.
            run("/chunkback save x 0", "must not be less than 1");
            run("/chunkback save x 51", "must not be more than 50");
        }

        @Test
        void saveAreaTakesCornersInEitherOrder() throws Exception {
            // 0..31 spans chunks 0 and 1 on both x and z, so 4 chunks; 20 sections is 4 × 5, the
            // same five per chunk as the radius saves, although y 0..10 lies in a single section.
            run("/chunkback savearea a 0 0 0 31 10 31", "Sections: §f20");
            run("/chunkback savearea b 31 10 31 0 0 0", "Sections: §f20");
            List<Set<VoxelSnapshot.ChunkPos>> chunks = manager().getAllSnapshots().stream().map(VoxelSnapshot::getChunks).toList();
            assertEquals(Set.of(new VoxelSnapshot.ChunkPos(0, 0), new VoxelSnapshot.ChunkPos(0, 1),
                    new VoxelSnapshot.ChunkPos(1, 0), new VoxelSnapshot.ChunkPos(1, 1)), chunks.get(0));
            assertEquals(chunks.get(0), chunks.get(1));
            // 0..1616 covers chunks 0 to 101, that is 102 per side and 102² = 10404 chunks, just
            // over the 101² = 10201 limit.
            run("/chunkback savearea huge 0 0 0 1616 0 1616", "Area too large! §f10404§c chunks, at most §f10201§c.");
        }

        @Test
        void restoreAtOnceRevertsChangedBlocksAndTheirStates() throws Exception {
            // The axis property is set so the restore can be shown to bring back a block state,
            // not only a block type.
            run("/setblock 8 1 8 oak_log[axis=x]", "Changed");
            run("/chunkback save near 1", "saved!");
            run("/setblock 8 0 8 glass", "Changed");
            run("/setblock 9 -3 8 glass", "Changed");
            // z -5 lies in chunk -1, inside the 3 by 3 area, and y -60 shows that sections far
            // below the player are captured too.
            run("/setblock 10 -60 -5 glass", "Changed");
            run("/setblock 8 1 8 oak_log", "Changed");
            runBeforeTheServerTurns("/chunkback restore near"); // so no block changes
            assertEquals(Blocks.GLASS, blockAt(8, 0, 8));
            // 4 = the three glass blocks plus the log whose axis changed.
            await("Restore complete! §f4§a blocks reverted.");
            assertEquals(List.of(Blocks.GRASS_BLOCK, Blocks.DIRT, Blocks.STONE),
                    List.of(blockAt(8, 0, 8), blockAt(9, -3, 8), blockAt(10, -60, -5)));
            assertEquals("oak_log[axis=x]", stateAt(8, 1, 8));
            // Only blocks that differ from the snapshot are counted, so a second restore of an
            // unchanged area reverts none.
            run("/chunkback restore near", "Restore complete! §f0§a blocks reverted.");
        }

        @Test
        void restoreOfALargeSnapshotRunsOverTicks() throws Exception {
            // Radius 2 gives 5 × 5 = 25 chunks, 125 sections, and 125 × 4096 = 512000 blocks.
            run("/chunkback save big 2", "Blocks: §f512000");
            run("/setblock 20 0 20 glass", "Changed");
            runBeforeTheServerTurns("/chunkback restore big"); // so nothing is restored
            // The tick-safe notice arrives before any block is set, since the glass is still in
            // place.
            assertEquals(List.of("§eRestoring '§fbig§e' (tick-safe mode, 512000 blocks)..."), messages);
            assertEquals(Blocks.GLASS, blockAt(20, 0, 20));
            await("Restore complete!");
            assertEquals(Blocks.GRASS_BLOCK, blockAt(20, 0, 20));
        }

        @Test
        void restoreOfAnUnknownNameIsRefused() throws Exception {
            run("/chunkback restore nosuch", "Snapshot '§fnosuch§c' not found!");
        }

        @Test
        void listShowsEachSnapshot() throws Exception {
            run("/chunkback list", "No snapshots saved.");
            run("/chunkback save near 1", "saved!");
            run("/chunkback list", "§enear§r | ");
            // The list shows the block count with digit grouping, unlike the save message.
            assertTrue(messages.get(1).endsWith(" | overworld | 45 sections | 184,320 blocks"), messages.get(1));
        }

        @Test
        void infoFindsTheNameIgnoringCase() throws Exception {
            run("/chunkback save near 1", "saved!");
            // Typed in upper case, yet the header below shows the stored name, near.
            run("/chunkback info NEAR", "Blocks: §f184,320");
            assertEquals(List.of("§6=== §fnear§6 ===", "§eDimension: §fminecraft:overworld", "§eChunks: §f9", "§eSections: §f45"),
                    List.of(messages.get(0), messages.get(2), messages.get(3), messages.get(4)));
            run("/chunkback info nope", "Snapshot not found!");
        }

        @Test
        void deleteRemovesTheEntryAndItsFile() throws Exception {
            run("/chunkback save near 1", "saved!");
            Path file = manager().getAllSnapshots().iterator().next().getDiskPath();
            assertTrue(Files.exists(file));
            run("/chunkback delete near", "Deleted");
            assertFalse(Files.exists(file));
            run("/chunkback list", "No snapshots saved.");
            run("/chunkback delete near", "Snapshot not found!");
        }

        @Test
        void restoreSuggestsSavedNames() throws Exception {
            run("/chunkback save near 1", "saved!");
            run("/chunkback save base 1", "saved!");
            // With nothing typed after restore, every saved name is offered.
            assertEquals(Set.of("near", "base"), Set.copyOf(server.suggest(dev, "/chunkback restore ")));
        }

        @Test
        void snapshotsOutlastARestart() throws Exception {
            run("/chunkback save near 1", "saved!");
            server.stop();
            // Restarting on the same world directory must reload the snapshot index from disk.
            start();
            run("/chunkback list", "§enear§r");
            run("/setblock 8 0 8 glass", "Changed");
            // Exactly one block differs, so exactly one is reverted after the reload.
            run("/chunkback restore near", "§f1§a blocks reverted.");
        }

        @Test
        void sourcesBelowLevelTwoCannotRunIt() throws Exception {
            server.runCommand(source(1), "/chunkback list");
            // A source failing the permission check does not see the command at all, so the line
            // fails as unknown rather than as denied.
            await("Unknown command");
            // A single message shows that nothing else ran.
            assertEquals(1, messages.size());
        }
    }

    @Nested
    class Rules {
        @Test
        void runLengthCodingGivesBackTheSameBlocks() throws Exception {
            ServerLevel level = server.overworld();
            level.m_7731_(new BlockPos(3, 0, 5), Blocks.GLASS.m_49966_(), 0);
            level.m_7731_(new BlockPos(4, 0, 5), Blocks.STONE.m_49966_(), 0);
            // Section index 4 holds y 0 to 15, as the checks on y 0 and y 15 below confirm.
            VoxelSection captured = VoxelSection.capture(0, 0, 0, level.m_6325_(0, 0).m_183278_(4));
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            captured.write(new DataOutputStream(bytes));
            VoxelSection read = VoxelSection.read(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));

            level.m_7731_(new BlockPos(3, 0, 5), Blocks.AIR.m_49966_(), 0);
            level.m_7731_(new BlockPos(0, 15, 0), Blocks.DIRT.m_49966_(), 0);
            // 2 = glass back at 3,0,5 and air back at 0,15,0; the stone at 4,0,5 and the grass
            // beside it were unchanged and are not counted.
            assertEquals(2, read.restoreTo(new VoxelSection.SectionLevelAccess(level, 0, 0, 0)));
            assertEquals(List.of(Blocks.GRASS_BLOCK, Blocks.GLASS, Blocks.STONE, Blocks.AIR, Blocks.AIR),
                    List.of(blockAt(2, 0, 5), blockAt(3, 0, 5), blockAt(4, 0, 5), blockAt(0, 1, 0), blockAt(0, 15, 0)));

            // A section filled with one block type is stored as a single run, so its size stays
            // small although it holds all 4096 blocks.
            VoxelSection uniform = VoxelSection.capture(0, -2, 0, level.m_6325_(0, 0).m_183278_(2));
            assertEquals(4096, uniform.getTotalBlocks());
            assertEquals(12 + 6, uniform.getCompressedSizeBytes());
        }

        @Test
        void restoreBatchStopsMidRunAndResumes() {
            ServerLevel level = server.overworld();
            // Captured before the glass is placed: a first run of 256 grass blocks on y 0, then
            // air.
            VoxelSection grassThenAir = VoxelSection.capture(0, 0, 0, level.m_6325_(0, 0).m_183278_(4));
            for (int y = 0; y < 2; y++)
                for (int z = 0; z < 16; z++)
                    for (int x = 0; x < 16; x++)
                        level.m_7731_(new BlockPos(x, y, z), Blocks.GLASS.m_49966_(), 0);
            VoxelSection.SectionLevelAccess access = new VoxelSection.SectionLevelAccess(level, 0, 0, 0);
            VoxelSection.BatchState state = new VoxelSection.BatchState();

            assertFalse(grassThenAir.restoreBatch(access, state, 100));
            // The 100 blocks stop inside the first run of 256, so runIndex stays 0 and runOffset
            // records where to resume.
            assertEquals(List.of(0, 100), List.of(state.runIndex, state.runOffset));
            // In x-then-z order, block index 100 is z 6, x 4 (6 × 16 + 4); index 99, at x 3, was
            // the last one restored.
            assertEquals(List.of(Blocks.GRASS_BLOCK, Blocks.GLASS), List.of(blockAt(3, 0, 6), blockAt(4, 0, 6)));
            // The second call resumes at the recorded offset, and 10000 covers the remaining 3996
            // blocks, so it reports the section as finished.
            assertTrue(grassThenAir.restoreBatch(access, state, 10_000));
            assertEquals(List.of(Blocks.GRASS_BLOCK, Blocks.AIR), List.of(blockAt(15, 0, 15), blockAt(0, 1, 0)));
        }

        @Test
        void snapshotFileHeaderHoldsTheSectionCount() throws Exception {
            run("/chunkback save near 1", "saved!");
            VoxelSnapshot snapshot = manager().getAllSnapshots().iterator().next();
            try (DataInputStream in = new DataInputStream(new FileInputStream(snapshot.getDiskPath().toFile()))) {
                // The first int is expected to be 2; the second is the section count, 45 for a
                // 9-chunk save.
                assertEquals(2, in.readInt());
                assertEquals(45, in.readInt());
            }
        }

        @Test
        void loadIndexSkipsEntriesWhoseFileIsGone() throws Exception {
            run("/chunkback save near 1", "saved!");
            run("/chunkback save gone 1", "saved!");
            for (VoxelSnapshot snapshot : manager().getAllSnapshots())
                if (snapshot.getName().equals("gone"))
                    Files.delete(snapshot.getDiskPath());
            server.stop();
            start();
            assertEquals(List.of("near"), manager().getAllSnapshots().stream().map(VoxelSnapshot::getName).toList());
        }

        @Test
        void createSnapshotInAnUnknownDimensionFailsItsFuture() {
            CompletableFuture<VoxelSnapshot> future = manager().createSnapshot("x", "minecraft:the_nether",
                    Set.of(new VoxelSnapshot.ChunkPos(0, 0)));
            // The failure arrives through the future, wrapped in ExecutionException, instead of
            // being thrown by createSnapshot itself.
            ExecutionException e = assertThrows(ExecutionException.class, future::get);
            assertInstanceOf(IllegalArgumentException.class, e.getCause());
        }

        @Test
        void startRestoreOfAnUnknownIdReachesOnError() {
            List<String> errors = new CopyOnWriteArrayList<>();
            manager().startRestore(UUID.randomUUID(), new SnapshotManager.RestoreCallback() {
                @Override public void onComplete(int blocksRestored) { fail("completed"); }
                @Override public void onError(String message) { errors.add(message); }
            });
            // Checked with no tick in between, so onError has already been called by the time
            // startRestore returns.
            assertEquals(List.of("Snapshot not found"), errors);
        }
    }
}
