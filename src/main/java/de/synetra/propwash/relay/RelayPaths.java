package de.synetra.propwash.relay;

import java.util.Arrays;

/**
 * Bestpfadsuche für Relay-Ketten: Empfänger–(Relays)–Sender mit höchstens
 * {@link RelayRules#MAX_RELAYS} Relays. Der Pfadwert kombiniert die Hops entweder
 * am schwächsten Glied oder als Rauschsumme (siehe {@link Combine}); bei gleichem
 * Wert gewinnt der kürzere Pfad.
 *
 * <p>Die Hop-Matrix ist flach gespeichert und wird über {@link #reset(int)}
 * wiederverwendet.
 */
public final class RelayPaths {
    /** Knotenordnal: Empfänger. */
    public static final int RECEIVER = 0;
    /** Knotenordnal: Sender. */
    public static final int TRANSMITTER = 1;
    /** Ordnal des ersten Relays im Knotenfeld. */
    public static final int FIRST_RELAY = 2;

    /** Art der Pfadkombination. */
    public enum Combine {
        /** Minimum der Hops. */
        WEAKEST,
        /** Rauschen der Hops addieren. */
        NOISE
    }

    private final int capacity;
    /**
     * Row-major maxNodes × maxNodes. Each hop is stored in both directions.
     */
    private final double[] hops;      // flach, [a*capacity+b]; NaN = kein Hop
    /**
     * layers[s][v] is the best value of a path from the receiver to v that uses exactly s relays.
     */
    private final double[][] layers;  // [relays][knoten] bester Pfadwert bis zu diesem Knoten
    /**
     * previous[s][v] is the node before v in that path: the receiver for s = 1, otherwise a relay.
     */
    private final int[][] previous;   // [relays][knoten] Vorgänger für Pfadrekonstruktion
    private final int[] path;
    private int nodes;
    private int pathLength;
    private double value = Double.NEGATIVE_INFINITY;

    public RelayPaths(int maxNodes) {
        if (maxNodes < 2) {
            throw new IllegalArgumentException("Zu wenige Knoten: " + maxNodes);
        }
        capacity = maxNodes;
        // Example: maxNodes = 18 gives 324 cells.
        hops = new double[maxNodes * maxNodes];
        layers = new double[RelayRules.MAX_RELAYS + 1][maxNodes];
        previous = new int[RelayRules.MAX_RELAYS + 1][maxNodes];
        // Receiver, up to MAX_RELAYS relays, transmitter.
        path = new int[RelayRules.MAX_RELAYS + 2];
        reset(2);
    }

    public int capacity() {
        return capacity;
    }

    /** Startet eine neue Messung mit {@code nodes} belegten Knoten (Ordnale siehe Klasse). */
    public void reset(int nodes) {
        if (nodes < 2 || nodes > capacity) {
            throw new IllegalArgumentException("Knotenzahl " + nodes + " außerhalb 2…" + capacity);
        }
        this.nodes = nodes;
        // Only rows 0…nodes − 1 are cleared. solve reads only pairs below nodes, so older cells
        // further down are never consulted.
        Arrays.fill(hops, 0, nodes * capacity, Double.NaN);
        pathLength = 0;
        value = Double.NEGATIVE_INFINITY;
    }

    public int nodes() {
        return nodes;
    }

    /** Trägt den (symmetrischen) Hop-Wert zwischen zwei Knoten ein; NaN oder −∞ bedeutet, dass der Link nicht besteht. */
    public void hop(int a, int b, double value) {
        check(a);
        check(b);
        // A self-hop is ignored rather than stored.
        if (a == b) {
            return;
        }
        hops[a * capacity + b] = value;
        hops[b * capacity + a] = value;
    }

    /** Liest den Hop-Wert (NaN wenn keiner gespeichert). */
    public double hop(int a, int b) {
        return hops[a * capacity + b];
    }

