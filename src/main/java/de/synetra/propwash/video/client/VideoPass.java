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
import com.mojang.renderpearl.api.textures.GpuSampler;
import com.mojang.renderpearl.api.textures.GpuTextureView;

import de.synetra.propwash.Constants;
import de.synetra.propwash.compat.iris.client.IrisCompat;
import de.synetra.propwash.video.EffectParams;
import de.synetra.propwash.video.FisheyeLens;
import de.synetra.propwash.video.ImageArea;

import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MappableRingBuffer;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Util;

import org.joml.Vector4f;
import org.jspecify.annotations.Nullable;

/**
 * Post-Pass fuer den Video-Effekt und die Fisheye-Entzerrung des FPV-Bildes.
 * Kann Minecraft die Effekt-Pipeline nicht nutzen, endet der Zustand in {@link Status#FAILED}
 * und die Ersatz-Overlays uebernehmen.
 */
public final class VideoPass {
    public static final VideoPass INSTANCE = new VideoPass();
    public static final String UNIFORM_BLOCK = "PropwashVideo";

    /**
     * The uniform names here must match the setUniform calls in feed and the fragment shader's
     * declarations, or the pass binds nothing.
     */
    public static final BindGroupLayout LAYOUT = BindGroupLayout.builder()
            .withUniform("InSampler", UniformType.COMBINED_IMAGE_SAMPLER)
            .withUniform("HistorySampler", UniformType.COMBINED_IMAGE_SAMPLER)
            .withUniform(UNIFORM_BLOCK, UniformType.UNIFORM_BUFFER)
            .build();

    public static final RenderPipeline PIPELINE = RenderPipeline.builder(RenderPipelines.POST_PROCESSING_SNIPPET)
            .withLocation(Constants.id("pipeline/video_feed"))
            .withVertexShader(Identifier.withDefaultNamespace("core/screenquad"))
            .withFragmentShader(Constants.id("post/video_feed"))
            .withBindGroupLayout(LAYOUT)
            .withColorTargetState(ColorTargetState.DEFAULT)
            .build();

    /** Eigene Fisheye-Optik: entzerrt das Kamerabild flach. */
    public static final String LENS_BLOCK = "PropwashLens";
    /**
     * Only the current frame is sampled; the lens has no history input.
     */
    public static final BindGroupLayout LENS_LAYOUT = BindGroupLayout.builder()
            .withUniform("InSampler", UniformType.COMBINED_IMAGE_SAMPLER)
            .withUniform(LENS_BLOCK, UniformType.UNIFORM_BUFFER)
            .build();
    public static final RenderPipeline LENS_PIPELINE = RenderPipeline.builder(RenderPipelines.POST_PROCESSING_SNIPPET)
            .withLocation(Constants.id("pipeline/fpv_lens"))
            .withVertexShader(Identifier.withDefaultNamespace("core/screenquad"))
            .withFragmentShader(Constants.id("post/fpv_lens"))
            .withBindGroupLayout(LENS_LAYOUT)
            .withColorTargetState(ColorTargetState.DEFAULT)
            .build();

    /** vec4 Bildgroesse + Texel, vec4 Bildflaeche, vec4 Objektiv (focal, Kreisradius, tanX, tanY), vec4 extra. */
    private static final int LENS_UBO_SIZE = new Std140SizeCalculator()
            .putVec4().putVec4().putVec4().putVec4().get();
    /** Neun vec4: die Effektparameter und zuletzt die Bildflaeche. */
    private static final int UBO_SIZE = new Std140SizeCalculator()
            .putVec4().putVec4().putVec4().putVec4().putVec4()
            .putVec4().putVec4().putVec4().putVec4().get();
    /** So lange darf der Render-Hook ausbleiben, bevor das Ersatz-Overlay uebernimmt. */
    private static final long HOOK_TIMEOUT_NANOS = 1_000_000_000L;

