// Stand-in for the game's ServerPlayerEntity (class_3222): chat sent to it is printed on the
// console and kept for whoever reads it.
package net.minecraft;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.mojang.authlib.GameProfile;

import net.minecraft.server.MinecraftServer;

public class class_3222 extends class_1657 {
    /** server */
    public final MinecraftServer field_13995;
    /** Stand-in plumbing: every chat line this player was sent. */
    public final List<String> messages = new CopyOnWriteArrayList<>();

    public class_3222(MinecraftServer server, class_1937 world, GameProfile profile, int permissionLevel) {
        super(world, profile);
        this.field_13995 = server;
        this.permissionLevel = permissionLevel;
    }

    @Override
    public void method_43496(class_2561 message) {
        messages.add(message.getString());
        System.out.println("[" + method_7334().getName() + " sees] " + message.getString());
    }
}
