/*
 * NeoForge entry point for the mod: the constructor runs the common init, attaches mod-bus
 * listeners for registry flushing, network payloads, configuration tasks and the parts freeze,
 * then bridges game-bus events onto ServerBus. Registry content comes from the PropwashRegistries
 * lists, AddonItems, ExtensionTabs and the entity-data serializers, all written inside
 * RegisterEvent. Two join handshakes, join info and parts manifest, each run as a configuration
 * task. The task sends the local payload, and the client's reply either finishes that task or
 * disconnects the player.
 */
package de.synetra.propwash.neoforge;

import de.synetra.propwash.Constants;
import de.synetra.propwash.PropwashCommon;
import de.synetra.propwash.apiimpl.ExtensionTabs;
import de.synetra.propwash.core.event.ServerBus;
import de.synetra.propwash.join.JoinCheck;
import de.synetra.propwash.join.JoinClientState;
import de.synetra.propwash.mixin.join.ServerConfigurationPacketListenerImplAccessor;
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

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.function.Consumer;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.network.protocol.configuration.ServerConfigurationPacketListener;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ConfigurationTask;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.configuration.ICustomConfigurationTask;
import net.neoforged.neoforge.network.event.RegisterConfigurationTasksEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import net.neoforged.neoforge.registries.NeoForgeRegistries;
import net.neoforged.neoforge.registries.RegisterEvent;

/**
 * NeoForge-Einstieg: Registry-Flush über {@link net.neoforged.neoforge.registries.RegisterEvent},
 * dazu Payload-Registrierung, Config-Tasks und Serverbus.
 */
@Mod("propwash")
public final class PropwashNeoForge {

  public PropwashNeoForge(IEventBus modBus, ModContainer container) {
    // Common init runs before any listener is attached, so it is done before any of the events
    // below can fire.
    PropwashCommon.init();

    modBus.addListener(RegisterEvent.class, PropwashNeoForge::onRegister);
    modBus.addListener(RegisterPayloadHandlersEvent.class, PropwashNeoForge::onRegisterPayloads);
    modBus.addListener(RegisterConfigurationTasksEvent.class, PropwashNeoForge::onConfigurationTasks);
    // enqueueWork defers the freeze to the main thread after the parallel common-setup phase,
    // which comes after the register events.
    modBus.addListener(FMLCommonSetupEvent.class, e -> e.enqueueWork(PartsModule::freeze));

    registerServerEvents();

    Constants.LOG.info("Propwash FPV geladen (NeoForge)");
  }

  /**
   * RegisterEvent fires once per registry; each event.register call below only runs its lambda
   * when the event is for the given key, so one handler covers every target registry.
   */
  private static void onRegister(RegisterEvent event) {
    // Deklarierte Registries in fester Reihenfolge.
    for (RegList<?> list : PropwashRegistries.inFlushOrder()) {
      // The generic helper captures the list's wildcard as R, so the registry key and
      // helper::register agree on the entry type.
      flush(event, list);
    }

    // AddonItems in die ITEM-Registry.
    event.register(Registries.ITEM, helper ->
        AddonItems.INSTANCE.flush(helper::register, false));

    // Creative-Tabs.
    event.register(Registries.CREATIVE_MODE_TAB, helper ->
        ExtensionTabs.INSTANCE.flush(helper::register, false));

    // Entity-Data-Serializer.
    event.register(NeoForgeRegistries.Keys.ENTITY_DATA_SERIALIZERS, helper -> {
      // Each entry supplies its own id, and the serializer is registered under it in the NeoForge
      // entity-data-serializer registry.
      for (var entry : PropwashRegistries.flushEntityDataSerializers()) {
        helper.register(entry.id(), entry.serializer());
      }
    });
  }

  private static <R> void flush(RegisterEvent event, RegList<R> list) {
    event.register(list.registryKey(), helper -> list.flush(helper::register));
  }

  private static void onRegisterPayloads(RegisterPayloadHandlersEvent event) {
    // Registrar-Version = lokale Protokollversion.
    PayloadRegistrar reg = event.registrar(
        Integer.toString(ProtocolVersionPayload.localProtocol()));

    // Each play-to-server entry is wired through registerC2S and each play-to-client entry through
    // registerS2C, all under the protocol-versioned registrar.
    for (var c2s : PropwashNet.freezeC2S()) {
      registerC2S(reg, c2s);
    }
    for (var s2c : PropwashNet.freezeS2C()) {
      registerS2C(reg, s2c);
    }

    // The first handler runs on the server when the client answers. A null reason means the client
    // was accepted, and finishing INFO_TASK lets configuration go on. Any non-null reason
    // disconnects the player with that text. The second handler runs on the client and answers
    // with whatever JoinClientState builds from the server's payload.
    reg.configurationBidirectional(
        JoinInfoPayload.TYPE,
        JoinInfoPayload.CODEC,
        (payload, ctx) -> {
          Component reason = JoinCheck.onClientInfo(ctx.listener(), payload.info());
          if (reason == null) {
            ctx.finishCurrentTask(JoinCheck.INFO_TASK);
          } else {
            ctx.disconnect(reason);
          }
        },
        (payload, ctx) -> ctx.reply(JoinClientState.onServerInfo(payload)));

    // Same pattern as the join-info exchange, but the accepted case finishes the parts handshake
    // task type instead.
    reg.configurationBidirectional(
        PartsManifestPayload.TYPE,
        PartsManifestPayload.CODEC,
        (payload, ctx) -> {
          Component reason = JoinCheck.onClientParts(ctx.listener(), payload);
          if (reason == null) {
            ctx.finishCurrentTask(PartsHandshake.TASK_TYPE);
          } else {
            ctx.disconnect(reason);
          }
        },
        (payload, ctx) -> ctx.reply(JoinClientState.onServerParts(payload)));
  }

