/*
 * Encodes and decodes one RCON frame in little-endian byte order. encode writes a length equal to
 * the bytes that follow it: requestId, type, the UTF-8 body and two zero bytes. A body of "list"
 * gives a length of 14 and an array of 18 bytes. read checks the length, reads that many bytes,
 * then takes the body up to the first zero byte.
 */
package xyz.melvator.regioncast.sync;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

//A single RCON packet frame: int32(length) int32(requestId) int32(type) body\0 then one extra \0.

public record RconPacket(int requestId, int type, String body) {

	public static final int TYPE_AUTH = 3;
	public static final int TYPE_COMMAND = 2;
	public static final int TYPE_RESPONSE = 0;
	/** requestId returned to a failed AUTH. */
	public static final int AUTH_FAILED = -1;

	private static final int OVERHEAD = 10; // requestId + type + two null terminators
	/**
	 * 1 << 22 is 4,194,304 bytes. It bounds the buffer allocated in read before readFully.
	 */
	private static final int MAX_LENGTH = 1 << 22; // sanity cap

	public byte[] encode() {
		byte[] payload = body.getBytes(StandardCharsets.UTF_8);
		ByteBuffer buf = ByteBuffer.allocate(4 + OVERHEAD + payload.length).order(ByteOrder.LITTLE_ENDIAN);
		buf.putInt(OVERHEAD + payload.length);
		buf.putInt(requestId);
		buf.putInt(type);
		buf.put(payload);
		buf.put((byte) 0);
		buf.put((byte) 0);
		return buf.array();
	}

	public static RconPacket read(InputStream in) throws IOException {
		DataInputStream data = new DataInputStream(in);
		// DataInputStream.readInt reads big-endian, so reversing its bytes gives the little-endian
		// value.
		int length = Integer.reverseBytes(data.readInt()); // wire is little-endian
		// 8 covers only requestId and type, which is the smallest frame that can be parsed.
		if (length < 8 || length > MAX_LENGTH) {
			throw new IOException("bogus RCON packet length: " + length);
		}
		byte[] rest = new byte[length];
		data.readFully(rest);
		ByteBuffer buf = ByteBuffer.wrap(rest).order(ByteOrder.LITTLE_ENDIAN);
		int requestId = buf.getInt();
		int type = buf.getInt();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		// Bytes after the first zero are dropped. A body with no terminator runs to the end of the
		// frame.
		while (buf.hasRemaining()) {
			byte b = buf.get();
			if (b == 0) {
				break;
			}
			body.write(b);
		}
		return new RconPacket(requestId, type, body.toString(StandardCharsets.UTF_8));
	}

	public boolean isAuthFailure() {
		return requestId == AUTH_FAILED;
	}
}
