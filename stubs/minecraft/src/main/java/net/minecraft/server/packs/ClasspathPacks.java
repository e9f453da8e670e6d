// Stand-in for the game (Minecraft), written from the mod's calls: plain behaviour, no rendering.
package net.minecraft.server.packs;

import java.io.File;
import java.io.IOException;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The classpath roots (directories and jars) that hold "assets" or "data", as packs. Roots come
 * from the class loader (so a manifest-only classpath, as test runners use, works) and the class path.
 */
public final class ClasspathPacks {
    private ClasspathPacks() {
    }

    public static List<PackResources> find() {
        return find(ClasspathPacks.class.getClassLoader());
    }

    public static List<PackResources> find(ClassLoader loader) {
        Set<File> roots = new LinkedHashSet<>();
        for (PackType type : PackType.values()) {
            try {
                Enumeration<URL> urls = loader.getResources(type.getDirectory());
                while (urls.hasMoreElements()) {
                    File root = rootOf(urls.nextElement());
                    if (root != null) {
                        roots.add(root.getAbsoluteFile());
                    }
                }
            } catch (IOException e) {
                System.err.println("Couldn't list the classpath: " + e);
            }
        }
        // Jars written without directory entries are not found above; take the plain class path too.
        for (String entry : System.getProperty("java.class.path", "").split(File.pathSeparator)) {
            File file = new File(entry);
            if (file.isDirectory() ? new File(file, "assets").isDirectory() || new File(file, "data").isDirectory()
                    : file.isFile() && entry.endsWith(".jar")) {
                roots.add(file.getAbsoluteFile());
            }
        }
        List<PackResources> packs = new ArrayList<>();
        for (File root : roots) {
            packs.add(root.isDirectory() ? new PathPackResources(root.getName(), root.toPath())
                    : new FilePackResources(root.getName(), root));
        }
        return packs;
    }

    private static File rootOf(URL url) {
        try {
            if ("file".equals(url.getProtocol())) {
                return new File(url.toURI()).getParentFile();
            }
            if ("jar".equals(url.getProtocol())) {
                URLConnection connection = url.openConnection();
                if (connection instanceof JarURLConnection jar) {
                    return new File(jar.getJarFileURL().toURI());
                }
            }
        } catch (IOException | URISyntaxException | IllegalArgumentException e) {
            System.err.println("Couldn't resolve classpath root " + url + ": " + e);
        }
        return null;
    }
}
