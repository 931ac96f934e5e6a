/*
 * Holds RegionCast settings as a string map that is read from and written back to a key=value
 * file. Typed getters turn a missing or malformed entry into a built-in default. loadOrCreate is
 * the entry point: when no file exists it writes a fresh one from DEFAULTS, and otherwise it
 * parses each line and adds back any default keys the file lacks. save writes the fixed TEMPLATE
 * header followed by every stored pair sorted by key, so a rewritten file always starts with that
 * header.
 */
package xyz.melvator.regioncast.server;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * regioncast.properties. The source world and backup paths in here are resolved relative to the
 * destination world folder unless they are absolute.
 */
public final class RegionCastConfig {
    public static final String DEFAULT_SOURCE = "../source_world";
    public static final String DEFAULT_BACKUP_DIR = "../regioncast-backups";
    public static final int DEFAULT_BACKUP_KEEP = 3;

    /**
     * Written verbatim at the top of every saved file; on load, its lines start with # and are
     * never read as settings.
     */
    private static final String TEMPLATE = """
            # RegionCast: pulls region files from another server's world into this one.
            #
            # source_world: path to the world folder to copy FROM, relative to the server
            #   working directory or absolute. Mount it read only; this mod never writes there.
            # rcon_*: the source server's RCON, used to run save-off before copying and save-on
            #   after. Leave rcon_host empty to skip it, at the risk of copying a region file
            #   while the source is midway through writing it.
            # permission_level: vanilla operator level needed to open the map and queue regions.
            # require_empty: refuse to run an update while players are online here.
            # backup_keep: how many updates stay undoable. Each one holds the region files it
            #   replaced, so a batch of 60 regions costs roughly the size of those 60 regions.
            #   Set it to 0 to never back anything up, and remember that an update cannot then
            #   be taken back at all.
            # backup_dir: where those snapshots live, relative to the world folder or absolute.
            #   Keep it OUTSIDE the world folder.
            """;

    /**
     * Holds raw trimmed strings as read or defaulted; the getters parse them on each call, so a
     * bad value is never rejected at load time.
     */
    private final Map<String, String> values = new HashMap<>();
    private final List<String> comments = new ArrayList<>();

    public String sourceWorld() {
        return get("source_world", DEFAULT_SOURCE);
    }

    public String rconHost() {
        return get("rcon_host", "");
    }

    public int rconPort() {
        return getInt("rcon_port", 25575);
    }

    public String rconPassword() {
        return get("rcon_password", "");
    }

    public int rconTimeoutMillis() {
        return getInt("rcon_timeout_millis", 5000);
    }

    /**
     * Reports RCON as configured only when both host and password are non-blank, so a host with an
     * empty password counts as none.
     */
    public boolean hasRcon() {
        return !rconHost().isBlank() && !rconPassword().isBlank();
    }

    public int permissionLevel() {
        return getInt("permission_level", 3);
    }

    public boolean requireEmpty() {
        return getBoolean("require_empty", false);
    }

    /**
     * Negative counts are clamped, so backup_keep=-2 reads as 0.
     */
    public int backupKeep() {
        return Math.max(0, getInt("backup_keep", DEFAULT_BACKUP_KEEP));
    }

    public String backupDir() {
        return get("backup_dir", DEFAULT_BACKUP_DIR);
    }

    /**
     * This key is absent from DEFAULTS, so it is never written to the file and reads as 10 unless
     * added by hand.
     */
    public int restartWarningSeconds() {
        return getInt("restart_warning_seconds", 10);
    }

    private String get(String key, String fallback) {
        String value = values.get(key);
        return value == null ? fallback : value;
    }

    /**
     * The fallback is turned into a string so that a missing key goes through the same parse as a
     * present one; " 7 " gives 7, while "abc" or an int-overflowing "99999999999" falls back.
     */
    private int getInt(String key, int fallback) {
        try {
            return Integer.parseInt(get(key, String.valueOf(fallback)).trim());
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }

    /**
     * Only "true" in any case, or "1", counts as true, so "yes" or "on" read as false.
     */
    private boolean getBoolean(String key, boolean fallback) {
        String value = get(key, String.valueOf(fallback)).trim();
        return value.equalsIgnoreCase("true") || value.equals("1");
    }

    /**
     * These keys are written to a new file and restored into an existing one on load; Map.of
     * leaves iteration order unspecified, but save sorts the keys anyway.
     */
    private static final Map<String, String> DEFAULTS = Map.of(
            "source_world", DEFAULT_SOURCE,
            "rcon_host", "",
            "rcon_port", "25575",
            "rcon_password", "",
            "permission_level", "3",
            "require_empty", "false",
            "backup_keep", String.valueOf(DEFAULT_BACKUP_KEEP),
            "backup_dir", DEFAULT_BACKUP_DIR
    );

    public static RegionCastConfig loadOrCreate(Path file) throws IOException {
        RegionCastConfig config = new RegionCastConfig();
        // Anything that is not a regular file, including a missing path, gets a full default file
        // written.
        if (!Files.isRegularFile(file)) {
            config.values.putAll(DEFAULTS);
            config.save(file);
            return config;
        }
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            String trimmed = line.trim();
            if (trimmed.isEmpty() || trimmed.startsWith("#")) {
                config.comments.add(line);
                continue;
            }
            // Splitting at the first '=' lets values contain '=' (rcon_password=a=b stores "a=b");
            // lines with no '=' or an empty key are dropped, and a repeated key keeps its last
            // value.
            int equals = trimmed.indexOf('=');
            if (equals <= 0) {
                continue;
            }
            config.values.put(trimmed.substring(0, equals).trim(), trimmed.substring(equals + 1).trim());
        }
        // Fill in any default keys missing from the file and write them back.
        boolean added = false;
        for (Map.Entry<String, String> fallback : DEFAULTS.entrySet()) {
            if (!config.values.containsKey(fallback.getKey())) {
                config.values.put(fallback.getKey(), fallback.getValue());
                added = true;
            }
        }
        // A complete file is left untouched; when one is rewritten, its layout becomes TEMPLATE
        // plus the sorted pairs.
        if (added) {
            config.save(file);
        }
        return config;
    }

    public void save(Path file) throws IOException {
        // getParent is null for a bare file name, and then there is no folder to create.
        Path parent = file.getParent();
        if (parent != null) {
            Files.createDirectories(parent);
        }
        StringBuilder text = new StringBuilder(TEMPLATE);
        values.entrySet().stream()
                .sorted(Map.Entry.comparingByKey())
                .forEach(entry -> text.append(entry.getKey()).append('=').append(entry.getValue()).append('\n'));
        Files.writeString(file, text.toString(), StandardCharsets.UTF_8);
    }
}
