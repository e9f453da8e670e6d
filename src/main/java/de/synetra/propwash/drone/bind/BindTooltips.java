package de.synetra.propwash.drone.bind;

import java.util.Optional;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

/**
 * Die Tooltip-Zeile zur Empfänger-Bindung eines Stacks.
 */
public final class BindTooltips {

    /** Präfix der Übersetzungsschlüssel der Bindungs-Meldungen. */
    public static final String PREFIX = "propwash.drone.bind.tooltip.";

    /**
     * Der Spieler, dem die Tooltips ihre Bindung zurechnen. Der Client setzt ihn; ohne Betrachter
     * liefert der Hook {@code null}.
     */
    public static volatile Supplier<@Nullable Viewer> VIEWER = () -> null;

    /**
     * Holds only static members and is never instantiated.
     */
    private BindTooltips() {
    }

    /** Welches Verhältnis {@code stack}s Empfänger zum {@link #VIEWER}-Spieler hat. */
    public static Optional<BindAccess> access(ItemStack stack) {
        var bind = BindComponents.of(stack);
        if (bind == null) {
            return Optional.empty();
        }
        // volatile on VIEWER lets tooltip threads see the supplier installed later by the client.
        var viewer = VIEWER.get();
        if (viewer == null) {
            // With no viewer, a bound receiver shows OTHER and never PILOT.
            return Optional.of(bind.cleared() ? BindAccess.CLEARED : BindAccess.OTHER);
        }
        return Optional.of(BindAccess.of(bind, viewer.player()));
    }

    /** Der Tooltip-Eintrag der Bindung; leer ohne Komponente. */
    public static Optional<Component> line(ItemStack stack) {
        // Empty when the stack is empty or carries no bind component.
        return access(stack).map(BindTooltips::line);
    }

    /** Der Tooltip-Eintrag eines Verhältnisses. */
    public static Component line(BindAccess access) {
        // This switch expression has no default, so every BindAccess constant needs a case here or
        // compilation fails.
        var color = switch (access) {
            case PILOT -> ChatFormatting.AQUA;
            case OTHER -> ChatFormatting.GOLD;
            case CLEARED, UNBOUND -> ChatFormatting.GRAY;
        };
        // Key is PREFIX plus the lowercase name, for example "propwash.drone.bind.tooltip.pilot".
        return Component.translatable(PREFIX + access.key()).withStyle(color);
    }

    /** Der Spieler, aus dessen Sicht die Tooltips die Bindung beschreiben. */
    public record Viewer(UUID player) {
    }
}
