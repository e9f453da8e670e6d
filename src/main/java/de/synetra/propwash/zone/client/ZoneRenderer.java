package de.synetra.propwash.zone.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import de.synetra.propwash.Constants;
import de.synetra.propwash.zone.Zone;
import de.synetra.propwash.zone.ZoneBox;
import de.synetra.propwash.zone.ZoneShape;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.LevelRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.util.ARGB;
import net.minecraft.util.LightCoordsUtil;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Draws every authored zone as a wireframe: each edge is a thin quad
 * oriented to face the camera, drawn over the {@code eyes} pipeline, plus a
 * faint translucent fill when close and a metre grid on the walls near the
 * camera.
 *
 * <p>Every vertex is emitted relative to the render-state camera position,
 * so the float coordinates handed to the buffer stay small.
 */
public final class ZoneRenderer {
	/** A pure white sprite, tinted per zone per vertex. */
	public static final Identifier WHITE = Constants.id("textures/entity/race/white.png");
	/** Race-legal zones. */
	public static final int RACE_LEGAL = 0x38D6FF;
	/** Zones that change physics: amber. */
	public static final int ASSISTED = 0xFFB020;
	/** Everything else: neutral grey. */
	public static final int NEUTRAL = 0xD8D8D8;
	/** The zone being edited right now. */
	public static final int DRAFT = 0x7CFF6B;

	/** Zones further than this (to the nearest face) are culled outright. */
	public static final double MAX_DISTANCE = 160.0;
	/** Within this range each wall shows a faint metre grid. */
	public static final double GRID_REACH = 14.0;
	/** The grid only covers this radius around the camera's foot on each wall: the budget stays flat no matter how big the zone is. */
	public static final double GRID_RADIUS = 7.0;

	/** Base edge half-width; grows gently with distance so far wires stay visible. */
	private static final double EDGE_HALF = 0.03;
	/**
	 * Half-width gained per block between the camera and a line's midpoint. At 100 blocks an edge
	 * is 0.03 + 0.12 = 0.15 wide on each side.
	 */
	private static final double EDGE_GROWTH = 0.0012;
	private static final float EDGE_ALPHA = 0.55f;
	private static final float GRID_ALPHA = 0.2f;
	/** Grid line half-width, a fraction of the edges' \u2014 it must read as subordinate. */
	private static final double GRID_HALF = 0.012;
	private static final float FILL_ALPHA = 0.045f;
	/** The translucent fill fades out completely at this distance. */
	private static final double FILL_REACH = 24.0;
	/** Segments of a cylinder rim. */
	private static final int CIRCLE = 48;
	/** Vertical edges of a cylinder. */
	private static final int PILLARS = 8;

	/**
	 * Created on first use by type() and then reused for every frame.
	 */
	private static @Nullable RenderType type;
	/** Zones drawn this frame (diagnostics). */
	private static int drawn;
	/** Frames in which the renderer looked at the zones (diagnostics): tells "ticking" from "not running". */
	private static long frames;

	private ZoneRenderer() {}

	/** Zones drawn last frame \u2014 surfaced in the diagnostics overlay. */
	public static int drawn() {
		return drawn;
	}

	/** Frames the renderer has processed, ever: proves the renderer is running, not just that zones exist. */
	public static long frames() {
		return frames;
	}

	private static RenderType type() {
		return type == null ? type = RenderTypes.eyes(WHITE) : type;
	}

	/**
	 * The side colour of a zone: race-legal first, physics-changing
	 * (assisted) amber next, neutral last.
	 */
	public static int color(Zone zone) {
		return zone.raceLegal() ? RACE_LEGAL : zone.changesPhysics() ? ASSISTED : NEUTRAL;
	}

