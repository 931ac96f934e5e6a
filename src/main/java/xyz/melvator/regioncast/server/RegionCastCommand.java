/*
 * Registers the /rc command tree for in-game control of region syncing, gated by a permission
 * level taken from the service config. Each executor first fetches the UpdateService through
 * RegionCast.service(); when it is absent, the sender is told and the command returns 0, while
 * success returns 1. Commands that change or rescan the queue then call RegionCast.sendState so a
 * map open on the player's screen stays current. run and restore refuse during a running
 * countdown, check with the service, announce, and finally hand off to RegionCast.beginUpdate or
 * beginRestore.
 */
package xyz.melvator.regioncast.server;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.io.IOException;
import java.util.List;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.minecraft.class_124;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2561;
import net.minecraft.class_3222;

import xyz.melvator.regioncast.RegionCast;
import xyz.melvator.regioncast.model.ChunkKey;
import xyz.melvator.regioncast.model.Dim;
import xyz.melvator.regioncast.model.RegionKey;
import xyz.melvator.regioncast.model.RegionStatus;
import xyz.melvator.regioncast.net.RegionStatePayload;
import xyz.melvator.regioncast.sync.BackupStore;

/** Status, scan and (re-)run the update from inside the game. */
public final class RegionCastCommand {

    private RegionCastCommand() {}

    /**
     * Registration goes through Fabric's CommandRegistrationCallback, so the tree is added each
     * time that event fires. The requires lambda calls permissionLevel() on every check rather
     * than once. The restore number is 1-based with a minimum of 1, and a bare restore means 1.
     * add takes a dimension limited to -1..1 and two unbounded integers.
     */
    public static void register() {
        CommandRegistrationCallback.EVENT.register((dispatcher, registry, environment) ->
                dispatcher.register(class_2170.method_9247("rc")
                        .requires(source -> source.method_9259(permissionLevel()))
                        // Bare /rc opens the map on a capable client, prints status otherwise.
                        .executes(RegionCastCommand::rootCommand)
                        .then(class_2170.method_9247("status")
                                .executes(RegionCastCommand::status))
                        .then(class_2170.method_9247("map")
                                .executes(RegionCastCommand::map))
                        .then(class_2170.method_9247("here")
                                .executes(RegionCastCommand::here)
                                .then(class_2170.method_9247("chunk")
                                        .executes(RegionCastCommand::hereChunk)))
                        .then(class_2170.method_9247("scan")
                                .executes(RegionCastCommand::scan))
                        .then(class_2170.method_9247("list")
                                .executes(RegionCastCommand::list))
                        .then(class_2170.method_9247("clear")
                                .executes(RegionCastCommand::clear))
                        .then(class_2170.method_9247("run")
                                .executes(RegionCastCommand::run))
                        .then(class_2170.method_9247("backups")
                                .executes(RegionCastCommand::backups))
                        .then(class_2170.method_9247("restore")
                                .executes(context -> restore(context, 1))
                                .then(class_2170.method_9244("which", IntegerArgumentType.integer(1))
                                        .executes(context -> restore(context,
                                                IntegerArgumentType.getInteger(context, "which")))))
                        .then(class_2170.method_9247("add")
                                .then(class_2170.method_9244("dimension",
                                                IntegerArgumentType.integer(-1, 1))
                                        .then(class_2170.method_9244("x",
                                                        IntegerArgumentType.integer())
                                                .then(class_2170.method_9244("z",
                                                                IntegerArgumentType.integer())
                                                        .executes(RegionCastCommand::addExplicit)))))));
    }

    /**
     * Falls back to 3 while RegionCast.service() is null; after that the configured level applies.
     */
    private static int permissionLevel() {
        UpdateService service = RegionCast.service();
        return service == null ? 3 : service.config().permissionLevel();
    }

    /**
     * Sends the setup error to the sender itself and still returns the null, so every caller must
     * check for null and return 0.
     */
    private static UpdateService service(class_2168 source) {
        UpdateService service = RegionCast.service();
        if (service == null) {
            source.method_9213(class_2561.method_43470("RegionCast is not set up on this server"));
        }
        return service;
    }

    /**
     * The && chain short-circuits: the map is attempted only with a service present and a player
     * as the source entity, and only a true from sendOpenMap ends here. A console sender, or a
     * player whose client cannot open the map, falls through to status, which reports a missing
     * service by itself.
     */
    private static int rootCommand(CommandContext<class_2168> ctx) {
        class_2168 source = ctx.getSource();
        if (RegionCast.service() != null
                && source.method_9228() instanceof class_3222 player
                && RegionCast.sendOpenMap(player)) {
            return 1;
        }
        return status(ctx);
    }

