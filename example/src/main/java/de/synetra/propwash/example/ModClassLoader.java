package de.synetra.propwash.example;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;

/**
 * The class loader a mod loader gives the mod: it defines the classes of the class path itself
 * (so each start has its own), and it shows the loader's own service lists, which sit under
 * {@code <loader>/META-INF/services/} in the mod, as {@code META-INF/services/}.
 */
public final class ModClassLoader extends ClassLoader {
    private final String loader;

    public ModClassLoader(String loader, ClassLoader parent) {
        super("propwash-" + loader, parent);
        this.loader = loader;
    }

    /** Runs {@code type.method()} inside a new loader for {@code loader} ("fabric" or "neoforge"). */
    public static void run(String loader, Class<?> type, String method, Object... args) throws Throwable {
        ModClassLoader classLoader = new ModClassLoader(loader, type.getClassLoader());
        Class<?>[] types = new Class<?>[args.length];
        for (int i = 0; i < args.length; i++) types[i] = args[i].getClass();
        try {
            Method target = Class.forName(type.getName(), true, classLoader).getMethod(method, types);
            target.setAccessible(true);
            target.invoke(null, args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        synchronized (getClassLoadingLock(name)) {
            Class<?> type = findLoadedClass(name);
            if (type == null) {
                URL file = shared(name) ? null : getParent().getResource(name.replace('.', '/') + ".class");
                if (file == null) {
                    return super.loadClass(name, resolve);
                }
                try (InputStream in = file.openStream()) {
                    byte[] bytes = in.readAllBytes();
                    type = defineClass(name, bytes, 0, bytes.length);
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }
            if (resolve) resolveClass(type);
            return type;
        }
    }

    /** The JDK, JUnit, LWJGL (its native library binds to one class loader) and this loader stay with the parent. */
    private static boolean shared(String name) {
        return name.startsWith("java.") || name.startsWith("javax.") || name.startsWith("jdk.") || name.startsWith("sun.")
                || name.startsWith("com.sun.") || name.startsWith("org.junit.") || name.startsWith("org.opentest4j.")
                || name.startsWith("org.lwjgl.")
                || name.equals(ModClassLoader.class.getName());
    }

    /** Where a resource of the mod is for {@code loader}: its service lists sit under its own folder. */
    public static String resourceName(String name, String loader) {
        return name.startsWith("META-INF/services/de.synetra.propwash.") ? loader + "/" + name : name;
    }

    @Override
    protected URL findResource(String name) {
        String mapped = resourceName(name, loader);
        return mapped.equals(name) ? null : getParent().getResource(mapped);
    }

    @Override
    protected Enumeration<URL> findResources(String name) throws IOException {
        String mapped = resourceName(name, loader);
        return mapped.equals(name) ? Collections.emptyEnumeration() : getParent().getResources(mapped);
    }
}
