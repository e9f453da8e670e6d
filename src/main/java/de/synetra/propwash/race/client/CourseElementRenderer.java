package de.synetra.propwash.race.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import de.synetra.propwash.Constants;
import de.synetra.propwash.race.CourseElement;
import de.synetra.propwash.race.GateGeometry;
import de.synetra.propwash.race.GateStacking;
import de.synetra.propwash.race.GateTilt;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.item.ItemModelResolver;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.component.DataComponents;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.ARGB;
import net.minecraft.util.LightCoordsUtil;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomModelData;
import net.minecraft.world.level.Level;

import org.jspecify.annotations.Nullable;

/**
 * Draws the course elements (poles, flags and the takeoff cube) in the
 * gate's frame: their bodies, built from model pieces or plain boxes
 * when the models are missing, and their markings with the number
 * plate.
 */
public final class CourseElementRenderer {
	/** The number plate's size. */
	public static final float PLATE_WIDTH = 0.7F;
	public static final float PLATE_HEIGHT = 0.5F;
	public static final float PLATE_DEPTH = 0.08F;
	/** Gap between the kind's cap and the plate's bottom. */
	public static final float PLATE_LIFT = 0.25F;
	/** Height of the number on the plate. */
	public static final float NUMBER_HEIGHT = 0.36F;

	/** Glyph height in font units. */
	private static final float GLYPH_HEIGHT = 7.0F;

	/** Marking look. */
	public static final int ARC_CHEVRONS = 6;
	private static final float CHEVRON_HALF = 0.42F;
	private static final float CHEVRON_LENGTH = 0.28F;
	private static final float CHEVRON_THICKNESS = 0.18F;
	private static final float LIFT = 0.035F;
	private static final float WAVE = 0.05F;
	/** Dimmest a trail chevron gets. */
	private static final float MIN_GLOW = 0.35F;
	private static final float CROSS = 0.32F;
	private static final float CROSS_WIDTH = 0.07F;
	private static final float HALO = 0.22F;
	/** Gap between a marking's plane and the face it sits on. */
	private static final float GAP = 0.012F;
	/** Forbidden-sign red. */
	public static final int FORBIDDEN_COLOR = 0xFFFF3B30;

	private static final double EPSILON = 1.0E-4;

	/**
	 * The model pieces the modelled elements are assembled from.
	 * Tinted pieces take the gate's light colour.
	 */
	public enum Piece {
		SLALOM_TUBE("slalom_tube", false),
		SLALOM_TUBE_HALF("slalom_tube_half", false),
		FLAG_TUBE("flag_tube", false),
		FLAG_TUBE_HALF("flag_tube_half", false),
		POLE_BASE("pole_base", false),
		POLE_LIGHT("pole_light", true),
		FLAG_CLOTH_LEFT("flag_cloth_left", false),
		FLAG_CLOTH_RIGHT("flag_cloth_right", false),
		CUBE_BAR("cube_bar", false),
		CUBE_BAR_HALF("cube_bar_half", false),
		CUBE_POST("cube_post", false),
		CUBE_POST_HALF("cube_post_half", false),
		CUBE_CORNER("cube_corner", false),
		CUBE_LED("cube_led", true),
		CUBE_LED_HALF("cube_led_half", true);

		private final String key;
		private final boolean tinted;

		Piece(String key, boolean tinted) {
			this.key = key;
			this.tinted = tinted;
		}

		public String key() {
			return key;
		}

		public boolean tinted() {
			return tinted;
		}

		public Identifier modelId() {
			return Constants.id("race/course_" + key);
		}

		/**
		 * Whether an element of this kind and variant draws the piece;
		 * the flag's variant picks the side its cloth hangs on.
		 */
		boolean needed(CourseElement kind, int variant) {
			return switch (kind) {
				case POLE ->
					this == SLALOM_TUBE || this == SLALOM_TUBE_HALF || this == POLE_BASE || this == POLE_LIGHT;
				case FLAG ->
					this == FLAG_TUBE || this == FLAG_TUBE_HALF || this == POLE_BASE || this == POLE_LIGHT
						|| this == (variant == 0 ? FLAG_CLOTH_LEFT : FLAG_CLOTH_RIGHT);
				// Any piece whose key starts with "cube_" belongs to the cube, so a new cube piece
				// must keep that prefix and other pieces must not use it.
				case CUBE -> key.startsWith("cube_");
				case GATE, FREEFORM, GATE_POLE -> false;
			};
		}
	}

