package de.synetra.propwash.relay;

import de.synetra.propwash.build.VideoSystem;
import de.synetra.propwash.drone.RadioLink;
import de.synetra.propwash.video.LinkBudget;

/**
 * Hop-Qualitäten und Pfadkombination für Steuer- und Bildlink über Relays.
 */
public final class RelayLinks {
    private RelayLinks() {
    }

    /** Digitales Video wird am schwächsten Hop bewertet, analoges über die Rauschsumme aller Hops. */
    public static RelayPaths.Combine videoCombine(VideoSystem system) {
        // Every system other than DIGITAL takes the noise sum.
        return system == VideoSystem.DIGITAL ? RelayPaths.Combine.WEAKEST : RelayPaths.Combine.NOISE;
    }

    /**
     * Marge eines Video-Hops: Budget über die Weite, abzüglich Hindernisdämpfung
     * und Reichweitenabschlag. NaN außerhalb der Reichweite oder bei unbekannter
     * Hindernisdämpfung.
     *
     * @param obstructionOffsetDb Hindernisdämpfung in dB; negative Werte zählen als 0
     */
    public static double videoHopMarginDb(double distance, double maxRangeBlocks, double obstructionOffsetDb) {
        // Exactly 128 blocks is already out of reach, and a NaN obstruction makes the whole hop
        // unusable.
        if (!RelayRules.inReach(distance) || Double.isNaN(obstructionOffsetDb)) {
            return Double.NaN;
        }
        // Example: at 120 blocks the reach penalty is about 6.02 dB. Up to 112 blocks it is 0.
        return LinkBudget.marginDb(distance, maxRangeBlocks)
                - Math.max(0.0, obstructionOffsetDb)
                - RelayRules.reachPenaltyDb(distance);
    }

    /** Qualität eines Steuer-Hops wie {@link RadioLink}, samt Reichweitenhaube. */
    public static double controlHopQuality(double distance, boolean cleared, double maxRangeBlocks) {
        if (!RelayRules.inReach(distance)) {
            return Double.NaN;
        }
        // The second argument is infinity here, so the distance cap comes only from reachFactor
        // below.
        final double inBlocks = RadioLink.quality(distance, Double.POSITIVE_INFINITY, cleared, maxRangeBlocks);
        // Example: at 120 blocks the quality is at most 0.5, however good the link is in blocks.
        return Math.min(inBlocks, RelayRules.reachFactor(distance));
    }

    /**
     * Steuerqualität aus Direktverbindung und Relay-Pfad, gedeckelt durch die
     * Servergrenze über den direkten Abstand.
     *
     * @param bottleneckHopQuality Qualität des Relay-Pfads, NaN ohne Pfad
     */
    public static float controlQuality(float directQuality, double bottleneckHopQuality,
                                       double directDistance, double serverLimit) {
        // Der Relay-Pfad zählt nur, wenn er besser ist als die Direktverbindung
        final double meshQuality = Double.isNaN(bottleneckHopQuality)
                ? directQuality
                : Math.max(directQuality, bottleneckHopQuality);
        // The server limit is measured over the direct distance, so relays never lift quality
        // above what that limit allows.
        final double serverQuality = RadioLink.quality(directDistance, serverLimit, true);
        // Clamped to 0…1 before narrowing to float.
        return (float) Math.clamp(Math.min(meshQuality, serverQuality), 0.0, 1.0);
    }

    /** Bildqualität einer Pfadmarge; 0 ohne Pfad. */
    public static double videoQuality(VideoSystem system, double bottleneckMarginDb) {
        if (Double.isNaN(bottleneckMarginDb)) {
            return 0.0;
        }
        return LinkBudget.quality(system, bottleneckMarginDb);
    }
}
