/*
 * Connects the OSD sampler and renderer to the game's frame loop through static state shared by
 * all callers. onFrame advances or holds the sampler once per frame, and extract draws whatever
 * data the sampler last produced, using the configuration, the grid and the camera view gathered
 * here. Every failure in sampling, drawing or the probe is caught, counted and logged at a limited
 * rate, so nothing reaches the game. Tests and tools can swap in a configuration, time each draw
 * or run a one-shot probe after the next extract, and onDisconnect resets all of these.
 */
package de.synetra.propwash.osd.client;

import de.synetra.propwash.Constants;
import de.synetra.propwash.drone.client.FpvView;
import de.synetra.propwash.drone.client.PilotSession;
import de.synetra.propwash.osd.OsdConfig;
import de.synetra.propwash.osd.OsdData;
import de.synetra.propwash.osd.OsdElement;
import de.synetra.propwash.osd.OsdGrid;
import de.synetra.propwash.osd.OsdSampler;
import de.synetra.propwash.ui.client.theme.ThemedScreen;
import de.synetra.propwash.video.FisheyeLens;
import de.synetra.propwash.video.FovMath;
import de.synetra.propwash.video.ImageArea;
import de.synetra.propwash.video.client.FpvImage;
import de.synetra.propwash.video.client.FpvLens;

import java.util.Objects;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.LongConsumer;
import java.util.function.LongSupplier;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Util;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Verbindet Abtaster und Renderer des OSD mit dem Spiel.
 */
public final class OsdHud {

    public static final Identifier ID = Constants.id("osd");

    /** Liefert er {@code true}, zeichnet dieser OSD nicht. */
    private static BooleanSupplier replacement = () -> false;

    /** Mindestabstand zwischen zwei Fehlermeldungen im Log. */
    private static final long ERROR_LOG_INTERVAL_NANOS = 10_000_000_000L;

    /**
     * The one sampler shared by every method here: onFrame writes to it, while extract,
     * showsVideoSignal and hideVanilla read its current data.
     */
    private static final OsdSampler SAMPLER = new OsdSampler(new LiveOsdSource());
    private static final OsdRenderer RENDERER = new OsdRenderer();

    /**
     * Counts only passes where render returned without throwing; onDisconnect does not reset it.
     */
    private static int renderedFrames;
    private static int errors;
    /**
     * Long.MIN_VALUE marks "never logged"; reportError tests for it explicitly because now -
     * Long.MIN_VALUE would overflow to a negative number and suppress the first message.
     */
    private static long lastErrorLogNanos = Long.MIN_VALUE;

    /**
     * One-shot action, cleared in extract before it runs.
     */
    private static @Nullable Consumer<GuiGraphicsExtractor> probe;

    private static @Nullable OsdConfig configOverride;

    /** Ersetzt die gespeicherte Konfiguration, {@code null} nimmt das zurück. */
    static void overrideConfig(@Nullable OsdConfig config) {
        configOverride = config;
    }

    /**
     * Stays null unless timeFrames installs a measurement, so normal play reads no clock.
     */
    private static @Nullable FrameTiming timing;

    /** Misst die Zeichenzeit je Frame: {@code clock} liefert die Zeit, {@code sink} nimmt die Dauer. */
    record FrameTiming(LongSupplier clock, LongConsumer sink) {}

    private OsdHud() {
    }

    public static void setReplacement(BooleanSupplier check) {
        // Rejecting null here means extract can call getAsBoolean without a check.
        replacement = Objects.requireNonNull(check, "check");
    }

    /** Während einer Pause hält der Abtaster die Daten an. */
    public static void onFrame(Minecraft minecraft, DeltaTracker deltaTracker) {
        try {
            // Both branches pass the same nanosecond clock, so a paused game keeps the sampler's
            // time base moving without producing new data.
            if (minecraft.isPaused()) {
                SAMPLER.hold(Util.getNanos());
            } else {
                SAMPLER.sample(Util.getNanos());
            }
        } catch (RuntimeException e) {
            reportError("Datenquelle", e);
        }
    }

    public static void extract(GuiGraphicsExtractor graphics, DeltaTracker deltaTracker) {
        try {
            OsdData data = SAMPLER.data();
            Minecraft minecraft = Minecraft.getInstance();
            // The OSD draws only if the sampler reports active data, no ThemedScreen is open, and
            // no replacement has claimed the frame.
            if (data.active && !(minecraft.gui.screen() instanceof ThemedScreen) && !replacement.getAsBoolean()) {
                graphics.nextStratum();
                OsdConfig config = config();
                OsdGrid grid = grid(graphics.guiWidth(), graphics.guiHeight());
                int guiScale = minecraft.getWindow().getGuiScale();
                float scale = OsdGrid.snapToPixels(grid.textScale(config.scale), guiScale);

                RENDERER.setPixelScale(guiScale);

                // The local copy keeps the start and end readings on the same clock and sink, even
                // if timeFrames swaps the timing while the renderer is running.
                FrameTiming currentTiming = timing;
                long start = currentTiming != null ? currentTiming.clock().getAsLong() : 0L;

                RENDERER.render(graphics, minecraft.font, data, config, grid, scale, liveView(minecraft), false);

                if (currentTiming != null) {
                    // The sink receives end minus start from one clock; if render throws, nothing
                    // is reported for that frame.
                    currentTiming.sink().accept(currentTiming.clock().getAsLong() - start);
                }

                renderedFrames++;
            }
        } catch (RuntimeException e) {
            /* Ein Fehler im OSD wird nicht ins Spiel durchgereicht. */
            reportError("Zeichnen", e);
        }

        // Runs after the try block, so a probe still fires when the OSD was skipped or failed to
        // draw.
        Consumer<GuiGraphicsExtractor> currentProbe = probe;
        if (currentProbe != null) {
            // Clearing the field before the call makes the probe run only once, even if it throws;
            // a probe that calls probeNextFrame during its run schedules a new one that survives.
            probe = null;
            try {
                currentProbe.accept(graphics);
            } catch (RuntimeException e) {
                reportError("Probe", e);
            }
        }
    }

