/*
 * Builds and caches the guard mesh of a ducted frame, in mm. The synchronized `mesh` method clears
 * the shared cache whenever the resource generation changes, then looks up the item or shape by
 * identity together with the frame type. On a miss it builds the ring zone from the layout's four
 * motor slots. `fromItem` or `fromShape` then turns every quad into mm corners and keeps only
 * those the zone contains. `build` passes all kept quads to `FpvGuardZone.select` and groups the
 * chosen ones per `RenderType`, with UVs, normals and colours, into an `FpvGuardMesh`.
 */
package de.synetra.propwash.drone.client.render;

import de.synetra.propwash.build.FrameType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.model.geom.builders.UVPair;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.resources.model.geometry.BakedQuad;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector3fc;
import org.jspecify.annotations.Nullable;

/**
 * Herstellung des Schutzbügels für einen Rahmen, aus Item-Quads oder
 * einer Shape, zwischengespeichert bis zum nächsten Ressourcen-Reload.
 */
public final class FpvGuards {

	/** Obergrenze des Caches; darüber wird er geleert. */
	private static final int MAX_CACHED = 32;

	/**
	 * Colour used when a quad is not tinted or its tint index falls outside the layer's tint
	 * array.
	 */
	private static final int WHITE = 0xFFFFFFFF;

	/**
	 * Shared between calls and only touched inside the synchronized `mesh`; `generation` holds the
	 * resource generation these meshes were built for.
	 */
	private static final Map<Key, FpvGuardMesh> MESHES = new HashMap<>();
	private static int generation = Integer.MIN_VALUE;

	private FpvGuards() {}

	/** Die Bügelzone des Rahmens; {@code null} ohne Bügel. */
	public static @Nullable FpvGuardZone zone(FrameType frame, DroneLayout layout) {
		// Only slots 0 to 3 are read, so the zone always gets exactly four motor axes.
		Vector3fc[] motors = new Vector3fc[4];
		for (int slot = 0; slot < 4; slot++) {
			motors[slot] = layout.motor(slot);
		}
		return FpvGuardZone.of(frame.ducted, motors, frame.maxPropMm);
	}

	/** Schutzbügel des Rahmen-Slots, mm. */
	public static FpvGuardMesh mesh(DroneRenderState.PartSlot frame, FrameType type) {
		// When `useItem` is false the item is passed as null, which sends the lookup and the build
		// down the shape path.
		return mesh(frame.useItem ? frame.item : null, frame.solid, type);
	}

	/** Wie {@link #mesh(DroneRenderState.PartSlot, FrameType)}, für ein Assembly-Teil. */
	public static FpvGuardMesh mesh(DroneAssembly.Part frame, FrameType type) {
		return mesh(frame.item(), frame.solid(), type);
	}

	static synchronized FpvGuardMesh mesh(
			@Nullable ItemStackRenderState item, Shape solid, FrameType type) {
		// Open frames return before resources or the cache are touched, so no entry is ever stored
		// for them.
		if (!type.ducted) return FpvGuardMesh.EMPTY;
		DroneRenderResources res = DroneVisuals.resources();
		if (res.generation() != generation) {
			generation = res.generation();
			MESHES.clear();
		}
		// The item takes precedence over the shape as the cache source; `Key` compares by
		// identity, so an equal but distinct object misses the cache.
		Key key = new Key(item != null ? item : solid, type);
		FpvGuardMesh mesh = MESHES.get(key);
		if (mesh == null) {
			FpvGuardZone zone = zone(type, res.layout(type));
			mesh = zone == null ? FpvGuardMesh.EMPTY
					: item != null ? fromItem(item, zone) : fromShape(solid, zone);
			// There is no eviction: once 32 meshes are stored the whole map is cleared and the new
			// mesh becomes its first entry.
			if (MESHES.size() >= MAX_CACHED) MESHES.clear();
			MESHES.put(key, mesh);
		}
		return mesh;
	}

