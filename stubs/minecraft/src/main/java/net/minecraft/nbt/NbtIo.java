// Stand-in for the game (Minecraft), written from the mod's calls: plain behaviour, no rendering.
package net.minecraft.nbt;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufInputStream;
import io.netty.buffer.ByteBufOutputStream;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/** Reads and writes tags in the binary format: a type byte, a name, then the payload. */
public final class NbtIo {
    private NbtIo() {
    }

    public static CompoundTag read(DataInput input) throws IOException {
        Tag tag = readAnyTag(input);
        if (tag instanceof CompoundTag compound) {
            return compound;
        }
        throw new IOException("Root tag must be a named compound tag");
    }

    public static Tag readAnyTag(DataInput input) throws IOException {
        byte id = input.readByte();
        if (id == Tag.TAG_END) {
            return EndTag.INSTANCE;
        }
        input.readUTF();
        return TagTypes.getType(id).load(input);
    }

    public static void write(CompoundTag tag, DataOutput output) throws IOException {
        writeAnyTag(tag, output);
    }

    public static void writeAnyTag(Tag tag, DataOutput output) throws IOException {
        output.writeByte(tag.getId());
        if (tag.getId() != Tag.TAG_END) {
            output.writeUTF("");
            tag.write(output);
        }
    }

    public static CompoundTag readCompressed(InputStream in) throws IOException {
        try (DataInputStream data = new DataInputStream(new BufferedInputStream(new GZIPInputStream(in)))) {
            return read(data);
        }
    }

    public static CompoundTag readCompressed(Path file) throws IOException {
        try (InputStream in = Files.newInputStream(file)) {
            return readCompressed(in);
        }
    }

    public static void writeCompressed(CompoundTag tag, OutputStream out) throws IOException {
        try (DataOutputStream data = new DataOutputStream(new BufferedOutputStream(new GZIPOutputStream(out)))) {
            write(tag, data);
        }
    }

    public static void writeCompressed(CompoundTag tag, Path file) throws IOException {
        try (OutputStream out = Files.newOutputStream(file)) {
            writeCompressed(tag, out);
        }
    }

    /** Network form: a single TAG_END byte stands for null. */
    public static CompoundTag readNullable(ByteBuf buf) {
        try {
            Tag tag = readNetworkTag(buf);
            return tag instanceof CompoundTag compound ? compound : null;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static void writeNullable(ByteBuf buf, CompoundTag tag) {
        try {
            writeNetworkTag(buf, tag == null ? EndTag.INSTANCE : tag);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static Tag readNetworkTag(ByteBuf buf) throws IOException {
        DataInputStream in = new DataInputStream(new ByteBufInputStream(buf));
        byte id = in.readByte();
        return id == Tag.TAG_END ? EndTag.INSTANCE : TagTypes.getType(id).load(in);
    }

    public static void writeNetworkTag(ByteBuf buf, Tag tag) throws IOException {
        DataOutputStream out = new DataOutputStream(new ByteBufOutputStream(buf));
        out.writeByte(tag.getId());
        if (tag.getId() != Tag.TAG_END) {
            tag.write(out);
        }
        out.flush();
    }
}
