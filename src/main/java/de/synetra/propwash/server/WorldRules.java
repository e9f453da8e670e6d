/*
 * Registers the mod's world rules as game rules from the spec list, keeps each connected player's
 * copy in step, and applies the edits and presets that players send. init wires up rule
 * registration, the packet handlers and the server events. The end-of-tick hook rebuilds the entry
 * list and sends it to a player only when it differs from the last payload stored for that player
 * in SENT. Edit and preset packets first pass a permission check (host, or /gamerule command
 * rights), then set values through setSerialized, tell all players in chat and resync. Reads go
 * through values, get and current, which fall back to spec defaults when there is no server, no
 * bound rule or no valid value; rule lookups return nothing until init has run.
 */
package de.synetra.propwash.server;

import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.serialization.Codec;

import de.synetra.propwash.Constants;
import de.synetra.propwash.apiimpl.ImportRateLimit;
import de.synetra.propwash.build.PartCompatibility;
import de.synetra.propwash.build.VideoSystem;
import de.synetra.propwash.core.event.ServerBus;
import de.synetra.propwash.network.PropwashNet;
import de.synetra.propwash.network.ServerPayloadContext;
import de.synetra.propwash.registry.PropwashRegistries;
import de.synetra.propwash.registry.RegHolder;
import de.synetra.propwash.registry.RegList;
import de.synetra.propwash.server.rules.PhysicsRules;
import de.synetra.propwash.server.rules.RuleAccess;
import de.synetra.propwash.server.rules.RuleEffects;
import de.synetra.propwash.server.rules.RulePreset;
import de.synetra.propwash.server.rules.RuleSpec;
import de.synetra.propwash.server.rules.RuleValues;
import de.synetra.propwash.server.rules.WorldRuleSpecs;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.flag.FeatureFlagSet;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.gamerules.GameRule;
import net.minecraft.world.level.gamerules.GameRuleCategory;
import net.minecraft.world.level.gamerules.GameRuleType;
import net.minecraft.world.level.gamerules.GameRuleTypeVisitor;
import net.minecraft.world.level.gamerules.GameRules;

import org.jspecify.annotations.Nullable;

/** Die Propwash-Welt-Regeln als Gamerules, samt Sync an die Spieler und Bearbeitung per Paket. */
public final class WorldRules {

    /**
     * Shared category for every rule that create builds; isPropwash also uses it to recognise
     * rules belonging to the mod.
     */
    public static final GameRuleCategory CATEGORY = new GameRuleCategory(Constants.id("propwash"));

    /**
     * LinkedHashMap keeps the order in which WorldRuleSpecs.all() yields the specs, so values
     * builds its map in that order.
     */
    private static final Map<RuleSpec, RegHolder<? extends GameRule<?>>> RULES = new LinkedHashMap<>();

    /**
     * Last payload sent successfully, per player UUID; send skips a payload equal to this one, and
     * removing an entry forces the next sync to resend.
     */
    private static final Map<UUID, WorldRulesS2C> SENT = new HashMap<>();

    /** Drosselt die Absage-Meldungen pro Spieler. */
    private static final int DENIALS_PER_WINDOW = 2;
    /**
     * With these values a player gets at most 2 denial messages in each 100-tick window, which is
     * five seconds at the usual 20 ticks per second.
     */
    private static final long DENIAL_WINDOW_TICKS = 100L;
    /**
     * Not final because the STARTED handler replaces it, so denial counts from an earlier server
     * run are dropped.
     */
    private static ImportRateLimit denials = new ImportRateLimit(DENIALS_PER_WINDOW, DENIAL_WINDOW_TICKS);

    /**
     * Stops init from registering rules, packets and listeners a second time.
     */
    private static boolean initialized;

    /**
     * Null until propwashRules first runs; cachedNames is built in the same pass and matches it
     * index for index.
     */
    private static @Nullable List<GameRule<?>> cachedRules;
    private static List<List<String>> cachedNames = List.of();
    /**
     * Starts at -1 so the first call always rebuilds, because a registry size is never negative.
     */
    private static int cachedSize = -1;

