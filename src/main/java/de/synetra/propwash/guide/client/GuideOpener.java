package de.synetra.propwash.guide.client;

import de.synetra.propwash.core.CoreComponents;
import de.synetra.propwash.core.PartRef;
import de.synetra.propwash.guide.GuideScenes;
import de.synetra.propwash.guide.client.screen.SceneIndexScreen;
import de.synetra.propwash.guide.client.screen.SceneScreen;
import de.synetra.propwash.guide.client.training.TrainingScreen;
import de.synetra.propwash.guide.scene.Scene;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

/** Szenen-Auswahl für ein Item und Öffnen der Flugschul-Schirme. */
public final class GuideOpener {

    private GuideOpener() {}

    /**
     * Die Registry-id eines Items, oder ein leerer String für einen leeren Stack.
     */
    public static String itemId(ItemStack stack) {
        if (stack == null || stack.isEmpty()) return "";
        net.minecraft.resources.Identifier key = BuiltInRegistries.ITEM.getKey(stack.getItem());
        return key.toString();
    }

    /** Ob der Stack ein Drohnenteil trägt. */
    public static boolean isPart(ItemStack stack) {
        return stack != null && !stack.isEmpty() && stack.has(CoreComponents.PART.get());
    }

    /** Alle sichtbaren Szenen zum Stack, siehe {@link GuideScenes#forItem}. */
    public static List<Scene> scenesFor(ItemStack stack) {
        String id = itemId(stack);
        if (id.isEmpty()) return List.of();
        PartRef part = stack.get(CoreComponents.PART.get());
        return GuideScenes.forItem(id, part != null, part == null ? null : part.category().kind());
    }

    /** Öffnet eine Szene. */
    public static void openScene(Scene scene, @Nullable Screen parent) {
        Minecraft.getInstance().gui.setScreen(new SceneScreen(scene, parent));
    }

    /** Öffnet den Szenen-Index, gefiltert nach dem übergebenen Stack. */
    public static void openIndex(@Nullable Screen parent, ItemStack filter) {
        Minecraft.getInstance().gui.setScreen(new SceneIndexScreen(parent, filter));
    }

    /** Öffnet den Trainingsschirm. */
    public static void openTraining(@Nullable Screen parent) {
        Minecraft.getInstance().gui.setScreen(new TrainingScreen(parent));
    }

    /**
     * Genau eine Szene öffnet direkt, sonst öffnet der nach dem Stack gefilterte Index.
     */
    public static void openFor(ItemStack stack, @Nullable Screen parent) {
        List<Scene> scenes = scenesFor(stack);
        if (scenes.size() == 1) openScene(scenes.getFirst(), parent);
        else openIndex(parent, stack);
    }
}
