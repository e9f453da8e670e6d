/*
 * Checks that the loaded language resolves every translation key the mod builds. Keys are gathered
 * from item help, world rules, key mappings, parts, frames, guide scenes and lessons, from each
 * enum's key-returning instance methods found by scanning the compiled classes, and from fixed
 * word lists joined onto prefixes. The test then asserts that none of these keys is missing.
 * Finally it checks that chosen keys still show every argument the code passes, by passing
 * numbered markers and looking for each one in the resolved text.
 */
package de.synetra.propwash;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.synetra.propwash.bando.BandoScene;
import de.synetra.propwash.build.DroneBuild;
import de.synetra.propwash.build.FrameType;
import de.synetra.propwash.build.PartIndex;
import de.synetra.propwash.build.PartNames;
import de.synetra.propwash.build.VideoSystem;
import de.synetra.propwash.content.DronePresets;
import de.synetra.propwash.content.ItemHelp;
import de.synetra.propwash.creative.CreativeScene;
import de.synetra.propwash.guide.GuideScenes;
import de.synetra.propwash.guide.training.Curriculum;
import de.synetra.propwash.input.client.KeyDefaults;
import de.synetra.propwash.osd.OsdPreset;
import de.synetra.propwash.server.rules.WorldRuleSpecs;
import de.synetra.propwash.sim.StabMode;
import de.synetra.propwash.ui.TuneKeys;
import de.synetra.propwash.ui.TuneParam;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.IntStream;
import java.util.stream.Stream;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import org.junit.jupiter.api.Test;

class LangFileTest {

