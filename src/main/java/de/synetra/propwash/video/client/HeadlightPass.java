/*
 * Shader path of the FPV headlight, run as a post pass over the main render target.
 * captureProjection stores the current projection and its inverse. apply is the per-frame hook: it
 * records when it ran and draws when the headlight is active, no failure is latched, the
 * projection is valid and VideoPass is not in overlay fallback. draw copies the main colour into a
 * private scene texture, writes a uniform slot and renders the light into the main target from the
 * copy and the depth buffer. A HeadlightProbe check is taken around some draws, and a FAIL verdict
 * latches a CHECK failure and frees GPU objects. fallbackNeeded tells Headlight when the overlay
 * must take over. Failures persist until retry or retryAll.
 */
package de.synetra.propwash.video.client;

import com.mojang.blaze3d.buffers.Std140Builder;
import com.mojang.blaze3d.buffers.Std140SizeCalculator;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.api.commands.RenderPass;
import com.mojang.renderpearl.api.pipeline.BindGroupLayout;
import com.mojang.renderpearl.api.pipeline.ColorTargetState;
import com.mojang.renderpearl.api.pipeline.CompiledRenderPipeline;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.mojang.renderpearl.api.pipeline.UniformType;
import com.mojang.renderpearl.api.textures.FilterMode;
import com.mojang.renderpearl.api.textures.GpuTexture;
import com.mojang.renderpearl.api.textures.GpuTextureView;

import de.synetra.propwash.Constants;
import de.synetra.propwash.video.HeadlightCheck;

import java.util.Arrays;
import java.util.Optional;

import net.minecraft.client.renderer.MappableRingBuffer;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Util;

import org.joml.Matrix4f;
import org.joml.Matrix4fc;
import org.joml.Vector4f;
import org.jspecify.annotations.Nullable;

/**
 * Post-Pass für den FPV-Scheinwerfer: kopiert das Bild, rechnet das Licht im
 * Shader aus Tiefe und inverser Projektion und fällt bei Fehlern auf die
 * Aufhellung im Overlay zurück.
 */
public final class HeadlightPass {
    /**
     * The same string names the uniform block in LAYOUT and when the buffer is bound in draw.
     */
    public static final String UNIFORM_BLOCK = "PropwashHeadlight";
    public static final BindGroupLayout LAYOUT = BindGroupLayout.builder()
            .withUniform("InSampler", UniformType.COMBINED_IMAGE_SAMPLER)
            .withUniform("DepthSampler", UniformType.COMBINED_IMAGE_SAMPLER)
            .withUniform(UNIFORM_BLOCK, UniformType.UNIFORM_BUFFER)
            .build();
    public static final RenderPipeline PIPELINE = RenderPipeline.builder(RenderPipelines.POST_PROCESSING_SNIPPET)
            .withLocation(Constants.id("pipeline/fpv_headlight"))
            .withVertexShader(Identifier.withDefaultNamespace("core/screenquad"))
            .withFragmentShader(Constants.id("post/fpv_headlight"))
            .withBindGroupLayout(LAYOUT)
            .withColorTargetState(ColorTargetState.DEFAULT)
            .build();

    /**
     * Std140 size of one mat4 plus three vec4. Fields must be written in this exact order in draw.
     */
    private static final int UBO_SIZE = new Std140SizeCalculator()
            .putMat4f() // inverse Projektion
            .putVec4() // Lichtfarbe, Gain
            .putVec4() // Kegel-Cosinus innen/außen, Grundwert, Tiefenbereich 0..1
            .putVec4() // weitere Shaderparameter
            .get();
    /**
     * Cone cosines use the same 11° inner and 34° outer half-angles as the overlay's cone mask.
     */
    private static final float COS_INNER = (float) Math.cos(
            Math.toRadians(11.0));
    private static final float COS_OUTER = (float) Math.cos(
            Math.toRadians(34.0));

    public static final HeadlightPass INSTANCE = new HeadlightPass();

    /** Ohne Hook-Aufruf seit so langer Zeit gilt der Shader-Weg als ausgefallen. */
    private static final long HOOK_TIMEOUT_NANOS = 1_000_000_000L;
    /**
     * Clear colour used by the BLACK_SCENE fault to blank the scene copy.
     */
    private static final Vector4f BLACK = new Vector4f(0.0F, 0.0F, 0.0F, 1.0F);
    /**
     * Every entry is NaN; it is sent instead of the inverse under the NAN_PROJECTION fault.
     */
    private static final Matrix4f NAN_MATRIX = nanMatrix();

