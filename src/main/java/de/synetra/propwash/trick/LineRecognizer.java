package de.synetra.propwash.trick;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.jspecify.annotations.Nullable;

/**
 * Erkennt die Kombinationen aus Einzeltricks: S-Bang, Shinobi
 * und Immelmatt.
 * <p>
 * Eine Linie ist eine Folge von Tricks mit höchstens SBANG_GAP
 * Pause dazwischen. Ein S-Bang wird einmal pro Linie vergeben,
 * sobald sie mindestens einen Eject und zwei aktive Moves enthält
 * und nicht länger als SBANG_MAX_SECONDS dauert.
 */
final class LineRecognizer {

    /** Maximale Pause zwischen zwei Einzeltricks einer Linie in Sekunden. */
    static final double SBANG_GAP = 0.8;

    /** Maximale Gesamtdauer einer Linie in Sekunden. */
    static final double SBANG_MAX_SECONDS = 8.0;

    /** Mindestanzahl Ejects in einer S-Bang-Linie. */
    static final int SBANG_MIN_EJECTS = 1;

    /** Mindestanzahl aktiver Moves in einer S-Bang-Linie. */
    static final int SBANG_MIN_MOVES = 2;

    /** Maximale Pause zwischen den Bestandteilen eines Shinobi in Sekunden. */
    static final double SHINOBI_GAP = 0.8;

    /**
     * Maximaler Abstand Immelmann-Ende zu Matty-Start.
     */
    static final double IMMELMATT_GAP = 0.8;

    /**
     * A scratch list reused on every call, so accept allocates nothing for its own bookkeeping.
     */
    private final List<Trick> fresh = new ArrayList<>();
    /**
     * The last two single tricks fed. They persist across accept calls, so a pattern can span two
     * batches.
     */
    private @Nullable Trick previous;
    private @Nullable Trick beforePrevious;

    // laufendes S-Bang-Segment
    private double lastEnd = Double.NaN;
    private double lineStart;
    private int lineTricks;
    private int lineEjects;
    private int lineMoves;
    private boolean sbangAwarded;

    /**
     * lineStart is left as is; the next trick is unlinked after this and overwrites it.
     */
    void reset() {
        this.previous = null;
        this.beforePrevious = null;
        this.lastEnd = Double.NaN;
        this.lineTricks = 0;
        this.lineEjects = 0;
        this.lineMoves = 0;
        this.sbangAwarded = false;
    }

    /**
     * Verarbeitet die neu entdeckten Einzeltricks ab Index
     * {@code from} nach Startzeit sortiert und hängt erkannte
     * Kombinationen an {@code out} an.
     */
    void accept(final List<Trick> out, final int from) {
        final int to = out.size();
        if (to <= from)
            return;
        this.fresh.clear();
        for (int i = from; i < to; i++) {
            final Trick trick = out.get(i);
            // Tricks whose type reports line() are not fed again.
            if (!trick.type().line()) {
                this.fresh.add(trick);
            }
        }
        // Line gaps and patterns follow start time, not the order detectors appended in. The sort
        // is stable, so equal starts keep their append order.
        this.fresh.sort(Comparator.comparingDouble(Trick::start));
        for (final Trick trick : this.fresh) {
            // feed may append to out; the loop runs over fresh, and new entries land past the
            // index to.
            feed(trick, out);
        }
    }

    private void feed(final Trick trick, final List<Trick> out) {
        // --- S-Bang-Segment fortschreiben ---
        final boolean linked = Double.isFinite(this.lastEnd) && trick.start() - this.lastEnd <= SBANG_GAP;
        if (!linked) {
            this.lineStart = trick.start();
            this.lineTricks = 0;
            this.lineEjects = 0;
            this.lineMoves = 0;
            this.sbangAwarded = false;
        }
        this.lineTricks++;
        if (trick.type() == TrickType.EJECT) {
            this.lineEjects++;
        } else if (sbangMove(trick.type())) {
            this.lineMoves++;
        }
        if (Double.isFinite(this.lastEnd) && linked) {
            // Ein überlappendes Älteres darf das Ende nicht verkürzen.
            this.lastEnd = Math.max(this.lastEnd, trick.time());
        } else {
            this.lastEnd = trick.time();
        }

        // Awarded at most once per line, on the first trick that meets all limits. Example: a line
        // starting at 2.0 s whose qualifying trick ends at 9.5 s lasts 7.5 s and still counts.
        if (!this.sbangAwarded
                && this.lineEjects >= SBANG_MIN_EJECTS
                && this.lineMoves >= SBANG_MIN_MOVES
                && trick.time() - this.lineStart <= SBANG_MAX_SECONDS) {
            this.sbangAwarded = true;
            // The magnitude is the number of tricks in the line up to this one.
            out.add(new Trick(TrickType.SBANG, trick.time(), this.lineTricks, Double.POSITIVE_INFINITY, this.lineStart));
        }

        // --- Shinobi: split_s* → rubiks_cube → matty/flip ---
        final Trick rubik = this.previous;
        final Trick split = this.beforePrevious;
        if ((matty(trick.type()) || trick.type() == TrickType.FLIP)
                && rubik != null && split != null
                && rubik.type() == TrickType.RUBIKS_CUBE
                && (split.type() == TrickType.SPLIT_S
                    || split.type() == TrickType.FUNKY_SPLIT)
                && rubik.start() - split.time() <= SHINOBI_GAP
                && trick.start() - rubik.time() <= SHINOBI_GAP) {
            out.add(new Trick(TrickType.SHINOBI, trick.time(), 1.0, Double.POSITIVE_INFINITY, split.start()));
        }

        // --- Immelmatt: immelmann → matty-flip-Komponente ---
        final Trick immelmann = this.previous;
        if (matty(trick.type())
                && immelmann != null
                && immelmann.type() == TrickType.IMMELMANN
                && trick.start() - immelmann.time() <= IMMELMATT_GAP) {
            out.add(new Trick(TrickType.IMMELMATT, trick.time(), 1.0, Double.POSITIVE_INFINITY, immelmann.start()));
        }

        // The history shifts only after both checks, so the checks see the tricks before this one.
        this.beforePrevious = this.previous;
        this.previous = trick;
    }

    static boolean matty(final TrickType type) {
        return type == TrickType.MATTY_FLIP
                || type == TrickType.ANTI_MATTY
                || type == TrickType.POWER_MATTY;
    }

    /**
     * Zählt als aktiver Move in der S-Bang-Linie.
     */
    static boolean sbangMove(final TrickType type) {
        // EJECT is counted separately and is absent here, as are all types not listed.
        return switch (type) {
            case SPLIT_S,
                 JUICY_FLICK,
                 IMMELMANN,
                 REWIND,
                 FUNKY_SPLIT,
                 INVERTED_YAW_SPIN,
                 TRIPPY_SPIN,
                 MATTY_FLIP,
                 RUBIKS_CUBE,
                 MCTWIST,
                 SNAP_ROLL,
                 TIC_TOC,
                 ANTI_MATTY,
                 HALF_MATTY,
                 POWER_MATTY,
                 SPLIT_S_540,
                 SPLITBACK,
                 FLIP_REWIND,
                 BARANI -> true;
            default -> false;
        };
    }
}
