/*
 * Checks how the part registry is filled and frozen. An addon's main entrypoint registers a prop
 * parsed from JSON before startup freezes the registry, and that registration changes the
 * registry's fingerprint. After the freeze a late part throws, and loading bundled parts refuses
 * an invalid file with a message naming the file and its fields.
 */
package de.synetra.propwash.parts;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;

import de.synetra.propwash.api.PropwashApi;
import de.synetra.propwash.api.part.PartKind;
import de.synetra.propwash.api.part.PartRegistry;
import de.synetra.propwash.example.Joined;
import de.synetra.propwash.example.ModClassLoader;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.loader.impl.FabricLoaderImpl;
import net.minecraft.resources.Identifier;

import org.junit.jupiter.api.Test;

class PartRegistryTest {

    @Test
    void builtinAndAddonPartsLoadAndBadFilesAreRefused() throws Throwable {
        ModClassLoader.run("fabric", PartRegistryTest.class, "registry");
    }

    public static void registry() throws Exception {
        PartRegistry parts = PropwashApi.parts();
        Identifier id = Identifier.fromNamespaceAndPath("addon", "p40_3b");
        var json = JsonParser.parseString(
                "{\"format\":1,\"mass_g\":0.3,\"diameter_mm\":40,\"pitch_in\":1.5,\"blades\":3,\"ct\":0.17,\"cp\":0.15}").getAsJsonObject();
        // A one-element array lets the lambda record the fingerprint seen just before the addon
        // registers.
        String[] before = new String[1];
        // An addon's entry point registers a prop before the parts are frozen.
        FabricLoaderImpl.INSTANCE.addEntrypoint("main", (ModInitializer) () -> {
            before[0] = parts.fingerprint();
            parts.register(parts.fromJson(PartKind.PROP, id, json));
        });
        Joined.start();
        assertTrue(parts.isFrozen());
        // Seven props in all: the built-in ones plus the addon's single prop.
        assertEquals(7, parts.all(PartKind.PROP).size());
        assertTrue(parts.isBuiltin(Identifier.fromNamespaceAndPath("propwash", "p51_3b")));
        assertTrue(parts.get(id).isPresent());
        // The fingerprint after the freeze differs from the one taken before registering, so
        // adding the prop changed it.
        assertNotEquals(before[0], parts.fingerprint());
        // Once frozen, a late part is refused.
        var late = parts.fromJson(PartKind.PROP, Identifier.fromNamespaceAndPath("addon", "late"), json);
        // Parsing still works after the freeze, but registering the part throws
        // IllegalStateException.
        assertThrows(IllegalStateException.class, () -> parts.register(late));

        // This file gives a negative mass and leaves out every other field the valid prop has.
        byte[] bad = "{\"format\":1,\"mass_g\":-1}".getBytes(StandardCharsets.UTF_8);
        var refused = assertThrows(PartDataException.class,
                () -> BundledParts.load("addon", Map.of("data/addon/propwash_parts/prop/bad.json", bad), false));
        // The message must name the file and mention both diameter_mm and "cp:".
        assertTrue(refused.getMessage().contains("bad.json") && refused.getMessage().contains("diameter_mm") && refused.getMessage().contains("cp:"), refused.getMessage());
    }
}