    /** Eine fehlgeschlagene Rechteprüfung wird nur einmal pro Serverstart geloggt. */
    private static boolean accessFailureLogged;

    /** Der laufende Server, gesetzt beim Start, gelöscht beim Stopp. */
    private static volatile @Nullable MinecraftServer running;
    /**
     * Set through clientValues(Supplier) and read by values(Level) and current(); volatile, so a
     * value written by one thread is seen by readers on other threads.
     */
    private static volatile @Nullable Supplier<RuleValues> clientValues;

    private WorldRules() {}

    /** Idempotent; registriert Regeln, Pakete und Ereignisse. */
    public static void init() {
        if (initialized) {
            return;
        }
        initialized = true;

        // The holder stored for each spec is what rule and values resolve later; both check
        // isBound before calling get.
        RegList<GameRule<?>> list = PropwashRegistries.list(Registries.GAME_RULE);
        for (RuleSpec spec : WorldRuleSpecs.all()) {
            RULES.put(spec, list.add(spec.name(), name -> create(spec)));
        }
        PropwashNet.registerS2C(WorldRulesS2C.TYPE, WorldRulesS2C.CODEC);
        // The edit and preset packets are routed to onEdit and onPreset, which delegate to the
        // public edit and preset methods.
        PropwashNet.registerC2S(WorldRuleEditC2S.TYPE, WorldRuleEditC2S.CODEC, WorldRules::onEdit);
        PropwashNet.registerC2S(WorldRulePresetC2S.TYPE, WorldRulePresetC2S.CODEC, WorldRules::onPreset);

        // Resets the per-player sent payloads, the denial limiter and the one-time log flag, so no
        // state from a previous server run carries over.
        ServerBus.STARTED.register(server -> {
            SENT.clear();
            denials = new ImportRateLimit(DENIALS_PER_WINDOW, DENIAL_WINDOW_TICKS);
            accessFailureLogged = false;
            running = server;
        });
        ServerBus.STOPPED.register(server -> {
            SENT.clear();
            // Clears running only if it still points at this server, so a stop event for an older
            // server does not wipe a newer one.
            if (running == server) {
                running = null;
            }
        });
        // A joining player gets the current entries right away instead of waiting for the next
        // tick's sync.
        ServerBus.PLAYER_JOIN.register(player -> send(player, entries(player.level().getServer())));
        ServerBus.PLAYER_LEAVE.register(player -> {
            // Dropping the cached payload and the denial count means a rejoin starts fresh, and
            // SENT does not keep entries for players who have left.
            SENT.remove(player.getUUID());
            denials.forget(player.getUUID());
        });
        ServerBus.TICK_END.register(WorldRules::sync);
    }

    /**
     * A bool rule uses Codec.BOOL and maps to 1 or 0 for the int view. An int rule is bounded to
     * [min, max] in both command parsing and the codec: for a spec with min 0 and max 10, "11" is
     * rejected by the command and by deserialize.
     */
    static GameRule<?> create(RuleSpec spec) {
        if (spec.kind() == RuleSpec.Kind.BOOL) {
            return new GameRule<>(CATEGORY, GameRuleType.BOOL, BoolArgumentType.bool(),
                    GameRuleTypeVisitor::visitBoolean, Codec.BOOL, value -> value ? 1 : 0,
                    spec.defaultOn(), FeatureFlagSet.of());
        }
        return new GameRule<>(CATEGORY, GameRuleType.INT,
                IntegerArgumentType.integer(spec.min(), spec.max()), GameRuleTypeVisitor::visitInteger,
                Codec.intRange(spec.min(), spec.max()), value -> value, spec.defaultValue(),
                FeatureFlagSet.of());
    }

