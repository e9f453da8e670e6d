// Stand-in for Fabric API, written from the mod's calls: plain events, registries and in-process networking.
package net.fabricmc.fabric.api.client.rendering.v1.hud;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.resources.Identifier;

/**
 * The ordered list of HUD elements: starts with the vanilla elements (which draw nothing here)
 * and takes elements attached before or after others, or replacements.
 */
public final class HudElementRegistry {
    private static final List<Identifier> ORDER = new ArrayList<>(VanillaHudElements.ALL);
    private static final Map<Identifier, HudElement> ELEMENTS = new LinkedHashMap<>();

    static {
        // Each vanilla id starts as an element that draws nothing, so a replaceElement function on
        // a vanilla id receives an element that draws nothing. In Fabric API, the original element
        // passed to that function draws the vanilla HUD part.
        for (Identifier id : VanillaHudElements.ALL) ELEMENTS.put(id, (graphics, deltaTracker) -> { });
    }

    private HudElementRegistry() {
    }

    public static synchronized void addFirst(Identifier id, HudElement element) {
        add(0, id, element);
    }

    public static synchronized void addLast(Identifier id, HudElement element) {
        add(ORDER.size(), id, element);
    }

    public static synchronized void attachElementBefore(Identifier beforeThis, Identifier id, HudElement element) {
        add(indexOf(beforeThis), id, element);
    }

    public static synchronized void attachElementAfter(Identifier afterThis, Identifier id, HudElement element) {
        add(indexOf(afterThis) + 1, id, element);
    }

    public static synchronized void replaceElement(Identifier id, Function<HudElement, HudElement> replacer) {
        HudElement original = ELEMENTS.get(id);
        if (original == null) throw new IllegalArgumentException("No HUD element " + id);
        ELEMENTS.put(id, replacer.apply(original));
    }

    /** Draws every element in order. */
    public static void extractAll(GuiGraphicsExtractor graphics, DeltaTracker deltaTracker) {
        List<HudElement> elements;
        synchronized (HudElementRegistry.class) {
            elements = ORDER.stream().map(ELEMENTS::get).toList();
        }
        for (HudElement element : elements) element.extractRenderState(graphics, deltaTracker);
    }

    private static int indexOf(Identifier id) {
        int index = ORDER.indexOf(id);
        if (index < 0) throw new IllegalArgumentException("No HUD element " + id);
        return index;
    }

    private static void add(int index, Identifier id, HudElement element) {
        if (ELEMENTS.containsKey(id)) throw new IllegalArgumentException("HUD element " + id + " is already registered");
        ORDER.add(index, id);
        ELEMENTS.put(id, element);
    }
}
