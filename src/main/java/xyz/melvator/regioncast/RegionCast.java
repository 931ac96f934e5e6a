/*
 * Wires the mod into the server lifecycle and network. On start it loads the config and builds a
 * shared UpdateService; on stop it calls runPending whenever hasPendingWork is true; on each tick
 * it advances a restart countdown. Client command payloads are queued onto the server, checked for
 * setup, permission and current state, applied to the service, and answered with a fresh state
 * payload. Starting an update or a restore only prepares the service and starts the countdown, and
 * the countdown's end calls method_3747(false).
 */
package xyz.melvator.regioncast;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_124;
import net.minecraft.class_2561;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import xyz.melvator.regioncast.net.RegionCommandPayload;
import xyz.melvator.regioncast.net.RegionStatePayload;
import xyz.melvator.regioncast.server.RegionCastCommand;
import xyz.melvator.regioncast.server.RegionCastConfig;
import xyz.melvator.regioncast.server.RegionCastPaths;
import xyz.melvator.regioncast.server.UpdateService;

public final class RegionCast implements ModInitializer {
    public static final String MOD_ID = "regioncast";
    public static final Logger LOGGER = LoggerFactory.getLogger("RegionCast");

    /**
     * Shared by every handler and static helper. It is null until a start succeeds and set back to
     * null when loading fails. handle and sendState check it first, while beginUpdate,
     * beginRestore and startCountdown dereference it and need it set.
     */
    private static UpdateService service;
    /**
     * Remaining ticks of the restart countdown. -1 means no countdown is running, and
     * isCountingDown treats any value from 0 up as running.
     */
    private static int countdownTicks = -1;
    /**
     * Completes the broadcast and log text. beginUpdate and beginRestore overwrite it before each
     * countdown.
     */
    private static String countdownReason = "update regions";

    public static UpdateService service() {
        return service;
    }

    @Override
    public void onInitialize() {
        PayloadTypeRegistry.playS2C().register(RegionStatePayload.TYPE, RegionStatePayload.CODEC);
        PayloadTypeRegistry.playC2S().register(RegionCommandPayload.TYPE, RegionCommandPayload.CODEC);

        ServerLifecycleEvents.SERVER_STARTED.register(this::onServerStarted);
        ServerLifecycleEvents.SERVER_STOPPED.register(this::onServerStopped);
        ServerTickEvents.END_SERVER_TICK.register(this::onTick);

        ServerPlayNetworking.registerGlobalReceiver(RegionCommandPayload.TYPE, this::onCommandPayload);
        RegionCastCommand.register();
    }

    private void onServerStarted(MinecraftServer server) {
        Path configFile = RegionCastPaths.configFile(server);

        try {
            RegionCastConfig config = RegionCastConfig.loadOrCreate(configFile);
            RegionCastPaths paths = RegionCastPaths.of(server, config);
            service = new UpdateService(config, paths);

            // A non-null problem keeps the service but skips the first refresh, so it holds no
            // scanned state until a REFRESH arrives. RUN still asks whyNotReady before arming
            // anything.
            String problem = service.sourceProblem();
            if (problem != null) {
                LOGGER.error("RegionCast is idle: {}", problem);
                LOGGER.error(
                        "Check source_world in {} and that the mount is up. Nothing will be copied or deleted until it reads properly.",
                        configFile);
            } else {
                service.refresh();
                LOGGER.info("Watching {} for regions to pull in", paths.sourceWorld());
            }
        } catch (IOException e) {
            LOGGER.error("RegionCast could not start, the mod will stay idle", e);
            // A failed load leaves the mod inert: handle replies that it is not set up, and
            // sendState and sendOpenMap send nothing.
            service = null;
        }
    }

    private void onServerStopped(MinecraftServer server) {
        // Runs only when a service exists and hasPendingWork is true; the restart marker is logged
        // only in that case.
        if (service == null || !service.hasPendingWork()) {
            return;
        }

        String report = service.runPending();
        LOGGER.info("Finished on shutdown: {}", report);
        LOGGER.info(UpdateService.RESTART_MARKER);
    }

    private void onTick(MinecraftServer server) {
        if (countdownTicks < 0) {
            return;
        }

        // The count drops before it is checked. A 10-second warning starts at 200 and first
        // broadcasts at 180 as 9s, then every 20 ticks down to 1s at 20; at 0 no message is sent
        // and the server is stopped.
        countdownTicks--;

        if (countdownTicks % 20 == 0) {
            int seconds = countdownTicks / 20;
            if (seconds > 0) {
                broadcast(server, class_2561.method_43470("Server restarting in " + seconds + "s to " + countdownReason)
                        .method_27692(class_124.field_1065));
            }
        }

        if (countdownTicks <= 0) {
            // Reset to -1 before method_3747, so the countdown cannot fire again on a later tick.
            countdownTicks = -1;
            LOGGER.info("Stopping to {}", countdownReason);
            server.method_3747(false);
        }
    }

    public static void beginUpdate(MinecraftServer server) {
        // arm runs before the counts are read, so the reason reflects what queued and queuedChunks
        // hold at that moment. For example, 3 regions and 0 chunks give "update 3 region(s)", and
        // 3 regions with 5 chunks give "update 3 region(s) and 5 chunk(s)".
        service.arm();
        int chunks = service.queuedChunks().size();
        countdownReason = "update " + service.queued().size() + " region(s)"
                + (chunks > 0 ? " and " + chunks + " chunk(s)" : "");
        startCountdown();
    }