	private final ItemModelResolver items;

	/** Whether the loaded resources have every piece's model; without
	 * them the elements are drawn as plain boxes. */
	private final boolean present;
	private final Map<Long, ItemStack> stacks = new HashMap<>();

	CourseElementRenderer(ItemModelResolver items, ResourceManager resources) {
		this.items = items;
		boolean all = true;
		for (Piece piece : Piece.values()) {
			// Every piece's model file must exist. A single missing one turns all elements into
			// plain boxes.
			boolean found = resources.getResource(Constants.id("models/course/" + piece.key() + ".json")).isPresent();
			all &= found;
		}
		present = all;
	}

	/**
	 * Fills the state for this element: its kind and shape, and the
	 * resolved models of the pieces it needs. Without the models, or
	 * when not {@code modelled}, every piece is cleared and the body
	 * falls back to plain boxes.
	 */
	void fill(
		GateRenderState state,
		GateGeometry local,
		int lightColor,
		@Nullable Level level,
		boolean modelled
	) {
		state.kind = local.kind();
		state.variant = local.variant();
		state.elementFrame = (float) local.frame();
		state.bannerHeight = (float) local.bannerHeight();
		state.tiled = false;
		state.startModelled = false;
		state.modelled = present && modelled;

		for (Piece piece : Piece.values()) {
			ItemStackRenderState out = state.elementPieces[piece.ordinal()];
			// Clearing a piece makes piece() skip it through isEmpty. The array is indexed by
			// ordinal, so it needs an entry for every Piece.
			if (!state.modelled || !piece.needed(state.kind, state.variant)) {
				out.clear();
				continue;
			}
			this.items.updateForTopItem(
				out,
				this.stack(piece, piece.tinted() ? lightColor : 0),
				ItemDisplayContext.NONE,
				level,
				null,
				0);
		}
	}

	/**
	 * A cached paper stack carrying the piece's model; tinted pieces
	 * get the colour's RGB through custom model data.
	 */
	private ItemStack stack(Piece piece, int color) {
		long rgb = color & 0x00FF_FFFFL;
		// The colour takes the low 24 bits and the ordinal sits from bit 26 up, so the two never
		// overlap. Untinted pieces drop the colour, so one stack serves every colour. POLE_LIGHT
		// (ordinal 5) in 0x00FF00 keys as 335544320 | 0x00FF00. Nothing here removes entries, so
		// each distinct light colour adds one entry per tinted piece.
		long key = ((long) piece.ordinal() << 26)
			| (piece.tinted() ? rgb : 0L);
		return this.stacks.computeIfAbsent(key, k -> {
			ItemStack stack = new ItemStack(Items.PAPER);
			stack.set(DataComponents.ITEM_MODEL, piece.modelId());
			if (piece.tinted()) {
				stack.set(DataComponents.CUSTOM_MODEL_DATA,
					new CustomModelData(
						List.of(),
						List.of(),
						List.of(),
						List.of((int) rgb)));
			}
			return stack;
		});
	}

	/**
	 * The element's body in the gate's frame: the model pieces, or
	 * plain boxes when the element is not modelled.
	 */
	static void submitBody(
		GateRenderState state,
		PoseStack poseStack,
		SubmitNodeCollector collector
	) {
		poseStack.pushPose();
		GateRenderer.toFrame(state, poseStack);
		if (!state.modelled) {
			fallback(state, poseStack, collector);
		} else if (state.kind == CourseElement.CUBE) {
			cube(state, poseStack, collector);
		} else {
			pole(state, poseStack, collector);
		}
		poseStack.popPose();
	}

