package de.synetra.propwash.video.client;

import de.synetra.propwash.build.VideoType;
import de.synetra.propwash.core.FlightTune;
import de.synetra.propwash.drone.QuadcopterEntity;
import de.synetra.propwash.drone.client.PilotSession;
import de.synetra.propwash.drone.client.TuneAccess;
import de.synetra.propwash.input.RadioState;
import de.synetra.propwash.input.SwitchFunction;
import de.synetra.propwash.input.client.InputKeys;
import de.synetra.propwash.server.client.ClientWorldRules;
import de.synetra.propwash.sim.DroneSim;
import de.synetra.propwash.sim.Telemetry;
import de.synetra.propwash.ui.client.theme.ThemedToast;
import de.synetra.propwash.video.LinkBudget;
import de.synetra.propwash.video.VtxTables;
import de.synetra.propwash.video.vtx.VtxHeat;
import de.synetra.propwash.video.vtx.VtxPowerSettings;
import de.synetra.propwash.video.vtx.VtxTable;
import de.synetra.propwash.video.vtx.VtxUnit;

import java.util.Map;
import java.util.Objects;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;

import org.jspecify.annotations.Nullable;

/**
 * Client-side VTX model.
 *
 * <p>Owns one {@link VtxUnit} bound to the piloted drone. Each frame it steps the model from the sim's telemetry and
 * the ambient sampled here, feeds it the link's remaining margin, steps the RF power on the <em>radio switch</em> edge
 * and on the bindable key, and publishes a requested level through {@link TuneAccess}.
 *
 * <p>The biome ambient is sampled on a slow cadence rather than per frame, and the unit is rebuilt only when the drone
 * or its video system changes.
 */
public final class VtxRuntime {

    /**
     * One model per client, shared by the frame, the tick and the HUD callers.
     */
    public static final VtxRuntime INSTANCE = new VtxRuntime();

    /**
     * Every toast from this class passes this same token.
     */
    private static final Object TOAST_TOKEN = new Object();

    /** How long a requested level is held before giving up on the server echo. */
    private static final long PENDING_NANOS = 3_000_000_000L;
    private static final long TOAST_MILLIS = 2500L;

    /** Ticks between biome samples; the biome is a block lookup, not something to repeat at frame rate. */
    private static final int AMBIENT_REFRESH_TICKS = 20;

    private @Nullable QuadcopterEntity drone;
    private @Nullable VtxUnit unit;
    private @Nullable VideoType video;
    private @Nullable FlightTune seenTune;
    private @Nullable Map<String, Float> pending;
    private long pendingNanos;
    /**
     * The switch state seen on the previous frame, for edge detection.
     */
    private boolean lastSwitch;
    /**
     * Room-temperature default, used until the first biome sample and whenever no level is loaded.
     */
    private double ambientC = 22.0;
    private int ambientTicks;
    /**
     * NaN means no override is waiting.
     */
    private double testTemperature = Double.NaN;

    private VtxRuntime() {
    }

    /**
     * Steps the model for one rendered frame and returns the extra power draw (W) the VTX adds this frame.
     */
    public double frame(Minecraft minecraft, QuadcopterEntity drone, DroneSim sim, double dtSeconds) {
        VtxUnit u = bind(minecraft, drone);
        syncSettings(drone, u);
        boolean pressed = RadioState.INSTANCE.isActive(SwitchFunction.VTX_POWER);
        // Steps only on the rising edge, so holding the switch on steps once rather than every
        // frame.
        if (pressed && !lastSwitch) {
            cycle(minecraft);
        }
        lastSwitch = pressed;
        // Each queued click steps once, so two presses within one frame advance two levels.
        while (VtxKeys.STEP.consumeClick()) {
            cycle(minecraft);
        }
        // A forced temperature applies to this frame only.
        if (!Double.isNaN(testTemperature)) {
            u.setTemperature(testTemperature);
            testTemperature = Double.NaN;
        }
        Telemetry t = sim.telemetry();
        double motor = 0;
        for (double out : t.motorOutput) {
            motor += out;
        }
        // Mean motor output, e.g. outputs 0.4, 0.5, 0.5 and 0.6 average to 0.5.
        double air = VtxHeat.airSpeed(t.armed, t.airspeed, motor / t.motorOutput.length);
        boolean limits = PilotSession.INSTANCE.appliedPhysics().hardwareLimits();
        // The margin may be NaN when unknown or infinite under infinite range.
        u.update(dtSeconds, t.armed, air, ambientC, ratedMarginDb(minecraft, drone), limits);
        return u.extraW();
    }

