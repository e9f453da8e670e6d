package de.synetra.propwash.interact.client;

import de.synetra.propwash.core.client.ClientBus;
import de.synetra.propwash.drone.QuadcopterEntity;
import de.synetra.propwash.interact.SnagBlocks;
import de.synetra.propwash.interact.SnagMaterial;
import de.synetra.propwash.interact.SnagMath;
import de.synetra.propwash.interact.SnagSampler;
import de.synetra.propwash.interact.SnagWear;
import de.synetra.propwash.interact.net.SnagWearC2S;
import de.synetra.propwash.network.client.ClientNet;
import de.synetra.propwash.server.client.ClientWorldRules;
import de.synetra.propwash.sim.DroneSim;
import de.synetra.propwash.sim.SimEnvironment;
import de.synetra.propwash.ui.client.theme.ThemedToast;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Util;

/**
 * Pilot-side snag handling. Samples snag blocks around the props each slice, accumulates wear and
 * posts it to the server at most once a second, and hints the pilot when the props have stayed caught.
 */
public final class PilotSnags {

    public static final PilotSnags INSTANCE = new PilotSnags();

    /** Toast token of the "that caught" hint. */
    public static final Object TOAST_TOKEN = new Object();

    /** How long the hint stays up. */
    private static final long TOAST_MILLIS = 3_500L;

    /** At most one wear packet per second. */
    private static final long SEND_NANOS = 1_000_000_000L;

    /** Sustained capture this long before the hint names it. */
    private static final double CAUGHT_SECONDS = 0.4;

    /** Clean slices this long re-arm the hint; touch-and-go stays one toast per snag. */
    private static final double FREE_SECONDS = 2.0;

    private final SnagSampler sampler = new SnagSampler();
    private final SnagBlocks blocks = new SnagBlocks();
    private final SnagWear wear = new SnagWear();
    private long lastSendNanos;
    private double caughtSeconds;
    /**
     * Starts fully free, so the very first snag can raise the hint.
     */
    private double freeSeconds = FREE_SECONDS;
    private boolean hinted;

    // Diagnostic tallies.
    private int catches;
    private int wearPackets;
    private double peakHold;
    private int touchSlices;

    private PilotSnags() {}

    /** Clear carry-over. */
    public void reset() {
        sampler.reset();
        wear.clear();
        caughtSeconds = 0;
        freeSeconds = FREE_SECONDS;
        hinted = false;
        peakHold = 0;
    }

    /** Pre-step: sample snag contact, accumulate wear and track how long the props stay caught. */
    public void beforeStep(QuadcopterEntity drone, DroneSim sim, SimEnvironment env, long sliceNanos) {
        boolean touching = sampler.sample(sim, blocks.at(drone.level()), env.snag);
        blocks.at(null);
        // Nanoseconds to seconds, e.g. 5_000_000 ns gives 0.005 s.
        double seconds = sliceNanos * 1e-9;
        if (touching) {
            touchSlices++;
            wear.add(sampler, sim.telemetry(), sim.params().omegaMax, seconds);
            peakHold = Math.max(peakHold, env.snag.hold);
        }
        // Caught needs contact this slice. Catch time resets on any uncaught slice, so the 0.4 s
        // must be continuous.
        boolean caught = touching && SnagMath.caught(sim.telemetry().speed, env.snag.hold);
        if (caught) {
            caughtSeconds += seconds;
            freeSeconds = 0;
        } else {
            caughtSeconds = 0;
            freeSeconds += seconds;
            // Re-arm needs 2 s of uncaught slices in a row. Any catch zeroes the free time.
            if (freeSeconds >= FREE_SECONDS) {
                hinted = false;
            }
        }
    }

    /** Frame edge: one hint per sustained snag, and the throttled wear send. */
    public void afterFrame(QuadcopterEntity drone, int epoch) {
        // The tally counts the hint even when no player is present to show the toast.
        if (!hinted && caughtSeconds >= CAUGHT_SECONDS) {
            hinted = true;
            catches++;
            Minecraft mc = Minecraft.getInstance();
            if (mc.player != null) {
                ThemedToast.show(mc.gui.toastManager(), TOAST_TOKEN,
                        Component.translatable("propwash.interact.snag.caught"),
                        Component.translatable("propwash.interact.snag.caught.hint"),
                        -1007568, TOAST_MILLIS);
            }
        }
        long now = Util.getNanos();
        // Wear keeps accumulating between sends, so nothing is lost to the throttle itself.
        if (!wear.any() || now - lastSendNanos < SEND_NANOS) {
            return;
        }
        lastSendNanos = now;
        // Drained before the checks, so wear gathered while crash damage is off, out of session,
        // or on a failed send is discarded.
        float[] cells = wear.drain();
        // Wear is only sent while crash damage is on and a session is active.
        if (ClientWorldRules.INSTANCE.crashDamage() && ClientBus.inSession()
                && ClientNet.sendToServer(new SnagWearC2S(drone.getId(), epoch, cells))) {
            wearPackets++;
        }
    }

    /** Whether the sampler currently reports snag contact. */
    public boolean touching() {
        return sampler.touching();
    }

    /** Sampled exposure for a material. */
    public double exposure(SnagMaterial material) {
        return sampler.exposure(material);
    }

    public int catches() {
        return catches;
    }

    public int wearPackets() {
        return wearPackets;
    }

    public int touchSlices() {
        return touchSlices;
    }

    public double peakHold() {
        return peakHold;
    }
}
