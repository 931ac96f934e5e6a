/*
 * Carries one client request to the server as an action plus a bounded text argument, a list of
 * region keys and a list of chunk keys. The static factories fill unused parts with an empty
 * string or empty lists, so every payload encodes all four parts. write and the buffer constructor
 * define the wire layout and must keep the same field order.
 */
package xyz.melvator.regioncast.net;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9139;

import xyz.melvator.regioncast.model.ChunkKey;
import xyz.melvator.regioncast.model.RegionKey;

/**
 * Client -&gt; server: a buffered change to the queue, or a map action.
 *
 * <p>An action ordinal the server does not know is read as {@code REFRESH}.
 */
public record RegionCommandPayload(RegionCommandPayload.Action action, String argument,
                                   List<RegionKey> regions, List<ChunkKey> chunks)
        implements class_8710 {

    /**
     * The same bound is given to the argument's write in write and to its read in the buffer
     * constructor, so keep the two in step.
     */
    private static final int MAX_ARGUMENT = 64;

    /**
     * Each action is sent as one byte holding its ordinal. Reordering or inserting constants
     * changes what existing senders mean, while appending keeps earlier ordinals intact.
     */
    public enum Action { ADD, REMOVE, ADD_CHUNKS, REMOVE_CHUNKS, CLEAR, REFRESH, RUN, RESTORE, DELETE_BACKUP }

    public static final class_8710.class_9154<RegionCommandPayload> TYPE =
            new class_8710.class_9154<>(class_2960.method_60655("regioncast", "region_command_v2"));

    public static final class_9139<class_2540, RegionCommandPayload> CODEC =
            class_8710.method_56484(RegionCommandPayload::write, RegionCommandPayload::new);

    public RegionCommandPayload(Action action, List<RegionKey> regions) {
        this(action, "", regions, List.of());
    }

    private RegionCommandPayload(class_2540 buf) {
        // Java evaluates these arguments left to right, which makes the read order match write:
        // action, argument, regions, then chunks.
        this(readAction(buf), buf.method_10800(MAX_ARGUMENT), readRegions(buf), readChunks(buf));
    }

    public static RegionCommandPayload ofChunks(Action action, List<ChunkKey> chunks) {
        return new RegionCommandPayload(action, "", List.of(), chunks);
    }

    public static RegionCommandPayload of(Action action) {
        return new RegionCommandPayload(action, "", List.of(), List.of());
    }

    public static RegionCommandPayload of(Action action, String argument) {
        return new RegionCommandPayload(action, argument, List.of(), List.of());
    }

    private static List<ChunkKey> readChunks(class_2540 buf) {
        int n = buf.method_10816();
        // Only the initial capacity is capped at 4096; the loop still reads all n keys, using the
        // key layout shared with RegionStatePayload.
        List<ChunkKey> list = new ArrayList<>(Math.min(n, 4096));
        for (int i = 0; i < n; i++) list.add(RegionStatePayload.readChunk(buf));
        return list;
    }

    private static Action readAction(class_2540 buf) {
        int ordinal = buf.readByte();
        // readByte is signed, so a byte above 127 arrives negative, and both ends are checked.
        // With nine actions, ordinal 9 or -1 decodes as REFRESH.
        if (ordinal < 0 || ordinal >= Action.values().length) return Action.REFRESH;
        return Action.values()[ordinal];
    }

    private static List<RegionKey> readRegions(class_2540 buf) {
        int n = buf.method_10816();
        List<RegionKey> list = new ArrayList<>(Math.min(n, 1024));
        for (int i = 0; i < n; i++) list.add(RegionStatePayload.readRegion(buf));
        return list;
    }

    private void write(class_2540 buf) {
        buf.method_52997(action.ordinal());
        buf.method_10788(argument, MAX_ARGUMENT);
        buf.method_10804(regions.size());
        for (RegionKey region : regions) RegionStatePayload.writeRegion(buf, region);
        buf.method_10804(chunks.size());
        for (ChunkKey chunk : chunks) RegionStatePayload.writeChunk(buf, chunk);
    }

    @Override
    public class_8710.class_9154<? extends class_8710> method_56479() {
        return TYPE;
    }
}
