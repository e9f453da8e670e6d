/*
 * Exposes a setter for the static CACHED_PARAMETERS field of CreativeModeTabs, so callers can
 * replace or clear the cached item display parameters.
 */
package de.synetra.propwash.mixin.join.client;

import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.CreativeModeTabs;

import org.jspecify.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(CreativeModeTabs.class)
public interface CreativeModeTabsAccessor {
    /** Sets the cached item display parameters of the creative tabs. */
    @Accessor("CACHED_PARAMETERS")
    static void propwash$setCachedParameters(CreativeModeTab.@Nullable ItemDisplayParameters parameters) {
        // Mixin replaces this body with the field write. The throw is reached only if the accessor
        // was not applied.
        throw new AssertionError();
    }
}
