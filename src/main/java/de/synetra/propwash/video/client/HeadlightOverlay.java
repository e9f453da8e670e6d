/*
 * Fallback brightening used when the shader path is not running. Each GUI frame, extract checks
 * Headlight.usesOverlay and then available(). available() checks once that both blend pipelines
 * are compiled and lazily builds the cone mask texture through ensureTexture. A failure in either
 * step is latched in a static flag, so its warning is logged once and the overlay stays off from
 * then on. When drawn, the mask is blitted at the screen centre three times with a multiplying
 * blend and once additively.
 */
package de.synetra.propwash.video.client;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.renderpearl.api.pipeline.BlendFactor;
import com.mojang.renderpearl.api.pipeline.BlendFunction;
import com.mojang.renderpearl.api.pipeline.ColorTargetState;
import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;

import de.synetra.propwash.Constants;
import de.synetra.propwash.video.HeadlightMath;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.BindGroupLayouts;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.util.ARGB;

/**
 * Aufhellung als Textur-Overlay, falls der Shader-Weg nicht läuft. Die
 * Kegelmaske wird aus der Bildmitte dreimal multiplikativ (DST_COLOR als
 * Quellfaktor) und einmal additiv als schwacher Schleier darübergelegt.
 */
public final class HeadlightOverlay {
    /**
     * Colour blend is src*dst + dst, that is dst*(1+src), while the alpha factors ZERO and ONE
     * keep the destination alpha. After three passes a texel with src 0.2 multiplies the scene by
     * 1.2^3 = 1.728.
     */
    public static final RenderPipeline BOOST_PIPELINE = pipeline(
            "pipeline/fpv_headlight_boost",
            new BlendFunction(BlendFactor.DST_COLOR, BlendFactor.ONE, BlendFactor.ZERO, BlendFactor.ONE));
    /**
     * Colour blend is src + dst, which adds a faint veil even where the scene is black and so
     * cannot be brightened by multiplication.
     */
    public static final RenderPipeline LIFT_PIPELINE = pipeline(
            "pipeline/fpv_headlight_lift",
            new BlendFunction(BlendFactor.ONE, BlendFactor.ONE, BlendFactor.ZERO, BlendFactor.ONE));

    static final Identifier CONE_TEXTURE = Constants.id("video/headlight_cone");
    /**
     * Serves as the texture side and as the UV region and texture size in every blit, so the whole
     * mask maps onto the quad.
     */
    static final int CONE_SIZE = 256;

    /**
     * textureReady, textureFailed and pipelineFailed are static latches; no method here clears any
     * of them.
     */
    private static boolean textureReady;
    private static boolean textureFailed;
    private static boolean pipelineFailed;
    /**
     * Counts extract calls that passed both checks, including frames where neither blit ran.
     */
    private static long framesDrawn;

    private HeadlightOverlay() {}

    private static RenderPipeline pipeline(String location, BlendFunction blend) {
        return RenderPipeline.builder()
                .withBindGroupLayout(BindGroupLayouts.GLOBALS)
                .withBindGroupLayout(BindGroupLayouts.PROJECTION)
                .withBindGroupLayout(BindGroupLayouts.DYNAMIC_TRANSFORMS)
                .withVertexShader(Identifier.withDefaultNamespace("core/position_tex_color"))
                .withFragmentShader(Identifier.withDefaultNamespace("core/position_tex_color"))
                .withBindGroupLayout(BindGroupLayouts.SAMPLER0)
                .withColorTargetState(new ColorTargetState(blend))
                .withVertexBinding(0, DefaultVertexFormat.POSITION_TEX_COLOR)
                .withPrimitiveTopology(PrimitiveTopology.QUADS)
                .withLocation(Constants.id(location))
                .build();
    }

    public static long framesDrawn() {
        return framesDrawn;
    }

    /** Pipelines und Textur kompiliert und bereit. */
    static boolean available() {
        if (pipelineFailed) {
            return false;
        }
        // A missing compiled pipeline is treated as permanent: the flag is set and later calls
        // return false without querying again.
        if (RenderSystem.getCompiledPipelineNullable(BOOST_PIPELINE) == null
                || RenderSystem.getCompiledPipelineNullable(LIFT_PIPELINE) == null) {
            pipelineFailed = true;
            Constants.LOG.warn("FPV-Scheinwerfer: Overlay-Pipelines nicht verfügbar, keine Aufhellung im Overlay");
            return false;
        }
        return ensureTexture();
    }

