/*
 * Runs the mod's Fabric or NeoForge entry points in one process that holds both an integrated
 * server and its client, then lets one player join and drives both sides by hand. The constructor
 * reads the mod's metadata from the class path and registers the mod with the chosen loader. It
 * then fires that loader's registration and setup events, creates the server with one overworld
 * level and fires the server start events. join replays the configuration and play handshakes by
 * handing each side's sent packets straight to the other side's listener, and tick keeps doing
 * that through two per-side counters before ticking server and client. Calls must go start, join,
 * then tick, command and stop, because tick skips the packet exchange until player is set, while
 * command and stop use player directly.
 */
package de.synetra.propwash.example;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.brigadier.CommandDispatcher;

import de.synetra.propwash.neoforge.PropwashNeoForge;
import de.synetra.propwash.neoforge.client.PropwashNeoForgeClient;
import de.synetra.propwash.platform.IPlatformHelper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystemAlreadyExistsException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.rendering.v1.ModelLayerRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.entity.event.v1.ServerPlayerEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.fabricmc.fabric.impl.networking.LocalNetworking;
import net.fabricmc.loader.api.Version;
import net.fabricmc.loader.impl.FabricLoaderImpl;
import net.fabricmc.loader.impl.SimpleModContainer;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.EntityRenderers;
import net.minecraft.client.renderer.state.level.LevelRenderState;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.commands.Commands;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.PacketListener;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.ServerboundClientInformationPacket;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerConfigurationPacketListenerImpl;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.client.event.AddClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterColorHandlersEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.client.event.RegisterPictureInPictureRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterRangeSelectItemModelPropertyEvent;
import net.neoforged.neoforge.client.event.RegisterRenderPipelinesEvent;
import net.neoforged.neoforge.client.event.RegisterSpecialModelRendererEvent;
import net.neoforged.neoforge.client.event.SubmitCustomGeometryEvent;
import net.neoforged.neoforge.client.network.event.RegisterClientPayloadHandlersEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.event.RegisterConfigurationTasksEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import net.neoforged.neoforge.registries.NeoForgeRegistries;
import net.neoforged.neoforge.registries.RegisterEvent;
import net.neoforged.neoforgespi.language.SimpleModInfo;

/**
 * Plays the loader's part for the mod, Fabric or (argument {@code neoforge}) NeoForge: starts the
 * mod's entry points, a server with one level and a client in the same process whose player
 * joins it, fires the loader events, then runs lines from standard input that begin with
 * {@code /} as that player's commands.
 */
public final class ExampleHost {
    /**
     * Fixed at construction; every later step uses it to choose between the NeoForge event buses
     * and the Fabric API callbacks.
     */
    private final boolean neoforge;
    /**
     * Set only by startNeoForge, so it stays null under Fabric; join reads it only when neoforge
     * is true.
     */
    private IEventBus modBus;
    public final IntegratedServer server;
    public final ServerLevel level;
    /**
     * Obtained as the field is initialised, before the constructor body, so startFabric and
     * startNeoForge can already fill its options, HUD and renderers.
     */
    public final Minecraft client = Minecraft.getInstance();
    /**
     * Null until join succeeds; tick checks it before exchanging packets.
     */
    public ServerPlayer player;
    /** How many packets each side of the joined player's connection has sent that the other side has handled. */
    private int handledByServer;
    /**
     * Each counter is an index into the sending side's sentPackets list, so tick hands over only
     * the packets past it: with five packets sent by the server and handledByClient at 3, packets
     * 3 and 4 go to the client and the counter becomes 5.
     */
    private int handledByClient;

