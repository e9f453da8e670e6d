package de.synetra.propwash.race.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import de.synetra.propwash.race.GateGeometry;
import de.synetra.propwash.race.GateMount;
import de.synetra.propwash.race.GatePoles;
import de.synetra.propwash.race.GateStacking;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.util.LightCoordsUtil;
import net.minecraft.world.level.Level;

import org.jspecify.annotations.Nullable;

/**
 * Draws a pole gate's body: a post column with LED strips, an end piece on top and a tee or end
 * piece at the base. An unstacked pole adds a foot, flipped to the top when hanging.
 */
public final class GatePoleRenderer {

    /** Half a block: the height of an end piece and of a half post. */
    private static final float END = 0.5F;

    /** Sideways offset of the post column. */
    private static final float POST_SHIFT = -0.25F;

    /**
     * Tolerance so float heights such as 2.5 do not leave a sliver post from rounding.
     */
    private static final float EPSILON = 1.0e-4F;

    private GatePoleRenderer() {}

    /** The variant's LED in opaque ARGB: the tint the pole set glows in. */
    public static int color(int variant) {
        // ledColor supplies the RGB; alpha is forced to fully opaque.
        return 0xFF000000 | GatePoles.ledColor(variant);
    }

    /**
     * Fills a pole gate's draw state. Without fitted pieces the state stays unmodelled and the body
     * falls back to {@link CourseElementRenderer}.
     */
    static void fill(GateRenderer renderer, GateRenderState state, GateGeometry local, @Nullable Level level,
            boolean fitted) {
        state.variant = local.variant();
        state.elementFrame = (float) local.frame();
        state.tiled = false;
        state.startModelled = false;
        state.modelled = fitted && renderer.piecesPresent();
        int color = color(local.variant());
        state.lightColor = color;
        // Cleared before the modelled check, so an unmodelled state never keeps pieces from an
        // earlier fill.
        for (ItemStackRenderState piece : state.elementPieces) {
            piece.clear();
        }
        if (!state.modelled) return;

        boolean supported = state.base == GateStacking.Base.STACKED;
        // Only the LED pieces get the variant tint.
        renderer.updatePiece(state, GateRenderer.Piece.POST_LEFT, 0, level);
        renderer.updatePiece(state, GateRenderer.Piece.POST_LEFT_HALF, 0, level);
        renderer.updatePiece(state, GateRenderer.Piece.LED_POST_LEFT, color, level);
        renderer.updatePiece(state, GateRenderer.Piece.LED_POST_LEFT_HALF, color, level);
        renderer.updatePiece(state, GateRenderer.Piece.POLE_END, 0, level);
        // Only one of tee and foot is filled, so the other stays empty and piece() skips it.
        if (supported) {
            renderer.updatePiece(state, GateRenderer.Piece.POLE_TEE, 0, level);
        } else {
            renderer.updatePiece(state, GateRenderer.Piece.POLE_FOOT, 0, level);
        }
    }

    /** Submits the pole body: ends and foot, posts, and the LEDs inside them. */
    static void submitBody(GateRenderState state, PoseStack poseStack, SubmitNodeCollector collector) {
        if (!state.modelled) {
            CourseElementRenderer.submitBody(state, poseStack, collector);
            return;
        }
        float height = state.height;
        int light = state.lightCoords;
        // Full brightness, so the LEDs glow in the dark.
        int glow = LightCoordsUtil.FULL_BRIGHT;
        boolean supported = state.base == GateStacking.Base.STACKED;
        poseStack.pushPose();
        GateRenderer.toFrame(state, poseStack);
        // Bottom: a tee on a stacked gate, otherwise an end piece.
        if (supported) {
            piece(state, GateRenderer.Piece.POLE_TEE, 0.0F, 0.0F, false, light, poseStack, collector);
        } else {
            piece(state, GateRenderer.Piece.POLE_END, 0.0F, 0.0F, false, light, poseStack, collector);
        }
        // The top end piece.
        piece(state, GateRenderer.Piece.POLE_END, 0.0F, height - END, false, light, poseStack, collector);
        // Posts in whole blocks, a half post where less than a block remains.
        float top = height - END;
        // Unstacked poles start posts above the bottom end piece. Height 3 unstacked: top 2.5,
        // whole posts at 0.5 and 1.5. Stacked: whole posts at 0 and 1, then a half post at 2.
        float y = supported ? 0.0F : END;
        while (y < top - EPSILON) {
            // Needs at least a full block left, within EPSILON, for a whole post; any shorter
            // remainder gets a half post.
            boolean whole = top - y >= 1.0F - EPSILON;
            piece(
                    state,
                    whole ? GateRenderer.Piece.POST_LEFT : GateRenderer.Piece.POST_LEFT_HALF,
                    POST_SHIFT, y, false, light, poseStack, collector);
            piece(
                    state,
                    whole ? GateRenderer.Piece.LED_POST_LEFT : GateRenderer.Piece.LED_POST_LEFT_HALF,
                    POST_SHIFT, y, false, glow, poseStack, collector);
            y += whole ? 1.0F : END;
        }
        if (!supported) {
            if (state.mount == GateMount.HANGING) {
                // A hanging pole puts its foot at the top, flipped so it faces the other way.
                piece(state, GateRenderer.Piece.POLE_FOOT, 0.0F, height, true, light, poseStack, collector);
            } else {
                piece(state, GateRenderer.Piece.POLE_FOOT, 0.0F, 0.0F, false, light, poseStack, collector);
            }
        }
        poseStack.popPose();
    }

    /** Submits one piece at (x, y), optionally flipped, fitted to the piece's bounds. */
    private static void piece(
            GateRenderState state,
            GateRenderer.Piece piece,
            float x,
            float y,
            boolean flip,
            int light,
            PoseStack poseStack,
            SubmitNodeCollector collector) {
        ItemStackRenderState out = state.pieces[piece.ordinal()];
        // Empty states are pieces that fill left out or that the renderer could not supply.
        if (out.isEmpty()) return;
        poseStack.pushPose();
        // Translated before the flip, so the flip pivots about (x, y) instead of the frame origin.
        poseStack.translate(x, y, 0.0F);
        if (flip) poseStack.rotateDegrees(Axis.XP, 180.0F);
        // Scale first, then offset in model units so the piece's bottom lands on y = 0.
        poseStack.scale(state.fitScale, state.fitScale, state.fitScale);
        poseStack.translate(-state.fitX, -state.fitBottom, -state.fitZ);
        out.submit(poseStack, collector, light, OverlayTexture.NO_OVERLAY, state.outlineColor);
        poseStack.popPose();
    }
}
