// Stand-in for the game (Minecraft) client, written from the mod's calls: plain state, no rendering.
package net.minecraft.client;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ParticleStatus;
import net.minecraft.world.entity.HumanoidArm;

/** The client options: key mappings, camera type and a few values, saved as "name:value" lines. */
public class Options {
    private static final KeyMapping.Category MOVEMENT = KeyMapping.Category.register(
            net.minecraft.resources.Identifier.withDefaultNamespace("movement"));
    private static final KeyMapping.Category GAMEPLAY = KeyMapping.Category.register(
            net.minecraft.resources.Identifier.withDefaultNamespace("gameplay"));
    private static final KeyMapping.Category INVENTORY = KeyMapping.Category.register(
            net.minecraft.resources.Identifier.withDefaultNamespace("inventory"));
    private static final KeyMapping.Category MISC = KeyMapping.Category.register(
            net.minecraft.resources.Identifier.withDefaultNamespace("misc"));

    // Default keys are SDL scancodes (mouse buttons: 1 left, 2 middle, 3 right).
    public final KeyMapping keyUp = new KeyMapping("key.forward", 26, MOVEMENT);
    public final KeyMapping keyLeft = new KeyMapping("key.left", 4, MOVEMENT);
    public final KeyMapping keyDown = new KeyMapping("key.back", 22, MOVEMENT);
    public final KeyMapping keyRight = new KeyMapping("key.right", 7, MOVEMENT);
    public final KeyMapping keyJump = new KeyMapping("key.jump", 44, MOVEMENT);
    public final KeyMapping keyShift = new ToggleKeyMapping("key.sneak", 225, MOVEMENT, () -> false);
    public final KeyMapping keySprint = new ToggleKeyMapping("key.sprint", 224, MOVEMENT, () -> false);
    public final KeyMapping keyInventory = new KeyMapping("key.inventory", 8, INVENTORY);
    public final KeyMapping keySwapOffhand = new KeyMapping("key.swapOffhand", 9, INVENTORY);
    public final KeyMapping keyDrop = new KeyMapping("key.drop", 20, INVENTORY);
    public final KeyMapping keyUse = new KeyMapping("key.use", com.mojang.blaze3d.platform.InputConstants.Type.MOUSE, 3, GAMEPLAY);
    public final KeyMapping keyAttack = new KeyMapping("key.attack", com.mojang.blaze3d.platform.InputConstants.Type.MOUSE, 1, GAMEPLAY);
    public final KeyMapping keyPickItem = new KeyMapping("key.pickItem", com.mojang.blaze3d.platform.InputConstants.Type.MOUSE, 2, GAMEPLAY);
    public final KeyMapping keyChat = new KeyMapping("key.chat", 23, MISC);
    public final KeyMapping keyTogglePerspective = new KeyMapping("key.togglePerspective", 62, MISC);
    public final KeyMapping keySpectatorHotbar = new KeyMapping("key.spectatorHotbar", com.mojang.blaze3d.platform.InputConstants.Type.MOUSE, 2, MISC);
    public final KeyMapping[] keyHotbarSlots = new KeyMapping[9];
    public KeyMapping[] keyMappings;

    public String languageCode = "en_us";
    private CameraType cameraType = CameraType.FIRST_PERSON;
    private final OptionInstance<Integer> renderDistance = new OptionInstance<>("options.renderDistance", 12);
    private final OptionInstance<Double> gamma = new OptionInstance<>("options.gamma", 0.5);
    private final OptionInstance<ParticleStatus> particles = new OptionInstance<>("options.particles", ParticleStatus.ALL);
    private final OptionInstance<Double> mouseWheelSensitivity = new OptionInstance<>("options.mouseWheelSensitivity", 1.0);
    private final OptionInstance<Boolean> discreteMouseScroll = new OptionInstance<>("options.discrete_mouse_scroll", false);
    private final OptionInstance<Boolean> forceUnicodeFont = new OptionInstance<>("options.forceUnicodeFont", false);
    private final OptionInstance<Boolean> japaneseGlyphVariants = new OptionInstance<>("options.japaneseGlyphVariants", false);
    private final OptionInstance<Double> textBackgroundOpacity = new OptionInstance<>("options.accessibility.text_background_opacity", 0.5);
    private final Path optionsFile;

