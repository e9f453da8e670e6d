package de.synetra.propwash.content;

/**
 * Zwischenmaterialien fürs Crafting, jeweils mit Schlüssel und Seltenheit.
 */
public enum CraftingMaterial {
    /**
     * Declaration order is the order contents() lists the materials in the main tab. Only HD_CHIP
     * is rare.
     */
    CARBON_PLATE("carbon_plate", false),
    COPPER_COIL("copper_coil", false),
    CIRCUIT_BOARD("circuit_board", false),
    LIPO_CELL("lipo_cell", false),
    HD_CHIP("hd_chip", true);

    private final String key;
    private final boolean rare;

    CraftingMaterial(String key, boolean rare) {
        this.key = key;
        this.rare = rare;
    }

    public String key() {
        return key;
    }

    /** Ob das Material als selten gilt. */
    public boolean rare() {
        return rare;
    }
}
