/*
 * Builds the Brigadier tree under "propwash" and turns each subcommand into chat output. register
 * attaches literals and arguments to private handlers, and permission levels are enforced on the
 * nodes through requires, so the handlers never check levels themselves. The handlers read state
 * from ServerRulesConfig, ServerRules, WorldRules and RangeManager, answer through sendSuccess or
 * sendFailure, and return the int Brigadier uses as the command result, where 0 reports that
 * nothing was done. reload also pushes fresh rules to every online player through ServerModule.
 */
package de.synetra.propwash.server;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import de.synetra.propwash.server.rules.RulePreset;

import java.util.Arrays;
import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/**
 * {@code /propwash …} – {@code reload}, {@code rules}, {@code rules preset}, {@code range} und
 * {@code pilots}. {@code range} für sich selbst darf jeder, {@code pilots} braucht die
 * Gamemaster-Stufe.
 */
public final class ServerCommands {

    private ServerCommands() { }

    public static void register(
            CommandDispatcher<CommandSourceStack> dispatcher,
            CommandBuildContext context,
            Commands.CommandSelection selection) {
        // Only the "preset" child and the "player" argument of "range" carry a level, so anyone
        // may list rules or query their own range. The bare "range" uses getPlayerOrException, so
        // a console source gets a syntax error there. The preset suggestions list every RulePreset
        // id, but word() accepts any token, so preset() still validates the typed id.
        dispatcher.register(Commands.literal("propwash")
                .then(Commands.literal("reload")
                        .requires(Commands.hasPermission(Commands.LEVEL_ADMINS))
                        .executes(ctx -> reload(ctx.getSource())))
                .then(Commands.literal("rules")
                        .executes(ctx -> rules(ctx.getSource()))
                        .then(Commands.literal("preset")
                                .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                                .then(Commands.argument("preset", StringArgumentType.word())
                                        .suggests((ctx, suggestions) -> SharedSuggestionProvider.suggest(
                                                Arrays.stream(RulePreset.values()).map(RulePreset::id), suggestions))
                                        .executes(ctx -> preset(ctx.getSource(),
                                                StringArgumentType.getString(ctx, "preset"))))))
                .then(Commands.literal("range")
                        .executes(ctx -> range(ctx.getSource(), ctx.getSource().getPlayerOrException()))
                        .then(Commands.argument("player", EntityArgument.player())
                                .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                                .executes(ctx -> range(ctx.getSource(),
                                        EntityArgument.getPlayer(ctx, "player")))))
                .then(Commands.literal("pilots")
                        .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                        .executes(ctx -> pilots(ctx.getSource()))));
    }

    /** Liest {@code server.json} ein und gibt die Ergebnisse sofort an alle Clients. */
    private static int reload(CommandSourceStack source) {
        // Loading must come first because broadcastRules builds each player's snapshot from the
        // config just loaded. The true flag on sendSuccess also lets the confirmation reach other
        // operators.
        ServerRulesConfig.CONFIG.load();
        ServerModule.broadcastRules(source.getServer());
        source.sendSuccess(() -> Component.translatable("propwash.server.config_reloaded"), true);
        return 1;
    }

    /** Alle Grenzen, wie sie für den Absendenden gelten – für den Spickzettel im Chat. */
    private static int rules(CommandSourceStack source) {
        // getPlayer is null for sources such as the console, and then there is no permission level
        // or view distance to evaluate.
        ServerPlayer player = source.getPlayer();
        ServerRulesConfig config = ServerRulesConfig.get();
        // Without a player, the snapshot comes straight from the config: piloting counts as
        // allowed, unlimited range equals allowUnlimitedRange, range and drone view distance are
        // the raw configured values, and generation counts as allowed exactly when
        // onlyGeneratedChunks is off. The arguments are positional, so swapping two booleans would
        // silently swap rows.
        ServerRulesS2C rules = player != null ? ServerRules.snapshotFor(player) : new ServerRulesS2C(
                true, config.allowUnlimitedRange, config.allowUnlimitedRange,
                config.unlimitedRangePermissionLevel, config.maxPilotDistance,
                config.maxDroneSpeed, config.droneViewDistance, config.maxStreamedChunks,
                config.onlyGeneratedChunks, config.generateChunksPermissionLevel,
                !config.onlyGeneratedChunks, config.allowPilotingInSpawnProtection,
                config.allowSpectating);
        source.sendSuccess(
                () -> Component.translatable("propwash.server.command.rules.header")
                        .withStyle(ChatFormatting.GOLD), false);
        // Each Row becomes its own chat line. The false flag keeps the listing private to the
        // sender.
        for (ServerRulesText.Row row : ServerRulesText.rows(rules)) {
            source.sendSuccess(() -> ServerRulesText.line(row), false);
        }

        // Weltkurse stehen nicht in den übertragenen Regeln und werden eigens angehängt.
        ServerRulesText.Row worldCourses = new ServerRulesText.Row(
                Component.translatable("propwash.server.rule.world_courses"),
                ServerRulesText.yesNo(config.worldCourses));
        source.sendSuccess(() -> ServerRulesText.line(worldCourses), false);

        source.sendSuccess(
                () -> Component.translatable("propwash.server.command.rules.world_header")
                        .withStyle(ChatFormatting.GOLD), false);
        // Empty when the current world rule values match no preset, and then the "none" text is
        // shown.
        Optional<RulePreset> matching = WorldRules.matchingPreset(source.getServer());
        ServerRulesText.Row presetRow = new ServerRulesText.Row(
                Component.translatable("propwash.server.world_rules.presets"),
                matching.map(preset -> Component.translatable(preset.nameKey()))
                        .orElseGet(() -> Component.translatable("propwash.server.world_rules.preset.none")));
        source.sendSuccess(() -> ServerRulesText.line(presetRow), false);
        // Each world rule id is turned into a readable name and a formatted value by
        // WorldRuleText, one chat line per entry.
        for (WorldRulesS2C.Entry entry : WorldRules.entries(source.getServer())) {
            ServerRulesText.Row row = new ServerRulesText.Row(
                    WorldRuleText.name(entry.id()), WorldRuleText.value(entry.id(), entry.value()));
            source.sendSuccess(() -> ServerRulesText.line(row), false);
        }
        return 1;
    }