    private static int status(CommandContext<class_2168> ctx) {
        class_2168 source = ctx.getSource();
        UpdateService service = service(source);
        if (service == null) return 0;

        // Tallies the three counted statuses; any other status is ignored by the default branch.
        int stale = 0, never = 0, gone = 0;
        for (RegionStatePayload.Entry entry : service.entries()) {
            switch (entry.status()) {
                case STALE -> stale++;
                case NEVER_SYNCED -> never++;
                case GONE -> gone++;
                default -> {}
            }
        }
        // Fetched once so the header flag and the detail line agree; null means the source world
        // is usable.
        String sourceProblem = service.sourceProblem();
        source.method_9226(() -> class_2561.method_43470("RegionCast").method_27692(class_124.field_1075), false);
        source.method_9226(() -> class_2561.method_43470("  source: " + service.sourceWorld()
                + (sourceProblem == null ? "" : "  (UNUSABLE)")), false);
        if (sourceProblem != null) {
            source.method_9226(() -> class_2561.method_43470("  " + sourceProblem)
                    .method_27692(class_124.field_1061), false);
        }
        // The counters change inside the loop, so they are copied into effectively final locals
        // that the feedback lambdas may capture.
        int finalStale = stale;
        int finalNever = never;
        int finalGone = gone;
        source.method_9226(() -> class_2561.method_43470("  out of date: " + finalStale
                + "   never copied: " + finalNever + "   gone from source: " + finalGone), false);
        source.method_9226(() -> class_2561.method_43470("  queued: "
                + service.queued().size() + " region(s), "
                + service.queuedChunks().size() + " chunk(s)"), false);
        // latest() may be null when no snapshot exists, so the newest part is dropped; with
        // backups disabled the whole line reads off.
        BackupStore.Snapshot newest = service.backups().latest();
        source.method_9226(() -> class_2561.method_43470("  backups: " + (service.backups().enabled()
                ? service.snapshots().size() + " of " + service.backups().keep() + " kept"
                + (newest == null ? "" : ", newest " + newest.when())
                + "   /rc backups" : "off")), false);
        // An empty report means nothing to show, so the line is skipped.
        if (!service.lastReport().isEmpty()) {
            source.method_9226(() -> class_2561.method_43470("  last update: " + service.lastReport()), false);
        }
        return 1;
    }

    /** Opens the map GUI, or explains why it cannot. */
    private static int map(CommandContext<class_2168> ctx)
            throws CommandSyntaxException {
        class_2168 source = ctx.getSource();
        UpdateService service = service(source);
        if (service == null) return 0;
        class_3222 player = source.method_9207();
        // Unlike the bare /rc, a refusal here is reported as an error instead of falling back to
        // status.
        if (!RegionCast.sendOpenMap(player)) {
            source.method_9213(class_2561.method_43470("You need the RegionCast client mod, and one as "
                    + "new as the server's, to open the map. Everything else works with /rc"));
            return 0;
        }
        return 1;
    }

    /** Queues the region the player is standing in. */
    private static int here(CommandContext<class_2168> ctx)
            throws CommandSyntaxException {
        class_2168 source = ctx.getSource();
        UpdateService service = service(source);
        if (service == null) return 0;

        class_3222 player = source.method_9207();
        // Takes the dimension's registry id string from the player's world. Dim.byId returns null
        // for any id it does not handle, and that case is refused before any key is built.
        String id = player.method_37908().method_27983().method_29177().toString();
        Dim dim = Dim.byId(id);
        if (dim == null) {
            source.method_9213(class_2561.method_43470("RegionCast only handles the three vanilla dimensions, not " + id));
            return 0;
        }
        // ofBlock derives the containing region from the player's position, so the whole region is
        // queued rather than a single chunk.
        RegionKey region = RegionKey.ofBlock(dim, player.method_31477(), player.method_31479());
        service.add(List.of(region));
        source.method_9226(() -> class_2561.method_43470("Queued " + region)
                .method_27692(class_124.field_1060), false);
        RegionCast.sendState(player);   // keep a map open on the player's screen in step
        return 1;
    }

