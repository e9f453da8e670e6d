/*
 * Draws deferred FPV propeller geometry in a separate render pass, using statically held state.
 * take() stores one drone state as pending unless the pass is disabled, forced off, lacks
 * fpvGeometry, or an Iris shadow pass or shader pack is active. captureProjection() may record the
 * level projection before render(), which consumes both the pending state and the captured flag
 * exactly once per call. A RuntimeException inside the pass sets disabled, so every later take()
 * returns false.
 */
package de.synetra.propwash.drone.client.render;

import com.mojang.blaze3d.ProjectionType;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.api.commands.RenderPass;
import com.mojang.renderpearl.api.textures.GpuTextureView;

import de.synetra.propwash.Constants;
import de.synetra.propwash.compat.iris.client.IrisCompat;

import java.util.Optional;
import java.util.OptionalDouble;

import net.minecraft.client.renderer.ProjectionMatrixBuffer;
import net.minecraft.client.renderer.SubmitNodeStorage;
import net.minecraft.client.renderer.feature.FeatureRenderDispatcher;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.util.Util;

import org.joml.Matrix4f;
import org.joml.Matrix4fStack;
import org.joml.Matrix4fc;
import org.jspecify.annotations.Nullable;

public final class FpvPropPass {
	/**
	 * Reused holder for the last captured projection; it is meaningful only while
	 * projectionCaptured is true.
	 */
	private static final Matrix4f LEVEL_PROJECTION = new Matrix4f();

	private static boolean projectionCaptured;

	private static @Nullable DroneRenderState pending;

	private static @Nullable ProjectionMatrixBuffer projection;

	private static @Nullable SubmitNodeStorage storage;

	/**
	 * Set on the first failure and never reset in this class.
	 */
	private static boolean disabled;

	private static boolean forceWorld;

	private static boolean warned;

	/**
	 * deferred counts successful take() calls and passes counts non-empty render passes; both only
	 * increase.
	 */
	private static int deferred;

	private static int passes;

	private FpvPropPass() {}

	/**
	 * A later call before render() replaces the earlier pending state.
	 */
	public static boolean take(DroneRenderState state) {
		if (disabled || forceWorld || state.fpvGeometry == null
			|| IrisCompat.renderingShadowPass() || IrisCompat.shaderPackActive(Util.getNanos())) {
			return false;
		}
		pending = state;
		deferred++;
		return true;
	}

	public static void captureProjection(Matrix4fc matrix) {
		LEVEL_PROJECTION.set(matrix);
		// A non-finite matrix leaves the flag false, so render() falls back to
		// camera.projectionMatrix.
		projectionCaptured = LEVEL_PROJECTION.isFinite();
	}

	public static void render(
		CameraRenderState camera,
		FeatureRenderDispatcher dispatcher,
		RenderTarget target,
		GpuTextureView depth
	) {
		// Both are cleared before the early return, so neither carries over to a later frame.
		DroneRenderState state = pending;
		pending = null;
		boolean captured = projectionCaptured;
		projectionCaptured = false;
		if (state == null || camera == null || camera.isPanoramicMode) {
			return;
		}
		// The previous projection is saved so the finally block can restore it.
		GpuBufferSlice previous = RenderSystem.getProjectionMatrixBuffer();
		ProjectionType previousType = RenderSystem.getProjectionType();
		Matrix4fStack modelView = RenderSystem.getModelViewStack();
		// Pushed before the try, so the finally block pops it on every path.
		modelView.pushMatrix().mul(camera.viewRotationMatrix);
		try {
			// Created lazily and reused across frames.
			if (projection == null) {
				projection = new ProjectionMatrixBuffer("propwash fpv props");
			}
			if (storage == null) {
				storage = new SubmitNodeStorage();
			}
			RenderSystem.setProjectionMatrix(
				projection.getBuffer(new Matrix4f(captured ? LEVEL_PROJECTION : camera.projectionMatrix)),
				ProjectionType.PERSPECTIVE
			);
			FpvProps.submitAtCamera(state, new PoseStack(), storage, camera);
			try (FeatureRenderDispatcher.PreparedFrame frame = dispatcher.prepareFrame(storage)) {
				// An empty frame opens no render pass and does not count toward passes.
				if (!frame.isEmpty()) {
					try (RenderPass pass = RenderSystem.getDevice().createCommandEncoder().createRenderPass(
						() -> "Propwash FPV props",
						target.getColorTextureView(),
						Optional.empty(),
						depth,
						OptionalDouble.empty()
					)) {
						RenderSystem.bindDefaultUniforms(pass);
						FeatureRenderDispatcher.renderAllFeatures(pass, frame);
					}
					passes++;
				}
			}
		} catch (RuntimeException e) {
			// Any runtime failure turns off deferral for the rest of the session; warned limits
			// logging to one message.
			disabled = true;
			if (!warned) {
				warned = true;
				Constants.LOG.warn("FPV-Props: eigener Durchgang fehlgeschlagen, zurück zum Zeichnen mit der Welt", e);
			}
		} finally {
			modelView.popMatrix();
			// If no projection was set before, the one set above stays in place.
			if (previous != null) {
				RenderSystem.setProjectionMatrix(previous, previousType);
			}
		}
	}

	public static void clear() {
		// Drops the pending state without drawing it.
		pending = null;
	}

	public static void forceWorld(boolean force) {
		// While true, take() returns false.
		forceWorld = force;
	}

	public static int deferred() {
		return deferred;
	}

	public static int passes() {
		return passes;
	}

	public static boolean disabled() {
		return disabled;
	}
}
