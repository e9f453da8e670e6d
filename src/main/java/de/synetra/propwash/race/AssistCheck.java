package de.synetra.propwash.race;

import de.synetra.propwash.server.rules.PhysicsRules;
import de.synetra.propwash.server.rules.RuleSpec;
import de.synetra.propwash.sim.HoldMode;
import de.synetra.propwash.zone.ZoneResolution;

import java.util.ArrayList;
import java.util.List;

import org.jspecify.annotations.Nullable;

/**
 * Turns the racer's live setup into the {@link AssistReasons} a checkpoint stamps. Pure, so every
 * rule here is testable without a world.
 */
public final class AssistCheck {
    private AssistCheck() {
    }

    /**
     * The rider's current setup - one field per assist input, so a new input is a new component
     * rather than another positional boolean.
     */
    public record Setup(HoldMode hold, @Nullable String rescue,
                        PhysicsRules physics, boolean physicsClaim,
                        boolean creativeDrone, List<String> partIssues,
                        boolean creativeGoggles, boolean ownLatency,
                        int gogglesLatencyMs, int transmitterLatencyMs,
                        List<AssistDetail> zonePhysics) {
        /**
         * Nulls become neutral values and lists become immutable copies, so the with* methods and
         * equals never see null or a caller's list. A null rescue stays null and means no rescue.
         */
        public Setup {
            hold = hold == null ? HoldMode.OFF : hold;
            physics = physics == null ? PhysicsRules.DEFAULT : physics;
            partIssues = partIssues == null ? List.of() : List.copyOf(partIssues);
            zonePhysics = zonePhysics == null ? List.of() : List.copyOf(zonePhysics);
        }

        /** Shape without zone physics; the zone list starts empty. */
        public Setup(HoldMode hold, @Nullable String rescue,
                     PhysicsRules physics, boolean physicsClaim,
                     boolean creativeDrone, List<String> partIssues,
                     boolean creativeGoggles, boolean ownLatency,
                     int gogglesLatencyMs, int transmitterLatencyMs) {
            this(hold, rescue, physics, physicsClaim, creativeDrone, partIssues,
                    creativeGoggles, ownLatency, gogglesLatencyMs, transmitterLatencyMs, List.of());
        }

        /**
         * Neutral baseline with zero latencies, so gogglesFaster is false here because 0 < 0
         * fails.
         */
        public static Setup clean() {
            return new Setup(HoldMode.OFF, null, PhysicsRules.DEFAULT, false,
                    false, List.of(), false, false, 0, 0);
        }

        public Setup withHold(HoldMode hold) {
            return new Setup(hold, rescue, physics, physicsClaim, creativeDrone, partIssues,
                    creativeGoggles, ownLatency, gogglesLatencyMs, transmitterLatencyMs, zonePhysics);
        }

        public Setup withRescue(@Nullable String trigger) {
            return new Setup(hold, trigger, physics, physicsClaim, creativeDrone, partIssues,
                    creativeGoggles, ownLatency, gogglesLatencyMs, transmitterLatencyMs, zonePhysics);
        }

        public Setup withPhysics(PhysicsRules physics, boolean claim) {
            return new Setup(hold, rescue, physics, claim, creativeDrone, partIssues,
                    creativeGoggles, ownLatency, gogglesLatencyMs, transmitterLatencyMs, zonePhysics);
        }

        /** Takes the world part and the zone details from a resolved stack. */
        public Setup withZones(ZoneResolution resolution, boolean claim) {
            return withZones(resolution, List.of(), claim);
        }

        /**
         * Zones plus an addon's blend details, appended after the zone details.
         */
        public Setup withZones(ZoneResolution resolution, List<AssistDetail> blend, boolean claim) {
            List<AssistDetail> details = new ArrayList<>(resolution.zoneDetails());
            // Order matters: AssistReasons keeps the later of two details with the same key, so a
            // blend detail replaces a zone detail that has its key.
            details.addAll(blend);
            // The resolution's world part replaces the current physics, so an earlier withPhysics
            // value is lost.
            return new Setup(hold, rescue, resolution.worldPart(), claim, creativeDrone, partIssues,
                    creativeGoggles, ownLatency, gogglesLatencyMs, transmitterLatencyMs, details);
        }

        public Setup withDrone(boolean creative, List<String> issues) {
            // A null issue list becomes empty in the compact constructor.
            return new Setup(hold, rescue, physics, physicsClaim, creative, issues,
                    creativeGoggles, ownLatency, gogglesLatencyMs, transmitterLatencyMs, zonePhysics);
        }

        public Setup withGoggles(boolean creative, boolean ownLatency, int gogglesMs, int transmitterMs) {
            return new Setup(hold, rescue, physics, physicsClaim, creativeDrone, partIssues,
                    creative, ownLatency, gogglesMs, transmitterMs, zonePhysics);
        }
    }