	/**
	 * One model piece at an element-local offset, turned by
	 * {@code yaw} and stretched along Y by {@code stretch}, then
	 * fitted from the model's bounds. Skipped when the piece was not
	 * resolved.
	 */
	private static void piece(
		GateRenderState state,
		Piece piece,
		float x, float y, float z,
		float yaw,
		float stretch,
		int light,
		PoseStack poseStack,
		SubmitNodeCollector collector
	) {
		ItemStackRenderState out = state.elementPieces[piece.ordinal()];
		if (out.isEmpty()) {
			return;
		}
		poseStack.pushPose();
		poseStack.translate(x, y, z);
		if (yaw != 0) {
			poseStack.rotateDegrees(Axis.YP, yaw);
		}
		if (stretch != 1) {
			poseStack.scale(1, stretch, 1);
		}
		// The model gets the fit shift and scale first, then the stretch, the yaw and the offset.
		// The fit values come from the state and are shared by every piece.
		poseStack.scale(state.fitScale, state.fitScale, state.fitScale);
		poseStack.translate(-state.fitX, -state.fitBottom, -state.fitZ);
		out.submit(poseStack, collector, light, OverlayTexture.NO_OVERLAY, state.outlineColor);
		poseStack.popPose();
	}

	/** A slalom pole or a flag: tube segments up to the height, the
	 * base, the light on top and, for flags, the cloth stretched over
	 * the banner. */
	private static void pole(
		GateRenderState state,
		PoseStack poseStack,
		SubmitNodeCollector collector
	) {
		boolean flag = state.kind == CourseElement.FLAG;
		Piece whole = flag ? Piece.FLAG_TUBE : Piece.SLALOM_TUBE;
		Piece half = flag ? Piece.FLAG_TUBE_HALF : Piece.SLALOM_TUBE_HALF;
		int light = state.lightCoords;
		float height = state.height;
		// Full blocks while they fit, half blocks for the rest.
		for (float y = 0; y < height - EPSILON;) {
			boolean full = height - y >= 1 - EPSILON;
			piece(state, full ? whole : half, 0, y, 0, 0, 1, light, poseStack, collector);
			y += full ? 1 : 0.5F;
		}
		piece(state, Piece.POLE_BASE, 0, 0, 0, 0, 1, light, poseStack, collector);
		// The light is drawn full bright.
		piece(state, Piece.POLE_LIGHT, 0, height, 0, 0, 1, LightCoordsUtil.FULL_BRIGHT, poseStack, collector);
		if (flag) {
			float top = height - 0.125F;
			float bottom = top - state.bannerHeight;
			Piece cloth = state.variant == 0 ? Piece.FLAG_CLOTH_LEFT : Piece.FLAG_CLOTH_RIGHT;
			// The stretch grows upward from the cloth's bottom, because the fit shift puts the
			// model's bottom at the origin. A banner height of 2 leaves the cloth unscaled; 1
			// halves it.
			piece(state, cloth, 0, bottom, 0, 0, state.bannerHeight / 2, light, poseStack, collector);
		}
	}

