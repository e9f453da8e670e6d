// Stand-in for the game (Minecraft), written from the mod's calls: plain behaviour, no rendering.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import java.util.UUID;

/** A ByteBuf wrapper with the game's encodings (var-ints, strings, ids...). Every ByteBuf call goes to the wrapped buffer. */
@SuppressWarnings("deprecation")
public class FriendlyByteBuf extends ByteBuf {
    public static final int MAX_STRING_LENGTH = 32767;
    public static final int DEFAULT_NBT_QUOTA = 2097152;

    private final ByteBuf delegate;

    public FriendlyByteBuf(ByteBuf delegate) {
        this.delegate = delegate;
    }

    public int readVarInt() {
        return VarInt.read(this);
    }

    public FriendlyByteBuf writeVarInt(int value) {
        VarInt.write(this, value);
        return this;
    }

    public long readVarLong() {
        return VarLong.read(this);
    }

    public FriendlyByteBuf writeVarLong(long value) {
        VarLong.write(this, value);
        return this;
    }

    public String readUtf() {
        return readUtf(MAX_STRING_LENGTH);
    }

    public String readUtf(int maxLength) {
        return Utf8String.read(this, maxLength);
    }

    public FriendlyByteBuf writeUtf(String value) {
        return writeUtf(value, MAX_STRING_LENGTH);
    }

    public FriendlyByteBuf writeUtf(String value, int maxLength) {
        Utf8String.write(this, value, maxLength);
        return this;
    }

    public UUID readUUID() {
        return new UUID(readLong(), readLong());
    }

    public FriendlyByteBuf writeUUID(UUID uuid) {
        writeLong(uuid.getMostSignificantBits());
        writeLong(uuid.getLeastSignificantBits());
        return this;
    }

    public <T extends Enum<T>> T readEnum(Class<T> type) {
        return type.getEnumConstants()[readVarInt()];
    }

    public FriendlyByteBuf writeEnum(Enum<?> value) {
        return writeVarInt(value.ordinal());
    }

    public byte[] readByteArray() {
        return readByteArray(readableBytes());
    }

    public byte[] readByteArray(int maxLength) {
        int length = readVarInt();
        if (length < 0 || length > maxLength) {
            // For a size over the limit this stub throws IllegalArgumentException, while the
            // game's class throws netty's DecoderException, so code that catches only
            // DecoderException behaves differently here.
            throw new IllegalArgumentException("ByteArray with size " + length + " is bigger than allowed " + maxLength);
        }
        byte[] bytes = new byte[length];
        readBytes(bytes);
        return bytes;
    }

    public FriendlyByteBuf writeByteArray(byte[] bytes) {
        writeVarInt(bytes.length);
        writeBytes(bytes);
        return this;
    }

    // Plain delegation of every ByteBuf method follows.

    @Override
    public int capacity() {
        return delegate.capacity();
    }

    @Override
    public FriendlyByteBuf capacity(int a0) {
        delegate.capacity(a0);
        return this;
    }

    @Override
    public int maxCapacity() {
        return delegate.maxCapacity();
    }

    @Override
    public io.netty.buffer.ByteBufAllocator alloc() {
        return delegate.alloc();
    }

    @Override
    public java.nio.ByteOrder order() {
        return delegate.order();
    }

    @Override
    public io.netty.buffer.ByteBuf order(java.nio.ByteOrder a0) {
        return delegate.order(a0);
    }

    @Override
    public io.netty.buffer.ByteBuf unwrap() {
        return delegate.unwrap();
    }

    @Override
    public boolean isDirect() {
        return delegate.isDirect();
    }

    @Override
    public boolean isReadOnly() {
        return delegate.isReadOnly();
    }

    @Override
    public io.netty.buffer.ByteBuf asReadOnly() {
        return delegate.asReadOnly();
    }

    @Override
    public int readerIndex() {
        return delegate.readerIndex();
    }

    @Override
    public FriendlyByteBuf readerIndex(int a0) {
        delegate.readerIndex(a0);
        return this;
    }

    @Override
    public int writerIndex() {
        return delegate.writerIndex();
    }

    @Override
    public FriendlyByteBuf writerIndex(int a0) {
        delegate.writerIndex(a0);
        return this;
    }

    @Override
    public FriendlyByteBuf setIndex(int a0, int a1) {
        delegate.setIndex(a0, a1);
        return this;
    }