    /**
     * Die OSD-Fläche: der ganze Bildschirm oder der Bildausschnitt von {@link FpvImage},
     * in GUI-Koordinaten.
     */
    public static OsdGrid grid(int guiWidth, int guiHeight) {
        // With a cropped image, the area given in FpvImage pixels is divided by its GUI scale; for
        // example, area 100,40,800x600 at scale 2 becomes a grid at 50,20 sized 400x300.
        ImageArea area = FpvImage.area();
        if (area.full()) {
            return OsdGrid.screen(guiWidth, guiHeight);
        }

        float scale = FpvImage.guiScale();
        return new OsdGrid(
            area.x() / scale,
            area.y() / scale,
            area.width() / scale,
            area.height() / scale
        );
    }

    /**
     * Kamerapose und Sichtfeld für den OSD, {@code null} solange die Kamera nicht bereit ist.
     * Mit einer Fischaugenlinse gilt deren mittiger vertikaler Winkel.
     */
    static OsdRenderer.@Nullable View liveView(Minecraft minecraft) {
        Camera camera = minecraft.gameRenderer.mainCamera();
        // A null view is passed straight to the renderer, which then has no camera pose for this
        // frame.
        if (!camera.isInitialized()) {
            return null;
        }

        Vec3 position = camera.position();
        FisheyeLens lens = FpvLens.INSTANCE.rendered();
        // The base angle comes from the lens if one is rendered, otherwise from the camera; it is
        // then fitted to the share of the screen height the image covers.
        float fov = FovMath.verticalWithin(
            lens != null ? (float) lens.centreEquivalentVerticalDeg() : camera.getFov(),
            FpvImage.area().heightShare()
        );
        // Without a lens, the horizontal angle and bend are both 0.
        return new OsdRenderer.View(
            camera.rotation(),
            fov,
            position.x,
            position.y,
            position.z,
            lens != null ? (float) lens.horizontalDeg() : 0.0f,
            lens != null ? (float) lens.bend() : 0.0f
        );
    }

    public static boolean showsVideoSignal() {
        return SAMPLER.data().active && config().enabled(OsdElement.VIDEO_SIGNAL);
    }

    /** Ob das Vanilla-HUD verborgen wird: nur wenn eingestellt und ein FPV-Bild gezeigt wird. */
    public static boolean hideVanilla() {
        // Needs both the setting and at least one source of an FPV picture: the pilot's own view,
        // spectating, or a sampler override.
        return config().hideVanillaHud
            && (PilotSession.INSTANCE.isFpv() || FpvView.spectating() || SAMPLER.hasOverride());
    }

    /** Die überschriebene Konfiguration, sonst die gespeicherte. */
    public static OsdConfig config() {
        OsdConfig override = configOverride;
        // The field is read once, so a concurrent overrideConfig cannot switch between the null
        // check and the return.
        return override != null ? override : OsdClient.CONFIG.get();
    }

    static void timeFrames(@Nullable FrameTiming frameTiming) {
        timing = frameTiming;
    }

    static OsdRenderer renderer() {
        return RENDERER;
    }

    /**
     * Clears the sampler override, pending probe, config override and timing; the frame and error
     * counters keep their values.
     */
    public static void onDisconnect(Minecraft minecraft) {
        SAMPLER.setOverride(null);
        probe = null;
        configOverride = null;
        timing = null;
    }

    public static OsdSampler sampler() {
        return SAMPLER;
    }

    public static int renderedFrames() {
        return renderedFrames;
    }

    public static boolean drewLastFrame(OsdElement element) {
        return RENDERER.wasDrawn(element);
    }

    public static int errors() {
        return errors;
    }

    /** Ruft {@code action} einmal nach dem nächsten Zeichnen auf. */
    public static void probeNextFrame(@Nullable Consumer<GuiGraphicsExtractor> action) {
        // Replaces any pending probe; passing null cancels it.
        probe = action;
    }

    /** Zählt jeden Fehler, loggt aber höchstens einen je {@link #ERROR_LOG_INTERVAL_NANOS}. */
    private static void reportError(String where, RuntimeException e) {
        // The counter grows on every failure, even when nothing is logged, so the next logged line
        // shows the total.
        errors++;

        long now = Util.getNanos();
        // Strictly more than ten seconds must pass: an error at t logs, one at t+5 s only counts,
        // and one at t+11 s logs again with the running total.
        if (lastErrorLogNanos == Long.MIN_VALUE || now - lastErrorLogNanos > ERROR_LOG_INTERVAL_NANOS) {
            lastErrorLogNanos = now;
            Constants.LOG.error("OSD-Fehler ({}), {} bisher", where, errors, e);
        }
    }
}