	/** Takeoff cube: four corner pillars, a bottom and a top ring of
	 * bars, and full-bright LEDs along the top ring. */
	private static void cube(
		GateRenderState state,
		PoseStack poseStack,
		SubmitNodeCollector collector
	) {
		int light = state.lightCoords;
		int glow = LightCoordsUtil.FULL_BRIGHT;
		float half = state.width * 0.5F;
		float bar = state.elementFrame;
		float height = state.height;
		// The pieces run along the frame's centre lines.
		float edge = half - bar * 0.5F;
		float inner = half - bar;

		// The corner pillars: a corner piece at each end, posts between.
		for (int sx = -1; sx <= 1; sx += 2) {
			for (int sz = -1; sz <= 1; sz += 2) {
				piece(state, Piece.CUBE_CORNER, sx * edge, bar * 0.5F, sz * edge, 0, 1, light, poseStack, collector);
				piece(state, Piece.CUBE_CORNER, sx * edge, height - bar * 0.5F, sz * edge, 0, 1, light, poseStack,
					collector);
				// Posts fill from bar up to height - bar, between the corner pieces, with the same
				// full-then-half split as the pole.
				for (float y = bar; y < height - bar - EPSILON;) {
					boolean full = height - bar - y >= 1 - EPSILON;
					piece(state, full ? Piece.CUBE_POST : Piece.CUBE_POST_HALF, sx * edge, y, sz * edge, 0, 1,
						light, poseStack, collector);
					y += full ? 1 : 0.5F;
				}
			}
		}

		// Two rings of bars, the LEDs on the top one.
		for (float level : new float[] {bar * 0.5F, height - bar * 0.5F}) {
			// The levels are bar/2 and height - bar/2, so only the upper one passes this test
			// while height exceeds bar.
			boolean top = level > height * 0.5F;
			for (int s = -1; s <= 1; s += 2) {
				// With width 3 and frame 0.25, edge is 1.375 and inner is 1.25. The run draws full
				// bars at -1.25 and -0.25 and a half at 0.75, ending exactly at +1.25. The second
				// call lays the same run along z by turning -90°.
				for (float a = -inner; a < inner - EPSILON;) {
					boolean full = inner - a >= 1 - EPSILON;
					piece(state, full ? Piece.CUBE_BAR : Piece.CUBE_BAR_HALF, a, level, s * edge, 0, 1, light,
						poseStack, collector);
					piece(state, full ? Piece.CUBE_BAR : Piece.CUBE_BAR_HALF, s * edge, level, a, -90, 1, light,
						poseStack, collector);
					if (top) {
						piece(state, full ? Piece.CUBE_LED : Piece.CUBE_LED_HALF,
							a, level, s * edge, 0, 1, glow, poseStack, collector);
						piece(state, full ? Piece.CUBE_LED : Piece.CUBE_LED_HALF,
							s * edge, level, a, -90, 1, glow, poseStack, collector);
					}
					a += full ? 1 : 0.5F;
				}
			}
		}
	}

	/**
	 * Without the models: the element's geometry boxes, drawn solid.
	 */
	private static void fallback(
		GateRenderState state,
		PoseStack poseStack,
		SubmitNodeCollector collector
	) {
		// The pose is already in the element's frame, so the geometry is built at the origin,
		// untilted.
		GateGeometry local = GateGeometry.element(0, 0, 0, 0,
			state.kind, state.variant, state.width, state.height, GateTilt.NONE);
		int light = state.lightCoords;
		collector.submitCustomGeometry(poseStack, GateRenderer.solidType(), (pose, buffer) ->
			local.boxes((minX, minY, minZ, maxX, maxY, maxZ) -> {
				BoxDraw.box(pose, buffer,
					minX, minY, minZ,
					maxX, maxY, maxZ,
					0xFF3A3F47,
					light);
			}, GateStacking.Base.MOUNTED));
	}

	/**
	 * The yaw that turns the cube toward the exit the variant names.
	 */
	static float exitYaw(int exit) {
		// Variants 1 to 3 each add a quarter turn. Any other value, including 0, leaves the cube
		// unturned.
		return switch (exit) {
			case 1 -> -90;
			case 2 -> 180;
			case 3 -> 90;
			default -> 0;
		};
	}

	/**
	 * Moves the element frame onto the marking frame: poles and flags
	 * shift sideways to their flight line, the cube turns to its exit.
	 */
	static void arrowFrame(GateRenderState state, PoseStack poseStack) {
		// For the same variant, poles shift toward +x and flags toward -x, so the two kinds put
		// their line on opposite sides.
		float sign = state.variant == 0 ? 1 : -1;
		switch (state.kind) {
			case POLE -> poseStack.translate(sign * lineRadius(state), 0, 0);
			case FLAG -> poseStack.translate(-sign * lineRadius(state), 0, 0);
			case CUBE -> poseStack.rotateDegrees(Axis.YP, exitYaw(state.variant));
			default -> {}
		}
	}

