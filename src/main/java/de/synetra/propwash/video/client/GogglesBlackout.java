package de.synetra.propwash.video.client;

import de.synetra.propwash.build.VideoSystem;
import de.synetra.propwash.content.ContentIds;
import de.synetra.propwash.drone.PilotRules;
import de.synetra.propwash.drone.QuadcopterEntity;
import de.synetra.propwash.drone.client.PilotSession;

import net.minecraft.client.Minecraft;

import org.jspecify.annotations.Nullable;

/**
 * Blind decision for the goggles overlay. The verdict is client state, rebuilt locally from the worn goggles and the
 * piloted drone.
 */
public final class GogglesBlackout {
    /** Frames the blind overlay has drawn. */
    private static long frames;

    private GogglesBlackout() {}

    /**
     * The mismatch between the worn goggles and the drone's video system while the session is line of sight, or null when
     * there is none.
     */
    public static @Nullable Mismatch current() {
        Minecraft minecraft = Minecraft.getInstance();
        var session = PilotSession.INSTANCE;
        // Outside a line-of-sight session there is never a mismatch.
        if (minecraft.player == null || !session.isLineOfSight()) return null;
        QuadcopterEntity drone = session.drone();
        if (drone == null) return null;
        // Null when no goggles are worn. PilotRules.decide gets the null and decides on its own.
        VideoSystem goggles = ContentIds.wornGogglesSystem(minecraft.player).orElse(null);
        VideoSystem video = drone.build().video().system;
        // The Mismatch can therefore hold null goggles.
        return PilotRules.decide(goggles, video).blind()
                ? new Mismatch(goggles, video)
                : null;
    }

    /** The overlay draws exactly while a mismatch stands. */
    public static boolean active() {
        // Recomputed on each call from the live session and the worn goggles. Nothing is latched.
        return current() != null;
    }

    /** Frames the blind overlay has drawn, for diagnostics. */
    public static long frames() {
        return frames;
    }

    /** Counts one drawn overlay frame. */
    static void drawn() {
        // Plain static counter, only for diagnostics.
        frames += 1;
    }

    /** A standing mismatch, goggles as worn and the drone's own transmitter. */
    public record Mismatch(VideoSystem goggles, VideoSystem video) {}
}
