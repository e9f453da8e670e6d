/*
 * Converts DronePaint between two forms: a map of slot keys to hex color text for persistence, and
 * a compact byte stream for sync and packets. Reading the map form accepts each color as hex text
 * or as an integer, which is turned into hex first; entries with an unknown slot key or an
 * unparseable color are dropped without error. The stream form is one count byte, then for each
 * configured slot one ordinal byte and a three-byte RGB value, so a paint with three slots takes 1
 * + 3×4 = 13 bytes.
 */
package de.synetra.propwash.content.paint;

import com.mojang.serialization.Codec;

import de.synetra.propwash.build.DronePaint;
import de.synetra.propwash.build.PaintSlot;

import io.netty.buffer.ByteBuf;

import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalInt;

import net.minecraft.network.codec.StreamCodec;

/** Wire-/Persistenz-Formate für {@link DronePaint}. */
public final class PaintCodecs {

    /** Die Farbe darf als Hex-String oder als RGB-Int notiert sein. */
    private static final Codec<String> COLOR_TEXT = Codec.STRING
            .withAlternative(Codec.INT, rgb -> DronePaint.hex(rgb));

    /** NBT-/JSON-Form: Slot-Schlüssel → Hex-Farbe. */
    public static final Codec<DronePaint> CODEC = Codec.unboundedMap(Codec.STRING, COLOR_TEXT)
            .xmap(PaintCodecs::fromMap, PaintCodecs::toMap);

    /** Kompakt für Sync/Pakete; transportiert nur konfigurierte Slots. */
    public static final StreamCodec<ByteBuf, DronePaint> STREAM_CODEC = new StreamCodec<>() {

        @Override
        public DronePaint decode(ByteBuf buffer) {
            // The count is read unsigned, so it lies in 0..255 and is rejected before the loop if
            // it exceeds the number of slots.
            int count = buffer.readUnsignedByte();
            if (count > PaintSlot.COUNT) {
                throw new IllegalArgumentException("Zu viele Lack-Einträge: " + count);
            }
            Map<PaintSlot, Integer> colors = new EnumMap<>(PaintSlot.class);
            for (int i = 0; i < count; i++) {
                int slot = buffer.readUnsignedByte();
                int rgb = buffer.readUnsignedMedium();
                // An index at or above COUNT is still fully read, keeping the buffer aligned at
                // four bytes per entry, but the entry is skipped; a repeated index overwrites the
                // earlier one.
                if (slot < PaintSlot.COUNT) {
                    colors.put(PaintSlot.values()[slot], rgb);
                }
            }
            return DronePaint.of(colors);
        }

        @Override
        public void encode(ByteBuf buffer, DronePaint paint) {
            // Only the low eight bits of the size are written, so the count read back matches the
            // entries only while colors() holds at most 255 slots.
            buffer.writeByte(paint.colors().size());
            for (var entry : paint.colors().entrySet()) {
                buffer.writeByte(entry.getKey().ordinal());
                // Masking to 24 bits drops any alpha, so 0xFF123456 is sent and read back as
                // 0x123456.
                buffer.writeMedium(entry.getValue() & 0xFFFFFF);
            }
        }
    };

    private PaintCodecs() {}

    private static DronePaint fromMap(Map<String, String> raw) {
        Map<PaintSlot, Integer> colors = new EnumMap<>(PaintSlot.class);
        for (var entry : raw.entrySet()) {
            Optional<PaintSlot> slot = PaintSlot.byKey(entry.getKey());
            OptionalInt color = DronePaint.parseHex(entry.getValue());
            if (slot.isPresent() && color.isPresent()) {
                colors.put(slot.get(), color.getAsInt());
            }
        }
        return DronePaint.of(colors);
    }

    private static Map<String, String> toMap(DronePaint paint) {
        // A LinkedHashMap keeps the key order in which colors() yields its slots.
        Map<String, String> out = new LinkedHashMap<>();
        for (var entry : paint.colors().entrySet()) {
            out.put(entry.getKey().key(), DronePaint.hex(entry.getValue()));
        }
        return out;
    }
}
