/*
 * Renders a scaled frame from the main render target into an owned texture, then packs it in a
 * second pass into a texture a quarter as wide and one and a half times as tall. It copies that
 * texture into one of six readback buffers, and a Sink receives a mapped view of the buffer once
 * the copy completes. capture drives the whole path: it checks the sticky failure and lets ensure
 * rebuild the targets, uniform ring buffers and readback buffers when the format changes. It then
 * writes both uniform blocks, runs both passes, rotates the uniform rings and issues the copy.
 * Each Readback's busy flag and the counters inFlight, issued and completed are shared between
 * capture and the copy callback, and release frees resources only when inFlight is zero.
 */
package de.synetra.propwash.video.client.record;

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

import de.synetra.propwash.Constants;
import de.synetra.propwash.video.record.RecordingFormat;

import java.util.Optional;

import net.minecraft.client.renderer.MappableRingBuffer;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;

import org.joml.Matrix3f;
import org.jspecify.annotations.Nullable;

/**
 * GPU-Seite der Action-Cam: das Aufnahmebild wird auf der Grafikkarte berechnet und gepackt.
 *
 * <ol>
 *   <li><strong>Frame-Pass</strong> ({@link #FRAME_PIPELINE}): rechnet das Bild des Haupt-Render-Targets
 *       auf die Größe der Aufnahme um.</li>
 *   <li><strong>YUV-Pass</strong> ({@link #PACK_PIPELINE}): packt das Aufnahmebild zu YUV420.</li>
 *   <li><strong>Readback</strong>: {@code copyTextureToBuffer} landet in einem reihum
 *       verwendeten Puffer; der Sink bekommt einen gemappten View davon.</li>
 * </ol>
 *
 * <p>Die Zieltexturen gehören dem Capture und werden behalten, solange sich das Format nicht ändert.</p>
 */
public final class ActionCamCapture {

    /** Name des Uniform-Blocks des Frame-Passes. */
    public static final String FRAME_BLOCK = "PropwashActionCam";
    /** Name des Uniform-Blocks des YUV-Passes. */
    public static final String PACK_BLOCK = "PropwashActionCamPack";

    /** Layout des Frame-Passes: Sampler auf das Quellbild plus Aufnahmeuniform. */
    public static final BindGroupLayout FRAME_LAYOUT = BindGroupLayout.builder()
            .withUniform("InSampler", UniformType.COMBINED_IMAGE_SAMPLER)
            .withUniform(FRAME_BLOCK, UniformType.UNIFORM_BUFFER)
            .build();
    /** Layout des YUV-Passes: Frame-Textur und Pack-Uniform. */
    public static final BindGroupLayout PACK_LAYOUT = BindGroupLayout.builder()
            .withUniform("FrameSampler", UniformType.COMBINED_IMAGE_SAMPLER)
            .withUniform(PACK_BLOCK, UniformType.UNIFORM_BUFFER)
            .build();

    /** Rechnet das Weltbild auf das Aufnahmebild um. */
    public static final RenderPipeline FRAME_PIPELINE = RenderPipeline.builder(RenderPipelines.POST_PROCESSING_SNIPPET)
            .withLocation(Constants.id("pipeline/action_cam_frame"))
            .withVertexShader(Identifier.withDefaultNamespace("core/screenquad"))
            .withFragmentShader(Constants.id("post/action_cam_frame"))
            .withBindGroupLayout(FRAME_LAYOUT)
            .withColorTargetState(ColorTargetState.DEFAULT)
            .build();

    /** Packt das Aufnahmebild zu YUV420. */
    public static final RenderPipeline PACK_PIPELINE = RenderPipeline.builder(RenderPipelines.POST_PROCESSING_SNIPPET)
            .withLocation(Constants.id("pipeline/action_cam_yuv"))
            .withVertexShader(Identifier.withDefaultNamespace("core/screenquad"))
            .withFragmentShader(Constants.id("post/action_cam_yuv"))
            .withBindGroupLayout(PACK_LAYOUT)
            .withColorTargetState(ColorTargetState.DEFAULT)
            .build();

    /** Anzahl der reihum verwendeten Readback-Puffer. */
    private static final int READBACKS = 6;