  /**
   * A task is only added when the client has the matching channel, so a client without it is never
   * sent that payload. With neither channel present the method returns and the queue is left as it
   * was.
   */
  private static void onConfigurationTasks(RegisterConfigurationTasksEvent event) {
    ServerConfigurationPacketListener listener = event.getListener();
    List<ConfigurationTask> tasks = new ArrayList<>();
    if (listener.hasChannel(JoinInfoPayload.TYPE)) {
      tasks.add(new JoinInfoTask());
    }
    if (listener.hasChannel(PartsManifestPayload.TYPE)) {
      tasks.add(new PartsCheckTask());
    }
    if (tasks.isEmpty()) {
      return;
    }
    // Propwash-Tasks vor die bereits eingereihten Tasks stellen.
    if (listener instanceof ServerConfigurationPacketListenerImplAccessor access) {
      // The existing tasks are copied out before clearing so they are not lost. For example, queue
      // [A, B] with tasks [JoinInfoTask, PartsCheckTask] becomes [JoinInfoTask, PartsCheckTask, A,
      // B].
      Queue<ConfigurationTask> queue = access.propwash$configurationTasks();
      List<ConfigurationTask> others = new ArrayList<>(queue);
      queue.clear();
      queue.addAll(tasks);
      queue.addAll(others);
    } else {
      // Ohne Accessor: regulär hinten anhängen.
      tasks.forEach(event::register);
    }
  }

  private static <T extends CustomPacketPayload> void registerC2S(
      PayloadRegistrar reg, PropwashNet.C2S<T> c2s) {
    reg.playToServer(c2s.type(), c2s.codec(), (payload, ctx) -> {
      // Packets whose sender is not a ServerPlayer are dropped without calling the handler.
      if (ctx.player() instanceof ServerPlayer player) {
        c2s.handler().handle(payload, new ServerPayloadContext(player));
      }
    });
  }

  private static <T extends CustomPacketPayload> void registerS2C(
      PayloadRegistrar reg, PropwashNet.S2C<T> s2c) {
    // Only type and codec are registered here; no handler is attached on this side.
    reg.playToClient(s2c.type(), s2c.codec());
  }

  /** Config-Task für den Join-Info-Austausch. */
  private record JoinInfoTask() implements ICustomConfigurationTask {
    @Override
    public void run(Consumer<CustomPacketPayload> sender) {
      // The task stays open after sending. It ends when the server-side handler for the client's
      // reply calls finishCurrentTask with the type returned by type().
      sender.accept(JoinCheck.localPayload());
    }

    @Override
    public ConfigurationTask.Type type() {
      return JoinCheck.INFO_TASK;
    }
  }

  private record PartsCheckTask() implements ICustomConfigurationTask {
    @Override
    public void run(Consumer<CustomPacketPayload> sender) {
      // The local parts manifest is sent, and the task is finished once the client's manifest
      // passes JoinCheck.onClientParts.
      sender.accept(PartsManifestPayload.local());
    }

    @Override
    public ConfigurationTask.Type type() {
      return PartsHandshake.TASK_TYPE;
    }
  }

  /** Serverbus-Dispatch auf den NeoForge-Eventbus. */
  private static void registerServerEvents() {
    IEventBus bus = NeoForge.EVENT_BUS;

    // Only the post-tick phase is forwarded, as TICK_END with the running server.
    bus.addListener(ServerTickEvent.Post.class,
        e -> ServerBus.TICK_END.fire(l -> l.accept(e.getServer())));

    bus.addListener(PlayerEvent.PlayerLoggedInEvent.class, e -> {
      // Both login and logout are forwarded only for server-side players.
      if (e.getEntity() instanceof ServerPlayer player) {
        ServerBus.PLAYER_JOIN.fire(l -> l.accept(player));
      }
    });
    bus.addListener(PlayerEvent.PlayerLoggedOutEvent.class, e -> {
      if (e.getEntity() instanceof ServerPlayer player) {
        ServerBus.PLAYER_LEAVE.fire(l -> l.accept(player));
      }
    });

    bus.addListener(ServerStartedEvent.class,
        e -> ServerBus.STARTED.fire(l -> l.accept(e.getServer())));
    bus.addListener(ServerStoppedEvent.class,
        e -> ServerBus.STOPPED.fire(l -> l.accept(e.getServer())));

    // The dispatcher, build context and command selection are passed straight to each listener's
    // register method.
    bus.addListener(RegisterCommandsEvent.class,
        e -> ServerBus.REGISTER_COMMANDS.fire(
            l -> l.register(e.getDispatcher(), e.getBuildContext(), e.getCommandSelection())));

    // Nur ServerLevel-Entladungen weiterreichen.
    bus.addListener(LevelEvent.Unload.class, e -> {
      // Unload also fires for client levels, and those are filtered out here.
      if (e.getLevel() instanceof ServerLevel level) {
        ServerBus.LEVEL_UNLOAD.fire(l -> l.accept(level));
      }
    });

    // Loot-table injections listen on the same game bus.
    NeoForgeLootInjections.register(bus);
  }
}
