package com.norvenex.chunkback.data;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;

/**
 * Represents a complete voxel snapshot: a set of chunks captured as voxel data.
 * Bound to a specific dimension.
 */
public class VoxelSnapshot {
    private final UUID id;
    private final String name;          // Human-friendly name
    private final String dimension;
    private final long createdAt;       // epoch seconds
    private final Set<ChunkPos> chunks;
    private final int sectionCount;
    private final long totalBlocks;

    /** File path where this snapshot is stored on disk. Set via setDiskPath. */
    private transient Path diskPath;

    // ─── Streaming restore state (transient, not serialized) ───
    private transient DataInputStream restoreStream;
    private transient int restoredSections;
    private transient VoxelSection currentSection;
    private transient VoxelSection.BatchState currentBatch;
    private transient VoxelSection.SectionLevelAccess currentAccess;

    /** Max blocks to process per restore tick. Balances speed vs lag. */
    public static final int RESTORE_BLOCKS_PER_TICK = 16000;

    public VoxelSnapshot(String name, String dimension, Set<ChunkPos> chunks,
                         int sectionCount, long totalBlocks) {
        this.id = UUID.randomUUID();
        this.name = name;
        this.dimension = dimension;
        this.createdAt = Instant.now().getEpochSecond();
        // Copies the caller's set so later changes to it don't alter this snapshot. The
        // deserialization constructor keeps the set it is given.
        this.chunks = new HashSet<>(chunks);
        this.sectionCount = sectionCount;
        this.totalBlocks = totalBlocks;
    }

    /** Full constructor for deserialization. */
    private VoxelSnapshot(UUID id, String name, String dimension, long createdAt,
                          Set<ChunkPos> chunks, int sectionCount, long totalBlocks) {
        this.id = id;
        this.name = name;
        this.dimension = dimension;
        this.createdAt = createdAt;
        this.chunks = chunks;
        this.sectionCount = sectionCount;
        this.totalBlocks = totalBlocks;
    }

    /** Set the disk file path after writing. */
    public void setDiskPath(Path path) { this.diskPath = path; }
    public Path getDiskPath() { return diskPath; }

    // ─── Capture (streams to disk) ───

    /**
     * Capture a voxel snapshot by sampling all non-air sections in the given chunks.
     * Streams voxel data directly to disk to keep memory low.
     */
    public static VoxelSnapshot capture(String name, ServerLevel level,
                                         Set<ChunkPos> chunks, Path diskPath,
                                         UUID snapshotId) throws IOException {
        // For example, "abc.bin" is written first as "abc.bin.tmp" in the same directory, which
        // the atomic move requires.
        Path tmpFile = diskPath.resolveSibling(diskPath.getFileName() + ".tmp");
        AtomicInteger sectionCount = new AtomicInteger(0);
        AtomicLong totalBlocks = new AtomicLong(0);

        try (DataOutputStream dos = new DataOutputStream(
                new BufferedOutputStream(new FileOutputStream(tmpFile.toFile()), 256 * 1024))) {
            // Header — sectionCount placeholder, patched after all sections are written
            dos.writeInt(2); // version: 2 stores block state ids, 1 stored block ids
            dos.writeInt(0); // section count placeholder
            dos.writeLong(Instant.now().getEpochSecond());
            // The length written is the char count, and writeBytes emits one byte per char. The
            // readers skip exactly this many bytes, so the two stay in step.
            dos.writeInt(name.length());
            dos.writeBytes(name);
            dos.writeUTF(level.m_46472_().m_135782_().toString());

            dos.writeInt(chunks.size());
            for (ChunkPos cp : chunks) {
                dos.writeInt(cp.x);
                dos.writeInt(cp.z);
            }

            // Streaming container: capture each section directly to disk.
            for (ChunkPos cp : chunks) {
                LevelChunk lvlChunk = level.m_6325_(cp.x, cp.z);
                int minSectionY = lvlChunk.m_151560_();
                for (int sy = 0; sy < lvlChunk.m_151559_(); sy++) {
                    LevelChunkSection section = lvlChunk.m_183278_(sy);
                    // Sections this test skips are never written, so the file holds only as many
                    // sections as sectionCount counts, not minSectionY-relative slots.
                    if (section.m_188008_()) continue;

                    // Stores the absolute section Y. For example, with minSectionY -4 and index 2,
                    // the section is written as Y -2.
                    int absoluteSectionY = minSectionY + sy;
                    // The blocks are read on the server thread, which alone changes them; only the
                    // writing to disk stays on this thread.
                    VoxelSection vs = CompletableFuture.supplyAsync(() -> VoxelSection.capture(
                            cp.x, absoluteSectionY, cp.z, section), level.m_7654_()).join();
                    vs.write(dos);
                    sectionCount.incrementAndGet();
                    totalBlocks.addAndGet(vs.getTotalBlocks());
                }
            }

            // Must flush before the RandomAccessFile patch. Otherwise header bytes still buffered
            // would reach the file when the stream closes and overwrite the patched count with the
            // 0 placeholder.
            dos.flush();

            // Patch section count in header
            try (RandomAccessFile raf = new RandomAccessFile(tmpFile.toFile(), "rw")) {
                // Skips the 4-byte version int so the placeholder written second in the header is
                // overwritten in place. For example, 37 captured sections turn bytes 4 to 7 from 0
                // into 37.
                raf.seek(4); // skip version int
                raf.writeInt(sectionCount.get());
            }
        }

        // Atomic move
        Files.move(tmpFile, diskPath, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);

        // The metadata timestamp is taken after the file is written, so it can be later than the
        // one in the file header.
        VoxelSnapshot snapshot = new VoxelSnapshot(snapshotId, name,
                level.m_46472_().m_135782_().toString(),
                Instant.now().getEpochSecond(),
                chunks, sectionCount.get(), totalBlocks.get());
        snapshot.setDiskPath(diskPath);
        return snapshot;
    }

