package de.synetra.propwash.network.client;

import de.synetra.propwash.network.PropwashNet;
import de.synetra.propwash.platform.client.ClientServices;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * Client-seitiges Gegenstück des Paket-Registers ({@link PropwashNet}).
 *
 * <p>Jedes Modul registriert seine Server→Client-Handler in seiner Client-{@code init()} über
 * {@link #handle}. {@link #freeze} wirft, wenn ein angemeldeter S2C-Typ ohne Client-Handler bleibt
 * oder ein Handler zu keinem angemeldeten S2C-Typ gehört.
 */
public final class ClientNet {
    private ClientNet() {
    }

    /** Empfängerkontext eines Client-Handlers. */
    public record ClientPayloadContext(Minecraft minecraft, LocalPlayer player) {
    }

    /** Handler für genau einen Payload-Typ. */
    @FunctionalInterface
    public interface ClientPayloadHandler<T extends CustomPacketPayload> {
        void handle(T payload, ClientPayloadContext context);
    }

    /** Ein registrierter Client-Handler. */
    public record Handler<T extends CustomPacketPayload>(CustomPacketPayload.Type<T> type,
                                                         ClientPayloadHandler<T> handler) {
    }

    /**
     * HANDLERS keeps the registration order. HANDLED holds the same types as a set, for the
     * duplicate check and for the lookups in freeze. Only handle writes to either, and only before
     * freeze.
     */
    private static final List<Handler<?>> HANDLERS = new ArrayList<>();
    private static final Set<CustomPacketPayload.Type<?>> HANDLED = new HashSet<>();
    private static boolean frozen;

    /** Registriert einen Handler — nur vor {@link #freeze} zulässig, also in der Client-{@code init()}. */
    public static <T extends CustomPacketPayload> void handle(CustomPacketPayload.Type<T> type,
                                                              ClientPayloadHandler<T> handler) {
        if (frozen) {
            throw new IllegalStateException("Client-Handler für " + type.id()
                    + " zu spät registriert (nur in der Client-init())");
        }
        // Set.add returns false when the type is already there, so a second handler is rejected
        // before it is appended. The list never holds two entries for one type.
        if (!HANDLED.add(type)) {
            throw new IllegalArgumentException("Client-Handler doppelt registriert: " + type.id());
        }
        HANDLERS.add(new Handler<>(type, handler));
    }

    /**
     * Darf der Client {@code type} zum Server senden? Voraussetzung: eine aktive Verbindung UND
     * die Plattformschicht erlaubt den Typ.
     */
    public static boolean canSend(CustomPacketPayload.Type<?> type) {
        // The connection is checked first, so the platform layer is only asked while a connection
        // exists.
        return Minecraft.getInstance().getConnection() != null && ClientServices.PLATFORM.canSendToServer(type);
    }

    /** Sendet, falls möglich — sonst stumm. {@code true} bei tatsächlichem Senden. */
    public static boolean sendToServer(CustomPacketPayload payload) {
        // A false return instead of an exception lets callers send without checking first.
        if (!canSend(payload.type())) {
            return false;
        }
        ClientServices.PLATFORM.sendToServer(payload);
        return true;
    }

    /**
     * Friert das Register ein. Danach gilt: jeder Handler gehört zu einem angemeldeten S2C-Typ,
     * jeder angemeldete S2C-Typ hat einen Handler — sonst wird geworfen.
     *
     * @return die eingefrorenen Handler
     */
    public static List<Handler<?>> freeze() {
        // frozen is set before the checks, so handle is refused afterwards even if freeze throws.
        frozen = true;
        for (Handler<?> h : HANDLERS) {
            if (!PropwashNet.isS2C(h.type())) {
                throw new IllegalStateException(
                        "Client-Handler für nicht angemeldeten S2C-Payload " + h.type().id()
                                + " (PropwashNet.registerS2C in der Common-init() fehlt)");
            }
        }
        // All missing ids are collected first, so one exception names every S2C type that has no
        // handler.
        List<String> missing = new ArrayList<>();
        for (CustomPacketPayload.Type<?> type : PropwashNet.s2cTypes()) {
            if (!HANDLED.contains(type)) {
                missing.add(type.id().toString());
            }
        }
        if (!missing.isEmpty()) {
            throw new IllegalStateException("Server→Client-Payloads ohne Client-Handler: " + missing
                    + " — ClientNet.handle(TYPE, ...) in der Client-init() des Moduls fehlt"
                    + " (immer registrieren, nicht nur im Selbsttest oder abhängig von einer Config)");
        }
        // This is a read-only view over HANDLERS. Since handle refuses once frozen, the view no
        // longer changes.
        return Collections.unmodifiableList(HANDLERS);
    }
}
