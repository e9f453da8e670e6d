// Stand-in for the game (Minecraft), written from the mod's calls: plain behaviour, no rendering.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;

/** Variable-length long: 7 bits a byte, high bit set while more bytes follow. */
public final class VarLong {
    public static final int MAX_VARLONG_SIZE = 10;

    private VarLong() {
    }

    public static int getByteSize(long value) {
        for (int i = 1; i < MAX_VARLONG_SIZE; i++) {
            if ((value & (-1L << (i * 7))) == 0L) {
                return i;
            }
        }
        return MAX_VARLONG_SIZE;
    }

    public static long read(ByteBuf buf) {
        long value = 0L;
        int size = 0;
        byte b;
        do {
            b = buf.readByte();
            value |= (long) (b & 0x7F) << (size++ * 7);
            if (size > MAX_VARLONG_SIZE) {
                throw new RuntimeException("VarLong too big");
            }
        } while ((b & 0x80) == 0x80);
        return value;
    }

    public static ByteBuf write(ByteBuf buf, long value) {
        while ((value & ~0x7FL) != 0L) {
            buf.writeByte((int) (value & 0x7FL) | 0x80);
            value >>>= 7;
        }
        buf.writeByte((int) value);
        return buf;
    }
}
