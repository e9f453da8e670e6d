/*
 * Fabric mod entry point: it runs the common setup, moves queued registrations into the vanilla
 * built-in registries, registers network payloads with a configuration-phase handshake, and
 * forwards Fabric server events to the platform-neutral ServerBus. onInitialize fixes the order:
 * entity data serializers, then the RegLists, addon items and creative tabs, then payloads, server
 * events and the chest loot hook. For each connecting client, the handshake picks configuration
 * tasks based on which payload types that client can receive. Each task sends the server's local
 * payload and stays open until the receiver for the client's reply either completes it or
 * disconnects the client.
 */
package de.synetra.propwash.fabric;

import de.synetra.propwash.Constants;
import de.synetra.propwash.PropwashCommon;
import de.synetra.propwash.apiimpl.ExtensionTabs;
import de.synetra.propwash.core.event.ServerBus;
import de.synetra.propwash.join.JoinCheck;
import de.synetra.propwash.network.JoinInfoPayload;
import de.synetra.propwash.network.PartsManifestPayload;
import de.synetra.propwash.network.PropwashNet;
import de.synetra.propwash.network.ProtocolVersionPayload;
import de.synetra.propwash.network.ServerPayloadContext;
import de.synetra.propwash.parts.AddonItems;
import de.synetra.propwash.parts.PartsHandshake;
import de.synetra.propwash.parts.PartsModule;
import de.synetra.propwash.registry.PropwashRegistries;
import de.synetra.propwash.registry.RegList;

import java.util.function.Consumer;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.entity.event.v1.ServerPlayerEvents;
import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLevelEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerConfigurationConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerConfigurationNetworking;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.fabricmc.fabric.api.object.builder.v1.entity.FabricEntityDataRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.network.ConfigurationTask;
import net.minecraft.server.network.ServerConfigurationPacketListenerImpl;

/**
 * Fabric-Einstieg: bootet die Common-Registrierung, flusht die {@link RegList}s in
 * die BuiltInRegistries, registriert die Payloads und verdrahtet die
 * plattformunabhaengigen Server-Events auf unseren Bus.
 */
public final class PropwashFabric implements ModInitializer {

    /**
     * Phase key that lets the join checks run in BEFORE_CONFIGURE ahead of Fabric's default phase,
     * through the addPhaseOrdering call below.
     */
    private static final Identifier JOIN_CHECK_PHASE = Constants.id("join_check");

    @Override
    public void onInitialize() {
        // Common initialisation runs before every flush and registration that follows.
        PropwashCommon.init();
        // Entity-Data-Keys zuerst, dann die Register
        flushRegistries();
        // Zusatzteile + eigene Creative-Tabs
        AddonItems.INSTANCE.flush(
                (id, item) -> Registry.register(BuiltInRegistries.ITEM, id, item),
                true);
        ExtensionTabs.INSTANCE.flush(
                (id, tab) -> Registry.register(BuiltInRegistries.CREATIVE_MODE_TAB, id, tab),
                true);
        // Payload types and receivers are registered only after all registry flushes have
        // finished.
        registerPayloads();
        registerServerEvents();
        // This only adds a MODIFY listener, so the extra loot pools are added when loot tables
        // load rather than during initialisation.
        FabricChestLoot.register();
        Constants.LOG.info("Propwash FPV geladen (Fabric)");
    }

    /**
     * Serializers go through FabricEntityDataRegistry because they have no registry key of their
     * own; each RegList then follows in the order returned by inFlushOrder.
     */
    private static void flushRegistries() {
        // Entity-Data-Keys ohne Register-Typ - vor den Registers
        for (PropwashRegistries.SerializerEntry entry : PropwashRegistries.flushEntityDataSerializers()) {
            FabricEntityDataRegistry.register(entry.id(), entry.serializer());
        }
        for (RegList<?> registry : PropwashRegistries.inFlushOrder()) {
            flush(registry);
        }
    }

    /**
     * Finds the target registry by the identifier of the list's registry key in the root registry;
     * the unchecked cast assumes that key really names a Registry of R.
     */
    @SuppressWarnings("unchecked")
    private static <R> void flush(RegList<R> list) {
        Registry<R> registry = (Registry<R>) BuiltInRegistries.REGISTRY
                .getValue(list.registryKey().identifier());
        // A key that is not in the root registry stops start-up with an exception naming it,
        // instead of silently dropping the list's entries.
        if (registry == null) {
            throw new IllegalStateException("Unbekanntes Register " + list.registryKey());
        }
        // Every id/value pair queued in the list is registered into the registry found above.
        list.flush((id, value) -> Registry.register(registry, id, value));
    }

    /** Registriert alle Payloads und ihre Receiver. */
    private static void registerPayloads() {
        // Play-phase payloads: client-to-server entries get a codec and a receiver,
        // server-to-client entries only a codec.
        for (PropwashNet.C2S<?> entry : PropwashNet.freezeC2S()) {
            registerC2S(entry);
        }
        for (PropwashNet.S2C<?> entry : PropwashNet.freezeS2C()) {
            registerS2C(entry);
        }
        // Configuration-phase payloads are registered apart from the play-phase ones because they
        // belong to a different protocol phase.
        registerProtocolCheck();
    }

