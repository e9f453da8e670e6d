/*
 * Holds the per-frame headlight state for the drone whose video is shown, all in the single
 * INSTANCE. Once per rendered frame, onFrame reads that drone's LED strip and settings and
 * evaluates the animated LED light. It then samples block light at the drone's mid-height, smooths
 * a darkness value toward a target and derives a gain. HeadlightPass and HeadlightOverlay read
 * gain and tint through the getters. usesShaderPass and usesOverlay split the active state between
 * those two paths according to HeadlightPass.fallbackNeeded, and reset clears the state whenever
 * no live source drone exists.
 */
package de.synetra.propwash.video.client;

import de.synetra.propwash.build.AccessoryType;
import de.synetra.propwash.drone.QuadcopterEntity;
import de.synetra.propwash.drone.led.DroneLeds;
import de.synetra.propwash.drone.led.LedAnimator;
import de.synetra.propwash.drone.led.LedSettings;
import de.synetra.propwash.video.HeadlightMath;

import java.util.Optional;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Util;

import org.jspecify.annotations.Nullable;

/**
 * Frame-State des Headlights: LED-Licht der gesehenen Drohne, geglättete
 * Dunkelheit an ihrer Position und daraus der Gain für Shader oder Overlay.
 */
public final class Headlight {
    public static final Headlight INSTANCE = new Headlight();

    private @Nullable QuadcopterEntity drone;
    private boolean equipped;
    private LedAnimator.Light light = LedAnimator.Light.OFF;
    /**
     * Starts at the tint of plain white, so red, green and blue return defined values before the
     * first lit frame; reset leaves the last tint in place.
     */
    private float[] tint = HeadlightMath.tint(1.0F, 1.0F, 1.0F);
    /**
     * Defaults to 15, the maximum Minecraft light level, and reset restores it when there is no
     * source.
     */
    private int rawLight = 15;
    /**
     * NaN marks that no smoothed value exists yet. It is passed as the previous value to
     * HeadlightMath.smooth on the first frame after a reset or a drone change.
     */
    private double darkness = Double.NaN;
    private float gain;
    private long lastNanos;
    /**
     * When non-null, replaces the light-based darkness target in onFrame; null restores the normal
     * target.
     */
    private @Nullable Float forcedDarkness;

    private Headlight() {}

    /** Aktiv: der Gain ist größer als null. */
    public boolean active() {
        return gain > 0.0F;
    }

    public boolean equipped() {
        return equipped;
    }

    public float gain() {
        return gain;
    }

    public float red() {
        return tint[0];
    }

    public float green() {
        return tint[1];
    }

    public float blue() {
        return tint[2];
    }

    public float intensity() {
        return light.intensity();
    }

    public float darkness() {
        // Reports 0 while darkness is still NaN, so callers never see the unsmoothed marker.
        return Double.isFinite(darkness) ? (float) darkness : 0.0F;
    }

    public int rawLight() {
        return rawLight;
    }

    /** Aktiv, und der Shader-Pass braucht keinen Fallback. */
    public boolean usesShaderPass() {
        // Mutually exclusive with usesOverlay; both are false whenever the gain is 0.
        return active() && !HeadlightPass.INSTANCE.fallbackNeeded();
    }

    /** Fallback: Licht nur als Aufhellung im Overlay. */
    public boolean usesOverlay() {
        return active() && HeadlightPass.INSTANCE.fallbackNeeded();
    }

    void forceDarkness(@Nullable Float value) {
        forcedDarkness = value;
    }

    /**
     * Takt des Renderers: Signalwerte aktualisieren, Glättung und Gain rechnen.
     * Die Glättung läuft gegen die monotone Uhr, nicht gegen Delta-Ticks; der
     * Zeitschritt ist auf 0,25 Sekunden begrenzt.
     */
    void onFrame(Minecraft minecraft, DeltaTracker deltaTracker) {
        long now = Util.getNanos();
        // Gives seconds since the previous frame, clamped to 0..0.25. The first frame after start
        // gives 0 because lastNanos is 0. A 16.7 ms frame gives 0.0167, and a 2 s stall gives
        // 0.25, so a hitch cannot jump the smoothing.
        double dt = lastNanos == 0L ? 0.0 : Math.min(Math.max((now - lastNanos) * 1.0E-9, 0.0), 0.25);
        lastNanos = now;

        VideoState video = VideoState.INSTANCE;
        @Nullable QuadcopterEntity source = video.active() ? video.source() : null;
        ClientLevel level = minecraft.level;
        // Without an active video source, a loaded level or a live entity, every value falls back
        // to its reset default.
        if (source == null || level == null || source.isRemoved()) {
            reset();
            return;
        }
        if (source != drone) {
            // Neue Drohne: die Glättung beginnt von vorn.
            drone = source;
            darkness = Double.NaN;
        }

        Optional<AccessoryType> strip = DroneLeds.strip(source);
        LedSettings settings = DroneLeds.settings(source);
        equipped = strip.isPresent();
        // Without a strip, with the headlight setting off or with LED lighting disabled, only
        // light and gain are zeroed. equipped still reflects whether a strip exists, and darkness
        // and tint keep their previous values.
        if (strip.isEmpty() || !settings.headlight() || !VideoSettings.get().ledLighting) {
            light = LedAnimator.Light.OFF;
            gain = 0.0F;
            return;
        }

        float partial = deltaTracker.getGameTimeDeltaPartialTick(false);
        // Converts ticks to seconds at 20 ticks per second, with the partial tick for smooth
        // animation; tickCount 100 with partial 0.5 gives 5.025 s.
        double seconds = (source.tickCount + partial) / 20.0;
        light = LedAnimator.light(settings, strip.get().ledCount, DroneLeds.input(source, seconds));
        tint = HeadlightMath.tint(light.red(), light.green(), light.blue());

        // Samples light at the vertical centre of the drone's bounding box rather than at its
        // feet.
        BlockPos pos = BlockPos.containing(source.getX(), source.getY() + source.getBbHeight() * 0.5, source.getZ());
        rawLight = level.getMaxLocalRawBrightness(pos);
        double gamma = minecraft.options.gamma().get();
        // The gamma option enters the target, so brighter gamma settings change how dark the same
        // light level counts.
        double target = forcedDarkness != null ? forcedDarkness : HeadlightMath.darkness(rawLight, gamma);
        darkness = HeadlightMath.smooth(darkness, target, dt);
        // The gain combines the LED's current intensity with the smoothed darkness, so a bright
        // LED in daylight and a dark LED at night can both yield little or no gain.
        gain = (float) HeadlightMath.gain(light.intensity(), darkness);
    }

    void reset() {
        // tint, lastNanos and forcedDarkness survive a reset.
        drone = null;
        equipped = false;
        light = LedAnimator.Light.OFF;
        darkness = Double.NaN;
        gain = 0.0F;
        rawLight = 15;
    }
}
