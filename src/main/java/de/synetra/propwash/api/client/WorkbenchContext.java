package de.synetra.propwash.api.client;

import de.synetra.propwash.api.build.DroneData;
import de.synetra.propwash.api.build.ImportLayer;
import de.synetra.propwash.api.build.ImportResult;
import de.synetra.propwash.api.build.TuneGroup;
import de.synetra.propwash.api.part.PartKind;
import de.synetra.propwash.apiimpl.client.WorkbenchPlanner;

import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

/**
 * Die Werkbank, wie eine Erweiterung sie sieht.
 */
public interface WorkbenchContext {

    /** Zusätzliche Breite eines Knopfs neben seiner Beschriftung. */
    int BUTTON_PADDING = 14;

    /** Abstand zwischen zwei Knöpfen. */
    int BUTTON_GAP = 3;

    /** Höchstbreite eines Knopfs. */
    int MAX_BUTTON_WIDTH = 80;

    /** Kantenlänge eines Symbolknopfs. */
    int ICON_BUTTON_SIZE = 13;

    /** Der aktuelle Bildschirm der Werkbank. */
    Screen screen();

    /**
     * Id of the open workbench container.
     */
    int containerId();

    /**
     * Whether the workbench runs in creative mode.
     */
    boolean creative();

    /** Das Bauteil im Platz dieser Art und Nummer, sofern belegt. */
    Optional<Identifier> slot(PartKind kind, int index);

    /** Die Drohne, die die Werkbank gerade ergibt, sofern vorhanden. */
    Optional<DroneData> result();

    /**
     * Width is not passed in; buttonWidth(label) gives the size used for a label.
     */
    void addButton(Component label, Component tooltip, Runnable onPress);

    /** Standardmäßig ohne eigene Kurzbeschriftung. */
    default void addButton(Component label, Component shortLabel, Component tooltip, Runnable onPress) {
        // By default the short label is dropped and the full label is used.
        addButton(label, tooltip, onPress);
    }

    /** Standardmäßig ein Textknopf mit dem Tooltip als Beschriftung. */
    default void addIconButton(Identifier sprite, Component tooltip, Runnable onPress) {
        // By default the sprite is ignored, and the tooltip serves as both label and tooltip.
        addButton(tooltip, tooltip, onPress);
    }

    /**
     * Extra space above the buttons; 0 by default, meaning no header.
     */
    default int headerSpace() {
        return 0;
    }

    /** Breite eines Knopfs mit dieser Beschriftung, höchstens {@link #MAX_BUTTON_WIDTH}. */
    default int buttonWidth(Component label) {
        // Measured with the client font, so this works only on the client. Example: a label 50 px
        // wide gives 64, while 70 px gives 84, capped at 80.
        return Math.min(Minecraft.getInstance().font.width(label) + BUTTON_PADDING, MAX_BUTTON_WIDTH);
    }

    /** Die Bauteile, die für diese Drohne fehlen. */
    default List<Identifier> missingParts(DroneData data) {
        // Delegates to WorkbenchPlanner, using this context's slots.
        return WorkbenchPlanner.missingParts(this, data);
    }

    /** Öffnet einen Unterbildschirm; die Fabrik bekommt den aktuellen Bildschirm als Eltern. */
    void openChild(Function<Screen, Screen> factory);

    /** Importiert die gewählten Ebenen und Tuning-Gruppen der Drohne in die Werkbank. */
    CompletableFuture<ImportResult> importIntoWorkbench(DroneData data, Set<ImportLayer> layers, Set<TuneGroup> groups);
}
