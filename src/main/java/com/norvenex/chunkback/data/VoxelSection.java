/*
 * Stores one 16×16×16 block section as run-length-encoded block state ids and writes those blocks
 * back into a level, either all at once or in resumable batches. capture walks the section in y,
 * z, x order and emits (id, length) runs. restoreTo and restoreBatch replay the same order, so a
 * linear index i maps back to y = i>>8, z = (i>>4)&15, x = i&15. Writes go through
 * ServerLevelAccess; SectionLevelAccess sets blocks without updates and later sends one section
 * packet per flush. write and read share a fixed binary layout.
 */
package com.norvenex.chunkback.data;

import it.unimi.dsi.fastutil.shorts.ShortOpenHashSet;
import it.unimi.dsi.fastutil.shorts.ShortSet;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.network.protocol.game.ClientboundSectionBlocksUpdatePacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;

/**
 * Represents a 16×16×16 block section with RLE compression.
 * This is the atomic unit of voxel storage — equivalent to a Minecraft chunk
 * section.
 *
 * Blocks are stored as block state IDs, so orientation and other properties are
 * kept; consecutive identical IDs are collapsed
 * into runs (Run-Length Encoding).
 */
public class VoxelSection {

    /**
     * Coordinates are in section units; restore shifts them left by 4 (multiplies by 16) to get
     * the world origin.
     */
    public final int chunkX, sectionY, chunkZ;
    /**
     * stateIds and runLengths are parallel arrays indexed by run, and only their first runCount
     * entries are used.
     */
    private final int[] stateIds; // RLE-compressed: value
    private final short[] runLengths; // RLE-compressed: length of each run
    private final int runCount;

    // 16 blocks per section edge
    private static final int SECTION_SIZE = 16;

    // Constructor used by capture() and read()
    public VoxelSection(int cx, int cy, int cz, int[] stateIds, short[] runLengths, int runCount) {
        this.chunkX = cx;
        this.sectionY = cy;
        this.chunkZ = cz;
        this.stateIds = stateIds;
        this.runLengths = runLengths;
        this.runCount = runCount;
    }

    /**
     * Capture the blocks from a LevelChunkSection and compress with RLE.
     * Iterates in YZX order (y outermost, x innermost).
     */
    public static VoxelSection capture(int chunkX, int sectionY, int chunkZ, LevelChunkSection lcs) {
        List<Integer> ids = new ArrayList<>();
        List<Short> lengths = new ArrayList<>();

        // Because the length starts at 0, nothing is emitted for the placeholder id; the first
        // block either starts a new run or extends this empty run to length 1.
        int currentId = -1;
        short currentLength = 0;

        for (int y = 0; y < SECTION_SIZE; y++) {
            for (int z = 0; z < SECTION_SIZE; z++) {
                for (int x = 0; x < SECTION_SIZE; x++) {
                    BlockState state = lcs.m_62982_(x, y, z);
                    int stateId = Block.m_49956_(state);

                    // A section holds 4096 blocks, so a run never reaches the Short.MAX_VALUE cap
                    // here; for example, a section of one block type becomes a single run of
                    // length 4096.
                    if (stateId == currentId && currentLength < Short.MAX_VALUE) {
                        currentLength++;
                    } else {
                        if (currentLength > 0) {
                            ids.add(currentId);
                            lengths.add(currentLength);
                        }
                        currentId = stateId;
                        currentLength = 1;
                    }
                }
            }
        }

        // The last open run is still pending when the loops end, so it is emitted here.
        if (currentLength > 0) {
            ids.add(currentId);
            lengths.add(currentLength);
        }

        // The boxed lists are unpacked into primitive arrays sized exactly to the run count.
        int[] idArray = new int[ids.size()];
        short[] lenArray = new short[lengths.size()];
        for (int i = 0; i < ids.size(); i++) {
            idArray[i] = ids.get(i);
            lenArray[i] = lengths.get(i);
        }

        return new VoxelSection(chunkX, sectionY, chunkZ, idArray, lenArray, ids.size());
    }

