// Stand-in for the game (Minecraft), written from the mod's calls: plain behaviour, no rendering.
package net.minecraft.server.packs;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Set;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.IoSupplier;

/** A pack in a zip or jar file. */
public class FilePackResources implements PackResources {
    private final String id;
    private final File file;
    private ZipFile zip;

    public FilePackResources(String id, File file) {
        this.id = id;
        this.file = file;
    }

    private synchronized ZipFile zip() throws IOException {
        if (zip == null) {
            zip = new ZipFile(file);
        }
        return zip;
    }

    @Override
    public IoSupplier<InputStream> getResource(PackType type, Identifier location) {
        String name = type.getDirectory() + "/" + location.getNamespace() + "/" + location.getPath();
        try {
            ZipFile archive = zip();
            ZipEntry entry = archive.getEntry(name);
            return entry == null ? null : () -> archive.getInputStream(entry);
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    public void listResources(PackType type, String namespace, String path, ResourceOutput output) {
        String prefix = type.getDirectory() + "/" + namespace + "/";
        String start = prefix + (path.isEmpty() ? "" : path + "/");
        try {
            ZipFile archive = zip();
            Enumeration<? extends ZipEntry> entries = archive.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                if (!entry.isDirectory() && entry.getName().startsWith(start)) {
                    Identifier id = Identifier.tryBuild(namespace, entry.getName().substring(prefix.length()));
                    if (id != null) {
                        output.accept(id, () -> archive.getInputStream(entry));
                    }
                }
            }
        } catch (IOException e) {
            System.err.println("Couldn't list " + file + ": " + e);
        }
    }

    @Override
    public Set<String> getNamespaces(PackType type) {
        Set<String> names = new TreeSet<>();
        String prefix = type.getDirectory() + "/";
        try {
            Enumeration<? extends ZipEntry> entries = zip().entries();
            while (entries.hasMoreElements()) {
                String name = entries.nextElement().getName();
                if (name.startsWith(prefix)) {
                    int slash = name.indexOf('/', prefix.length());
                    if (slash > prefix.length()) {
                        String namespace = name.substring(prefix.length(), slash);
                        // An invalid namespace is skipped silently in this stub, while Minecraft's
                        // FilePackResources logs a warning for it before skipping it.
                        if (Identifier.isValidNamespace(namespace)) {
                            names.add(namespace);
                        }
                    }
                }
            }
        } catch (IOException e) {
            System.err.println("Couldn't list " + file + ": " + e);
        }
        return names;
    }

    @Override
    public String packId() {
        return id;
    }

    @Override
    public synchronized void close() {
        if (zip != null) {
            try {
                zip.close();
            } catch (IOException ignored) {
                // Closing a read-only archive cannot lose data.
            }
            zip = null;
        }
    }
}
