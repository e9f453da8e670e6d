package de.synetra.propwash;

import net.minecraft.resources.Identifier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Konstanten, die von allen Code-Pfaden geteilt werden. */
public final class Constants {

    /** Mod-ID. */
    public static final String MOD_ID = "propwash";

    public static final String MOD_NAME = "Propwash FPV";

    /** Version des Netzprotokolls. */
    public static final int PROTOCOL_VERSION = 16;

    /**
     * The logger is named after the display name, not the mod ID, so log lines show "Propwash
     * FPV".
     */
    public static final Logger LOG = LoggerFactory.getLogger(MOD_NAME);

    private Constants() {}

    /** Erstellt Identifier unter propwash:&lt;pfad&gt;. */
    public static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath(MOD_ID, path);
    }
}