	/**
	 * Distance of the kind's flight line from the element's centre,
	 * scaled with the element's width within fixed bounds.
	 */
	static float lineRadius(GateRenderState state) {
		// With frame 0.2 and width 4, both kinds get 0.1 + 1.4 = 1.5. With width 2, a pole gets
		// 0.1 + 0.8 and a flag 0.1 + 1, each kind's lower bound.
		float thickness = state.elementFrame * 0.5F;
		if (state.kind == CourseElement.FLAG) {
			return thickness + Math.max(1, Math.min(2.2F, state.width * 0.35F));
		}
		return thickness + Math.max(0.8F, Math.min(2, state.width * 0.35F));
	}

	/**
	 * The kind's markings, with the number plate when the gate is
	 * marked and labelled: poles a chevron trail on the flight side and
	 * a cross on the other; flags an arc of chevrons around the flag;
	 * the cube glowing bands on its entry faces, a takeoff trail and
	 * dive markers above.
	 */
	void submitMarkings(
		GateRenderer renderer,
		GateRenderState state,
		PoseStack poseStack,
		SubmitNodeCollector collector
	) {
		int color = state.lightColor;
		float age = state.ageInTicks;

		poseStack.pushPose();
		GateRenderer.toFrame(state, poseStack);

		switch (state.kind) {
			case POLE -> {
				float sign = state.variant == 0 ? 1 : -1;
				float side = sign * lineRadius(state);

				collector.order(1).submitCustomGeometry(poseStack, GateRenderer.glowType(), (pose, buffer) -> {
					// The chevrons sit at z -0.9, -1.75 and -2.6 and point toward +z. The nearest
					// has fromFar 2 and so peaks first.
					for (int i = 0; i < 3; i++) {
						float z = -(0.9F + 0.85F * i);
						chevron(pose, buffer, side, LIFT, z, 0, 1,
							ARGB.color(brightness(2 - i, age), color));
					}

					// The cross goes on the other side, level with the element's centre.
					cross(pose, buffer, -side, LIFT, 0);
				});
			}
			case FLAG -> {
				float sign = state.variant == 0 ? 1 : -1;
				float radius = lineRadius(state);

				collector.order(1).submitCustomGeometry(poseStack, GateRenderer.glowType(), (pose, buffer) -> {
					for (int i = 0; i < ARC_CHEVRONS; i++) {
						// The angle on the half circle around the flag.
						double u = (i + 0.5) / ARC_CHEVRONS;
						double phi = Math.PI * (1 - u);
						float x = (float) (sign * radius * Math.cos(phi));
						float z = (float) (radius * Math.sin(phi));
						// The tangent along the arc.
						float dx = (float) (sign * Math.sin(phi));
						float dz = (float) -Math.cos(phi);
						chevron(pose, buffer, x, LIFT, z, dx, dz,
							ARGB.color(brightness(ARC_CHEVRONS - 1 - i, age), color));
					}

					// fromFar 6 is two whole periods past 0, so this lead-in chevron pulses with
					// the arc's last one. It sits on the side where the arc begins, and the cross
					// sits where it ends.
					chevron(pose, buffer, -sign * radius, LIFT, -0.9F, 0, 1,
						ARGB.color(brightness(ARC_CHEVRONS, age), color));
					cross(pose, buffer, sign * radius, LIFT, -0.9F);
				});
			}
			case CUBE -> {
				float half = state.width * 0.5F;
				float bar = state.elementFrame;
				float height = state.height;
				float inner = half - bar;

				// Glowing bands on the entry face and the trail out of
				// it, turned toward the exit.
				poseStack.pushPose();
				poseStack.rotateDegrees(Axis.YP, exitYaw(state.variant));
				int outer = ARGB.color(0.65F, color);
				int fade = ARGB.color(0.0F, color);
				collector.order(1).submitCustomGeometry(poseStack, GateRenderer.glowType(), (pose, buffer) -> {
					float face = half + GAP;
					GateRenderer.frameBand(
						pose, buffer, -inner, bar, inner, height - bar, HALO, face, outer, fade);
					GateRenderer.frameBand(
						pose, buffer, -inner, bar, inner, height - bar,
						HALO, face - bar - GAP * 2, outer, fade);
					for (int i = 0; i < 3; i++) {
						float z = half + 0.7F + 0.85F * i;
						chevron(pose, buffer, 0, LIFT, z, 0, 1,
							ARGB.color(brightness(2 - i, age), color));
					}
				});
				poseStack.popPose();

				// Dive markers stacked above the cube.
				collector.order(1).submitCustomGeometry(poseStack, GateRenderer.glowType(), (pose, buffer) -> {
					for (int i = 0; i < 2; i++) {
						// The markers sit at height + 1.3 and + 0.85. The upper one has fromFar 1,
						// so it peaks a third of a period before the lower one.
						float y = height + 1.3F - 0.45F * i;
						int shade = ARGB.color(brightness(1 - i, age), color);
						dive(pose, buffer, y, shade, false);
						dive(pose, buffer, y, shade, true);
					}
				});
			}
			default -> {}
		}

		// Requiring labelWidth > 0 also keeps the number's scale below from dividing by zero.
		if (state.marking != GateRenderer.Marking.NONE && state.label != null && state.labelWidth > 0) {
			plate(renderer, state, poseStack, collector);
		}

		poseStack.popPose();
	}