    /** Uniformgrößen nach {@code std140}. */
    private static final int FRAME_UBO_SIZE = new Std140SizeCalculator()
            .putVec4().putVec4().putVec4().putVec4() // warp (drei Reihen), tangents
            .putVec4() // Zielgröße, Quellgröße
            .putVec4() // sharpness, noise, seed, reserve
            .get();
    /**
     * A single vec4, 16 bytes under std140. FRAME_UBO_SIZE above is six vec4s, 96 bytes, matching
     * the six putVec4 calls in capture.
     */
    private static final int PACK_UBO_SIZE = new Std140SizeCalculator().putVec4().get();

    /**
     * Slots stay null until ensure fills all six at once, and release nulls all six again, so slot
     * 0 stands for the whole ring.
     */
    private final Readback[] readbacks = new Readback[READBACKS];
    /**
     * The format the current targets were built for. It is null after release, which makes the
     * next ensure rebuild everything.
     */
    private @Nullable RecordingFormat format;
    private @Nullable TextureTarget frame;
    private @Nullable TextureTarget packed;
    private @Nullable MappableRingBuffer frameUbo;
    private @Nullable MappableRingBuffer packUbo;
    /**
     * Once set, capture returns false at once and prewarm does nothing, until retry clears it.
     */
    private @Nullable String failure;
    /**
     * Copies issued whose callback has not yet run. capture raises it before the copy and the
     * callback's finally lowers it, and both release and ensure refuse to free buffers while it is
     * above zero.
     */
    private int inFlight;
    private long issued;
    private long completed;
    private boolean warmed;

    /** Fehlerbeschreibung, oder {@code null}, solange kein Fehler aufgetreten ist. */
    public @Nullable String failure() {
        return failure;
    }

    public int inFlight() {
        return inFlight;
    }

    /** Anzahl der ausgestellten Readbacks. */
    public long issued() {
        return issued;
    }

    /** Anzahl der abgeschlossenen Readbacks. */
    public long completed() {
        return completed;
    }

    /** Ob alle Readback-Puffer belegt sind und ein weiterer Frame nicht ausgestellt werden kann. */
    public boolean ringFull() {
        // Before ensure has run, slot 0 is null and this returns false even though no slot exists
        // yet. The next capture allocates them.
        return readbacks[0] != null && freeReadback() == null;
    }

    /** Ob noch GPU-Ressourcen (Ziele, Uniform-Puffer, Readback-Puffer) gehalten werden. */
    public boolean holdsResources() {
        return frame != null || packed != null || frameUbo != null || packUbo != null || readbacks[0] != null;
    }

    /** Setzt einen gemerkten Fehler zurück, damit die nächste Aufnahme es erneut versucht. */
    public void retry() {
        this.failure = null;
    }

