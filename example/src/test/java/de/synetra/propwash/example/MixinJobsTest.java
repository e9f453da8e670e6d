/*
 * Checks the mod's mixins two ways: by comparing the mixin names listed in its two configs with
 * those a start reports applied, and by running jobs of MixinScenarios whose string results show a
 * mixin's effect. The jobs share one Mixin class loader, built on first use, so they share one
 * game start and its state; run is synchronized so that only one loader is ever built.
 */
package de.synetra.propwash.example;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.synetra.propwash.example.mixin.MixinStart;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/** The mod's mixins, applied by the example's Mixin service, at work in the jobs they change. */
class MixinJobsTest {
    /** One Fabric start for all jobs here. */
    private static ClassLoader loader;

    /** Runs a job of {@link MixinScenarios} inside the Mixin class loader. */
    private static synchronized String run(String job) throws Exception {
        // Only the first job builds the loader, so later jobs see what earlier ones left behind,
        // such as an open screen.
        if (loader == null) {
            loader = MixinStart.loader(false);
        }
        Thread thread = Thread.currentThread();
        // The context loader is swapped for the job and restored in the finally block, even when
        // the job throws.
        ClassLoader previous = thread.getContextClassLoader();
        thread.setContextClassLoader(loader);
        try {
            // The nested class is found by its binary name with "$" and initialised in the Mixin
            // loader. The cast works because Callable comes from java.base, which both loaders
            // share.
            return ((Callable<?>) Class.forName("de.synetra.propwash.example.MixinScenarios$" + job, true, loader)
                    .getConstructor().newInstance()).call().toString();
        } finally {
            thread.setContextClassLoader(previous);
        }
    }

    @Test
    void everyListedMixinAppliesAtStart() throws Exception {
        // A start of its own, made before applied() is read, apart from the loader the jobs share.
        MixinStart.loader(true);
        Set<String> listed = new TreeSet<>();
        for (String config : List.of("propwash.mixins.json", "propwash.client.mixins.json")) {
            JsonObject json = JsonParser.parseReader(new InputStreamReader(
                    MixinJobsTest.class.getResourceAsStream("/" + config), StandardCharsets.UTF_8)).getAsJsonObject();
            for (String side : List.of("mixins", "client", "server")) {
                // Names are keyed by config, so the same class listed in both files counts twice;
                // a config without a given section is skipped.
                if (json.has(side)) json.getAsJsonArray(side).forEach(name -> listed.add(config + ":" + name.getAsString()));
            }
        }
        // Only the text before the first space of each applied entry is compared. Both sides are
        // sorted sets, so order and duplicates do not matter.
        assertEquals(listed, MixinStart.applied().stream().map(name -> name.substring(0, name.indexOf(' ')))
                .collect(Collectors.toCollection(TreeSet::new)));
    }

    @Test
    void pilotIsSparedWhereTheWorldRuleSaysSo() throws Exception {
        // "STARTED true false": the start result, then hurt without the rule, then spared once
        // INVULNERABLE_PILOTS is 1.
        assertEquals("STARTED true false", run("PilotDamage"));
    }

    @Test
    void renamedKeyOfAnOldOptionsFileIsMigrated() throws Exception {
        assertEquals("key.keyboard.k", run("RenamedKey"));
    }

    @Test
    void wheelScrollsATooltipTooTallForTheScreen() throws Exception {
        // A single notch down moves the 22-line window over the 33 lines by three, from 1–22 to
        // 4–25.
        assertEquals("Lines 1–22 of 33, Lines 4–25 of 33", run("TooltipWheel"));
    }
}
