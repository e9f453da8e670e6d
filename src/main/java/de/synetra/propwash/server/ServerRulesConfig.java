package de.synetra.propwash.server;

import de.synetra.propwash.config.JsonConfig;

import java.util.function.IntPredicate;

/** Server-wide rules for piloting drones, stored in the "server" config. */
public final class ServerRulesConfig {
	/** Default pilot link range, in blocks. */
	public static final double DEFAULT_MAX_PILOT_DISTANCE = 160.0;

	/** Default max drone speed in blocks/second. */
	public static final double DEFAULT_MAX_DRONE_SPEED = 100.0;
	/**
	 * Stays inside StreamBudget's 2 to 32 chunk range, which validate enforces.
	 */
	public static final int DEFAULT_DRONE_VIEW_DISTANCE = 12;
	/**
	 * One view at the default distance costs (2 * 14 + 1)^2 = 841 chunks, so four such views
	 * (3364) fit and a fifth (4205) does not.
	 */
	public static final int DEFAULT_MAX_STREAMED_CHUNKS = 4096;
	public static final int DEFAULT_CHUNK_CHECKS_PER_TICK = 48;
	public static final int DEFAULT_GENERATE_CHUNKS_PERMISSION_LEVEL = 0;
	/** Permission level that nobody has, so no pilot may generate chunks. */
	public static final int GENERATE_NOBODY = 5;
	public static final double DEFAULT_BATTERY_CHARGE_SECONDS = 90.0;
	public static final double DEFAULT_BATTERY_CHARGE_EXPONENT = 0.5;
	public static final double DEFAULT_BATTERY_CHARGE_MIN_SECONDS = 20.0;
	public static final double DEFAULT_REDSTONE_CHARGE_MULTIPLIER = 2.0;

	/**
	 * validate is handed to the config as its validator, so values go through the clamps below.
	 */
	public static final JsonConfig<ServerRulesConfig> CONFIG = JsonConfig.create(
			"server", ServerRulesConfig.class, ServerRulesConfig::new, ServerRulesConfig::validate
	);

	/** Minimum op level required to pilot a drone on this server. 0 = everyone, levels 1-4 are op levels. */
	public int pilotPermissionLevel = 0;

	/** Whether some pilots may fly without the pilot distance limit. */
	public boolean allowUnlimitedRange = true;

	/** Minimum level allowed to fly without the pilot distance limit. 0 = everyone, levels 1-4 are op levels. */
	public int unlimitedRangePermissionLevel = 0;

	/** Maximum distance between a pilot and their piloted drone, in blocks. */
	public double maxPilotDistance = DEFAULT_MAX_PILOT_DISTANCE;

	/** Maximum speed of a drone, in blocks per second. 0 disables the limit. */
	public double maxDroneSpeed = DEFAULT_MAX_DRONE_SPEED;

	/** View distance in chunks streamed around a drone. */
	public int droneViewDistance = DEFAULT_DRONE_VIEW_DISTANCE;

	/** Chunk budget shared by all streamed drone views. */
	public int maxStreamedChunks = DEFAULT_MAX_STREAMED_CHUNKS;

	/** How many chunks are checked each tick. */
	public int chunkChecksPerTick = DEFAULT_CHUNK_CHECKS_PER_TICK;

	/** When enabled, drone views only stream already generated chunks unless a pilot may generate new ones. */
	public boolean onlyGeneratedChunks = true;

	/** Minimum level a pilot needs to make chunks that do not exist yet. 0 = everyone, 5 = nobody. */
	public int generateChunksPermissionLevel = DEFAULT_GENERATE_CHUNKS_PERMISSION_LEVEL;

	/** Whether the host can always make new chunks. */
	public boolean hostGeneratesChunks = true;

	/** Whether drones may be piloted inside spawn protection. */
	public boolean allowPilotingInSpawnProtection = true;

	/** Base charging time in seconds from empty to full. */
	public double batteryChargeSeconds = DEFAULT_BATTERY_CHARGE_SECONDS;

	/** How much a battery's capacity affects its charge time. */
	public double batteryChargeCapacityExponent = DEFAULT_BATTERY_CHARGE_EXPONENT;

	/** Shortest possible base charging time in seconds. */
	public double batteryChargeMinSeconds = DEFAULT_BATTERY_CHARGE_MIN_SECONDS;

	/** Charge time multiplier applied by redstone power. */
	public double redstoneChargeMultiplier = DEFAULT_REDSTONE_CHARGE_MULTIPLIER;

	/** Whether race courses in the world are enabled. */
	public boolean worldCourses = true;

	/** Whether players on this server may spectate drones. */
	public boolean allowSpectating = true;

	public static ServerRulesConfig get() {
		return CONFIG.get();
	}

