/*
 * Precomputes sample points on four propeller disks, in a lens-centred, tilt-corrected frame, and
 * answers whether those disks or optional guard points fall inside a view frustum given as
 * half-angle tangents. The constructor passes through toCamera each disk's 24 rim points plus its
 * hub centre, a half-radius inner ring with one extra point toward the lens, and any guard points.
 * The nearest of all these points inside a wide 85° cone gives nearScale, the factor that would
 * move that point out to 55 mm. The visibility queries only read these cached arrays. The static
 * pushScale turns a depth and that factor into a per-point scale.
 */
package de.synetra.propwash.drone.client.render;

import de.synetra.propwash.build.DroneBuild;
import de.synetra.propwash.sim.FpvRig;

import org.joml.Vector3f;
import org.joml.Vector3fc;

public final class FpvPropGeometry {
	public static final int SLOTS = 4;
	public static final int RIM_SAMPLES = 24;
	public static final int INNER_SAMPLES = 12;
	public static final float DISK_LIFT_MM = 2.5F;

	/**
	 * Depth that nearScale aims to bring the nearest point to; pushScale also uses it as the
	 * threshold below which it compresses depths.
	 */
	public static final float NEAR_TARGET_MM = 55.0F;

	public static final float MAX_NEAR_SCALE = 12.0F;

	public static final float MIN_DEPTH_MM = 1.0F;

	/**
	 * About 11.43, so the constructor's cone test accepts nearly everything in front of the lens,
	 * and nearScale does not depend on the field of view passed to the queries.
	 */
	public static final float CONE_TAN = (float) Math.tan(Math.toRadians(85.0));

	/**
	 * pushScale maps scaled depths under 55 mm into the 52..55 mm band.
	 */
	public static final float NEAR_FLOOR_MM = 52.0F;

	/**
	 * Shared empty array for the constructor without guards; it leaves guards with length zero.
	 */
	private static final float[] NO_POINTS = new float[0];

	/**
	 * Per slot, 25 xyz triplets in the camera frame: 24 rim points, then the hub centre.
	 */
	private final float[][] samples;

	/**
	 * Per slot, 13 triplets: 12 half-radius points, then the point toward the lens.
	 */
	private final float[][] inner;

	private final float[] guards;
	private final Vector3fc[] hubs;
	private final float radiusMm;
	private final Vector3fc lensMm;
	private final float tiltDegrees;

	private final float nearScale;

	public FpvPropGeometry(Vector3fc[] hubsMm, float propRadiusMm, Vector3fc lensMm, float tiltDegrees) {
		this(hubsMm, propRadiusMm, lensMm, tiltDegrees, NO_POINTS);
	}