    @Test
    void keysOfEveryFamilyResolveToEnglish() throws Exception {
        // Runs first so the guide scenes are in place before their keys are read below.
        GuideScenes.bootstrap();
        List<String> keys = new ArrayList<>(List.of(ItemHelp.SHIFT_KEY, WorldRuleSpecs.WIND.translationKey(),
                KeyDefaults.mappingName("drone_arm"), "block.propwash.drone_workbench"));
        // Each part adds two keys: its own name key and the ".summary" key under its help prefix.
        PartIndex.all().forEach(part -> keys.addAll(List.of(part.translationKey(), PartNames.helpPrefix(part.id()) + ".summary")));
        FrameType.all().forEach(frame -> keys.add(PartNames.frameShortKey(frame.id())));
        // The built-in scenes and the two the client modules register.
        Stream.concat(GuideScenes.all().stream(), Stream.of(BandoScene.create(), CreativeScene.create()))
                .forEach(scene -> keys.addAll(scene.translationKeys()));
        Curriculum.lessons().forEach(lesson -> keys.addAll(List.of(lesson.titleKey(), lesson.descriptionKey())));
        // Every key an enum of the mod names for each of its values (alias names are optional).
        Path classes = Path.of(GuideScenes.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        try (Stream<Path> files = Files.walk(classes)) {
            for (Path file : files.filter(f -> f.toString().endsWith(".class")).toList()) {
                // A relative path such as de/synetra/propwash/x/Foo.class becomes the binary name
                // de.synetra.propwash.x.Foo, and nested classes keep their $. Passing false means
                // no static initializer runs just because a class was scanned.
                Class<?> type = Class.forName(classes.relativize(file).toString().replace('/', '.')
                        .replaceAll("\\.class$", ""), false, getClass().getClassLoader());
                // A non-enum type gets an empty array, so only enum types have their methods
                // checked.
                for (Method method : type.isEnum() ? type.getDeclaredMethods() : new Method[0]) {
                    // A method qualifies only if its name ends in "Key", it is not aliasKey, it
                    // takes no parameters, it returns String and it is an instance method. A
                    // method such as translationKey() therefore qualifies.
                    if (method.getName().endsWith("Key") && !method.getName().equals("aliasKey")
                            && method.getParameterCount() == 0 && method.getReturnType() == String.class
                            && !Modifier.isStatic(method.getModifiers())) {
                        // getDeclaredMethods also returns private methods, and the enum itself may
                        // not be public, so access is opened before invoking.
                        method.setAccessible(true);
                        for (Object value : type.getEnumConstants()) {
                            String key = (String) method.invoke(value);
                            // A null result means that constant names no key, so it is skipped
                            // instead of being counted as missing.
                            if (key != null) {
                                keys.add(key);
                            }
                        }
                    }
                }
            }
        }
        // Keys the code builds from enum names, ids and fixed words.
        DroneBuild.PRESETS.forEach(build -> keys.add(DronePresets.translationKey(build)));
        // Each video system adds six keys built from its lower-cased constant name.
        for (VideoSystem system : VideoSystem.values()) {
            String name = system.name().toLowerCase(Locale.ROOT);
            keys.addAll(List.of("propwash.content.goggles." + name + ".description", "item.propwash.goggles_" + name,
                    "propwash.content.video_system." + name, "propwash.drone.video_system." + name,
                    "propwash.video.system." + name, "propwash.video.spectate.receives." + name));
        }
        for (String kind : List.of("radio", "gamepad", "joystick")) {
            keys.addAll(List.of("propwash.input.kind." + kind, "propwash.input.setup.title." + kind,
                    "propwash.input.toast.connected." + kind, "propwash.input.toast.disconnected." + kind));
        }
        for (String toggle : List.of("alerts", "vanilla", "breakup", "ladder")) {
            keys.addAll(List.of("propwash.osd.editor." + toggle + ".short.on", "propwash.osd.editor." + toggle + ".short.off"));
        }
        keys.addAll(List.of("propwash.osd.editor.color.short", "propwash.osd.editor.warning_color.short"));
        for (OsdPreset preset : OsdPreset.values()) {
            keys.add(preset.translationKey() + ".short");
        }
        for (String axis : List.of("forward", "right", "up")) {
            keys.add("propwash.creative.axis." + axis);
        }
        // The spelled-out names of the keys the game shows as a single symbol.
        for (String key : List.of("apostrophe", "backslash", "comma", "equal", "grave.accent", "left.bracket", "minus",
                "period", "right.bracket", "semicolon", "slash", "world.1", "world.2")) {
            keys.add("propwash.input.keyname." + key);
        }
        // StabMode and every tuning parameter's constants produce keys of the form
        // propwash.ui.enum.<simple class name>.<constant>, both parts lower-cased.
        List<Enum<?>> named = new ArrayList<>(List.of(StabMode.values()));
        for (TuneParam param : TuneKeys.params().values()) {
            keys.add("propwash.ui.tune." + param.key());
            named.addAll(param.constants());
        }
        for (Enum<?> constant : named) {
            keys.add("propwash.ui.enum." + constant.getDeclaringClass().getSimpleName().toLowerCase(Locale.ROOT)
                    + "." + constant.name().toLowerCase(Locale.ROOT));
        }
        // Duplicates are removed so that a key gathered by two families is reported once, and the
        // failure message lists every missing key together.
        List<String> missing = keys.stream().filter(key -> !Language.getInstance().has(key)).distinct().toList();
        assertTrue(missing.isEmpty(), "missing: " + missing);
        // Arguments fill the placeholders, each of those the code passes.
        assertEquals("Step 2/5", Component.translatable("propwash.guide.player.step", 2, 5).getString());
        // Each value is the number of arguments the code passes with that key.
        Map<String, Integer> passed = Map.of("propwash.race.server.record", 4, "propwash.race.msg.summary", 4,
                "propwash.video.flashback.toast.saved_finished", 3, "propwash.drone.tooltip.weights", 2,
                "propwash.input.toast.not_set_up", 1, "propwash.race.command.record", 2,
                "propwash.paint.cost.line", 1, "propwash.paint.cost.missing", 1);
        passed.forEach((key, count) -> {
            // The arguments are the markers "<0>" up to "<count-1>". A translation that drops any
            // one of them from its text fails the check that follows.
            String text = Component.translatable(key, IntStream.range(0, count).mapToObj(i -> "<" + i + ">").toArray()).getString();
            IntStream.range(0, count).forEach(i -> assertTrue(text.contains("<" + i + ">"), text));
        });
    }
}
