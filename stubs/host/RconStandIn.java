// A plain stand-in for the source server's RCON (the game's server can't be had here). Listens on
// loopback, speaks RCON's frames (int32 length, int32 request id, int32 type, body, two zero
// bytes, little-endian), answers a wrong password with the id -1, replies to each command with a
// frame and prints each command it receives.
// Usage: RconStandIn <port> <password>
package host;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

public final class RconStandIn {
    private RconStandIn() {
    }

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        String password = args[1];
        try (ServerSocket listener = new ServerSocket(port, 50, InetAddress.getLoopbackAddress())) {
            System.out.println("RCON stand-in listening on " + listener.getLocalSocketAddress());
            while (true) {
                // Connections are served one after another on this thread, so a second client
                // waits until the first one closes; the game's server gives each RCON client its
                // own thread.
                try (Socket socket = listener.accept()) {
                    serve(socket, password);
                } catch (IOException e) {
                    System.out.println("connection ended: " + e.getMessage());
                }
            }
        }
    }

    private static void serve(Socket socket, String password) throws IOException {
        DataInputStream in = new DataInputStream(socket.getInputStream());
        OutputStream out = socket.getOutputStream();
        boolean authenticated = false;
        while (true) {
            int length;
            try {
                length = Integer.reverseBytes(in.readInt());
            } catch (IOException closed) {
                return;
            }
            byte[] frame = new byte[length];
            in.readFully(frame);
            ByteBuffer buf = ByteBuffer.wrap(frame).order(ByteOrder.LITTLE_ENDIAN);
            int id = buf.getInt();
            int type = buf.getInt();
            String body = new String(frame, 8, Math.max(0, length - 10), StandardCharsets.UTF_8);
            if (type == 3) {
                authenticated = body.equals(password);
                System.out.println(authenticated ? "authenticated" : "wrong password");
                out.write(frame(authenticated ? id : -1, 2, ""));
            } else if (type == 2 && authenticated) {
                System.out.println("command: " + body);
                out.write(frame(id, 0, run(body)));
            } else {
                out.write(frame(-1, 2, ""));
            }
            out.flush();
        }
    }

    /**
     * Only four commands get a fixed reply and nothing is run; the game's server runs the command
     * and replies with its real output.
     */
    private static String run(String command) {
        return switch (command) {
            case "list" -> "There are 0 of a max of 20 players online: ";
            case "save-off" -> "Automatic saving is now disabled";
            case "save-on" -> "Automatic saving is now enabled";
            case "save-all flush" -> "Saving the game (this may take a moment!)Saved the game";
            default -> "Unknown or incomplete command: " + command;
        };
    }

    private static byte[] frame(int id, int type, String body) {
        byte[] text = body.getBytes(StandardCharsets.UTF_8);
        ByteBuffer buf = ByteBuffer.allocate(14 + text.length).order(ByteOrder.LITTLE_ENDIAN);
        buf.putInt(10 + text.length).putInt(id).putInt(type).put(text).put((byte) 0).put((byte) 0);
        return buf.array();
    }
}