    private final Matrix4f projection = new Matrix4f();
    private final Matrix4f inverse = new Matrix4f();
    private final HeadlightCheck check = new HeadlightCheck();

    private boolean projectionValid;
    private @Nullable MappableRingBuffer ubo;
    private @Nullable TextureTarget scene;

    /**
     * While set, apply skips drawing and fallbackNeeded returns true; only retry (except for
     * CHECK) or retryAll clear it.
     */
    private VideoPass.@Nullable Failure failure;
    private @Nullable String failureDetail;
    /**
     * Set on the first apply call; no method here clears it.
     */
    private boolean hookSeen;
    private long lastHookNanos;
    private long framesDrawn;

    private HeadlightCheck.@Nullable Result lastCheck;
    private int checksPassed;
    private int checksFailed;
    private int failureLogs;
    /**
     * Latched after the probe throws once. Later checks are then skipped without entering a
     * failure state, and no method here resets it.
     */
    private boolean checkUnavailable;

    /**
     * Self-test fault injected by simulateFault; NONE leaves draw unchanged.
     */
    private Fault fault = Fault.NONE;

    private HeadlightPass() {}

    private static Matrix4f nanMatrix() {
        float[] values = new float[16];
        Arrays.fill(values, Float.NaN);
        return new Matrix4f().set(values);
    }

    /**
     * Merkt sich die Projektion und ihre Inverse; die Inverse geht an den
     * Shader. Gültig nur, wenn beide endlich sind.
     */
    public void captureProjection(Matrix4fc matrix) {
        this.projection.set(matrix);
        // projectionValid becomes false when either matrix has a non-finite entry. Without a
        // finite inverse, apply does not draw, and after the settle time fallbackNeeded switches
        // to the overlay.
        this.inverse.set(matrix).invert();
        this.projectionValid = this.projection.isFinite() && this.inverse.isFinite();
    }

    public void apply(RenderTarget main) {
        // Recorded before any early return, so fallbackNeeded sees the hook as alive even on
        // frames where nothing is drawn.
        this.hookSeen = true;
        this.lastHookNanos = Util.getNanos();
        Headlight light = Headlight.INSTANCE;
        if (!light.active() || this.failure != null || !this.projectionValid
                || VideoPass.INSTANCE.overlayFallback()) {
            // GPU objects are kept while the light is active so a short skip does not rebuild
            // them; they are freed only once the light goes off.
            if (!light.active() && holdsResources()) {
                release();
            }
            return;
        }
        try {
            draw(main, light);
        } catch (RuntimeException exception) {
            // Any runtime exception inside draw latches an ERROR failure and frees GPU objects,
            // which moves the light to the overlay.
            fail(VideoPass.Failure.ERROR, "Fehler im Render-Pass: " + describe(exception));
            release();
        }
    }

    /**
     * Der Overlay-Weg ist nötig bei einem Fehler oder Overlay-Fallback, oder
     * wenn eine Sekunde nach Signalgewinn der Hook nicht (mehr) läuft oder die
     * Projektion ungültig ist.
     */
    public boolean fallbackNeeded() {
        if (this.failure != null || VideoPass.INSTANCE.overlayFallback()) {
            return true;
        }
        long now = Util.getNanos();
        VideoState state = VideoState.INSTANCE;
        // One second of grace after the video becomes active. If the hook has not run half a
        // second in, the overlay is not used yet; at 1.2 s with no hook call it is.
        boolean settled = state.active()
                && now - state.activeSinceNanos() > 1_000_000_000L;
        // Once settled, a missing hook, an invalid projection or a hook silent for more than one
        // second each require the overlay.
        return settled && (!this.hookSeen || !this.projectionValid
                || now - this.lastHookNanos > HOOK_TIMEOUT_NANOS);
    }

    public VideoPass.@Nullable Failure failure() {
        return this.failure;
    }

    public @Nullable String failureDetail() {
        return this.failureDetail;
    }

    public long framesDrawn() {
        return this.framesDrawn;
    }

    public boolean hookSeen() {
        return this.hookSeen;
    }

    public HeadlightCheck.@Nullable Result lastCheck() {
        return this.lastCheck;
    }

    public int checksPassed() {
        return this.checksPassed;
    }

    public int checksFailed() {
        return this.checksFailed;
    }

    public int failureLogs() {
        return this.failureLogs;
    }