    @Override
    public int readableBytes() {
        return delegate.readableBytes();
    }

    @Override
    public int writableBytes() {
        return delegate.writableBytes();
    }

    @Override
    public int maxWritableBytes() {
        return delegate.maxWritableBytes();
    }

    @Override
    public boolean isReadable() {
        return delegate.isReadable();
    }

    @Override
    public boolean isReadable(int a0) {
        return delegate.isReadable(a0);
    }

    @Override
    public boolean isWritable() {
        return delegate.isWritable();
    }

    @Override
    public boolean isWritable(int a0) {
        return delegate.isWritable(a0);
    }

    @Override
    public FriendlyByteBuf clear() {
        delegate.clear();
        return this;
    }

    @Override
    public FriendlyByteBuf markReaderIndex() {
        delegate.markReaderIndex();
        return this;
    }

    @Override
    public FriendlyByteBuf resetReaderIndex() {
        delegate.resetReaderIndex();
        return this;
    }

    @Override
    public FriendlyByteBuf markWriterIndex() {
        delegate.markWriterIndex();
        return this;
    }

    @Override
    public FriendlyByteBuf resetWriterIndex() {
        delegate.resetWriterIndex();
        return this;
    }

    @Override
    public FriendlyByteBuf discardReadBytes() {
        delegate.discardReadBytes();
        return this;
    }

    @Override
    public FriendlyByteBuf discardSomeReadBytes() {
        delegate.discardSomeReadBytes();
        return this;
    }

    @Override
    public FriendlyByteBuf ensureWritable(int a0) {
        delegate.ensureWritable(a0);
        return this;
    }

    @Override
    public int ensureWritable(int a0, boolean a1) {
        return delegate.ensureWritable(a0, a1);
    }

    @Override
    public boolean getBoolean(int a0) {
        return delegate.getBoolean(a0);
    }

    @Override
    public byte getByte(int a0) {
        return delegate.getByte(a0);
    }

    @Override
    public short getUnsignedByte(int a0) {
        return delegate.getUnsignedByte(a0);
    }

    @Override
    public short getShort(int a0) {
        return delegate.getShort(a0);
    }

    @Override
    public short getShortLE(int a0) {
        return delegate.getShortLE(a0);
    }

    @Override
    public int getUnsignedShort(int a0) {
        return delegate.getUnsignedShort(a0);
    }

    @Override
    public int getUnsignedShortLE(int a0) {
        return delegate.getUnsignedShortLE(a0);
    }

    @Override
    public int getMedium(int a0) {
        return delegate.getMedium(a0);
    }

    @Override
    public int getMediumLE(int a0) {
        return delegate.getMediumLE(a0);
    }

    @Override
    public int getUnsignedMedium(int a0) {
        return delegate.getUnsignedMedium(a0);
    }

    @Override
    public int getUnsignedMediumLE(int a0) {
        return delegate.getUnsignedMediumLE(a0);
    }

    @Override
    public int getInt(int a0) {
        return delegate.getInt(a0);
    }

    @Override
    public int getIntLE(int a0) {
        return delegate.getIntLE(a0);
    }

    @Override
    public long getUnsignedInt(int a0) {
        return delegate.getUnsignedInt(a0);
    }

    @Override
    public long getUnsignedIntLE(int a0) {
        return delegate.getUnsignedIntLE(a0);
    }

    @Override
    public long getLong(int a0) {
        return delegate.getLong(a0);
    }

    @Override
    public long getLongLE(int a0) {
        return delegate.getLongLE(a0);
    }

    @Override
    public char getChar(int a0) {
        return delegate.getChar(a0);
    }

    @Override
    public float getFloat(int a0) {
        return delegate.getFloat(a0);
    }

    @Override
    public double getDouble(int a0) {
        return delegate.getDouble(a0);
    }

    @Override
    public FriendlyByteBuf getBytes(int a0, io.netty.buffer.ByteBuf a1) {
        delegate.getBytes(a0, a1);
        return this;
    }

    @Override
    public FriendlyByteBuf getBytes(int a0, io.netty.buffer.ByteBuf a1, int a2) {
        delegate.getBytes(a0, a1, a2);
        return this;
    }

    @Override
    public FriendlyByteBuf getBytes(int a0, io.netty.buffer.ByteBuf a1, int a2, int a3) {
        delegate.getBytes(a0, a1, a2, a3);
        return this;
    }

