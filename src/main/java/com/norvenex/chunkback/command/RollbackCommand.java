/*
 * Builds the /chunkback command tree and turns each subcommand into a call on the shared
 * SnapshotManager fetched from ChunkBackMod. Save commands collect chunk positions on the calling
 * thread and hand them to createSnapshot, whose future reports the outcome later. Restore hands a
 * callback to startRestore the same way, so these handlers return before the work finishes.
 * Restore, delete and info resolve a typed name to a snapshot through a case-insensitive scan,
 * then act on its id or fields. Three name arguments share one suggestion provider.
 */
package com.norvenex.chunkback.command;

import com.norvenex.chunkback.ChunkBackMod;
import com.norvenex.chunkback.data.SnapshotManager;
import com.norvenex.chunkback.data.VoxelSnapshot;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.suggestion.SuggestionProvider;

import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.coordinates.BlockPosArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/**
 * ChunkBack RLE voxel commands.
 *
 * Usage:
 * /chunkback save <n> [radius]       - Save current position +/- radius (default 4)
 * /chunkback savearea <n> <p1> <p2>  - Save area between two coordinates
 * /chunkback restore <n>             - Restore a voxel snapshot
 * /chunkback list                    - List snapshots with stats
 * /chunkback delete <n>              - Delete a snapshot
 * /chunkback info <n>                - Show snapshot details
 */
public class RollbackCommand {

