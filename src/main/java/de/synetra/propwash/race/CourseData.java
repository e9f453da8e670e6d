/*
 * Holds a saved course and its gates in normalized form, and carries them over the network. The
 * compact constructors of CourseData and Gate clean up every input, so any path that builds an
 * instance, including decoding, yields normalized values. geometry turns gates into GateGeometry,
 * layoutHash fingerprints the layout, and estimatedBytes gives a rough size guess. write and read
 * form a stream codec that always sends the base fields of each gate, then a flag byte marking
 * which optional blocks follow, and both sides must keep the same field order.
 */
package de.synetra.propwash.race;

import io.netty.handler.codec.DecoderException;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

import org.jspecify.annotations.Nullable;

/**
 * Daten eines gespeicherten Kurses: Dimension, Gates, Name, Runden und Besitzer.
 */
public record CourseData(
        int id,
        String dimension,
        List<Gate> gates,
        String name,
        int laps,
        @Nullable UUID owner,
        /** Angezeigter Name des Besitzers. */
        String ownerName) {
    /**
     * read rejects a gate count above this before it reads any gate.
     */
    public static final int MAX_GATES = 256;
    /** Maximale Länge des Besitzernamens. */
    public static final int MAX_OWNER_NAME = 32;

    /** Zusatzfelder nur kodieren, wenn sie vom Standard abweichen. */
    private static final int FLAG_TILT = 1;
    /**
     * Bits combine, and each set bit adds a block after the flag byte. A non-gate element with
     * non-standard size has flags 2 | 4 = 6, so its kind bytes come first and then its two size
     * floats.
     */
    private static final int FLAG_SIZE = 2;
    private static final int FLAG_KIND = 4;
    private static final int FLAG_REGION = 8;
    public static final int MAX_BATCH_BYTES = 512 * 1024;

    /**
     * Binds write and read, which must read and write the fields in exactly the same order.
     */
    public static final StreamCodec<FriendlyByteBuf, CourseData> STREAM_CODEC = StreamCodec.of(
            CourseData::write,
            CourseData::read
    );

    /**
     * List.copyOf gives an unmodifiable copy. Name and laps pass through CourseNames.clean and
     * CourseLaps.stored. A null ownerName becomes empty, and a 40-character name keeps its first
     * 32 characters.
     */
    public CourseData {
        gates = List.copyOf(gates);
        name = CourseNames.clean(name);
        laps = CourseLaps.stored(laps);
        ownerName = ownerName == null ? ""
                : ownerName.length() > MAX_OWNER_NAME ? ownerName.substring(0, MAX_OWNER_NAME) : ownerName;
    }

    /** Namenloser Kurs ohne Besitzer. */
    public CourseData(int id, String dimension, List<Gate> gates) {
        // Passes an empty name, -1 laps, no owner and an empty owner name, all of which still go
        // through the compact constructor.
        this(id, dimension, gates, "", -1, null, "");
    }

    /**
     * Keeps every other field. The new gate list is copied again by the compact constructor.
     */
    public CourseData withGates(List<Gate> gates) {
        return new CourseData(id, dimension, gates, name, laps, owner, ownerName);
    }

    public boolean named() {
        return CourseNames.named(name);
    }

    public List<CourseElement> kinds() {
        List<CourseElement> kinds = new ArrayList<>(gates.size());
        for (Gate gate : gates) {
            kinds.add(gate.kind());
        }
        return kinds;
    }

    public record Gate(
            int index,
            double x,
            double y,
            double z,
            float yaw,
            GateSize size,
            GateMount mount,
            boolean flipped,
            GateTilt tilt,
            double width,
            double height,
            CourseElement kind,
            int variant,
            @Nullable FreeformRegion region) {
        /**
         * The order of these steps matters. kind is fixed first because region, variant, mount,
         * tilt and the fallback sizes all depend on it, and the region check comes last so that
         * its mask size overrides any width and height that were passed in.
         */
        public Gate {
            kind = kind == null ? CourseElement.GATE : kind;
            // Nur Freiform-Elemente haben eine Fläche; fehlt sie, wird eine
            // Standardfläche angelegt.
            if (kind != CourseElement.FREEFORM) {
                region = null;
            } else if (region == null) {
                region = FreeformRegion.single(2);
            }
            // The variant is normalized by the kind, so the value stored may differ from the value
            // given.
            variant = kind.variant(variant);
            // Elemente ohne Gate-Rahmen haben keine Montage und kein Umklappen.
            boolean object = !kind.gate();
            mount = object || mount == null ? GateMount.STANDING : mount;
            // Objects are never flipped. Gates keep the flip only as far as
            // GateMount.normalizeFlip allows for the chosen mount.
            flipped = !object && GateMount.normalizeFlip(mount, flipped);
            tilt = tilt == null ? GateTilt.NONE : tilt;
            // Elemente behalten nur die Gier-Neigung.
            if (object && tilt.tilted()) {
                // Only the yaw component is kept. Pitch and roll become zero.
                tilt = new GateTilt(tilt.yaw(), 0f, 0f);
            }
            // Fehlende oder ungültige Maße fallen auf die Standardmaße zurück.
            size = size == null || object ? GateSize.MEDIUM : size;
            // Objects fall back to the outer size of the kind's default, and framed gates fall
            // back to their GateSize. Zero, a negative value or NaN in width or height therefore
            // picks up these fallbacks.
            double fallbackWidth = object ? kind.outerWidth(kind.defaultWidth()) : size.width();
            double fallbackHeight = object ? kind.outerHeight(kind.defaultHeight()) : size.height();
            width = width > 0 && Double.isFinite(width) ? width : fallbackWidth;
            height = height > 0 && Double.isFinite(height) ? height : fallbackHeight;
            // Freiform-Flächen übernehmen die Maße ihrer Maske.
            if (region != null) {
                width = region.width();
                height = region.height();
            }
        }

        /**
         * These convenience constructors chain down to the full one. Each fills the missing values
         * with GATE, variant 0, no region, GateTilt.NONE, STANDING or 0.0 sizes, and the 0.0 sizes
         * are then replaced by the fallback sizes.
         */
        public Gate(
                int index,
                double x,
                double y,
                double z,
                float yaw,
                GateSize size,
                GateMount mount,
                boolean flipped,
                GateTilt tilt,
                double width,
                double height,
                CourseElement kind,
                int variant) {
            this(index, x, y, z, yaw, size, mount, flipped, tilt, width, height, kind, variant, null);
        }

        public Gate(
                int index,
                double x,
                double y,
                double z,
                float yaw,
                GateSize size,
                GateMount mount,
                boolean flipped,
                GateTilt tilt,
                double width,
                double height) {
            this(index, x, y, z, yaw, size, mount, flipped, tilt, width, height, CourseElement.GATE, 0);
        }

        public Gate(int index, double x, double y, double z, float yaw, GateSize size, GateMount mount, boolean flipped) {
            this(index, x, y, z, yaw, size, mount, flipped, GateTilt.NONE, 0.0, 0.0);
        }

        public Gate(int index, double x, double y, double z, float yaw, GateSize size) {
            this(index, x, y, z, yaw, size, GateMount.STANDING, false);
        }

        /** Exakt der Katalogmaßstab — kodiert ohne Maßbytes, hasht wie ein Kurs ohne Maße. */
        public boolean standardSize() {
            if (region != null) {
                // Freiform-Maße kommen aus der Maske.
                return true;
            }
            if (!kind.gate()) {
                // Compares with the default outer size of the kind, with a 1.0e-6 tolerance so
                // that sizes which went through a float round trip still count as standard.
                return Math.abs(width - kind.outerWidth(kind.defaultWidth())) < 1.0e-6
                        && Math.abs(height - kind.outerHeight(kind.defaultHeight())) < 1.0e-6;
            }
            return size.standard(width, height);
        }

        public GateGeometry geometry() {
            if (region != null) {
                return GateGeometry.freeform(x, y, z, region, variant);
            }
            if (!kind.gate()) {
                return GateGeometry.element(x, y, z, yaw, kind, variant, width, height, tilt);
            }
            // An untilted gate of standard size uses the shorter factory without explicit sizes or
            // tilt.
            if (tilt.none() && standardSize()) {
                return GateGeometry.of(x, y, z, yaw, size, mount, flipped);
            }
            return GateGeometry.of(x, y, z, yaw, size, mount, flipped, width, height, tilt);
        }
    }

    public List<GateGeometry> geometry() {
        List<GateGeometry> geometry = new ArrayList<>(gates.size());
        for (Gate gate : gates) {
            geometry.add(gate.geometry());
        }
        return geometry;
    }

    /**
     * Stabiler Fingerabdruck des Layouts aus Position, Ausrichtung, Größe,
     * Neigung, Maßen und Elementtyp.
     */
    public int layoutHash() {
        // Uses a 17/31 rolling hash over gates in list order. Coordinates are rounded to
        // hundredths: x = 12.3449 gives 1234 and x = 12.345 gives 1235. Yaw is rounded to tenths.
        // Mount, tilt, size, kind and region add terms only when they are not the default.
        int hash = 17;
        for (Gate gate : gates) {
            hash = hash * 31 + gate.index;
            hash = hash * 31 + Long.hashCode(Math.round(gate.x * 100.0));
            hash = hash * 31 + Long.hashCode(Math.round(gate.y * 100.0));
            hash = hash * 31 + Long.hashCode(Math.round(gate.z * 100.0));
            hash = hash * 31 + Math.round(gate.yaw * 10.0f);
            hash = hash * 31 + gate.size.ordinal();
            if (gate.mount != GateMount.STANDING) {
                // Adds the packed mount and flip plus 1, and only for non-standing mounts.
                hash = hash * 31 + GateMount.pack(gate.mount, gate.flipped) + 1;
            }
            if (!gate.tilt.none()) {
                hash = hash * 31 + Math.round(gate.tilt.yaw() * 10.0f);
                hash = hash * 31 + Math.round(gate.tilt.pitch() * 10.0f);
                hash = hash * 31 + Math.round(gate.tilt.roll() * 10.0f);
            }
            if (!gate.standardSize()) {
                hash = hash * 31 + Long.hashCode(Math.round(gate.width * 100.0));
                hash = hash * 31 + Long.hashCode(Math.round(gate.height * 100.0));
            }
            if (!gate.kind.gate()) {
                // Kind ordinal 3 with variant 2 adds 1000 + 48 + 2 = 1050.
                hash = hash * 31 + 1000 + gate.kind.ordinal() * 16 + gate.variant;
            }
            if (gate.region != null) {
                // Depends on how FreeformRegion defines hashCode.
                hash = hash * 31 + gate.region.hashCode();
            }
        }
        return hash;
    }

    /** Grobe Schätzung der kodierten Größe in Bytes. */
    public int estimatedBytes() {
        // Strings count three bytes per char as a UTF-8 upper bound, and each gate counts 48
        // bytes. A 10×5 region adds 16 + (50 + 7) / 8 = 23 bytes, one bit per cell rounded up.
        int bytes = 40 + dimension.length() + name.length() * 3 + ownerName.length() * 3;
        for (Gate gate : gates) {
            bytes += 48;
            if (gate.region != null) {
                bytes += 16 + (gate.region.width() * gate.region.height() + 7) / 8;
            }
        }
        return bytes;
    }

    private static void write(FriendlyByteBuf buffer, CourseData data) {
        buffer.writeVarInt(data.id);
        buffer.writeUtf(data.dimension, 256);
        buffer.writeUtf(data.name, 64);
        // +1, damit -1 als nicht negativer VarInt übertragen wird.
        buffer.writeVarInt(data.laps + 1);
        // A presence boolean comes first, so that the UUID is written only when there is one.
        buffer.writeBoolean(data.owner != null);
        if (data.owner != null) {
            buffer.writeUUID(data.owner);
        }
        buffer.writeUtf(data.ownerName, MAX_OWNER_NAME);
        buffer.writeVarInt(data.gates.size());
        for (Gate gate : data.gates) {
            buffer.writeVarInt(gate.index);
            buffer.writeDouble(gate.x);
            buffer.writeDouble(gate.y);
            buffer.writeDouble(gate.z);
            buffer.writeFloat(gate.yaw);
            // Size and the packed mount and flip are always sent, even for objects, as one byte
            // each.
            buffer.writeByte(gate.size.ordinal());
            buffer.writeByte(GateMount.pack(gate.mount, gate.flipped));
            int flags = (gate.tilt.none() ? 0 : FLAG_TILT)
                    | (gate.standardSize() ? 0 : FLAG_SIZE)
                    | (gate.kind.gate() ? 0 : FLAG_KIND)
                    | (gate.region == null ? 0 : FLAG_REGION);
            buffer.writeByte(flags);
            // Optional blocks follow in the order kind, tilt, size, region, and read expects
            // exactly this order.
            if ((flags & FLAG_KIND) != 0) {
                buffer.writeByte(gate.kind.ordinal());
                buffer.writeByte(gate.variant);
            }
            if ((flags & FLAG_TILT) != 0) {
                buffer.writeFloat(gate.tilt.yaw());
                buffer.writeFloat(gate.tilt.pitch());
                buffer.writeFloat(gate.tilt.roll());
            }
            if ((flags & FLAG_SIZE) != 0) {
                // Sizes are narrowed to float. The read side turns them back into outer sizes.
                buffer.writeFloat((float) gate.width);
                buffer.writeFloat((float) gate.height);
            }
            if ((flags & FLAG_REGION) != 0) {
                FreeformRegion region = gate.region;
                buffer.writeByte(region.axis());
                buffer.writeVarInt(region.width());
                buffer.writeVarInt(region.height());
                buffer.writeVarInt(region.seedA());
                buffer.writeVarInt(region.seedB());
                buffer.writeByteArray(region.packed());
            }
        }
    }

    private static CourseData read(FriendlyByteBuf buffer) {
        int id = buffer.readVarInt();
        String dimension = buffer.readUtf(256);
        String name = buffer.readUtf(64);
        // Undoes the +1 from write, so 0 on the wire becomes -1 laps.
        int laps = buffer.readVarInt() - 1;
        UUID owner = buffer.readBoolean() ? buffer.readUUID() : null;
        String ownerName = buffer.readUtf(MAX_OWNER_NAME);
        int count = buffer.readVarInt();
        // Checked before the ArrayList is allocated, so a wire count cannot set an unbounded
        // capacity.
        if (count < 0 || count > MAX_GATES) {
            throw new DecoderException("Zu viele Gates im Kurs: " + count);
        }
        List<Gate> gates = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            int index = buffer.readVarInt();
            double x = buffer.readDouble();
            double y = buffer.readDouble();
            double z = buffer.readDouble();
            float yaw = buffer.readFloat();
            GateSize size = GateSize.byOrdinal(buffer.readByte());
            int flipRaw = buffer.readUnsignedByte();

            int flags = buffer.readUnsignedByte();
            // When FLAG_KIND is missing, the gate is GATE with variant 0, which matches write
            // leaving out the kind block for gate kinds.
            CourseElement kind = CourseElement.GATE;
            int variant = 0;
            if ((flags & FLAG_KIND) != 0) {
                kind = CourseElement.byOrdinal(buffer.readUnsignedByte());
                variant = buffer.readUnsignedByte();
            }
            GateTilt tilt = (flags & FLAG_TILT) != 0
                    ? new GateTilt(buffer.readFloat(), buffer.readFloat(), buffer.readFloat())
                    : GateTilt.NONE;
            // Without FLAG_SIZE, 0.0 lets the Gate constructor choose the fallback size.
            double width = 0.0;
            double height = 0.0;
            if ((flags & FLAG_SIZE) != 0) {
                if (kind.gate()) {
                    // Framed gates subtract two frame widths from the received value and pass the
                    // result to size.outer. Objects go through innerWidth and then outerWidth of
                    // their kind.
                    width = size.outer(buffer.readFloat() - 2.0 * size.frame());
                    height = size.outer(buffer.readFloat() - 2.0 * size.frame());
                } else {
                    width = kind.outerWidth(kind.innerWidth(buffer.readFloat()));
                    height = kind.outerHeight(kind.innerHeight(buffer.readFloat()));
                }
            }
            FreeformRegion region = null;
            if ((flags & FLAG_REGION) != 0) {
                int axis = buffer.readUnsignedByte();
                int regionWidth = buffer.readVarInt();
                int regionHeight = buffer.readVarInt();
                int seedA = buffer.readVarInt();
                int seedB = buffer.readVarInt();
                // The packed mask may be at most 512 * 4 = 2048 bytes long.
                byte[] packed = buffer.readByteArray(512 * 4);
                region = FreeformRegion.of(axis, regionWidth, regionHeight, seedA, seedB, packed);
                // FreeformRegion.of gives null for a region it rejects, and that rejection aborts
                // decoding the whole course.
                if (region == null) {
                    throw new DecoderException("Ungültige Freiform-Fläche in Kurs " + id);
                }
            }
            // Mount and flip are unpacked from one byte, then normalized again by the Gate
            // constructor.
            gates.add(new Gate(index, x, y, z, yaw, size, GateMount.unpackMount(flipRaw), GateMount.unpackFlipped(flipRaw),
                    tilt, width, height, kind, variant, region));
        }
        // The compact constructor cleans the received name, laps and owner name again.
        return new CourseData(id, dimension, gates, name, laps, owner, ownerName);
    }
}