    @Override
    public FriendlyByteBuf getBytes(int a0, byte[] a1) {
        delegate.getBytes(a0, a1);
        return this;
    }

    @Override
    public FriendlyByteBuf getBytes(int a0, byte[] a1, int a2, int a3) {
        delegate.getBytes(a0, a1, a2, a3);
        return this;
    }

    @Override
    public FriendlyByteBuf getBytes(int a0, java.nio.ByteBuffer a1) {
        delegate.getBytes(a0, a1);
        return this;
    }

    @Override
    public FriendlyByteBuf getBytes(int a0, java.io.OutputStream a1, int a2) throws java.io.IOException {
        delegate.getBytes(a0, a1, a2);
        return this;
    }

    @Override
    public int getBytes(int a0, java.nio.channels.GatheringByteChannel a1, int a2) throws java.io.IOException {
        return delegate.getBytes(a0, a1, a2);
    }

    @Override
    public int getBytes(int a0, java.nio.channels.FileChannel a1, long a2, int a3) throws java.io.IOException {
        return delegate.getBytes(a0, a1, a2, a3);
    }

    @Override
    public CharSequence getCharSequence(int a0, int a1, java.nio.charset.Charset a2) {
        return delegate.getCharSequence(a0, a1, a2);
    }

    @Override
    public FriendlyByteBuf setBoolean(int a0, boolean a1) {
        delegate.setBoolean(a0, a1);
        return this;
    }

    @Override
    public FriendlyByteBuf setByte(int a0, int a1) {
        delegate.setByte(a0, a1);
        return this;
    }

    @Override
    public FriendlyByteBuf setShort(int a0, int a1) {
        delegate.setShort(a0, a1);
        return this;
    }

    @Override
    public FriendlyByteBuf setShortLE(int a0, int a1) {
        delegate.setShortLE(a0, a1);
        return this;
    }

    @Override
    public FriendlyByteBuf setMedium(int a0, int a1) {
        delegate.setMedium(a0, a1);
        return this;
    }

    @Override
    public FriendlyByteBuf setMediumLE(int a0, int a1) {
        delegate.setMediumLE(a0, a1);
        return this;
    }

    @Override
    public FriendlyByteBuf setInt(int a0, int a1) {
        delegate.setInt(a0, a1);
        return this;
    }

    @Override
    public FriendlyByteBuf setIntLE(int a0, int a1) {
        delegate.setIntLE(a0, a1);
        return this;
    }

    @Override
    public FriendlyByteBuf setLong(int a0, long a1) {
        delegate.setLong(a0, a1);
        return this;
    }

    @Override
    public FriendlyByteBuf setLongLE(int a0, long a1) {
        delegate.setLongLE(a0, a1);
        return this;
    }

    @Override
    public FriendlyByteBuf setChar(int a0, int a1) {
        delegate.setChar(a0, a1);
        return this;
    }

    @Override
    public FriendlyByteBuf setFloat(int a0, float a1) {
        delegate.setFloat(a0, a1);
        return this;
    }

    @Override
    public FriendlyByteBuf setDouble(int a0, double a1) {
        delegate.setDouble(a0, a1);
        return this;
    }

    @Override
    public FriendlyByteBuf setBytes(int a0, io.netty.buffer.ByteBuf a1) {
        delegate.setBytes(a0, a1);
        return this;
    }

    @Override
    public FriendlyByteBuf setBytes(int a0, io.netty.buffer.ByteBuf a1, int a2) {
        delegate.setBytes(a0, a1, a2);
        return this;
    }

    @Override
    public FriendlyByteBuf setBytes(int a0, io.netty.buffer.ByteBuf a1, int a2, int a3) {
        delegate.setBytes(a0, a1, a2, a3);
        return this;
    }

    @Override
    public FriendlyByteBuf setBytes(int a0, byte[] a1) {
        delegate.setBytes(a0, a1);
        return this;
    }

    @Override
    public FriendlyByteBuf setBytes(int a0, byte[] a1, int a2, int a3) {
        delegate.setBytes(a0, a1, a2, a3);
        return this;
    }

    @Override
    public FriendlyByteBuf setBytes(int a0, java.nio.ByteBuffer a1) {
        delegate.setBytes(a0, a1);
        return this;
    }

