/*
 * Holds the build and paint a recorded lap was flown with, and converts them to and from a compact
 * versioned byte form that GhostCodec embeds in version 2 tracks. encode writes the six part keys
 * in a fixed order, then the accessory keys and the paint text. decode reads the same order and
 * returns an empty Optional instead of throwing on bad data. preset maps a frame key to the
 * predefined build using that frame, paired with the default paint.
 */
package de.synetra.propwash.race;

import de.synetra.propwash.api.part.PartKind;
import de.synetra.propwash.build.Accessories;
import de.synetra.propwash.build.AccessoryType;
import de.synetra.propwash.build.BatteryType;
import de.synetra.propwash.build.DroneBuild;
import de.synetra.propwash.build.DronePaint;
import de.synetra.propwash.build.FrameType;
import de.synetra.propwash.build.MotorType;
import de.synetra.propwash.build.PartIndex;
import de.synetra.propwash.build.PartInfo;
import de.synetra.propwash.build.PropType;
import de.synetra.propwash.build.StackType;
import de.synetra.propwash.build.VideoType;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.resources.Identifier;

/**
 * Build + Farbe, in denen ein gespeicherter Flug geflogen wurde. Das Format
 * ist versioniert; eine ungültige Farbe fällt auf die Standardfarbe zurück,
 * ungültige Bauteile machen das Aussehen ungültig.
 */
public record GhostLook(DroneBuild build, DronePaint paint) {

    /**
     * Format version of the encoded look; decode rejects any other first byte.
     */
    public static final int VERSION = 1;

    /** Obergrenze des gespeicherten Aussehens */
    public static final int MAX_BYTES = 2048;

    /** Obergrenze der Zubehörteile */
    private static final int MAX_ACCESSORIES = 8;

    /** Standardlooks der vorgefertigten Builds */
    private static final List<GhostLook> PRESETS = DroneBuild.PRESETS.stream()
            .map(build -> new GhostLook(build, DronePaint.DEFAULT))
            .toList();

    /** Rückfall für Frames außerhalb der Presets */
    private static final GhostLook DEFAULT_PRESET =
            new GhostLook(DroneBuild.FREESTYLE, DronePaint.DEFAULT);

    /**
     * Null components are replaced here, so build and paint are never null afterwards.
     */
    public GhostLook {
        build = build != null ? build : DroneBuild.FREESTYLE;
        paint = paint != null ? paint : DronePaint.DEFAULT;
    }

    public static GhostLook of(DroneBuild build, DronePaint paint) {
        return new GhostLook(build, paint);
    }

    /** Entsprechen Build und Farbe (null = Standardfarbe) genau diesem Aussehen? */
    public boolean matches(DroneBuild build, DronePaint paint) {
        // Both parts are compared with equals, and a null argument paint counts as the default
        // paint.
        return this.build.equals(build)
                && this.paint.equals(paint == null ? DronePaint.DEFAULT : paint);
    }

    /** Der Standardlook für einen Frame-Schlüssel; unbekannte → {@link DroneBuild#FREESTYLE} */
    public static GhostLook preset(String frameKey) {
        // Returns the first preset whose frame key matches; if none matches, it returns the
        // FREESTYLE build with the default paint.
        return PRESETS.stream()
                .filter(look -> look.build().frame().key().equals(frameKey))
                .findFirst()
                .orElse(DEFAULT_PRESET);
    }

    public static boolean hasPreset(String frameKey) {
        return PRESETS.stream().anyMatch(look -> look.build().frame().key().equals(frameKey));
    }

    /**
     * The layout is a version byte, then the frame, stack, motor, prop, video and battery keys as
     * modified UTF-8, then an accessory count byte, the accessory keys and the paint text. decode
     * must read in exactly this order.
     */
    public byte[] encode() {
        var bytes = new ByteArrayOutputStream(96);
        try (var out = new DataOutputStream(bytes)) {
            out.writeByte(VERSION);
            out.writeUTF(build.frame().key());
            out.writeUTF(build.stack().key());
            out.writeUTF(build.motor().key());
            out.writeUTF(build.prop().key());
            out.writeUTF(build.video().key());
            out.writeUTF(build.battery().key());
            List<AccessoryType> accessories = build.accessories().list();
            out.writeByte(accessories.size());
            for (AccessoryType accessory : accessories) {
                out.writeUTF(accessory.key());
            }
            // Standardfarbe als leerer String
            out.writeUTF(paint.isDefault() ? "" : paint.toText());
        } catch (IOException e) {
            throw new IllegalStateException("Aussehen des Geists nicht kodierbar", e);
        }
        return bytes.toByteArray();
    }