    /**
     * The loader boot runs first, so the mod's registrations and listeners exist before the server
     * and its level are created and the start events fire.
     */
    private ExampleHost(boolean neoforge, Path gameDir) throws Exception {
        this.neoforge = neoforge;
        if (neoforge) {
            startNeoForge(gameDir);
        } else {
            startFabric(gameDir);
        }
        // The world folder lives inside the game directory that start created for this run.
        server = new IntegratedServer(gameDir.resolve("world"), client);
        level = new ServerLevel(server, Level.OVERWORLD);
        server.addLevel(level);
        // Links the client to the server in the same process, as in singleplayer.
        client.setSingleplayerServer(server);
        // Starting and then started are fired only after the level has been added, so listeners of
        // either event see a server that already has its overworld.
        if (neoforge) {
            NeoForge.EVENT_BUS.post(new ServerStartingEvent(server));
            NeoForge.EVENT_BUS.post(new ServerStartedEvent(server));
        } else {
            ServerLifecycleEvents.SERVER_STARTING.invoker().onServerStarting(server);
            ServerLifecycleEvents.SERVER_STARTED.invoker().onServerStarted(server);
        }
    }

    public static void main(String[] args) throws Throwable {
        // Either spelling of the argument selects NeoForge; any other arguments leave Fabric.
        String loader = List.of(args).contains("--neoforge") || List.of(args).contains("neoforge") ? "neoforge" : "fabric";
        // A class loader that does not show the loader's service lists: run again inside one that does.
        if (ExampleHost.class.getClassLoader().getResource("META-INF/services/" + IPlatformHelper.class.getName()) == null) {
            // Calls this same main reflectively inside a ModClassLoader for the chosen loader,
            // then returns, so the host is built only once and only inside that loader.
            ModClassLoader.run(loader, ExampleHost.class, "main", (Object) args);
            return;
        }
        // The temp game directory, the loader boot and the server start all happen here, before
        // any player exists.
        ExampleHost host = start(loader.equals("neoforge"));
        // The client joins its own server under its user's name.
        if (!host.join(host.client.getUser().getName())) {
            // When the server turned the client away, nothing is ticked or stopped and main simply
            // ends.
            return;
        }
        // A first tick exchanges the packets the join queued before any input is read.
        host.tick();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        // Reads until end of input; each line is preceded by a tick, so packets caused by the
        // previous command are delivered first, and lines without a leading slash only advance
        // time.
        for (String line; (line = in.readLine()) != null; ) {
            host.tick();
            if (line.startsWith("/")) {
                host.command(line);
            }
        }
        // A last tick delivers what the final command sent before the player leaves and the server
        // stops.
        host.tick();
        host.stop();
    }

    /** Boots the mod on the chosen loader and starts the server. */
    public static ExampleHost start(boolean neoforge) throws Exception {
        // A fresh temporary directory per start, so worlds and saved options never carry over
        // between runs.
        Path gameDir = Files.createTempDirectory("propwash-example");
        // Published as a system property before the loader boots, alongside the paths given to the
        // loader itself.
        System.setProperty("minecraft.gameDir", gameDir.toString());
        return new ExampleHost(neoforge, gameDir);
    }

    // ---- Fabric ----