	public FpvPropGeometry(Vector3fc[] hubsMm, float propRadiusMm, Vector3fc lensMm, float tiltDegrees, float[] guardPointsMm) {
		// Slot indices 0..3 are used later without bounds checks, so exactly four hubs are
		// required.
		if (hubsMm.length != SLOTS) {
			throw new IllegalArgumentException("Es gibt genau 4 Props");
		}
		this.hubs = new Vector3fc[SLOTS];
		this.samples = new float[SLOTS][];
		this.inner = new float[SLOTS][];
		// toCamera and innerSamples read radiusMm, lensMm and tiltDegrees, so these three must be
		// assigned before the loop below; the floor keeps a zero or negative radius from
		// collapsing the ring.
		this.radiusMm = Math.max(MIN_DEPTH_MM, propRadiusMm);
		this.lensMm = new Vector3f(lensMm);
		// A non-finite tilt is treated as 0 so toCamera's sine and cosine stay finite.
		this.tiltDegrees = Float.isFinite(tiltDegrees) ? tiltDegrees : 0.0F;
		// Stays infinite if no point passes the cone test, which makes nearScale 1.
		float nearest = Float.POSITIVE_INFINITY;
		for (int slot = 0; slot < SLOTS; slot++) {
			this.hubs[slot] = new Vector3f(hubsMm[slot]);
			float[] points = new float[(RIM_SAMPLES + 1) * 3];
			Vector3f camera = new Vector3f();
			for (int i = 0; i <= RIM_SAMPLES; i++) {
				float x = hubsMm[slot].x();
				float z = hubsMm[slot].z();
				// The last index, i == RIM_SAMPLES, gets no offset and so is the hub centre.
				if (i < RIM_SAMPLES) {
					double angle = 2.0 * Math.PI * i / RIM_SAMPLES;
					x += (float) Math.cos(angle) * radiusMm;
					z += (float) Math.sin(angle) * radiusMm;
				}
				toCamera(x, hubsMm[slot].y() + DISK_LIFT_MM, z, camera);
				points[i * 3] = camera.x;
				points[i * 3 + 1] = camera.y;
				points[i * 3 + 2] = camera.z;
				// The camera looks along -z, so points behind the lens get a depth of zero or less
				// and fail the test.
				float depth = -camera.z;
				if (depth > MIN_DEPTH_MM && Math.abs(camera.x) < depth * CONE_TAN && Math.abs(camera.y) < depth * CONE_TAN) {
					nearest = Math.min(nearest, depth);
				}
			}
			this.samples[slot] = points;
			this.inner[slot] = innerSamples(hubsMm[slot]);
			for (int i = 0; i + 2 < this.inner[slot].length; i += 3) {
				float depth = -this.inner[slot][i + 2];
				if (depth > MIN_DEPTH_MM
						&& Math.abs(this.inner[slot][i]) < depth * CONE_TAN
						&& Math.abs(this.inner[slot][i + 1]) < depth * CONE_TAN) {
					nearest = Math.min(nearest, depth);
				}
			}
		}
		// The length is rounded down to whole triplets: 7 floats keep 6, i.e. two guard points,
		// and the loop condition drops the leftover value.
		this.guards = new float[(guardPointsMm.length / 3) * 3];
		Vector3f camera = new Vector3f();
		for (int i = 0; i + 2 < guardPointsMm.length; i += 3) {
			toCamera(guardPointsMm[i], guardPointsMm[i + 1], guardPointsMm[i + 2], camera);
			this.guards[i] = camera.x;
			this.guards[i + 1] = camera.y;
			this.guards[i + 2] = camera.z;
			float depth = -camera.z;
			if (depth > MIN_DEPTH_MM && Math.abs(camera.x) < depth * CONE_TAN && Math.abs(camera.y) < depth * CONE_TAN) {
				nearest = Math.min(nearest, depth);
			}
		}
		// Example: nearest 11 mm gives 55/11 = 5; nearest 2 mm gives 27.5, clamped to 12; nearest
		// 100 mm gives 0.55, clamped to 1.
		this.nearScale = Float.isFinite(nearest)
			? Math.clamp(NEAR_TARGET_MM / nearest, 1.0F, MAX_NEAR_SCALE)
			: 1.0F;
	}

	/**
	 * If depth times scale reaches 55 mm, scale is returned as is. Otherwise the result places the
	 * point between 52 and 55 mm. Example: depth 4, scale 5 gives scaled 20, target 52 + 3·20/55 ≈
	 * 53.09, result ≈ 13.27. Depth 20, scale 5 gives 100, result 5. Depths at or below zero are
	 * divided as 1e-4.
	 */
	public static float pushScale(float depthMm, float nearScale) {
		// A non-finite or sub-1 factor becomes at least 1.
		float scale = Float.isFinite(nearScale) ? Math.max(1.0F, nearScale) : 1.0F;
		float scaled = depthMm * scale;
		if (scaled >= NEAR_TARGET_MM) {
			return scale;
		}
		float target = NEAR_FLOOR_MM + 3.0F * Math.max(0.0F, scaled) / NEAR_TARGET_MM;
		return target / Math.max(depthMm, 1.0e-4F);
	}

	public boolean guardsVisible(float tanHalfX, float tanHalfY) {
		return inView(this.guards, tanHalfX, tanHalfY);
	}

	public int guardPoints() {
		return this.guards.length / 3;
	}

	/**
	 * Uses the same inclusive frustum test as inView, but counts every hit instead of stopping at
	 * the first one.
	 */
	public int visibleGuardPoints(float tanHalfX, float tanHalfY) {
		int count = 0;
		for (int i = 0; i + 2 < this.guards.length; i += 3) {
			float depth = -this.guards[i + 2];
			if (depth > MIN_DEPTH_MM
					&& Math.abs(this.guards[i]) <= depth * tanHalfX
					&& Math.abs(this.guards[i + 1]) <= depth * tanHalfY) {
				count++;
			}
		}
		return count;
	}

