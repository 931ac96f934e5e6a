// Stand-in for the game's MinecraftClient (class_310): the player, world and screen, the
// texture manager, the run directory and a task queue run on the client's thread.
package net.minecraft;

import java.io.File;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class class_310 {
    private static class_310 instance;

    /** world */
    public class_638 field_1687;
    /** player */
    public class_746 field_1724;
    /** currentScreen */
    public class_437 field_1755;
    /** runDirectory */
    public final File field_1697;

    private final class_1060 textures = new class_1060();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final int guiWidth;
    private final int guiHeight;
    private class_642 serverEntry;
    private Thread thread = Thread.currentThread();

    public class_310(File runDirectory, int guiWidth, int guiHeight) {
        this.field_1697 = runDirectory;
        this.guiWidth = guiWidth;
        this.guiHeight = guiHeight;
        instance = this;
    }

    /** getInstance */
    public static class_310 method_1551() {
        return instance;
    }

    /** setScreen: the new screen is initialised at the window's GUI size. */
    public void method_1507(class_437 screen) {
        // Null just clears the screen here; the game opens its title screen instead when there is
        // no world.
        field_1755 = screen;
        if (screen != null) {
            screen.method_25423(this, guiWidth, guiHeight);
        }
    }

    /** getTextureManager */
    public class_1060 method_1531() {
        return textures;
    }

    /** getCurrentServerEntry: null in singleplayer. */
    public class_642 method_1558() {
        return serverEntry;
    }

    /** Runs the task now on the client's thread, else queues it for the next tick. */
    public void execute(Runnable task) {
        if (Thread.currentThread() == thread) {
            task.run();
        } else {
            tasks.add(task);
        }
    }

    /** Stand-in plumbing: the calling thread becomes the client's, joined to {@code server}. */
    public void join(class_642 server) {
        thread = Thread.currentThread();
        serverEntry = server;
    }

    /** Stand-in plumbing: runs the queued tasks. */
    public void runTasks() {
        for (Runnable task; (task = tasks.poll()) != null; ) {
            task.run();
        }
    }
}
