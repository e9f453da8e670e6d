package de.synetra.propwash.video.link;

import org.jspecify.annotations.Nullable;

/**
 * The material occupying a block as the link layer sees it, either filling the whole block or
 * only the listed boxes, with the share of it that reflects.
 */
public final class Medium {
    /**
     * Clear air, the material of everything that is not occupied.
     */
    public static final Medium AIR = new Medium(RfMaterial.AIR, null, 0);

    private final RfMaterial material;
    private final double @Nullable [] boxes;
    private final double reflectivity;

    /**
     * @param material     the material
     * @param boxes        six values per box, or null or empty when the material fills the
     *                     whole block; copied
     * @param reflectivity the reflecting share, clamped to {@code [0, 1]}
     * @throws IllegalArgumentException if the box values are not a multiple of six
     */
    public Medium(RfMaterial material, double @Nullable [] boxes, double reflectivity) {
        // Null is allowed. Only a given array is checked for whole boxes.
        if (boxes != null && boxes.length % 6 != 0) {
            throw new IllegalArgumentException("boxes need six values each");
        }
        this.material = material;
        // Empty is turned into null, so fullBlock() treats both the same. The copy keeps later
        // changes by the caller out of this medium.
        this.boxes = boxes == null || boxes.length == 0 ? null : boxes.clone();
        this.reflectivity = Math.clamp(reflectivity, 0, 1);
    }

    /**
     * A block filled entirely with the material, fully reflecting unless it is air.
     *
     * @param material the material
     * @return the medium
     */
    public static Medium full(RfMaterial material) {
        // Air gets zero reflectivity, matching AIR.
        return new Medium(material, null, material == RfMaterial.AIR ? 0 : 1);
    }

    public RfMaterial material() {
        return this.material;
    }

    /**
     * Whether the material fills the whole block.
     *
     * @return true when there are no boxes
     */
    public boolean fullBlock() {
        return this.boxes == null;
    }

    /**
     * The boxes as six values each, null for a full block.
     *
     * @return the internal array, not copied
     */
    public double @Nullable [] boxes() {
        // The array is shared with every caller, so it must not be modified.
        return this.boxes;
    }

    public double reflectivity() {
        return this.reflectivity;
    }

    /**
     * Whether the material is air.
     *
     * @return true for air
     */
    public boolean empty() {
        return this.material == RfMaterial.AIR;
    }
}
