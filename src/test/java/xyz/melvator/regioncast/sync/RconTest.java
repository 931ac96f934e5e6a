/*
 * Checks how a run guards the source server over RCON, using a loopback peer thread that
 * authenticates against a set password, records each command and answers "ok". Each command is
 * recorded with " after the copy" once the region file exists in the destination world, so the
 * lists show which commands come before the copy and which after it. Runs use a TestGame pointed
 * at the peer with region 0, 0 queued, and one test checks the frame format byte by byte.
 */
package xyz.melvator.regioncast.sync;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import xyz.melvator.regioncast.RegionCast;
import xyz.melvator.regioncast.TestGame;

/** The RCON guard around a run, against a loopback peer that speaks RCON's frames. */
class RconTest {
    @TempDir
    Path folder;

    /**
     * The peer thread writes this list while the test thread reads it, hence a concurrent list.
     */
    private final List<String> received = new CopyOnWriteArrayList<>();
    private ServerSocket peer;
    /** A command the peer hangs up on instead of answering. */
    private volatile String hangUpOn;

    /** Answers as the source server would, with an empty response ahead of the auth answer. */
    private int startPeer(String password) throws IOException {
        // Port 0 lets the system pick a free port, which startPeer returns for the game's
        // settings.
        peer = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(() -> {
            // Connections are served one at a time; after a client hangs up the loop accepts the
            // next one, which must authenticate again.
            while (!peer.isClosed()) {
                try (Socket socket = peer.accept()) {
                    InputStream in = socket.getInputStream();
                    OutputStream out = socket.getOutputStream();
                    RconPacket auth = RconPacket.read(in);
                    out.write(new RconPacket(auth.requestId(), RconPacket.TYPE_RESPONSE, "").encode());
                    // Type 2 is the same value as TYPE_COMMAND, as the encoded frame below shows;
                    // a wrong password is answered with id -1.
                    out.write(new RconPacket(auth.body().equals(password) ? auth.requestId() : -1, 2, "").encode());
                    while (true) {
                        RconPacket command = RconPacket.read(in);
                        received.add(command.body() + (Files.exists(folder.resolve("world/region/r.0.0.mca")) ? " after the copy" : ""));
                        // Leaving without a reply closes the socket through try-with-resources, so
                        // the client's read fails.
                        if (command.body().equals(hangUpOn)) {
                            break;
                        }
                        out.write(new RconPacket(command.requestId(), RconPacket.TYPE_RESPONSE, "ok").encode());
                    }
                } catch (IOException closed) {
                    // The client hung up, or the test ended.
                }
            }
        });
        thread.setDaemon(true);
        thread.start();
        return peer.getLocalPort();
    }

    @AfterEach
    void stopPeer() throws IOException {
        if (peer != null) {
            peer.close();
        }
    }

    private TestGame game(int port, String password) throws IOException {
        TestGame.writeRegion(folder.resolve("source_world"), "", 0, 0, "source");
        TestGame game = new TestGame(folder, "rcon_host=" + InetAddress.getLoopbackAddress().getHostAddress(),
                "rcon_port=" + port, "rcon_password=" + password);
        game.run("rc add 0 0 0");
        return game;
    }

    @Test
    void aRunHoldsTheSourceSavesAroundTheCopy() throws IOException {
        TestGame game = game(startPeer("secret"), "secret");
        game.run("rc run");
        // rc run by itself only sends list; the save commands wait until stopping the game
        // performs the copy.
        assertEquals(List.of("list"), received);
        game.stopped();
        assertEquals(List.of("list", "save-off", "save-all flush", "save-on after the copy"), received);
    }

    @Test
    void aFlushThatFailsAfterSaveOffStillEndsWithSaveOn() throws IOException {
        hangUpOn = "save-all flush";
        TestGame game = game(startPeer("secret"), "secret");
        game.run("rc run");
        game.stopped();
        // The same four commands arrive even though the peer dropped the connection on the flush,
        // so save-on came over a new, re-authenticated connection.
        assertEquals(List.of("list", "save-off", "save-all flush", "save-on after the copy"), received);
    }

    @Test
    void aWrongPasswordOrNoServerRefusesTheRun() throws IOException {
        TestGame game = game(startPeer("secret"), "wrong");
        assertEquals("Cannot update: cannot reach the source server over RCON: RCON password rejected", game.run("rc run"));
        peer.close();
        assertTrue(game.run("rc run").startsWith("Cannot update: cannot reach the source server over RCON: "));
        assertFalse(RegionCast.isCountingDown());
        assertTrue(received.isEmpty());
        game.stopped();
        assertFalse(Files.exists(folder.resolve("world/region/r.0.0.mca")), "nothing was armed");
    }

    @Test
    void framesAreLittleEndianWithTwoTerminatorsAndCheckedLengths() throws IOException {
        byte[] frame = new RconPacket(0x01020304, RconPacket.TYPE_COMMAND, "ab").encode();
        // 12 = 4 bytes of id + 4 of type + 2 of body + 2 zero terminators; the id 0x01020304 goes
        // out low byte first, as 4, 3, 2, 1.
        assertArrayEquals(new byte[] {12, 0, 0, 0, 4, 3, 2, 1, 2, 0, 0, 0, 'a', 'b', 0, 0}, frame);
        assertEquals(new RconPacket(0x01020304, 2, "ab"), RconPacket.read(new ByteArrayInputStream(frame)));
        IOException bogus = assertThrows(IOException.class,
                () -> RconPacket.read(new ByteArrayInputStream(new byte[] {7, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0})));
        // A length of 7 could not hold even the 10 bytes of a frame with an empty body.
        assertEquals("bogus RCON packet length: 7", bogus.getMessage());
        // These four bytes give a length of 0x7F000000 with nothing after it, which must also
        // fail.
        assertThrows(IOException.class, () -> RconPacket.read(new ByteArrayInputStream(new byte[] {0, 0, 0, 0x7F})));
        assertTrue(new RconPacket(RconPacket.AUTH_FAILED, 2, "").isAuthFailure());
    }
}