    /** Erst nach {@link #init}; davor gibt es die Regel noch nicht. */
    public static Optional<GameRule<?>> rule(RuleSpec spec) {
        RegHolder<? extends GameRule<?>> holder = RULES.get(spec);
        // An unknown spec and an unbound holder both give an empty result.
        return holder != null && holder.isBound() ? Optional.of(holder.get()) : Optional.empty();
    }

    /** Propwash-Regel: eigener Namensraum oder eigene Kategorie. */
    public static boolean isPropwash(GameRule<?> rule) {
        Identifier key = BuiltInRegistries.GAME_RULE.getKey(rule);
        // Needs a registry key. A registered rule counts if its namespace is "propwash" or its
        // category equals CATEGORY, so a rule with another namespace that is placed in this
        // category is included too.
        return key != null && ("propwash".equals(key.getNamespace()) || CATEGORY.equals(rule.category()));
    }

    /** Alle Propwash-Regeln, sortiert; neu aufgebaut, wenn sich die Größe der Registry ändert. */
    public static synchronized List<GameRule<?>> propwashRules() {
        // The registry size serves as the cache key; the lists are rebuilt only when it differs
        // from cachedSize.
        int size = BuiltInRegistries.GAME_RULE.size();
        if (cachedRules == null || cachedSize != size) {
            List<GameRule<?>> out = new ArrayList<>();
            BuiltInRegistries.GAME_RULE.stream().filter(WorldRules::isPropwash).forEach(out::add);
            // Sorted by spec order, with rules that have no spec last (Integer.MAX_VALUE); ties
            // are broken by the key's string form, so the order is the same on every call.
            out.sort(Comparator.comparingInt(WorldRules::order)
                    .thenComparing(rule -> String.valueOf(BuiltInRegistries.GAME_RULE.getKey(rule))));
            // List.copyOf gives an unmodifiable list, so callers cannot change the cache.
            cachedRules = List.copyOf(out);
            // Built in the same pass, so commandNames() always matches cachedRules.
            cachedNames = out.stream().map(WorldRules::commandNames).toList();
            cachedSize = size;
        }
        return cachedRules;
    }

    static synchronized List<List<String>> commandNames() {
        // Called first so the name cache is rebuilt whenever the rule cache is; both methods lock
        // the class.
        propwashRules();
        return cachedNames;
    }

    static List<String> commandNames(GameRule<?> rule) {
        String id = rule.getIdentifier().toString();
        String key = rule.id();
        // Returns the identifier string and the rule's id, or only one of them when they are
        // equal, so the permission checks test each distinct name once.
        return id.equals(key) ? List.of(id) : List.of(id, key);
    }

    public static int order(GameRule<?> rule) {
        Identifier key = BuiltInRegistries.GAME_RULE.getKey(rule);
        // A rule with no key or no matching spec gets MAX_VALUE and sorts after every spec rule.
        return key == null ? Integer.MAX_VALUE
                : WorldRuleText.spec(key).map(WorldRuleSpecs::order).orElse(Integer.MAX_VALUE);
    }

    /** Server-only; für den Client {@link #current()}. */
    public static RuleValues values(@Nullable MinecraftServer server) {
        if (server == null) {
            return RuleValues.DEFAULTS;
        }
        GameRules rules = server.getGameRules();
        Map<String, Integer> out = new HashMap<>();
        for (Map.Entry<RuleSpec, RegHolder<? extends GameRule<?>>> entry : RULES.entrySet()) {
            // Only bound rules are added; unbound ones are missing from the map. Unlike get, the
            // values are not checked with spec.valid.
            if (entry.getValue().isBound()) {
                out.put(entry.getKey().name(),
                        intValue(rules, entry.getValue().get(), entry.getKey().defaultValue()));
            }
        }
        return new RuleValues(out);
    }

    /** Der Client hält die Regeln nicht in den Gamerules, er bekommt sie per Paket. */
    public static void clientValues(@Nullable Supplier<RuleValues> source) {
        clientValues = source;
    }