    /**
     * Rechnet einen Frame aus dem Haupt-Render-Target auf die Aufnahme herunter, packt ihn zu YUV420
     * und stellt den Readback aus. Liegt kein Quellbild vor oder ist kein Readback frei, wird nichts
     * ausgestellt.
     *
     * @param warp Transformation der Bildkoordinaten, zeilenweise
     */
    public boolean capture(RenderTarget main, RecordingFormat target, Matrix3f warp, float[] tangents,
            float sharpness, float noise, float seed, Sink sink) {
        if (failure != null) {
            return false;
        }
        CompiledRenderPipeline framePipeline = RenderSystem.getCompiledPipelineNullable(FRAME_PIPELINE);
        CompiledRenderPipeline packPipeline = RenderSystem.getCompiledPipelineNullable(PACK_PIPELINE);
        if (framePipeline == null || packPipeline == null) {
            fail("Pipeline nicht verfügbar", null);
            return false;
        }
        var source = main.getColorTextureView();
        // A missing source or a zero-sized main target skips this frame without recording a
        // failure, unlike the missing pipeline above, which is sticky.
        if (source == null || main.width <= 0 || main.height <= 0) {
            return false;
        }
        try {
            // ensure throws IllegalStateException when the format changes while copies are
            // pending. The catch below turns that into a recorded failure, and its release call
            // then frees nothing because inFlight is above zero.
            ensure(target);
            // Returns the lowest-index slot that is not busy. When all six are busy, the frame is
            // dropped without recording a failure.
            Readback readback = freeReadback();
            if (readback == null) {
                return false;
            }
            // Fields are copied into locals so that the null checks hold for the rest of the
            // method.
            TextureTarget frameTarget = this.frame;
            TextureTarget packedTarget = this.packed;
            MappableRingBuffer frameUniforms = this.frameUbo;
            MappableRingBuffer packUniforms = this.packUbo;
            if (frameTarget == null || packedTarget == null || frameUniforms == null || packUniforms == null) {
                return false;
            }
            var frameView = frameTarget.getColorTextureView();
            var packedView = packedTarget.getColorTextureView();
            var packedTexture = packedTarget.getColorTexture();
            if (frameView == null || packedView == null || packedTexture == null) {
                return false;
            }

            // Each warp row is padded to a vec4 with 0. tangents must have at least four elements,
            // otherwise the resulting exception lands in the catch below. A 1920x1080 target from
            // a 2560x1440 main target writes (1920, 1080, 2560, 1440) as the size vector.
            try (GpuBufferSlice.MappedView view = frameUniforms.currentBuffer().map(false, true)) {
                Std140Builder.intoBuffer(view.data())
                        .putVec4(warp.m00, warp.m01, warp.m02, 0f)
                        .putVec4(warp.m10, warp.m11, warp.m12, 0f)
                        .putVec4(warp.m20, warp.m21, warp.m22, 0f)
                        .putVec4(tangents[0], tangents[1], tangents[2], tangents[3])
                        .putVec4(target.width(), target.height(), main.width, main.height)
                        .putVec4(sharpness, noise, seed, 0f);
            }
            // Target size followed by packed size. For 1920x1080 this is (1920, 1080, 480, 1620),
            // the same dimensions ensure gives the packed texture.
            try (GpuBufferSlice.MappedView view = packUniforms.currentBuffer().map(false, true)) {
                Std140Builder.intoBuffer(view.data())
                        .putVec4(target.width(), target.height(),
                                target.width() / 4f, target.height() * 3f / 2f);
            }

            // The frame pass scales the source with linear filtering, while the pack pass reads
            // frame texels with nearest filtering, so they are not interpolated.
            var sampler = RenderSystem.getSamplerCache().getClampToEdge(FilterMode.LINEAR);
            var compareSampler = RenderSystem.getSamplerCache().getClampToEdge(FilterMode.NEAREST);
            // Draws three vertices of one instance with no vertex buffer, using the screenquad
            // vertex shader, into the frame target.
            try (RenderPass pass = RenderSystem.getDevice().createCommandEncoder()
                    .createRenderPass(() -> "propwash action cam frame", frameView, Optional.empty())) {
                pass.setPipeline(framePipeline);
                RenderSystem.bindDefaultUniforms(pass);
                pass.setUniform("InSampler", source, sampler);
                pass.setUniform(FRAME_BLOCK, frameUniforms.currentBuffer());
                pass.draw(3, 1, 0, 0);
            }
            // Must run after the frame pass, because it samples frameView, which that pass has
            // just written.
            try (RenderPass pass = RenderSystem.getDevice().createCommandEncoder()
                    .createRenderPass(() -> "propwash action cam yuv", packedView, Optional.empty())) {
                pass.setPipeline(packPipeline);
                RenderSystem.bindDefaultUniforms(pass);
                pass.setUniform("FrameSampler", frameView, compareSampler);
                pass.setUniform(PACK_BLOCK, packUniforms.currentBuffer());
                pass.draw(3, 1, 0, 0);
            }
            // Both passes have bound currentBuffer, so rotating only now makes the next capture
            // write into other slices.
            frameUniforms.rotate();
            packUniforms.rotate();

            // Marked busy and counted before the copy is issued, so the callback's finally block
            // balances them whatever happens inside it.
            readback.busy = true;
            inFlight++;
            issued++;
            // The same size ensure used to allocate each readback buffer, so the mapping covers
            // the whole buffer from offset 0.
            int bytes = target.frameBytes();
            GpuBuffer destination = readback.buffer;
            RenderSystem.getDevice().createCommandEncoder().copyTextureToBuffer(packedTexture, destination, 0L, () -> {
                try {
                    // When the buffer has been closed, the sink is skipped, but the finally block
                    // still frees the slot and counts the readback as completed.
                    if (destination.isClosed()) {
                        return;
                    }
                    // Mapped for reading only. The view closes as soon as the sink returns, so the
                    // sink must finish with the data inside accept.
                    try (GpuBufferSlice.MappedView packedView2 = destination.map(0L, bytes, true, false)) {
                        sink.accept(packedView2);
                    }
                } catch (RuntimeException exception) {
                    // Errors while reading are only logged, not recorded as a failure, so later
                    // captures go on.
                    Constants.LOG.error("Action-Cam: Bild konnte nicht gelesen werden", exception);
                } finally {
                    readback.busy = false;
                    inFlight--;
                    completed++;
                }
            }, 0);
            return true;
        } catch (RuntimeException exception) {
            fail("Fehler im Render-Pass", exception);
            release();
            return false;
        }
    }

