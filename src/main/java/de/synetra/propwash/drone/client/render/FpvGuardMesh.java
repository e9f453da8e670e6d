package de.synetra.propwash.drone.client.render;

import java.util.List;

import net.minecraft.client.renderer.rendertype.RenderType;

/**
 * Der prozedural erkannte Schutzbügel eines Ducted-Rahmens.
 *
 * Geometrie in mm, Batches pro {@link RenderType}. Leer heißt: kein
 * Bügel erkannt, gezeichnet wird dann gar nichts.
 */
public final class FpvGuardMesh {

	/**
	 * Shared empty mesh with no batches, no quads and a zero-length point array.
	 */
	public static final FpvGuardMesh EMPTY = new FpvGuardMesh(List.of());

	private final List<Batch> batches;
	private final float[] points;
	private final int quads;

	FpvGuardMesh(List<Batch> batches) {
		// Copied, so later changes to the caller's list do not alter this mesh.
		this.batches = List.copyOf(batches);
		int quads = 0;
		for (Batch batch : this.batches) quads += batch.quads();
		this.quads = quads;
		// Each batch's xyz length must be a multiple of 12. Points are concatenated in batch
		// order, so quad k of the mesh is quad k across the batches.
		this.points = new float[quads * FpvGuardZone.QUAD_FLOATS];
		int at = 0;
		for (Batch batch : this.batches) {
			System.arraycopy(batch.xyz, 0, points, at, batch.xyz.length);
			at += batch.xyz.length;
		}
	}

	public boolean isEmpty() { return quads == 0; }

	public int quads() { return quads; }

	public List<Batch> batches() { return batches; }

	/** Alle Schutzbügel-Eckpunkte in mm, 12 floats je Viereck, als Kopie. */
	public float[] pointsMm() {
		return points.clone();
	}

	/** Intern: die geteilte Punktliste ohne Kopie (nicht verändern). */
	float[] points() { return points; }

	/** Geometrie eines {@link RenderType}, in mm. */
	public record Batch(
			RenderType type, float[] xyz, float[] uv, float[] normals, int[] argb) {

		/**
		 * Integer division, so a partial trailing quad is not counted.
		 */
		public int quads() { return xyz.length / FpvGuardZone.QUAD_FLOATS; }
	}
}
