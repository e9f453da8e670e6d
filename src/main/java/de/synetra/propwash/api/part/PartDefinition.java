package de.synetra.propwash.api.part;

import net.minecraft.resources.Identifier;

/**
 * Ein Flugteil: Kategorie plus ihr typisiertes Definitionsprodukt.
 *
 * <p>Jede Kategorie hat einen eigenen Record (Frame, Stack, Motor …); die Basisdaten liegen
 * einheitlich im eingebetteten {@link PartBasics}. Die Schnittstelle ist versiegelt, die
 * Kategorien sind damit abschließend festgelegt.
 */
public sealed interface PartDefinition
        permits FrameDefinition, StackDefinition, MotorDefinition,
        PropDefinition, BatteryDefinition, VideoDefinition, AccessoryDefinition {

    /** Bezeichner. */
    Identifier id();

    /** Kategorie des Teils. */
    PartKind kind();

    /** Gemeinsame Basisdaten (Masse, Stapelgröße, Sortierung …). */
    PartBasics basics();

    /** Komfortzugriff auf {@link PartBasics#massGrams()}. */
    default double massGrams() {
        // Delegates to basics, whose constructor guarantees a finite mass above 0 and at most
        // 20000 g.
        return basics().massGrams();
    }
}
