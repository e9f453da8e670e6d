package de.synetra.propwash.api.accessory;

import net.minecraft.server.level.ServerPlayer;

/**
 * Passed to AccessoryBehavior.onAction. The number uses the same 1..4 range that
 * AccessoryActionC2S enforces.
 */
public interface AccessoryAction extends AccessoryContext {
    /** Aktionsnummer 1..4. */
    int number();

    /** Gedrückt (true) oder losgelassen (false). */
    boolean pressed();

    /** Der Spieler, der die Zubehör-Aktion ausgelöst hat. */
    ServerPlayer player();
}
