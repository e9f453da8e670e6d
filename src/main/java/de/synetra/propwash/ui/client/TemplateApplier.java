package de.synetra.propwash.ui.client;

import de.synetra.propwash.drone.QuadcopterEntity;
import de.synetra.propwash.drone.client.PilotSession;
import de.synetra.propwash.ui.TuneEdits;
import de.synetra.propwash.ui.client.theme.ThemedToast;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

/**
 * Übernimmt die Grundtuning-Vorlage automatisch auf eine Drohne, sobald
 * sie zum ersten Mal gesteuert wird — sofern die Option aktiv ist, die
 * Vorlage nicht leer ist und die Drohne noch kein eigenes Tuning hat
 * ({@link TuneEdits#hasOwnTuning}).
 *
 * <p>Jede Drohne wird pro Sitzung nur einmal geprüft ({@link #HANDLED}).
 */
public final class TemplateApplier {

    /** Drohnen, über die schon entschieden wurde */
    private static final Set<UUID> HANDLED = new HashSet<>();

    private TemplateApplier() {}

    public static void tick(Minecraft minecraft) {
        PilotSession session = PilotSession.INSTANCE;
        QuadcopterEntity drone = session.isActive() ? session.drone() : null;
        // add() returns false for a UUID already seen. The UUID is added before the checks below,
        // so a drone rejected by them is not checked again until reset().
        if (drone == null || !HANDLED.add(drone.getUUID())) {
            return;
        }
        UiConfig config = UiConfig.get();
        Map<String, Float> stored = drone.tune().values();
        // A drone with its own tuning is never overwritten. An empty template or a disabled option
        // also leaves it alone.
        if (!config.applyTemplateToNewDrones || config.defaultTune.isEmpty()
                || TuneEdits.hasOwnTuning(stored)) {
            return;
        }
        // The toast appears only when the drone accepted the tuning and a player exists.
        if (TuneModel.applyNow(TuneEdits.templateFor(config.defaultTune, stored))
                && minecraft.player != null) {
            ThemedToast.show(minecraft.gui.toastManager(), TemplateApplier.class,
                    Component.translatable("propwash.ui.template.applied"),
                    null, 0xFF5BC85B, 3000L);
        }
    }

    /** Verbindung getrennt — Merk-Satz leeren. */
    public static void reset() {
        // Without this, drones seen in a previous connection would never get the template.
        HANDLED.clear();
    }
}
