/*
 * Turns the configured path strings into normalized locations anchored on the server's world
 * folder, so that callers never resolve paths themselves.
 */
package xyz.melvator.regioncast.server;

import java.nio.file.Path;

import net.minecraft.class_5218;
import net.minecraft.server.MinecraftServer;

/** Resolves every file RegionCast touches from the destination world folder. */
public record RegionCastPaths(
        Path sourceWorld,
        Path destinationWorld,
        Path ledgerFile,
        Path queueFile,
        Path chunkLedgerFile,
        Path chunkQueueFile,
        Path backupDir,
        Path workDir
) {
    public static RegionCastPaths of(MinecraftServer server, RegionCastConfig config) {
        // Everything below hangs off this folder; normalize folds "..", so a world at /srv/world
        // puts the ledger and queue files in /srv/config.
        Path destinationWorld = server.method_27050(class_5218.field_24188).normalize();
        Path configDir = destinationWorld.resolve("../config").normalize();
        // Path.resolve returns an absolute config value unchanged, so only a relative source_world
        // or backup_dir lands beside the world; the default ../source_world becomes
        // /srv/source_world, and workDir always sits inside backupDir.
        return new RegionCastPaths(
                destinationWorld.resolve(config.sourceWorld()).normalize(),
                destinationWorld,
                configDir.resolve("regioncast-ledger.txt"),
                configDir.resolve("regioncast-queue.txt"),
                configDir.resolve("regioncast-chunk-ledger.txt"),
                configDir.resolve("regioncast-chunk-queue.txt"),
                destinationWorld.resolve(config.backupDir()).normalize(),
                destinationWorld.resolve(config.backupDir()).normalize().resolve("work")
        );
    }

    /**
     * Uses the same anchor as of, so a world at /srv/world gives
     * /srv/config/regioncast.properties, next to the ledgers.
     */
    public static Path configFile(MinecraftServer server) {
        return server.method_27050(class_5218.field_24188).resolve("../config/regioncast.properties").normalize();
    }
}
