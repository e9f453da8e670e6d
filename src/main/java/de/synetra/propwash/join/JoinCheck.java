package de.synetra.propwash.join;

import de.synetra.propwash.Constants;
import de.synetra.propwash.network.JoinInfoPayload;
import de.synetra.propwash.network.PartsManifestPayload;
import de.synetra.propwash.parts.PartsHandshake;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.network.chat.Component;
import net.minecraft.server.network.ConfigurationTask;
import net.minecraft.server.network.ServerConfigurationPacketListenerImpl;

import org.jspecify.annotations.Nullable;

/**
 * Die serverseitige Hälfte des Beitrittschecks: Versionsinfo und Teile-Manifest des Clients prüfen,
 * ablehnen oder Abweichungen loggen.
 */
public final class JoinCheck {
    /** Konfigurationsaufgabe für den Austausch der Versionsinfo. */
    public static final ConfigurationTask.Type INFO_TASK =
            new ConfigurationTask.Type(JoinInfoPayload.TYPE.id().toString());

    /** Versionsinfo je Konfigurations-Listener, bis das Teile-Manifest eintrifft. */
    private static final Map<Object, JoinInfo> CLIENTS = Collections.synchronizedMap(new WeakHashMap<>());

    private JoinCheck() {}

    public static JoinInfoPayload localPayload() {
        return new JoinInfoPayload(LocalJoinInfo.get());
    }

    /**
     * Eine eingegangene Versionsinfo merken und das Protokoll prüfen.
     *
     * @return Trennhinweis, wenn das Protokoll nicht passt, sonst {@code null}
     */
    public static @Nullable Component onClientInfo(Object listener, JoinInfo client) {
        // The info is stored before the protocol check and stays until the manifest arrives or the
        // listener is no longer referenced.
        CLIENTS.put(listener, client);
        JoinInfo server = LocalJoinInfo.get();
        if (server.protocol() == client.protocol()) {
            return null;
        }
        // Without manifests the report rests on the version info alone.
        JoinReport report = JoinReport.compute(server, client, null, null);
        logRejected(listener, report);
        return JoinText.disconnect(report);
    }

    /**
     * Ein eingegangenes Teile-Manifest prüfen. Ohne vorherige Versionsinfo entscheidet allein der
     * Manifestvergleich, sonst der vollständige {@link JoinReport}.
     *
     * @return Trennhinweis, wenn die Add-ons nicht passen, sonst {@code null}
     */
    public static @Nullable Component onClientParts(Object listener, PartsManifestPayload clientManifest) {
        final PartsManifestPayload serverManifest = PartsManifestPayload.local();
        final PartsHandshake.Diff diff = PartsHandshake.compare(serverManifest, clientManifest);
        // remove consumes the stored info, so a second manifest from the same listener is judged
        // by the manifest comparison alone.
        final JoinInfo client = CLIENTS.remove(listener);
        if (client == null) {
            // Keine Versionsinfo erhalten: nur der Manifestvergleich zählt
            if (diff.matches()) {
                return null;
            }
            PartsHandshake.logMismatch(diff);
            return PartsHandshake.message(diff);
        }
        final JoinInfo server = LocalJoinInfo.get();
        JoinReport report = JoinReport.compute(
                server, client,
                parts(serverManifest), parts(clientManifest)
        );
        // Abweichende eingebaute Teile als eigene Propwash-Zeile melden
        if (!diff.matches()) {
            // A built-in line is added only when the report does not already block. A different
            // built-in set is still reported on an otherwise matching join.
            if (!report.blocking() && diff.builtinsDiffer()) {
                report =
                        report.withPropwash(
                                new JoinReport.PropwashLine(
                                        server.propwashVersion(), server.protocol(),
                                        client.propwashVersion(), client.protocol(),
                                        JoinReport.PropwashLine.Kind.BUILTINS
                                )
                        );
            }
        }
        if (report.blocking()) {
            logRejected(listener, report);
            return JoinText.disconnect(report);
        }
        // Abweichungen zulassen, aber protokollieren
        if (report.hasDifferences()) {
            // The note appears only when the report counts client-only parts that are inactive for
            // this session.
            String inactive = report.inactiveParts() > 0
                    ? " (" + report.inactiveParts() + " Teile nur beim Client, dort für diese Sitzung inaktiv)" : "";
            Constants.LOG.info("Propwash: {} hat andere Add-ons als der Server, Propwash lässt den Beitritt zu{}:\n{}",
                    player(listener), inactive, JoinText.details(report, null).strip());
        }
        return null;
    }

    /** Der Trennhinweis für einen Client ohne Propwash. */
    public static Component missingPropwash() {
        JoinInfo server = LocalJoinInfo.get();
        return JoinText.missingPropwash(server.propwashVersion(), server.protocol(), server.addons());
    }

    public static List<PartRef> parts(PartsManifestPayload manifest) {
        List<PartRef> out = new ArrayList<>(manifest.entries().size());
        for (PartsManifestPayload.Entry entry : manifest.entries()) {
            // Resource IDs become strings, which PartRef and the namespace logic work on.
            out.add(new PartRef(entry.kind(), entry.id().toString(), entry.hash()));
        }
        return out;
    }

    private static void logRejected(Object listener, JoinReport report) {
        Constants.LOG.info(
                "Propwash: Beitritt von {} abgelehnt, Add-ons passen nicht zum Server "
                + "(Übersicht wie beim Spieler):\n{}", player(listener), JoinText.details(report, null).strip()
        );
    }

    /** Spielername aus dem Konfigurations-Listener, für Diagnosetexte. */
    public static String player(Object listener) {
        // Any other listener type yields "?", so diagnostic texts never fail on a missing name.
        return listener instanceof ServerConfigurationPacketListenerImpl config ? config.getOwner().name() : "?";
    }
}
