// Stand-in for the game's ServerCommandSource (class_2168): who runs a command, with what
// permission level; a source without an entity is the server console.
package net.minecraft;

import java.util.function.Supplier;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.server.MinecraftServer;

/**
 * Unlike the game's source, sendFeedback never relays feedback to other operators; broadcastToOps
 * is ignored.
 */
public class class_2168 implements class_2172 {
    private final MinecraftServer server;
    private final class_1297 entity;
    private final int level;

    public class_2168(MinecraftServer server, class_1297 entity, int level) {
        this.server = server;
        this.entity = entity;
        this.level = level;
    }

    @Override
    public boolean method_9259(int level) {
        return this.level >= level;
    }

    /** getServer */
    public MinecraftServer method_9211() {
        return server;
    }

    /** getEntity */
    public class_1297 method_9228() {
        return entity;
    }

    /** getPlayerOrThrow */
    public class_3222 method_9207() throws CommandSyntaxException {
        if (entity instanceof class_3222 player) {
            return player;
        }
        throw new CommandSyntaxException("A player is required to run this command here");
    }

    /** sendFeedback */
    public void method_9226(Supplier<class_2561> feedback, boolean broadcastToOps) {
        // The broadcastToOps flag is ignored here, whereas the game also relays the feedback to
        // other operators when it is true.
        send(feedback.get());
    }

    /** sendError */
    public void method_9213(class_2561 message) {
        send(class_2561.method_43470("").method_10852(message).method_27692(class_124.field_1061));
    }

    private void send(class_2561 message) {
        if (entity != null) {
            entity.method_43496(message);
        } else {
            System.out.println("[Server] " + message.getString());
        }
    }
}