    /** Queue only the chunk the player stands in, not the whole .mca around it. */
    private static int hereChunk(CommandContext<class_2168> ctx)
            throws CommandSyntaxException {
        class_2168 source = ctx.getSource();
        UpdateService service = service(source);
        if (service == null) return 0;

        class_3222 player = source.method_9207();
        String id = player.method_37908().method_27983().method_29177().toString();
        Dim dim = Dim.byId(id);
        if (dim == null) {
            source.method_9213(class_2561.method_43470("RegionCast only handles the three vanilla dimensions, not " + id));
            return 0;
        }
        // Same dimension check as here, but ChunkKey.ofBlock keeps just the one chunk, and
        // addChunks puts it on the separate chunk queue that list and run count apart from
        // regions.
        ChunkKey chunk = ChunkKey.ofBlock(dim, player.method_31477(), player.method_31479());
        service.addChunks(List.of(chunk));
        source.method_9226(() -> class_2561.method_43470("Queued " + chunk)
                .method_27692(class_124.field_1060), false);
        RegionCast.sendState(player);
        return 1;
    }

    private static int addExplicit(CommandContext<class_2168> ctx) {
        class_2168 source = ctx.getSource();
        UpdateService service = service(source);
        if (service == null) return 0;
        // The argument type already limits dimension to -1..1 before Dim.byIndex sees it.
        Dim dim = Dim.byIndex(IntegerArgumentType.getInteger(ctx, "dimension"));
        // x and z are used as region coordinates as given, with no block conversion, so /rc add 0
        // 2 -1 queues region 2,-1. No player is needed, so this works from the console, and unlike
        // here no state is sent afterwards.
        RegionKey region = new RegionKey(dim,
                IntegerArgumentType.getInteger(ctx, "x"),
                IntegerArgumentType.getInteger(ctx, "z"));
        service.add(List.of(region));
        source.method_9226(() -> class_2561.method_43470("Queued " + region)
                .method_27692(class_124.field_1060), false);
        return 1;
    }

    private static int scan(CommandContext<class_2168> ctx) {
        class_2168 source = ctx.getSource();
        UpdateService service = service(source);
        if (service == null) return 0;
        try {
            // refresh rescans the source and returns the new entries; only those marked STALE are
            // counted in the message.
            List<RegionStatePayload.Entry> entries = service.refresh();
            long stale = entries.stream()
                    .filter(e -> e.status() == RegionStatus.STALE).count();
            source.method_9226(() -> class_2561.method_43470(
                    "Scanned the source: " + stale + " region(s) changed since the last copy")
                    .method_27692(class_124.field_1075), false);
        } catch (IOException e) {
            // On an IOException the sender sees the message and the command returns 0 without
            // sending state, so an open map keeps its earlier data.
            source.method_9213(class_2561.method_43470("Scan failed: " + e.getMessage()));
            return 0;
        }
        // An open map should show the fresh data
        if (source.method_9228() instanceof class_3222 player) {
            RegionCast.sendState(player);
        }
        return 1;
    }

    private static int list(CommandContext<class_2168> ctx) {
        class_2168 source = ctx.getSource();
        UpdateService service = service(source);
        if (service == null) return 0;
        List<RegionKey> queued = service.queued();
        List<ChunkKey> chunks = service.queuedChunks();
        // The short message appears only when both queues are empty; otherwise each non-empty
        // queue gets its own heading and lines.
        if (queued.isEmpty() && chunks.isEmpty()) {
            source.method_9226(() -> class_2561.method_43470("The queue is empty"), false);
            return 1;
        }
        if (!queued.isEmpty()) {
            source.method_9226(() -> class_2561.method_43470(queued.size() + " region(s) queued:")
                    .method_27692(class_124.field_1075), false);
            for (RegionKey region : queued) {
                source.method_9226(() -> class_2561.method_43470("  " + region), false);
            }
        }
        if (!chunks.isEmpty()) {
            source.method_9226(() -> class_2561.method_43470(chunks.size() + " chunk(s) queued:")
                    .method_27692(class_124.field_1075), false);
            for (ChunkKey chunk : chunks) {
                // Each chunk also names the region file that holds it, through
                // chunk.region().fileName().
                source.method_9226(() -> class_2561.method_43470("  " + chunk
                        + "  in " + chunk.region().fileName()), false);
            }
        }
        return 1;
    }

