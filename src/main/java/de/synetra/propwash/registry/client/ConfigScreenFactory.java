package de.synetra.propwash.registry.client;

import net.minecraft.client.gui.screens.Screen;

/**
 * Baut den Konfigurations-Screen des Mods.
 */
@FunctionalInterface
public interface ConfigScreenFactory {

    /** Erzeugt den Konfigurations-Screen über dem Elternscreen. */
    Screen create(Screen parent);
}