	/** Submits every nearby zone as camera-facing wires (no submission at all when nothing is in range). */
	public static void submit(SubmitNodeCollector collector, PoseStack pose, LevelRenderState level) {
		var camera = level.cameraRenderState.pos;
		var mc = Minecraft.getInstance();
		// With no camera, no level or a hidden HUD, nothing is drawn and frames is not counted.
		// The count resets to 0 so the overlay never shows an old number.
		if (camera == null || mc.level == null || mc.gui.hud.isHidden()) {
			drawn = 0;
			return;
		}
		var editor = ZoneEditor.current();
		// Distance culling. A zone the editor is replacing is skipped; its
		// draft is drawn instead.
		List<Zone> near = new ArrayList<>();
		for (var zone : ClientZones.INSTANCE.zones()) {
			if (editor != null && editor.replaces(zone)) {
				continue;
			}
			// Squared distances are compared, so no square root is taken per zone: 160² = 25600.
			if (zone.box().distanceSq(zone.shape(), camera.x, camera.y, camera.z) <= MAX_DISTANCE * MAX_DISTANCE) {
				near.add(zone);
			}
		}
		var draft = editor == null ? null : editor.draft();
		// Counts culled stored zones only. The draft is drawn but not counted.
		drawn = near.size();
		// Counted even when nothing is in range, so a frame count that rises with drawn at 0 means
		// the renderer runs and culled everything.
		frames++;
		if (near.isEmpty() && draft == null) {
			return;
		}
		// The lambda captures near and draft as they are now. It runs later with the pose the
		// collector hands it.
		collector.order(1).submitCustomGeometry(pose, type(), (p, consumer) -> {
			var draw = new Draw(p, consumer, camera);
			for (var zone : near) {
				zone(draw, zone, color(zone), 1.0f);
			}
			if (draft != null) {
				// The draft is drawn stronger so it stands out.
				zone(draw, draft, DRAFT, 1.6f);
			}
		});
	}

	private static void zone(Draw draw, Zone zone, int rgb, float strength) {
		var box = zone.box();
		// Measured with the same distanceSq the cull used, so the fades below reach their floor
		// exactly at the cull radius.
		double distance = Math.sqrt(box.distanceSq(zone.shape(), draw.camera.x, draw.camera.y, draw.camera.z));
		// Wire alpha ramps down toward MAX_DISTANCE: far zones stay present
		// but recede instead of cutting off hard at the cull radius.
		float far = (float) Math.clamp(1.0 - distance / MAX_DISTANCE, 0.15, 1.0);
		// Example: at 80 blocks far = 0.5, so alpha = 0.55 × 0.5 → 70 of 255. For the draft at
		// close range it is 0.55 × 1.6 = 0.88 → 224. The min keeps a larger strength from passing
		// 1.
		int edge = ARGB.color(Math.round(255 * Math.min(1.0f, EDGE_ALPHA * strength * far)), rgb);
		// Linear fade that reaches zero at FILL_REACH. At 12 blocks it is 0.045 × 0.5 → about 6 of
		// 255.
		float fill = distance > FILL_REACH ? 0.0f : (float) (FILL_ALPHA * strength * (1.0 - distance / FILL_REACH));
		int face = ARGB.color(Math.round(255 * fill), rgb);
		// Any shape other than CYLINDER is drawn as a box.
		if (zone.shape() == ZoneShape.CYLINDER) {
			cylinder(draw, box, edge, face, rgb, strength);
		} else {
			box(draw, box, edge, face, rgb, strength);
		}
	}

