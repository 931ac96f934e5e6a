// Stand-in for the game's dedicated server: a world folder, its players and commands, a task
// queue run on the server's thread, and the lifecycle and tick events where the game fires them.
// Its host (stubs/host/Host.java) drives start, tick and shutdown.
package net.minecraft.server;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2561;
import net.minecraft.class_3324;
import net.minecraft.class_5218;
import net.minecraft.class_7157;

public class MinecraftServer {
    private final Path world;
    private final class_3324 players = new class_3324();
    private final CommandDispatcher<class_2168> commands = new CommandDispatcher<>();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private volatile boolean running = true;
    private Thread thread;

    public MinecraftServer(Path world) {
        this.world = world;
    }

    /** getSavePath: ROOT gives {@code <world>/.}, as the game does. */
    public Path method_27050(class_5218 path) {
        return world.resolve(path.method_27423());
    }

    /** getPlayerManager */
    public class_3324 method_3760() {
        return players;
    }

    /** Runs the task now on the server's thread, else queues it for the next tick. */
    public void execute(Runnable task) {
        if (Thread.currentThread() == thread) {
            task.run();
        } else {
            tasks.add(task);
        }
    }

    /** stop: the tick loop ends after this tick. */
    public void method_3747(boolean waitForShutdown) {
        // The argument is ignored here; the game's stop joins the server thread when it is true.
        running = false;
    }

    /** Stand-in plumbing: the calling thread becomes the server's; commands are built, then SERVER_STARTED. */
    public void start() throws IOException {
        thread = Thread.currentThread();
        Files.createDirectories(world);
        CommandRegistrationCallback.EVENT.invoker().register(commands, new class_7157() {
        }, class_2170.class_5364.DEDICATED);
        ServerLifecycleEvents.SERVER_STARTED.invoker().onServerStarted(this);
    }

    public boolean isRunning() {
        return running;
    }

    /** Stand-in plumbing: one tick, the queued tasks then END_SERVER_TICK. */
    public void tick() {
        for (Runnable task; (task = tasks.poll()) != null; ) {
            task.run();
        }
        ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(this);
    }

    /** Stand-in plumbing: the server has stopped. */
    public void shutdown() {
        running = false;
        ServerLifecycleEvents.SERVER_STOPPED.invoker().onServerStopped(this);
    }

    /** Stand-in plumbing: runs a command as typed without its slash; a syntax error goes back to the source. */
    public void runCommand(class_2168 source, String command) {
        try {
            commands.execute(command, source);
        } catch (CommandSyntaxException e) {
            source.method_9213(class_2561.method_43470(e.getMessage()));
        }
    }
}
