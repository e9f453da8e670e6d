/*
 * Draws a drone build as an entity fitted into a GUI rectangle. The public render overloads fill
 * in defaults (pristine wear, default paint, NaN camera tilt, no LEDs, unarmed, zero seconds) and
 * all funnel into the private render. That method builds a render state, uses an LED-animated one
 * when LED settings are given, and checks that the entity dispatcher maps it to the quadcopter
 * renderer. It then scales the state to the rectangle and passes it to graphics.entity.
 * renderAtScale follows the same path without LEDs but uses a fixed pixels-per-millimetre scale;
 * both share rotation() and the one-shot warning flag.
 */
package de.synetra.propwash.client.render;

import de.synetra.propwash.Constants;
import de.synetra.propwash.build.DroneBuild;
import de.synetra.propwash.build.PartWear;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;

import org.jspecify.annotations.Nullable;

/** Draws a drone build fitted into a GUI rectangle. */
public final class DronePreview {
    /**
     * Shared by both drawing paths: the first caught RuntimeException sets it, and every later
     * failure is swallowed without logging.
     */
    private static boolean warned;

    private DronePreview() {
    }

    public static void render(final GuiGraphicsExtractor graphics, final DroneBuild build, final int x0,
            final int y0, final int x1, final int y1, final float yawDegrees) {
        // Goes through the wear overload, which then supplies DronePaint.DEFAULT and NaN tilt.
        render(graphics, build, PartWear.PRISTINE, x0, y0, x1, y1, yawDegrees, null, false, 0.0D);
    }

    public static void render(final GuiGraphicsExtractor graphics, final DroneBuild build, final PartWear wear,
            final int x0, final int y0, final int x1, final int y1, final float yawDegrees) {
        render(graphics, build, wear, x0, y0, x1, y1, yawDegrees, null, false, 0.0D);
    }

    public static void render(final GuiGraphicsExtractor graphics, final DroneBuild build,
            final int x0, final int y0, final int x1, final int y1, final float yawDegrees,
            final de.synetra.propwash.drone.led.@Nullable LedSettings leds, final boolean armed,
            final double seconds) {
        // Same LED path as the wear-taking overload, with wear fixed to pristine.
        render(graphics, build, PartWear.PRISTINE, x0, y0, x1, y1, yawDegrees, leds, armed, seconds);
    }

    public static void render(final GuiGraphicsExtractor graphics, final DroneBuild build,
            final PartWear wear, final de.synetra.propwash.build.DronePaint paint, final int x0, final int y0,
            final int x1, final int y1, final float yawDegrees) {
        // Passing null LEDs selects the plain preview state in the private render.
        render(graphics, build, wear, paint, x0, y0, x1, y1, yawDegrees, null, false, 0.0D);
    }

    public static void render(final GuiGraphicsExtractor graphics, final DroneBuild build,
            final PartWear wear, final int x0, final int y0, final int x1, final int y1, final float yawDegrees,
            final de.synetra.propwash.drone.led.@Nullable LedSettings leds, final boolean armed,
            final double seconds) {
        // Paint is supplied here, but on the LED path the private render ignores it anyway.
        render(graphics, build, wear, de.synetra.propwash.build.DronePaint.DEFAULT, x0, y0, x1, y1, yawDegrees, leds, armed, seconds);
    }

    /** Renders at a fixed pixels-per-millimetre scale instead of fitting the drone to the rectangle. */
    public static void renderAtScale(final GuiGraphicsExtractor graphics, final DroneBuild build,
            final PartWear wear, final de.synetra.propwash.build.DronePaint paint, final int x0, final int y0,
            final int x1, final int y1, final float yawDegrees, final float pixelsPerMillimetre) {
        // A rectangle under 8 pixels wide or tall, or a non-positive scale, draws nothing.
        if (graphics == null || build == null || (x1 - x0) < 8 || (y1 - y0) < 8
                || pixelsPerMillimetre <= 0.0F) {
            return;
        }
        try {
            final de.synetra.propwash.drone.client.render.DroneRenderState state =
                    de.synetra.propwash.drone.client.render.DroneVisuals.previewState(build, wear, paint);
            // A null state, or one the dispatcher does not resolve to QuadcopterRenderer, returns
            // quietly without drawing or logging.
            if (state == null || !(Minecraft.getInstance().getEntityRenderDispatcher().getRenderer(state)
                    instanceof de.synetra.propwash.drone.client.render.QuadcopterRenderer)) {
                return;
            }
            // Scale comes from the fixed pixel density, not the rectangle size, so a large drone
            // may exceed the rectangle while a small one stays small.
            final float scale = de.synetra.propwash.drone.client.render
                    .DroneVisuals.scaleForPixelsPerMillimetre(state, pixelsPerMillimetre);
            final org.joml.Vector3f translation = new org.joml.Vector3f();
            final org.joml.Quaternionf rotation = rotation(yawDegrees);
            // The caller's rectangle is mapped through the current pose, so a translated or scaled
            // GUI stack still places the drone at the right screen bounds; transformAxisAligned
            // yields the axis-aligned box after that transform.
            final net.minecraft.client.gui.navigation.ScreenRectangle placed =
                    new net.minecraft.client.gui.navigation.ScreenRectangle(
                            x0, y0, x1 - x0, y1 - y0).transformAxisAligned(graphics.pose());
            graphics.entity(state, scale, translation, rotation, null,
                    placed.left(), placed.top(), placed.right(), placed.bottom());
        } catch (final RuntimeException e) {
            if (!warned) {
                warned = true;
                Constants.LOG.error("Drohnen-Vorschau konnte nicht gezeichnet werden", e);
            }
        }
    }

