// Stand-in for the game (Minecraft), written from the mod's calls: plain behaviour, no rendering.
package net.minecraft.server.packs;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Stream;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.IoSupplier;

/** A pack in a directory. */
public class PathPackResources implements PackResources {
    private final String id;
    private final Path root;

    public PathPackResources(String id, Path root) {
        this.id = id;
        this.root = root;
    }

    @Override
    public IoSupplier<InputStream> getResource(PackType type, Identifier location) {
        // Resolves the path exactly as given, with no check of its segments, unlike the game's
        // class, which gives null for a path it cannot split into valid segments.
        Path file = root.resolve(type.getDirectory()).resolve(location.getNamespace()).resolve(location.getPath());
        return Files.isRegularFile(file) ? () -> Files.newInputStream(file) : null;
    }

    @Override
    public void listResources(PackType type, String namespace, String path, ResourceOutput output) {
        Path base = root.resolve(type.getDirectory()).resolve(namespace);
        Path start = base.resolve(path);
        if (!Files.isDirectory(start)) {
            return;
        }
        try (Stream<Path> files = Files.walk(start)) {
            files.filter(Files::isRegularFile).sorted().forEach(file -> {
                String relative = base.relativize(file).toString().replace('\\', '/');
                Identifier id = Identifier.tryBuild(namespace, relative);
                if (id != null) {
                    output.accept(id, () -> Files.newInputStream(file));
                }
            });
        } catch (IOException e) {
            System.err.println("Couldn't list " + start + ": " + e);
        }
    }

    @Override
    public Set<String> getNamespaces(PackType type) {
        Set<String> names = new TreeSet<>();
        Path dir = root.resolve(type.getDirectory());
        if (Files.isDirectory(dir)) {
            try (Stream<Path> entries = Files.list(dir)) {
                entries.filter(Files::isDirectory).forEach(p -> {
                    String name = p.getFileName().toString();
                    if (Identifier.isValidNamespace(name)) {
                        names.add(name);
                    }
                });
            } catch (IOException e) {
                System.err.println("Couldn't list " + dir + ": " + e);
            }
        }
        return names;
    }

    @Override
    public String packId() {
        return id;
    }

    @Override
    public void close() {
    }
}
