package de.synetra.propwash.drone;

import de.synetra.propwash.build.VideoSystem;
import de.synetra.propwash.content.ContentIds;

import java.util.function.BooleanSupplier;
import java.util.function.DoubleSupplier;

import net.minecraft.world.entity.player.Player;

import org.jspecify.annotations.Nullable;

/** Radio link formulas and ranges without I/O. */
public final class RadioLink {

    /** Distance up to which the signal is full. */
    public static final double FULL_RANGE = 800.0;

    /** Distance over which the signal fades out beyond {@link #FULL_RANGE}. */
    public static final double FADE_RANGE = 400.0;

    /** Maximum distance at which a flight can be started. */
    public static final double START_RANGE = FULL_RANGE;

    /** Distance at which a running flight is released. */
    public static final double RELEASE_RANGE = 1250.0;

    /** Share of the video obstruction loss that applies to the control link. */
    public static final double CONTROL_BAND_FACTOR = 0.6;

    /** RSSI model value at the end of the fade band. */
    public static final double RSSI_AT_FADE_END_DBM = -105.0;

    /**
     * Bounds of the RSSI display range that rssiDbm clamps to.
     */
    public static final double RSSI_MAX_DBM = -30.0;
    public static final double RSSI_MIN_DBM = -130.0;

    /** Fraction of the server limit at which the signal starts fading. */
    private static final double SERVER_FADE_START = 0.8;

    /** Fraction of the server limit at which the signal is lost. */
    private static final double SERVER_FADE_END = 0.95;

    /** Server-wide range limit, infinite when none is set. */
    public static volatile DoubleSupplier SERVER_LIMIT = () -> Double.POSITIVE_INFINITY;

    /** Whether the local player flies with free range. */
    public static volatile BooleanSupplier LOCAL_FREE_RANGE = () -> false;

    private RadioLink() {}

    /** Creative players and wearers of creative goggles fly without the regular range. */
    public static boolean freeRange(@Nullable Player player) {
        // A null player never has free range.
        if (player == null) return false;
        return player.isCreative()
                || ContentIds.wornGogglesSystem(player)
                        .filter(system -> system == VideoSystem.CREATIVE)
                        .isPresent();
    }

    /** The start range shown to players, capped by the server limit. */
    public static int displayRange() {
        // An infinite server limit gives START_RANGE, 800.
        return (int) Math.round(startRange(SERVER_LIMIT.getAsDouble()));
    }

    /** Signal quality from 1 (full) to 0 (lost) by distance. */
    public static float quality(double distance) {
        return quality(distance, Double.POSITIVE_INFINITY);
    }

    /**
     * As above, additionally with a server limit: at 80% of it the quality begins to fade,
     * at 95% it is lost.
     */
    public static float quality(double distance, double serverLimit) {
        return quality(distance, serverLimit, false);
    }

    /** As above; with free range only the server limit remains. */
    public static float quality(double distance, double serverLimit, boolean freeRange) {
        // A NaN or infinite distance counts as lost.
        if (!Double.isFinite(distance)) return 0f;
        // With free range there is no fade band of its own; only the server limit can bound it.
        double fadeStart = freeRange ? Double.POSITIVE_INFINITY : FULL_RANGE;
        double fadeEnd = freeRange ? Double.POSITIVE_INFINITY : FULL_RANGE + FADE_RANGE;
        // A non-positive or infinite server limit is ignored.
        if (Double.isFinite(serverLimit) && serverLimit > 0) {
            // The limit only applies when its 95% mark falls short of the current fade end: 1000
            // gives a fade from 800 to 950, while 2000 (1900 > 1200) changes nothing.
            if (serverLimit * SERVER_FADE_END < fadeEnd) {
                fadeEnd = serverLimit * SERVER_FADE_END;
                fadeStart = Math.min(fadeStart, serverLimit * SERVER_FADE_START);
            }
        }
        // Free range with no usable limit is always full quality.
        if (!Double.isFinite(fadeEnd)) return 1f;
        // Linear fade; the floor keeps the divisor positive. For example 1000 m without a limit:
        // (1000 - 800) / 400 = 0.5, so quality is 0.5.
        double fade = (distance - fadeStart) / Math.max(0.001, fadeEnd - fadeStart);
        return (float) Math.max(0, Math.min(1, 1 - fade));
    }