    /**
     * Protokoll-Check in der Configuration-Phase: erst Payloads registrieren,
     * dann verbindende Spieler mit einer Configuration-Task pruefen.
     */
    private static void registerProtocolCheck() {
        // Each handshake payload is registered in both directions, because the server sends its
        // local payload and the client answers with the same type.
        PayloadTypeRegistry.clientboundConfiguration().register(ProtocolVersionPayload.TYPE, ProtocolVersionPayload.CODEC);
        PayloadTypeRegistry.serverboundConfiguration().register(ProtocolVersionPayload.TYPE, ProtocolVersionPayload.CODEC);
        PayloadTypeRegistry.clientboundConfiguration().register(JoinInfoPayload.TYPE, JoinInfoPayload.CODEC);
        PayloadTypeRegistry.serverboundConfiguration().register(JoinInfoPayload.TYPE, JoinInfoPayload.CODEC);
        PayloadTypeRegistry.clientboundConfiguration().register(PartsManifestPayload.TYPE, PartsManifestPayload.CODEC);
        PayloadTypeRegistry.serverboundConfiguration().register(PartsManifestPayload.TYPE, PartsManifestPayload.CODEC);
        // Compatible versions complete ProtocolCheckTask, so configuration can continue; otherwise
        // both sides' mod version and protocol are logged and the client is disconnected with the
        // mismatch message.
        ServerConfigurationNetworking.registerGlobalReceiver(ProtocolVersionPayload.TYPE, (payload, context) -> {
            ProtocolVersionPayload local = ProtocolVersionPayload.local();
            if (local.compatibleWith(payload)) {
                context.packetListener().completeTask(ProtocolCheckTask.TYPE);
            } else {
                Constants.LOG.info("Propwash-Protokoll passt nicht: Server {} ({}), Client {} ({})",
                        local.modVersion(), local.protocol(), payload.modVersion(), payload.protocol());
                context.packetListener().disconnect(ProtocolVersionPayload.mismatchMessage(local, payload));
            }
        });
        // Join-Info - schliesst die Info-Task ab
        ServerConfigurationNetworking.registerGlobalReceiver(JoinInfoPayload.TYPE, (payload, context) -> {
            // A null result means the client's info is accepted; any other value is used as the
            // disconnect reason.
            var reason = JoinCheck.onClientInfo(context.packetListener(), payload.info());
            if (reason == null) {
                context.packetListener().completeTask(JoinCheck.INFO_TASK);
            } else {
                context.packetListener().disconnect(reason);
            }
        });
        // Teile-Manifest - schliesst den Parts-Join-Check ab
        ServerConfigurationNetworking.registerGlobalReceiver(PartsManifestPayload.TYPE, (payload, context) -> {
            // Completes the same PartsHandshake.TASK_TYPE that PartsCheckTask reports, which ends
            // that task; a non-null reason disconnects instead.
            var reason = JoinCheck.onClientParts(context.packetListener(), payload);
            if (reason == null) {
                context.packetListener().completeTask(PartsHandshake.TASK_TYPE);
            } else {
                context.packetListener().disconnect(reason);
            }
        });
        // Eigene Phase in BEFORE_CONFIGURE, vor der Default-Phase
        ServerConfigurationConnectionEvents.BEFORE_CONFIGURE.addPhaseOrdering(JOIN_CHECK_PHASE, Event.DEFAULT_PHASE);
        // Example: a client that can receive JoinInfoPayload gets JoinInfoTask and the parts
        // check. One that only knows ProtocolVersionPayload gets ProtocolCheckTask and the parts
        // check. One that advertises other payloads but neither of these is disconnected at once,
        // and one with an empty sendable set is left to CONFIGURE.
        ServerConfigurationConnectionEvents.BEFORE_CONFIGURE.register(JOIN_CHECK_PHASE, (listener, server) -> {
            if (ServerConfigurationNetworking.canSend(listener, JoinInfoPayload.TYPE)) {
                // Client kennt die Join-Info: Info-Check und Teile-Check
                listener.addTask(new JoinInfoTask());
                addPartsCheck(listener);
            } else if (ServerConfigurationNetworking.canSend(listener, ProtocolVersionPayload.TYPE)) {
                // aelterer Client: nur Protokoll- und Teile-Check
                listener.addTask(new ProtocolCheckTask());
                addPartsCheck(listener);
            } else if (!ServerConfigurationNetworking.getSendable(listener).isEmpty()) {
                // Client mit Payloads, aber ohne Propwash-Payload
                listener.disconnect(JoinCheck.missingPropwash());
            }
            // sonst: Entscheidung faellt in CONFIGURE
        });
        // Clients ohne Propwash-Payload werden in CONFIGURE abgewiesen.
        ServerConfigurationConnectionEvents.CONFIGURE.register((listener, server) -> {
            // Clients skipped above because their sendable set was empty reach this check; lacking
            // both handshake payloads, they are disconnected here.
            if (!ServerConfigurationNetworking.canSend(listener, JoinInfoPayload.TYPE)
                    && !ServerConfigurationNetworking.canSend(listener, ProtocolVersionPayload.TYPE)) {
                listener.disconnect(JoinCheck.missingPropwash());
            }
        });
    }

