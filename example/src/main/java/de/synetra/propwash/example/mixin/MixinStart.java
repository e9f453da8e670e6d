package de.synetra.propwash.example.mixin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import com.llamalad7.mixinextras.MixinExtrasBootstrap;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Function;

import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.Config;

/**
 * Starts Mixin the way a loader does before the game loads: the service, MixinExtras, then the
 * mixin configs the loader's metadata names ({@code fabric.mod.json} or
 * {@code META-INF/neoforge.mods.toml}; the first start's loader decides, both name the same).
 */
public final class MixinStart {
    /** The mod's configs, kept from the start: Mixin drops them from its own set once selected. */
    private static Set<Config> configs;

    private MixinStart() {
    }

    /**
     * A new transforming class loader for one start of the game. Mixin itself starts with the
     * first; every mixin target is loaded at once, so a mixin that does not apply stops the start.
     */
    public static synchronized ClassLoader loader(boolean neoForge) throws ReflectiveOperationException, IOException {
        MixinClassLoader loader = new MixinClassLoader(neoForge ? "neoforge" : "fabric", MixinStart.class.getClassLoader());
        if (configs == null) {
            start(loader, neoForge);
        }
        for (Config config : configs) {
            for (String target : config.getConfig().getTargets()) {
                Class.forName(target, false, loader);
            }
        }
        return loader;
    }

    private static void start(MixinClassLoader loader, boolean neoForge) throws ReflectiveOperationException, IOException {
        ExampleMixinService.loader = loader;
        MixinBootstrap.init();
        MixinExtrasBootstrap.init();
        for (String config : neoForge ? neoForgeConfigs(loader) : fabricConfigs(loader)) {
            Mixins.addConfiguration(config);
        }
        // Mixin keeps its phase change to itself; Fabric Loader steps through it the same way.
        Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
        gotoPhase.setAccessible(true);
        gotoPhase.invoke(null, MixinEnvironment.Phase.INIT);
        gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);
        // Selecting the configs reads every mixin and so names its targets.
        configs = Set.copyOf(Mixins.getConfigs());
        ExampleMixinService.transformer.couldTransformClass(MixinEnvironment.getCurrentEnvironment(), "");
    }

    /** The mixins applied so far, as Mixin names them ("config:class from mod ..."). */
    public static Set<String> applied() {
        return new TreeSet<>(ExampleMixinService.applied);
    }

    /** The "mixins" of fabric.mod.json; entries for the server environment alone are left out. */
    private static List<String> fabricConfigs(ClassLoader resources) throws IOException {
        List<String> configs = new ArrayList<>();
        for (JsonElement entry : read(resources, "fabric.mod.json", text -> JsonParser.parseString(text)
                .getAsJsonObject().getAsJsonArray("mixins"))) {
            if (entry.isJsonPrimitive()) {
                configs.add(entry.getAsString());
            } else if (!"server".equals(string(entry.getAsJsonObject(), "environment"))) {
                configs.add(entry.getAsJsonObject().get("config").getAsString());
            }
        }
        return configs;
    }

    /** The configs of the [[mixins]] tables in neoforge.mods.toml. */
    private static List<String> neoForgeConfigs(ClassLoader resources) throws IOException {
        List<String> configs = new ArrayList<>();
        boolean inMixins = false;
        for (String line : read(resources, "META-INF/neoforge.mods.toml", text -> text.lines().toList())) {
            line = line.strip();
            if (line.startsWith("[")) {
                inMixins = line.equals("[[mixins]]");
            } else if (inMixins && line.matches("config\\s*=\\s*\".*\"")) {
                configs.add(line.substring(line.indexOf('"') + 1, line.lastIndexOf('"')));
            }
        }
        return configs;
    }

    private static String string(JsonObject object, String key) {
        return object.has(key) ? object.get(key).getAsString() : null;
    }

    private static <T> T read(ClassLoader resources, String name, Function<String, T> parse)
            throws IOException {
        try (InputStream in = resources.getResourceAsStream(name)) {
            if (in == null) {
                throw new IOException("Missing " + name);
            }
            return parse.apply(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }
}
