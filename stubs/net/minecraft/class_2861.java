// Stand-in for the game's RegionFile (class_2861), doing its real work on Anvil files: an 8 KiB
// header of 1024 chunk locations (sector offset << 8 | sector count, 4 KiB sectors) and 1024
// timestamps, then each chunk as its byte length, a compression byte and the data. Chunks are
// written with zlib and read as gzip (1), zlib (2) or uncompressed (3); the 128 bit of the
// compression byte puts the data in the external file c.<x>.<z>.mcc in the given directory.
package net.minecraft;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.BitSet;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

public class class_2861 implements AutoCloseable {
    private static final int SECTOR = 4096;
    private static final int EXTERNAL = 128;
    private static final int ZLIB = 2;

    private final FileChannel channel;
    private final Path directory;
    private final int[] locations = new int[1024];
    private final int[] timestamps = new int[1024];
    private final BitSet used = new BitSet();

    public class_2861(class_9240 key, Path path, Path directory, boolean dsync) throws IOException {
        // The game's RegionFile throws IllegalArgumentException when directory is not a directory;
        // the stub takes it as given and never uses key.
        this.directory = directory;
        this.channel = dsync
                ? FileChannel.open(path, StandardOpenOption.CREATE, StandardOpenOption.READ, StandardOpenOption.WRITE, StandardOpenOption.DSYNC)
                : FileChannel.open(path, StandardOpenOption.CREATE, StandardOpenOption.READ, StandardOpenOption.WRITE);
        used.set(0, 2);
        ByteBuffer header = ByteBuffer.allocate(2 * SECTOR);
        channel.read(header, 0);
        header.flip();
        if (header.limit() < 2 * SECTOR) {
            // A new or cut short file: an empty header.
            channel.write(ByteBuffer.allocate(2 * SECTOR), 0);
            return;
        }
        long sectors = (channel.size() + SECTOR - 1) / SECTOR;
        for (int i = 0; i < 1024; i++) {
            locations[i] = header.getInt(i * 4);
            timestamps[i] = header.getInt(SECTOR + i * 4);
            int start = locations[i] >>> 8;
            int count = locations[i] & 0xFF;
            if (locations[i] != 0 && start >= 2 && start + count <= sectors) {
                used.set(start, start + count);
            } else {
                locations[i] = 0;
            }
        }
    }

    private static int index(class_1923 pos) {
        return (pos.field_9181 & 31) + (pos.field_9180 & 31) * 32;
    }

    private Path externalFile(class_1923 pos) {
        return directory.resolve("c." + pos.field_9181 + "." + pos.field_9180 + ".mcc");
    }

    /** The length field and compression byte at the chunk's first sector, or null when it has none. */
    private ByteBuffer chunkHeader(class_1923 pos) throws IOException {
        int location = locations[index(pos)];
        if (location == 0) {
            return null;
        }
        ByteBuffer head = ByteBuffer.allocate(5);
        channel.read(head, (long) (location >>> 8) * SECTOR);
        head.flip();
        return head.remaining() == 5 ? head : null;
    }

    /** isChunkValid */
    public boolean method_21879(class_1923 pos) {
        try {
            ByteBuffer head = chunkHeader(pos);
            if (head == null) {
                return false;
            }
            int length = head.getInt();
            byte compression = head.get();
            // Unlike the game, no check is made that the compression byte names a known format. An
            // external entry must have length 1, which the game does not require, and a stored
            // length of 1 counts as invalid here but valid in the game.
            if ((compression & EXTERNAL) != 0) {
                return length == 1 && Files.isRegularFile(externalFile(pos));
            }
            return length > 1 && length + 4 <= (locations[index(pos)] & 0xFF) * SECTOR;
        } catch (IOException e) {
            return false;
        }
    }

