/*
 * Opens a TCP socket to an RCON server, logs in with a password, then sends text commands and
 * returns the body of each reply. connect uses one timeout both for the connection and for every
 * later read, so a silent server makes a read throw instead of blocking forever. A failed login
 * closes the socket before the exception is rethrown. Every packet carries the same request id,
 * and command takes exactly one packet as its reply.
 */
package xyz.melvator.regioncast.sync;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

//Minimal RCON client.

public final class RconClient implements AutoCloseable {

	/**
	 * Replies are not matched by this id. Only the value -1 in a reply has a meaning: a rejected
	 * login.
	 */
	private static final int REQUEST_ID = 0x5243; // "RC"

	private final Socket socket;
	private final InputStream in;
	private final OutputStream out;

	private RconClient(Socket socket) throws IOException {
		this.socket = socket;
		// RconPacket.read wraps this stream in a new DataInputStream on each call, so any
		// read-ahead buffer has to live here, where it is kept across calls.
		this.in = new BufferedInputStream(socket.getInputStream());
		this.out = socket.getOutputStream();
	}

	// Connects and authenticates. Throws java.io.IOException on connection failure or a wrong password.
	public static RconClient connect(String host, int port, String password, int timeoutMillis) throws IOException {
		Socket socket = new Socket();
		socket.connect(new InetSocketAddress(host, port), timeoutMillis);
		socket.setSoTimeout(timeoutMillis);
		RconClient client = new RconClient(socket);
		try {
			client.authenticate(password);
			return client;
		} catch (IOException e) {
			client.close();
			throw e;
		}
	}

	private void authenticate(String password) throws IOException {
		send(new RconPacket(REQUEST_ID, RconPacket.TYPE_AUTH, password));
		// The server may first send an empty RESPONSE_VALUE before AUTH_RESPONSE.
		RconPacket reply = RconPacket.read(in);
		if (reply.type() == RconPacket.TYPE_RESPONSE) {
			reply = RconPacket.read(in);
		}
		// Only a request id of -1 counts as a rejection. The type of this reply is not checked.
		if (reply.isAuthFailure()) {
			throw new IOException("RCON password rejected");
		}
	}

	public String command(String command) throws IOException {
		send(new RconPacket(REQUEST_ID, RconPacket.TYPE_COMMAND, command));
		// Only the body of a single reply packet is returned. Its id and type are not compared.
		return RconPacket.read(in).body();
	}

	private void send(RconPacket packet) throws IOException {
		out.write(packet.encode());
		out.flush();
	}

	@Override
	public void close() {
		try {
			socket.close();
		} catch (IOException ignored) {
		}
	}
}