    /** Lädt ein Preset und meldet, wie viele Regeln dabei geändert wurden. */
    private static int preset(CommandSourceStack source, String id) {
        // An unknown id fails with the full comma-separated list of valid ids, and 0 marks the
        // command as failed.
        Optional<RulePreset> preset = RulePreset.byId(id);
        if (preset.isEmpty()) {
            source.sendFailure(Component.translatable("propwash.server.command.rules.preset.unknown",
                    id, String.join(", ", Arrays.stream(RulePreset.values()).map(RulePreset::id).toList())));
            return 0;
        }
        // The source's display name and text name go to applyPreset along with the preset. The
        // result is the number of rules it changed.
        int changed = WorldRules.applyPreset(source.getServer(), preset.get(),
                source.getDisplayName(), source.getTextName());
        // Die Konsole bekommt die Zusammenfassung immer, ein Spieler nur, wenn sich nichts geändert hat.
        if (source.getPlayer() == null || changed == 0) {
            source.sendSuccess(() -> Component.translatable("propwash.server.command.rules.preset.done",
                    Component.translatable(preset.get().nameKey()), changed), false);
        }
        // A preset that changes nothing still counts as a success: 0 changes returns 1, while 3
        // changes returns 3.
        return Math.max(1, changed);
    }

    /** Wer steuert wohin und wie weit voneinander. */
    private static int range(CommandSourceStack source, ServerPlayer player) throws CommandSyntaxException {
        Component name = player.getDisplayName();
        // Computed up front because only the idle branch below needs it.
        boolean unlimited = ServerRules.unlimitedRange(player);
        PilotLink link = RangeManager.link(player.getUUID()).orElse(null);
        // No link means the player is not currently piloting, so the reply is "idle" with return
        // value 0.
        if (link == null) {
            // Ohne Steuerverbindung nur die erlaubte Reichweite melden.
            Component allowance = unlimited
                    ? Component.translatable("propwash.server.value.unlimited")
                    : ServerRulesText.blocks(ServerRules.limitedRange(player));
            source.sendSuccess(() -> Component.translatable(
                    "propwash.server.command.range.idle", name, allowance), false);
            return 0;
        }
        // Any decision other than ANCHOR or LIMITED is reported as detached. The LIMITED message
        // recomputes the allowed range from the player's current view distance instead of reading
        // it from the link.
        Component message = switch (link.decision()) {
            case ANCHOR -> Component.translatable("propwash.server.command.range.anchored",
                    name, ServerRulesText.decimal(link.distance()), link.viewDistance());
            case LIMITED -> Component.translatable("propwash.server.command.range.limited",
                    name, ServerRulesText.decimal(link.distance()), ServerRulesText.blocks(ServerRules.limitedRange(player)));
            default -> Component.translatable("propwash.server.command.range.detached", name);
        };
        source.sendSuccess(() -> message, false);
        return 1;
    }

    /** Jede Steuerverbindung des Servers inklusive Spieler, Drohne und View-Entscheidung. */
    private static int pilots(CommandSourceStack source) {
        var links = RangeManager.links();
        // With no links there is nothing to list, so the command reports "none" and returns 0.
        if (links.isEmpty()) {
            source.sendSuccess(() -> Component.translatable("propwash.server.command.pilots.none"), false);
            return 0;
        }
        source.sendSuccess(() -> Component.translatable(
                "propwash.server.command.pilots.header", links.size()).withStyle(ChatFormatting.GOLD), false);
        for (PilotLink link : links) {
            ServerPlayer pilot = link.pilot();
            // When link.pilot() is null, the pilot's UUID string is printed as the name.
            Component name = pilot != null ? pilot.getDisplayName()
                    : Component.literal(link.pilotId().toString());
            // The coordinates are rounded to whole blocks for the chat line, so an x of 12.6 is
            // shown as 13.
            var pos = link.drone().position();
            Component mode = switch (link.decision()) {
                case ANCHOR -> Component.translatable("propwash.server.mode.anchored", link.viewDistance());
                case LIMITED -> Component.translatable("propwash.server.mode.limited");
                default -> Component.translatable("propwash.server.mode.detached");
            };
            source.sendSuccess(() -> Component.translatable("propwash.server.command.pilots.entry",
                    name, link.drone().getId(),
                    Math.round(pos.x), Math.round(pos.y), Math.round(pos.z),
                    ServerRulesText.decimal(link.distance()), mode), false);
        }
        // The footer adds the global ticket count and the number of pending chunk checks, shown in
        // gray.
        source.sendSuccess(() -> Component.translatable("propwash.server.command.pilots.stats",
                RangeManager.ticketCount(), RangeManager.pendingChunkChecks())
                .withStyle(ChatFormatting.GRAY), false);
        // The result is the number of links listed, so three active links return 3.
        return links.size();
    }
}
