package de.synetra.propwash.sim;

/**
 * Nachlauf der Rotorscheiben für das Prop-Wash-Modell.
 * <p>
 * Jeder emittierte Vorgänger ist ein Luftpaket mit Position,
 * Geschwindigkeit, Alter und relativer Stärke. Er treibt mit dem
 * Wind, verliert seine Eigenbewegung und klingt ab. Zwei
 * aufeinanderfolgende Vorgänger bilden ein Liniensegment, gegen das
 * ein Rotor abgefragt wird.
 */
final class WakeField {

    /** Maximale Zahl gleichzeitiger Vorgänger; Ringpuffer ersetzt den ältesten. */
    static final int CAPACITY = 32;

    static final int EMIT_INTERVAL = 80;

    /** Mindestalter in Sekunden, bevor ein Vorgänger wirkt. */
    static final double MIN_AGE = 0.15;

    /** Zeitkonstante, mit der die Wirkluft ihre Eigenbewegung verliert. */
    static final double VELOCITY_TAU = 0.8;

    /** Zeitkonstante, mit der die Wirkluft sich auflöst. */
    static final double STRENGTH_TAU = 1.2;

    /** Relatives Wachstum des Wirkradius je Sekunde Alter. */
    static final double GROWTH = 0.8;

    /** Relative Stärke, unter der der Vorgänger verworfen wird. */
    static final double DISCARD = 0.03;

    /**
     * Per-slot state lives in parallel arrays indexed by ring slot. A slot's values count only
     * while alive[slot] is true.
     */
    private final double[] cx = new double[CAPACITY];
    private final double[] cy = new double[CAPACITY];
    private final double[] cz = new double[CAPACITY];
    private final double[] vx = new double[CAPACITY];
    private final double[] vy = new double[CAPACITY];
    private final double[] vz = new double[CAPACITY];
    /** Relative Stärke 0..1. */
    private final double[] strength = new double[CAPACITY];
    /** Wirkradius bei der Emission, in Metern. */
    private final double[] radius0 = new double[CAPACITY];
    private final double[] age = new double[CAPACITY];
    /**
     * Holds the emission sequence number last written to each slot. query uses it to join a slot
     * only to the one emitted directly after it, never to a stale neighbour left over from an
     * earlier lap of the ring.
     */
    private final long[] slotSeq = new long[CAPACITY];
    private final boolean[] alive = new boolean[CAPACITY];
    /**
     * Grows by one on every emit call, whether or not that call creates a live entry. The slot is
     * sequence modulo CAPACITY.
     */
    private long sequence;

    /**
     * Until configure runs, updateDt is 0 and both factors are 1, so advance neither moves nor
     * decays anything.
     */
    private double velocityDecay = 1.0;
    private double strengthDecay = 1.0;
    private double updateDt;

    /** Bindet die Integrationsschrittweite und leitet die Zerfallsfaktoren ab. */
    void configure(final double updateDt) {
        this.updateDt = updateDt;
        // Exact exponential factors per step, so decay over a fixed time does not depend on the
        // step size. Example: updateDt 0.01 gives about 0.9876 here and about 0.9917 for strength.
        this.velocityDecay = StrictMath.exp(-updateDt / VELOCITY_TAU);
        this.strengthDecay = StrictMath.exp(-updateDt / STRENGTH_TAU);
    }

    /** Entfernt alle Vorgänger.*/
    void reset() {
        for (int index = 0; index < CAPACITY; index++) {
            this.alive[index] = false;
            // A negative value that emit never writes, so a slot untouched since reset cannot
            // chain to a neighbour.
            this.slotSeq[index] = -10L;
        }
        // Restarting at 0 sends the next emission to slot 0. Old positions stay in the arrays but
        // are ignored while dead.
        this.sequence = 0L;
    }

    /** Zahl der aktuell lebenden Vorgänger. */
    int aliveCount() {
        int count = 0;
        for (int index = 0; index < CAPACITY; index++) {
            if (this.alive[index]) {
                count++;
            }
        }
        return count;
    }

