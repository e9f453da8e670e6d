package de.synetra.propwash.ui.client.config;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;

/**
 * Was der Rahmen einem Tab des Konfigurators bietet.
 */
public interface ConfigTabHost {

    /** Registriert ein selbst erzeugtes Widget am Screen. */
    <T extends AbstractWidget> T addWidget(T widget);

    /** Baut den Rahmen neu auf. */
    void rebuild();

    /** Font des Rahmens. */
    Font font();

    /** Screen-Instanz, z. B. als Rückkehrziel eines weiteren Screens. */
    Screen screen();

    /** Minecraft-Instanz. */
    Minecraft minecraft();

    /** Der Tab meldet, dass sich sein Inhalt geändert hat. */
    void changed();

    /**
     * Verschiebung des Inhalts; standardmäßig 0.
     */
    default int contentShift() {
        // Hosts that never move content can rely on this default of 0.
        return 0;
    }
}