    /** getChunkInputStream: the decompressed chunk data, null when the chunk is absent. */
    public DataInputStream method_21873(class_1923 pos) throws IOException {
        ByteBuffer head = chunkHeader(pos);
        if (head == null) {
            return null;
        }
        int length = head.getInt();
        int compression = head.get() & 0xFF;
        byte[] data;
        if ((compression & EXTERNAL) != 0) {
            Path external = externalFile(pos);
            if (!Files.isRegularFile(external)) {
                return null;
            }
            data = Files.readAllBytes(external);
        } else {
            if (length <= 1 || length + 4 > (locations[index(pos)] & 0xFF) * SECTOR) {
                return null;
            }
            ByteBuffer body = ByteBuffer.allocate(length - 1);
            channel.read(body, (long) (locations[index(pos)] >>> 8) * SECTOR + 5);
            data = body.array();
        }
        InputStream raw = new ByteArrayInputStream(data);
        InputStream in = switch (compression & ~EXTERNAL) {
            // The game also reads LZ4 chunks (type 4); here that type gives null, as any unknown
            // type does.
            case 1 -> new GZIPInputStream(raw);
            case ZLIB -> new InflaterInputStream(raw);
            case 3 -> raw;
            default -> null;
        };
        return in == null ? null : new DataInputStream(new BufferedInputStream(in));
    }

    /** getChunkOutputStream: the chunk is written into the file when the stream closes. */
    public DataOutputStream method_21881(class_1923 pos) {
        ByteArrayOutputStream compressed = new ByteArrayOutputStream() {
            @Override
            public void close() throws IOException {
                class_2861.this.write(pos, toByteArray());
            }
        };
        // Always zlib here, whereas the game compresses with the format its
        // region-file-compression setting names, which is zlib unless changed.
        return new DataOutputStream(new DeflaterOutputStream(compressed));
    }

    private synchronized void write(class_1923 pos, byte[] data) throws IOException {
        int i = index(pos);
        int old = locations[i];
        Path external = externalFile(pos);
        boolean outside = data.length + 5 > 255 * SECTOR;
        ByteBuffer chunk;
        if (outside) {
            Path temp = directory.resolve(external.getFileName() + ".tmp");
            Files.write(temp, data);
            Files.move(temp, external, StandardCopyOption.REPLACE_EXISTING);
            chunk = ByteBuffer.allocate(5).putInt(1).put((byte) (ZLIB | EXTERNAL));
        } else {
            chunk = ByteBuffer.allocate(5 + data.length).putInt(data.length + 1).put((byte) ZLIB).put(data);
        }
        chunk.flip();
        int count = (chunk.remaining() + SECTOR - 1) / SECTOR;
        int start = 2;
        while (used.nextSetBit(start) != -1 && used.nextSetBit(start) < start + count) {
            start = used.nextClearBit(used.nextSetBit(start));
        }
        channel.write(chunk, (long) start * SECTOR);
        used.set(start, start + count);
        locations[i] = start << 8 | count;
        timestamps[i] = (int) (System.currentTimeMillis() / 1000);
        writeHeader(i);
        if (old != 0) {
            used.clear(old >>> 8, (old >>> 8) + (old & 0xFF));
        }
        if (!outside) {
            Files.deleteIfExists(external);
        }
    }

    private void writeHeader(int i) throws IOException {
        channel.write(ByteBuffer.allocate(4).putInt(0, locations[i]), i * 4L);
        channel.write(ByteBuffer.allocate(4).putInt(0, timestamps[i]), SECTOR + i * 4L);
    }

    /** delete */
    public synchronized void method_31740(class_1923 pos) throws IOException {
        int i = index(pos);
        int old = locations[i];
        if (old == 0) {
            return;
        }
        locations[i] = 0;
        timestamps[i] = 0;
        writeHeader(i);
        used.clear(old >>> 8, (old >>> 8) + (old & 0xFF));
        Files.deleteIfExists(externalFile(pos));
    }

    /** sync */
    public void method_26981() throws IOException {
        channel.force(true);
    }

    @Override
    public void close() throws IOException {
        try {
            // Pads the file to whole sectors, as the game leaves it.
            long size = channel.size();
            long padded = (size + SECTOR - 1) / SECTOR * SECTOR;
            if (padded != size) {
                channel.write(ByteBuffer.allocate((int) (padded - size)), size);
            }
            channel.force(true);
        } finally {
            channel.close();
        }
    }
}
