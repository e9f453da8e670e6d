/*
 * Mixin invoker giving outside code a call to the private render type factory.
 */
package de.synetra.propwash.mixin.drone.client;

import net.minecraft.client.renderer.rendertype.RenderSetup;
import net.minecraft.client.renderer.rendertype.RenderType;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/** Exposes {@code RenderType.create} for building custom render types. */
@Mixin(RenderType.class)
public interface RenderTypeAccessor {
    @Invoker("create")
    static RenderType propwash$create(String name, RenderSetup setup) {
        // Mixin replaces this body with the real call; the throw runs only if the invoker was
        // never applied.
        throw new AssertionError();
    }
}
