package de.synetra.propwash.network;

import de.synetra.propwash.platform.Services;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerChunkCache;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

/**
 * Anmeldung der Propwash-Payloads (C2S und S2C) und geprüftes Senden an Spieler.
 *
 * <p>Payloads müssen im Namespace {@code propwash} liegen und vor dem Abschluss von
 * PropwashCommon.init() angemeldet werden; danach wird jede Anmeldung abgelehnt.
 */
public final class PropwashNet {

    // Angemeldete Payloads in Anmeldereihenfolge.
    private static final List<C2S<?>> C2S_PAYLOADS = new ArrayList<>();
    private static final List<S2C<?>> S2C_PAYLOADS = new ArrayList<>();

    /**
     * One set covers both directions, so an id can be registered only once, as either C2S or S2C.
     */
    private static final Set<Identifier> IDS = new HashSet<>();
    /**
     * Set by either freeze method. From then on checkOpen rejects every registration, just as
     * after closeAfterCommonInit.
     */
    private static boolean frozen;

    // Wird nach PropwashCommon.init() gesetzt; danach sind keine Anmeldungen mehr erlaubt.
    private static volatile boolean commonInitClosed;

    private PropwashNet() {}

    public static <T extends CustomPacketPayload> void registerC2S(
            final CustomPacketPayload.Type<T> type,
            final StreamCodec<? super RegistryFriendlyByteBuf, T> codec,
            final ServerPayloadHandler<T> handler) {
        // checkOpen throws before add, so a rejected registration leaves both lists unchanged.
        checkOpen(type);
        C2S_PAYLOADS.add(new C2S<>(type, codec, handler));
    }

    public static <T extends CustomPacketPayload> void registerS2C(
            final CustomPacketPayload.Type<T> type,
            final StreamCodec<? super RegistryFriendlyByteBuf, T> codec) {
        checkOpen(type);
        S2C_PAYLOADS.add(new S2C<>(type, codec));
    }

    private static void checkOpen(final CustomPacketPayload.Type<?> type) {
        if (frozen || commonInitClosed) {
            throw new IllegalStateException(
                    "Payload " + type.id() + " nach PropwashCommon.init() registriert: Payloads (C2S"
                            + " und S2C) gehören in die Common-init() des Moduls, nur ClientNet.handle"
                            + " in die Client-init()");
        }
        // The namespace is checked before IDS.add, so a rejected id is not reserved. The duplicate
        // test comes last because adding to IDS is its side effect.
        if (!"propwash".equals(type.id().getNamespace())) {
            throw new IllegalArgumentException("Payload-Id muss im Namespace propwash liegen: " + type.id());
        }
        if (!IDS.add(type.id())) {
            throw new IllegalArgumentException("Payload doppelt registriert: " + type.id());
        }
    }

    /**
     * Sperrt das Anmelden dauerhaft; danach werfen {@link #registerS2C} und {@link #registerC2S}
     * eine {@link IllegalStateException}.
     */
    public static void closeAfterCommonInit() {
        commonInitClosed = true;
    }

    public static boolean isS2C(final CustomPacketPayload.Type<?> type) {
        for (S2C<?> s : S2C_PAYLOADS) {
            if (s.type().equals(type)) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return die Typen aller angemeldeten S2C-Payloads in Anmeldereihenfolge
     */
    public static List<CustomPacketPayload.Type<?>> s2cTypes() {
        // Returns a fresh list, so changes to it do not touch the registrations.
        List<CustomPacketPayload.Type<?>> types = new ArrayList<>(S2C_PAYLOADS.size());
        for (S2C<?> s : S2C_PAYLOADS) {
            types.add(s.type());
        }
        return types;
    }

    /** Ob an {@code player} Payloads vom Typ {@code type} gesendet werden können. */
    public static boolean canSend(final ServerPlayer player, final CustomPacketPayload.Type<?> type) {
        return Services.NETWORK.canSend(player, type);
    }

    /** Sendet nur, wenn der Empfänger den Typ annimmt; liefert, ob gesendet wurde. */
    public static boolean sendToPlayer(final ServerPlayer player, final CustomPacketPayload payload) {
        // canSend is checked per payload type. When it is false nothing is sent and the caller
        // gets false.
        if (!canSend(player, payload.type())) {
            return false;
        }
        Services.NETWORK.sendToPlayer(player, payload);
        return true;
    }

    /**
     * Sendet {@code payload} an alle Beobachter der Entität und an die Entität selbst, falls sie ein
     * Spieler ist; jeder Empfänger wird einzeln mit {@link #canSend} geprüft. Nur auf dem Server.
     */
    public static void sendToTrackingAndSelf(final Entity entity, final CustomPacketPayload payload) {
        if (entity.level().isClientSide()) {
            throw new IllegalStateException("sendToTrackingAndSelf nur auf dem Server");
        }

        // Nur Beobachter, die den Typ annehmen.
        CustomPacketPayload.Type<?> type = payload.type();
        if (entity.level().getChunkSource() instanceof ServerChunkCache cache) {
            // The packet is built once and shared. The filter runs canSend separately for each
            // tracking player.
            cache.sendToTrackingPlayersFiltered(entity, Services.NETWORK.clientboundPacket(payload), p -> canSend(p, type));
        }
        // Die Entität selbst erhält das Paket gesondert, wenn sie ein Spieler ist.
        if (entity instanceof ServerPlayer self) {
            // sendToPlayer checks canSend again for the entity itself. Its result is ignored here.
            sendToPlayer(self, payload);
        }
    }

    // Anmeldung abgeschlossen

    public static List<C2S<?>> freezeC2S() {
        // Either freeze method locks registration for both directions, not just its own list.
        frozen = true;
        // An unmodifiable view, not a copy. The view stays stable because registration is locked
        // from now on.
        return Collections.unmodifiableList(C2S_PAYLOADS);
    }

    public static List<S2C<?>> freezeS2C() {
        frozen = true;
        return Collections.unmodifiableList(S2C_PAYLOADS);
    }

    public record C2S<T extends CustomPacketPayload>(
            CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec,
            ServerPayloadHandler<T> handler) {}

    public record S2C<T extends CustomPacketPayload>(
            CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec) {}

    /** Serverseitiger Handler für eingehende Payloads. */
    @FunctionalInterface
    public interface ServerPayloadHandler<T extends CustomPacketPayload> {
        void handle(T payload, ServerPayloadContext context);
    }
}
