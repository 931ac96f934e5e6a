// Stand-in for Fabric API's ServerPlayNetworking: payloads to and from the one client the host
// connects.
package net.fabricmc.fabric.api.networking.v1;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_3222;
import net.minecraft.class_8710;
import net.minecraft.server.MinecraftServer;

public final class ServerPlayNetworking {
    private static final Map<class_8710.class_9154<?>, PlayPayloadHandler<?>> RECEIVERS = new ConcurrentHashMap<>();

    private ServerPlayNetworking() {
    }

    public static <T extends class_8710> boolean registerGlobalReceiver(class_8710.class_9154<T> type,
            PlayPayloadHandler<T> handler) {
        return RECEIVERS.putIfAbsent(type, handler) == null;
    }

    public static boolean canSend(class_3222 player, class_8710.class_9154<?> type) {
        return ClientPlayNetworking.receives(player, type);
    }

    public static void send(class_3222 player, class_8710 payload) {
        if (!canSend(player, payload.method_56479())) {
            throw new IllegalArgumentException("The client cannot receive " + payload.method_56479());
        }
        ClientPlayNetworking.receive(PayloadTypeRegistry.playS2C().transfer(payload));
    }

    /** Stand-in plumbing: the server side of the connection, whether it takes this payload. */
    public static boolean receives(class_8710.class_9154<?> type) {
        return RECEIVERS.containsKey(type);
    }

    /** Stand-in plumbing: a payload from the player's client arrives. */
    @SuppressWarnings("unchecked")
    public static void receive(class_3222 player, class_8710 payload) {
        PlayPayloadHandler<class_8710> handler = (PlayPayloadHandler<class_8710>) RECEIVERS.get(payload.method_56479());
        // The handler runs at once on the thread that called the client's send; Fabric API runs
        // play payload handlers on the server's thread.
        handler.receive(payload, new Context() {
            @Override
            public MinecraftServer server() {
                return player.field_13995;
            }

            @Override
            public class_3222 player() {
                return player;
            }
        });
    }

    @FunctionalInterface
    public interface PlayPayloadHandler<T extends class_8710> {
        void receive(T payload, Context context);
    }

    public interface Context {
        MinecraftServer server();

        class_3222 player();
    }
}