    /**
     * Sucht den besten Pfad Empfänger–…–Sender mit mindestens einem und höchstens
     * {@code maxRelays} Relays. Bei gleichem Pfadwert bleibt der kürzere Pfad.
     *
     * @return ob ein Pfad existiert
     */
    public boolean solve(int maxRelays, Combine combine) {
        pathLength = 0;
        value = Double.NEGATIVE_INFINITY;
        // Also capped by the number of relay nodes, so nodes = 2 always yields no path.
        final int relayCap = Math.min(RelayRules.clampRelays(maxRelays), nodes - 2);
        if (relayCap < 1) {
            return false;
        }
        final boolean noise = combine == Combine.NOISE;
        double best = Double.NEGATIVE_INFINITY;
        int bestHops = -1;
        int bestNode = -1;

        // Layer s hält Pfade mit s Relays; Layer 0 bleibt unbenutzt
        // (Direktpfade ohne Relay sind kein Mesh)
        final var firstLayer = layers[1];
        for (int v = FIRST_RELAY; v < nodes; v++) {
            firstLayer[v] = start(hop(RECEIVER, v), noise);
            previous[1][v] = RECEIVER;
        }
        // Each layer extends the previous one by one relay-to-relay hop, then tries closing the
        // path to the transmitter.
        for (int s = 1; s <= relayCap; s++) {
            final var current = layers[s];
            if (s > 1) {
                final var before = layers[s - 1];
                for (int v = FIRST_RELAY; v < nodes; v++) {
                    double candidate = Double.NEGATIVE_INFINITY;
                    int through = -1;
                    for (int u = FIRST_RELAY; u < nodes; u++) {
                        // Relays not reachable with s − 1 relays are skipped.
                        if (u == v || before[u] == Double.NEGATIVE_INFINITY) {
                            continue;
                        }
                        final double onward = extend(before[u], hop(u, v), noise);
                        // Strict comparison keeps the lowest ordinal when two predecessors give
                        // the same value.
                        if (onward > candidate) {
                            candidate = onward;
                            through = u;
                        }
                    }
                    current[v] = candidate;
                    previous[s][v] = through;
                }
            }
            for (int v = FIRST_RELAY; v < nodes; v++) {
                if (current[v] == Double.NEGATIVE_INFINITY) {
                    continue;
                }
                final double total = extend(current[v], hop(v, TRANSMITTER), noise);
                // Strict comparison with s rising keeps the path with fewer relays on a tie. The
                // documented rule depends on this order.
                if (total > best) {
                    best = total;
                    bestHops = s;
                    bestNode = v;
                }
            }
        }
        if (bestHops < 0) {
            return false;
        }
        // Path length is the relay count plus receiver and transmitter.
        pathLength = bestHops + 2;
        path[0] = RECEIVER;
        path[pathLength - 1] = TRANSMITTER;
        int node = bestNode;
        // Walks the predecessor table back from the last relay, one layer per step.
        for (int s = bestHops; s >= 1; s--) {
            path[s] = node;
            node = previous[s][node];
        }
        // Negierte Rauschsumme zurück in eine Marge umrechnen
        value = noise ? marginOfNoise(-best) : best;
        return true;
    }

    public boolean found() {
        return pathLength > 0;
    }

    /** Pfadwert des letzten erfolgreichen {@link #solve}. */
    public double value() {
        return value;
    }

    public int relays() {
        return pathLength == 0 ? 0 : pathLength - 2;
    }

    public int hopCount() {
        return pathLength == 0 ? 0 : pathLength - 1;
    }

    /** Knotenordnal am Platz {@code index} (0 = Empfänger, {@link #hopCount()} = Sender). */
    public int node(int index) {
        // Valid indices are 0…hopCount().
        if (index < 0 || index >= pathLength) {
            throw new IndexOutOfBoundsException(index);
        }
        return path[index];
    }

    /** Wert des Hops {@code index} → {@code index + 1} im letzten Pfad. */
    public double hopValue(int index) {
        // index + 1 must also be valid, so index runs from 0 to hopCount() − 1.
        return hop(node(index), node(index + 1));
    }

    // --- Rauschrechnung der Pfadkombination ---

    /** Lineares Rauschäquivalent 10<sup>(−marge/10)</sup> einer Hop-Marge in dB; NaN oder −∞ ergeben +∞, +∞ ergibt 0. */
    public static double noiseTerm(double marginDb) {
        if (Double.isNaN(marginDb) || marginDb == Double.NEGATIVE_INFINITY) {
            return Double.POSITIVE_INFINITY;
        }
        if (marginDb == Double.POSITIVE_INFINITY) {
            return 0.0;
        }
        // Example: 10 dB gives 0.1, 0 dB gives 1, −3 dB gives about 2.
        return Math.pow(10.0, -marginDb / 10.0);
    }

    /**
     * Marge einer Rauschsumme: {@code −10·log10(Σ 10<sup>(−MH<sub>i</sub>/10)</sup>)}.
     * Die Gesamtmarge liegt nie über der eines einzelnen Hops; gleiche Links
     * kosten {@code 10·log10(n)}. NaN und +∞ ergeben −∞, Werte ≤ 0 ergeben +∞.
     */
    public static double marginOfNoise(double noise) {
        // The negated test also catches NaN, which the inner check maps to −∞.
        if (!(noise > 0.0)) {
            return Double.isNaN(noise) ? Double.NEGATIVE_INFINITY : Double.POSITIVE_INFINITY;
        }
        // Example: two 10 dB hops give noise 0.2 and a margin of about 6.99 dB.
        return noise == Double.POSITIVE_INFINITY ? Double.NEGATIVE_INFINITY : -10.0 * Math.log10(noise);
    }

    private static double start(double hop, boolean noise) {
        if (Double.isNaN(hop) || hop == Double.NEGATIVE_INFINITY) {
            return Double.NEGATIVE_INFINITY;
        }
        // Knotenzustand ist die negierte Rauschsumme (Maximierung = Minimierung)
        return noise ? -noiseTerm(hop) : hop;
    }

    private static double extend(double state, double hop, boolean noise) {
        // An unusable hop or an unreachable state makes the whole extension unreachable.
        if (Double.isNaN(hop) || hop == Double.NEGATIVE_INFINITY || state == Double.NEGATIVE_INFINITY) {
            return Double.NEGATIVE_INFINITY;
        }
        // In both modes adding a hop never raises the value, so a longer path never beats its own
        // shorter prefix.
        return noise ? state - noiseTerm(hop) : Math.min(state, hop);
    }

    private void check(int node) {
        if (node < 0 || node >= nodes) {
            throw new IndexOutOfBoundsException("Knoten " + node + " von " + nodes);
        }
    }
}