    /** Samples the ambient on a slow cadence and forgets the binding when the piloted drone changes. */
    public void onTick(Minecraft minecraft) {
        QuadcopterEntity bound = drone;
        PilotSession session = PilotSession.INSTANCE;
        // Samples only while the bound drone is still the one being piloted.
        if (session.isActive() && bound != null && session.drone() == bound) {
            // Once per 20 ticks, about once a second at the usual tick rate. The counter keeps
            // climbing while no level exists, so a sample follows as soon as one appears.
            if (++ambientTicks >= AMBIENT_REFRESH_TICKS && minecraft.level != null) {
                ambientTicks = 0;
                ambientC = ambientAt(minecraft, bound);
            }
            return;
        }
        // Nothing to step: keep any queued key presses from acting on the next drone.
        InputKeys.drain(VtxKeys.STEP);
        // An inactive session that still reports the same drone keeps the unit, and with it the
        // temperature.
        if (bound != null && session.drone() != bound) {
            clear();
        }
    }

    /** Drops the bound drone and its model. */
    public void clear() {
        drone = null;
        unit = null;
        video = null;
        seenTune = null;
        pending = null;
        lastSwitch = false;
        testTemperature = Double.NaN;
    }

    /** Whether the live unit belongs to the given drone, which must also be the one being piloted. */
    public boolean boundTo(@Nullable QuadcopterEntity candidate) {
        // Requiring both keeps a unit left bound to a drone no longer piloted from being reported.
        return candidate != null && unit != null && drone == candidate
            && PilotSession.INSTANCE.drone() == candidate;
    }

    /**
     * The live unit for a drone, or {@code null} when it is not the one being piloted here.
     */
    public @Nullable VtxUnit unit(@Nullable QuadcopterEntity candidate) {
        return boundTo(candidate) ? unit : null;
    }

    /**
     * Antenna gain for a drone: the live unit's when it is the one bound here, otherwise derived from its configured
     * tune and video system.
     */
    public double gainDb(QuadcopterEntity candidate) {
        VtxUnit u = unit(candidate);
        return u != null ? u.gainDb() : VtxTables.configuredGainDb(candidate.tune().values(), candidate.build().video());
    }

    /**
     * A snapshot of the VTX state for the HUD; reads the live unit, or the drone's configured tune when it is not the
     * bound one.
     */
    public Readout readout(QuadcopterEntity candidate) {
        VtxUnit u = unit(candidate);
        if (u != null) {
            return new Readout(u.effectiveMw(), u.auto(), u.throttled(), u.hot(), u.lowPowerActive(), u.tempC(),
                u.supplyW());
        }
        VideoType type = candidate.build().video();
        VtxTable table = VtxTables.of(type);
        Map<String, Float> tune = candidate.tune().values();
        VtxPowerSettings.Selection selection = VtxPowerSettings.selection(tune, table);
        // A configured drone has no heat state here: it is reported as not throttled and not hot,
        // with NaN temperature.
        return new Readout(table.levelMw(selection.index()), selection.auto(), false, false, false,
            Double.NaN, table.supplyW(selection.index()));
    }

    /**
     * Forces the unit temperature on the next frame, for tests. One-shot: the value is cleared once applied.
     */
    public void overrideTestTemperature(double tempC) {
        testTemperature = tempC;
    }

    private VtxUnit bind(Minecraft minecraft, QuadcopterEntity target) {
        VideoType type = target.build().video();
        VtxUnit current = unit;
        // Reused only for the same drone with the same video type; any other case builds a fresh
        // unit.
        if (current != null && drone == target && Objects.equals(video, type)) {
            return current;
        }
        // Keep the temperature across a video system change on the same drone.
        boolean sameDrone = drone == target;
        drone = target;
        video = type;
        // Sampled at once so the new unit starts at the local biome temperature, and the slow
        // cadence restarts from here.
        ambientC = ambientAt(minecraft, target);
        ambientTicks = 0;
        VtxUnit created = new VtxUnit(VtxTables.of(type), ambientC);
        if (sameDrone && current != null) {
            created.setTemperature(current.tempC());
        }
        unit = created;
        // Forces syncSettings to configure the new unit on this same frame.
        seenTune = null;
        if (!sameDrone) {
            pending = null;
            // Seeded from the live switch so a switch already on when the drone is bound does not
            // count as a press.
            lastSwitch = RadioState.INSTANCE.isActive(SwitchFunction.VTX_POWER);
        }
        return created;
    }