    public static RuleValues values(Level level) {
        // The client side reads the supplier, or DEFAULTS if none is set; the server side reads
        // the live game rules.
        if (level.isClientSide()) {
            Supplier<RuleValues> client = clientValues;
            return client == null ? RuleValues.DEFAULTS : client.get();
        }
        return values(level.getServer());
    }

    /**
     * Auf dem Server-Thread (oder ohne Client-Stand) die Werte des laufenden Servers,
     * sonst der Client-Stand, sonst die Standardwerte.
     */
    public static RuleValues current() {
        MinecraftServer server = running;
        Supplier<RuleValues> client = clientValues;
        // With a server present, its values are used on its own thread, or on any thread if no
        // client supplier is set; off the server thread the client values win whenever a supplier
        // exists.
        if (server != null && (client == null || server.isSameThread())) {
            return WorldRules.values(server);
        }
        return client == null ? RuleValues.DEFAULTS : client.get();
    }

    /** Wert der Regel, oder ihr Standard ohne Server, ohne Regel oder bei ungültigem Wert. */
    public static int get(@Nullable MinecraftServer server, RuleSpec spec) {
        if (server == null) {
            return spec.defaultValue();
        }
        Optional<GameRule<?>> rule = rule(spec);
        if (rule.isEmpty()) {
            return spec.defaultValue();
        }
        int value = intValue(server.getGameRules(), rule.get(), spec.defaultValue());
        // A stored value that the spec rejects also falls back to the default.
        return spec.valid(value) ? value : spec.defaultValue();
    }

    public static boolean on(@Nullable MinecraftServer server, RuleSpec spec) {
        // Bool rules read as 1 or 0, so this is true for a true bool or for any nonzero int.
        return get(server, spec) != 0;
    }

    public static PhysicsRules physics(@Nullable MinecraftServer server) {
        return PhysicsRules.of(WorldRules.values(server));
    }

    public static PartCompatibility partCompatibility(@Nullable MinecraftServer server) {
        // Reads the single rule through on; the Level and no-argument overloads derive the result
        // from the full value set through RuleEffects instead.
        return PartCompatibility.of(on(server, WorldRuleSpecs.PART_COMPATIBILITY));
    }

    public static PartCompatibility partCompatibility(Level level) {
        return RuleEffects.partCompatibility(WorldRules.values(level));
    }

    public static PartCompatibility partCompatibility() {
        return RuleEffects.partCompatibility(current());
    }

    public static boolean crashDamage(@Nullable MinecraftServer server) {
        return on(server, WorldRuleSpecs.CRASH_DAMAGE);
    }

    public static float crashDamageStrength(@Nullable MinecraftServer server) {
        return RuleEffects.crashDamageStrength(WorldRules.values(server));
    }

    public static boolean infiniteRange(@Nullable MinecraftServer server, VideoSystem transmitter) {
        return RuleEffects.infiniteRange(WorldRules.values(server), transmitter);
    }

    private static int intValue(GameRules rules, GameRule<?> rule, int fallback) {
        try {
            Object value = rules.get(rule);
            // Booleans become 1 or 0 and Integers pass through; any other type, or an
            // IllegalArgumentException (logged at debug level), gives the fallback.
            if (value instanceof Boolean bool) return bool ? 1 : 0;
            if (value instanceof Integer number) return number;
        } catch (IllegalArgumentException e) {
            Constants.LOG.debug("Welt-Regel {} nicht in dieser Welt", rule, e);
        }
        return fallback;
    }

    /** Meldet, ob sich etwas geändert hat. */
    public static <T> boolean set(MinecraftServer server, GameRule<T> rule, T value) {
        GameRules rules = server.getGameRules();
        // Skips the write when the value is unchanged, so applyPreset's count and edit's chat
        // notices reflect real changes only.
        if (value.equals(rules.get(rule))) {
            return false;
        }
        rules.set(rule, value, server);
        return true;
    }