	/**
	 * Eight horizontal edges (four per Y level) plus four verticals make the 12 edges of the box.
	 */
	private static void box(Draw draw, ZoneBox b, int edge, int face, int rgb, float strength) {
		double[] xs = {b.minX(), b.maxX()};
		double[] ys = {b.minY(), b.maxY()};
		double[] zs = {b.minZ(), b.maxZ()};
		for (double y : ys) {
			for (double z : zs) {
				draw.line(b.minX(), y, z, b.maxX(), y, z, edge);
			}
			for (double x : xs) {
				draw.line(x, y, b.minZ(), x, y, b.maxZ(), edge);
			}
		}
		for (double x : xs) {
			for (double z : zs) {
				draw.line(x, b.minY(), z, x, b.maxY(), z, edge);
			}
		}
		// The six faces are emitted only while the fill fade is above zero.
		if (ARGB.alpha(face) > 0) {
			draw.quad(
				b.minX(), b.minY(), b.minZ(), b.maxX(), b.minY(), b.minZ(),
				b.maxX(), b.maxY(), b.minZ(), b.minX(), b.maxY(), b.minZ(), face
			);
			draw.quad(
				b.minX(), b.minY(), b.maxZ(), b.maxX(), b.minY(), b.maxZ(),
				b.maxX(), b.maxY(), b.maxZ(), b.minX(), b.maxY(), b.maxZ(), face
			);
			draw.quad(
				b.minX(), b.minY(), b.minZ(), b.minX(), b.minY(), b.maxZ(),
				b.minX(), b.maxY(), b.maxZ(), b.minX(), b.maxY(), b.minZ(), face
			);
			draw.quad(
				b.maxX(), b.minY(), b.minZ(), b.maxX(), b.minY(), b.maxZ(),
				b.maxX(), b.maxY(), b.maxZ(), b.maxX(), b.maxY(), b.minZ(), face
			);
			draw.quad(
				b.minX(), b.minY(), b.minZ(), b.maxX(), b.minY(), b.minZ(),
				b.maxX(), b.minY(), b.maxZ(), b.minX(), b.minY(), b.maxZ(), face
			);
			draw.quad(
				b.minX(), b.maxY(), b.minZ(), b.maxX(), b.maxY(), b.minZ(),
				b.maxX(), b.maxY(), b.maxZ(), b.minX(), b.maxY(), b.maxZ(), face
			);
		}
		// Metre grid on whichever walls the camera is close to.
		var c = draw.camera;
		// All six walls are offered. gridAlpha drops every wall whose plane is farther than
		// GRID_REACH.
		gridX(draw, b, b.minX(), c, rgb, strength);
		gridX(draw, b, b.maxX(), c, rgb, strength);
		gridZ(draw, b, b.minZ(), c, rgb, strength);
		gridZ(draw, b, b.maxZ(), c, rgb, strength);
		gridY(draw, b, b.minY(), c, rgb, strength);
		gridY(draw, b, b.maxY(), c, rgb, strength);
	}

	/** Grid line colour strength for a camera at {@code planeDistance} from a wall, 0 = beyond {@link #GRID_REACH}. The grid is deliberately faint so it does not compete with the edges. */
	private static float gridAlpha(double planeDistance, float strength) {
		// Linear in the distance to the plane. At 7 blocks it is 0.2 × 0.5 = 0.1 for a normal
		// zone.
		if (planeDistance > GRID_REACH) {
			return 0.0f;
		}
		return (float) (GRID_ALPHA * strength * (1.0 - planeDistance / GRID_REACH));
	}

	/**
	 * The grid on a wall of constant X, patched around the camera's foot:
	 * lines every block within GRID_RADIUS, fading to transparent toward the
	 * rim so the grid dissolves instead of ending in a hard edge
	 * (along u = z, v = y).
	 */
	private static void gridX(Draw draw, ZoneBox b, double x, Vec3 c, int rgb, float strength) {
		// Distance to the wall's infinite plane. patch then clips the grid to the wall's extent,
		// so a camera beside the wall but far past its edge draws nothing.
		float alpha = gridAlpha(Math.abs(c.x - x), strength);
		if (alpha <= 0.0f) {
			return;
		}
		patch(
			draw, c.z, c.y, b.minZ(), b.maxZ(), b.minY(), b.maxY(), alpha, rgb,
			(u, v0, v1, colour) -> draw.grid(x, v0, u, x, v1, u, colour),
			(v, u0, u1, colour) -> draw.grid(x, v, u0, x, v, u1, colour)
		);
	}