    /**
     * Liest ein Aussehen; leer, wenn die Daten ungültig sind oder Bauteile
     * fehlen. Unbekanntes Zubehör anderer Namespaces wird übersprungen.
     */
    public static Optional<GhostLook> decode(byte[] data) {
        // GhostCodec bounds the length before calling, but this check applies the same limit to
        // any caller.
        if (data == null || data.length == 0 || data.length > MAX_BYTES) {
            return Optional.empty();
        }
        try (var in = new DataInputStream(new ByteArrayInputStream(data))) {
            if (in.readUnsignedByte() != VERSION) {
                return Optional.empty();
            }
            // Each key is resolved as soon as it is read, and an unknown key gives null. Reading
            // still continues through the paint text, and missing parts are judged only after the
            // whole record has been consumed.
            var frame = part(FrameType.class, PartKind.FRAME, in.readUTF());
            var stack = part(StackType.class, PartKind.STACK, in.readUTF());
            var motor = part(MotorType.class, PartKind.MOTOR, in.readUTF());
            var prop = part(PropType.class, PartKind.PROP, in.readUTF());
            var video = part(VideoType.class, PartKind.VIDEO, in.readUTF());
            var battery = part(BatteryType.class, PartKind.BATTERY, in.readUTF());
            int count = in.readUnsignedByte();
            // More than eight accessories makes the whole look invalid; the list is not truncated.
            if (count > MAX_ACCESSORIES) {
                return Optional.empty();
            }
            var accessories = new ArrayList<AccessoryType>(count);
            for (int i = 0; i < count; i++) {
                String key = in.readUTF();
                // Accessories are matched by key against AccessoryType.values(), and unmatched
                // keys go through the namespace check.
                AccessoryType accessory = byKey(AccessoryType.values(), key);
                if (accessory == null) {
                    // Zubehör fremder Namespaces wird übersprungen; ein
                    // unlesbarer Schlüssel oder ein unbekanntes propwash-Teil
                    // macht das Aussehen ungültig
                    var id = PartIndex.idOfKey(key);
                    if (id == null || "propwash".equals(id.getNamespace())) {
                        return Optional.empty();
                    }
                } else {
                    accessories.add(accessory);
                }
            }
            String paintText = in.readUTF();
            // fehlendes Bauteil → kein Aussehen
            if (frame == null || stack == null || motor == null || prop == null || video == null || battery == null) {
                return Optional.empty();
            }
            // An empty text means the default paint. Text that does not parse also falls back to
            // the default instead of invalidating the look.
            DronePaint paint = paintText.isEmpty()
                    ? DronePaint.DEFAULT
                    : DronePaint.fromText(paintText).orElse(DronePaint.DEFAULT);
            var build = new DroneBuild(frame, stack, motor, prop, video, battery, Accessories.of(accessories));
            return Optional.of(new GhostLook(build, paint));
        } catch (IOException | RuntimeException e) {
            // Any read error, including truncated data, and any runtime exception from part
            // resolution or construction, yields an empty Optional.
            return Optional.empty();
        }
    }

    /**
     * Looks the key up in PartIndex by part type and kind.
     */
    private static <E extends PartInfo> E part(Class<E> type, PartKind kind, String key) {
        // unbekannt → null → decode liefert kein Aussehen
        return PartIndex.resolveOrMissing(type, kind, key).orElse(null);
    }

    /**
     * Linear search that returns the first value with an equal key, or null if none matches, so
     * callers must handle null.
     */
    static <E extends PartInfo> E byKey(E[] values, String key) {
        for (E value : values) {
            if (value.key().equals(key)) {
                return value;
            }
        }
        return null;
    }
}