    private void startFabric(Path gameDir) throws Exception {
        JsonObject json;
        // resource also opens the jar's file system when the metadata sits inside a jar.
        try (var reader = new InputStreamReader(resource("fabric.mod.json").toURL().openStream(), StandardCharsets.UTF_8)) {
            json = JsonParser.parseReader(reader).getAsJsonObject();
        }
        // Only the keys of "depends" are used; each becomes a DEPENDS dependency, and the version
        // ranges given as values are not read.
        List<SimpleModContainer.Dependency> depends = new ArrayList<>();
        for (String id : json.getAsJsonObject("depends").keySet()) {
            depends.add(new SimpleModContainer.Dependency(SimpleModContainer.Dependency.Kind.DEPENDS, id));
        }
        FabricLoaderImpl loader = FabricLoaderImpl.INSTANCE;
        loader.setGameDir(gameDir);
        // The mod container carries the id, name, version and description from the metadata; its
        // single root path is the folder or jar that holds fabric.mod.json.
        loader.addMod(new SimpleModContainer(new SimpleModContainer.Metadata(json.get("id").getAsString(),
                json.get("name").getAsString(), Version.parse(json.get("version").getAsString()),
                json.get("description").getAsString(), List.of(), Map.of(), depends), List.of(root("fabric.mod.json"))));
        // Each entrypoint group (such as "main" or "client") lists class names; each class is
        // loaded and instantiated through its no-argument constructor and added under that group's
        // key, in the order listed.
        for (Map.Entry<String, JsonElement> entry : json.getAsJsonObject("entrypoints").entrySet()) {
            for (JsonElement name : entry.getValue().getAsJsonArray()) {
                loader.addEntrypoint(entry.getKey(), Class.forName(name.getAsString()).getDeclaredConstructor().newInstance());
            }
        }
        // Fabric API hooks the command callback into every new command tree.
        Commands.addRegistration((dispatcher, context, selection) ->
                CommandRegistrationCallback.EVENT.invoker().register(dispatcher, context, selection));
        // All main initializers run before any client initializer.
        loader.getEntrypoints("main", ModInitializer.class).forEach(ModInitializer::onInitialize);
        loader.getEntrypoints("client", ClientModInitializer.class).forEach(ClientModInitializer::onInitializeClient);
        // Fabric API adds the registered key mappings to the options, which then load their saved keys,
        client.options.addKeyMappings(KeyMappingHelper.registered().toArray(KeyMapping[]::new));
        client.options.load();
        // and draws its HUD elements in the game's HUD.
        client.gui.hud.addLayer(Identifier.fromNamespaceAndPath("fabric", "hud"), HudElementRegistry::extractAll);
        // It fires its level render event before the gizmos of each frame.
        client.gameRenderer.addCustomGeometry((collector, poseStack, state) ->
                LevelRenderEvents.BEFORE_GIZMOS.invoker().beforeGizmos(new LevelContext(collector, poseStack, state)));
        // The first resource reload bakes the model layers Fabric API collected and creates the registered renderers.
        Map<ModelLayerLocation, LayerDefinition> models = new HashMap<>();
        // Each provider's layer definition is created now, so the reload below receives finished
        // definitions.
        ModelLayerRegistry.providers().forEach((location, provider) -> models.put(location, provider.createLayerDefinition()));
        client.reloadEntityRenderers(models);
        // Fired last, once renderers, options, HUD and level rendering are in place.
        ClientLifecycleEvents.CLIENT_STARTED.invoker().onClientStarted(client);
    }

    /** What Fabric API's level render event hands its listeners. */
    private record LevelContext(SubmitNodeCollector submitNodeCollector, PoseStack poseStack, LevelRenderState levelState)
            implements LevelRenderContext {
    }

    // ---- NeoForge ----