	private float[] innerSamples(Vector3fc hub) {
		float[] points = new float[(INNER_SAMPLES + 1) * 3];
		Vector3f camera = new Vector3f();
		float y = hub.y() + DISK_LIFT_MM;
		for (int i = 0; i < INNER_SAMPLES; i++) {
			// The half-step offset puts the inner points between the rim angles; i = 0 lands at
			// 15°.
			double angle = 2.0 * Math.PI * (i + 0.5) / INNER_SAMPLES;
			toCamera(
				hub.x() + (float) Math.cos(angle) * radiusMm * 0.5F,
				y,
				hub.z() + (float) Math.sin(angle) * radiusMm * 0.5F,
				camera
			);
			points[i * 3] = camera.x;
			points[i * 3 + 1] = camera.y;
			points[i * 3 + 2] = camera.z;
		}
		// Horizontal hub-to-lens vector. The point is clamped to at most one radius from the hub.
		// Example: lens 40 mm away with radius 20 gives scale 0.5. If the lens lies within the
		// radius, the point is at the lens's x and z.
		float dx = lensMm.x() - hub.x();
		float dz = lensMm.z() - hub.z();
		float distance = (float) Math.sqrt(dx * dx + dz * dz);
		float scale = distance > radiusMm ? radiusMm / distance : 1.0F;
		toCamera(hub.x() + dx * scale, y, hub.z() + dz * scale, camera);
		points[INNER_SAMPLES * 3] = camera.x;
		points[INNER_SAMPLES * 3 + 1] = camera.y;
		points[INNER_SAMPLES * 3 + 2] = camera.z;
		return points;
	}

	/**
	 * Translates so the lens is the origin, then rotates about the x axis by -tilt; x passes
	 * through unchanged. The result is written into dest, which is returned.
	 */
	public Vector3f toCamera(float xMm, float yMm, float zMm, Vector3f dest) {
		float dx = xMm - lensMm.x();
		float dy = yMm - lensMm.y();
		float dz = zMm - lensMm.z();
		double tilt = Math.toRadians(-tiltDegrees);
		float cos = (float) Math.cos(tilt);
		float sin = (float) Math.sin(tilt);
		float tiltedY = dy * cos - dz * sin;
		float tiltedZ = dy * sin + dz * cos;
		return dest.set(dx, tiltedY, tiltedZ);
	}

	public boolean visible(int slot, float tanHalfX, float tanHalfY) {
		return inView(this.samples[slot], tanHalfX, tanHalfY)
			|| inView(this.inner[slot], tanHalfX, tanHalfY);
	}

	/**
	 * A point counts if it is more than 1 mm in front and within both tangents, edges inclusive;
	 * the first hit returns.
	 */
	private static boolean inView(float[] points, float tanHalfX, float tanHalfY) {
		for (int i = 0; i + 2 < points.length; i += 3) {
			float depth = -points[i + 2];
			if (depth > MIN_DEPTH_MM
					&& Math.abs(points[i]) <= depth * tanHalfX
					&& Math.abs(points[i + 1]) <= depth * tanHalfY) {
				return true;
			}
		}
		return false;
	}

	public boolean anyVisible(float tanHalfX, float tanHalfY) {
		for (int slot = 0; slot < SLOTS; slot++) {
			if (visible(slot, tanHalfX, tanHalfY)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Counts only rim and hub samples, not inner ones, so the maximum is 4 × 25 = 100.
	 */
	public int visibleSamples(float tanHalfX, float tanHalfY) {
		int count = 0;
		for (int slot = 0; slot < SLOTS; slot++) {
			float[] points = this.samples[slot];
			for (int i = 0; i + 2 < points.length; i += 3) {
				float depth = -points[i + 2];
				if (depth > MIN_DEPTH_MM
						&& Math.abs(points[i]) <= depth * tanHalfX
						&& Math.abs(points[i + 1]) <= depth * tanHalfY) {
					count++;
				}
			}
		}
		return count;
	}

	public static Vector3f lens(DroneBuild build) {
		double[] lens = FpvRig.lens(build);
		return new Vector3f((float) lens[0], (float) lens[1], (float) lens[2]);
	}

	public static float tanHalfFromDegrees(float fullDegrees) {
		// Clamping to 1..179 keeps the tangent of the half angle finite; 90° gives tan 45° = 1.
		float clamped = Math.clamp(fullDegrees, 1.0F, 179.0F);
		return (float) Math.tan(Math.toRadians(clamped * 0.5));
	}

	public float nearScale() {
		return this.nearScale;
	}

	public Vector3fc hub(int slot) {
		return this.hubs[slot];
	}

	public Vector3fc lensMm() {
		return this.lensMm;
	}

	public float tiltDegrees() {
		return this.tiltDegrees;
	}

	public float radiusMm() {
		return this.radiusMm;
	}
}
