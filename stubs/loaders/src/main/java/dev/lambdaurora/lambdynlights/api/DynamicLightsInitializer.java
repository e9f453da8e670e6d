// Stand-in for LambDynamicLights, written from the mod's calls: plain registration of light sources.
package dev.lambdaurora.lambdynlights.api;

/** The "lambdynlights:initializer" entrypoint. */
public interface DynamicLightsInitializer {
    String ENTRYPOINT_KEY = "lambdynlights:initializer";

    void onInitializeDynamicLights(DynamicLightsContext context);
}
