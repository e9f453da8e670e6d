/*
 * Decides on disconnect whether to swap the disconnect screen for a summary of add-on differences,
 * returning null to keep the default screen. It checks the session state for the given listener,
 * reads the stored report and logs its details. It builds a mismatch screen only when the reason
 * text marks the disconnect as Propwash's own or the differences are actionable.
 */
package de.synetra.propwash.join.client;

import de.synetra.propwash.Constants;
import de.synetra.propwash.join.JoinClientState;
import de.synetra.propwash.join.JoinReport;
import de.synetra.propwash.join.JoinText;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.DisconnectionDetails;

import org.jspecify.annotations.Nullable;

/**
 * Ersetzt beim Trennen den Trennbildschirm durch eine Uebersicht der Add-on-Unterschiede zum Server,
 * sofern es solche gibt.
 *
 * <p>Ob die Trennung von Propwash selbst kam, wird ueber den Text des Trennungsgrundes erkannt.
 */
public final class JoinCheckClient {
    private JoinCheckClient() {}

    public static @Nullable Screen disconnectScreen(Object configListener, DisconnectionDetails details, Screen parent) {
        // Null falls back to the default screen when JoinClientState does not treat this listener
        // as current.
        if (!JoinClientState.current(configListener)) {
            return null;
        }

        try {
            JoinReport report = JoinClientState.report();
            if (report == null || !report.hasDifferences()) {
                return null;
            }

            boolean ours = JoinText.ours(details.reason());
            Constants.LOG.info(
                    "Propwash: Verbindung getrennt, Add-on-Unterschiede zum Server:\n{}",
                    JoinText.details(report, details.reason()).strip()
            );

            // A foreign disconnect with only permitted differences keeps the loader's message.
            if (!ours && !report.actionable()) {
                Constants.LOG.info("Propwash: Trennung kam nicht von Propwash, die Unterschiede sind erlaubt – Meldung des Loaders bleibt");
                return null;
            }

            return new JoinMismatchScreen(parent, report, details.reason(), ours);
        } catch (RuntimeException e) {
            // A runtime error here must not block disconnecting, so it is logged and the default
            // screen is kept.
            Constants.LOG.error("Propwash: Übersicht der Add-on-Unterschiede nicht erstellt", e);
            return null;
        }
    }
}
