/*
 * Draws the receiver item into an offscreen picture-in-picture texture for each
 * RemoteDemoRenderState. It sets UI entity lighting, then flips, lifts, tilts and shifts the pose
 * by the state's projection, and submits the item at full brightness. A static counter tracks
 * submits that did not throw. Only the first RuntimeException from a submit is logged; later ones
 * are swallowed.
 */
package de.synetra.propwash.input.client.screen.remote;

import com.mojang.blaze3d.platform.Lighting;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import de.synetra.propwash.Constants;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.render.pip.PictureInPictureRenderer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.util.LightCoordsUtil;

public final class RemoteDemoRenderer extends PictureInPictureRenderer<RemoteDemoRenderState> {

	/**
	 * Counts only submits that finished without throwing; it is static, so it is shared by every
	 * instance.
	 */
	private static long renderedFrames;
	/**
	 * Set on the first logged failure, so later failures stay silent.
	 */
	private static boolean warned;

	/** Gezeichnete Bilder. */
	public static long renderedFrames() {
		return renderedFrames;
	}

	@Override
	public Class<RemoteDemoRenderState> getRenderStateClass() {
		return RemoteDemoRenderState.class;
	}

	@Override
	protected void renderToTexture(RemoteDemoRenderState renderState, PoseStack poseStack, SubmitNodeCollector nodeCollector) {
		Minecraft.getInstance().gameRenderer.lighting().setupFor(Lighting.Entry.ENTITY_IN_UI);
		RemoteProjection projection = renderState.projection();
		// Das Modell nach der Projektion kippen und um seinen Drehpunkt ausrichten.
		poseStack.scale(1f, -1f, -1f);
		// The projection's offset and pivot are in model pixels, so they are divided by 16 to get
		// block units.
		poseStack.translate(0f, -projection.centerOffset() / 16f, 0f);
		poseStack.rotate(Axis.XP.rotationDegrees(projection.tiltDegrees()));
		poseStack.translate(0.5f - projection.pivotX() / 16f, 1f / 64f, -1f / 8f);

		try {
			// Full block and sky light, so the model is lit independently of the world.
			renderState.item().submit(poseStack, nodeCollector, LightCoordsUtil.FULL_BRIGHT, OverlayTexture.NO_OVERLAY, 0);
			renderedFrames++;
		} catch (RuntimeException e) {
			if (!warned) {
				warned = true;
				Constants.LOG.error("Funke im Empfänger-Assistenten konnte nicht gezeichnet werden", e);
			}
		}
	}

	@Override
	protected float getTranslateY(int height, int guiScale) {
		// Half the texture height puts the origin at its vertical middle.
		return height / 2f;
	}

	@Override
	protected String getTextureLabel() {
		return "propwash_receiver_wizard_remote";
	}
}