    /** As above; with free range the signal also fades out beyond a positive {@code creativeRange}. */
    public static float quality(double distance, double serverLimit, boolean freeRange, double creativeRange) {
        float base = quality(distance, serverLimit, freeRange);
        // The creative range matters only with free range and a positive, finite value.
        if (!freeRange || creativeRange <= 0 || !Double.isFinite(creativeRange)) return base;
        // The fade band scales with the creative range at the normal ratio 400/800: 2000 fades out
        // between 2000 and 3000.
        double fade = (distance - creativeRange) / (creativeRange * FADE_RANGE / FULL_RANGE);
        // The lower of the two qualities wins.
        return Math.min(base, (float) Math.max(0, Math.min(1, 1 - fade)));
    }

    /**
     * As above, with obstructions on the control link: without free range the distance is
     * stretched by the control share of the video obstruction loss
     * ({@link #CONTROL_BAND_FACTOR}).
     */
    public static float quality(
            double distance, double serverLimit, boolean freeRange, double creativeRange, double videoObstructionDb) {
        float base = quality(distance, serverLimit, freeRange, creativeRange);
        // Free range ignores obstructions.
        if (freeRange || controlObstructionDb(videoObstructionDb) <= 0) return base;
        // The shaded distance is rated without the server limit, since base already includes it.
        return Math.min(
                base, quality(shadedDistance(distance, videoObstructionDb), Double.POSITIVE_INFINITY, false));
    }

    /** The control link's share of the video obstruction loss; 0 for none or NaN. */
    public static double controlObstructionDb(double videoObstructionDb) {
        // For example 10 dB on the video link gives 6 dB on the control link.
        return Double.isFinite(videoObstructionDb) && videoObstructionDb > 0
                ? videoObstructionDb * CONTROL_BAND_FACTOR
                : 0;
    }

    /** The distance stretched by the control obstruction loss. */
    public static double shadedDistance(double distance, double videoObstructionDb) {
        double db = controlObstructionDb(videoObstructionDb);
        // Every 20 dB multiplies the distance by 10; 6 dB stretches it about 2.0 times, so 500 m
        // acts like about 1000 m.
        return db > 0 ? distance * Math.pow(10, db / 20.0) : distance;
    }

    /**
     * The HUD's RSSI model value in dBm: {@link #RSSI_AT_FADE_END_DBM} at the end of the
     * fade band, falling with the shaded distance, clamped to the display range.
     */
    public static double rssiDbm(double distance, double videoObstructionDb) {
        // NaN maps to the bottom of the scale; infinity ends there too through the clamp.
        if (Double.isNaN(distance)) return RSSI_MIN_DBM;
        // The 1 m floor keeps the logarithm finite at distance 0; 1 m gives about -43 dBm.
        double effective = Math.max(shadedDistance(distance, videoObstructionDb), 1.0);
        // An effective 1200 m gives -105 dBm, and each doubling of distance loses about 6 dB.
        double dbm = RSSI_AT_FADE_END_DBM + 20.0 * Math.log10((FULL_RANGE + FADE_RANGE) / effective);
        return Math.clamp(dbm, RSSI_MIN_DBM, RSSI_MAX_DBM);
    }

    /** The range within which a flight can start, capped by the server limit. */
    public static double startRange(double serverLimit) {
        return startRange(serverLimit, false);
    }

    /** As above; with free range only the server limit applies. */
    public static double startRange(double serverLimit, boolean freeRange) {
        // Free range returns the raw limit, which may be infinite.
        if (freeRange) return serverLimit;
        return Double.isFinite(serverLimit) ? Math.min(serverLimit, START_RANGE) : START_RANGE;
    }

    /** The range at which a running flight is released. */
    public static double releaseRange(double serverLimit, boolean freeRange) {
        // Without a server limit, min with infinity gives RELEASE_RANGE, 1250.
        return freeRange ? serverLimit : Math.min(serverLimit, RELEASE_RANGE);
    }
}