    @Override
    public int setBytes(int a0, java.io.InputStream a1, int a2) throws java.io.IOException {
        return delegate.setBytes(a0, a1, a2);
    }

    @Override
    public int setBytes(int a0, java.nio.channels.ScatteringByteChannel a1, int a2) throws java.io.IOException {
        return delegate.setBytes(a0, a1, a2);
    }

    @Override
    public int setBytes(int a0, java.nio.channels.FileChannel a1, long a2, int a3) throws java.io.IOException {
        return delegate.setBytes(a0, a1, a2, a3);
    }

    @Override
    public FriendlyByteBuf setZero(int a0, int a1) {
        delegate.setZero(a0, a1);
        return this;
    }

    @Override
    public int setCharSequence(int a0, CharSequence a1, java.nio.charset.Charset a2) {
        return delegate.setCharSequence(a0, a1, a2);
    }

    @Override
    public boolean readBoolean() {
        return delegate.readBoolean();
    }

    @Override
    public byte readByte() {
        return delegate.readByte();
    }

    @Override
    public short readUnsignedByte() {
        return delegate.readUnsignedByte();
    }

    @Override
    public short readShort() {
        return delegate.readShort();
    }

    @Override
    public short readShortLE() {
        return delegate.readShortLE();
    }

    @Override
    public int readUnsignedShort() {
        return delegate.readUnsignedShort();
    }

    @Override
    public int readUnsignedShortLE() {
        return delegate.readUnsignedShortLE();
    }

    @Override
    public int readMedium() {
        return delegate.readMedium();
    }

    @Override
    public int readMediumLE() {
        return delegate.readMediumLE();
    }

    @Override
    public int readUnsignedMedium() {
        return delegate.readUnsignedMedium();
    }

    @Override
    public int readUnsignedMediumLE() {
        return delegate.readUnsignedMediumLE();
    }

    @Override
    public int readInt() {
        return delegate.readInt();
    }

    @Override
    public int readIntLE() {
        return delegate.readIntLE();
    }

    @Override
    public long readUnsignedInt() {
        return delegate.readUnsignedInt();
    }

    @Override
    public long readUnsignedIntLE() {
        return delegate.readUnsignedIntLE();
    }

    @Override
    public long readLong() {
        return delegate.readLong();
    }

    @Override
    public long readLongLE() {
        return delegate.readLongLE();
    }

    @Override
    public char readChar() {
        return delegate.readChar();
    }

    @Override
    public float readFloat() {
        return delegate.readFloat();
    }

    @Override
    public double readDouble() {
        return delegate.readDouble();
    }

    @Override
    public io.netty.buffer.ByteBuf readBytes(int a0) {
        return delegate.readBytes(a0);
    }

    @Override
    public io.netty.buffer.ByteBuf readSlice(int a0) {
        return delegate.readSlice(a0);
    }

    @Override
    public io.netty.buffer.ByteBuf readRetainedSlice(int a0) {
        return delegate.readRetainedSlice(a0);
    }

    @Override
    public FriendlyByteBuf readBytes(io.netty.buffer.ByteBuf a0) {
        delegate.readBytes(a0);
        return this;
    }

    @Override
    public FriendlyByteBuf readBytes(io.netty.buffer.ByteBuf a0, int a1) {
        delegate.readBytes(a0, a1);
        return this;
    }

    @Override
    public FriendlyByteBuf readBytes(io.netty.buffer.ByteBuf a0, int a1, int a2) {
        delegate.readBytes(a0, a1, a2);
        return this;
    }

    @Override
    public FriendlyByteBuf readBytes(byte[] a0) {
        delegate.readBytes(a0);
        return this;
    }

    @Override
    public FriendlyByteBuf readBytes(byte[] a0, int a1, int a2) {
        delegate.readBytes(a0, a1, a2);
        return this;
    }

    @Override
    public FriendlyByteBuf readBytes(java.nio.ByteBuffer a0) {
        delegate.readBytes(a0);
        return this;
    }

    @Override
    public FriendlyByteBuf readBytes(java.io.OutputStream a0, int a1) throws java.io.IOException {
        delegate.readBytes(a0, a1);
        return this;
    }

    @Override
    public int readBytes(java.nio.channels.GatheringByteChannel a0, int a1) throws java.io.IOException {
        return delegate.readBytes(a0, a1);
    }

