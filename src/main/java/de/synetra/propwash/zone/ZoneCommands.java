package de.synetra.propwash.zone;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;

import java.util.List;
import java.util.function.UnaryOperator;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

/**
 * Zonen im Chat ({@code /propwash zone …}): auflisten, nachsehen, was an der
 * eigenen Position gilt, und, mit Zonenrecht, anlegen, umbenennen, Priorität und
 * Rennzulässigkeit setzen und löschen. Alles läuft über {@link ZoneServer}, mit
 * denselben Prüfungen und Meldungen wie der Editor.
 */
public final class ZoneCommands {

	/** Präfix der Befehlsmeldungen. */
	public static final String KEY = "propwash.zone.command.";

	private ZoneCommands() {
	}

	/**
	 * Builds the command tree. Listing and looking up are open to everyone; every command that
	 * changes a zone checks the zone right per call in {@link #mayEdit}, the same right the editor
	 * needs.
	 */
	static void register(final CommandDispatcher<CommandSourceStack> dispatcher) {
		dispatcher.register(Commands.literal("propwash")
				.then(Commands.literal("zone")
						.then(Commands.literal("list")
								.executes(c -> list(c.getSource())))
						.then(Commands.literal("here")
								.executes(c -> here(c.getSource())))
						.then(Commands.literal("create")
								.then(Commands.argument("name", StringArgumentType.greedyString())
										.executes(c -> create(c.getSource(),
												StringArgumentType.getString(c, "name")))))
						.then(Commands.literal("rename")
								.then(Commands.argument("zone", IntegerArgumentType.integer(1))
										.then(Commands.argument("name", StringArgumentType.greedyString())
												.executes(c -> change(c.getSource(),
														IntegerArgumentType.getInteger(c, "zone"),
														zone -> zone.withName(StringArgumentType.getString(c, "name")))))))
						.then(Commands.literal("priority")
								.then(Commands.argument("zone", IntegerArgumentType.integer(1))
										.then(Commands.argument("priority", IntegerArgumentType.integer(
														ZoneLimits.MIN_PRIORITY, ZoneLimits.MAX_PRIORITY))
												.executes(c -> change(c.getSource(),
														IntegerArgumentType.getInteger(c, "zone"),
														zone -> zone.withPriority(
																IntegerArgumentType.getInteger(c, "priority")))))))
						.then(Commands.literal("race_legal")
								.then(Commands.argument("zone", IntegerArgumentType.integer(1))
										.then(Commands.argument("legal", BoolArgumentType.bool())
												.executes(c -> change(c.getSource(),
														IntegerArgumentType.getInteger(c, "zone"),
														zone -> zone.withRaceLegal(
																BoolArgumentType.getBool(c, "legal")))))))
						.then(Commands.literal("delete")
								.then(Commands.argument("zone", IntegerArgumentType.integer(1))
										.executes(c -> delete(c.getSource(),
												IntegerArgumentType.getInteger(c, "zone")))))));
	}

	/** Whether the source may change zones; otherwise the denial is sent. */
	private static boolean mayEdit(final CommandSourceStack source) {
		ServerPlayer player = source.getPlayer();
		// No player (console, command blocks): always allowed.
		if (player == null || ZoneServer.mayEdit(player)) {
			return true;
		}
		source.sendFailure(Component.translatable(ZoneServer.DENIED));
		return false;
	}

	/** Every zone of the source's dimension, one summary line each. */
	private static int list(final CommandSourceStack source) {
		List<Zone> zones = ZoneServer.zones(source.getLevel());
		if (zones.isEmpty()) {
			source.sendSuccess(() -> Component.translatable(KEY + "none"), false);
			return 0;
		}
		String dimension = ZoneServer.dimension(source.getLevel());
		source.sendSuccess(() -> Component.translatable(KEY + "list_header", zones.size(), dimension)
				.withStyle(ChatFormatting.GOLD), false);
		for (Zone zone : zones) {
			source.sendSuccess(() -> Component.translatable(KEY + "list_line", zone.id(), ZoneText.summary(zone)),
					false);
		}
		return zones.size();
	}

	/** The leading zone at the source's position, or that none applies. */
	private static int here(final CommandSourceStack source) {
		Vec3 at = source.getPosition();
		Zone top = ZoneServer.resolve(source.getLevel(), at.x, at.y, at.z).top();
		if (top == null) {
			source.sendSuccess(() -> Component.translatable(KEY + "here_none"), false);
			return 0;
		}
		source.sendSuccess(() -> Component.translatable(KEY + "here", top.id(), ZoneText.summary(top)), false);
		return top.id();
	}

	/** A new zone of the default size standing at the source's position. */
	private static int create(final CommandSourceStack source, final String name) {
		if (!mayEdit(source)) {
			return 0;
		}
		Vec3 at = source.getPosition();
		Zone zone = ZoneDraft.fresh(ZoneServer.dimension(source.getLevel()), name, at.x, at.y, at.z);
		return finish(source, ZoneServer.save(source.getServer(), zone, source.getDisplayName(),
				source.getTextName()), ZoneServer.CREATED, false);
	}

	/** Changes one setting of a stored zone through the same save path as the editor. */
	private static int change(final CommandSourceStack source, final int id, final UnaryOperator<Zone> edit) {
		if (!mayEdit(source)) {
			return 0;
		}
		Zone stored = ZoneData.get(source.getServer()).get(id);
		if (stored == null) {
			source.sendFailure(Component.translatable(ZoneServer.PROBLEM + ZoneCheck.UNKNOWN));
			return 0;
		}
		Zone changed = edit.apply(stored);
		// An unchanged save succeeds without a broadcast, so the source is told here instead.
		return finish(source, ZoneServer.save(source.getServer(), changed, source.getDisplayName(),
				source.getTextName()), ZoneServer.CHANGED, changed.equals(stored));
	}

	private static int delete(final CommandSourceStack source, final int id) {
		if (!mayEdit(source)) {
			return 0;
		}
		return finish(source, ZoneServer.delete(source.getServer(), id, source.getDisplayName(),
				source.getTextName()), ZoneServer.DELETED, false);
	}

	/**
	 * Reports an outcome. Players already get ZoneServer's broadcast, so only the console gets the
	 * same line here, and an unchanged edit, which is not broadcast, is confirmed to anyone.
	 */
	private static int finish(final CommandSourceStack source, final ZoneServer.Outcome outcome,
			final String message, final boolean unchanged) {
		Zone zone = outcome.zone();
		if (!outcome.ok() || zone == null) {
			source.sendFailure(Component.translatable(ZoneServer.PROBLEM + outcome.problem()));
			return 0;
		}
		if (unchanged) {
			source.sendSuccess(() -> Component.translatable(KEY + "unchanged", zone.name()), false);
		} else if (source.getPlayer() == null) {
			source.sendSuccess(() -> Component.translatable(message, source.getDisplayName(), zone.name()), false);
		}
		return zone.id();
	}
}
