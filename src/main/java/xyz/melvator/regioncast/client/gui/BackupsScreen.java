/*
 * Shows the backup snapshots cached in RegionCastClient.backups(), one row each with Restore and
 * Delete buttons, and goes back to the opening screen on close. The init method places the buttons
 * and render draws the labels. Both use MARGIN and ROW_HEIGHT and start at the same y, so the two
 * loops must stay in step for each label to sit beside its buttons. Delete sends DELETE_BACKUP and
 * opens a new copy of this screen. Restore first shows a confirmation dialog and sends RESTORE
 * only if the player accepts.
 */
package xyz.melvator.regioncast.client.gui;

import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_124;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_410;
import net.minecraft.class_4185;
import net.minecraft.class_437;

import xyz.melvator.regioncast.client.RegionCastClient;
import xyz.melvator.regioncast.net.RegionCommandPayload;
import xyz.melvator.regioncast.sync.BackupStore;

@Environment(EnvType.CLIENT)
public final class BackupsScreen extends class_437 {

    private static final int MARGIN = 10;

    /**
     * Row pitch shared by the button layout in init and the label drawing in render.
     */
    private static final int ROW_HEIGHT = 26;

    private static final int BUTTON_WIDTH = 70;

    private final class_437 parent;

    public BackupsScreen(class_437 parent) {
        super(class_2561.method_43470("RegionCast backups"));
        this.parent = parent;
    }

    @Override
    protected void method_25426() {
        // The buttons are built from the cache as it stands now. A later change to the list shows
        // up only when the screen is built again.
        List<BackupStore.Snapshot> snapshots = RegionCastClient.backups();
        // Rows start at 44, which matches render's y after the heading (10), the description (+12)
        // and the gap (+22).
        int y = MARGIN + 34;

        for (BackupStore.Snapshot snapshot : snapshots) {
            int right = field_22789 - MARGIN;

            method_37063(class_4185.method_46430(class_2561.method_43470("Delete"), b -> {
                        RegionCastClient.send(RegionCommandPayload.Action.DELETE_BACKUP, snapshot.id());
                        // The new screen reads the same cached list until the server's next state
                        // message arrives, so the deleted row can still appear until then.
                        field_22787.method_1507(new BackupsScreen(parent));
                    })
                    .method_46434(right - BUTTON_WIDTH, y, BUTTON_WIDTH, 20).method_46431());

            // Restore sits left of Delete with a 4-pixel gap. On a 300-wide screen, Delete spans
            // 220 to 290 and Restore spans 146 to 216.
            method_37063(class_4185.method_46430(class_2561.method_43470("Restore"), b -> confirmRestore(snapshot))
                    .method_46434(right - BUTTON_WIDTH * 2 - 4, y, BUTTON_WIDTH, 20).method_46431());

            y += ROW_HEIGHT;
        }

        method_37063(class_4185.method_46430(class_2561.method_43470("Done"), b -> method_25419())
                .method_46434(field_22789 / 2 - 60, field_22790 - MARGIN - 20, 120, 20).method_46431());
    }

    /**
     * Asks before restoring, since a restore restarts the server and drops what
     * the chosen update brought in.
     */
    private void confirmRestore(BackupStore.Snapshot snapshot) {
        // On confirm, the callback sends RESTORE with the snapshot id and passes null to
        // method_1507. On cancel, it passes back this same instance, so the rows built earlier are
        // kept.
        field_22787.method_1507(new class_410(
                confirmed -> {
                    if (confirmed) {
                        RegionCastClient.send(RegionCommandPayload.Action.RESTORE, snapshot.id());
                        field_22787.method_1507(null);
                    } else {
                        field_22787.method_1507(BackupsScreen.this);
                    }
                },
                class_2561.method_43470("Restore " + snapshot.regions() + " region(s)?"),
                class_2561.method_43470("The world goes back to how it was before the update of "
                        + snapshot.when() + ". The server restarts to do it, and what that update"
                        + " brought in is dropped. You can always pull it in again.")
                        .method_27692(class_124.field_1080),
                class_2561.method_43470("Restore and restart"),
                class_2561.method_43470("Cancel")));
    }

    @Override
    public void method_25394(class_332 g, int mouseX, int mouseY, float delta) {
        super.method_25394(g, mouseX, mouseY, delta);

        List<BackupStore.Snapshot> snapshots = RegionCastClient.backups();
        int y = MARGIN;

        g.method_27535(field_22793,
                class_2561.method_43470("Backups").method_27692(class_124.field_1075), MARGIN, y, 0xFFFFFF);
        y += 12;

        g.method_27535(field_22793,
                class_2561.method_43470(
                        "Every update sets aside the regions it replaces. Restoring puts one batch back.")
                        .method_27692(class_124.field_1063),
                MARGIN, y, 0xFFFFFF);
        y += 22;

        // With no snapshots, the footer total is skipped too.
        if (snapshots.isEmpty()) {
            g.method_27535(field_22793,
                    class_2561.method_43470("No backups yet").method_27692(class_124.field_1080),
                    MARGIN, y + 2, 0xFFFFFF);
            return;
        }

        long total = 0;
        for (BackupStore.Snapshot snapshot : snapshots) {
            // The label width limit is labelRight - MARGIN. On a 300-wide screen labelRight = 300
            // - 10 - 140 - 12 = 138, so the text gets 128 pixels and ends 8 pixels left of Restore
            // at 146.
            int labelRight = field_22789 - MARGIN - BUTTON_WIDTH * 2 - 12;
            String line = snapshot.when() + "   "
                    + snapshot.regions() + " region(s)   "
                    + snapshot.sizeText();
            g.method_25303(field_22793, field_22793.method_27523(line, labelRight - MARGIN), MARGIN, y + 6, 0xFFFFFF);
            // Summed as a long so large per-snapshot byte counts do not overflow an int.
            total += snapshot.bytes();
            y += ROW_HEIGHT;
        }

        // Total disk space the listed backups take on the server.
        g.method_27535(field_22793,
                class_2561.method_43470("using " + BackupStore.sizeText(total) + " on the server")
                        .method_27692(class_124.field_1063),
                MARGIN, y + 4, 0xFFFFFF);
    }

    @Override
    public void method_25419() { field_22787.method_1507(parent); }

    @Override
    public boolean method_25421() { return false; }
}