    public static boolean set(MinecraftServer server, RuleSpec spec, int value) {
        Optional<GameRule<?>> rule = rule(spec);
        // Invalid ints are rejected before serializing; the round trip through a string then lets
        // one int path serve both bool and int rules.
        if (rule.isEmpty() || !spec.valid(value)) {
            return false;
        }
        return setSerialized(server, rule.get(), spec.serialize(value));
    }

    /** Parst den Text und setzt den Wert; false, wenn er ungültig ist oder sich nichts ändert. */
    static <T> boolean setSerialized(MinecraftServer server, GameRule<T> rule, String raw) {
        // An empty result on a parse error returns false without touching the rule.
        Optional<T> parsed = rule.deserialize(raw).result();
        return parsed.isPresent() && set(server, rule, parsed.get());
    }

    /** Der Host darf immer, sonst entscheiden die Befehlsrechte für /gamerule. */
    public static boolean mayEdit(ServerPlayer player) {
        // The host check comes first, so no command tree is walked for the host.
        return ServerRules.isHost(player)
                || commandAllows(player, (root, source) -> RuleAccess.mayEditAny(root, source, commandNames()));
    }

    public static boolean maySet(ServerPlayer player, GameRule<?> rule) {
        return ServerRules.isHost(player)
                || commandAllows(player, (root, source) ->
                        RuleAccess.maySet(root, source, commandNames(rule)));
    }

    public static boolean mayApplyPreset(ServerPlayer player) {
        return ServerRules.isHost(player)
                || commandAllows(player, (root, source) ->
                        RuleAccess.mayApplyPreset(root, source, commandNames()));
    }

    private static boolean commandAllows(ServerPlayer player, CommandCheck check) {
        // Without a server the player is denied. Otherwise the check runs against the dispatcher
        // root with the player's own command source.
        MinecraftServer server = player.level().getServer();
        if (server == null) {
            return false;
        }
        try {
            return check.test(server.getCommands().getDispatcher().getRoot(),
                    player.createCommandSourceStack());
        } catch (RuntimeException e) {
            // Schlägt die Prüfung fehl, wird verweigert und nur einmal geloggt.
            if (!accessFailureLogged) {
                // The flag is reset on server start, so there is at most one warning per run,
                // whichever player triggers it.
                accessFailureLogged = true;
                Constants.LOG.warn("Rechteprüfung für /gamerule fehlgeschlagen, {} darf Welt-Regeln deshalb nicht ändern",
                        player.getGameProfile().name(), e);
            }
            return false;
        }
    }

    /**
     * Returns an empty list without a server. Rules without a key or value are skipped, later
     * rules are dropped once MAX_ENTRIES is reached, and any value longer than MAX_VALUE_LENGTH is
     * left out on its own, so the payload stays within the limits of WorldRulesS2C.CODEC.
     */
    public static List<WorldRulesS2C.Entry> entries(@Nullable MinecraftServer server) {
        List<WorldRulesS2C.Entry> out = new ArrayList<>();
        if (server == null) {
            return out;
        }
        GameRules rules = server.getGameRules();
        for (GameRule<?> rule : propwashRules()) {
            Identifier id = BuiltInRegistries.GAME_RULE.getKey(rule);
            String value = serialized(rules, rule);
            if (id == null || value == null) {
                continue;
            }
            // Grenzen des Pakets einhalten.
            if (out.size() >= WorldRulesS2C.MAX_ENTRIES || value.length() > WorldRulesS2C.Entry.MAX_VALUE_LENGTH) {
                continue;
            }
            out.add(new WorldRulesS2C.Entry(id, value));
        }
        return out;
    }

