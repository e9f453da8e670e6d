package de.synetra.propwash.api.client.hud;

import net.minecraft.client.gui.Font;
import net.minecraft.world.entity.Entity;

/**
 * All parameters of a single HUD rendering pass.
 */
public interface HudContext {

    /** The drone entity the HUD belongs to. */
    Entity drone();

    /** {@code true} if the HUD is shown in first-person view. */
    boolean fpv();

    /** {@code true} if the pilot currently has line of sight to the drone. */
    boolean lineOfSight();

    /** {@code true} if the pilot viewpoint has detached from the drone (free-cam). */
    boolean spectating();

    /** Left edge, top edge, right edge and bottom edge of the drawable area on the screen. */
    int imageX0();

    int imageY0();

    int imageX1();

    int imageY1();

    /** Interpolation factor of the current frame. */
    float partialTick();

    /** The telemetry snapshot of this frame. */
    FlightTelemetry telemetry();

    /** The font for text rendering. */
    Font font();

    /**
     * Right minus left edge, e.g. imageX0=10 and imageX1=330 give 320; the result is negative if
     * the edges are swapped.
     */
    default int imageWidth() {
        return imageX1() - imageX0();
    }

    /**
     * Bottom minus top edge, computed the same way as imageWidth().
     */
    default int imageHeight() {
        return imageY1() - imageY0();
    }
}