	/**
	 * The number plate: a thin box above the element (on the cube's
	 * top bar), rimmed in the light colour, with the number on the
	 * front and a smaller grey one on the back.
	 */
	private void plate(
		GateRenderer renderer,
		GateRenderState state,
		PoseStack poseStack,
		SubmitNodeCollector collector
	) {
		float x = 0;
		float centerZ = 0;
		float bottom;
		if (state.kind == CourseElement.CUBE) {
			bottom = state.height;
			// On the cube the plate stands on the centre line of the top bar on the -z side.
			centerZ = -(state.width * 0.5F - state.elementFrame * 0.5F);
		} else {
			bottom = state.height + PLATE_LIFT;
		}

		float plateHalf = PLATE_WIDTH * 0.5F;
		float top = bottom + PLATE_HEIGHT;

		int light = state.lightCoords;
		int color = state.lightColor;
		float z = centerZ;

		collector.submitCustomGeometry(poseStack, GateRenderer.solidType(), (pose, buffer) -> {
			BoxDraw.box(pose, buffer,
				x - plateHalf, bottom, z - PLATE_DEPTH * 0.5F,
				x + plateHalf, top, z + PLATE_DEPTH * 0.5F,
				0xFF3A3F47, light);
		});

		int rim = ARGB.opaque(color);
		collector.order(1).submitCustomGeometry(poseStack, GateRenderer.glowType(), (pose, buffer) -> {
			GateRenderer.frameBand(
				pose, buffer,
				x - plateHalf, bottom, x + plateHalf, top,
				0.05F, z - PLATE_DEPTH * 0.5F - GAP, rim, rim);
		});

		// The number's height, shrunk when the label is too wide.
		float scale = Math.min(NUMBER_HEIGHT / GLYPH_HEIGHT,
			0.58F / state.labelWidth);

		float middle = bottom + PLATE_HEIGHT * 0.5F;
		renderer.text(poseStack, collector, state.label, state.labelWidth,
			x, middle, z - PLATE_DEPTH * 0.5F - GAP, true, false, scale, ARGB.opaque(color));
		renderer.text(poseStack, collector, state.label, state.labelWidth,
			x, middle, z + PLATE_DEPTH * 0.5F + GAP, false, false, scale * 0.7F, 0xFF9AA0A8);
	}

	/**
	 * The trail's wave: a sawtooth running along the chevrons over
	 * time, easing from full brightness down to {@link #MIN_GLOW}.
	 */
	static float brightness(int fromFar, float age) {
		// The phase grows 0.05 per tick, a 20-tick period. Each step of fromFar adds a third of
		// it, so a higher fromFar peaks about 6.7 ticks earlier, and values three apart pulse
		// together. At fraction 0 the result is 1.0; at 0.5 it is 0.35 + 0.65 × 0.25 ≈ 0.51.
		float wave = age * WAVE + fromFar / 3.0F;
		wave -= (float) Math.floor(wave);
		float fall = 1.0F - wave;
		return MIN_GLOW + (1.0F - MIN_GLOW) * fall * fall;
	}