    /**
     * Created on the first feed draw and closed by release; it holds no state between frames
     * beyond the current slot.
     */
    private @Nullable MappableRingBuffer ubo;
    private @Nullable MappableRingBuffer lensUbo;
    /** Doppelter Bildspeicher: frame = aktuelle Aufnahme, history = vorherige Aufnahme. */
    private @Nullable TextureTarget frame;
    private @Nullable TextureTarget history;
    /** Der Inhalt von frame ist veraltet und wird beim naechsten Pass neu aufgenommen. */
    private boolean frameStale = true;
    /** history enthaelt eine echte vorherige Aufnahme (sonst liest der Pass frame doppelt). */
    private boolean historyValid;
    /**
     * Set only by fail and cleared only by retry; release leaves it in place, so a failed pass
     * stays off until retried.
     */
    private @Nullable Failure failure;
    private @Nullable String failureDetail;
    /**
     * Set by every apply call; overlayReason and lensReady use it, with lastHookNanos, to detect
     * that the hook stopped running.
     */
    private boolean hookSeen;
    private long lastHookNanos;
    private long framesDrawn;
    private long lensFramesDrawn;
    /**
     * Keeps the missing-hook warning to one log line until retry resets it.
     */
    private boolean hookWarningLogged;
    /** Eigener Status der Fisheye-Optik, getrennt vom Video-Effekt. */
    private @Nullable Failure lensFailure;
    private @Nullable String lensFailureDetail;

    private VideoPass() {
    }

    /**
     * Der Pass selbst. Solange weder Effekt noch Objektiv gewuenscht sind, werden nur
     * gehaltene Ressourcen freigegeben: kein Kopieren, kein Binden.
     */
    public void apply(RenderTarget main) {
        // One timestamp for the whole call, so the hook time and overlayReason's timeout check
        // agree.
        final long now = Util.getNanos();
        this.hookSeen = true;
        this.lastHookNanos = now;
        VideoState state = VideoState.INSTANCE;
        EffectParams params = state.params();
        // Lens is drawn even while the effect-pass branch can fall back to the overlay: a
        // failing overlay (shader pack, hook timeout) must not switch the camera view off.
        FisheyeLens lens = this.lensFailure == null ? FpvLens.INSTANCE.rendered() : null;
        // The effect runs only while the video is active, nothing has failed, and no overlay
        // reason applies.
        boolean wantPass = state.active() && this.failure == null && this.overlayReason(now) == null;

        // Neither effect nor lens is wanted, so GPU memory is freed rather than kept for a pass
        // that may not return.
        if (!wantPass && lens == null) {
            if (this.holdsResources()) {
                this.release();
            }
            return; // Idle-Null
        }
        boolean runFeed = wantPass && params.needsPass();
        if (!runFeed) {
            // A frame advanced while the feed was skipped, so the stored capture is outdated.
            // Marking it stale makes the next feed recapture instead of swapping it into history.
            if (params.frameAdvanced) {
                this.frameStale = true;
            }
            // Echter Idle (kein Effekt, kein Objektiv): full skip, targets stay alive.
            if (lens == null) {
                return;
            }
        }
        try {
            this.draw(main, params, runFeed, lens);
        } catch (RuntimeException exception) {
            // Each failing part records its own failure; the resources are released either way.
            if (runFeed) {
                this.fail(Failure.ERROR, exception);
            }
            if (lens != null) {
                this.failLens(Failure.ERROR, exception);
            }
            this.release();
        }
    }

    /** Is the pass currently capable of carrying the fisheye warp? */
    public boolean lensReady(long now) {
        // True only if apply ran within the last second; a lens failure rules it out regardless.
        return this.lensFailure == null && this.hookSeen && now - this.lastHookNanos <= HOOK_TIMEOUT_NANOS;
    }

    public @Nullable Failure lensFailure() {
        return this.lensFailure;
    }

    public @Nullable String lensFailureDetail() {
        return this.lensFailureDetail;
    }

    /** So viele Fisheye-Objektive hat der Pass schon gezeichnet. */
    public long lensFramesDrawn() {
        return this.lensFramesDrawn;
    }

    /**
     * Checks run in priority order: a recorded failure beats the player's overlay choice, which
     * beats an active shader pack.
     */
    public Status status() {
        if (this.failure != null) {
            return Status.FAILED;
        }
        // Der Overlay-Renderer ist die Wahl des Spielers, nicht "fehlgeschlagen".
        if (VideoSettings.get().renderer == VideoConfig.EffectRenderer.OVERLAY) {
            return Status.DISABLED;
        }
        // Iris active means the world is being drawn into Iris's composite targets: any view
        // captured or graded now is not the camera image.
        if (IrisCompat.shaderPackActive(Util.getNanos())) {
            return Status.SHADER_PACK;
        }
        return this.framesDrawn > 0 ? Status.ACTIVE : Status.READY;
    }