	/** The grid on a wall of constant Z (along u = x, v = y). */
	private static void gridZ(Draw draw, ZoneBox b, double z, Vec3 c, int rgb, float strength) {
		float alpha = gridAlpha(Math.abs(c.z - z), strength);
		if (alpha <= 0.0f) {
			return;
		}
		patch(
			draw, c.x, c.y, b.minX(), b.maxX(), b.minY(), b.maxY(), alpha, rgb,
			(u, v0, v1, colour) -> draw.grid(u, v0, z, u, v1, z, colour),
			(v, u0, u1, colour) -> draw.grid(u0, v, z, u1, v, z, colour)
		);
	}

	/** The grid on a floor/ceiling (along u = x, v = z). */
	private static void gridY(Draw draw, ZoneBox b, double y, Vec3 c, int rgb, float strength) {
		float alpha = gridAlpha(Math.abs(c.y - y), strength);
		if (alpha <= 0.0f) {
			return;
		}
		patch(
			draw, c.x, c.z, b.minX(), b.maxX(), b.minZ(), b.maxZ(), alpha, rgb,
			(u, v0, v1, colour) -> draw.grid(u, y, v0, u, y, v1, colour),
			(v, u0, u1, colour) -> draw.grid(u0, y, v, u1, y, v, colour)
		);
	}

	/** A grid segment at a fixed coordinate, running from {@code from} to {@code to} along the other axis of a patch. */
	private interface Segment {
		void draw(double fixed, double from, double to, int colour);
	}

	/**
	 * Emits the u-lines ({@code alongV}) and v-lines ({@code alongU}) of a
	 * wall patch around the camera's foot. Lines fade twice: the overall
	 * {@code alpha} by distance, and each line by its offset from the
	 * camera's row. Every segment is clipped to the circle of
	 * {@link #GRID_RADIUS} around the camera.
	 */
	private static void patch(
		Draw draw, double cu, double cv, double minU, double maxU, double minV, double maxV,
		float alpha, int rgb, Segment alongV, Segment alongU
	) {
		// The camera's square of ±GRID_RADIUS, clipped to the wall. It is empty when the camera's
		// foot is more than GRID_RADIUS outside the wall.
		double u0 = Math.max(minU, cu - GRID_RADIUS), u1 = Math.min(maxU, cu + GRID_RADIUS);
		double v0 = Math.max(minV, cv - GRID_RADIUS), v1 = Math.min(maxV, cv + GRID_RADIUS);
		if (u0 >= u1 || v0 >= v1) {
			return;
		}
		// Lines sit on whole-block coordinates, starting at the first integer inside the patch.
		for (double u = Math.ceil(u0); u <= u1; u += 1.0) {
			double off = Math.abs(u - cu) / GRID_RADIUS;
			// Half-chord of the GRID_RADIUS circle at this offset: off 0.6 gives 7 × 0.8 = 5.6.
			// The max keeps rounding from taking the root of a negative.
			double half = GRID_RADIUS * Math.sqrt(Math.max(0.0, 1.0 - off * off));
			double a = Math.max(v0, cv - half), b = Math.min(v1, cv + half);
			if (a < b) {
				// Per-line fade is (1 − off)², so a line halfway to the rim keeps a quarter of the
				// wall's alpha.
				alongV.draw(u, a, b, ARGB.color(Math.round(255 * alpha * (float) ((1.0 - off) * (1.0 - off))), rgb));
			}
		}
		for (double v = Math.ceil(v0); v <= v1; v += 1.0) {
			double off = Math.abs(v - cv) / GRID_RADIUS;
			double half = GRID_RADIUS * Math.sqrt(Math.max(0.0, 1.0 - off * off));
			double a = Math.max(u0, cu - half), b = Math.min(u1, cu + half);
			if (a < b) {
				alongU.draw(v, a, b, ARGB.color(Math.round(255 * alpha * (float) ((1.0 - off) * (1.0 - off))), rgb));
			}
		}
	}