	/**
	 * A flat chevron on the plane {@code y}, centred at
	 * {@code (cx, cz)}, pointing along {@code (dx, dz)}: two quads.
	 */
	static void chevron(
		PoseStack.Pose pose,
		VertexConsumer buffer,
		float cx, float y, float cz,
		float dx, float dz,
		int color
	) {
		chevron(pose, buffer, cx, y, cz, dx, dz, color, CHEVRON_HALF);
	}

	/** As {@link #chevron(PoseStack.Pose, VertexConsumer, float,
	 * float, float, float, float, int)}, with the given half width. */
	static void chevron(
		PoseStack.Pose pose,
		VertexConsumer buffer,
		float cx, float y, float cz,
		float dx, float dz,
		int color,
		float halfWidth
	) {
		float length = (float) Math.sqrt(dx * dx + dz * dz);
		// A zero direction has no heading, so nothing is drawn.
		if (length < 1.0E-6F) {
			return;
		}
		float fx = dx / length;
		float fz = dz / length;
		// The perpendicular (a quarter turn in the xz-plane).
		float sx = fz;
		float sz = -fx;

		float tipX = cx + fx * CHEVRON_LENGTH;
		float tipZ = cz + fz * CHEVRON_LENGTH;
		for (int side = -1; side <= 1; side += 2) {
			// Each arm runs from a base CHEVRON_LENGTH behind the centre and halfWidth to the
			// side, up to the shared tip CHEVRON_LENGTH ahead, and is thickened forward by
			// CHEVRON_THICKNESS. A chevron therefore spans 0.74 along its direction.
			float bx = cx - fx * CHEVRON_LENGTH + sx * halfWidth * side;
			float bz = cz - fz * CHEVRON_LENGTH + sz * halfWidth * side;

			GateRenderer.quad(pose, buffer,
				bx, y, bz,
				color,
				bx + fx * CHEVRON_THICKNESS, y, bz + fz * CHEVRON_THICKNESS,
				color,
				tipX + fx * CHEVRON_THICKNESS, y, tipZ + fz * CHEVRON_THICKNESS,
				color,
				tipX, y, tipZ,
				color);
		}
	}

	/**
	 * A red forbidden-sign cross of two bands, centred at
	 * {@code (cx, cz)} on the plane {@code y}.
	 */
	static void cross(
		PoseStack.Pose pose,
		VertexConsumer buffer,
		float cx, float y, float cz
	) {
		int red = ARGB.color(0.8F, FORBIDDEN_COLOR);
		for (int side = -1; side <= 1; side += 2) {
			// Along (1, side), perpendicular (side, -1).
			float ax = cx - CROSS;
			float az = cz - CROSS * side;
			float bx = cx + CROSS;
			float bz = cz + CROSS * side;
			// n is perpendicular to the band's direction (1, side) and √2 × 0.07 long, so each
			// band is about 0.2 wide and runs 0.64 across in both x and z.
			float nx = CROSS_WIDTH * side;
			float nz = -CROSS_WIDTH;
			GateRenderer.quad(pose, buffer,
				ax - nx, y, az - nz,
				red,
				ax + nx, y, az + nz,
				red,
				bx + nx, y, bz + nz,
				red,
				bx - nx, y, bz - nz,
				red);
		}
	}

	/**
	 * A downward-pointing marker at height {@code y}: two vertical
	 * wings meeting below the centre, spread along z when
	 * {@code alongZ}, along x otherwise.
	 */
	private static void dive(
		PoseStack.Pose pose,
		VertexConsumer buffer,
		float y, int color,
		boolean alongZ
	) {
		float half = 0.45F;
		float drop = 0.35F;
		float thick = 0.14F;
		for (int side = -1; side <= 1; side += 2) {
			float ax = alongZ ? 0 : half * side;
			float az = alongZ ? half * side : 0;
			// Each wing is a strip 0.14 tall, running from its outer end 0.45 out down to the
			// centre 0.35 lower.
			GateRenderer.quad(pose, buffer,
				ax, y, az,
				color,
				ax, y - thick, az,
				color,
				0, y - drop - thick, 0,
				color,
				0, y - drop, 0,
				color);

		}
	}
}
