// Stand-in for the game's PacketByteBuf (class_2540): a growable byte buffer with the VarInt,
// string, byte, long and boolean codings the game's network uses.
package net.minecraft;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class class_2540 {
    private byte[] bytes = new byte[64];
    private int writeIndex;
    private int readIndex;

    private void put(int b) {
        if (writeIndex == bytes.length) {
            bytes = Arrays.copyOf(bytes, bytes.length * 2);
        }
        bytes[writeIndex++] = (byte) b;
    }

    public byte readByte() {
        if (readIndex >= writeIndex) {
            throw new IndexOutOfBoundsException("readerIndex(" + readIndex + ") exceeds writerIndex(" + writeIndex + ")");
        }
        return bytes[readIndex++];
    }

    /** writeByte */
    public class_2540 method_52997(int value) {
        put(value);
        return this;
    }

    /** writeLong, big-endian */
    public class_2540 method_52974(long value) {
        for (int shift = 56; shift >= 0; shift -= 8) {
            put((int) (value >>> shift));
        }
        return this;
    }

    public long readLong() {
        long value = 0;
        for (int i = 0; i < 8; i++) {
            value = value << 8 | (readByte() & 0xFF);
        }
        return value;
    }

    /** writeBoolean */
    public class_2540 method_52964(boolean value) {
        put(value ? 1 : 0);
        return this;
    }

    public boolean readBoolean() {
        return readByte() != 0;
    }

    /** writeVarInt: seven bits a byte, low bits first, the high bit set on all but the last. */
    public class_2540 method_10804(int value) {
        while ((value & ~0x7F) != 0) {
            put(value & 0x7F | 0x80);
            value >>>= 7;
        }
        put(value);
        return this;
    }

    /** readVarInt */
    public int method_10816() {
        int value = 0;
        for (int shift = 0; ; shift += 7) {
            if (shift >= 35) {
                throw new IllegalStateException("VarInt too big");
            }
            byte b = readByte();
            value |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) {
                return value;
            }
        }
    }

    /** writeString */
    public class_2540 method_10814(String value) {
        return method_10788(value, Short.MAX_VALUE);
    }

    /** writeString with a length limit in characters */
    public class_2540 method_10788(String value, int maxLength) {
        if (value.length() > maxLength) {
            // For an over-long string the game's buffer raises netty's EncoderException rather
            // than IllegalArgumentException.
            throw new IllegalArgumentException("String too big (was " + value.length() + " characters, max " + maxLength + ")");
        }
        byte[] utf8 = value.getBytes(StandardCharsets.UTF_8);
        method_10804(utf8.length);
        for (byte b : utf8) {
            put(b);
        }
        return this;
    }

    /** readString */
    public String method_19772() {
        return method_10800(Short.MAX_VALUE);
    }

    /** readString with a length limit in characters */
    public String method_10800(int maxLength) {
        int length = method_10816();
        // The game raises netty's DecoderException for these cases, each with its own message;
        // here all three give IllegalStateException with one message.
        if (length > maxLength * 3 || length < 0 || readIndex + length > writeIndex) {
            throw new IllegalStateException("The received encoded string buffer length is not valid: " + length);
        }
        String value = new String(bytes, readIndex, length, StandardCharsets.UTF_8);
        readIndex += length;
        if (value.length() > maxLength) {
            throw new IllegalStateException("The received string length is longer than maximum allowed (" + value.length() + " > " + maxLength + ")");
        }
        return value;
    }
}