	/**
	 * The cylinder: two rims, eight verticals, a faint side tint, and the
	 * same metre grid on the wall near the camera as verticals and arcs at
	 * each metre's height \u2014 so height reads as well as span.
	 */
	private static void cylinder(Draw draw, ZoneBox b, int edge, int face, int rgb, float strength) {
		double cx = b.centerX(), cz = b.centerZ(), r = b.radius();
		for (int i = 0; i < CIRCLE; i++) {
			double a0 = Math.TAU * i / CIRCLE, a1 = Math.TAU * (i + 1) / CIRCLE;
			double x0 = cx + Math.cos(a0) * r, z0 = cz + Math.sin(a0) * r;
			double x1 = cx + Math.cos(a1) * r, z1 = cz + Math.sin(a1) * r;
			draw.line(x0, b.minY(), z0, x1, b.minY(), z1, edge);
			draw.line(x0, b.maxY(), z0, x1, b.maxY(), z1, edge);
			// Side walls only. The caps get no fill.
			if (ARGB.alpha(face) > 0) {
				draw.quad(x0, b.minY(), z0, x1, b.minY(), z1, x1, b.maxY(), z1, x0, b.maxY(), z0, face);
			}
		}
		for (int i = 0; i < PILLARS; i++) {
			double a = Math.TAU * i / PILLARS;
			draw.line(
				cx + Math.cos(a) * r, b.minY(), cz + Math.sin(a) * r,
				cx + Math.cos(a) * r, b.maxY(), cz + Math.sin(a) * r, edge
			);
		}
		var c = draw.camera;
		double dx = c.x - cx, dz = c.z - cz;
		double radial = Math.sqrt(dx * dx + dz * dz);
		// Distance to the curved wall, the same from inside or outside.
		float alpha = gridAlpha(Math.abs(radial - r), strength);
		// The radius test must come before arc is computed, which divides by r.
		if (alpha <= 0.0f || r <= 0.0) {
			return;
		}
		double angle = Math.atan2(dz, dx);
		// Patch in both axes: a vertical every metre of arc length around
		// the camera's bearing, and a horizontal arc every metre of height.
		double arc = GRID_RADIUS / r; // half-angle of the patch in radians
		// arc × r is GRID_RADIUS up to rounding, so this is normally 7. The off > 1 check drops a
		// step that rounding adds.
		int spans = (int) Math.ceil(arc * r);
		for (int i = -spans; i <= spans; i++) {
			// i / r radians is i metres of arc length around the rim.
			double a = angle + i / r;
			// Works out to |i| / GRID_RADIUS, the same fade as the flat walls.
			double off = Math.abs(i / r) / arc;
			if (off > 1.0) {
				continue;
			}
			double half = GRID_RADIUS * Math.sqrt(1.0 - off * off);
			double y0 = Math.max(b.minY(), c.y - half), y1 = Math.min(b.maxY(), c.y + half);
			if (y0 < y1) {
				draw.grid(
					cx + Math.cos(a) * r, y0, cz + Math.sin(a) * r,
					cx + Math.cos(a) * r, y1, cz + Math.sin(a) * r,
					ARGB.color(Math.round(255 * alpha * (float) ((1.0 - off) * (1.0 - off))), rgb)
				);
			}
		}
		// Arcs sit at whole-metre heights within GRID_RADIUS of the camera and inside the
		// cylinder.
		for (double y = Math.ceil(Math.max(b.minY(), c.y - GRID_RADIUS)); y <= Math.min(b.maxY(), c.y + GRID_RADIUS); y += 1.0) {
			double off = Math.abs(y - c.y) / GRID_RADIUS;
			// The arc narrows toward the top and bottom of the patch, like the chords on flat
			// walls.
			double halfArc = arc * Math.sqrt(Math.max(0.0, 1.0 - off * off));
			// About two metres of rim per segment, and never fewer than two segments. At the
			// camera's height that is 7 segments over 14 m.
			int steps = Math.max(2, (int) Math.ceil(halfArc * r));
			int colour = ARGB.color(Math.round(255 * alpha * (float) ((1.0 - off) * (1.0 - off))), rgb);
			for (int i = 0; i < steps; i++) {
				double a0 = angle - halfArc + 2 * halfArc * i / steps;
				double a1 = angle - halfArc + 2 * halfArc * (i + 1) / steps;
				draw.grid(
					cx + Math.cos(a0) * r, y, cz + Math.sin(a0) * r,
					cx + Math.cos(a1) * r, y, cz + Math.sin(a1) * r, colour
				);
			}
		}
	}