    // ─── Streaming Restore ───

    /**
     * Restore in bounded batches — never materializes the full snapshot in memory.
     * Call once per server tick until it returns true.
     *
     * Memory at any point: one VoxelSection's palette + BlockStates for current section.
     */
    public boolean restoreTick(ServerLevel level) {
        try {
            if (restoreStream == null) {
                restoreStream = new DataInputStream(
                        new BufferedInputStream(new FileInputStream(diskPath.toFile()), 256 * 1024));
                // Skip header — version(int) + sectionCount(int) + timestamp(long) + name + dim + chunkCount + chunks
                restoreStream.readInt(); // version
                restoreStream.readInt(); // sectionCount
                restoreStream.readLong(); // createdAt
                int nameLen = restoreStream.readInt();
                restoreStream.skipBytes(nameLen);
                restoreStream.readUTF(); // dimension
                int chunkCount = restoreStream.readInt();
                // Each chunk entry is two ints, 8 bytes. For example, 25 chunks skip 200 bytes.
                restoreStream.skipBytes(chunkCount * 8); // skip chunk coords
                restoredSections = 0;
            }

            int blocksThisTick = 0;

            // Several small sections can finish within one tick. The loop continues until the
            // block budget is used or the file is done.
            while (blocksThisTick < RESTORE_BLOCKS_PER_TICK) {
                // Flush + close previous section
                if (currentSection == null) {
                    // Flushes any access left from a previous section before reading the next one,
                    // so pending changes are pushed before the state moves on.
                    if (currentAccess != null) {
                        currentAccess.flush();
                        currentAccess = null;
                    }

                    // Read next section
                    if (restoredSections >= sectionCount) {
                        // Done — close stream
                        restoreStream.close();
                        restoreStream = null;
                        return true;
                    }
                    currentSection = VoxelSection.read(restoreStream);
                    currentBatch = new VoxelSection.BatchState();
                    restoredSections++;
                }

                // Create access only when actually processing blocks in this section
                if (currentAccess == null) {
                    currentAccess = new VoxelSection.SectionLevelAccess(level,
                            currentSection.chunkX, currentSection.sectionY, currentSection.chunkZ);
                }

                // Progress is measured as globalIndex plus runOffset, so the work done is the
                // difference before and after restoreBatch, not its return value.
                int blocksBefore = currentBatch.globalIndex + currentBatch.runOffset;
                // Passes only the budget left this tick. For example, if 4096 blocks were already
                // spent, this section may use at most 11904.
                boolean sectionDone = currentSection.restoreBatch(currentAccess, currentBatch,
                        RESTORE_BLOCKS_PER_TICK - blocksThisTick);
                int blocksDone = (currentBatch.globalIndex + currentBatch.runOffset) - blocksBefore;
                blocksThisTick += blocksDone;

                // Returning keeps currentSection, currentBatch and currentAccess, so the next tick
                // resumes mid-section instead of re-reading it.
                if (!sectionDone) {
                    // Per-tick budget exhausted mid-section — yield, keep everything
                    return false;
                }

                // Section complete — flush once and release
                currentAccess.flush();
                currentAccess = null;
                currentSection = null;
                currentBatch = null;
            }

        } catch (IOException e) {
            // Pushes changes already applied to the current section, then closes the stream and
            // drops the partial state, so a later restore starts from the file's beginning, before
            // the error is rethrown unchecked.
            if (currentAccess != null) { currentAccess.flush(); currentAccess = null; }
            try { if (restoreStream != null) restoreStream.close(); } catch (IOException ignored) { }
            restoreStream = null; currentSection = null; currentBatch = null;
            throw new RuntimeException("Restore failed reading snapshot file", e);
        }
        return false;
    }

