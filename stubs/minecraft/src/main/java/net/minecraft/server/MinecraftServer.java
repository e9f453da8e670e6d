// Stand-in for the game (Minecraft), written from the mod's calls: plain behaviour, no rendering.
package net.minecraft.server;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;
import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.RegistryDataLoader;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.permissions.LevelBasedPermissionSet;
import net.minecraft.server.players.NameAndId;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;

/**
 * The game server: its levels, players, commands and game rules, ticked by whoever drives it.
 * Work handed to execute/submit runs on the next tick (or at once on the server thread).
 */
public abstract class MinecraftServer implements CommandSource, Executor, AutoCloseable {
    /**
     * A server built around a world folder and driven by calls to tickServer. The constructor
     * bootstraps blocks and items and loads the data-driven registries from the class path's data.
     * The caller then adds levels and players, and each tick first drains the queued tasks, then
     * ticks every level and then the player list. Tasks handed in from other threads wait in the
     * queue until that drain, and close runs stopServer.
     */
    private final Path worldDirectory;
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final RegistryAccess.Frozen registryAccess;
    private final GameRules gameRules = new GameRules();
    private final DimensionDataStorage dataStorage = new DimensionDataStorage();
    private final Queue<Runnable> pendingTasks = new ConcurrentLinkedQueue<>();
    private final Commands commands;
    private PlayerList playerList;
    private Thread serverThread;
    private int tickCount;
    private NameAndId singleplayerProfile;

    protected MinecraftServer(Path worldDirectory) {
        this.worldDirectory = worldDirectory;
        this.serverThread = Thread.currentThread();
        Bootstrap.bootStrap();
        List<Registry<?>> dataDriven = createDataDrivenRegistries();
        this.registryAccess = RegistryAccess.withBuiltIns(dataDriven);
        RegistryDataLoader.load(RegistryDataLoader.classpathData(), registryAccess, dataDriven);
        this.playerList = new PlayerList(this, 20);
        this.commands = new Commands(isDedicatedServer() ? Commands.CommandSelection.DEDICATED : Commands.CommandSelection.INTEGRATED,
                Commands.createValidationContext(registryAccess));
    }

    /** The registries that data packs fill (the constructor loads them from the class path's data). */
    private static List<Registry<?>> createDataDrivenRegistries() {
        List<Registry<?>> registries = new ArrayList<>();
        registries.add(new MappedRegistry<>(Registries.DAMAGE_TYPE));
        registries.add(new MappedRegistry<>(Registries.BIOME));
        registries.add(new MappedRegistry<>(Registries.LOOT_TABLE));
        registries.add(new MappedRegistry<>(Registries.ITEM_MODIFIER));
        registries.add(new MappedRegistry<>(Registries.RECIPE));
        registries.add(new MappedRegistry<>(Registries.STRUCTURE));
        registries.add(new MappedRegistry<>(Registries.STRUCTURE_SET));
        registries.add(new MappedRegistry<>(Registries.VILLAGER_TRADE));
        return registries;
    }

    public abstract boolean isDedicatedServer();

    // --- levels -----------------------------------------------------------------------------------

    /** Adds a level to the server (the stand-in's way to set up worlds). */
    public void addLevel(ServerLevel level) {
        levels.put(level.dimension(), level);
    }

    public ServerLevel getLevel(ResourceKey<Level> dimension) {
        return levels.get(dimension);
    }

    public ServerLevel overworld() {
        ServerLevel overworld = levels.get(Level.OVERWORLD);
        // When no level is keyed as the overworld, this stub falls back to the first level added,
        // or null if there is none. The game returns only the overworld entry, which is null if
        // absent.
        return overworld != null ? overworld : levels.values().stream().findFirst().orElse(null);
    }

    public Iterable<ServerLevel> getAllLevels() {
        return List.copyOf(levels.values());
    }

    public RegistryAccess.Frozen registryAccess() {
        return registryAccess;
    }

    public GameRules getGameRules() {
        return gameRules;
    }