    /** null, wenn die Regel in dieser Welt fehlt. */
    private static <T> @Nullable String serialized(GameRules rules, GameRule<T> rule) {
        try {
            // rules.get throws IllegalArgumentException for a rule this world lacks, which is
            // turned into null here.
            return rule.serialize(rules.get(rule));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public static WorldRulesS2C snapshotFor(ServerPlayer player) {
        // Builds a fresh snapshot without reading or updating SENT.
        return new WorldRulesS2C(mayEdit(player), entries(player.level().getServer()));
    }

    private static void send(ServerPlayer player, List<WorldRulesS2C.Entry> entries) {
        // editable is computed again on each call, so a permission change alone causes a resend.
        // Record equality compares the flag and the entry lists element by element.
        WorldRulesS2C payload = new WorldRulesS2C(mayEdit(player), entries);
        if (payload.equals(SENT.get(player.getUUID()))) {
            return;
        }
        // Stored only when sendToPlayer reports success, so a failed send is tried again on the
        // next tick.
        if (PropwashNet.sendToPlayer(player, payload)) {
            SENT.put(player.getUUID(), payload);
        }
    }

    /** Pollt die Gamerules jeden Tick; schickt nur nach Änderungen. */
    public static void sync(MinecraftServer server) {
        List<ServerPlayer> players = server.getPlayerList().getPlayers();
        // With no players online the entry list is not built at all; otherwise it is built once
        // and shared by every player.
        if (players.isEmpty()) {
            return;
        }
        List<WorldRulesS2C.Entry> entries = entries(server);
        for (ServerPlayer player : players) {
            send(player, entries);
        }
    }

    private static void onEdit(WorldRuleEditC2S payload, ServerPayloadContext context) {
        edit(payload, context);
    }

    private static void onPreset(WorldRulePresetC2S payload, ServerPayloadContext context) {
        preset(payload, context);
    }

    public static Optional<RulePreset> matchingPreset(@Nullable MinecraftServer server) {
        return RulePreset.match(WorldRules.values(server));
    }

    /** Setzt die Voreinstellung, loggt, meldet Änderungen allen Spielern und synchronisiert. */
    public static int applyPreset(MinecraftServer server, RulePreset preset, Component by, String byName) {
        int changed = applyPreset(server, preset);
        // Logged even when no rule changed.
        Constants.LOG.info("{} setzt die Welt-Regeln auf die Voreinstellung {} ({} Regeln geändert)",
                byName, preset.id(), changed);
        // The chat notice goes out only if something changed, but sync runs in every case so the
        // new values reach clients right away.
        if (changed > 0) {
            Component message = Component.translatable("propwash.server.world_rules.preset_applied",
                    by, Component.translatable(preset.nameKey())).withStyle(ChatFormatting.GRAY);
            for (ServerPlayer other : server.getPlayerList().getPlayers()) {
                other.sendSystemMessage(message);
            }
        }
        sync(server);
        return changed;
    }

    public static int applyPreset(MinecraftServer server, RulePreset preset) {
        int changed = 0;
        for (RuleSpec spec : WorldRuleSpecs.all()) {
            // set returns false for an unbound rule, an invalid preset value or an unchanged
            // value, so changed counts actual writes only.
            if (set(server, spec, preset.value(spec))) {
                changed++;
            }
        }
        return changed;
    }

    public static boolean preset(WorldRulePresetC2S payload, ServerPayloadContext context) {
        // Returns false when there is no server, when permission is denied or when the preset id
        // is unknown; returns true once a preset is applied, even if nothing changed.
        ServerPlayer player = context.player();
        MinecraftServer server = context.server();
        if (server == null) {
            return false;
        }
        if (!mayApplyPreset(player)) {
            // The warning is logged only when the denial was also reported to the player, so the
            // same limiter throttles the log.
            if (reportDenial(player, server)) {
                Constants.LOG.warn("{} wollte die Voreinstellung {} ohne Berechtigung setzen",
                        player.getGameProfile().name(), payload.preset());
            }
            return false;
        }
        Optional<RulePreset> preset = RulePreset.byId(payload.preset());
        if (preset.isEmpty()) {
            Constants.LOG.warn("{} schickte die unbekannte Voreinstellung {}",
                    player.getGameProfile().name(), payload.preset());
            return false;
        }
        applyPreset(server, preset.get(), player.getDisplayName(), player.getGameProfile().name());
        return true;
    }

    /** Gedrosselte Absage an den Spieler; true, wenn sie gemeldet wurde. */
    private static boolean reportDenial(ServerPlayer player, MinecraftServer server) {
        // Keyed by player and the server tick count; a third denial within the 100-tick window
        // returns false and sends nothing.
        if (!denials.tryAcquire(player.getUUID(), server.getTickCount())) {
            return false;
        }
        player.sendSystemMessage(Component.translatable("propwash.server.world_rules.denied")
                .withStyle(ChatFormatting.RED));
        // Den Client wieder auf den Server-Stand bringen.
        SENT.remove(player.getUUID());
        sync(server);
        return true;
    }

    /** Übernimmt die Änderungen, die der Spieler setzen darf, und meldet sie allen. */
    public static boolean edit(WorldRuleEditC2S payload, ServerPayloadContext context) {
        // Returns false without a server or without general edit permission; otherwise each entry
        // is handled, notices and any denial are sent, and the method returns true.
        ServerPlayer player = context.player();
        MinecraftServer server = context.server();
        if (server == null) {
            return false;
        }
        if (!mayEdit(player)) {
            if (reportDenial(player, server)) {
                Constants.LOG.warn("{} wollte Welt-Regeln ohne Berechtigung ändern",
                        player.getGameProfile().name());
            }
            return false;
        }
        List<Component> changes = new ArrayList<>();
        List<Identifier> refused = new ArrayList<>();
        // Each entry is handled on its own: an unknown or foreign rule is logged and skipped, a
        // rule the player may not set goes into refused, and the rest are applied independently,
        // so one bad entry does not block the others.
        for (WorldRulesS2C.Entry entry : payload.entries()) {
            GameRule<?> rule = BuiltInRegistries.GAME_RULE.getValue(entry.id());
            if (rule == null || !isPropwash(rule)) {
                Constants.LOG.warn("{} wollte die unbekannte oder fremde Regel {} ändern",
                        player.getGameProfile().name(), entry.id());
                continue;
            }
            if (!maySet(player, rule)) {
                refused.add(entry.id());
                continue;
            }
            if (setSerialized(server, rule, entry.value())) {
                Constants.LOG.info("{} setzt die Welt-Regel {} auf {}",
                        player.getGameProfile().name(), entry.id(), entry.value());
                changes.add(Component.translatable("propwash.server.world_rules.changed",
                        player.getDisplayName(), WorldRuleText.name(entry.id()),
                        WorldRuleText.value(entry.id(), entry.value())).withStyle(ChatFormatting.GRAY));
            } else if (rule.deserialize(entry.value()).result().isEmpty()) {
                Constants.LOG.warn("{} schickte einen ungültigen Wert für {}: {}",
                        player.getGameProfile().name(), entry.id(), entry.value());
            }
        }
        // Notices go out after all entries are processed, each one to every online player, the
        // editor included.
        for (Component change : changes) {
            for (ServerPlayer other : server.getPlayerList().getPlayers()) {
                other.sendSystemMessage(change);
            }
        }
        // One throttled denial covers all rules refused in this packet, and reportDenial also
        // resyncs.
        if (!refused.isEmpty() && reportDenial(player, server)) {
            Constants.LOG.warn("{} wollte die Welt-Regeln {} ohne Berechtigung ändern",
                    player.getGameProfile().name(), refused);
        }
        // Pushes the result to every player right away, whether or not anything changed.
        sync(server);
        return true;
    }

    /**
     * Gets the command tree root and the player's command source, and returns whether the player
     * is allowed.
     */
    private interface CommandCheck {
        boolean test(CommandNode<CommandSourceStack> root, CommandSourceStack source);
    }
}
