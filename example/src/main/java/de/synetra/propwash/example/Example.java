package de.synetra.propwash.example;

import de.synetra.propwash.example.mixin.MixinStart;

import java.lang.reflect.InvocationTargetException;
import java.util.List;

/**
 * Starts the example as a loader would: Mixin first, then {@link ExampleHost} and everything it
 * loads through the transforming class loader, so the mod's mixins are applied to the game.
 * The argument {@code neoforge} (or {@code --neoforge}) takes the mixin configs from the NeoForge
 * metadata, otherwise from fabric.mod.json.
 */
public final class Example {
    private Example() {
    }

    public static void main(String[] args) throws Throwable {
        ClassLoader loader = MixinStart.loader(List.of(args).contains("neoforge") || List.of(args).contains("--neoforge"));
        System.out.println("Mixins applied: " + MixinStart.applied().size());
        Thread.currentThread().setContextClassLoader(loader);
        try {
            Class.forName("de.synetra.propwash.example.ExampleHost", true, loader)
                    .getMethod("main", String[].class).invoke(null, (Object) args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }
}