    /** Overlays uebernehmen, weil der echte Pass nicht arbeiten kann. */
    public boolean overlayFallback() {
        // Also true while a failure is recorded, even though overlayReason itself never looks at
        // failure.
        return this.overlayReason(Util.getNanos()) != null || this.failure != null;
    }

    public @Nullable Failure failure() {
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

    /** Setzt beide Fehlerzustaende zurueck, damit der naechste Pass es erneut versucht. */
    public void retry() {
        // Resources, hookSeen and the frame counters are kept; only the failure states and the
        // warning latch reset.
        this.failure = null;
        this.failureDetail = null;
        this.lensFailure = null;
        this.lensFailureDetail = null;
        this.hookWarningLogged = false;
    }

    /** Only compile failures are reset; runtime faults keep their own status. */
    void retryAfterCompileFailure() {
        // If either part failed to compile, retry clears both failure states, including a runtime
        // ERROR on the other part.
        if (this.failure == Failure.COMPILE || this.lensFailure == Failure.COMPILE) {
            this.retry();
        }
    }

    /** Gibt alle GPU-Ressourcen frei; {@link #failure} bleibt erhalten. */
    public void release() {
        if (this.ubo != null) {
            this.ubo.close();
            this.ubo = null;
        }
        if (this.lensUbo != null) {
            this.lensUbo.close();
            this.lensUbo = null;
        }
        if (this.frame != null) {
            this.frame.destroyBuffers();
            this.frame = null;
        }
        if (this.history != null) {
            this.history.destroyBuffers();
            this.history = null;
        }
        // After a release there is no valid capture, so the next feed must seed a fresh frame
        // without history.
        this.frameStale = true;
        this.historyValid = false;
    }

    /** Hot-path guard: is any per-frame resource (typically GPU memory) currently held? */
    public boolean holdsResources() {
        return this.ubo != null || this.lensUbo != null || this.frame != null || this.history != null;
    }

    /**
     * Warum das Ersatz-Overlay statt des Passes zeichnet, oder {@code null}, wenn der Pass
     * frei ist. Die Fehlerstufe bleibt dabei unveraendert.
     */
    @Nullable Failure overlayReason(long now) {
        if (VideoSettings.get().renderer == VideoConfig.EffectRenderer.OVERLAY) {
            // Der Spieler will das sichtbare Overlay.
            return Failure.CONFIG;
        }
        if (IrisCompat.shaderPackActive(now)) {
            // Ein aktives Shader-Paket zeichnet das Bild selbst.
            return Failure.SHADER_PACK;
        }
        VideoState state = VideoState.INSTANCE;
        // For the first second after activation, a missing hook is not treated as a failure; apply
        // gets time to run.
        if (!state.active() || now - state.activeSinceNanos() <= HOOK_TIMEOUT_NANOS) {
            return null;
        }
        // The hook counts as lost if it never ran or last ran more than one second ago.
        if (!this.hookSeen || now - this.lastHookNanos > HOOK_TIMEOUT_NANOS) {
            if (!this.hookWarningLogged) {
                this.hookWarningLogged = true;
                Constants.LOG.warn("Video-Effekt: Render-Hook läuft nicht (anderer Renderer?), nutze das Ersatz-Overlay");
            }
            return Failure.HOOK;
        }
        return null;
    }

    private void draw(RenderTarget main, EffectParams params, boolean runFeed, @Nullable FisheyeLens lens) {
        GpuTextureView output = main.getColorTextureView();
        // A zero-sized or textureless main target, for example a minimised window, is skipped
        // without recording a failure.
        if (output == null || main.width <= 0 || main.height <= 0) {
            return;
        }
        CompiledRenderPipeline compiled = null;
        if (runFeed) {
            compiled = RenderSystem.getCompiledPipelineNullable(PIPELINE);
            if (compiled == null) {
                // Compile failure: degrade to the overlays.
                this.fail(Failure.COMPILE, null);
                // A compile failure only stops the feed; the lens below can still run in this same
                // frame.
                runFeed = false;
            }
        }
        // Lens: the capture copy is warped flat into it instead of copied.
        CompiledRenderPipeline lensPipeline = null;
        // The assignment inside the condition leaves lensPipeline set whenever the lens survives
        // the check.
        if (lens != null && (lensPipeline = RenderSystem.getCompiledPipelineNullable(LENS_PIPELINE)) == null) {
            // An optic the engine rejects switches itself off; the camera keeps running on
            // the flat view, and the log names the reason.
            this.failLens(Failure.COMPILE, null);
            lens = null;
        }
        if (!runFeed && lens == null) {
            return;
        }
        // Doppelter Bildspeicher, einmalig oder nach Groessenwechsel angelegt.
        boolean resized = this.ensureTargets(main.width, main.height);
        if (this.frame == null || this.history == null) {
            return;
        }
        // frame is only scratch space for the dewarp here, so it is marked stale and history
        // invalid; the next feed pass recaptures cleanly.
        if (!runFeed) {
            // Reiner Objektiv-Durchgang: Main kopieren und entzerrt zurueckschreiben.
            this.frame.copyColorFrom(main);
            this.frameStale = true;
            this.historyValid = false;
            GpuTextureView raw = this.frame.getColorTextureView();
            if (raw != null) {
                this.dewarp(lensPipeline, raw, output, lens, main.width, main.height);
            }
            return;
        }
        try {
            // A resize or a stale frame means history holds cleared or outdated pixels, so the
            // feed reads the current frame twice.
            if (resized || this.frameStale) {
                // Nothing fresh in this slot (first frame, resize, stale): the capture is
                // seeded clean and there is no usable history yet.
                this.capture(main, this.frame, lensPipeline, lens);
                this.historyValid = false;
                this.frameStale = false;
            } else if (params.frameAdvanced) {
                // Swap instead of copy: the last capture becomes history and the old history
                // target receives the new capture.
                TextureTarget shown = this.frame;
                this.frame = this.history;
                this.history = shown;
                this.capture(main, this.frame, lensPipeline, lens);
                this.historyValid = true;
            }
            // The feed draws every frame, even when frameAdvanced is false, reusing the stored
            // captures.
            this.feed(main, output, compiled, params);
        } catch (RuntimeException exception) {
            this.fail(Failure.ERROR, exception);
            this.release();
        }
    }

    /**
     * The stored frame as the feed sees it: with a lens the main is warped flat into it,
     * otherwise it is a plain copy of the finished main.
     */
    private void capture(RenderTarget main, TextureTarget into, @Nullable CompiledRenderPipeline lensPipeline,
                         @Nullable FisheyeLens lens) {
        GpuTextureView source = main.getColorTextureView();
        GpuTextureView target = into.getColorTextureView();
        if (lens != null && lensPipeline != null && source != null && target != null) {
            this.dewarp(lensPipeline, source, target, lens, main.width, main.height);
            return;
        }
        into.copyColorFrom(main);
    }

    /**
     * Entzerrt das Kamerabild aus {@code source} flach nach {@code target}. Ein Fehler schaltet
     * nur die Optik ab.
     */
    private void dewarp(@Nullable CompiledRenderPipeline pipeline, GpuTextureView source, GpuTextureView target,
                        @Nullable FisheyeLens lens, int viewW, int viewH) {
        if (pipeline == null || lens == null) {
            return;
        }
        try {
            if (this.lensUbo == null) {
                // Each draw writes the current slot and then rotates, so the next frame writes a
                // different buffer.
                this.lensUbo = new MappableRingBuffer(() -> "propwash fpv lens uniforms", 130, LENS_UBO_SIZE);
            }
            MappableRingBuffer buffer = this.lensUbo;
            float deg = Minecraft.getInstance().gameRenderer.mainCamera().getFov();
            // tanY is the tangent of half the vertical FOV: 70 degrees gives tan(35°), about
            // 0.700. Angles at or outside 1 to 179 degrees use the lens's own value instead,
            // because tan grows without bound near 90 degrees.
            double tanY = deg > 1f && deg < 179f ? Math.tan(Math.toRadians(deg) * 0.5) : lens.tanY();
            // Scaled by the aspect ratio: 0.700 at 1920x1080 gives about 1.245. viewH is positive
            // here because draw returns on zero heights.
            double tanX = tanY * viewW / viewH;
            ImageArea area = FpvImage.area(viewW, viewH);
            GpuBuffer uniforms = buffer.currentBuffer();
            try (GpuBufferSlice.MappedView mapped = uniforms.map(false, true)) {
                // Order and count must match the PropwashLens block: four std140 vec4s, 64 bytes,
                // as LENS_UBO_SIZE computes.
                Std140Builder.intoBuffer(mapped.data())
                        .putVec4(viewW, viewH, 1f / viewW, 1f / viewH)
                        .putVec4((float) area.x() / area.screenWidth(), (float) area.y() / area.screenHeight(),
                                (float) area.widthShare(), (float) area.heightShare())
                        .putVec4((float) lens.focal(), (float) lens.circleRadius(), (float) tanX, (float) tanY)
                        .putVec4(1.5f, (float) lens.bend(), 0f, 0f);
            }
            GpuSampler sampler = RenderSystem.getSamplerCache().getClampToEdge(FilterMode.LINEAR);
            try (RenderPass pass = RenderSystem.getDevice().createCommandEncoder()
                    .createRenderPass(() -> "propwash fpv lens", target, Optional.empty())) {
                pass.setPipeline(pipeline);
                RenderSystem.bindDefaultUniforms(pass);
                pass.setUniform("InSampler", source, sampler);
                pass.setUniform(LENS_BLOCK, uniforms);
                // Three vertices, one instance: the screenquad vertex shader covers the whole
                // target from these.
                pass.draw(3, 1, 0, 0);
            }
            // Rotate only after the draw has been recorded with this slot bound.
            buffer.rotate();
            this.lensFramesDrawn++;
        } catch (RuntimeException exception) {
            // A lens error disables only the lens and does not rethrow; the feed in the caller
            // still runs.
            this.failLens(Failure.ERROR, exception);
        }
    }

    private void feed(RenderTarget main, GpuTextureView output, @Nullable CompiledRenderPipeline compiled,
                      EffectParams params) {
        if (compiled == null) {
            return;
        }
        if (this.ubo == null) {
            this.ubo = new MappableRingBuffer(
                    () -> "propwash video feed uniforms",
                    130,
                    UBO_SIZE);
        }
        MappableRingBuffer buffer = this.ubo;
        // Ohne gueltige History liest der Pass den aktuellen Frame auch als vorherigen.
        TextureTarget current = this.frame;
        // Without a valid history, the current frame also serves as the previous one.
        TextureTarget previous = this.historyValid ? this.history : this.frame;
        if (current == null || previous == null) {
            return;
        }
        GpuTextureView currentView = current.getColorTextureView();
        GpuTextureView previousView = previous.getColorTextureView();
        if (currentView == null || previousView == null) {
            return;
        }
        ImageArea area = FpvImage.area(main.width, main.height);
        GpuBuffer uniforms = buffer.currentBuffer();
        try (GpuBufferSlice.MappedView mapped = uniforms.map(false, true)) {
            // Nine std140 vec4s in the order of the PropwashVideo block, 144 bytes as UBO_SIZE
            // computes; the image area comes last.
            Std140Builder.intoBuffer(mapped.data())
                    .putVec4(params.timeSeconds, params.seed, main.width, main.height)
                    .putVec4(params.mode, params.brightness, params.noSignal, params.noSignalBlack)
                    .putVec4(params.bleedPx, params.scanlines, params.vignette, params.noiseContrast)
                    .putVec4(params.glitch, params.glitchSeed, params.sparkle, params.lineJitter)
                    .putVec4(params.desaturation, params.chromaBands, params.bandPhase, params.chromaNoise)
                    .putVec4(params.noise, params.syncShift, params.shiftTop, params.shiftBottom)
                    .putVec4(params.roll, params.blockSeed, params.resolution, 0f)
                    .putVec4(params.blockiness, params.blockPx, params.blurPx, params.posterize)
                    .putVec4((float) area.x() / area.screenWidth(), (float) area.y() / area.screenHeight(),
                            (float) area.widthShare(), (float) area.heightShare());
        }
        GpuSampler sampler = RenderSystem.getSamplerCache().getClampToEdge(FilterMode.LINEAR);
        try (RenderPass pass = RenderSystem.getDevice().createCommandEncoder()
                .createRenderPass(() -> "propwash video feed", output, Optional.empty())) {
            pass.setPipeline(compiled);
            RenderSystem.bindDefaultUniforms(pass);
            pass.setUniform("InSampler", currentView, sampler);
            pass.setUniform("HistorySampler", previousView, sampler);
            pass.setUniform(UNIFORM_BLOCK, uniforms);
            pass.draw(3, 1, 0, 0);
        }
        buffer.rotate();
        this.framesDrawn++;
    }

    /** Legt beide Targets bei Bedarf an oder passt ihre Groesse an; true, wenn sie frisch geleert sind. */
    private boolean ensureTargets(int width, int height) {
        // Both targets exist, so resize them in place; the cleared contents make the caller drop
        // its history.
        if (this.frame != null && this.history != null) {
            if (this.frame.width == width && this.frame.height == height) {
                return false;
            }
            this.frame.resize(width, height);
            this.history.resize(width, height);
            this.clear(this.frame);
            this.clear(this.history);
            return true;
        }
        // Only one target exists; it is destroyed so that both are recreated at the same size.
        if (this.frame != null) {
            this.frame.destroyBuffers();
        }
        if (this.history != null) {
            this.history.destroyBuffers();
        }
        this.frame = new TextureTarget("propwash video frame a", width, height, GpuFormat.RGBA8_UNORM, null);
        this.history = new TextureTarget("propwash video frame b", width, height, GpuFormat.RGBA8_UNORM, null);
        this.clear(this.frame);
        this.clear(this.history);
        return true;
    }

    private void clear(TextureTarget target) {
        if (target.getColorTexture() != null) {
            // Cleared to opaque black so a frame read before any capture shows black, not
            // undefined memory.
            RenderSystem.getDevice().createCommandEncoder().clearColorTexture(target.getColorTexture(), new Vector4f(0, 0, 0, 1));
        }
    }

    private void fail(Failure reason, @Nullable Throwable cause) {
        this.failure = reason;
        // The detail is "ClassName: message"; a null message appears as "null".
        this.failureDetail = cause == null ? null : cause.getClass().getSimpleName() + ": " + cause.getMessage();
        if (cause == null) {
            // A null cause means the pipeline did not compile, not a runtime error.
            Constants.LOG.warn("Video-Effekt: Pipeline {} nicht verfügbar, nutze das Ersatz-Overlay", PIPELINE.getLocation());
        } else {
            Constants.LOG.error("Video-Effekt: Fehler im Render-Pass, nutze das Ersatz-Overlay", cause);
        }
    }

    private void failLens(Failure reason, @Nullable Throwable cause) {
        this.lensFailure = reason;
        this.lensFailureDetail = cause == null ? null : cause.getClass().getSimpleName() + ": " + cause.getMessage();
        if (cause == null) {
            Constants.LOG.warn("Fisheye-Objektiv: Pipeline {} nicht verfügbar, zeichne das FPV-Bild flach", LENS_PIPELINE.getLocation());
        } else {
            Constants.LOG.error("Fisheye-Objektiv: Fehler im Render-Pass, zeichne das FPV-Bild flach", cause);
        }
    }

    public enum Status {
        READY,
        ACTIVE,
        DISABLED,
        SHADER_PACK,
        FAILED
    }

    /** Why the visible overlays take over. */
    public enum Failure {
        CONFIG("config"),
        SHADER_PACK("shaderpack"),
        HOOK("hook"),
        COMPILE("compile"),
        ERROR("error"),
        CHECK("check");

        private final String key;

        Failure(String key) {
            this.key = key;
        }

        /**
         * For example, SHADER_PACK yields propwash.video.fallback.shaderpack.
         */
        public String translationKey() {
            return "propwash.video.fallback." + this.key;
        }
    }
}