    public DimensionDataStorage getDataStorage() {
        return dataStorage;
    }

    public Path getWorldPath(LevelResource resource) {
        return worldDirectory.resolve(resource.getId()).normalize();
    }

    // --- players and commands ---------------------------------------------------------------------

    public PlayerList getPlayerList() {
        return playerList;
    }

    public int getPlayerCount() {
        return playerList.getPlayerCount();
    }

    public int getMaxPlayers() {
        return playerList.getMaxPlayers();
    }

    public Commands getCommands() {
        return commands;
    }

    public CommandSourceStack createCommandSourceStack() {
        ServerLevel level = overworld();
        // The command source sits at the origin here, whereas the game places the server's command
        // source at the overworld spawn point.
        return new CommandSourceStack(this, Vec3.ZERO, Vec2.ZERO, level, LevelBasedPermissionSet.OWNER, "Server",
                Component.literal("Server"), this, null);
    }

    public boolean isSingleplayerOwner(NameAndId player) {
        return singleplayerProfile != null && singleplayerProfile.id().equals(player.id());
    }

    public void setSingleplayerProfile(NameAndId profile) {
        this.singleplayerProfile = profile;
    }

    public int getSpawnProtectionRadius() {
        // This stub always reports 0, while the game's server reports 16 unless a dedicated
        // server's settings change it.
        return 0;
    }

    /** Whether the block is in the protected area around spawn for this player. */
    public boolean isUnderSpawnProtection(ServerLevel level, BlockPos pos, Player player) {
        return false;
    }

    // --- console output ---------------------------------------------------------------------------

    @Override
    public void sendSystemMessage(Component message) {
        // This stub prints to standard output with a "[Server]" prefix, where the game writes the
        // message to its log.
        System.out.println("[Server] " + message.getString());
    }

    @Override
    public boolean acceptsSuccess() {
        return true;
    }

    @Override
    public boolean acceptsFailure() {
        return true;
    }

    @Override
    public boolean shouldInformAdmins() {
        return true;
    }

    // --- ticking and tasks ------------------------------------------------------------------------

    /** One server tick: runs pending tasks, then ticks every level and the player list. */
    public void tickServer(BooleanSupplier haveTime) {
        serverThread = Thread.currentThread();
        tickCount++;
        runAllTasks();
        for (ServerLevel level : getAllLevels()) {
            level.tick(haveTime);
        }
        playerList.tick();
    }

    public void runAllTasks() {
        Runnable task;
        while ((task = pendingTasks.poll()) != null) {
            task.run();
        }
    }

    public int getTickCount() {
        return tickCount;
    }

    public boolean isSameThread() {
        return Thread.currentThread() == serverThread;
    }

    @Override
    public void execute(Runnable task) {
        if (isSameThread()) {
            task.run();
        } else {
            pendingTasks.add(task);
        }
    }

    public void tell(Runnable task) {
        pendingTasks.add(task);
    }

    public CompletableFuture<Void> submit(Runnable task) {
        // This overload and the Supplier one below always queue the task, even when called on the
        // server thread, so the future completes only at the next runAllTasks. The game runs such
        // work at once when it is already on its own thread.
        CompletableFuture<Void> future = new CompletableFuture<>();
        tell(() -> {
            try {
                task.run();
                future.complete(null);
            } catch (RuntimeException e) {
                future.completeExceptionally(e);
            }
        });
        return future;
    }

    public <V> CompletableFuture<V> submit(Supplier<V> task) {
        CompletableFuture<V> future = new CompletableFuture<>();
        tell(() -> {
            try {
                future.complete(task.get());
            } catch (RuntimeException e) {
                future.completeExceptionally(e);
            }
        });
        return future;
    }

    public void stopServer() {
        // Only the players and the data storage are dealt with here; the game also saves and
        // closes each level, which this stub leaves as it is.
        playerList.removeAll();
        dataStorage.saveAndJoin();
    }

    @Override
    public void close() {
        stopServer();
    }
}