    @Override
    public CharSequence readCharSequence(int a0, java.nio.charset.Charset a1) {
        return delegate.readCharSequence(a0, a1);
    }

    @Override
    public int readBytes(java.nio.channels.FileChannel a0, long a1, int a2) throws java.io.IOException {
        return delegate.readBytes(a0, a1, a2);
    }

    @Override
    public FriendlyByteBuf skipBytes(int a0) {
        delegate.skipBytes(a0);
        return this;
    }

    @Override
    public FriendlyByteBuf writeBoolean(boolean a0) {
        delegate.writeBoolean(a0);
        return this;
    }

    @Override
    public FriendlyByteBuf writeByte(int a0) {
        delegate.writeByte(a0);
        return this;
    }

    @Override
    public FriendlyByteBuf writeShort(int a0) {
        delegate.writeShort(a0);
        return this;
    }

    @Override
    public FriendlyByteBuf writeShortLE(int a0) {
        delegate.writeShortLE(a0);
        return this;
    }

    @Override
    public FriendlyByteBuf writeMedium(int a0) {
        delegate.writeMedium(a0);
        return this;
    }

    @Override
    public FriendlyByteBuf writeMediumLE(int a0) {
        delegate.writeMediumLE(a0);
        return this;
    }

    @Override
    public FriendlyByteBuf writeInt(int a0) {
        delegate.writeInt(a0);
        return this;
    }

    @Override
    public FriendlyByteBuf writeIntLE(int a0) {
        delegate.writeIntLE(a0);
        return this;
    }

    @Override
    public FriendlyByteBuf writeLong(long a0) {
        delegate.writeLong(a0);
        return this;
    }

    @Override
    public FriendlyByteBuf writeLongLE(long a0) {
        delegate.writeLongLE(a0);
        return this;
    }

    @Override
    public FriendlyByteBuf writeChar(int a0) {
        delegate.writeChar(a0);
        return this;
    }

    @Override
    public FriendlyByteBuf writeFloat(float a0) {
        delegate.writeFloat(a0);
        return this;
    }

    @Override
    public FriendlyByteBuf writeDouble(double a0) {
        delegate.writeDouble(a0);
        return this;
    }

    @Override
    public FriendlyByteBuf writeBytes(io.netty.buffer.ByteBuf a0) {
        delegate.writeBytes(a0);
        return this;
    }

    @Override
    public FriendlyByteBuf writeBytes(io.netty.buffer.ByteBuf a0, int a1) {
        delegate.writeBytes(a0, a1);
        return this;
    }

    @Override
    public FriendlyByteBuf writeBytes(io.netty.buffer.ByteBuf a0, int a1, int a2) {
        delegate.writeBytes(a0, a1, a2);
        return this;
    }

    @Override
    public FriendlyByteBuf writeBytes(byte[] a0) {
        delegate.writeBytes(a0);
        return this;
    }

    @Override
    public FriendlyByteBuf writeBytes(byte[] a0, int a1, int a2) {
        delegate.writeBytes(a0, a1, a2);
        return this;
    }

    @Override
    public FriendlyByteBuf writeBytes(java.nio.ByteBuffer a0) {
        delegate.writeBytes(a0);
        return this;
    }

    @Override
    public int writeBytes(java.io.InputStream a0, int a1) throws java.io.IOException {
        return delegate.writeBytes(a0, a1);
    }

    @Override
    public int writeBytes(java.nio.channels.ScatteringByteChannel a0, int a1) throws java.io.IOException {
        return delegate.writeBytes(a0, a1);
    }

    @Override
    public int writeBytes(java.nio.channels.FileChannel a0, long a1, int a2) throws java.io.IOException {
        return delegate.writeBytes(a0, a1, a2);
    }

    @Override
    public FriendlyByteBuf writeZero(int a0) {
        delegate.writeZero(a0);
        return this;
    }

    @Override
    public int writeCharSequence(CharSequence a0, java.nio.charset.Charset a1) {
        return delegate.writeCharSequence(a0, a1);
    }

    @Override
    public int indexOf(int a0, int a1, byte a2) {
        return delegate.indexOf(a0, a1, a2);
    }

    @Override
    public int bytesBefore(byte a0) {
        return delegate.bytesBefore(a0);
    }