    /**
     * Immediate (synchronous) restore — processes all blocks in a single pass.
     * Streams from disk but processes each section completely in-memory before moving on.
     * Memory: one VoxelSection max at a time.
     */
    public int restoreImmediate(ServerLevel level) {
        int changed = 0;
        try (DataInputStream dis = new DataInputStream(
                new BufferedInputStream(new FileInputStream(diskPath.toFile()), 256 * 1024))) {
            dis.readInt(); // version
            int secCount = dis.readInt();
            dis.readLong(); // timestamp
            int nameLen = dis.readInt();
            dis.skipBytes(nameLen);
            dis.readUTF(); // dimension
            int chunkCount = dis.readInt();
            // Same header layout as restoreTick. Both skip fields that capture writes, so the
            // header order must stay identical in all three places.
            dis.skipBytes(chunkCount * 8);

            // Unlike restoreTick, this takes the section count from the file header and restores
            // everything with no per-tick budget.
            for (int i = 0; i < secCount; i++) {
                VoxelSection section = VoxelSection.read(dis);
                VoxelSection.SectionLevelAccess access = new VoxelSection.SectionLevelAccess(
                        level, section.chunkX, section.sectionY, section.chunkZ);
                // The returned total adds up what restoreTo reports for each section.
                changed += section.restoreTo(access);
                access.flush();
                // section + access eligible for GC at end of each iteration
            }
        } catch (IOException e) {
            throw new RuntimeException("Immediate restore failed", e);
        }
        return changed;
    }

    // ─── Delete disk file ───

    public void delete() throws IOException {
        if (diskPath != null && Files.exists(diskPath)) {
            Files.delete(diskPath);
        }
    }

    // ─── Getters ───

    public UUID getId() { return id; }
    public String getName() { return name; }
    public String getDimension() { return dimension; }
    public long getCreatedAt() { return createdAt; }
    /**
     * Callers get a read-only view. Changes to the set it wraps are still visible through it.
     */
    public Set<ChunkPos> getChunks() { return Collections.unmodifiableSet(chunks); }
    public int getSectionCount() { return sectionCount; }
    public long getTotalBlocks() { return totalBlocks; }

    // ─── NBT Serialization (metadata only — voxel data is on disk) ───

    public CompoundTag toNBT() {
        CompoundTag tag = new CompoundTag();
        tag.m_128362_("id", id);
        tag.m_128359_("name", name);
        tag.m_128359_("dimension", dimension);
        tag.m_128356_("createdAt", createdAt);
        tag.m_128405_("sections", sectionCount);
        tag.m_128356_("blocks", totalBlocks);

        ListTag chunksTag = new ListTag();
        for (ChunkPos cp : chunks) {
            CompoundTag c = new CompoundTag();
            c.m_128405_("x", cp.x);
            c.m_128405_("z", cp.z);
            chunksTag.add(c);
        }
        tag.m_128365_("chunks", chunksTag);
        return tag;
    }

    public static VoxelSnapshot fromNBT(CompoundTag tag) {
        UUID id = tag.m_128342_("id");
        String name = tag.m_128461_("name");
        String dimension = tag.m_128461_("dimension");
        long createdAt = tag.m_128454_("createdAt");
        int sections = tag.m_128451_("sections");
        long blocks = tag.m_128454_("blocks");

        Set<ChunkPos> chunks = new HashSet<>();
        // 10 is the NBT compound tag type, so only compound entries of "chunks" are read.
        ListTag list = tag.m_128437_("chunks", 10);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag c = list.m_128728_(i);
            chunks.add(new ChunkPos(c.m_128451_("x"), c.m_128451_("z")));
        }

        return new VoxelSnapshot(id, name, dimension, createdAt, chunks, sections, blocks);
    }

    // ─── Chunk position (lightweight) ───

    public static class ChunkPos {
        public final int x, z;
        public ChunkPos(int x, int z) { this.x = x; this.z = z; }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof ChunkPos)) return false;
            ChunkPos p = (ChunkPos) o;
            return x == p.x && z == p.z;
        }

        @Override
        public int hashCode() { return 31 * x + z; }

        @Override
        public String toString() { return x + "," + z; }
    }
}
