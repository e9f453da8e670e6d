/*
 * Talks to the Iris shader API through reflection, so the mod runs whether or not Iris or Oculus
 * is loaded. present checks the loader once, and every entry point returns early when neither mod
 * is there. shaderPackActive and renderingShadowPass each cache the API instance and method they
 * looked up. After their first failure they log a warning and switch themselves off for all later
 * calls. assignPipeline looks everything up again on each call and warns only once overall.
 */
package de.synetra.propwash.compat.iris.client;

import com.mojang.renderpearl.api.pipeline.RenderPipeline;

import de.synetra.propwash.Constants;
import de.synetra.propwash.platform.Services;

import java.lang.reflect.Method;

import org.jspecify.annotations.Nullable;

/**
 * Anbindung an Iris per Reflexion, ohne Iris zur Pflicht zu machen.
 *
 * <p>Über {@code IrisApi} meldet Iris, ob gerade ein Shaderpack gerendert wird.</p>
 */
public final class IrisCompat {

    /**
     * Looked up by name at call time, so no Iris class is needed to load this one.
     */
    private static final String IRIS_API = "net.irisshaders.iris.api.v0.IrisApi";
    private static final String IRIS_PROGRAM = "net.irisshaders.iris.api.v0.IrisProgram";
    private static final String IRIS_SHADOW_PROGRAM = "net.irisshaders.iris.api.v0.IrisShadowProgram";

    /**
     * One second in nanoseconds, the minimum gap between two shader pack queries.
     */
    private static final long CHECK_INTERVAL_NANOS = 1_000_000_000L;

    /**
     * loadedChecked guards the one-time loader check whose result lands in irisPresent;
     * unavailable disables shaderPackActive after a failed reflective call.
     */
    private static boolean loadedChecked;
    private static boolean irisPresent;
    private static boolean unavailable;

    /**
     * Cache for shaderPackActive: inUse is the last answer, returned unchanged until
     * nextCheckNanos is reached.
     */
    private static @Nullable Object api;
    private static @Nullable Method inUseMethod;
    private static long nextCheckNanos;
    private static boolean inUse;

    /** Ob das Scheitern der Pipeline-Zuordnung schon gemeldet wurde. */
    private static boolean pipelineWarned;
    /**
     * Separate cache for renderingShadowPass, which queries on every call without throttling.
     */
    private static boolean shadowPassUnavailable;
    private static @Nullable Object shadowPassApi;
    private static @Nullable Method shadowPassMethod;

    private IrisCompat() {
    }

    private static boolean present() {
        if (!loadedChecked) {
            loadedChecked = true;
            irisPresent = Services.PLATFORM.isModLoaded("iris") || Services.PLATFORM.isModLoaded("oculus");
        }
        return irisPresent;
    }

    /** Ob Iris gerade ein Shaderpack nutzt; höchstens einmal je Sekunde neu abgefragt. */
    public static boolean shaderPackActive(long now) {
        if (!present() || unavailable) return false;
        // Comparing by subtraction stays correct if the nanosecond clock wraps; after a query at
        // 5e9 the next one runs at 6e9.
        if (now - nextCheckNanos < 0L) return inUse;
        nextCheckNanos = now + CHECK_INTERVAL_NANOS;
        try {
            if (api != null && inUseMethod != null) {
                // A null or non-Boolean result counts as false.
                inUse = Boolean.TRUE.equals(inUseMethod.invoke(api));
            } else {
                Class<?> type = Class.forName(IRIS_API);
                api = type.getMethod("getInstance").invoke(null);
                inUseMethod = type.getMethod("isShaderPackInUse");
                inUse = Boolean.TRUE.equals(inUseMethod.invoke(api));
            }
        } catch (ReflectiveOperationException | RuntimeException | LinkageError exception) {
            // Once set, every later call returns false without retrying.
            unavailable = true;
            inUse = false;
            Constants.LOG.warn("Video-Effekt: Shaderpack-Status von Iris nicht lesbar ({})", exception.toString());
        }
        return inUse;
    }

    /** Ob Iris gerade den Schattenpass rendert. */
    public static boolean renderingShadowPass() {
        if (shadowPassUnavailable || !present()) return false;
        try {
            if (shadowPassApi == null || shadowPassMethod == null) {
                Class<?> type = Class.forName(IRIS_API);
                shadowPassApi = type.getMethod("getInstance").invoke(null);
                shadowPassMethod = type.getMethod("isRenderingShadowPass");
            }
            return Boolean.TRUE.equals(shadowPassMethod.invoke(shadowPassApi));
        } catch (ReflectiveOperationException | RuntimeException | LinkageError exception) {
            // A single failure turns shadow pass detection off for all later calls.
            shadowPassUnavailable = true;
            Constants.LOG.warn("Iris: Schattenpass nicht erkennbar ({})", exception.toString());
            return false;
        }
    }

    /** Ordnet einer Pipeline das Normal- und das Schattenprogramm von Iris zu. */
    public static void assignPipeline(RenderPipeline pipeline, String program, String shadowProgram) {
        if (!present()) return;
        try {
            Class<?> type = Class.forName(IRIS_API);
            Object instance = type.getMethod("getInstance").invoke(null);
            Class<?> programType = Class.forName(IRIS_PROGRAM);
            // The program and shadow program names are first resolved to constants of the two Iris
            // program types.
            type.getMethod("assignPipeline", RenderPipeline.class, programType)
                .invoke(instance, pipeline, constant(programType, program));
            Class<?> shadowType = Class.forName(IRIS_SHADOW_PROGRAM);
            type.getMethod("assignPipelineShadow", RenderPipeline.class, shadowType)
                .invoke(instance, pipeline, constant(shadowType, shadowProgram));
        } catch (ReflectiveOperationException | RuntimeException | LinkageError exception) {
            // One warning across all pipelines; later failures stay silent.
            if (!pipelineWarned) {
                pipelineWarned = true;
                Constants.LOG.warn("Iris: Shader für {} nicht zugeordnet ({})",
                    pipeline.getLocation(), exception.toString());
            }
        }
    }

    /**
     * Resolves the named constant through the type's static valueOf(String); any exception from it
     * reaches the catch in assignPipeline.
     */
    private static Object constant(Class<?> type, String name) throws ReflectiveOperationException {
        return type.getMethod("valueOf", String.class).invoke(null, name);
    }
}