    /**
     * Re-applies the tune to the unit, but only when the tune itself changed.
     *
     * <p>A stale <em>echo</em> does not touch the live unit: when the server has not caught up with a requested step
     * yet, the first frames after a press still carry the old tune, and applying it would undo the step the pilot just
     * made. The live unit was configured at the moment of the press, so it already carries the requested level.
     */
    private void syncSettings(QuadcopterEntity target, VtxUnit u) {
        FlightTune tune = target.tune();
        Map<String, Float> pend = pending;
        if (pend != null) {
            // The nanoTime difference stays valid across wraparound. A request is dropped once
            // echoed or after 3 s.
            if (matches(pend, tune.values()) || System.nanoTime() - pendingNanos > PENDING_NANOS) {
                pending = null;
                pend = null;
                seenTune = null;    // request echoed or expired: fall through to apply the current tune
            }
        }
        if (pend != null) {
            return;
        }
        // Unchanged tune: nothing to re-apply.
        if (tune.equals(seenTune)) {
            return;
        }
        seenTune = tune;
        Map<String, Float> values = tune.values();
        u.configure(VtxPowerSettings.selection(values, u.table()), VtxPowerSettings.lowPower(values));
    }

    /** Steps to the next power level, publishing it through {@link TuneAccess} and confirming with a toast. */
    private void cycle(Minecraft minecraft) {
        VtxUnit u = unit;
        QuadcopterEntity target = drone;
        if (u == null || target == null) {
            return;
        }
        VtxTable table = u.table();
        // A single-level table has nothing to step to; the toast reports its rated power instead.
        if (table.count() < 2) {
            toast(minecraft, Component.translatable("propwash.video.vtx.toast.single", table.ratedMw()),
                0xFFF0A030);
            return;
        }
        // Step from the level we asked for last time: the server echo may not have arrived yet, and stepping from
        // stale tune data would loop back to the level the pilot began with.
        Map<String, Float> base = pending != null ? pending : TuneAccess.INSTANCE.current().values();
        Map<String, Float> next = VtxPowerSettings.next(base, table);
        VtxPowerSettings.Selection selection = VtxPowerSettings.selection(next, table);
        u.configure(selection, VtxPowerSettings.lowPower(next));
        // Recorded before publishing, so a second press before the echo steps on from this level.
        pending = next;
        pendingNanos = System.nanoTime();
        TuneAccess.INSTANCE.apply(new FlightTune(next));
        Component level = selection.auto()
            ? Component.translatable("propwash.video.vtx.auto")
            : Component.translatable("propwash.video.vtx.milliwatts", table.levelMw(selection.index()));
        toast(minecraft, Component.translatable("propwash.video.vtx.toast", level), 0xFF4EA1F3);
    }

    private void toast(Minecraft minecraft, Component text, int color) {
        // Without a player there is no toast.
        if (minecraft.player != null) {
            ThemedToast.show(minecraft.gui.toastManager(), TOAST_TOKEN, text, null, color, TOAST_MILLIS);
        }
    }

    /**
     * The link margin fed to the unit: {@link VideoState#ratedMarginDb} when known, otherwise a local estimate from
     * the player's distance to the drone minus the video band loss. Infinite range yields an infinite margin.
     */
    private double ratedMarginDb(Minecraft minecraft, QuadcopterEntity target) {
        double fromVideo = VideoState.INSTANCE.ratedMarginDb(target);
        if (!Double.isNaN(fromVideo)) {
            return fromVideo;
        }
        // Without a player the margin is unknown.
        LocalPlayer player = minecraft.player;
        if (player == null) {
            return Double.NaN;
        }
        VideoType type = target.build().video();
        // Infinite range skips the distance estimate entirely.
        if (ClientWorldRules.INSTANCE.infiniteRange(type.system)) {
            return Double.POSITIVE_INFINITY;
        }
        return LinkBudget.marginDb(player.getEyePosition().distanceTo(target.position()), type.rangeBlocks)
            - ControlLinkScan.INSTANCE.videoBandLossDb(target);
    }

    /**
     * Only the VTX power keys are compared; other tune entries may differ. A key absent from both
     * maps counts as a match.
     */
    private static boolean matches(Map<String, Float> wanted, Map<String, Float> actual) {
        for (String key : VtxPowerSettings.KEYS) {
            if (!Objects.equals(wanted.get(key), actual.get(key))) {
                return false;
            }
        }
        return true;
    }

    private static double ambientAt(Minecraft minecraft, QuadcopterEntity target) {
        if (minecraft.level == null) {
            // Same default as the initial ambientC.
            return 22.0;
        }
        return VtxHeat.ambientFromBiome(minecraft.level.getBiome(target.blockPosition())
            .value().getBaseTemperature());
    }

    /** A snapshot of the VTX state for the HUD. */
    public record Readout(int milliwatts, boolean auto, boolean throttled, boolean hot, boolean lowPower, double tempC,
                           double supplyW) {
    }
}