    public void retry() {
        // A failed image check stays latched here; only retryAll clears it.
        if (this.failure == VideoPass.Failure.CHECK) {
            return;
        }
        this.failure = null;
        this.failureDetail = null;
    }

    /** Setzt auch einen Fehler der Bildprüfung zurück und startet die Prüfung neu. */
    public void retryAll() {
        this.failure = null;
        this.failureDetail = null;
        // Restarting the check lets the image test run again after a CHECK failure is cleared.
        this.check.restart();
    }

    /** Hält der Pass GPU-Objekte? */
    public boolean holdsResources() {
        return this.ubo != null || this.scene != null;
    }

    public void release() {
        if (this.ubo != null) {
            this.ubo.close();
            this.ubo = null;
        }
        if (this.scene != null) {
            this.scene.destroyBuffers();
            this.scene = null;
        }
        // Releasing also restarts the check, so the next drawing starts a fresh check cycle.
        this.check.restart();
    }

    void simulateFault(Fault value) {
        this.fault = value;
    }

    void restartChecks() {
        this.check.restart();
    }

    private void draw(RenderTarget main, Headlight light) {
        CompiledRenderPipeline compiled = RenderSystem.getCompiledPipelineNullable(PIPELINE);
        // An uncompiled pipeline is a latched COMPILE failure, unlike missing views below, which
        // only skip this frame.
        if (compiled == null) {
            fail(VideoPass.Failure.COMPILE, "Pipeline " + PIPELINE.getLocation() + " nicht verfügbar");
            return;
        }
        GpuTextureView output = main.getColorTextureView();
        GpuTextureView depth = main.getDepthTextureView();
        GpuTexture color = main.getColorTexture();
        // Skips silently without a failure when the target has no colour or depth view or has a
        // zero size.
        if (output == null || depth == null || color == null || main.width <= 0 || main.height <= 0) {
            return;
        }
        ensureTargets(main.width, main.height);
        MappableRingBuffer buffer = this.ubo;
        TextureTarget copy = this.scene;
        if (buffer == null || copy == null) {
            return;
        }

        // Quelle auf der Kopiertextur: das Haupttarget ist Render- und Schreibziel.
        GpuTexture copyTexture = copy.getColorTexture();
        // The BLACK_SCENE fault feeds the shader a black copy instead of the real frame.
        if (this.fault == Fault.BLACK_SCENE && copyTexture != null) {
            RenderSystem.getDevice().createCommandEncoder().clearColorTexture(copyTexture, BLACK);
        } else {
            copy.copyColorFrom(main);
        }
        GpuTextureView sceneView = copy.getColorTextureView();
        if (sceneView == null) {
            return;
        }

        // The last component of the third vec4 is 1 for a 0..1 depth range and 0 otherwise.
        boolean zeroToOne = RenderSystem.getDevice().getDeviceInfo().isZZeroToOne();
        GpuBuffer uniforms = buffer.currentBuffer();
        // The try-with-resources closes the mapping before the buffer is bound to the pass.
        try (GpuBufferSlice.MappedView view = uniforms.map(false, true)) {
            // Write order follows UBO_SIZE: the inverse projection, then colour with gain in w,
            // then cone cosines, 0.02 and the depth flag, then further constants.
            Std140Builder.intoBuffer(view.data())
                    .putMat4f(this.fault == Fault.NAN_PROJECTION ? NAN_MATRIX : this.inverse)
                    .putVec4(light.red(), light.green(), light.blue(), light.gain())
                    .putVec4(COS_INNER, COS_OUTER, 0.02F,
                            zeroToOne ? 1.0F : 0.0F)
                    .putVec4(24.0F, 7.5F, 0.7F, 0.004F);
        }

        // Die Prüfung wird abgebrochen, wenn der Pass nicht gezeichnet hat.
        this.check.frame();
        // Returns null when no check is due or the probe cannot start; drawing goes on either way.
        HeadlightProbe probe = beginCheck(color, main.width, main.height);
        boolean drawn = false;
        try (RenderPass pass = RenderSystem.getDevice()
                .createCommandEncoder()
                .createRenderPass(() -> "propwash fpv headlight", output, Optional.empty())) {
            pass.setPipeline(compiled);
            RenderSystem.bindDefaultUniforms(pass);
            pass.setUniform("InSampler", sceneView,
                    RenderSystem.getSamplerCache().getClampToEdge(FilterMode.NEAREST));
            pass.setUniform("DepthSampler", depth, RenderSystem.getSamplerCache().getClampToEdge(FilterMode.NEAREST));
            pass.setUniform(UNIFORM_BLOCK, uniforms);
            // Three vertices, one instance, for the screenquad vertex shader.
            pass.draw(3, 1, 0, 0);
            drawn = true;
        } finally {
            if (probe != null) {
                endCheck(probe, drawn);
            }
        }
        // Rotates only after a successful draw, so each frame writes a different slot of the
        // 130-slot ring.
        buffer.rotate();
        this.framesDrawn++;
    }

