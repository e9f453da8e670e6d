package de.synetra.propwash.drone.client.render;

import java.util.ArrayList;
import java.util.List;

import org.joml.Vector3fc;
import org.jspecify.annotations.Nullable;

/**
 * Erkennt prozedural, welche Quads eines Ducted-Rahmens zum Schutzbügel
 * gehören: alle Ecken liegen in einem Ring um eine Motorachse, und es
 * gibt mindestens {@link #MIN_COPIES} Quads mit gleicher Signatur.
 *
 * Reine Mathematik, folglich ohne Minecraft-Umgebung testbar.
 */
public final class FpvGuardZone {

	/** Innenradius des Rings als Anteil des Propellerradius. */
	public static final float INNER_FACTOR = 0.97f;

	/** Außenradius: Propellerradius plus max(6 mm, 0,2 × Radius). */
	public static final float OUTER_MARGIN_MM = 6f;
	public static final float OUTER_MARGIN_FACTOR = 0.2f;

	public static final int QUAD_FLOATS = 12;

	/** Mindestzahl gleicher Kopien, ab der eine Signaturfamilie als Bügel gilt. */
	public static final int MIN_COPIES = 5;

	/** Toleranz beim Vergleich der {@link #signature Kopiensignaturen}, mm. */
	public static final float SIGNATURE_TOLERANCE_MM = 0.02f;

	private final float[] axisX;
	private final float[] axisZ;
	private final float inner;
	private final float outer;

	public FpvGuardZone(float[] axisX, float[] axisZ, float propRadiusMm) {
		// At least one axis is required, and the X and Z arrays pair by index.
		if (axisX.length != axisZ.length || axisX.length == 0) {
			throw new IllegalArgumentException("Achsen ungleich lang");
		}
		// The radius is clamped to at least 1 mm, so zero or negative sizes still give a ring.
		// Example: radius 63.5 gives inner 61.6 and outer 63.5 + max(6, 12.7) = 76.2. Radius 20
		// gives inner 19.4 and outer 26.
		float prop = Math.max(1f, propRadiusMm);
		this.axisX = axisX.clone();
		this.axisZ = axisZ.clone();
		this.inner = prop * INNER_FACTOR;
		this.outer = prop + Math.max(OUTER_MARGIN_MM, OUTER_MARGIN_FACTOR * prop);
	}

	/**
	 * Die Zone eines Ducted-Rahmens; {@code null} für offene Rahmen, ohne
	 * Motoren oder ohne Propellergröße.
	 */
	public static @Nullable FpvGuardZone of(boolean ducted, Vector3fc[] motorsMm, float maxPropMm) {
		if (!ducted || motorsMm.length == 0 || maxPropMm <= 0f) {
			return null;
		}
		float[] x = new float[motorsMm.length];
		float[] z = new float[motorsMm.length];
		for (int i = 0; i < motorsMm.length; i++) {
			x[i] = motorsMm[i].x();
			z[i] = motorsMm[i].z();
		}
		// maxPropMm is a diameter and is halved to get the radius.
		return new FpvGuardZone(x, z, maxPropMm * 0.5f);
	}

	/** Ob das Viereck (12 floats, mm) ein Schutzbügel-Kandidat ist. */
	public boolean contains(float[] quad) {
		// A 12-float quad is checked as four corners.
		return contains(quad, 0, quad.length / 3);
	}

	/** Wie {@link #contains}, jede Ecke {@code [offset..offset + 3 * vertices)}. */
	public boolean contains(float[] xyz, int offset, int vertices) {
		if (vertices <= 0) return false;
		for (int axis = 0; axis < axisX.length; axis++) {
			if (around(axis, xyz, offset, vertices)) return true;
		}
		return false;
	}