    /**
     * getCreatedAt values are multiplied by 1000 before formatting because Date takes
     * milliseconds, so they are treated as seconds since the epoch.
     */
    private static final SimpleDateFormat DATE = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * The requires predicate on the root gates every subcommand below it. Under save, both the
     * radius node and the name node carry an executes, so the radius is optional: omitting it runs
     * saveRadius with 4, and a given radius must lie in 1 to 50. Names are single words without
     * spaces; only restore, delete and info attach suggestNames.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(
            Commands.m_82127_("chunkback")
                    .requires(src -> src.m_6761_(2))

                    // /chunkback save <n> [radius]
                    .then(Commands.m_82127_("save")
                            .then(Commands.m_82129_("name", StringArgumentType.word())
                                    .then(Commands.m_82129_("radius",
                                            IntegerArgumentType.integer(1, 50))
                                            .executes(ctx -> saveRadius(ctx,
                                                    StringArgumentType.getString(ctx, "name"),
                                                    IntegerArgumentType.getInteger(ctx, "radius"))))
                                    .executes(ctx -> saveRadius(ctx,
                                            StringArgumentType.getString(ctx, "name"), 4))))

                    // /chunkback savearea <n> <from> <to>
                    .then(Commands.m_82127_("savearea")
                            .then(Commands.m_82129_("name", StringArgumentType.word())
                                    .then(Commands.m_82129_("from", BlockPosArgument.m_118239_())
                                            .then(Commands.m_82129_("to", BlockPosArgument.m_118239_())
                                                    .executes(ctx -> saveArea(ctx,
                                                            StringArgumentType.getString(ctx, "name"),
                                                            BlockPosArgument.m_264582_(ctx, "from"),
                                                            BlockPosArgument.m_264582_(ctx, "to")))))))

                    // /chunkback restore <n>
                    .then(Commands.m_82127_("restore")
                            .then(Commands.m_82129_("name", StringArgumentType.word())
                                    .suggests(suggestNames())
                                    .executes(ctx -> restore(ctx,
                                            StringArgumentType.getString(ctx, "name")))))

                    // /chunkback list
                    .then(Commands.m_82127_("list")
                            .executes(RollbackCommand::list))

                    // /chunkback delete <n>
                    .then(Commands.m_82127_("delete")
                            .then(Commands.m_82129_("name", StringArgumentType.word())
                                    .suggests(suggestNames())
                                    .executes(ctx -> delete(ctx,
                                            StringArgumentType.getString(ctx, "name")))))

                    // /chunkback info <n>
                    .then(Commands.m_82127_("info")
                            .then(Commands.m_82129_("name", StringArgumentType.word())
                                    .suggests(suggestNames())
                                    .executes(ctx -> info(ctx,
                                            StringArgumentType.getString(ctx, "name"))))));
    }

    /**
     * Captures a square of chunks centred on the caller's chunk, 2 × radius + 1 on each side: the
     * default radius 4 gives 9 × 9 = 81 chunks, and the maximum 50 gives 101 × 101 = 10,201.
     */
    private static int saveRadius(CommandContext<CommandSourceStack> ctx, String name, int radius) {
        CommandSourceStack src = ctx.getSource();
        // Only exceptions thrown while building the set or starting the capture reach the catch
        // below and yield 0; failures inside the asynchronous capture surface later through
        // exceptionally.
        try {
            ServerPlayer player = src.m_81375_();
            ServerLevel level = player.m_284548_();
            int cx = player.m_146902_().f_45578_;
            int cz = player.m_146902_().f_45579_;

            Set<VoxelSnapshot.ChunkPos> chunks = new HashSet<>();
            for (int dx = -radius; dx <= radius; dx++)
                for (int dz = -radius; dz <= radius; dz++)
                    chunks.add(new VoxelSnapshot.ChunkPos(cx + dx, cz + dz));

            src.m_288197_(() -> Component.m_237113_(
                "§eCapturing '§f" + name + "§e' (§f" + chunks.size() + "§e chunks)... This may take a few seconds."
            ), false);

            // The success message is sent from thenAccept once the returned future completes with
            // the snapshot; exceptionally sends the failure text if the capture or that message
            // throws.
            SnapshotManager mgr = ChunkBackMod.getSnapshotManager();
            mgr.createSnapshot(name, level.m_46472_().m_135782_().toString(), chunks)
                    .thenAccept(snap -> src.m_288197_(() -> Component.m_237113_(
                        "§aSnapshot '§f" + name + "§a' saved! " +
                        "Sections: §f" + snap.getSectionCount() +
                        "§a | Blocks: §f" + snap.getTotalBlocks()
                    ), false))
                    .exceptionally(ex -> {
                        src.m_81352_(Component.m_237113_("§cFailed: " + ex.getMessage()));
                        return null;
                    });

            // Returning 1 means only that the capture was started, not that it finished.
            return 1;
        } catch (Exception e) {
            src.m_81352_(Component.m_237113_("§cError: " + e.getMessage()));
            return 0;
        }
    }

    /**
     * Covers every chunk touched by the rectangle between the two positions, whichever corner
     * comes first; heights are ignored, so only X and Z shape the area.
     */
    private static int saveArea(CommandContext<CommandSourceStack> ctx, String name, BlockPos from, BlockPos to) {
        CommandSourceStack src = ctx.getSource();
        ServerLevel level = src.m_81372_();

        // Shifting right by 4 floors a block coordinate to its chunk coordinate, negatives
        // included: 15 gives 0, 16 gives 1 and -1 gives -1. Corners at x 0 and 100, z 0 and 40
        // give chunks 0..6 by 0..2.
        int minCX = Math.min(from.m_123341_(), to.m_123341_()) >> 4;
        int maxCX = Math.max(from.m_123341_(), to.m_123341_()) >> 4;
        int minCZ = Math.min(from.m_123343_(), to.m_123343_()) >> 4;
        int maxCZ = Math.max(from.m_123343_(), to.m_123343_()) >> 4;

        // Capped like radius save, whose largest square (radius 50) is 101 × 101 chunks, since the
        // set below is built on the server thread.
        long area = (long) (maxCX - minCX + 1) * (maxCZ - minCZ + 1);
        // Casting the first factor makes the product long, so far-apart corners cannot overflow
        // into a small or negative count that slips past this check; the example above gives 7 × 3
        // = 21 chunks.
        if (area > 101 * 101) {
            src.m_81352_(Component.m_237113_("§cArea too large! §f" + area + "§c chunks, at most §f" + 101 * 101 + "§c."));
            return 0;
        }

        // Built only after the cap passes, so the set holds at most 10,201 entries, the same bound
        // as the largest radius save.
        Set<VoxelSnapshot.ChunkPos> chunks = new HashSet<>();
        for (int cx = minCX; cx <= maxCX; cx++)
            for (int cz = minCZ; cz <= maxCZ; cz++)
                chunks.add(new VoxelSnapshot.ChunkPos(cx, cz));

        src.m_288197_(() -> Component.m_237113_(
            "§eCapturing '§f" + name + "§e' (§f" + chunks.size() + "§e chunks)..."
        ), false);

        SnapshotManager mgr = ChunkBackMod.getSnapshotManager();
        mgr.createSnapshot(name, level.m_46472_().m_135782_().toString(), chunks)
                .thenAccept(snap -> src.m_288197_(() -> Component.m_237113_(
                    "§aSnapshot '§f" + name + "§a' saved! Sections: §f" + snap.getSectionCount() +
                    "§a | Blocks: §f" + snap.getTotalBlocks()
                ), false))
                .exceptionally(ex -> {
                    src.m_81352_(Component.m_237113_("§cFailed: " + ex.getMessage()));
                    return null;
                });
        return 1;
    }

    /**
     * Only the first snapshot whose name matches ignoring case is restored.
     */
    private static int restore(CommandContext<CommandSourceStack> ctx, String name) {
        CommandSourceStack src = ctx.getSource();
        SnapshotManager mgr = ChunkBackMod.getSnapshotManager();
        VoxelSnapshot target = findByName(mgr, name);
        if (target == null) {
            src.m_81352_(Component.m_237113_("§cSnapshot '§f" + name + "§c' not found!"));
            return 0;
        }

        // The 200,000-block threshold only picks message colour and wording; startRestore is
        // called the same way either way. A snapshot of 250,000 blocks prints in yellow with
        // "tick-safe mode, 250000 blocks", the count unformatted.
        boolean large = target.getTotalBlocks() >= 200_000;
        src.m_288197_(() -> Component.m_237113_(
            (large ? "§e" : "§a") + "Restoring '§f" + name +
            (large ? "§e' (tick-safe mode, " + target.getTotalBlocks() + " blocks)..." : "§a'...")
        ), false);

        // The callback is handed over with the id; its methods report the reverted count or the
        // error text to the same source when the manager invokes them, after this method has
        // returned 1.
        mgr.startRestore(target.getId(), new SnapshotManager.RestoreCallback() {
            @Override public void onComplete(int updated) {
                src.m_288197_(() -> Component.m_237113_(
                    "§aRestore complete! §f" + updated + "§a blocks reverted."
                ), false);
            }
            @Override public void onError(String msg) {
                src.m_81352_(Component.m_237113_("§cRestore failed: " + msg));
            }
        });
        return 1;
    }

    private static int list(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        SnapshotManager mgr = ChunkBackMod.getSnapshotManager();
        Collection<VoxelSnapshot> all = mgr.getAllSnapshots();
        // An empty store still returns 1, since listing nothing is not an error.
        if (all.isEmpty()) {
            src.m_288197_(() -> Component.m_237113_("§7No snapshots saved."), false);
            return 1;
        }
        src.m_288197_(() -> Component.m_237113_("§6=== Snapshots ==="), false);
        for (VoxelSnapshot s : all) {
            String date = DATE.format(new Date(s.getCreatedAt() * 1000L));
            // replace removes every occurrence of the prefix, so "minecraft:overworld" shows as
            // "overworld" while other namespaces stay intact.
            String dim  = s.getDimension().replace("minecraft:", "");
            // %,d groups thousands with the default locale's separator, e.g. 1234567 blocks as
            // 1,234,567 in an English locale.
            src.m_288197_(() -> Component.m_237113_(String.format(
                "§e%s§r | %s | %s | %d sections | %,d blocks",
                s.getName(), date, dim, s.getSectionCount(), s.getTotalBlocks()
            )), false);
        }
        return 1;
    }

    /**
     * The name is resolved first because deleteSnapshot takes an id; when names differ only by
     * case, the first match is the one removed.
     */
    private static int delete(CommandContext<CommandSourceStack> ctx, String name) {
        CommandSourceStack src = ctx.getSource();
        SnapshotManager mgr = ChunkBackMod.getSnapshotManager();
        VoxelSnapshot target = findByName(mgr, name);
        if (target == null) {
            src.m_81352_(Component.m_237113_("§cSnapshot not found!"));
            return 0;
        }
        mgr.deleteSnapshot(target.getId());
        // The confirmation echoes the typed name, not the stored one, so its case may differ.
        src.m_288197_(() -> Component.m_237113_("§aDeleted '§f" + name + "§a'."), false);
        return 1;
    }

    private static int info(CommandContext<CommandSourceStack> ctx, String name) {
        CommandSourceStack src = ctx.getSource();
        SnapshotManager mgr = ChunkBackMod.getSnapshotManager();
        VoxelSnapshot s = findByName(mgr, name);
        if (s == null) {
            src.m_81352_(Component.m_237113_("§cSnapshot not found!"));
            return 0;
        }
        String date = DATE.format(new Date(s.getCreatedAt() * 1000L));
        src.m_288197_(() -> Component.m_237113_("§6=== §f" + s.getName() + "§6 ==="), false);
        src.m_288197_(() -> Component.m_237113_("§eCreated: §f" + date), false);
        src.m_288197_(() -> Component.m_237113_("§eDimension: §f" + s.getDimension()), false);
        // Chunks counts stored chunk positions, while Sections and Blocks come from separate
        // totals on the snapshot.
        src.m_288197_(() -> Component.m_237113_("§eChunks: §f" + s.getChunks().size()), false);
        src.m_288197_(() -> Component.m_237113_("§eSections: §f" + s.getSectionCount()), false);
        src.m_288197_(() -> Component.m_237113_("§eBlocks: §f" + String.format("%,d", s.getTotalBlocks())), false);
        return 1;
    }

    /**
     * Linear scan returning the first name equal ignoring case, or null when none matches, which
     * each caller turns into an error and 0.
     */
    private static VoxelSnapshot findByName(SnapshotManager mgr, String name) {
        for (VoxelSnapshot s : mgr.getAllSnapshots())
            if (s.getName().equalsIgnoreCase(name)) return s;
        return null;
    }

    private static SuggestionProvider<CommandSourceStack> suggestNames() {
        return (ctx, builder) -> {
            SnapshotManager mgr = ChunkBackMod.getSnapshotManager();
            // The manager is null until the server has started, so suggestions are then empty
            // rather than failing.
            if (mgr != null) for (VoxelSnapshot s : mgr.getAllSnapshots())
                builder.suggest(s.getName());
            return builder.buildFuture();
        };
    }
}
