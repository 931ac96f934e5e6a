/*
 * Runs the region-level /rc commands as an operator would, against servers that TestGame starts on
 * a temporary folder. The folder holds a source world and the server's own world. Commands answer
 * through TestGame.run, and the tests match that text. Updates are queued and carried out only
 * when stopped() ticks the server to its end. After that the copied files, backups, ledger and
 * report are checked. A second or third TestGame on the same folder then shows what the mod kept
 * across the restart.
 */
package xyz.melvator.regioncast;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.minecraft.class_1937;
import net.minecraft.class_3222;

/** The /rc jobs a server operator runs, on the stand-in server with temporary worlds. */
class ServerJobsTest {
    @TempDir
    Path folder;

    /**
     * The source has overworld r.0.0 and r.-1.2 and nether r.0.0. The world has its own r.0.0 and
     * an r.5.5 that the source lacks.
     */
    private TestGame withSource() throws IOException {
        TestGame.writeRegion(folder.resolve("source_world"), "", 0, 0, "source");
        TestGame.writeRegion(folder.resolve("source_world"), "", -1, 2, "source");
        TestGame.writeRegion(folder.resolve("source_world"), "DIM-1", 0, 0, "source");
        TestGame.writeRegion(folder.resolve("world"), "", 0, 0, "here");
        TestGame.writeRegion(folder.resolve("world"), "", 5, 5, "here only");
        return new TestGame(folder);
    }

    /**
     * With no source folder, the mod writes its default config and refuses to run an update.
     */
    @Test
    void withoutASourceTheModStaysIdleAndWritesItsDefaults() throws IOException {
        TestGame game = new TestGame(folder);
        String status = game.run("rc status");
        assertTrue(status.contains("(UNUSABLE)"), status);
        assertTrue(status.contains("the source world is not there"), status);
        String properties = Files.readString(folder.resolve("config/regioncast.properties"));
        assertTrue(properties.contains("source_world=../source_world") && properties.contains("backup_keep=3"), properties);
        game.run("rc add 0 0 0");
        assertTrue(game.run("rc run").contains("Cannot update: the source world is not there"));
        game.stopped();
    }

    @Test
    void queueFromWhereThePlayerStandsSurvivesARestart() throws IOException {
        TestGame game = withSource();
        // Nothing has been copied yet, so no region counts as changed, while all three source
        // regions count as never copied.
        assertTrue(game.run("rc scan").contains("0 region(s) changed"));
        assertTrue(game.run("rc status").contains("never copied: 3"));
        // Blocks -10 and 1100 are regions -1 and 2 (-10 / 512 and 1100 / 512 = 2.15, both
        // floored).
        game.player.x = -10;
        game.player.z = 1100;
        assertTrue(game.run("rc here").contains("Queued overworld r.-1.2.mca"));
        // The same spot in the nether queues the nether's region of the same name.
        game.player.world = new class_1937(class_1937.field_25180);
        assertTrue(game.run("rc here").contains("Queued nether r.-1.2.mca"));
        // The first number picks the dimension: 1 is the end, 0 the overworld and -1 the nether.
        // So 2 is refused by the argument's range.
        assertTrue(game.run("rc add 1 -3 4").contains("Queued end r.-3.4.mca"));
        assertTrue(game.run("rc add 2 0 0").contains("Integer must not be more than 1, found 2"));
        game.stopped();

        TestGame again = new TestGame(folder);
        // The queue is read back in the order it was filled.
        assertEquals("3 region(s) queued:\n  overworld r.-1.2.mca\n  nether r.-1.2.mca\n  end r.-3.4.mca", again.run("rc list"));
        again.run("rc clear");
        assertEquals("The queue is empty", again.run("rc list"));
        again.stopped();
    }