	static FpvGuardMesh fromItem(ItemStackRenderState item, FpvGuardZone zone) {
		QuadCapture.Result captured = QuadCapture.of(item);
		// Sondermodelle werden nicht untersucht.
		if (captured.special()) return FpvGuardMesh.EMPTY;
		List<Candidate> candidates = new ArrayList<>();
		Vector3f p = new Vector3f(), n = new Vector3f();
		for (QuadCapture.Layer layer : captured.layers()) {
			Matrix4f pose = layer.pose();
			int[] tints = layer.tints();
			for (BakedQuad quad : layer.quads().all()) {
				float[] xyz = new float[FpvGuardZone.QUAD_FLOATS];
				for (int i = 0; i < 4; i++) {
					pose.transformPosition(quad.position(i), p);
					// Dividing by `MM_TO_UNITS` (1/128) multiplies by 128, so a transformed
					// coordinate of 0.5 becomes 64 mm, the unit the zone radii use.
					xyz[i * 3] = p.x / DroneVisualScale.MM_TO_UNITS;
					xyz[i * 3 + 1] = p.y / DroneVisualScale.MM_TO_UNITS;
					xyz[i * 3 + 2] = p.z / DroneVisualScale.MM_TO_UNITS;
				}
				// A ring test alone; the rule that a family needs at least `MIN_COPIES` members is
				// applied later in `build`.
				if (!zone.contains(xyz)) continue;
				BakedQuad.MaterialInfo info = quad.materialInfo();
				int tintIndex = info.tintIndex();
				int argb = info.isTinted() && tintIndex >= 0 && tintIndex < tints.length
						? tints[tintIndex] : WHITE;
				pose.transformDirection(quad.direction().getUnitVec3f(), n);
				// A zero-length direction is left as it is, because normalizing it would divide by
				// zero and give NaN components.
				if (n.lengthSquared() > 1e-12f) n.normalize();
				float[] uv = new float[8];
				for (int i = 0; i < 4; i++) {
					long packed = quad.packedUV(i);
					uv[i * 2] = UVPair.unpackU(packed);
					uv[i * 2 + 1] = UVPair.unpackV(packed);
				}
				// `n` and `p` are reused for every quad, so the normal is copied before it is
				// stored.
				candidates.add(new Candidate(info.itemRenderType(), xyz, uv, new int[] {argb, argb, argb, argb}, new Vector3f(n)));
			}
		}
		return build(candidates, zone);
	}

	static FpvGuardMesh fromShape(Shape shape, FpvGuardZone zone) {
		if (shape.isEmpty()) return FpvGuardMesh.EMPTY;
		List<Candidate> candidates = new ArrayList<>();
		Vector3f p = new Vector3f();
		RenderType type = DroneVisuals.solidType();
		// Shapes carry no texture coordinates, so every corner gets the same centre UV.
		float[] uv = {0.5f, 0.5f, 0.5f, 0.5f, 0.5f, 0.5f, 0.5f, 0.5f};
		// Only complete groups of four are read: with 10 vertices, quads start at 0 and 4, and
		// vertices 8 and 9 are skipped.
		for (int base = 0; base + 3 < shape.vertexCount(); base += 4) {
			float[] xyz = new float[FpvGuardZone.QUAD_FLOATS];
			for (int i = 0; i < 4; i++) {
				shape.position(base + i, p);
				xyz[i * 3] = p.x / DroneVisualScale.MM_TO_UNITS;
				xyz[i * 3 + 1] = p.y / DroneVisualScale.MM_TO_UNITS;
				xyz[i * 3 + 2] = p.z / DroneVisualScale.MM_TO_UNITS;
			}
			if (!zone.contains(xyz)) continue;
			int[] argb = {
					shape.color(base), shape.color(base + 1),
					shape.color(base + 2), shape.color(base + 3)
			};
			// The shape's normal at the quad's first vertex stands for the whole quad.
			candidates.add(new Candidate(type, xyz, uv, argb, new Vector3f(shape.normal(base, new Vector3f()))));
		}
		return build(candidates, zone);
	}