    public static org.joml.Quaternionf rotation(final float yawDegrees) {
        // NaN or infinite yaw falls back to 0; for example 90 degrees becomes about 1.5708
        // radians.
        final float yaw = Float.isFinite(yawDegrees)
                ? (float) Math.toRadians(yawDegrees) : 0.0F;
        final float pitch = de.synetra.propwash.drone.client.render.DroneVisuals.PREVIEW_TILT_RADIANS;
        // Builds X tilt, then a half-turn about Z, then post-multiplies the yaw about Y, so yaw
        // turns the model about its own vertical axis before the flip and tilt apply.
        return new org.joml.Quaternionf().rotationXYZ(pitch, 0.0F, (float) Math.PI).rotateY(yaw);
    }

    public static void render(final GuiGraphicsExtractor graphics, final DroneBuild build, final PartWear wear,
            final de.synetra.propwash.build.DronePaint paint, final int x0, final int y0, final int x1, final int y1,
            final float yawDegrees, final de.synetra.propwash.drone.led.@Nullable LedSettings leds,
            final boolean armed, final double seconds) {
        // NaN camera tilt is what every overload without an explicit tilt ends up passing.
        render(
            graphics, build, wear, paint, Float.NaN, x0, y0, x1, y1, yawDegrees, leds, armed, seconds
        );
    }

    public static void render(
        final GuiGraphicsExtractor graphics,
        final DroneBuild build,
        final PartWear wear,
        final de.synetra.propwash.build.DronePaint paint,
        final float cameraTiltDegrees,
        final int x0,
        final int y0,
        final int x1,
        final int y1,
        final float yawDegrees
    ) {
        // Explicit camera tilt with no LEDs, unarmed and zero seconds.
        render(
            graphics, build, wear, paint, cameraTiltDegrees, x0, y0, x1, y1, yawDegrees,
            null, false, 0.0D
        );
    }

    private static void render(
        final GuiGraphicsExtractor graphics,
        final DroneBuild build,
        final PartWear wear,
        final de.synetra.propwash.build.DronePaint paint,
        final float cameraTiltDegrees,
        final int x0,
        final int y0,
        final int x1,
        final int y1,
        final float yawDegrees,
        final de.synetra.propwash.drone.led.@Nullable LedSettings leds,
        final boolean armed,
        final double seconds
    ) {
        // Same 8-pixel minimum as renderAtScale, checked before any state is built.
        if (graphics == null || build == null || (x1 - x0) < 8 || (y1 - y0) < 8) {
            return;
        }
        try {
            // With LED settings the state depends only on build, LEDs, armed flag and seconds;
            // wear, paint and camera tilt are used only when leds is null.
            final de.synetra.propwash.drone.client.render.DroneRenderState state = leds == null
                ? de.synetra.propwash.drone.client.render.DroneVisuals
                    .previewState(build, wear, paint, cameraTiltDegrees)
                : de.synetra.propwash.drone.client.render.DroneVisuals
                    .ledPreviewState(build, leds, armed, seconds);
            if (state == null
                || !(Minecraft.getInstance().getEntityRenderDispatcher().getRenderer(state)
                    instanceof de.synetra.propwash.drone.client.render.QuadcopterRenderer)) {
                return;
            }
            // Scale is derived from the rectangle's width and height so the drone fits, in
            // contrast to the fixed density in renderAtScale.
            final float scale = de.synetra.propwash.drone.client.render
                .DroneVisuals.previewScale(state, x1 - x0, y1 - y0);
            final org.joml.Vector3f translation = new org.joml.Vector3f();
            final org.joml.Quaternionf rotation = rotation(yawDegrees);
            final net.minecraft.client.gui.navigation.ScreenRectangle placed =
                new net.minecraft.client.gui.navigation.ScreenRectangle(
                    x0, y0, x1 - x0, y1 - y0
                ).transformAxisAligned(graphics.pose());
            graphics.entity(
                state, scale, translation, rotation, null,
                placed.left(), placed.top(), placed.right(), placed.bottom()
            );
        } catch (final RuntimeException e) {
            // Logs only the first failure, which keeps a preview drawn on every frame from
            // flooding the log.
            if (!warned) {
                warned = true;
                Constants.LOG.error("Drohnen-Vorschau konnte nicht gezeichnet werden", e);
            }
        }
    }
}