    private @Nullable HeadlightProbe beginCheck(GpuTexture color, int width, int height) {
        // After the probe has thrown once, or when the check is not due, no probe is created.
        if (this.checkUnavailable || !this.check.due()) {
            return null;
        }
        try {
            HeadlightProbe probe = HeadlightProbe.begin(
                    color, width, height, this.check.issue(), this::onCheck);
            if (probe == null) {
                // A null probe gives the issued check back instead of leaving it pending.
                this.check.abandon();
            }
            return probe;
        } catch (RuntimeException exception) {
            // Ohne Prüfung bleibt der Shader-Weg an: einmal protokollieren,
            // nie wiederholen, kein Fehlerzustand.
            this.checkUnavailable = true;
            this.check.abandon();
            Constants.LOG.warn(
                    "FPV-Scheinwerfer: Bildprüfung nicht möglich ({}), Shader-Weg bleibt an (Grafik: {})",
                    exception, GpuInfo.describe());
            return null;
        }
    }

    private void endCheck(HeadlightProbe probe, boolean drawn) {
        // The probe is not read when the draw did not complete.
        if (!drawn) {
            probe.cancel();
            return;
        }
        try {
            probe.finish();
        } catch (RuntimeException exception) {
            probe.cancel();
            // A failed readout disables further checks but latches no failure, so the shader path
            // stays on.
            this.checkUnavailable = true;
            Constants.LOG.warn(
                    "FPV-Scheinwerfer: Bildprüfung nicht möglich ({}), Shader-Weg bleibt an (Grafik: {})",
                    exception, GpuInfo.describe());
        }
    }

    private void onCheck(HeadlightCheck.@Nullable Result result) {
        // A null result abandons the issued check and changes no counters.
        if (result == null) {
            this.check.abandon();
            return;
        }
        this.lastCheck = result;
        this.check.record(result);
        if (result.verdict() == HeadlightCheck.Verdict.PASS) {
            this.checksPassed++;
        } else if (result.verdict() == HeadlightCheck.Verdict.FAIL) {
            this.checksFailed++;
            // Every FAIL verdict is counted, but only the first one while no failure is latched
            // switches the path and frees resources.
            if (this.failure == null) {
                fail(
                        VideoPass.Failure.CHECK,
                        String.format(
                                "Bildprüfung: %d von %d Bildpunkten dunkler als ohne Licht",
                                result.darkened(), result.eligible()));
                release();
            }
        }
    }

    private void ensureTargets(int width, int height) {
        if (this.ubo == null) {
            // Created once, with 130 slots of UBO_SIZE bytes each.
            this.ubo = new MappableRingBuffer(() -> "propwash fpv headlight uniforms", 130, UBO_SIZE);
        }
        if (this.scene == null) {
            this.scene = new TextureTarget(
                    "propwash fpv headlight scene", width, height, GpuFormat.RGBA8_UNORM, null);
        } else if (this.scene.width != width || this.scene.height != height) {
            this.scene.resize(width, height);
        }
    }

    private void fail(VideoPass.Failure reason, String detail) {
        this.failure = reason;
        this.failureDetail = detail;
        // Counts every call, including repeats of a latched failure.
        this.failureLogs++;
        Constants.LOG.warn(
                "FPV-Scheinwerfer: {}, Shader-Weg abgeschaltet, nutze die Aufhellung im Overlay (Grafik: {})",
                detail, GpuInfo.describe());
    }

    private static String describe(Throwable cause) {
        StackTraceElement[] trace = cause.getStackTrace();
        // Appends the topmost stack frame when one exists; an empty trace leaves only the
        // exception text.
        return trace.length == 0 ? cause.toString() : cause + " bei " + trace[0];
    }

    /** Provozierte Fehlzustände für den Selbsttest. */
    enum Fault {
        NONE,
        BLACK_SCENE,
        NAN_PROJECTION
    }
}