    /**
     * Haengt den Teile-Check an oder trennt Clients, die das Teile-Manifest
     * nicht empfangen koennen.
     */
    private static void addPartsCheck(ServerConfigurationPacketListenerImpl listener) {
        // The parts manifest is required on top of the info or protocol check, so a client that
        // knows those payloads but not this one gets the same missing-Propwash reason.
        if (ServerConfigurationNetworking.canSend(listener, PartsManifestPayload.TYPE)) {
            listener.addTask(new PartsCheckTask());
        } else {
            listener.disconnect(JoinCheck.missingPropwash());
        }
    }

    /** Tauscht nur die Protokollversion aus. */
    private record ProtocolCheckTask() implements ConfigurationTask {
        /**
         * The task type is built from the payload type's id string; the protocol receiver
         * completes exactly this TYPE.
         */
        static final Type TYPE = new Type(ProtocolVersionPayload.TYPE.id().toString());

        @Override
        public void start(Consumer<Packet<?>> sender) {
            // Sends the server's local version; the task stays pending until the
            // ProtocolVersionPayload receiver completes it or disconnects the client.
            sender.accept(ServerConfigurationNetworking.createClientboundPacket(ProtocolVersionPayload.local()));
        }

        @Override
        public Type type() {
            return TYPE;
        }
    }

    /** Sendet die lokale Join-Info. */
    private record JoinInfoTask() implements ConfigurationTask {
        @Override
        public void start(Consumer<Packet<?>> sender) {
            // Sends the server's local join info; the task stays pending until the JoinInfoPayload
            // receiver reacts to the client's answer.
            sender.accept(ServerConfigurationNetworking.createClientboundPacket(JoinCheck.localPayload()));
        }

        @Override
        public Type type() {
            // This is the same key the JoinInfoPayload receiver passes to completeTask, which ties
            // this task to that reply.
            return JoinCheck.INFO_TASK;
        }
    }

    /** Sendet das lokale Teile-Manifest. */
    private record PartsCheckTask() implements ConfigurationTask {
        @Override
        public void start(Consumer<Packet<?>> sender) {
            // Sends the server's local parts manifest; the PartsManifestPayload receiver completes
            // the task or disconnects the client.
            sender.accept(ServerConfigurationNetworking.createClientboundPacket(PartsManifestPayload.local()));
        }

        @Override
        public Type type() {
            return PartsHandshake.TASK_TYPE;
        }
    }

    /**
     * The shared type parameter T keeps the entry's type, codec and handler consistent. The
     * receiver wraps the sending player in a ServerPayloadContext before calling the handler.
     */
    private static <T extends CustomPacketPayload> void registerC2S(
            PropwashNet.C2S<T> entry) {
        PayloadTypeRegistry.serverboundPlay().register(entry.type(), entry.codec());
        ServerPlayNetworking.registerGlobalReceiver(entry.type(), (payload, context) ->
                entry.handler().handle(payload, new ServerPayloadContext(context.player())));
    }

    private static <T extends CustomPacketPayload> void registerS2C(
            PropwashNet.S2C<T> entry) {
        // Only the codec is registered, because the server sends these payloads and never receives
        // them.
        PayloadTypeRegistry.clientboundPlay().register(entry.type(), entry.codec());
    }

    /** Leitet die Fabric-Server-Events auf den ServerBus weiter. */
    private static void registerServerEvents() {
        // --- server ---
        ServerTickEvents.END_SERVER_TICK.register(server ->
                ServerBus.TICK_END.fire(l -> l.accept(server)));
        // --- player ---
        ServerPlayerEvents.JOIN.register(player ->
                ServerBus.PLAYER_JOIN.fire(l -> l.accept(player)));
        ServerPlayerEvents.LEAVE.register(player ->
                ServerBus.PLAYER_LEAVE.fire(l -> l.accept(player)));
        // serverStarting: Parts-Module einfrieren
        ServerLifecycleEvents.SERVER_STARTING.register(server -> PartsModule.freeze());
        // Fabric fires SERVER_STARTING before SERVER_STARTED, so STARTED listeners on the
        // ServerBus always run after PartsModule.freeze.
        ServerLifecycleEvents.SERVER_STARTED.register(server ->
                ServerBus.STARTED.fire(l -> l.accept(server)));
        ServerLifecycleEvents.SERVER_STOPPED.register(server ->
                ServerBus.STOPPED.fire(l -> l.accept(server)));
        // --- command ---
        CommandRegistrationCallback.EVENT.register((dispatcher, context, environment) ->
                ServerBus.REGISTER_COMMANDS.fire(l -> l.register(
                        dispatcher, context, environment)));
        // --- level ---
        ServerLevelEvents.UNLOAD.register((server, level) ->
                ServerBus.LEVEL_UNLOAD.fire(l -> l.accept(level)));
    }
}
