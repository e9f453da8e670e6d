package de.synetra.propwash.example.mixin;

import de.synetra.propwash.example.ModClassLoader;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

/**
 * Loads the game, the mod and the libraries beside them child first, each class through the Mixin
 * transformer, as a loader's class loader does. Mixin itself, ASM, this service and the test
 * framework stay with the parent, which is where Mixin runs, and so does LWJGL, whose native
 * library binds to one class loader. Like {@code ModClassLoader} it shows
 * the loader's own service lists of the mod, which sit under {@code <loader>/META-INF/services/},
 * as {@code META-INF/services/}.
 */
public final class MixinClassLoader extends ClassLoader {
    static {
        registerAsParallelCapable();
    }

    private static final List<String> PARENT_FIRST = List.of("java.", "jdk.", "sun.",
            "org.spongepowered.", "com.llamalad7.mixinextras.", "org.objectweb.asm.", "org.lwjgl.",
            "de.synetra.propwash.example.mixin.", "org.junit.", "org.opentest4j.", "org.apiguardian.");

    private final String platform;

    MixinClassLoader(String platform, ClassLoader parent) {
        super("propwash-" + platform, parent);
        this.platform = platform;
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        synchronized (getClassLoadingLock(name)) {
            Class<?> type = findLoadedClass(name);
            if (type == null && PARENT_FIRST.stream().noneMatch(name::startsWith)) {
                // Null bytes ask the transformer for a class it generates itself.
                byte[] bytes = ExampleMixinService.transformer.transformClassBytes(name, name, classBytes(name));
                if (bytes != null) {
                    type = defineClass(name, bytes, 0, bytes.length);
                }
            }
            if (type == null) {
                type = getParent().loadClass(name);
            }
            if (resolve) {
                resolveClass(type);
            }
            return type;
        }
    }

    @Override
    protected URL findResource(String name) {
        String mapped = ModClassLoader.resourceName(name, platform);
        return mapped.equals(name) ? null : getParent().getResource(mapped);
    }

    @Override
    protected Enumeration<URL> findResources(String name) throws IOException {
        String mapped = ModClassLoader.resourceName(name, platform);
        return mapped.equals(name) ? Collections.emptyEnumeration() : getParent().getResources(mapped);
    }

    boolean isLoaded(String name) {
        return findLoadedClass(name) != null;
    }

    /** The class file from the class path, or null for classes of the JDK and unknown names. */
    private byte[] classBytes(String name) {
        URL url = getParent().getResource(name.replace('.', '/') + ".class");
        if (url == null || url.getProtocol().equals("jrt")) {
            return null;
        }
        try (InputStream in = url.openStream()) {
            return in.readAllBytes();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
