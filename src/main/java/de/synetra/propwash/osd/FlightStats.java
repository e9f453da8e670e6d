package de.synetra.propwash.osd;

/**
 * Aufgezeichnete Flugdaten für die Nachflug-Statistiken. Erfasst wird nur, solange der Snapshot
 * die Armierung meldet. Was nicht geliefert wird, bleibt {@link Double#NaN}.
 */
public final class FlightStats {
    /**
     * The maxima start at 0 and only rise, so negative readings never show. An altitude that stays
     * at -5 leaves maxAltitude at 0.
     */
    public double flightSeconds;
    public double maxSpeed;
    public double maxAltitude;
    public double maxDistance;
    public double minCellVoltage = Double.NaN;
    public double maxCurrent;
    /** Verbrauchte mAh seit dem ersten erfassten mAh-Stand; {@link Double#NaN} ohne Messwert. */
    public double mAhUsed = Double.NaN;
    /** Maximale G-Last des Fluges. */
    public double maxG;
    /** Anzahl aufgezeichneter Snapshots. */
    public int samples;
    /** Erster erfasster mAh-Stand, Basis für {@link #mAhUsed}. */
    private double startMah = Double.NaN;
    /** Crashs seit dem ersten erfassten Snapshot des Flugs. */
    public int crashes;
    /** {@code crashCount} beim ersten erfassten Snapshot; {@code -1} = noch keiner. */
    private int crashBase = -1;
    /**
     * Ob während des Flugs Tricks aktiv waren. Die Trickwerte sind jeweils der zuletzt gemeldete
     * Stand, kein Maximum.
     */
    public boolean tricksOn;
    /**
     * The three trick values are only overwritten while the snapshot reports tricks, so the last
     * reported state survives later snapshots without tricks.
     */
    public int trickScore;
    /** Längste Trick-Combo des Flugs. */
    public int bestCombo;
    /** Punkte der besten Combo. */
    public int bestComboPoints;

    /** Wirft alle Werte weg. */
    public void reset() {
        flightSeconds = 0.0;
        maxSpeed = 0.0;
        maxAltitude = 0.0;
        maxDistance = 0.0;
        minCellVoltage = Double.NaN;
        maxCurrent = 0.0;
        mAhUsed = Double.NaN;
        maxG = 0.0;
        samples = 0;
        startMah = Double.NaN;
        crashes = 0;
        crashBase = -1;
        tricksOn = false;
        trickScore = 0;
        bestCombo = 0;
        bestComboPoints = 0;
    }

    /** Aktualisiert {@link #crashes} gegenüber der Basis, sobald {@link #accumulate} eine gesetzt hat. */
    public void trackCrashes(OsdData data) {
        // Before the first armed snapshot there is no base, and crashes stays as it is. This
        // method does not check armed.
        if (crashBase >= 0) {
            // The result is clamped at 0 if the count drops below the base. Base 7 and count 3
            // give 0; base 4 and count 6 give 2.
            crashes = Math.max(0, data.crashCount - crashBase);
        }
    }

    /** Wurde mindestens ein Snapshot erfasst? */
    public boolean hasData() {
        return samples > 0;
    }

    /**
     * Übernimmt einen Snapshot in die Aufzeichnung, nur wenn armiert. Nicht endliche oder
     * nicht positive {@code dtSeconds} zählen keine Flugzeit.
     */
    public void accumulate(OsdData data, double dtSeconds) {
        if (!data.armed) {
            return;
        }
        // A bad dt adds no flight time, but the snapshot is still counted in samples and the
        // maxima.
        if (Double.isFinite(dtSeconds) && dtSeconds > 0.0) {
            flightSeconds += dtSeconds;
        }
        samples++;
        // -1 marks that no base is set yet. Crashes already counted in the first armed snapshot
        // are not counted for this flight.
        if (crashBase < 0) {
            // ab hier zählen Crashs mit
            crashBase = data.crashCount;
        }
        maxSpeed = maxFinite(maxSpeed, data.speed);
        maxAltitude = maxFinite(maxAltitude, data.altitude);
        maxDistance = maxFinite(maxDistance, data.homeDistance());
        maxCurrent = maxFinite(maxCurrent, data.currentA);
        maxG = maxFinite(maxG, data.gLoad);
        // Once set, it stays true for the rest of the flight, even if later snapshots report no
        // tricks.
        tricksOn |= data.tricksOn;
        if (data.tricksOn) {
            trickScore = data.trickScore;
            bestCombo = data.trickBestCombo;
            bestComboPoints = data.trickBestComboPoints;
        }
        // Zero, negative and non-finite voltages are skipped. The first valid value replaces the
        // NaN start.
        if (Double.isFinite(data.cellVoltage) && data.cellVoltage > 0.0) {
            minCellVoltage = Double.isFinite(minCellVoltage)
                    ? Math.min(minCellVoltage, data.cellVoltage) : data.cellVoltage;
        }
        if (Double.isFinite(data.mAhUsed)) {
            if (!Double.isFinite(startMah)) {
                startMah = data.mAhUsed;
            }
            // The value is relative to the first finite reading: start 120 and now 450 give 330. A
            // reading below the start gives 0.
            mAhUsed = Math.max(0.0, data.mAhUsed - startMah);
        }
    }

    /**
     * NaN or infinite values leave the current maximum unchanged.
     */
    private static double maxFinite(double current, double value) {
        return Double.isFinite(value) ? Math.max(current, value) : current;
    }

    /** Kopiert alle Werte einschließlich der internen Basen in {@code dst}. */
    public void copyTo(FlightStats dst) {
        dst.flightSeconds = flightSeconds;
        dst.maxSpeed = maxSpeed;
        dst.maxAltitude = maxAltitude;
        dst.maxDistance = maxDistance;
        dst.minCellVoltage = minCellVoltage;
        dst.maxCurrent = maxCurrent;
        dst.mAhUsed = mAhUsed;
        dst.maxG = maxG;
        dst.samples = samples;
        // The private bases are copied as well, so dst keeps counting from the same baselines.
        dst.startMah = startMah;
        dst.crashes = crashes;
        dst.crashBase = crashBase;
        dst.tricksOn = tricksOn;
        dst.trickScore = trickScore;
        dst.bestCombo = bestCombo;
        dst.bestComboPoints = bestComboPoints;
    }
}
