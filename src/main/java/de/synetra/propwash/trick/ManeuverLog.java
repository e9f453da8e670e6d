package de.synetra.propwash.trick;

/**
 * Protokoll einer Manöverphase in Spalten-Layout mit vorab
 * allozierter, fester Kapazität, damit der Pfad allokationsfrei
 * bleibt.
 * <p>
 * Ist der letzte Eintrag kürzer als MIN_SLOT, werden folgende
 * Samples in ihn eingefaltet: Winkel und Dauer summiert, Orientierung
 * und Endzustand übernommen.
 */
final class ManeuverLog {

    /** Feste Kapazität; ist sie erreicht, werden neue Einträge verworfen. */
    static final int CAPACITY = 2048;

    /** Mindestdauer eines Eintrags in Sekunden; kürzere Einträge nehmen folgende Samples auf. */
    static final double MIN_SLOT = 0.004;

    /**
     * time holds the end of each entry; start(i) subtracts dt.
     */
    final double[] time = new double[CAPACITY];
    final double[] dt = new double[CAPACITY];
    final double[] pitch = new double[CAPACITY];
    final double[] roll = new double[CAPACITY];
    final double[] yaw = new double[CAPACITY];
    /** Y-Komponente der Hochachse am Eintragsende. */
    final double[] up = new double[CAPACITY];
    /** X-Komponente der Hochachse am Eintragsende. */
    final double[] upX = new double[CAPACITY];
    final double[] upZ = new double[CAPACITY];
    final double[] fwdX = new double[CAPACITY];
    final double[] fwdY = new double[CAPACITY];
    final double[] fwdZ = new double[CAPACITY];
    final double[] x = new double[CAPACITY];
    final double[] y = new double[CAPACITY];
    final double[] z = new double[CAPACITY];
    final double[] vx = new double[CAPACITY];
    final double[] vy = new double[CAPACITY];
    final double[] vz = new double[CAPACITY];
    final double[] throttle = new double[CAPACITY];
    final boolean[] mode3d = new boolean[CAPACITY];
    /** Minimale Boden-Clearance über den Eintrag. */
    final double[] nearest = new double[CAPACITY];
    final boolean[] contact = new boolean[CAPACITY];
    /**
     * Entries 0 to size - 1 are valid. clear only resets size and leaves old data in the arrays.
     */
    int size;

    void clear() {
        this.size = 0;
    }

    boolean full() {
        return this.size >= CAPACITY;
    }

    /** Startzeit des i-ten Eintrags. */
    double start(final int i) {
        // Example: time 1.010 with dt 0.004 gives a start of 1.006.
        return this.time[i] - this.dt[i];
    }

    /** Gesamtdauer des Protokolls (0, wenn leer). */
    double duration() {
        // Runs from the start of the first entry to the end of the last.
        return this.size == 0 ? 0.0 : this.time[this.size - 1] - start(0);
    }

    /**
     * Zeichnet einen Manöver-Sample auf. Ab dem zweiten Eintrag wird
     * der Sample in den letzten Eintrag eingefaltet, solange dieser
     * kürzer als MIN_SLOT ist; sonst entsteht ein neuer Eintrag,
     * sofern das Protokoll nicht voll ist.
     *
     * @param sample der aktuelle Trick-Sample.
     * @param frameDt die Dauer des Schritts.
     * @param deltaPitch die Nickänderung im Schritt.
     * @param deltaRoll die Rolländerung im Schritt.
     * @param deltaYaw die Gieränderung im Schritt.
     * @param upX die x-Komponente der Hochachse.
     * @param upY die y-Komponente der Hochachse.
     * @param upZ die z-Komponente der Hochachse.
     * @param forwardX die x-Komponente der Vorwärtsachse.
     * @param forwardY die y-Komponente der Vorwärtsachse.
     * @param forwardZ die z-Komponente der Vorwärtsachse.
     * @param nearest die Boden-Clearance.
     * @param contact ob Bodenkontakt besteht.
     */
    void add(final TrickSample sample, final double frameDt,
             final double deltaPitch, final double deltaRoll, final double deltaYaw,
             final double upX, final double upY, final double upZ,
             final double forwardX, final double forwardY, final double forwardZ,
             final double nearest, final boolean contact) {
        final int i;
        // The first two samples always get their own entries. A frameDt of 0 or less always opens
        // a new entry. Folding ignores capacity, so a short last entry keeps absorbing samples
        // even when the log is full. Example: 0.001 s frames merge until dt reaches 0.004, and the
        // next frame opens a new entry.
        if (this.size >= 2 && frameDt > 0.0 && this.dt[this.size - 1] < MIN_SLOT) {
            i = this.size - 1;
            this.dt[i] += frameDt;
            this.pitch[i] += deltaPitch;
            this.roll[i] += deltaRoll;
            this.yaw[i] += deltaYaw;
            // Clearance keeps the minimum over the entry; contact stays set once any merged sample
            // had it.
            this.nearest[i] = Math.min(this.nearest[i], nearest);
            this.contact[i] |= contact;
        } else {
            // When the log is full, a sample that cannot be folded is dropped entirely, including
            // its end state.
            if (full())
                return;
            i = this.size++;
            this.dt[i] = frameDt;
            this.pitch[i] = deltaPitch;
            this.roll[i] = deltaRoll;
            this.yaw[i] = deltaYaw;
            this.nearest[i] = nearest;
            this.contact[i] = contact;
        }
        // Orientierung und Endzustand immer übernehmen
        this.time[i] = sample.time;
        this.up[i] = upY;
        this.upX[i] = upX;
        this.upZ[i] = upZ;
        this.fwdX[i] = forwardX;
        this.fwdY[i] = forwardY;
        this.fwdZ[i] = forwardZ;
        this.x[i] = sample.x;
        this.y[i] = sample.y;
        this.z[i] = sample.z;
        this.vx[i] = sample.vx;
        this.vy[i] = sample.vy;
        this.vz[i] = sample.vz;
        this.throttle[i] = sample.throttle;
        this.mode3d[i] = sample.mode3d;
    }

    double speed(final int i) {
        return Math.sqrt(this.vx[i] * this.vx[i] + this.vy[i] * this.vy[i] + this.vz[i] * this.vz[i]);
    }

    double horizontalSpeed(final int i) {
        return Math.hypot(this.vx[i], this.vz[i]);
    }
}
