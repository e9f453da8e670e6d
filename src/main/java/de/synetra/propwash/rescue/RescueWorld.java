package de.synetra.propwash.rescue;

/**
 * The world queries {@link WorldProbe} needs — and nothing more, so the
 * flight algorithms can run without a live level.
 *
 * Coordinates are block indices: block (x,y,z) spans
 * [x,x+1]×[y,y+1]×[z,z+1]. Columns whose top is unknown report
 * {@link #UNKNOWN_SURFACE}.
 */
public interface RescueWorld {
    /** Sentinel for "no surface data for this column" — such columns
     *  must be treated as invalid, not as ground level. */
    int UNKNOWN_SURFACE = Integer.MIN_VALUE;

    /** Is the block solid enough for a drone to hit or descend onto? */
    boolean solid(int x, int y, int z);

    /** Standing-height top of the block column. */
    int surfaceY(int x, int z);

    /** Smallest valid block Y. */
    int minY();

    /** Largest valid block Y. */
    int maxY();

    /** Ground classification of a cell. The default is binary:
     *  solid or nothing. */
    default Ground ground(int x, int y, int z) {
        // The default never answers UNKNOWN; an adapter that can lack data, like
        // ServerRescueWorld, overrides this.
        return solid(x, y, z) ? Ground.SOLID : Ground.NONE;
    }
}