	/**
	 * Welche der Quads Schutzbügel sind: Quads um eine Achse werden nach
	 * Signatur gruppiert, und nur Gruppen mit mindestens
	 * {@link #MIN_COPIES} Mitgliedern zählen.
	 */
	public boolean[] select(float[] xyz) {
		int quads = xyz.length / QUAD_FLOATS;
		boolean[] guards = new boolean[quads];
		List<Cluster> copies = new ArrayList<>();
		for (int quad = 0; quad < quads; quad++) {
			int offset = quad * QUAD_FLOATS;
			// The first matching axis wins where the rings of neighbouring motors overlap, so each
			// quad belongs to at most one axis.
			int axis = axisOf(xyz, offset, 4);
			if (axis < 0) continue;
			float[] signature = signature(axis, xyz, offset);
			Cluster copy = null;
			// New signatures are compared with each cluster's first signature. Quads that drift by
			// small steps therefore do not chain into one family.
			for (Cluster candidate : copies) {
				if (candidate.axis == axis && candidate.matches(signature)) {
					copy = candidate;
					break;
				}
			}
			if (copy == null) {
				copy = new Cluster(axis, signature);
				copies.add(copy);
			}
			copy.members.add(quad);
		}
		for (Cluster copy : copies) {
			// Groups with fewer than 5 members are dropped as single parts that merely lie inside
			// the ring.
			if (copy.members.size() < MIN_COPIES) continue;
			for (int quad : copy.members) guards[quad] = true;
		}
		return guards;
	}

	/** Die Motorachse des Vierecks, falls es um eine herum sitzt. */
	private int axisOf(float[] xyz, int offset, int vertices) {
		for (int axis = 0; axis < axisX.length; axis++) {
			if (around(axis, xyz, offset, vertices)) return axis;
		}
		return -1;
	}

	/** Signatur einer Kopie: Bereich der Achsabstände und der Höhen. */
	private float[] signature(int axis, float[] xyz, int offset) {
		float rMin = Float.POSITIVE_INFINITY, rMax = Float.NEGATIVE_INFINITY;
		float yMin = Float.POSITIVE_INFINITY, yMax = Float.NEGATIVE_INFINITY;
		for (int vertex = 0; vertex < 4; vertex++) {
			int at = offset + vertex * 3;
			float dx = xyz[at] - axisX[axis], dz = xyz[at + 2] - axisZ[axis];
			// Only the XZ distance counts toward the radius. The height range is kept separately,
			// so rings at different heights form separate families.
			float r = (float) Math.sqrt(dx * dx + dz * dz);
			rMin = Math.min(rMin, r);
			rMax = Math.max(rMax, r);
			yMin = Math.min(yMin, xyz[at + 1]);
			yMax = Math.max(yMax, xyz[at + 1]);
		}
		return new float[] {rMin, rMax, yMin, yMax};
	}

	private boolean around(int axis, float[] xyz, int offset, int vertices) {
		float inner2 = inner * inner, outer2 = outer * outer;
		for (int vertex = 0; vertex < vertices; vertex++) {
			int at = offset + vertex * 3;
			float x = xyz[at], z = xyz[at + 2];
			// A non-finite X or Z rejects the quad. Y is not checked here.
			if (!Float.isFinite(x) || !Float.isFinite(z)) return false;
			float dx = x - axisX[axis], dz = z - axisZ[axis];
			float d2 = dx * dx + dz * dz;
			// Squared distances avoid a square root. Both ring boundaries are inclusive.
			if (d2 < inner2 || d2 > outer2) return false;
		}
		return true;
	}

	/** Innenradius des Rings, mm. */
	public float innerRadiusMm() { return inner; }

	public float outerRadiusMm() { return outer; }

	public int axes() { return axisX.length; }

	/** Eine Signaturfamilie: Quads gleicher Signatur um eine Achse. */
	private static final class Cluster {
		final int axis;
		final float[] signature;
		final List<Integer> members = new ArrayList<>();

		Cluster(int axis, float[] signature) {
			this.axis = axis;
			this.signature = signature;
		}

		boolean matches(float[] candidate) {
			for (int i = 0; i < signature.length; i++) {
				// Every component must lie within 0.02 mm of the cluster's signature.
				if (Math.abs(signature[i] - candidate[i]) > SIGNATURE_TOLERANCE_MM) return false;
			}
			return true;
		}
	}
}