    /**
     * Decompress and restore this section through the given level access.
     * Returns the number of blocks changed.
     */
    public int restoreTo(ServerLevelAccess level) {
        int blocksChanged = 0;
        int index = 0;

        // For example, chunkX = -2 gives baseX = -32, because the shift multiplies by 16 and keeps
        // the sign.
        int baseX = chunkX << 4;
        int baseY = sectionY << 4;
        int baseZ = chunkZ << 4;

        for (int run = 0; run < runCount; run++) {
            int id = stateIds[run];
            BlockState state = Block.m_49803_(id);
            int len = runLengths[run];

            for (int i = 0; i < len; i++) {
                // For example, index 300 gives y = 300>>8 = 1, z = 18&15 = 2 and x = 300&15 = 12,
                // since 1·256 + 2·16 + 12 = 300.
                int localY = (index >> 8) & 15; // (index / 256) % 16
                int localZ = (index >> 4) & 15; // (index / 16) % 16
                int localX = index & 15; // index % 16

                BlockPos worldPos = new BlockPos(baseX + localX, baseY + localY, baseZ + localZ);
                BlockState current = level.getBlockState(worldPos);

                // Positions that already hold the target state are skipped and not counted, so the
                // result is the number of blocks actually changed.
                if (!current.equals(state)) {
                    level.setBlock(worldPos, state, 0x00);
                    blocksChanged++;
                }
                index++;
            }
        }

        return blocksChanged;
    }

    /**
     * Restore a batch of blocks from the current position, up to maxBlocks
     * changed blocks.
     * Returns true when the section is fully restored.
     */
    public boolean restoreBatch(ServerLevelAccess level, BatchState state, int maxBlocks) {
        // blocksProcessed counts only changed blocks, so one batch may scan far more than
        // maxBlocks positions; a section already matching the level is scanned in full by a single
        // call.
        int blocksProcessed = 0;
        int baseX = chunkX << 4;
        int baseY = sectionY << 4;
        int baseZ = chunkZ << 4;

        while (state.runIndex < runCount && blocksProcessed < maxBlocks) {
            int id = stateIds[state.runIndex];
            BlockState blockState = Block.m_49803_(id);
            int len = runLengths[state.runIndex];

            while (state.runOffset < len && blocksProcessed < maxBlocks) {
                // globalIndex is the linear index where the current run starts, so adding
                // runOffset recovers the same y, z, x order that capture used.
                int index = state.globalIndex + state.runOffset;
                int localY = (index >> 8) & 15;
                int localZ = (index >> 4) & 15;
                int localX = index & 15;

                BlockPos worldPos = new BlockPos(baseX + localX, baseY + localY, baseZ + localZ);
                BlockState current = level.getBlockState(worldPos);
                if (!current.equals(blockState)) {
                    level.setBlock(worldPos, blockState, 0x00);
                    blocksProcessed++;
                }
                state.runOffset++;
            }

            // A run is advanced only once it is used up; if the limit stops the batch mid-run,
            // runOffset keeps the resume point for the next call.
            if (state.runOffset >= len) {
                state.globalIndex += len;
                state.runOffset = 0;
                state.runIndex++;
            }
        }

        // Resuming correctly requires a fresh all-zero BatchState per section, passed unchanged to
        // every call for that section.
        return state.runIndex >= runCount;
    }

    /** Total number of blocks this section represents */
    public int getTotalBlocks() {
        // Sums the run lengths; a section built by capture always totals 4096.
        int total = 0;
        for (int i = 0; i < runCount; i++)
            total += runLengths[i];
        return total;
    }

    /** Estimated compressed size in bytes */
    public int getCompressedSizeBytes() {
        // 12-byte header + per-run(4+2)
        return 12 + runCount * 6;
    }

    // --- Serialization ---

