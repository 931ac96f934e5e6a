// The host program: plays the game's part for RegionCast, as a plain stand-in for a Minecraft
// dedicated server with one client joined to it. It reads the entrypoints from fabric.mod.json
// and calls them, runs the server on <folder>/world at 20 ticks a second with one operator
// (permission level 4) in the overworld at 0, 0, and reads the console:
//   /<command>                              that player's chat command
//   tp <overworld|the_nether|the_end> <x> <z>  moves the player
//   stop                                    stops the server
// With a display, the client's current screen shows in a window. --no-client-mod joins the
// player without the client mod.
package host;

import java.awt.GraphicsEnvironment;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.mojang.authlib.GameProfile;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_1937;
import net.minecraft.class_2168;
import net.minecraft.class_310;
import net.minecraft.class_3222;
import net.minecraft.class_332;
import net.minecraft.class_5321;
import net.minecraft.class_634;
import net.minecraft.class_638;
import net.minecraft.class_642;
import net.minecraft.class_746;
import net.minecraft.server.MinecraftServer;

public final class Host {
    static final int GUI_WIDTH = 480;
    static final int GUI_HEIGHT = 300;
    static final int GUI_SCALE = 2;
    private static final int VIEW_DISTANCE = 8;
    private static final GameProfile PROFILE = new GameProfile(UUID.nameUUIDFromBytes("Player".getBytes()), "Player");

    private final MinecraftServer server;
    private final class_310 client;
    private final boolean clientMod;
    private class_3222 player;
    private Window window;
    private volatile boolean clientRunning = true;

