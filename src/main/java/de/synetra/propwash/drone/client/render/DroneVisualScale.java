package de.synetra.propwash.drone.client.render;

/**
 * Fixed visual scale constants of the drone models.
 */
public final class DroneVisualScale {

	/** Millimetres per model unit. */
	public static final float MILLIMETRES_PER_MODEL_UNIT = 8f;

	/** Model units per block. */
	public static final float MODEL_UNITS_PER_BLOCK = 16f;

	/** A block is one metre, or 1000 millimetres. */
	public static final float MILLIMETRES_PER_BLOCK = 1_000f;

	/** Millimetres covered by one block of model units. */
	public static final float MILLIMETRES_PER_MODEL_BLOCK =
			MILLIMETRES_PER_MODEL_UNIT * MODEL_UNITS_PER_BLOCK;

	/** Base pose scale of a drone model. */
	public static final float MODEL_UNIT_SCALE = 0.128f;

	/** {@code 1 / 128}: render units per millimetre. */
	public static final float MM_TO_UNITS = 1f / MILLIMETRES_PER_MODEL_BLOCK;

	private DroneVisualScale() {}

	/** Blocks per millimetre for the given visual size factor. */
	public static float blocksPerMillimetre(float visualScale) {
		// Example: visual scale 1 gives 0.001 block per millimetre, and scale 2 gives 0.002.
		return visualScale / MILLIMETRES_PER_BLOCK;
	}

	/** Pose scale of a model for the given visual size factor. */
	public static float poseScale(float visualScale) {
		// Example: visual scale 2 gives a pose scale of 0.256.
		return MODEL_UNIT_SCALE * visualScale;
	}
}
