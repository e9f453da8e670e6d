package de.synetra.propwash.content;

/**
 * Initialisiert die Inhalte: Bauteil-Items, Baustoffe, Blöcke, Tab, Rezepte
 * und Lackierung.
 */
public final class ContentModule {

    private ContentModule() {
    }

    /**
     * Each bootstrap call loads its class. This order fixes the order in which the classes
     * register their content.
     */
    public static void init() {
        ContentItems.bootstrap();
        ContentMaterials.bootstrap();
        ContentBlocks.bootstrap();
        ContentTab.bootstrap();
        PropRepairRecipe.bootstrap();
        de.synetra.propwash.content.paint.PaintService.init();
    }
}
