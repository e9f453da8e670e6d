package de.synetra.propwash.trick;

import java.util.Locale;

/**
 * Ein Steuerbogen: zusammenhängende Drehbewegung über mehrere
 * Protokolleinträge, die mit anderen Bögen derselben Richtung
 * verschmolzen werden kann.
 */
final class Stroke {
    /**
     * A stroke is diagonal when the smaller axis reaches 60% of the larger. Example: pitch 300
     * with roll 200 is diagonal; with roll 150 it is pitch.
     */
    static final double DIAGONAL_RATIO = 0.6;

    final boolean yawStroke;
    /** Index des ersten Eintrags im Bogen. */
    int first;
    /** Index des letzten Eintrags im Bogen. */
    int last;
    /** Startzeit des Bogens. */
    double start;
    /** Startzeit des aktiven Teils. */
    double activeStart;
    /** Endzeit des Bogens. */
    double end;

    /** Aufsummierter Nickwinkel. */
    double pitch;

    /** Aufsummierter Rollwinkel. */
    double roll;

    /** Aufsummierter Gierwinkel. */
    double yaw;

    /** Dauer des aktiven Teils. */
    double active;

    /** Zurückgelegter Drehweg im aktiven Teil. */
    double path;

    /** Pausenzeit innerhalb des Bogens. */
    double idle;

    /**
     * A new stroke is empty: first equals last, and start, activeStart and end coincide.
     */
    Stroke(final boolean yawStroke, final int first, final double start) {
        this.yawStroke = yawStroke;
        this.first = first;
        this.last = first;
        this.start = start;
        this.activeStart = start;
        this.end = start;
    }

    double tumble() {
        return Math.hypot(this.pitch, this.roll);
    }

    double angle() {
        // A yaw stroke measures only yaw; other strokes combine pitch and roll and ignore yaw.
        return this.yawStroke ? Math.abs(this.yaw) : tumble();
    }

    double rate() {
        // Returns 0 when there is no active time, so it never divides by zero.
        return this.active > 1.0e-6 ? this.path / this.active : 0.0;
    }

    Kind kind() {
        if (this.yawStroke) {
            return Kind.YAW;
        }
        final double p = Math.abs(this.pitch);
        final double r = Math.abs(this.roll);
        if (Math.min(p, r) >= DIAGONAL_RATIO * Math.max(p, r))
            return Kind.DIAGONAL;

        return p >= r ? Kind.PITCH : Kind.ROLL;
    }

    /** {@code true}, wenn die Nickachse mindestens so stark wie die Rollachse ist. */
    boolean pitchDominant() {
        return Math.abs(this.pitch) >= Math.abs(this.roll);
    }

    /** {@code true}, wenn der Winkel mindestens 90° von einer vollen Umdrehung abweicht. */
    boolean partial() {
        final double a = angle();
        // Example: 300° rounds to one turn, deviates by 60° and is not partial; 250° deviates by
        // 110° and is partial. 180° rounds to zero turns and is partial.
        return Math.abs(a - 360.0 * Math.rint(a / 360.0)) >= 90.0;
    }

    double cosine(final double pitch, final double roll) {
        final double a = tumble();
        final double b = Math.hypot(pitch, roll);
        // A near-zero vector yields 0, so it is neither same nor opposite for any positive limit
        // or any negative limit.
        if (a < 1.0e-9 || b < 1.0e-9) {
            return 0.0;
        }
        return (this.pitch * pitch + this.roll * roll) / (a * b);
    }

    boolean sameDirection(final Stroke other, final double limit) {
        if (this.yawStroke != other.yawStroke) {
            return false;
        }
        if (this.yawStroke) {
                return Math.signum(this.yaw) == Math.signum(other.yaw);
        }
        return cosine(other.pitch, other.roll) >= limit;
    }

    boolean opposite(final Stroke other, final double limit) {
        if (this.yawStroke != other.yawStroke) {
            return false;
        }
        if (this.yawStroke) {
                return Math.signum(this.yaw) == -Math.signum(other.yaw);
        }
        return cosine(other.pitch, other.roll) <= limit;
    }

    /**
     * Range fields take the outer bounds, so absorbing in either order gives the same span. Angles
     * are summed, so opposing motion cancels.
     */
    void absorb(final Stroke other) {
        this.last = Math.max(this.last, other.last);
        this.first = Math.min(this.first, other.first);
        this.start = Math.min(this.start, other.start);
        this.activeStart = Math.min(this.activeStart, other.activeStart);
        this.end = Math.max(this.end, other.end);
        this.pitch += other.pitch;
        this.roll += other.roll;
        this.yaw += other.yaw;
        this.active += other.active;
        this.path += other.path;
    }

    @Override
    public String toString() {
        // Locale.ROOT keeps the decimal point independent of the default locale.
        return String.format(Locale.ROOT,
                "%s[p=%.0f r=%.0f y=%.0f %.2f-%.2fs rate=%.0f]",
                kind(), this.pitch, this.roll, this.yaw, this.start, this.end, rate());
    }

    enum Kind {
        /** Überwiegend Nicken. */
        PITCH,
        /** Überwiegend Rollen. */
        ROLL,
        /** Nicken und Rollen ähnlich stark. */
        DIAGONAL,
        /** Gierbewegung. */
        YAW
    }
}
