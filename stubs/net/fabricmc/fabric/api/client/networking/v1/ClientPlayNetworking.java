// Stand-in for Fabric API's ClientPlayNetworking: the client's end of the host's one connection.
package net.fabricmc.fabric.api.client.networking.v1;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_310;
import net.minecraft.class_3222;
import net.minecraft.class_8710;

public final class ClientPlayNetworking {
    private static final Map<class_8710.class_9154<?>, PlayPayloadHandler<?>> RECEIVERS = new ConcurrentHashMap<>();
    /** The player this client plays as on the server, null while not connected. */
    private static volatile class_3222 player;

    private ClientPlayNetworking() {
    }

    public static <T extends class_8710> boolean registerGlobalReceiver(class_8710.class_9154<T> type,
            PlayPayloadHandler<T> handler) {
        return RECEIVERS.putIfAbsent(type, handler) == null;
    }

    public static boolean canSend(class_8710.class_9154<?> type) {
        return player != null && ServerPlayNetworking.receives(type);
    }

    public static void send(class_8710 payload) {
        if (!canSend(payload.method_56479())) {
            throw new IllegalStateException("The server cannot receive " + payload.method_56479());
        }
        ServerPlayNetworking.receive(player, PayloadTypeRegistry.playC2S().transfer(payload));
    }

    /** Stand-in plumbing: joins this client to the server as {@code as}, or leaves with null. */
    public static void connect(class_3222 as) {
        player = as;
    }

    /** Stand-in plumbing: whether this client, connected as {@code as}, takes the payload. */
    public static boolean receives(class_3222 as, class_8710.class_9154<?> type) {
        return as != null && as == player && RECEIVERS.containsKey(type);
    }

    /** Stand-in plumbing: a payload from the server arrives. */
    @SuppressWarnings("unchecked")
    public static void receive(class_8710 payload) {
        PlayPayloadHandler<class_8710> handler = (PlayPayloadHandler<class_8710>) RECEIVERS.get(payload.method_56479());
        // The handler runs at once on the sending thread; Fabric API runs it on the client's
        // thread.
        handler.receive(payload, () -> class_310.method_1551());
    }

    @FunctionalInterface
    public interface PlayPayloadHandler<T extends class_8710> {
        void receive(T payload, Context context);
    }

    @FunctionalInterface
    public interface Context {
        class_310 client();
    }
}
