/*
 * Keeps a client-side copy of the server's region sync state and forwards map events to MapStore;
 * the GUI screens read this state. Each RegionStatePayload is handed to the client through
 * execute, and accept then replaces every cached collection with the payload's contents, so
 * nothing from older messages is merged in. A disconnect calls reset and closes MapStore, so the
 * next connection starts empty. The send methods turn screen actions into RegionCommandPayload
 * messages. They drop the message without any error when canSend reports the payload type as
 * unavailable.
 */
package xyz.melvator.regioncast.client;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientChunkEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_310;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import xyz.melvator.regioncast.client.gui.RegionCastScreen;
import xyz.melvator.regioncast.client.map.MapStore;
import xyz.melvator.regioncast.model.ChunkKey;
import xyz.melvator.regioncast.model.RegionKey;
import xyz.melvator.regioncast.model.RegionStatus;
import xyz.melvator.regioncast.net.RegionCommandPayload;
import xyz.melvator.regioncast.net.RegionStatePayload;
import xyz.melvator.regioncast.sync.BackupStore;

@Environment(EnvType.CLIENT)
public final class RegionCastClient implements ClientModInitializer {

    public static final Logger LOGGER = LoggerFactory.getLogger("RegionCast");

    /**
     * Region statuses from the latest payload. A region absent from it reads as null through
     * statusOf.
     */
    private static final Map<RegionKey, RegionStatus> STATUS = new HashMap<>();
    /**
     * Whole regions queued on the server. LinkedHashSet keeps the payload's order.
     */
    private static final Set<RegionKey> QUEUED = new LinkedHashSet<>();
    private static final Set<ChunkKey> QUEUED_CHUNKS = new LinkedHashSet<>();
    /**
     * Chunk-level copy info, keyed by region. A region has an entry only when the payload listed a
     * partial for it, and hasCopiedChunks relies on that.
     */
    private static final Map<RegionKey, RegionStatePayload.Partial> PARTIALS = new HashMap<>();
    private static List<BackupStore.Snapshot> backups = List.of();
    private static String report = "";
    /**
     * Set by any received state message and cleared only by reset, so false means no state has
     * arrived on this connection.
     */
    private static boolean serverHasMod;

    @Override
    public void onInitializeClient() {
        // accept is scheduled through the client's execute rather than run inside the receiver
        // callback, so the static caches change as a client task.
        ClientPlayNetworking.registerGlobalReceiver(RegionStatePayload.TYPE,
                (payload, context) -> context.client().execute(() -> accept(payload)));

        // Clearing on disconnect stops regions, backups and serverHasMod from carrying over to a
        // later server that lacks the mod.
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> {
            reset();
            MapStore.closeAll();
        });

        ClientChunkEvents.CHUNK_LOAD.register(
                (level, chunk) -> MapStore.onChunkLoaded(chunk.method_12004().field_9181, chunk.method_12004().field_9180));

        ClientTickEvents.END_CLIENT_TICK.register(client -> MapStore.tick(client));
    }

    /**
     * A region missing from payload.entries() drops back to a null status. If two partials share a
     * region, the later one wins.
     */
    private static void accept(RegionStatePayload payload) {
        serverHasMod = true;
        STATUS.clear();
        for (var entry : payload.entries()) {
            STATUS.put(entry.region(), entry.status());
        }
        QUEUED.clear();
        QUEUED.addAll(payload.queued());
        QUEUED_CHUNKS.clear();
        QUEUED_CHUNKS.addAll(payload.queuedChunks());
        PARTIALS.clear();
        for (var p : payload.partials()) {
            PARTIALS.put(p.region(), p);
        }
        backups = payload.backups();
        report = payload.report();

        // The map screen is opened only when client.field_1755 is null. Otherwise the message only
        // refreshes the cache.
        if (payload.openMap()) {
            class_310 client = class_310.method_1551();
            if (client.field_1755 == null) {
                client.method_1507(new RegionCastScreen());
            }
        }
    }

    private static void reset() {
        STATUS.clear();
        QUEUED.clear();
        QUEUED_CHUNKS.clear();
        PARTIALS.clear();
        backups = List.of();
        report = "";
        serverHasMod = false;
    }

    public static List<BackupStore.Snapshot> backups() { return backups; }

    /**
     * Returns the live set rather than a copy, so its contents change on the next accept or reset.
     */
    public static Set<ChunkKey> queuedChunks() { return QUEUED_CHUNKS; }

    /** Queued either on its own or because its whole region is. */
    public static boolean isQueued(ChunkKey key) {
        return QUEUED_CHUNKS.contains(key) || QUEUED.contains(key.region());
    }

    /** Copied on its own, apart from the rest of its region. */
    public static boolean isCopied(ChunkKey key) {
        var p = PARTIALS.get(key.region());
        // A region without a partial answers false without consulting copied().
        return p != null && p.copied().get(key);
    }

    /** Copied on its own, but its source changed since. */
    public static boolean isChunkStale(ChunkKey key) {
        var p = PARTIALS.get(key.region());
        return p != null && p.stale().get(key);
    }

    /** True when {@code region} has chunks that were copied on their own. */
    public static boolean hasCopiedChunks(RegionKey region) {
        return PARTIALS.containsKey(region);
    }

    /** Null until the server reports. */
    public static RegionStatus statusOf(RegionKey region) {
        return STATUS.get(region);
    }

    public static boolean isQueued(RegionKey region) { return QUEUED.contains(region); }

    public static Set<RegionKey> queued() { return QUEUED; }

    public static String report() { return report; }

    public static boolean serverHasMod() { return serverHasMod; }

    /**
     * Linear scan over every cached status. For example, {A: STALE, B: STALE, C: IN_SYNC} gives
     * count(STALE) = 2. Regions with no cached status are never counted.
     */
    public static int count(RegionStatus status) {
        int n = 0;
        for (RegionStatus s : STATUS.values()) if (s == status) n++;
        return n;
    }

    /**
     * When canSend is false nothing is sent and the caller gets no signal, so the screens keep
     * showing the unchanged cache.
     */
    public static void send(RegionCommandPayload.Action action, List<RegionKey> regions) {
        if (ClientPlayNetworking.canSend(RegionCommandPayload.TYPE)) {
            ClientPlayNetworking.send(new RegionCommandPayload(action, regions));
        }
    }

    /**
     * Used for actions that carry no regions, such as REFRESH, RUN and CLEAR from the map screen.
     */
    public static void send(RegionCommandPayload.Action action) {
        send(action, List.of());
    }

    /** For the actions that act on one chosen backup rather than on the queue. */
    public static void send(RegionCommandPayload.Action action, String argument) {
        if (ClientPlayNetworking.canSend(RegionCommandPayload.TYPE)) {
            ClientPlayNetworking.send(RegionCommandPayload.of(action, argument));
        }
    }

    /**
     * Chunk-level variant used for ADD_CHUNKS and REMOVE_CHUNKS, with the same canSend guard.
     */
    public static void sendChunks(RegionCommandPayload.Action action, List<ChunkKey> chunks) {
        if (ClientPlayNetworking.canSend(RegionCommandPayload.TYPE)) {
            ClientPlayNetworking.send(RegionCommandPayload.ofChunks(action, chunks));
        }
    }
}