    public static void beginRestore(MinecraftServer server, String snapshotId) {
        countdownReason = "restore backup " + snapshotId;
        startCountdown();
    }

    private static void startCountdown() {
        // Clamped to at least one second, so a zero or negative setting still yields 20 ticks. A
        // negative product would read as no countdown, and onTick would never stop the server.
        countdownTicks = Math.max(1, service.config().restartWarningSeconds()) * 20;
    }

    public static boolean isCountingDown() {
        return countdownTicks >= 0;
    }

    private void onCommandPayload(RegionCommandPayload payload, ServerPlayNetworking.Context context) {
        var server = context.server();
        var player = context.player();
        // server.execute queues the handling as a server task, so it runs on the same thread as
        // onTick.
        server.execute(() -> handle(payload, server, player));
    }

    private void handle(RegionCommandPayload payload, MinecraftServer server, class_3222 player) {
        if (service == null) {
            player.method_43496(class_2561.method_43470("RegionCast is not set up on this server")
                    .method_27692(class_124.field_1061));
            return;
        }

        // A player failing method_5687 at the configured level is logged and dropped, with no
        // reply and no state sent back.
        if (!player.method_5687(service.config().permissionLevel())) {
            LOGGER.warn("{} sent a RegionCast command without permission", player.method_7334().getName());
            return;
        }

        // Every branch that does not return early ends in sendState, so the client sees the result
        // of its action.
        switch (payload.action()) {
            case ADD -> service.add(payload.regions());
            case REMOVE -> service.remove(payload.regions());
            case ADD_CHUNKS -> service.addChunks(payload.chunks());
            case REMOVE_CHUNKS -> service.removeChunks(payload.chunks());
            case CLEAR -> service.clear();
            case REFRESH -> {
                try {
                    service.refresh();
                } catch (IOException e) {
                    player.method_43496(class_2561.method_43470("Scan failed: " + e.getMessage())
                            .method_27692(class_124.field_1061));
                }
            }
            case RUN -> {
                // A second RUN or RESTORE during a countdown is ignored silently, without even a
                // state refresh.
                if (isCountingDown()) {
                    return;
                }
                String problem = service.whyNotReady();
                if (problem != null) {
                    player.method_43496(class_2561.method_43470("Cannot update: " + problem)
                            .method_27692(class_124.field_1061));
                    return;
                }
                // With requireEmpty set, any value of method_14574() above 1 refuses the update,
                // matching the "other players" message.
                if (service.config().requireEmpty() && server.method_3760().method_14574() > 1) {
                    player.method_43496(class_2561.method_43470("Cannot update: other players are online")
                            .method_27692(class_124.field_1061));
                    return;
                }
                beginUpdate(server);
            }
            case RESTORE -> {
                if (isCountingDown()) {
                    return;
                }
                // Checked before armRestore, so a refusal here leaves nothing armed.
                if (service.config().requireEmpty() && server.method_3760().method_14574() > 1) {
                    player.method_43496(class_2561.method_43470("Cannot restore: other players are online")
                            .method_27692(class_124.field_1061));
                    return;
                }
                // A null result means the restore is armed; any text is the reason it was not, and
                // it is sent back without starting the countdown.
                String problem = service.armRestore(payload.argument());
                if (problem != null) {
                    player.method_43496(class_2561.method_43470("Cannot restore: " + problem)
                            .method_27692(class_124.field_1061));
                    return;
                }
                beginRestore(server, payload.argument());
            }
            case DELETE_BACKUP -> {
                // Only a successful delete is confirmed. A false result gives no message, though
                // the state is still sent.
                if (service.backups().delete(payload.argument())) {
                    player.method_43496(class_2561.method_43470("Deleted backup " + payload.argument()));
                }
            }
            default -> {
            }
        }

        sendState(player);
    }

    public static void sendState(class_3222 player) {
        // Skipped when the client cannot receive the state payload, so such players get nothing.
        if (service == null || !ServerPlayNetworking.canSend(player, RegionStatePayload.TYPE)) {
            return;
        }

        ServerPlayNetworking.send(player, new RegionStatePayload(
                service.entries(), service.queued(), service.queuedChunks(), service.partials(),
                service.lastReport(), service.snapshots()));
    }

    /**
     * Sends a live snapshot and tells the client to open the map over it. Returns false when the
     * client cannot receive it.
     */
    public static boolean sendOpenMap(class_3222 player) {
        if (service == null || !ServerPlayNetworking.canSend(player, RegionStatePayload.TYPE)) {
            return false;
        }

        // Carries the same fields as sendState plus the trailing true flag.
        ServerPlayNetworking.send(player, new RegionStatePayload(
                service.entries(), service.queued(), service.queuedChunks(), service.partials(),
                service.lastReport(), service.snapshots(), true));
        return true;
    }

    private static void broadcast(MinecraftServer server, class_2561 message) {
        // Sends to each player in method_14571's list, then logs the plain string so the console
        // gets the same text.
        List<class_3222> players = server.method_3760().method_14571();
        for (class_3222 player : players) {
            player.method_43496(message);
        }
        LOGGER.info(message.getString());
    }
}
