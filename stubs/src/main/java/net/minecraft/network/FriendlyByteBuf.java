/* Stand-in for Minecraft's FriendlyByteBuf: a plain replacement with only what Cruor calls; not the game's code. */
package net.minecraft.network;

import java.util.Arrays;

/**
 * A growable big-endian byte buffer with separate read and write positions. Reads past the
 * written bytes throw {@link IndexOutOfBoundsException}.
 */
public class FriendlyByteBuf {
    private byte[] data = new byte[64];
    private int readerIndex;
    private int writerIndex;

    /** An empty buffer (host hook: the network channel encodes into one). */
    public FriendlyByteBuf() {
    }

    /** Bytes written and not yet read. */
    public int readableBytes() {
        return writerIndex - readerIndex;
    }

    /** Appends the given bytes (host hook for copying a message between sides). */
    public FriendlyByteBuf writeBytes(byte[] bytes) {
        ensure(bytes.length);
        System.arraycopy(bytes, 0, data, writerIndex, bytes.length);
        writerIndex += bytes.length;
        return this;
    }

    /** Reads {@code out.length} bytes into {@code out} (host hook for copying a message between sides). */
    public FriendlyByteBuf readBytes(byte[] out) {
        check(out.length);
        System.arraycopy(data, readerIndex, out, 0, out.length);
        readerIndex += out.length;
        return this;
    }

    public FriendlyByteBuf writeByte(int value) {
        ensure(1);
        data[writerIndex++] = (byte) value;
        return this;
    }

    public byte readByte() {
        check(1);
        return data[readerIndex++];
    }

    public FriendlyByteBuf writeBoolean(boolean value) {
        return writeByte(value ? 1 : 0);
    }

    public boolean readBoolean() {
        return readByte() != 0;
    }

    public FriendlyByteBuf writeInt(int value) {
        ensure(4);
        data[writerIndex++] = (byte) (value >>> 24);
        data[writerIndex++] = (byte) (value >>> 16);
        data[writerIndex++] = (byte) (value >>> 8);
        data[writerIndex++] = (byte) value;
        return this;
    }

    public int readInt() {
        check(4);
        int value = (data[readerIndex] & 0xFF) << 24 | (data[readerIndex + 1] & 0xFF) << 16
                | (data[readerIndex + 2] & 0xFF) << 8 | (data[readerIndex + 3] & 0xFF);
        readerIndex += 4;
        return value;
    }

    public FriendlyByteBuf writeFloat(float value) {
        return writeInt(Float.floatToIntBits(value));
    }

    public float readFloat() {
        return Float.intBitsToFloat(readInt());
    }

    /** Writes a VarInt: 7 bits a byte, low bits first, high bit set while more follow. */
    public FriendlyByteBuf m_130130_(int value) {
        while ((value & ~0x7F) != 0) {
            writeByte((value & 0x7F) | 0x80);
            value >>>= 7;
        }
        return writeByte(value);
    }

    /** Reads a VarInt written by {@link #m_130130_}. */
    public int m_130242_() {
        int value = 0;
        for (int shift = 0; ; shift += 7) {
            if (shift >= 35) {
                throw new RuntimeException("VarInt too big");
            }
            byte b = readByte();
            value |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) {
                return value;
            }
        }
    }

    private void ensure(int extra) {
        if (writerIndex + extra > data.length) {
            data = Arrays.copyOf(data, Math.max(data.length * 2, writerIndex + extra));
        }
    }

    private void check(int length) {
        if (readerIndex + length > writerIndex) {
            throw new IndexOutOfBoundsException("readerIndex(" + readerIndex + ") + length(" + length
                    + ") exceeds writerIndex(" + writerIndex + ")");
        }
    }
}