	/** Behält nur die von der Zone ausgewählten Kandidaten, gebündelt je RenderType. */
	private static FpvGuardMesh build(List<Candidate> candidates, FpvGuardZone zone) {
		if (candidates.isEmpty()) return FpvGuardMesh.EMPTY;
		// The candidates are flattened in order, so index i of `selected` refers to
		// `candidates.get(i)`.
		float[] all = new float[candidates.size() * FpvGuardZone.QUAD_FLOATS];
		for (int i = 0; i < candidates.size(); i++) {
			System.arraycopy(candidates.get(i).quad(), 0, all, i * FpvGuardZone.QUAD_FLOATS, FpvGuardZone.QUAD_FLOATS);
		}
		boolean[] selected = zone.select(all);
		// Insertion order keeps the batches in the order of each render type's first selected
		// quad.
		Map<RenderType, Builder> batches = new LinkedHashMap<>();
		for (int i = 0; i < selected.length; i++) {
			if (!selected[i]) continue;
			Candidate candidate = candidates.get(i);
			Builder builder = batches.computeIfAbsent(candidate.type(), ignored -> new Builder());
			builder.add(candidate.quad(), candidate.normal());
			for (int corner = 0; corner < 4; corner++) {
				builder.uv(candidate.uv()[corner * 2], candidate.uv()[corner * 2 + 1]);
				builder.color(candidate.argb()[corner]);
			}
		}
		return build(batches);
	}

	private static FpvGuardMesh build(Map<RenderType, Builder> batches) {
		if (batches.isEmpty()) return FpvGuardMesh.EMPTY;
		List<FpvGuardMesh.Batch> out = new ArrayList<>(batches.size());
		for (Map.Entry<RenderType, Builder> entry : batches.entrySet()) {
			out.add(entry.getValue().build(entry.getKey()));
		}
		return new FpvGuardMesh(out);
	}

	private record Candidate(RenderType type, float[] quad, float[] uv, int[] argb, Vector3f normal) { }

	private record Key(Object source, FrameType frame) {
		@Override
		public boolean equals(Object other) {
			// Identity comparison, matching the identity hash below, so lookups never call
			// `equals` on render states or shapes.
			return other instanceof Key key && key.source == source && key.frame == frame;
		}

		@Override
		public int hashCode() {
			return System.identityHashCode(source) * 31 + System.identityHashCode(frame);
		}
	}

	private static final class Builder {
		private final FloatList xyz = new FloatList(), uv = new FloatList(), normals = new FloatList();
		/**
		 * Four colours are appended per quad, one for each corner, in the same order as the UV
		 * pairs.
		 */
		private int[] argb = new int[64];
		private int colors;

		void add(float[] quad, Vector3f normal) {
			for (float value : quad) xyz.add(value);
			normals.add(normal.x);
			normals.add(normal.y);
			normals.add(normal.z);
		}

		void uv(float u, float v) {
			uv.add(u);
			uv.add(v);
		}

		void color(int color) {
			// Doubles the capacity when full, as `FloatList.add` does.
			if (colors == argb.length) argb = Arrays.copyOf(argb, argb.length * 2);
			argb[colors++] = color;
		}

		int quads() { return xyz.size() / FpvGuardZone.QUAD_FLOATS; }

		FpvGuardMesh.Batch build(RenderType type) {
			return new FpvGuardMesh.Batch(
					type, xyz.toArray(), uv.toArray(), normals.toArray(), Arrays.copyOf(argb, colors));
		}
	}

	private static final class FloatList {
		private float[] values = new float[256];
		private int size;

		void add(float value) {
			if (size == values.length) values = Arrays.copyOf(values, values.length * 2);
			values[size++] = value;
		}

		int size() { return size; }

		float[] toArray() { return Arrays.copyOf(values, size); }
	}
}
