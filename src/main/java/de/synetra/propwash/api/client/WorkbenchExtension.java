package de.synetra.propwash.api.client;

import net.minecraft.resources.Identifier;

/**
 * Eine Erweiterung der Werkbank.
 */
public interface WorkbenchExtension {

    /**
     * Identifies the extension among all registered ones.
     */
    Identifier id();

    /** Sortierschlüssel; Vorgabe 1000. */
    default int order() {
        // Returns 1000 unless overridden, which places the extension among the others.
        return 1000;
    }

    /** Richtet die Erweiterung im gegebenen Kontext ein. */
    void init(WorkbenchContext context);
}