    public void write(DataOutput out) throws IOException {
        // Layout: three ints for the coordinates, an int run count, then an int id followed by a
        // short length for each run; read consumes exactly this order.
        out.writeInt(chunkX);
        out.writeInt(sectionY);
        out.writeInt(chunkZ);
        out.writeInt(runCount);
        for (int i = 0; i < runCount; i++) {
            out.writeInt(stateIds[i]);
            out.writeShort(runLengths[i]);
        }
    }

    public static VoxelSection read(DataInput in) throws IOException {
        int cx = in.readInt();
        int cy = in.readInt();
        int cz = in.readInt();
        // The run count comes straight from the stream and sizes both arrays, so the input must
        // have been produced by write.
        int runs = in.readInt();
        int[] stateIds = new int[runs];
        short[] lens = new short[runs];
        for (int i = 0; i < runs; i++) {
            stateIds[i] = in.readInt();
            lens[i] = in.readShort();
        }
        return new VoxelSection(cx, cy, cz, stateIds, lens, runs);
    }

    /**
     * Interface to abstract level access for restore operations.
     * Implemented by SectionLevelAccess.
     */
    public interface ServerLevelAccess {
        BlockState getBlockState(BlockPos pos);

        void setBlock(BlockPos pos, BlockState state, int flags);
    }

    /**
     * Mutable state for batched/tick-based restoration.
     * Tracks current run index and offset within the run.
     */
    public static class BatchState {
        /**
         * runIndex is the current run, runOffset the position within it, and globalIndex the
         * linear index where that run starts.
         */
        public int runIndex = 0;
        public int runOffset = 0;
        public int globalIndex = 0;
    }

    /**
     * Batched level access that collects block changes and flushes them
     * as a single ClientboundSectionBlocksUpdatePacket per section.
     */
    public static class SectionLevelAccess implements ServerLevelAccess {
        private final ServerLevel level;
        private final int chunkX, sectionY, chunkZ;
        /**
         * Keyed by the short SectionPos.m_123218_ yields for a position, so repeated sets at one
         * position keep only the latest state; LinkedHashMap keeps the order of first insertion.
         */
        private final Map<Short, BlockState> changes = new LinkedHashMap<>();

        public SectionLevelAccess(ServerLevel level, int chunkX, int sectionY, int chunkZ) {
            this.level = level;
            this.chunkX = chunkX;
            this.sectionY = sectionY;
            this.chunkZ = chunkZ;
        }

        @Override
        public BlockState getBlockState(BlockPos pos) {
            return level.m_8055_(pos);
        }

        @Override
        public void setBlock(BlockPos pos, BlockState state, int flags) {
            // Set without update flags — no individual packet
            level.m_7731_(pos, state, 0);
            // Only the change is recorded here; players see it when flush sends the packet.
            changes.put(SectionPos.m_123218_(pos), state);
        }

        /** Send all accumulated changes as a single batched packet for this section */
        public void flush() {
            // With no recorded changes, no packet is built or sent.
            if (changes.isEmpty())
                return;

            SectionPos sectionCoords = SectionPos.m_123173_(chunkX, sectionY, chunkZ);
            ShortSet positions = new ShortOpenHashSet(changes.size());
            for (short pos : changes.keySet()) {
                positions.add(pos);
            }

            // The current chunk section supplies the block states for the packet
            LevelChunk chunk = level.m_6325_(chunkX, chunkZ);
            int sectionIndex = chunk.m_151564_(sectionY << 4);
            LevelChunkSection section = chunk.m_183278_(sectionIndex);

            ClientboundSectionBlocksUpdatePacket packet = new ClientboundSectionBlocksUpdatePacket(
                    sectionCoords, positions, section);

            // Send to nearby players
            int dist = level.m_7654_().m_6846_().m_11312_();
            for (ServerPlayer player : level.m_6907_()) {
                int dx = Math.abs(player.m_146902_().f_45578_ - chunkX);
                int dz = Math.abs(player.m_146902_().f_45579_ - chunkZ);
                if (dx <= dist && dz <= dist) {
                    player.f_8906_.m_9829_(packet);
                }
            }

            // Clearing lets the same access be reused; a second flush with no new changes sends
            // nothing.
            changes.clear();
        }
    }
}