    /**
     * Belegt den nächsten Slot des Ringpuffers. Ein lebender Vorgänger
     * entsteht nur, wenn loadActive gesetzt ist und der Schub 15% des
     * Gewichts überschreitet; sonst wird der Slot als tot markiert.
     * Die induzierte Geschwindigkeit folgt aus der Strahltheorie. Der
     * Vorgänger entsteht eine halbe Propellerbreite entgegen der
     * Motor-Hochachse.
     *
     * @param loadActive        ob eine Emission erlaubt ist.
     * @param spec              die Luftfahrzeugspezifikation.
     * @param rho               die Luftdichte.
     * @param px                die x-Komponente des Scheibenmittelpunkts.
     * @param py                die y-Komponente des Scheibenmittelpunkts.
     * @param pz                die z-Komponente des Scheibenmittelpunkts.
     * @param ux                die x-Komponente der Motor-Up-Achse.
     * @param uy                die y-Komponente der Motor-Up-Achse.
     * @param uz                die z-Komponente der Motor-Up-Achse.
     * @param vhX               die x-Komponente des Windes.
     * @param vhY               die y-Komponente des Windes.
     * @param vhZ               die z-Komponente des Windes.
     * @param totalThrust       der aktuelle Gesamtschub in Newton.
     * @param meanAxial         die mittlere axiale Anströmgeschwindigkeit.
     */
    void emit(final boolean loadActive, final AirframeSpec spec, final double rho, final double px, final double py,
              final double pz, final double ux, final double uy, final double uz, final double vhX, final double vhY,
              final double vhZ, final double totalThrust, final double meanAxial) {
        // Every call consumes a sequence number and a slot, even a rejected one. That kills
        // whatever lived there, so the oldest entry is always the one replaced.
        final long index = this.sequence++;
        final int slot = (int) (index % CAPACITY);
        this.slotSeq[slot] = index;

        final double weight = spec.massKg * 9.81;
        // Example: 0.6 kg gives a weight of 5.886 N, so thrust must exceed about 0.883 N to emit.
        if (!loadActive || totalThrust <= 0.15 * weight) {
            this.alive[slot] = false;
            return;
        }

        // Induzierte Geschwindigkeit aus der Strahltheorie bei axialer Anströmung.
        final double vc = Math.max(0.0, meanAxial);
        final double induced = -vc / 2.0 + Math.sqrt(vc * vc / 4.0 + totalThrust / (8.0 * rho * spec.discArea));

        // The packet starts half a propeller diameter behind the disc along the negative up axis.
        // It moves at wind plus twice the induced speed, the far-wake value of momentum theory.
        final double offset = 0.5 * spec.propDiameter;
        this.cx[slot] = px - offset * ux;
        this.cy[slot] = py - offset * uy;
        this.cz[slot] = pz - offset * uz;
        this.vx[slot] = vhX - 2.0 * induced * ux;
        this.vy[slot] = vhY - 2.0 * induced * uy;
        this.vz[slot] = vhZ - 2.0 * induced * uz;
        // Stärke 1.0 entspricht einem Schub vom doppelten Gewicht.
        this.strength[slot] = SimMath.clamp(totalThrust / weight, 0.0, 2.0) / 2.0;
        this.radius0[slot] = spec.motorOffset + spec.propRadius;
        this.age[slot] = 0.0;
        this.alive[slot] = true;
    }

    /**
     * Bewegt alle Vorgänger und lässt sie reifen. Jeder Vorgänger
     * nähert seine Geschwindigkeit mit der Zeitkonstante VELOCITY_TAU
     * dem Wind an und klingt mit STRENGTH_TAU ab; unter DISCARD
     * relativer Stärke scheidet er aus.
     *
     * @param vhX die x-Komponente des Windes.
     * @param vhY die y-Komponente des Windes.
     * @param vhZ die z-Komponente des Windes.
     */
    void advance(final double vhX, final double vhY, final double vhZ) {
        // Position is advanced with the velocity from the start of the step, before that velocity
        // relaxes toward the wind.
        final double cleanup = this.updateDt;
        for (int index = 0; index < CAPACITY; index++) {
            if (!this.alive[index]) {
                continue;
            }
            this.cx[index] += this.vx[index] * cleanup;
            this.cy[index] += this.vy[index] * cleanup;
            this.cz[index] += this.vz[index] * cleanup;
            // The excess over wind shrinks to about 37% after VELOCITY_TAU, 0.8 s.
            this.vx[index] = vhX + (this.vx[index] - vhX) * this.velocityDecay;
            this.vy[index] = vhY + (this.vy[index] - vhY) * this.velocityDecay;
            this.vz[index] = vhZ + (this.vz[index] - vhZ) * this.velocityDecay;
            this.age[index] += cleanup;
            // Example: strength 1.0 drops below DISCARD after 1.2 * ln(1/0.03), about 4.2 s;
            // strength 0.5 drops after about 3.4 s.
            this.strength[index] *= this.strengthDecay;
            if (this.strength[index] < DISCARD) {
                this.alive[index] = false;
            }
        }
    }

    /** Verschiebt alle Vorgänger um (dx, dy, dz). */
    void shift(final double dx, final double dy, final double dz) {
        // Dead slots are shifted too. Their values are unused until emit rewrites them.
        for (int index = 0; index < CAPACITY; index++) {
            this.cx[index] += dx;
            this.cy[index] += dy;
            this.cz[index] += dz;
        }
    }

