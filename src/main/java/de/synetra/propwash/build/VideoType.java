/*
 * Describes one video component as a PartInfo whose values are copied once from a VideoDefinition
 * when it is built. The four constants load their built-in definitions and register with PartIndex
 * during class initialization, and the static lookups read from PartIndex rather than from the
 * constants.
 */
package de.synetra.propwash.build;

import de.synetra.propwash.api.part.PartKind;
import de.synetra.propwash.api.part.VideoDefinition;

import java.util.List;
import java.util.Locale;
import java.util.Optional;

import net.minecraft.resources.Identifier;

import org.jspecify.annotations.Nullable;

/** Videosysteme als Bauteile; die Werte stammen aus den Teiledefinitionen. */
public final class VideoType implements PartInfo {
    public static final VideoType ANALOG_NANO = builtin("analog_nano");
    public static final VideoType ANALOG_RACE = builtin("analog_race");
    public static final VideoType DIGITAL_LITE = builtin("digital_lite");
    public static final VideoType DIGITAL_HD = builtin("digital_hd");

    private final VideoDefinition definition;
    private final String name;
    private final boolean missing;
    private final String key;

    /**
     * Set only through VideoSystem.of, which maps the definition's link to ANALOG or DIGITAL, so a
     * VideoType never carries CREATIVE here.
     */
    public final VideoSystem system;
    private final double massGrams;
    public final int latencyMs;
    public final int rangeBlocks;
    public final double imageQuality;

    VideoType(VideoDefinition definition, @Nullable String name) {
        this(definition, name, false);
    }

    /**
     * A missing type is named MISSING whatever name is given. Otherwise a null name falls back to
     * the upper-cased path, so digital_hd gives DIGITAL_HD.
     */
    VideoType(VideoDefinition definition, @Nullable String name, boolean missing) {
        this.definition = definition;
        this.missing = missing;
        this.name = missing ? "MISSING"
                : name != null ? name : definition.id().getPath().toUpperCase(Locale.ROOT);
        // The key is derived once from the identifier and returned by key().
        this.key = PartIndex.keyOf(definition.id());
        this.system = VideoSystem.of(definition.link());
        this.massGrams = definition.basics().massGrams();
        this.latencyMs = definition.latencyMs();
        this.rangeBlocks = definition.rangeBlocks();
        this.imageQuality = definition.imageQuality();
    }

    private static VideoType builtin(String path) {
        // Registering right after construction makes each constant visible to values, all, byId
        // and byKey as soon as the class is initialized.
        var type = new VideoType(BuiltinParts.load(PartKind.VIDEO, path, VideoDefinition.class), null);
        PartIndex.addBuiltin(type);
        return type;
    }

    /** Alle Videotypen aus dem {@link PartIndex}. */
    public static VideoType[] values() {
        // Returns a new array copied from the index list, so writes into it leave PartIndex
        // unchanged.
        return PartIndex.typed(PartKind.VIDEO).toArray(new VideoType[0]);
    }

    public static List<VideoType> all() {
        return PartIndex.typed(PartKind.VIDEO);
    }

    public static Optional<VideoType> byId(Identifier id) {
        return PartIndex.byId(VideoType.class, id);
    }

    public static Optional<VideoType> byKey(String key) {
        return PartIndex.byKey(VideoType.class, key);
    }

    @Override
    public VideoDefinition definition() {
        return definition;
    }

    @Override
    public Identifier id() {
        return definition.id();
    }

    @Override
    public String key() {
        return key;
    }

    @Override
    public String name() {
        return name;
    }

    @Override
    public boolean missing() {
        return missing;
    }

    @Override
    public double massGrams() {
        return massGrams;
    }

    @Override
    public String toString() {
        return name;
    }
}
