package de.synetra.propwash.example.mixin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import com.llamalad7.mixinextras.MixinExtrasBootstrap;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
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
import org.spongepowered.asm.mixin.extensibility.IMixinConfigSource;
import org.spongepowered.asm.mixin.transformer.Config;

/**
 * Starts Mixin the way a loader does before the game loads: the service, MixinExtras, then the
 * mixin configs the loader's metadata names ({@code fabric.mod.json} or
 * {@code META-INF/neoforge.mods.toml}).
 */
public final class MixinStart {
    /** Where the configs come from, named in Mixin's messages. */
    private static final IMixinConfigSource MOD = new IMixinConfigSource() {
        @Override
        public String getId() {
            return "propwash";
        }

        @Override
        public String getDescription() {
            return "Propwash FPV";
        }
    };

    private static MixinClassLoader loader;

    private MixinStart() {
    }

    /**
     * The transforming class loader, started once per process. Every mixin target is loaded here
     * already, so a mixin that does not apply stops the start.
     */
    public static synchronized ClassLoader loader(boolean neoForge) throws ReflectiveOperationException, IOException {
        if (loader != null) {
            return loader;
        }
        MixinClassLoader created = new MixinClassLoader(neoForge ? "neoforge" : "fabric", MixinStart.class.getClassLoader());
        ExampleMixinService.loader = created;
        MixinBootstrap.init();
        MixinExtrasBootstrap.init();
        for (String config : neoForge ? neoForgeConfigs(created) : fabricConfigs(created)) {
            Mixins.addConfiguration(config, MOD);
        }
        // Mixin keeps its phase change to itself; Fabric Loader steps through it the same way.
        Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
        gotoPhase.setAccessible(true);
        gotoPhase.invoke(null, MixinEnvironment.Phase.INIT);
        gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);
        // Selecting the configs reads every mixin and so names its targets; Mixin then drops them
        // from its pending set.
        Set<Config> configs = Set.copyOf(Mixins.getConfigs());
        ExampleMixinService.transformer.couldTransformClass(MixinEnvironment.getCurrentEnvironment(), "");
        for (Config config : configs) {
            for (String target : config.getConfig().getTargets()) {
                Class.forName(target, false, created);
            }
        }
        loader = created;
        return loader;
    }

    /** The mixins applied so far, as Mixin names them (config:class from mod). */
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
