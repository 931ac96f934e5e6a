package xyz.melvator.regioncast;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import com.mojang.authlib.GameProfile;

import host.Host;
import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_1923;
import net.minecraft.class_1937;
import net.minecraft.class_2168;
import net.minecraft.class_2861;
import net.minecraft.class_310;
import net.minecraft.class_3222;
import net.minecraft.class_9240;
import net.minecraft.server.MinecraftServer;

/**
 * The stand-in server and client with the mod loaded from fabric.mod.json, as the host joins
 * them, driven on the test's thread.
 */
public final class TestGame {
    public static final class_310 CLIENT;

    static {
        // This runs once for all tests: every TestGame shares this client, and main entry points
        // run before client ones.
        try {
            CLIENT = new class_310(Files.createTempDirectory("client").toFile(), 480, 300);
            for (String entrypoint : Host.entrypoints("main")) {
                ((ModInitializer) Class.forName(entrypoint).getConstructor().newInstance()).onInitialize();
            }
            for (String entrypoint : Host.entrypoints("client")) {
                ((ClientModInitializer) Class.forName(entrypoint).getConstructor().newInstance()).onInitializeClient();
            }
        } catch (ReflectiveOperationException | IOException e) {
            // A failure here fails every test that uses TestGame.
            throw new ExceptionInInitializerError(e);
        }
    }

    final Path folder;
    final Path world;
    final Path source;
    public final MinecraftServer server;
    final class_3222 player;

    /** Starts a server on {@code folder}, with the settings lines written first, and joins an operator. */
    public TestGame(Path folder, String... settings) throws IOException {
        this.folder = folder;
        this.world = folder.resolve("world");
        this.source = folder.resolve("source_world");
        Files.createDirectories(folder.resolve("config"));
        if (settings.length > 0) {
            // Without settings, the file is left as it is, so a later game on the same folder
            // keeps what an earlier one wrote.
            Files.write(folder.resolve("config/regioncast.properties"), List.of(settings));
        }
        server = new MinecraftServer(world);
        server.start();
        // The test's own player joins at level 4.
        player = join(4);
        ClientPlayNetworking.connect(player);
    }

    public class_3222 join(int level) {
        class_3222 joined = new class_3222(server, new class_1937(class_1937.field_25179), new GameProfile(UUID.randomUUID(), "Player"), level);
        server.method_3760().method_14571().add(joined);
        return joined;
    }

    /** Runs a chat command and returns what the player was told. */
    public String run(class_3222 as, String command) {
        // Only the messages sent during this command are returned, joined by newlines.
        int before = as.messages.size();
        server.runCommand(new class_2168(server, as, as.permissionLevel), command);
        return String.join("\n", as.messages.subList(before, as.messages.size()));
    }

    public String run(String command) {
        return run(player, command);
    }

    /** Ticks through a countdown until the server stops, then shuts it down. */
    public void stopped() {
        // After 1000 ticks shutdown is called even if the countdown has not stopped the server.
        for (int i = 0; i < 1000 && server.isRunning(); i++) {
            server.tick();
        }
        server.shutdown();
    }

    /** Writes chunks {x0, z0, x1, z1, ...} into a region file, each holding "tag x z". */
    static void writeChunks(Path file, String tag, int... xz) throws IOException {
        Files.createDirectories(file.getParent());
        try (class_2861 region = new class_2861(new class_9240("test", class_1937.field_25179, "chunk"), file, file.getParent(), false)) {
            // Values are read in x, z pairs, so an odd count fails on the last one.
            for (int i = 0; i < xz.length; i += 2) {
                try (DataOutputStream out = region.method_21881(new class_1923(xz[i], xz[i + 1]))) {
                    out.writeUTF(tag + " " + xz[i] + " " + xz[i + 1]);
                }
            }
        }
    }

    /** The chunk's text, null when the file does not hold it. */
    static String readChunk(Path file, int x, int z) throws IOException {
        try (class_2861 region = new class_2861(new class_9240("test", class_1937.field_25179, "chunk"), file, file.getParent(), false);
                DataInputStream in = region.method_21873(new class_1923(x, z))) {
            // The stream is null when the file holds no such chunk.
            return in == null ? null : in.readUTF();
        }
    }

    /** The region, poi and entities files of region x, z in a world, each with two chunks. */
    public static void writeRegion(Path world, String dimFolder, int x, int z, String tag) throws IOException {
        for (String folder : List.of("region", "poi", "entities")) {
            // Region 0 0 gets chunks 0 0 and 1 1; region -1 2 gets -32 64 and -31 65. Each chunk
            // is tagged with the folder name, such as "source poi".
            writeChunks(world.resolve(dimFolder).resolve(folder).resolve("r." + x + "." + z + ".mca"), tag + " " + folder,
                    x * 32, z * 32, x * 32 + 1, z * 32 + 1);
        }
    }
}
