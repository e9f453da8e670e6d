/*
 * Provides the codecs that read and write a HomePoint. Absent fields become HomePoint's
 * placeholder values (an empty dimension, UNKNOWN_TIME, the COMMAND source), and those
 * placeholders are left out when writing.
 */
package de.synetra.propwash.rescue;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Optional;

import net.minecraft.resources.Identifier;
import net.minecraft.world.level.Level;

/** Serialisierung des Heimpunktes. */
public final class HomePointCodecs {
    public static final String KEY = "HomePoint";

    /**
     * Stores the source as its lower-case id; an unknown id becomes a decoding error instead of a
     * null source.
     */
    public static final Codec<HomePoint.Source> SOURCE = Codec.STRING
            .comapFlatMap(HomePointCodecs::source, HomePoint.Source::id);

    /** Dimension als {@link Identifier}-Text. */
    private static final Codec<String> DIMENSION =
            Identifier.CODEC.xmap(Identifier::toString, Identifier::parse);

    /**
     * Example: a point with an empty dimension and time -1 writes only x, y, z and source; reading
     * it back restores both placeholders, and a record without source reads as COMMAND.
     */
    public static final Codec<HomePoint> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.DOUBLE.fieldOf("x").forGetter(HomePoint::x),
            Codec.DOUBLE.fieldOf("y").forGetter(HomePoint::y),
            Codec.DOUBLE.fieldOf("z").forGetter(HomePoint::z),
            DIMENSION.optionalFieldOf("dimension")
                    .forGetter(p -> p.dimension().isEmpty() ? Optional.empty() : Optional.of(p.dimension())),
            Codec.LONG.optionalFieldOf("game_time")
                    .forGetter(p -> p.gameTime() < 0 ? Optional.empty() : Optional.of(p.gameTime())),
            SOURCE.optionalFieldOf("source").forGetter(p -> Optional.of(p.source()))
    ).apply(i, (x, y, z, dimension, time, source) -> new HomePoint(x, y, z,
            dimension.orElse(""), time.orElse(HomePoint.UNKNOWN_TIME),
            source.orElse(HomePoint.Source.COMMAND))));

    private HomePointCodecs() {}

    /** Kennung der Dimension der Welt als Text. */
    public static String dimension(Level level) {
        // Produces the same text form the dimension field stores, so it can be compared with
        // HomePoint.dimension.
        return level.dimension().identifier().toString();
    }

    private static DataResult<HomePoint.Source> source(String id) {
        HomePoint.Source source = HomePoint.Source.byId(id);
        return source != null ? DataResult.success(source)
                : DataResult.error(() -> "Unbekannte Herkunft des Homepoints: " + id);
    }
}