	/** Clamps every value into its valid range. */
	public static void validate(ServerRulesConfig config) {
		// Piloting and unlimited range only take levels 0 to 4; unlike the chunk generation level,
		// they cannot be set to "nobody".
		config.pilotPermissionLevel = clamp(config.pilotPermissionLevel, 0, 4);
		config.unlimitedRangePermissionLevel = clamp(config.unlimitedRangePermissionLevel, 0, 4);
		// Doubles get a fallback because Math.min and Math.max pass NaN through, so a NaN or
		// infinite value would survive a plain clamp.
		config.maxPilotDistance = clamp(config.maxPilotDistance, 16.0, 1_000_000.0, DEFAULT_MAX_PILOT_DISTANCE);
		// The lower bound of 0 keeps "no speed limit" available.
		config.maxDroneSpeed = clamp(config.maxDroneSpeed, 0.0, 10_000.0, DEFAULT_MAX_DRONE_SPEED);
		config.droneViewDistance = clamp(config.droneViewDistance, StreamBudget.MIN_VIEW_DISTANCE, StreamBudget.MAX_VIEW_DISTANCE);
		// The budget never drops below the cost of one minimum view: (2 * 4 + 1)^2 = 81 chunks.
		config.maxStreamedChunks = clamp(config.maxStreamedChunks, StreamBudget.cost(StreamBudget.MIN_VIEW_DISTANCE), 1_000_000);
		config.chunkChecksPerTick = clamp(config.chunkChecksPerTick, 1, 1024);
		// Unlike the other levels, this one accepts GENERATE_NOBODY.
		config.generateChunksPermissionLevel = clamp(config.generateChunksPermissionLevel, 0, GENERATE_NOBODY);
		config.batteryChargeSeconds = clamp(config.batteryChargeSeconds, 10.0, 3600.0, DEFAULT_BATTERY_CHARGE_SECONDS);
		config.batteryChargeCapacityExponent = clamp(config.batteryChargeCapacityExponent, 0.0, 1.0, DEFAULT_BATTERY_CHARGE_EXPONENT);
		config.batteryChargeMinSeconds = clamp(config.batteryChargeMinSeconds, 1.0, 3600.0, DEFAULT_BATTERY_CHARGE_MIN_SECONDS);
		config.redstoneChargeMultiplier = clamp(config.redstoneChargeMultiplier, 1.0, 10.0, DEFAULT_REDSTONE_CHARGE_MULTIPLIER);
	}

	/**
	 * Whether generating new chunks from a drone's view is allowed.
	 *
	 * @param host               whether this player is the host
	 * @param hasPermissionLevel asks whether the pilot has the given op level
	 */
	public boolean allowsGeneration(boolean host, IntPredicate hasPermissionLevel) {
		// With streaming not limited to generated chunks, nothing else is checked.
		if (!onlyGeneratedChunks) {
			return true;
		}
		// The host is checked before the permission level, so a host passes even when the level is
		// GENERATE_NOBODY.
		if (hostGeneratesChunks && host) {
			return true;
		}

		// The predicate is never asked about level 5, which no player holds.
		return generateChunksPermissionLevel < GENERATE_NOBODY && hasPermissionLevel.test(generateChunksPermissionLevel);
	}

	/** A field-for-field copy. */
	public ServerRulesConfig copy() {
		ServerRulesConfig copy = new ServerRulesConfig();
		copy.assign(this);
		return copy;
	}

	/**
	 * Lists every field by hand; a field left out here is lost in copy().
	 */
	public void assign(ServerRulesConfig other) {
		this.pilotPermissionLevel = other.pilotPermissionLevel;
		this.allowUnlimitedRange = other.allowUnlimitedRange;
		this.unlimitedRangePermissionLevel = other.unlimitedRangePermissionLevel;
		this.maxPilotDistance = other.maxPilotDistance;
		this.maxDroneSpeed = other.maxDroneSpeed;
		this.droneViewDistance = other.droneViewDistance;
		this.maxStreamedChunks = other.maxStreamedChunks;
		this.chunkChecksPerTick = other.chunkChecksPerTick;
		this.onlyGeneratedChunks = other.onlyGeneratedChunks;
		this.generateChunksPermissionLevel = other.generateChunksPermissionLevel;
		this.hostGeneratesChunks = other.hostGeneratesChunks;
		this.allowPilotingInSpawnProtection = other.allowPilotingInSpawnProtection;
		this.batteryChargeSeconds = other.batteryChargeSeconds;
		this.batteryChargeCapacityExponent = other.batteryChargeCapacityExponent;
		this.batteryChargeMinSeconds = other.batteryChargeMinSeconds;
		this.redstoneChargeMultiplier = other.redstoneChargeMultiplier;
		this.worldCourses = other.worldCourses;
		this.allowSpectating = other.allowSpectating;
	}

	private static int clamp(int value, int min, int max) {
		return Math.max(min, Math.min(max, value));
	}

	/**
	 * Any non-finite value, including NaN, returns the fallback before clamping.
	 */
	private static double clamp(double value, double min, double max, double fallback) {
		if (!Double.isFinite(value)) {
			return fallback;
		}

		return Math.max(min, Math.min(max, value));
	}
}
