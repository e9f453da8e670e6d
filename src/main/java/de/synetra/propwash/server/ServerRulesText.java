/*
 * Turns a received rules payload into translatable chat text. rows builds one label and value pair
 * per rule and hands the compound values to distanceLimit, generators, speed and blocks. line then
 * formats a single row with its value tinted aqua. generators also reads the current world rules,
 * so its text depends on state that the payload does not carry.
 */
package de.synetra.propwash.server;

import de.synetra.propwash.server.rules.WorldRuleSpecs;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/** Readable text for the server rules sent to a player. */
public final class ServerRulesText {
	/**
	 * Public, so the distance limit label can be named by its key outside this class as well as in
	 * rows.
	 */
	public static final String DISTANCE_LIMIT_KEY = "propwash.server.rule.distance_limit";

	private ServerRulesText() {
	}

	/** The rules as label / value pairs. */
	public static List<Row> rows(ServerRulesS2C rules) {
		// Rows are appended in display order.
		List<Row> rows = new ArrayList<>();
		rows.add(new Row(Component.translatable("propwash.server.rule.may_pilot"), yesNo(rules.mayPilot())));
		rows.add(new Row(Component.translatable(DISTANCE_LIMIT_KEY), distanceLimit(rules)));
		rows.add(new Row(Component.translatable("propwash.server.rule.max_drone_speed"), speed(rules.maxDroneSpeed())));
		rows.add(new Row(
				Component.translatable("propwash.server.rule.drone_view_distance"),
				Component.translatable("propwash.server.value.chunks", rules.droneViewDistance())
		));
		rows.add(new Row(
				Component.translatable("propwash.server.rule.max_streamed_chunks"),
				Component.translatable("propwash.server.value.chunks", rules.maxStreamedChunks())
		));
		// Shows this player's own answer next to the general rule from generators, such as no
		// together with level 2.
		rows.add(new Row(
				Component.translatable("propwash.server.rule.new_chunks"),
				Component.translatable(
						"propwash.server.value.with_rule",
						yesNo(rules.mayGenerateChunks()),
						generators(rules)
				)
		));
		rows.add(new Row(
				Component.translatable("propwash.server.rule.spawn_protection"),
				yesNo(rules.pilotingInSpawnProtection())
		));
		rows.add(new Row(Component.translatable("propwash.server.rule.spectating"), yesNo(rules.spectating())));
		return rows;
	}

	/** The distance limit and who may fly without it. */
	public static Component distanceLimit(ServerRulesS2C rules) {
		// A level of 0 or below reads as everyone, and any other level is shown as its number.
		Component unlimitedFor = rules.unlimitedRangePermissionLevel() <= 0
				? Component.translatable("propwash.server.value.everyone")
				: Component.translatable("propwash.server.value.level", rules.unlimitedRangePermissionLevel());
		// A player who flies unlimited sees no limit, along with who has that right. Other players
		// see the block limit, and the exemption is appended only when the server enables
		// unlimited range.
		if (rules.unlimitedRange()) {
			return Component.translatable(
					"propwash.server.value.with_rule",
					Component.translatable("propwash.server.value.none"),
					unlimitedFor
			);
		}

		Component limit = blocks(rules.maxPilotDistance());
		return rules.unlimitedRangeEnabled()
				? Component.translatable("propwash.server.value.limit_except", limit, unlimitedFor)
				: limit;
	}

	public static Component line(Row row) {
		// Styling a copy leaves the row's own value unchanged.
		return Component.translatable("propwash.server.rule.line", row.label(), row.value().copy().withStyle(ChatFormatting.AQUA));
	}

	/** Who may generate new chunks. */
	public static Component generators(ServerRulesS2C rules) {
		// The world rule wins. When it is off, the config values are not consulted.
		if (!WorldRules.current().on(WorldRuleSpecs.DRONES_GENERATE_CHUNKS)) {
			return Component.translatable("propwash.server.value.world_rule_off");
		}

		// Unrestricted generation or level 0 means everyone, level 5 or above means nobody, and
		// the levels in between are shown as numbers.
		if (!rules.onlyGeneratedChunks() || rules.generateChunksPermissionLevel() <= 0) {
			return Component.translatable("propwash.server.value.everyone");
		}

		if (rules.generateChunksPermissionLevel() >= ServerRulesConfig.GENERATE_NOBODY) {
			return Component.translatable("propwash.server.value.nobody");
		}

		return Component.translatable("propwash.server.value.level", rules.generateChunksPermissionLevel());
	}

	public static Component yesNo(boolean value) {
		return Component.translatable(value ? "propwash.server.value.yes" : "propwash.server.value.no");
	}

	public static Component blocks(double blocks) {
		if (!Double.isFinite(blocks)) {
			return Component.translatable("propwash.server.value.unlimited");
		}

		// Rounded to whole blocks, so 160.4 shows as 160.
		return Component.translatable("propwash.server.value.blocks", Math.round(blocks));
	}

	public static Component speed(double blocksPerSecond) {
		// Zero or below reads as unlimited, which matches the config rule that 0 disables the
		// speed cap. NaN and infinities are also shown as unlimited.
		if (blocksPerSecond <= 0.0 || !Double.isFinite(blocksPerSecond)) {
			return Component.translatable("propwash.server.value.unlimited");
		}

		// The second argument converts to km/h by the factor 3.6, so 100 blocks per second shows
		// as 360.
		return Component.translatable("propwash.server.value.speed", Math.round(blocksPerSecond),
				String.format(Locale.ROOT, "%.0f", blocksPerSecond * 3.6));
	}

	public static MutableComponent decimal(double value) {
		// Uses Locale.ROOT so the digits do not depend on the server's locale.
		return Component.literal(String.format(Locale.ROOT, "%.0f", value));
	}

	public record Row(Component label, Component value) {
	}
}