    /** Ein Vorgänger wirkt erst nach kurzer Mindestlebensdauer auf den Rotor. */
    private boolean usable(final int index) {
        // A fresh entry has age 0, so it never acts before at least MIN_AGE of advance steps have
        // passed.
        return this.alive[index] && this.age[index] >= MIN_AGE;
    }

    /**
     * Stärkster Einfluss der Vorgänger auf einen Rotor. Berücksichtigt
     * den Abstand zum Segment, den mit dem Alter wachsenden Wirkradius
     * und die Strömung relativ zur Fahrzeugbewegung entlang der
     * Motorachse.
     *
     * @param px                die x-Komponente der Rotorposition.
     * @param py                die y-Komponente der Rotorposition.
     * @param pz                die z-Komponente der Rotorposition.
     * @param vhX               die x-Komponente der Fahrzeuggeschwindigkeit.
     * @param vhY               die y-Komponente der Fahrzeuggeschwindigkeit.
     * @param vhZ               die z-Komponente der Fahrzeuggeschwindigkeit.
     * @param ux                die x-Komponente der Motor-Up-Achse.
     * @param uy                die y-Komponente der Motor-Up-Achse.
     * @param uz                die z-Komponente der Motor-Up-Achse.
     * @param airVel            die Bezugsgeschwindigkeit für die Relativströmung.
     * @return das Gewicht des stärksten wirkenden Vorgängers
     */
    double query(final double px, final double py, final double pz, final double vhX, final double vhY, final double vhZ,
                 final double ux, final double uy, final double uz, final double airVel) {
        // The result is the largest single weight, not a sum. It is 0 when no slot is usable.
        double best = 0.0;
        for (int slot = 0; slot < CAPACITY; slot++) {
            if (!usable(slot)) {
                continue;
            }

            // Segment zum unmittelbar danach emittierten Vorgänger;
            // ohne solchen Nachfolger ein einzelner Punkt.
            int next = (slot + 1) % CAPACITY;
            // The wrap is included: slot 31 pairs with slot 0 when their sequence numbers are
            // consecutive. The next slot is the younger entry, so its usability decides whether a
            // segment exists.
            final boolean pair = usable(next) && this.slotSeq[next] == this.slotSeq[slot] + 1L;

            // With a single point, ex, ey, ez and len2 are 0, t stays 0, and radius and strength
            // come from this slot alone.
            if (!pair)
                next = slot;

            // nächster Punkt auf dem Segment
            final double ex = this.cx[next] - this.cx[slot];
            final double ey = this.cy[next] - this.cy[slot];
            final double ez = this.cz[next] - this.cz[slot];
            final double len2 = ex * ex + ey * ey + ez * ez;
            double t = 0.0;
            // This avoids dividing by a near-zero length when both endpoints coincide.
            if (len2 > 1.0e-12) {
                t = SimMath.clamp01(((px - this.cx[slot]) * ex + (py - this.cy[slot]) * ey + (pz - this.cz[slot]) * ez)
                        / len2);
            }
            final double qx = px - (this.cx[slot] + t * ex);
            final double qy = py - (this.cy[slot] + t * ey);
            final double qz = pz - (this.cz[slot] + t * ez);
            final double dist = Math.sqrt(qx * qx + qy * qy + qz * qz);
            // The radius grows linearly with age, interpolated along the segment. Example: at age
            // 1 s the radius is 1.8 times radius0.
            final double r = this.radius0[slot] * (1.0 + GROWTH * this.age[slot]) * (1.0 - t)
                    + this.radius0[next] * (1.0 + GROWTH * this.age[next]) * t;
            final double st = this.strength[slot] * (1.0 - t) + this.strength[next] * t;

            // Weicher Abfall zwischen 0.6 und 1.3 Wirkradien.
            final double falloff = 1.0
                    - SimMath.smoothstep(0.6 * r, 1.3 * r, dist);
            // A slot with no falloff adds nothing and is skipped before the flow term is computed.
            if (falloff <= 0.0) {
                continue;
            }

            // Strömung relativ zum Fahrzeug entlang der Motorachse
            final double wx = this.vx[slot] * (1.0 - t) + this.vx[next] * t;
            final double wy = this.vy[slot] * (1.0 - t) + this.vy[next] * t;
            final double wz = this.vz[slot] * (1.0 - t) + this.vz[next] * t;
            // airVel must be nonzero. Example: rel reaches 1 once the wake flows along the up
            // axis, relative to the vehicle, at half of airVel.
            final double rel = ((wx - vhX) * ux + (wy - vhY) * uy + (wz - vhZ) * uz) / (0.5 * airVel);
            // gamma ranges from 0.25 to 1.0, so a wake that reaches the rotor always counts at
            // least a quarter. Example: rel 0.5 gives 0.625.
            final double gamma = 0.25 + 0.75 * SimMath.clamp01(rel);

            final double w = st * falloff * gamma;
            if (w > best) {
                best = w;
            }
        }
        return best;
    }
}