    @Override
    public int bytesBefore(int a0, byte a1) {
        return delegate.bytesBefore(a0, a1);
    }

    @Override
    public int bytesBefore(int a0, int a1, byte a2) {
        return delegate.bytesBefore(a0, a1, a2);
    }

    @Override
    public int forEachByte(io.netty.util.ByteProcessor a0) {
        return delegate.forEachByte(a0);
    }

    @Override
    public int forEachByte(int a0, int a1, io.netty.util.ByteProcessor a2) {
        return delegate.forEachByte(a0, a1, a2);
    }

    @Override
    public int forEachByteDesc(io.netty.util.ByteProcessor a0) {
        return delegate.forEachByteDesc(a0);
    }

    @Override
    public int forEachByteDesc(int a0, int a1, io.netty.util.ByteProcessor a2) {
        return delegate.forEachByteDesc(a0, a1, a2);
    }

    @Override
    public io.netty.buffer.ByteBuf copy() {
        return delegate.copy();
    }

    @Override
    public io.netty.buffer.ByteBuf copy(int a0, int a1) {
        return delegate.copy(a0, a1);
    }

    @Override
    public io.netty.buffer.ByteBuf slice() {
        return delegate.slice();
    }

    @Override
    public io.netty.buffer.ByteBuf retainedSlice() {
        return delegate.retainedSlice();
    }

    @Override
    public io.netty.buffer.ByteBuf slice(int a0, int a1) {
        return delegate.slice(a0, a1);
    }

    @Override
    public io.netty.buffer.ByteBuf retainedSlice(int a0, int a1) {
        return delegate.retainedSlice(a0, a1);
    }

    @Override
    public io.netty.buffer.ByteBuf duplicate() {
        return delegate.duplicate();
    }

    @Override
    public io.netty.buffer.ByteBuf retainedDuplicate() {
        return delegate.retainedDuplicate();
    }

    @Override
    public int nioBufferCount() {
        return delegate.nioBufferCount();
    }

    @Override
    public java.nio.ByteBuffer nioBuffer() {
        return delegate.nioBuffer();
    }

    @Override
    public java.nio.ByteBuffer nioBuffer(int a0, int a1) {
        return delegate.nioBuffer(a0, a1);
    }

    @Override
    public java.nio.ByteBuffer internalNioBuffer(int a0, int a1) {
        return delegate.internalNioBuffer(a0, a1);
    }

    @Override
    public java.nio.ByteBuffer[] nioBuffers() {
        return delegate.nioBuffers();
    }

    @Override
    public java.nio.ByteBuffer[] nioBuffers(int a0, int a1) {
        return delegate.nioBuffers(a0, a1);
    }

    @Override
    public boolean hasArray() {
        return delegate.hasArray();
    }

    @Override
    public byte[] array() {
        return delegate.array();
    }

    @Override
    public int arrayOffset() {
        return delegate.arrayOffset();
    }

    @Override
    public boolean hasMemoryAddress() {
        return delegate.hasMemoryAddress();
    }

    @Override
    public long memoryAddress() {
        return delegate.memoryAddress();
    }

    @Override
    public String toString(java.nio.charset.Charset a0) {
        return delegate.toString(a0);
    }

    @Override
    public String toString(int a0, int a1, java.nio.charset.Charset a2) {
        return delegate.toString(a0, a1, a2);
    }

    @Override
    public int hashCode() {
        return delegate.hashCode();
    }

    @Override
    public boolean equals(Object a0) {
        return delegate.equals(a0);
    }

    @Override
    public int compareTo(io.netty.buffer.ByteBuf a0) {
        return delegate.compareTo(a0);
    }

    @Override
    public String toString() {
        return delegate.toString();
    }

    @Override
    public FriendlyByteBuf retain(int a0) {
        delegate.retain(a0);
        return this;
    }

    @Override
    public FriendlyByteBuf retain() {
        delegate.retain();
        return this;
    }

    @Override
    public FriendlyByteBuf touch() {
        delegate.touch();
        return this;
    }

    @Override
    public FriendlyByteBuf touch(Object a0) {
        delegate.touch(a0);
        return this;
    }

    @Override
    public int refCnt() {
        return delegate.refCnt();
    }

    @Override
    public boolean release() {
        return delegate.release();
    }

    @Override
    public boolean release(int decrement) {
        return delegate.release(decrement);
    }
}
