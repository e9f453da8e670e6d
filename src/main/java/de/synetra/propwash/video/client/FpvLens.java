package de.synetra.propwash.video.client;

import de.synetra.propwash.video.FisheyeLens;
import de.synetra.propwash.video.ImageArea;

import net.minecraft.util.Util;

import org.jspecify.annotations.Nullable;

/**
 * Fisheye state from settings, lens readiness and the self-test override, plus the lens last used for rendering.
 */
public final class FpvLens {
    public static final FpvLens INSTANCE = new FpvLens();

    /** Override value that disables the self-test, the settings value then applies on its own. */
    public static final int NO_TEST = -1;

    private volatile @Nullable FisheyeLens rendered;
    private volatile int testStrength = NO_TEST;

    private FpvLens() {}

    /** Effective strength in percent; the test override wins when set. */
    public int strengthPercent() {
        // Read once, so the test and the return use the same value of the volatile field.
        var forced = testStrength;
        // 0 is a valid override and turns the fisheye off even when the settings ask for it.
        return forced >= 0 ? forced : VideoSettings.get().lensStrength;
    }

    /** Effective strength as 0..1. */
    public double strength() {
        // 50 percent gives 0.5. The settings value is used as stored, without clamping here.
        return strengthPercent() / 100.0;
    }

    /** Whether the fisheye warp is on. */
    public boolean fisheye() {
        return strengthPercent() > 0;
    }

    /**
     * The lens for the next main screen render, `null` when the effect is off or the lens is not ready yet.
     */
    public @Nullable FisheyeLens lens(double horizontalDeg, ImageArea area) {
        var percent = strengthPercent();
        // Null covers both cases, effect off and lens not ready yet. Callers cannot tell them
        // apart.
        if (percent <= 0 || !VideoPass.INSTANCE.lensReady(Util.getNanos())) return null;
        return FisheyeLens.of(horizontalDeg, percent / 100.0, area);
    }

    /** The lens the latest main screen picture was rendered with, `null` before one is latched and after clearing. */
    public @Nullable FisheyeLens rendered() {
        return rendered;
    }

    /** Records the lens used for the current main screen picture. */
    void latch(@Nullable FisheyeLens lens) {
        rendered = lens;
    }

    /** Drops the latched lens. */
    public void clear() {
        rendered = null;
    }

    /** Overrides the effective strength for the self-test, clamped to at most 100, a negative value ends the override. */
    public void testStrength(int percent) {
        // 150 becomes 100, and any negative value such as -5 becomes NO_TEST.
        testStrength = percent < 0 ? NO_TEST : Math.min(percent, 100);
    }

    /** The active override, outside a self-test `NO_TEST`. */
    public int testStrength() {
        return testStrength;
    }
}