    /** Ob das Vorwärmen bereits lief. */
    public boolean warmed() {
        return warmed;
    }

    /**
     * Führt den Frame- und den YUV-Pass einmalig mit winzigen Zielen aus, damit die Pipelines
     * vor der ersten echten Aufnahme schon benutzt wurden.
     */
    public void prewarm(RenderTarget main) {
        if (warmed || failure != null) {
            return;
        }
        // Flag vorab setzen: auch ein gescheitertes oder übersprungenes Vorwärmen wird nicht wiederholt.
        warmed = true;
        CompiledRenderPipeline framePipeline = RenderSystem.getCompiledPipelineNullable(FRAME_PIPELINE);
        CompiledRenderPipeline packPipeline = RenderSystem.getCompiledPipelineNullable(PACK_PIPELINE);
        var source = main.getColorTextureView();
        // Gives up silently. warmed is already true, so prewarm is never tried again.
        if (framePipeline == null || packPipeline == null || source == null) {
            return;
        }
        // 16x8 frame and 4x12 packed target: 16/4 and 8*3/2, the same ratio ensure uses.
        TextureTarget warmupFrame = new TextureTarget("propwash action cam warmup", 16, 8, GpuFormat.RGBA8_UNORM, null);
        TextureTarget warmupPacked = new TextureTarget("propwash action cam warmup yuv", 4, 12, GpuFormat.RGBA8_UNORM, null);
        // Plain buffers rather than ring buffers, because each is written once and closed in the
        // finally block.
        var warmupUniforms = RenderSystem.getDevice()
                .createBuffer(() -> "propwash action cam warmup uniforms", 130, FRAME_UBO_SIZE);
        var warmupPack = RenderSystem.getDevice()
                .createBuffer(() -> "propwash action cam warmup pack uniforms", 130, PACK_UBO_SIZE);
        try {
            var frameView = warmupFrame.getColorTextureView();
            var packedView = warmupPacked.getColorTextureView();
            if (frameView == null || packedView == null) {
                return;
            }
            try (GpuBufferSlice.MappedView view = warmupUniforms.map(false, true)) {
                // Identity warp, tangents all 1, target 16x8, a source size of 32x16 regardless of
                // main's real size, and seed 1.
                Std140Builder.intoBuffer(view.data())
                        .putVec4(1f, 0f, 0f, 0f).putVec4(0f, 1f, 0f, 0f).putVec4(0f, 0f, 1f, 0f)
                        .putVec4(1f, 1f, 1f, 1f)
                        .putVec4(16f, 8f, 32f, 16f)
                        .putVec4(0f, 0f, 1f, 0f);
            }
            try (GpuBufferSlice.MappedView view = warmupPack.map(false, true)) {
                Std140Builder.intoBuffer(view.data()).putVec4(16f, 8f, 4f, 12f);
            }
            var sampler = RenderSystem.getSamplerCache().getClampToEdge(FilterMode.LINEAR);
            var compareSampler = RenderSystem.getSamplerCache().getClampToEdge(FilterMode.NEAREST);
            try (RenderPass pass = RenderSystem.getDevice().createCommandEncoder()
                    .createRenderPass(() -> "propwash action cam warmup", frameView, Optional.empty())) {
                pass.setPipeline(framePipeline);
                RenderSystem.bindDefaultUniforms(pass);
                pass.setUniform("InSampler", source, sampler);
                pass.setUniform(FRAME_BLOCK, warmupUniforms);
                pass.draw(3, 1, 0, 0);
            }
            try (RenderPass pass = RenderSystem.getDevice().createCommandEncoder()
                    .createRenderPass(() -> "propwash action cam warmup yuv", packedView, Optional.empty())) {
                pass.setPipeline(packPipeline);
                RenderSystem.bindDefaultUniforms(pass);
                pass.setUniform("FrameSampler", frameView, compareSampler);
                pass.setUniform(PACK_BLOCK, warmupPack);
                pass.draw(3, 1, 0, 0);
            }
        } catch (RuntimeException exception) {
            // Only logged. failure stays null, so real captures are not blocked.
            Constants.LOG.warn("Action-Cam: Vorwärmen der Aufnahme-Shader fehlgeschlagen: {}", exception.getMessage());
        } finally {
            // Runs on every path, including the early return above, so the temporary targets and
            // buffers never outlive the call.
            warmupFrame.destroyBuffers();
            warmupPacked.destroyBuffers();
            warmupUniforms.close();
            warmupPack.close();
        }
    }