    @Test
    void runCopiesQueuedRegionsOnShutdownAndTheLedgerFollowsTheSource() throws IOException {
        TestGame game = withSource();
        assertTrue(game.run("rc run").contains("Cannot update: the queue is empty"));
        // Overworld 0 0 and nether 0 0 exist on both sides, 5 5 exists only here, and 9 9 exists
        // on neither side.
        game.run("rc add 0 0 0");
        game.run("rc add -1 0 0");
        game.run("rc add 0 5 5");
        game.run("rc add 0 9 9");
        // All four are taken into the run, though 9 9 later counts as neither an update nor a
        // deletion.
        assertTrue(game.run("rc run").contains("Updating 4 region(s), the server will restart"));
        game.stopped();
        assertEquals("2 region(s) updated, 1 region(s) DELETED here, the source no longer has them",
                RegionCast.service().lastReport(), "a region with no files on either side is not a deletion");

        for (String file : new String[] {"region/r.0.0.mca", "poi/r.0.0.mca", "entities/r.0.0.mca", "DIM-1/region/r.0.0.mca"}) {
            // The region, poi and entities files and the nether's file all match the source byte
            // for byte.
            assertArrayEquals(Files.readAllBytes(game.source.resolve(file)), Files.readAllBytes(game.world.resolve(file)), file);
        }
        assertFalse(Files.exists(game.world.resolve("region/r.5.5.mca")), "a region the source no longer has is deleted");
        // The run took one backup before copying.
        assertEquals(1, Files.list(folder.resolve("regioncast-backups")).count());
        // The ledger line for nether 0 0 has a further field after the coordinates, hence the
        // trailing space.
        assertTrue(Files.readString(folder.resolve("config/regioncast-ledger.txt")).contains("minecraft:the_nether 0 0 "));

        TestGame again = new TestGame(folder);
        // Only overworld r.-1.2 was not queued, so one region is still never copied and none is
        // out of date.
        assertTrue(again.run("rc status").contains("out of date: 0   never copied: 1   gone from source: 0"));
        Path touched = again.source.resolve("region/r.0.0.mca");
        // Moving the source file's time forward five seconds is enough for the scan to see a
        // change.
        Files.setLastModifiedTime(touched, FileTime.fromMillis(Files.getLastModifiedTime(touched).toMillis() + 5000));
        assertTrue(again.run("rc scan").contains("1 region(s) changed since the last copy"));
        assertTrue(again.run("rc status").contains("out of date: 1"));
        again.stopped();
    }

    @Test
    void restorePutsTheFilesAndLedgerBackAsBeforeTheUpdate() throws IOException {
        TestGame game = withSource();
        // Read before the run, to compare with the file after the restore.
        byte[] before = Files.readAllBytes(game.world.resolve("poi/r.0.0.mca"));
        game.run("rc add 0 0 0");
        game.run("rc add 0 -1 2");
        game.run("rc run");
        game.stopped();

        TestGame again = new TestGame(folder);
        String backups = again.run("rc backups");
        // The single backup covers both regions of the run.
        assertTrue(backups.startsWith("1 backup(s), newest first:\n  1. ") && backups.contains("2 region(s)"), backups);
        // Backups are numbered from 1, newest first, so 2 is past the end.
        assertTrue(again.run("rc restore 2").contains("There are only 1 backup(s)"));
        assertTrue(again.run("rc restore").contains("Restoring 2 region(s)"));
        // A pending restore takes the same slot as an update until the server stops, so a run is
        // refused in the meantime.
        assertTrue(again.run("rc run").contains("An update is already on its way"));
        again.stopped();

        assertArrayEquals(before, Files.readAllBytes(game.world.resolve("poi/r.0.0.mca")));
        assertFalse(Files.exists(game.world.resolve("region/r.-1.2.mca")), "a file that was not there before is removed");
        TestGame third = new TestGame(folder);
        // The ledger is back to its state before the run, so all three source regions count as
        // never copied again.
        assertTrue(third.run("rc status").contains("never copied: 3"));
        third.stopped();
    }

    @Test
    void permissionLevelAndBackupsOffAreHonoured() throws IOException {
        TestGame.writeRegion(folder.resolve("source_world"), "", 0, 0, "source");
        // Commands need level 4 here, and backup_keep=0 turns backups off.
        TestGame game = new TestGame(folder, "permission_level=4", "backup_keep=0");
        class_3222 helper = game.join(3);
        // A level 3 player does not see the command at all.
        assertTrue(game.run(helper, "rc status").contains("Unknown or incomplete command"));
        assertEquals("Backups are off (backup_keep=0 in regioncast.properties)", game.run("rc backups"));
        game.run("rc add 0 0 0");
        game.run("rc run");
        game.stopped();
        // The update still copies with backups off, and no backup folder is made.
        assertTrue(Files.exists(game.world.resolve("region/r.0.0.mca")));
        assertFalse(Files.exists(folder.resolve("regioncast-backups")));
    }
}