    private Host(Path folder, boolean clientMod) {
        this.server = new MinecraftServer(folder.resolve("world"));
        this.client = new class_310(folder.resolve("client").toFile(), GUI_WIDTH, GUI_HEIGHT);
        this.clientMod = clientMod;
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: Host <server folder> [--no-client-mod]");
            System.exit(2);
        }
        boolean clientMod = !List.of(args).contains("--no-client-mod");
        for (String entrypoint : entrypoints("main")) {
            ((ModInitializer) Class.forName(entrypoint).getConstructor().newInstance()).onInitialize();
        }
        if (clientMod) {
            for (String entrypoint : entrypoints("client")) {
                ((ClientModInitializer) Class.forName(entrypoint).getConstructor().newInstance()).onInitializeClient();
            }
        }
        new Host(Path.of(args[0]), clientMod).run();
    }

    /** The classes named under one entrypoint in fabric.mod.json, as the loader reads them. */
    public static List<String> entrypoints(String kind) throws IOException {
        String json;
        try (InputStream in = Host.class.getResourceAsStream("/fabric.mod.json")) {
            json = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        List<String> classes = new ArrayList<>();
        // Uses a regular expression, not a JSON parser: every quoted string in the first matching
        // array is taken, so an entrypoint written as an object with a value field, which Fabric's
        // loader accepts, would give its keys as class names.
        Matcher list = Pattern.compile("\"" + kind + "\"\\s*:\\s*\\[([^\\]]*)\\]").matcher(json);
        if (list.find()) {
            Matcher name = Pattern.compile("\"([^\"]+)\"").matcher(list.group(1));
            while (name.find()) {
                classes.add(name.group(1));
            }
        }
        return classes;
    }

    private void run() throws Exception {
        Thread serverThread = new Thread(this::runServer, "Server thread");
        Thread clientThread = new Thread(this::runClient, "Render thread");
        serverThread.start();
        clientThread.start();
        Thread console = new Thread(this::readConsole, "Console");
        console.setDaemon(true);
        console.start();
        serverThread.join();
        clientRunning = false;
        clientThread.join();
        System.exit(0);
    }

    private void runServer() {
        try {
            server.start();
            // The player goes straight into the list with permission level 4, with none of the
            // login and handshake a real server requires.
            player = new class_3222(server, new class_1937(class_1937.field_25179), PROFILE, 4);
            server.method_3760().method_14571().add(player);
            System.out.println("[Server] Player joined the game" + (clientMod ? "" : " (without the client mod)"));
            ClientPlayNetworking.connect(player);
            client.execute(() -> enterWorld(class_1937.field_25179, 0, 0));
            while (server.isRunning()) {
                long start = System.nanoTime();
                server.tick();
                // A late tick only cuts the sleep to zero; a vanilla server keeps a schedule and
                // runs ticks back to back to make up lost time.
                Thread.sleep(Math.max(0, 50 - (System.nanoTime() - start) / 1_000_000));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            server.shutdown();
            ClientPlayNetworking.connect(null);
            client.execute(() -> {
                ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(new class_634(), client);
                client.field_1687 = null;
                client.method_1507(null);
            });
            System.out.println("[Server] Stopped");
        }
    }

    private void runClient() {
        client.join(new class_642("Host server", "localhost"));
        if (!GraphicsEnvironment.isHeadless()) {
            window = new Window(client);
        }
        while (clientRunning) {
            long start = System.nanoTime();
            client.runTasks();
            ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(client);
            if (window != null) {
                BufferedImage frame = new BufferedImage(GUI_WIDTH * GUI_SCALE, GUI_HEIGHT * GUI_SCALE, BufferedImage.TYPE_INT_ARGB);
                class_332 context = new class_332(frame, GUI_SCALE);
                if (client.field_1755 != null) {
                    client.field_1755.method_25394(context, window.mouseX, window.mouseY, 0);
                } else {
                    context.method_25294(0, 0, GUI_WIDTH, GUI_HEIGHT, 0xFF335533);
                    context.method_25303(new net.minecraft.class_327(), "In game, no screen open. Type /rc in the console.", 8, 8, 0xFFFFFF);
                }
                window.show(frame);
            }
            try {
                Thread.sleep(Math.max(0, 50 - (System.nanoTime() - start) / 1_000_000));
            } catch (InterruptedException e) {
                return;
            }
        }
        client.runTasks();
        if (window != null) {
            window.dispose();
        }
    }

    /** The client's world and player, with the chunks around the player loaded. */
    private void enterWorld(class_5321<class_1937> dimension, double x, double z) {
        if (client.field_1687 == null || !client.field_1687.method_27983().equals(dimension)) {
            client.field_1687 = new class_638(dimension, (bx, bz) -> Terrain.height(dimension, bx, bz),
                    (bx, bz) -> Terrain.colour(dimension, bx, bz));
            client.field_1724 = new class_746(client.field_1687, PROFILE);
        }
        client.field_1724.x = x;
        client.field_1724.z = z;
        client.field_1687.loadAround(Math.floorDiv((int) Math.floor(x), 16), Math.floorDiv((int) Math.floor(z), 16), VIEW_DISTANCE);
    }

    private void readConsole() {
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        try {
            for (String line; (line = in.readLine()) != null; ) {
                String command = line.trim();
                // Slash commands run as the player, at the player's permission level, whereas a
                // real server's console runs commands as the server itself.
                if (command.startsWith("/")) {
                    server.execute(() -> server.runCommand(new class_2168(server, player, player.permissionLevel), command.substring(1)));
                } else if (command.equals("stop")) {
                    server.execute(() -> server.method_3747(false));
                } else if (command.startsWith("tp ")) {
                    teleport(command.split("\\s+"));
                } else if (!command.isEmpty()) {
                    System.out.println("[Host] Unknown console command. Use /<command>, tp <overworld|the_nether|the_end> <x> <z> or stop");
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void teleport(String[] words) {
        class_5321<class_1937> dimension = words.length == 4 ? switch (words[1]) {
            case "overworld" -> class_1937.field_25179;
            case "the_nether" -> class_1937.field_25180;
            case "the_end" -> class_1937.field_25181;
            default -> null;
        } : null;
        double x;
        double z;
        try {
            x = Double.parseDouble(words[2]);
            z = Double.parseDouble(words[3]);
        } catch (RuntimeException e) {
            dimension = null;
            x = z = 0;
        }
        if (dimension == null) {
            System.out.println("[Host] usage: tp <overworld|the_nether|the_end> <x> <z>");
            return;
        }
        class_5321<class_1937> to = dimension;
        double toX = x;
        double toZ = z;
        server.execute(() -> {
            if (!player.world.method_27983().equals(to)) {
                // A new world object is made on each change of dimension, where a real server
                // keeps one world per dimension.
                player.world = new class_1937(to);
            }
            player.x = toX;
            player.z = toZ;
            System.out.println("[Server] Teleported Player to " + to.method_29177() + " " + toX + ", " + toZ);
        });
        client.execute(() -> enterWorld(to, toX, toZ));
    }
}