    /** Gibt die GPU-Ressourcen frei; solange Readbacks ausstehen, passiert nichts. */
    public void release() {
        // While copies are pending, nothing is freed and nothing signals this, so a later call is
        // needed once inFlight reaches zero.
        if (inFlight > 0) {
            return;
        }
        if (this.frame != null) { this.frame.destroyBuffers(); this.frame = null; }
        if (this.packed != null) { this.packed.destroyBuffers(); this.packed = null; }
        if (this.frameUbo != null) { this.frameUbo.close(); this.frameUbo = null; }
        if (this.packUbo != null) { this.packUbo.close(); this.packUbo = null; }
        for (int i = 0; i < READBACKS; i++) {
            if (this.readbacks[i] != null) { this.readbacks[i].buffer.close(); this.readbacks[i] = null; }
        }
        // Clearing the format makes the next ensure rebuild even for an identical format.
        this.format = null;
    }

    /** Legt die Zieltexturen für das gewünschte Format an oder behält die vorhandenen. */
    private void ensure(RecordingFormat target) {
        // frame stands for the whole set, since all targets, uniforms and readbacks are created
        // together here and cleared together in release.
        if (target.equals(format) && frame != null) {
            return;
        }
        if (inFlight > 0) {
            // Puffer nicht freigeben, solange noch Kopien in sie laufen
            throw new IllegalStateException("format change with pending readbacks");
        }
        // inFlight is zero at this point, so release frees everything from the previous format.
        release();
        this.format = target;
        this.frame = new TextureTarget("propwash action cam frame",
                target.width(), target.height(), GpuFormat.RGBA8_UNORM, null);
        // For 1920x1080 this gives 480x1620 RGBA8 texels, 3,110,400 bytes, which is 1920*1080*1.5.
        this.packed = new TextureTarget("propwash action cam yuv",
                target.width() / 4, target.height() * 3 / 2, GpuFormat.RGBA8_UNORM, null);
        this.frameUbo = new MappableRingBuffer(() -> "propwash action cam uniforms",
                130, FRAME_UBO_SIZE);
        this.packUbo = new MappableRingBuffer(() -> "propwash action cam pack uniforms",
                130, PACK_UBO_SIZE);
        for (int i = 0; i < READBACKS; i++) {
            // One buffer per slot, each sized for a whole packed frame.
            GpuBuffer buffer = RenderSystem.getDevice().createBuffer(() -> "propwash action cam readback",
                    9, target.frameBytes());
            readbacks[i] = new Readback(buffer);
        }
    }

    /**
     * Null slots are skipped, so this returns null while the ring is not allocated.
     */
    private @Nullable Readback freeReadback() {
        for (Readback readback : readbacks) {
            if (readback != null && !readback.busy) {
                return readback;
            }
        }
        return null;
    }

    private void fail(String reason, @Nullable Throwable cause) {
        // With reason "Fehler im Render-Pass" and the format-change exception, failure becomes
        // "Fehler im Render-Pass: IllegalStateException: format change with pending readbacks".
        this.failure = cause == null ? reason : reason + ": " + cause.getClass().getSimpleName() + ": " + cause.getMessage();
        if (cause == null) {
            Constants.LOG.warn("Action-Cam: {}", reason);
        } else {
            Constants.LOG.error("Action-Cam: {}", reason, cause);
        }
    }

    /** Bekommt das fertige YUV420-Bild in seinem Puffer übergeben. */
    @FunctionalInterface
    public interface Sink {
        /**
         * Called from the copy callback with a read-only mapping that stays valid only for the
         * duration of this call.
         */
        void accept(GpuBufferSlice.MappedView packedView);
    }

    /**
     * Pairs a readback buffer with its busy flag. capture sets the flag, and the copy callback
     * clears it.
     */
    private static final class Readback {
        final GpuBuffer buffer;
        boolean busy;

        Readback(GpuBuffer buffer) {
            this.buffer = buffer;
        }
    }
}