    /** Every assist reason the setup triggers. */
    public static AssistReasons evaluate(Setup setup) {
        List<AssistDetail> out = new ArrayList<>();
        if (setup.hold() != HoldMode.OFF) {
            out.add(AssistDetail.hold(setup.hold()));
        }
        if (setup.rescue() != null) {
            out.add(AssistDetail.rescue(setup.rescue()));
        }
        // World rule deviations plus zone details; the client claim only counts when neither
        // produced a detail.
        List<AssistDetail> physicsDetails = new ArrayList<>(
                physics(setup.physics(), false).details());
        // The physics call above passes false so the claim can be tested here, after zone details
        // join.
        physicsDetails.addAll(setup.zonePhysics());
        if (physicsDetails.isEmpty() && setup.physicsClaim()) {
            physicsDetails.add(AssistDetail.clientPhysics());
        }
        out.addAll(physicsDetails);
        out.addAll(drone(setup.creativeDrone(), setup.partIssues()).details());
        // Strictly lower only: goggles at 20 ms against a 30 ms transmitter flag, while 30 against
        // 30 do not.
        if (gogglesFaster(setup.creativeGoggles(), setup.ownLatency(),
                setup.gogglesLatencyMs(), setup.transmitterLatencyMs())) {
            out.add(AssistDetail.goggles(setup.gogglesLatencyMs(), setup.transmitterLatencyMs()));
        }
        // of() derives the mask from the details, deduplicates them by key and caps them at
        // MAX_DETAILS.
        return AssistReasons.of(out);
    }

    /**
     * Verdict for a finished lap: the timeline's reasons over {@code [lapStart, finish]} when it
     * covers that window, otherwise the live check. Server-side reasons come from that source,
     * client-side reasons from {@code detected}. Spans ending before the finish are dropped.
     */
    public static AssistReasons lapVerdict(AssistTimeline timeline, long lapStartNanos, long finishNanos,
                                           AssistReasons liveCheck, AssistReasons detected) {
        // covers only tests overlap, so a timeline window that starts mid-lap still takes
        // precedence over the live check.
        AssistReasons fromSim = timeline.covers(lapStartNanos, finishNanos)
                ? timeline.between(lapStartNanos, finishNanos) : liveCheck;
        // Runs after reading. Spans ending exactly at the finish survive and can count toward the
        // next lap.
        timeline.forgetBefore(finishNanos);
        // Each reason class has one source: server bits in {@code detected} and client bits from
        // the sim side are ignored.
        return fromSim.only(LapAssist.SERVER_REASONS).plus(detected.only(LapAssist.CLIENT_REASONS));
    }

    /**
     * Adds an addon's assist id as an {@link LapAssist#OTHER} detail (cleaned by
     * {@link AssistDetail#cleanId}). When the addon covers hold, the hold reason is dropped.
     */
    public static AssistReasons withAddon(AssistReasons checked, @Nullable String assistId, boolean coversHold) {
        // A null or empty id leaves the reasons untouched, even when coversHold is set.
        if (assistId == null || assistId.isEmpty()) {
            return checked;
        }
        // Dropping the hold bit drops its details too, because the constructor filters details by
        // mask.
        AssistReasons out = coversHold ? checked.without(LapAssist.HOLD_MODE.bit()) : checked;
        // An id that cleans to empty, such as "!!", still flags OTHER, with an empty subject.
        return out.plus(AssistReasons.of(List.of(AssistDetail.addon(assistId))));
    }

    /** The world's effective physics, evaluated from a resolved stack (world rules plus zones). */
    public static AssistReasons physics(ZoneResolution resolution, boolean sessionOverride) {
        return physics(resolution, List.of(), sessionOverride);
    }

    /**
     * World details, then zone details, then the addon blend; the client claim only counts when
     * none of them produced a detail.
     */
    public static AssistReasons physics(ZoneResolution resolution, List<AssistDetail> blend,
                                        boolean sessionOverride) {
        List<AssistDetail> out = new ArrayList<>(resolution.worldDetails());
        out.addAll(resolution.zoneDetails());
        out.addAll(blend);
        if (out.isEmpty() && sessionOverride) {
            out.add(AssistDetail.clientPhysics());
        }
        return AssistReasons.of(out);
    }

    /** The world's effective physics, as tagged deviations with their own values. */
    public static AssistReasons physics(PhysicsRules rules, boolean sessionOverride) {
        List<AssistDetail> out = new ArrayList<>();
        // One detail per changed rule, carrying the current value, with the default as reference.
        for (RuleSpec spec : rules.changedSpecs()) {
            out.add(AssistDetail.rule(spec, rules.value(spec)));
        }
        if (out.isEmpty() && sessionOverride) {
            out.add(AssistDetail.clientPhysics());
        }
        return AssistReasons.of(out);
    }

    /** The drone: Creative flight control plus its part-mix mismatches, one detail per issue. */
    public static AssistReasons drone(boolean creativeFlightControl, List<String> partIssues) {
        List<AssistDetail> out = new ArrayList<>();
        if (creativeFlightControl) {
            out.add(AssistDetail.creative());
        }
        // Issues that clean to the same string collapse into one detail when deduplicated by key.
        for (String issue : partIssues) {
            out.add(AssistDetail.issue(issue));
        }
        return AssistReasons.of(out);
    }

    /** Creative goggles with their own latency that is lower than the transmitter's. */
    public static boolean gogglesFaster(boolean creativeGoggles, boolean ownLatency, int latencyMs, int transmitterMs) {
        // Both flags must be set before the latencies are compared.
        return creativeGoggles && ownLatency && latencyMs < transmitterMs;
    }
}
