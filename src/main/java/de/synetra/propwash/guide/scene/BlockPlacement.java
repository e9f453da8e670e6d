package de.synetra.propwash.guide.scene;

/** Block-Koordinaten eines Blocks in der Bühne. */
public record BlockPlacement(int x, int y, int z) {

    /** Packt die drei Koordinaten zu je 21 Bit in einen {@code long}. */
    public long key() {
        // Each axis keeps its low 21 bits in two's complement, so −1048576..1048575 stay distinct.
        // Values outside that range wrap and collide: x = −1 packs as 0x1FFFFF.
        return ((long) (x & 0x1FFFFF) << 42) | ((long) (y & 0x1FFFFF) << 21) | (z & 0x1FFFFF);
    }

    /** Mittelpunkt des Blocks in Scene-Koordinaten. */
    public ScenePos center() {
        return new ScenePos(x + 0.5f, y + 0.5f, z + 0.5f);
    }

    /** Mitte der Oberseite des Blocks in Scene-Koordinaten. */
    public ScenePos top() {
        return new ScenePos(x + 0.5f, y + 1f, z + 0.5f);
    }
}