    public Options(Minecraft minecraft, Path gameDirectory) {
        for (int i = 0; i < 9; i++) {
            keyHotbarSlots[i] = new KeyMapping("key.hotbar." + (i + 1), 30 + i, INVENTORY);
        }
        List<KeyMapping> all = new ArrayList<>(List.of(keyAttack, keyUse, keyUp, keyLeft, keyDown, keyRight, keyJump,
                keyShift, keySprint, keyDrop, keyInventory, keyChat, keyPickItem, keyTogglePerspective,
                keySwapOffhand, keySpectatorHotbar));
        all.addAll(List.of(keyHotbarSlots));
        keyMappings = all.toArray(new KeyMapping[0]);
        this.optionsFile = gameDirectory.resolve("options.txt");
        load();
    }

    /** Adds mappings registered by mods to the list the options save. */
    public void addKeyMappings(KeyMapping... extra) {
        List<KeyMapping> all = new ArrayList<>(List.of(keyMappings));
        for (KeyMapping mapping : extra) {
            if (!all.contains(mapping)) {
                all.add(mapping);
            }
        }
        keyMappings = all.toArray(new KeyMapping[0]);
    }

    public void load() {
        if (!Files.isRegularFile(optionsFile)) {
            return;
        }
        try {
            CompoundTag tag = new CompoundTag();
            for (String line : Files.readAllLines(optionsFile, StandardCharsets.UTF_8)) {
                int colon = line.indexOf(':');
                if (colon > 0) {
                    tag.putString(line.substring(0, colon), line.substring(colon + 1));
                }
            }
            tag = dataFix(tag);
            // Only key bindings and the language are read back, whereas the game also restores
            // every other option saved in the file.
            for (KeyMapping mapping : keyMappings) {
                String saved = tag.getString("key_" + mapping.getName()).orElse(null);
                if (saved != null) {
                    mapping.setKey(com.mojang.blaze3d.platform.InputConstants.getKey(saved));
                }
            }
            languageCode = tag.getString("lang").orElse(languageCode);
            KeyMapping.resetMapping();
        } catch (IOException ignored) {
            // Unreadable options keep their defaults.
        }
    }

    /** Brings saved options up to the current format (the stand-in keeps them as they are). */
    private CompoundTag dataFix(CompoundTag tag) {
        return tag;
    }

    public void save() {
        List<String> lines = new ArrayList<>();
        // Only the language and key lines are written, whereas the game's file holds every option.
        lines.add("lang:" + languageCode);
        for (KeyMapping mapping : keyMappings) {
            lines.add("key_" + mapping.getName() + ":" + mapping.saveString());
        }
        try {
            Files.createDirectories(optionsFile.getParent());
            Files.write(optionsFile, lines, StandardCharsets.UTF_8);
        } catch (IOException ignored) {
            // Saving is best effort.
        }
    }

    public static Component genericValueLabel(Component name, int value) {
        return Component.translatable("options.generic_value", name, Component.literal(Integer.toString(value)));
    }

    public CameraType getCameraType() {
        return cameraType;
    }

    public void setCameraType(CameraType cameraType) {
        this.cameraType = cameraType;
    }

    /** The settings the client reports to the server: language, render distance (as view distance), main hand. */
    public ClientInformation buildPlayerInformation() {
        // The main hand is fixed to right here; the game takes it from the main-hand option and
        // also sends chat, skin and other settings.
        return new ClientInformation(languageCode, renderDistance.get(), HumanoidArm.RIGHT);
    }

    public OptionInstance<Double> gamma() {
        return gamma;
    }

    public OptionInstance<ParticleStatus> particles() {
        return particles;
    }

    public OptionInstance<Double> mouseWheelSensitivity() {
        return mouseWheelSensitivity;
    }

    public OptionInstance<Boolean> discreteMouseScroll() {
        return discreteMouseScroll;
    }

    public OptionInstance<Boolean> forceUnicodeFont() {
        return forceUnicodeFont;
    }

    public OptionInstance<Boolean> japaneseGlyphVariants() {
        return japaneseGlyphVariants;
    }

    public int getBackgroundColor(float defaultOpacity) {
        // The defaultOpacity argument is ignored; the game returns it instead of this option while
        // the text background is set to chat only.
        int alpha = (int) (textBackgroundOpacity.get() * 255.0);
        return alpha << 24;
    }
}
