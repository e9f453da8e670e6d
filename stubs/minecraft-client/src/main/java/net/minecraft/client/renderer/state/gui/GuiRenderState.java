// Stand-in for the game (Minecraft) client, written from the mod's calls: plain state, no rendering.
package net.minecraft.client.renderer.state.gui;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.renderer.state.gui.pip.PictureInPictureRenderState;
import net.minecraft.world.item.ItemStack;
import org.jspecify.annotations.Nullable;

/**
 * Records what the GUI draws in a frame, in order and by stratum: text with position and colour,
 * filled rectangles, items, textures, custom elements and picture-in-picture regions.
 */
public class GuiRenderState {
    private final List<Entry> entries = new ArrayList<>();
    private int stratum;

    /** One recorded draw. kind is "fill", "text", "item", "blit", "sprite", "element", "pip" or "entity". */
    public record Entry(int stratum, String kind, int x0, int y0, int x1, int y1, int color, String text,
                        @Nullable ItemStack item, @Nullable Object element, @Nullable ScreenRectangle scissor) {
        @Override
        public String toString() {
            String shown = switch (kind) {
                case "text" -> String.format("text(%d,%d #%08X) \"%s\"", x0, y0, color, text);
                case "item" -> String.format("item(%d,%d) %s", x0, y0, item);
                default -> String.format("%s(%d,%d..%d,%d #%08X)%s", kind, x0, y0, x1, y1, color,
                        text.isEmpty() ? "" : " " + text);
            };
            return scissor == null ? shown : shown + String.format(" clip(%d,%d..%d,%d)", scissor.left(),
                    scissor.top(), scissor.right(), scissor.bottom());
        }
    }

    public void reset() {
        entries.clear();
        stratum = 0;
    }

    public void nextStratum() {
        stratum++;
    }

    public int stratum() {
        return stratum;
    }

    public void record(String kind, int x0, int y0, int x1, int y1, int color, String text,
                       @Nullable ItemStack item, @Nullable Object element, @Nullable ScreenRectangle scissor) {
        entries.add(new Entry(stratum, kind, x0, y0, x1, y1, color, text, item, element, scissor));
    }

    public void addGuiElement(GuiElementRenderState state) {
        ScreenRectangle b = state.bounds();
        record("element", b == null ? 0 : b.left(), b == null ? 0 : b.top(), b == null ? 0 : b.right(),
                b == null ? 0 : b.bottom(), 0, state.getClass().getSimpleName(), null, state, state.scissorArea());
    }

    public void addPicturesInPictureState(PictureInPictureRenderState state) {
        record("pip", state.x0(), state.y0(), state.x1(), state.y1(), 0, state.getClass().getSimpleName(), null,
                state, state.scissorArea());
    }

    public List<Entry> entries() {
        return Collections.unmodifiableList(entries);
    }

    /** The recorded texts, in draw order. */
    public List<String> texts() {
        List<String> out = new ArrayList<>();
        for (Entry e : entries) {
            if (e.kind().equals("text")) {
                out.add(e.text());
            }
        }
        return out;
    }

    /** A readable listing of everything drawn, one entry a line. */
    public String dump() {
        StringBuilder sb = new StringBuilder();
        for (Entry e : entries) {
            sb.append('[').append(e.stratum()).append("] ").append(e).append('\n');
        }
        return sb.toString();
    }
}