	/** Emits camera-relative, camera-facing quads into one buffer. */
	private static final class Draw {
		private final PoseStack.Pose pose;
		private final VertexConsumer buffer;
		private final Vec3 camera;

		private Draw(PoseStack.Pose pose, VertexConsumer buffer, Vec3 camera) {
			this.pose = pose;
			this.buffer = buffer;
			this.camera = camera;
		}

		/**
		 * Coordinates are taken relative to the camera before narrowing to float. UV is the sprite
		 * centre, the light is full brightness, and the normal is fixed to up.
		 */
		private void vertex(double x, double y, double z, int colour) {
			buffer.addVertex(
				pose,
				(float) (x - camera.x),
				(float) (y - camera.y),
				(float) (z - camera.z)
			).setColor(colour).setUv(0.5f, 0.5f).setOverlay(OverlayTexture.NO_OVERLAY).setLight(LightCoordsUtil.FULL_BRIGHT).setNormal(pose, 0, 1, 0);
		}

		private void quad(
			double ax, double ay, double az, double bx, double by, double bz,
			double cx, double cy, double cz, double dx, double dy, double dz, int colour
		) {
			// Fully transparent quads are skipped, so callers may pass a zero-alpha colour freely.
			if (ARGB.alpha(colour) == 0) {
				return;
			}
			// Four vertices per quad. With the reverse pass below, each call writes 8.
			vertex(ax, ay, az, colour);
			vertex(bx, by, bz, colour);
			vertex(cx, cy, cz, colour);
			vertex(dx, dy, dz, colour);
			// The reverse winding as well, so the quad shows from both sides.
			vertex(dx, dy, dz, colour);
			vertex(cx, cy, cz, colour);
			vertex(bx, by, bz, colour);
			vertex(ax, ay, az, colour);
		}

		private void line(double ax, double ay, double az, double bx, double by, double bz, int colour) {
			line(ax, ay, az, bx, by, bz, colour, EDGE_HALF);
		}

		/** A grid line at reduced width (see {@link #GRID_HALF}). */
		private void grid(double ax, double ay, double az, double bx, double by, double bz, int colour) {
			line(ax, ay, az, bx, by, bz, colour, GRID_HALF);
		}

		private void line(double ax, double ay, double az, double bx, double by, double bz, int colour, double base) {
			if (ARGB.alpha(colour) == 0) {
				return;
			}
			double dx = bx - ax, dy = by - ay, dz = bz - az;
			double mx = (ax + bx) * 0.5 - camera.x;
			double my = (ay + by) * 0.5 - camera.y;
			double mz = (az + bz) * 0.5 - camera.z;
			// perpendicular = (b - a) \u00d7 m, m being the camera-relative midpoint
			double sx = dy * mz - dz * my;
			double sy = dz * mx - dx * mz;
			double sz = dx * my - dy * mx;
			double length = Math.sqrt(sx * sx + sy * sy + sz * sz);
			// The product vanishes for a zero-length segment or one pointing straight at the
			// camera. Such lines are skipped rather than divided by zero.
			if (length < 1.0e-9) {
				return;
			}
			double distance = Math.sqrt(mx * mx + my * my + mz * mz);
			// Example: a grid line 10 blocks away is 0.012 + 0.012 = 0.024 on each side.
			double half = base + distance * EDGE_GROWTH;
			sx = sx / length * half;
			sy = sy / length * half;
			sz = sz / length * half;
			quad(
				ax - sx, ay - sy, az - sz,
				ax + sx, ay + sy, az + sz,
				bx + sx, by + sy, bz + sz,
				bx - sx, by - sy, bz - sz, colour
			);
		}
	}
}