    private void startNeoForge(Path gameDir) throws Exception {
        // Path.of on a jar URI works only because resource has just opened the jar's file system.
        String toml = Files.readString(Path.of(resource("META-INF/neoforge.mods.toml")));
        FMLPaths.setGameDir(gameDir);
        // Missing keys in the TOML give empty strings here instead of failing.
        ModContainer container = new ModContainer(SimpleModInfo.of(tomlValue(toml, "modId"), tomlValue(toml, "displayName"),
                tomlValue(toml, "version"), root("META-INF/neoforge.mods.toml")));
        ModList.get().add(container);
        // The container's bus receives every registration and setup event below and, later in
        // join, the configuration task event.
        modBus = container.getEventBus();
        // Each new command tree posts RegisterCommandsEvent on the game bus, so command listeners
        // are reached whenever the server builds its commands.
        Commands.addRegistration((dispatcher, context, selection) ->
                NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(dispatcher, selection, context)));
        // Building the mod's common and client classes with the bus lets them subscribe before any
        // event is posted.
        new PropwashNeoForge(modBus, container);
        new PropwashNeoForgeClient(modBus, container);
        // One RegisterEvent per built-in registry, followed by NeoForge's own entity data
        // serializers registry.
        for (Registry<?> registry : BuiltInRegistries.REGISTRY) {
            modBus.post(new RegisterEvent(registry.key(), registry));
        }
        modBus.post(new RegisterEvent(NeoForgeRegistries.Keys.ENTITY_DATA_SERIALIZERS, NeoForgeRegistries.ENTITY_DATA_SERIALIZERS));
        // These four events are kept in variables because what listeners put into them is read
        // after posting.
        RegisterKeyMappingsEvent keys = new RegisterKeyMappingsEvent();
        RegisterGuiLayersEvent layers = new RegisterGuiLayersEvent();
        EntityRenderersEvent.RegisterRenderers renderers = new EntityRenderersEvent.RegisterRenderers();
        EntityRenderersEvent.RegisterLayerDefinitions definitions = new EntityRenderersEvent.RegisterLayerDefinitions();
        // The events are posted one by one in list order.
        for (Event event : List.of(new RegisterPayloadHandlersEvent(), new RegisterClientPayloadHandlersEvent(),
                keys, renderers, definitions, new RegisterMenuScreensEvent(), layers,
                new RegisterRenderPipelinesEvent(), new RegisterSpecialModelRendererEvent(),
                new RegisterRangeSelectItemModelPropertyEvent(), new RegisterPictureInPictureRenderersEvent(),
                new RegisterColorHandlersEvent.BlockTintSources(), new AddClientReloadListenersEvent())) {
            modBus.post(event);
        }
        // The first resource reload bakes the registered model layers and creates the registered renderers.
        renderers.getEntityRenderers().forEach((type, provider) -> EntityRenderers.register(type, (EntityRendererProvider) provider));
        Map<ModelLayerLocation, LayerDefinition> models = new HashMap<>();
        definitions.getDefinitions().forEach((location, definition) -> models.put(location, definition.get()));
        client.reloadEntityRenderers(models);
        // Key mappings are added before options.load, so saved bindings also apply to the mod's
        // keys.
        client.options.addKeyMappings(keys.getMappings().toArray(KeyMapping[]::new));
        client.options.load();
        // HUD layers are added in the order the registration event reports, which keeps their
        // drawing order.
        for (Identifier id : layers.order()) {
            client.gui.hud.addLayer(id, layers.getLayer(id)::render);
        }
        client.gameRenderer.addCustomGeometry((collector, poseStack, state) ->
                NeoForge.EVENT_BUS.post(new SubmitCustomGeometryEvent(collector, poseStack, state)));
        // Common setup runs before client setup, and each event's queued work runs right after its
        // own post.
        modBus.post(new FMLCommonSetupEvent()).runEnqueuedWork();
        modBus.post(new FMLClientSetupEvent()).runEnqueuedWork();
    }

    private static String tomlValue(String toml, String key) {
        // Multiline mode makes ^ match at each line start, so only a line beginning with the key,
        // then "=", then a double-quoted value matches: with key version, the line version = "1.2"
        // gives 1.2; with no such line the result is the empty string. The key is inserted into
        // the pattern as it is.
        Matcher matcher = Pattern.compile("(?m)^" + key + "\\s*=\\s*\"([^\"]*)\"").matcher(toml);
        return matcher.find() ? matcher.group(1) : "";
    }

    // ---- joining, ticks, commands ----

    /**
     * One player joins: the configuration phase with the tasks the mod adds, then the play
     * phase. False (and the reason printed) when the server turned the client away.
     */
    public boolean join(String name) {
        // A name-based UUID of "OfflinePlayer:" plus the name, so the same name always gives the
        // same player id.
        GameProfile profile = new GameProfile(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), name);
        ServerConfigurationPacketListenerImpl configuration = new ServerConfigurationPacketListenerImpl(server, profile);
        // The client reports its settings as the configuration phase starts.
        new ServerboundClientInformationPacket(client.options.buildPlayerInformation()).handle(configuration);
        if (neoforge) {
            // The client names the channels it has for both phases when configuration begins.
            Set<Identifier> channels = channels(NetworkRegistry.CLIENTBOUND_CONFIGURATION);
            // The channels the client claims are those of both phases that have a client handler.
            channels.addAll(channels(NetworkRegistry.CLIENTBOUND_PLAY));
            configuration.setClientChannels(channels);
            // The configuration begins before the mod's tasks are collected and added.
            NetworkRegistry.beginConfiguration(configuration);
            // Listeners on the mod bus add their configuration tasks to the event, and each is
            // then queued on the listener.
            modBus.post(new RegisterConfigurationTasksEvent(configuration)).getTasks().forEach(configuration::addTask);
            configure(configuration, NetworkRegistry::deliverToClient);
        } else {
            LocalNetworking.beginConfiguration(server, configuration);
            configure(configuration, LocalNetworking::deliverToClient);
        }
        // Checked only once configuration has finished, so a disconnect by any task stops the join
        // here.
        if (configuration.isDisconnected()) {
            System.out.println("Disconnected: " + configuration.disconnection().reason().getString());
            return false;
        }
        // The server player takes the client settings recorded during configuration.
        player = new ServerPlayer(server, level, profile, configuration.clientInformation());
        level.addFreshEntity(player);
        // The player is made an operator before its command source is used for the command tree
        // below.
        server.getPlayerList().op(player.nameAndId());
        server.getPlayerList().placeNewPlayer(player);
        ClientPacketListener connection = new ClientPacketListener(client, profile, null, null);
        client.setConnection(connection);
        // The server sends the player's command tree at join.
        connection.setCommands(new CommandDispatcher<>(server.getCommands().usableCommands(player.createCommandSourceStack())));
        // The client level shares the server's registry access instead of receiving registries
        // over a connection.
        client.level = new ClientLevel(connection, Level.OVERWORLD, server.registryAccess());
        client.player = new LocalPlayer(client, client.level, connection);
        client.level.addFreshEntity(client.player);
        // As at login, the client gets a game mode in the player's mode.
        client.gameMode = new MultiPlayerGameMode(client, connection);
        client.gameMode.setLocalMode(player.gameMode());
        // The counters restart at zero for this connection, so the next tick hands over everything
        // its packet lists hold from the start.
        handledByServer = 0;
        handledByClient = 0;
        if (neoforge) {
            // For the play phase only the play channels with a client handler are announced.
            player.connection.setClientChannels(channels(NetworkRegistry.CLIENTBOUND_PLAY));
            // The server-side play join comes before the login events, and the server's event
            // comes before the client's.
            NetworkRegistry.joinPlay(player);
            NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
            NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingIn(client.player, connection));
        } else {
            LocalNetworking.joinPlay(player);
            ServerPlayerEvents.JOIN.invoker().onJoin(player);
            // The sender given to join listeners routes payloads to the server's play handling and
            // disconnects through the same local networking.
            ClientPlayConnectionEvents.JOIN.invoker().onPlayReady(connection, new PacketSender() {
                @Override
                public void sendPacket(CustomPacketPayload payload) {
                    LocalNetworking.sendToServerPlay(payload);
                }

                @Override
                public void disconnect(Component reason) {
                    LocalNetworking.disconnect(reason);
                }
            }, client);
        }
        return true;
    }

    /** The payload types the client has a handler for. */
    private static Set<Identifier> channels(NetworkRegistry.Direction<?> direction) {
        // Copied first so removing ids never touches the registry's own set; ids without a client
        // handler are dropped.
        Set<Identifier> ids = new HashSet<>(direction.ids());
        ids.removeIf(id -> !direction.hasHandler(id));
        return ids;
    }

    /** Runs the configuration tasks, handing what they send to the client until none is left. */
    private static void configure(ServerConfigurationPacketListenerImpl configuration, Consumer<Packet<?>> toClient) {
        // Starting the configuration queues the first packets for the client.
        configuration.startConfiguration();
        // The size is read anew on every pass, so packets added while earlier ones are delivered
        // are delivered too: with two packets queued, if delivering the first adds a third, the
        // loop runs three times and ends once the index catches up.
        for (int sent = 0; sent < configuration.sentPackets().size(); sent++) {
            toClient.accept(configuration.sentPackets().get(sent));
        }
    }

    /** Each side handles what the other sent it (the joined player's connection), then ticks: the server, then the client. */
    public void tick() {
        // The server first handles what the client sent since the last tick.
        if (player != null) {
            handledByServer = handle(client.getConnection().sentPackets(), handledByServer, player.connection);
        }
        server.tickServer(() -> true);
        if (neoforge) {
            // The post-tick event fires after the server's tick, as END_SERVER_TICK does under
            // Fabric.
            NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(() -> true, server));
        } else {
            ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(server);
        }
        if (player != null) {
            // Packets the server sent during this tick reach the client in the same tick, before
            // the client ticks.
            handledByClient = handle(player.connection.sentPackets(), handledByClient, client.getConnection());
        }
        client.tick();
        if (neoforge) {
            NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
        } else {
            ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(client);
        }
    }

    /** Hands the packets from index {@code from} on to the listener; the index after the last. */
    @SuppressWarnings("unchecked")
    private static <T extends PacketListener> int handle(List<Packet<?>> sent, int from, T listener) {
        // Each packet in the list is taken to be addressed to the listener's type; the returned
        // index becomes the caller's new counter.
        for (; from < sent.size(); from++) {
            ((Packet<T>) sent.get(from)).handle(listener);
        }
        return from;
    }

    /** The player leaves and the server stops. */
    public void stop() {
        // The logout events fire while the player is still in the player list and the server still
        // runs; the stopped event fires only after stopServer returns.
        if (neoforge) {
            NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
            NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut(client.player, client.getConnection()));
        } else {
            ServerPlayerEvents.LEAVE.invoker().onLeave(player);
            ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(client.getConnection(), client);
        }
        server.getPlayerList().remove(player);
        server.stopServer();
        if (neoforge) {
            NeoForge.EVENT_BUS.post(new ServerStoppedEvent(server));
        } else {
            ServerLifecycleEvents.SERVER_STOPPED.invoker().onServerStopped(server);
        }
    }

    /** Runs a command line as the joined player; its feedback goes to the player's chat (printed). */
    public void command(String line) {
        // The line keeps its leading slash; the prefixed variant accepts it that way.
        server.getCommands().performPrefixedCommand(player.createCommandSourceStack(), line);
    }

    private static URI resource(String name) throws Exception {
        URI uri = ExampleHost.class.getClassLoader().getResource(name).toURI();
        // A jar URI needs an open zip file system before Path.of can resolve it; the file system
        // is left open for later look-ups.
        if ("jar".equals(uri.getScheme())) {
            try {
                FileSystems.newFileSystem(uri, Map.of());
            } catch (FileSystemAlreadyExistsException ignored) {
                // opened by an earlier look-up
            }
        }
        return uri;
    }

    /** The folder (or jar) root the mod's file {@code name} sits in. */
    private static Path root(String name) throws Exception {
        Path path = Path.of(resource(name));
        // Climbs one parent per segment of the resource name: for "META-INF/neoforge.mods.toml"
        // (two segments) from .../classes/META-INF/neoforge.mods.toml this gives .../classes, and
        // inside a jar it gives the jar's root.
        for (int i = name.split("/").length; i > 0; i--) {
            path = path.getParent();
        }
        return path;
    }
}
