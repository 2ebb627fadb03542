/*
 * Immutable record of one chunk of serial data: its direction, two 16-byte ids held as
 * 32-character lowercase hex, a sequence number, a stream offset and a timestamp, plus its binary
 * wire form. encode writes a fixed 60-byte big-endian header followed by the payload, and decode
 * reverses this. Both reject an empty or oversized payload and seq zero with a PROTOCOL_ERROR
 * fault, so any decoded frame re-encodes.
 */
package ru.dorlenix.check;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

final class SerialFrame {
    static final int BLOCK = 32_768;
    /**
     * A 4-byte magic, two 16-byte ids and three 8-byte longs: 4 + 32 + 24 = 60.
     */
    static final int HEADER = 60;
    static final int WINDOW = 256 * 1024;

    final boolean tx;
    final String generation;
    final String connection;
    final long seq;
    final long offset;
    final long nanos;
    final byte[] bytes;

    SerialFrame(boolean tx, String generation, String connection, long seq,
                long offset, long nanos, byte[] bytes) {
        this.tx = tx;
        this.generation = generation;
        this.connection = connection;
        this.seq = seq;
        this.offset = offset;
        this.nanos = nanos;
        // Copied, so later changes to the caller's array do not alter the frame.
        this.bytes = bytes.clone();
    }

    static byte[] hex(String value) {
        // Accepts exactly 32 lowercase hex digits and parses two characters per byte.
        if (!value.matches("[a-f0-9]{32}")) throw WireJson.fault("PROTOCOL_ERROR");
        byte[] result = new byte[16];
        for (int i = 0; i < result.length; i++) {
            result[i] = (byte) Integer.parseInt(value.substring(i * 2, i * 2 + 2), 16);
        }
        return result;
    }

    /**
     * High nibble first, then low; e.g. byte 0x3A becomes "3a". Works for any length.
     */
    static String hex(byte[] value) {
        StringBuilder result = new StringBuilder();
        final String digits = "0123456789abcdef";
        for (byte next : value) {
            result.append(digits.charAt((next & 255) >>> 4))
                    .append(digits.charAt(next & 15));
        }
        return result.toString();
    }

    /**
     * Also throws through hex when generation or connection is not valid 32-character hex; the
     * magic chosen depends on tx.
     */
    byte[] encode() {
        if (bytes.length < 1 || bytes.length > BLOCK || seq == 0) {
            throw WireJson.fault("PROTOCOL_ERROR");
        }
        return ByteBuffer.allocate(HEADER + bytes.length)
                .order(ByteOrder.BIG_ENDIAN)
                .putInt(tx ? 0x54423354 : 0x54423352)
                .put(hex(generation))
                .put(hex(connection))
                .putLong(seq)
                .putLong(offset)
                .putLong(nanos)
                .put(bytes)
                .array();
    }

    static SerialFrame decode(byte[] value) {
        // The length must exceed the header, so at least one payload byte is present, and the
        // payload may be at most BLOCK bytes.
        if (value.length <= HEADER || value.length > HEADER + BLOCK) {
            throw WireJson.fault("PROTOCOL_ERROR");
        }
        ByteBuffer input = ByteBuffer.wrap(value).order(ByteOrder.BIG_ENDIAN);
        int magic = input.getInt();
        if (magic != 0x54423354 && magic != 0x54423352) {
            throw WireJson.fault("PROTOCOL_ERROR");
        }
        byte[] generation = new byte[16];
        byte[] connection = new byte[16];
        input.get(generation).get(connection);
        long seq = input.getLong();
        long offset = input.getLong();
        long nanos = input.getLong();
        if (seq == 0) throw WireJson.fault("PROTOCOL_ERROR");
        // tx is recovered from which of the two accepted magic values matched.
        return new SerialFrame(magic == 0x54423354, hex(generation), hex(connection),
                seq, offset, nanos, Arrays.copyOfRange(value, HEADER, value.length));
    }
}