    /** Zeichnet die Kegel-Blits, wenn das Overlay gebraucht wird. */
    static void extract(GuiGraphicsExtractor graphics, int width, int height) {
        Headlight light = Headlight.INSTANCE;
        if (!light.usesOverlay() || !available()) {
            return;
        }
        // Radius of the lit cone on screen, from the displayed FOV and half the screen height.
        double radius = HeadlightMath.overlayRadius(VideoState.INSTANCE.displayFov(), height * 0.5);
        // The mask's cone edge lies at 0.41 of the texture side from the centre, so the cone spans
        // 0.82 of the quad. A radius of 200 px gives 400 / 0.82 ≈ 487.8, which rounds to a 488 px
        // quad; the quad is never smaller than 8 px.
        int size = (int) Math.round(Math.max(8.0, radius * 2.0 / 0.82));
        int x = Math.round(width * 0.5F - size * 0.5F);
        int y = Math.round(height * 0.5F - size * 0.5F);

        // Per-pass strength for the three multiplying blits; a result of 0 or less skips them.
        float layer = (float) HeadlightMath.overlayLayerGain(light.gain());
        if (layer > 0.0F) {
            int boost = tint(light, layer);
            for (int i = 0; i < 3; i++) {
                graphics.blit(
                        BOOST_PIPELINE, CONE_TEXTURE, x, y, 0.0F, 0.0F, size, size, CONE_SIZE, CONE_SIZE,
                        CONE_SIZE, CONE_SIZE, boost);
            }
        }
        // Veil strength grows linearly with gain: a gain of 12 gives 0.035. Below a gain of about
        // 0.686 it stays at or under 0.002 and the additive blit is skipped.
        float lift = (float) (0.035 * light.gain() / 12.0);
        if (lift > 0.002F) {
            graphics.blit(
                    LIFT_PIPELINE, CONE_TEXTURE, x, y, 0.0F, 0.0F, size, size, CONE_SIZE, CONE_SIZE,
                    CONE_SIZE, CONE_SIZE, tint(light, lift));
        }
        // Incremented even when both layers were skipped.
        framesDrawn++;
    }

    /** Licht- mal Warmtint mal Stärke, linear. */
    private static int tint(Headlight light, float amount) {
        // Clamps the strength to 0..1 before it scales the colour.
        float a = Math.max(0.0F, Math.min(1.0F, amount));
        double[] warm = HeadlightMath.warmTint(1.0);
        // Alpha is always opaque. Each channel is light colour times warm tint times strength:
        // with light.red() times warm[0] equal to 1 and strength 0.5, red becomes round(127.5) =
        // 128.
        return ARGB.color(
                255, channel((float) (light.red() * warm[0] * a)), channel((float) (light.green() * warm[1] * a)),
                channel((float) (light.blue() * warm[2] * a)));
    }

    private static int channel(float value) {
        // Clamps to 0..1 and scales to 0..255, rounding half up.
        return Math.round(Math.max(0.0F, Math.min(1.0F, value)) * 255.0F);
    }

    /** Erzeugt beim ersten Bedarf eine radialsymmetrische Kegelmaske. */
    static boolean ensureTexture() {
        // Success is cached; after a failure, later calls return false without retrying.
        if (textureReady) {
            return true;
        }
        if (textureFailed) {
            return false;
        }
        try {
            DynamicTexture texture = new DynamicTexture(() -> "propwash headlight cone", CONE_SIZE, CONE_SIZE, false);
            NativeImage pixels = texture.getPixels();
            // With a centre of 127.5 the mask is symmetric between pixel columns 0 and 255.
            double center = (CONE_SIZE - 1) * 0.5;
            // Inner radius relative to the cone edge, from the 11° and 34° half-angles also used
            // in HeadlightPass: about 0.1944 / 0.6745 ≈ 0.288.
            double inner = Math.tan(Math.toRadians(11.0))
                    / Math.tan(Math.toRadians(34.0));
            for (int py = 0; py < CONE_SIZE; py++) {
                for (int px = 0; px < CONE_SIZE; px++) {
                    // Normalises so that r = 1 lies 0.41 * 256 ≈ 105 px from the centre, matching
                    // the 0.82 factor in extract.
                    double dx = (px - center) / (CONE_SIZE * 0.41);
                    double dy = (py - center) / (CONE_SIZE * 0.41);
                    double r = Math.sqrt(dx * dx + dy * dy);
                    // Equals 1 inside the inner radius and falls to 0 at the cone edge; squaring
                    // steepens the falloff.
                    double core = Math.pow(1.0 - HeadlightMath.smoothstep(inner, 1.0, r), 2.0);
                    // Extra brightness that is 1 at the centre and fades out by the inner radius.
                    double hot = 1.0 - HeadlightMath.smoothstep(0.0, inner, r);
                    core = core * (1.0 + 1.1 * hot) / 2.1; // Spitze normiert auf 1
                    // Außerhalb des Kegels klingt ein schwacher Rest von 2 Prozent
                    // bis r = 1,22 aus.
                    double spill = 0.02 * (1.0 - HeadlightMath.smoothstep(1.0, 1.22, r));
                    // Inside the cone the value never drops below 0.02: at r = 1, core is 0 and t
                    // is 0.02.
                    double t = Math.max(0.0, Math.min(1.0, 0.02 + 0.98 * core));
                    // Beyond the edge the spill replaces t. It starts at the same 0.02, so the
                    // mask is continuous at r = 1, and it reaches 0 by r = 1.22; the corners lie
                    // near r ≈ 1.72 and stay 0.
                    t = r > 1.0 ? spill : t;
                    int value = (int) Math.round(t * 255.0);
                    // Grey value in all three channels. Texels that round to 0 also get alpha 0,
                    // and the edge value 0.02 becomes round(5.1) = 5.
                    pixels.setPixel(px, py, ARGB.color(value > 0 ? 255 : 0, value, value, value));
                }
            }
            texture.upload();
            // Registering under CONE_TEXTURE is what lets the blits in extract find the generated
            // image.
            Minecraft.getInstance().getTextureManager().register(CONE_TEXTURE, texture);
            textureReady = true;
        } catch (RuntimeException exception) {
            textureFailed = true;
            Constants.LOG.warn("FPV-Scheinwerfer: Kegeltextur für das Overlay nicht anlegbar ({})", exception.toString());
        }
        return textureReady;
    }
}