    private static int clear(CommandContext<class_2168> ctx) {
        class_2168 source = ctx.getSource();
        UpdateService service = service(source);
        if (service == null) return 0;
        service.clear();
        source.method_9226(() -> class_2561.method_43470("Queue emptied"), false);
        // Only a player source is sent the emptied state; a console clear just prints.
        if (source.method_9228() instanceof class_3222 player) {
            RegionCast.sendState(player);
        }
        return 1;
    }

    private static int backups(CommandContext<class_2168> ctx) {
        class_2168 source = ctx.getSource();
        UpdateService service = service(source);
        if (service == null) return 0;

        List<BackupStore.Snapshot> snapshots = service.snapshots();
        if (snapshots.isEmpty()) {
            // With no snapshots, the wording depends on whether backups are enabled.
            source.method_9226(() -> class_2561.method_43470(service.backups().enabled()
                    ? "No backups yet. One is taken every time an update runs."
                    : "Backups are off (backup_keep=0 in regioncast.properties)"), false);
            return 1;
        }
        source.method_9226(() -> class_2561.method_43470(
                snapshots.size() + " backup(s), newest first:").method_27692(class_124.field_1075), false);
        for (int i = 0; i < snapshots.size(); i++) {
            BackupStore.Snapshot snapshot = snapshots.get(i);
            // The index is 1-based, so the number printed next to each entry is exactly the
            // argument restore expects.
            int index = i + 1;
            source.method_9226(() -> class_2561.method_43470("  " + index + ". " + snapshot.when() + "  ")
                    .method_10852(class_2561.method_43470(snapshot.regions() + " region(s), "
                            + snapshot.sizeText()).method_27692(class_124.field_1080))
                    .method_10852(class_2561.method_43470("  /rc restore " + index)
                            .method_27692(class_124.field_1063)), false);
        }
        return 1;
    }

    private static int restore(CommandContext<class_2168> ctx, int which) {
        class_2168 source = ctx.getSource();
        UpdateService service = service(source);
        if (service == null) return 0;
        // Refused while RegionCast reports a countdown in progress, so nothing new is armed while
        // the server is already going down.
        if (RegionCast.isCountingDown()) {
            source.method_9213(class_2561.method_43470("The server is already on its way down"));
            return 0;
        }
        List<BackupStore.Snapshot> snapshots = service.snapshots();
        // which starts at 1 and is compared to the size, so with three snapshots 4 is refused and
        // 3 maps to index 2 below.
        if (which > snapshots.size()) {
            source.method_9213(class_2561.method_43470(snapshots.isEmpty()
                    ? "There are no backups to restore"
                    : "There are only " + snapshots.size() + " backup(s), see /rc backups"));
            return 0;
        }
        BackupStore.Snapshot snapshot = snapshots.get(which - 1);
        // armRestore runs before anything is announced or started; a non-null return is the reason
        // it refused, and the command stops there.
        String problem = service.armRestore(snapshot.id());
        if (problem != null) {
            source.method_9213(class_2561.method_43470("Cannot restore: " + problem));
            return 0;
        }
        // This announcement passes true as the second argument, as run does, unlike the other
        // feedback lines here.
        source.method_9226(() -> class_2561.method_43470("Restoring " + snapshot.regions()
                + " region(s) from " + snapshot.when() + ", the server will restart")
                .method_27692(class_124.field_1065), true);
        // Started only after armRestore accepted the snapshot id, which is passed again here.
        RegionCast.beginRestore(source.method_9211(), snapshot.id());
        return 1;
    }

    private static int run(CommandContext<class_2168> ctx) {
        class_2168 source = ctx.getSource();
        UpdateService service = service(source);
        if (service == null) return 0;
        if (RegionCast.isCountingDown()) {
            source.method_9213(class_2561.method_43470("An update is already on its way"));
            return 0;
        }
        // null means ready; otherwise the reason is shown and nothing starts.
        String problem = service.whyNotReady();
        if (problem != null) {
            source.method_9213(class_2561.method_43470("Cannot update: " + problem));
            return 0;
        }
        // Counts are read before beginUpdate, so the message reflects the queue as it stood when
        // run was issued.
        int regions = service.queued().size();
        int chunks = service.queuedChunks().size();
        source.method_9226(() -> class_2561.method_43470("Updating " + regions + " region(s)"
                + (chunks > 0 ? " and " + chunks + " chunk(s)" : "")
                + ", the server will restart").method_27692(class_124.field_1065), true);
        RegionCast.beginUpdate(source.method_9211());
        return 1;
    }
}
