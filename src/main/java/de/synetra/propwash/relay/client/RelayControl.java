package de.synetra.propwash.relay.client;

import de.synetra.propwash.relay.RelayCandidates;
import de.synetra.propwash.relay.RelayLinks;
import de.synetra.propwash.relay.RelayPaths;
import de.synetra.propwash.relay.RelayRules;
import de.synetra.propwash.relay.RepeaterIndex;

import java.util.Arrays;

import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Control radio single shot relay chain. Each call, with no memory between calls, finds the weakest-link
 * path from the controller to the drone. Available hops: controller and drone to relay, or relay to relay.
 * The relay count is kept only if the relayed path beats the direct signal.
 *
 * Hops are rated by distance alone and ignore walls.
 */
public final class RelayControl {

    public static final RelayControl INSTANCE = new RelayControl();

    /**
     * Controller, drone and up to 16 chosen relays, matching the size of chosen.
     */
    private static final int CAPACITY = 18;

    private final RelayCandidates selector = new RelayCandidates();
    private final RelayPaths paths = new RelayPaths(CAPACITY);
    private final int[] chosen = new int[16];
    // node coordinates, controller, drone, then the chosen relays.
    private final double[] nodes = new double[3 * CAPACITY];

    // (x, y, z) triples, grown on demand
    private double[] found = new double[96];
    private int foundCount;

    private int relays;

    private RelayControl() {}

    public void clear() {
        relays = 0;
        foundCount = 0;
    }

    /** The relays in the last winning path, zero when relaying did not beat the direct link. */
    public int relays() {
        return relays;
    }

    public float quality(@Nullable Level level, Vec3 pilot, Vec3 drone, float direct, double serverLimit,
            boolean freeRange, double creativeRange, int relayLimit) {
        relays = 0;
        int limit = RelayRules.clampRelays(relayLimit);
        RepeaterIndex index = RepeaterIndex.existing(level);
        // Nothing to gain: no repeaters, relaying disabled, or the direct link already at full
        // quality. The relay count stays zero.
        if (index == null || index.size() == 0 || limit == 0 || direct >= 1.0F) {
            return direct;
        }
        // The search box is a square of side span(limit) centred on the horizontal midpoint;
        // height is not filtered here.
        double half = RelayRules.span(limit) * 0.5;
        double mx = (pilot.x + drone.x) * 0.5;
        double mz = (pilot.z + drone.z) * 0.5;
        foundCount = 0;
        index.collect(mx - half, mz - half, mx + half, mz + half, (pos, x, y, z) -> {
            // found holds triples, so it is full when three times the count reaches its length; it
            // then doubles, 96 to 192 slots.
            if (3 * foundCount == found.length) {
                found = Arrays.copyOf(found, 2 * found.length);
            }
            found[3 * foundCount] = x;
            found[3 * foundCount + 1] = y;
            found[3 * foundCount + 2] = z;
            foundCount++;
        });
        int n = selector.select(
                pilot.x, pilot.y, pilot.z, drone.x, drone.y, drone.z, found, foundCount, limit, 16, chosen);
        if (n == 0) {
            return direct;
        }
        node(0, pilot.x, pilot.y, pilot.z);
        node(1, drone.x, drone.y, drone.z);
        for (int i = 0; i < n; i++) {
            int c = chosen[i];
            node(2 + i, found[3 * c], found[3 * c + 1], found[3 * c + 2]);
        }
        int count = 2 + n;
        paths.reset(count);
        for (int i = 0; i < count; i++) {
            // j starts at 2, so no controller to drone hop exists and every relayed path passes at
            // least one relay.
            for (int j = Math.max(i + 1, 2); j < count; j++) {
                double hop = RelayLinks.controlHopQuality(distance(i, j), freeRange, creativeRange);
                // A NaN hop is treated as no link.
                if (!Double.isNaN(hop)) {
                    paths.hop(i, j, hop);
                }
            }
        }
        double relayed = paths.solve(limit, RelayPaths.Combine.WEAKEST) ? paths.value() : Double.NaN;
        double directDistance = pilot.distanceTo(drone);
        float quality = RelayLinks.controlQuality(direct, relayed, directDistance, serverLimit);
        // Both the raw relayed value and the combined quality must beat direct before a relay
        // count is reported.
        if (!Double.isNaN(relayed) && relayed > direct && quality > direct) {
            relays = paths.relays();
        }
        return quality;
    }

    private void node(int index, double x, double y, double z) {
        nodes[3 * index] = x;
        nodes[3 * index + 1] = y;
        nodes[3 * index + 2] = z;
    }

    private double distance(int a, int b) {
        return RelayCandidates.distance(
                nodes[3 * a], nodes[3 * a + 1], nodes[3 * a + 2],
                nodes[3 * b], nodes[3 * b + 1], nodes[3 * b + 2]);
    }

}
