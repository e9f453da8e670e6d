package de.synetra.propwash.guide.client;

import de.synetra.propwash.guide.HoldTracker;
import de.synetra.propwash.guide.client.screen.GuideDraw;
import de.synetra.propwash.guide.scene.Scene;
import de.synetra.propwash.ui.client.theme.Palette;
import de.synetra.propwash.ui.client.theme.ThemeDraw;
import de.synetra.propwash.ui.client.theme.ThemeText;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.Util;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

/**
 * Press-and-hold entry into the guide from a container slot. Holding the guide
 * key over a stack with a matching scene charges up a hint; once the hold
 * completes the guide opens. The key only counts while no text field has focus
 * and nothing is carried. Opening is deferred out of rendering into
 * {@link #runPending()}.
 */
public final class HoldToOpen {
    /**
     * One tracker is shared by every container screen, so hold progress belongs to whatever target
     * the latest frame reported.
     */
    private static final HoldTracker TRACKER = new HoldTracker();

    /** Height of the screen-space pill. */
    private static final int PILL_HEIGHT = 13;
    /** Gap between the slot and the pill below it. */
    private static final int SLOT_GAP = 3;

    private static long frames;
    private static long hintFrames;
    private static @Nullable ItemStack testStack;
    private static @Nullable Boolean testKey;
    /**
     * The completed action, deferred to {@link #runPending()} so the screen
     * change happens outside the render pass.
     */
    private static @Nullable Runnable pending;

    private static @Nullable Component tooltipLine;

    private HoldToOpen() {}

    /** Container frames seen so far (test probe). */
    public static long frames() {
        return frames;
    }

    /** Frames that showed the hint (test probe). */
    public static long hintFrames() {
        return hintFrames;
    }

    /** Test override: fixed stack and key state. */
    public static void testOverride(@Nullable ItemStack stack, @Nullable Boolean keyDown) {
        testStack = stack;
        testKey = keyDown;
        // Resetting drops any hold progress from before the override, so a test starts from an
        // uncharged hold.
        TRACKER.reset();
    }

    /**
     * Called from every container screen's render. Over a slot the hint becomes
     * an extra tooltip line, charging up via colour; otherwise (or under a test
     * override) it draws as a screen-space pill.
     */
    public static void containerFrame(AbstractContainerScreen<?> screen, GuiGraphicsExtractor graphics,
            @Nullable Slot hovered, int leftPos, int topPos, int imageWidth, int mouseX, int mouseY) {
        frames++;
        ItemStack stack = testStack != null ? testStack
                : (hovered != null && hovered.hasItem() ? hovered.getItem() : ItemStack.EMPTY);
        boolean emptyHand = screen.getMenu().getCarried().isEmpty();
        // No scene lookup while the hovered slot is empty or something is carried, so the tracker
        // is told no target is available.
        List<Scene> scenes = !stack.isEmpty() && emptyHand ? GuideOpener.scenesFor(stack) : List.of();
        // A test key state also bypasses the text-field check.
        boolean keyDown = testKey != null ? testKey : GuideKeys.held() && !textInputFocused(screen);
        // The key is item id plus slot index (-1 without a hovered slot), so another stack or
        // another slot gives a different target; it is empty when there is nothing to open.
        String target = scenes.isEmpty() ? "" : GuideOpener.itemId(stack) + "@" + (hovered != null ? hovered.index : -1);
        HoldTracker.Result result = TRACKER.update(target, !scenes.isEmpty(), keyDown, Util.getMillis());
        // Cleared every frame so a hint line from an earlier frame never reaches withHint once the
        // hint is off.
        tooltipLine = null;
        if (result.hint()) {
            hintFrames++;
            // Only a real hovered slot has a tooltip to extend; test overrides and slotless frames
            // fall back to the pill.
            if (hovered != null && testStack == null) {
                // Picked up by withHint and appended to the slot's tooltip.
                tooltipLine = hintLine(result.progress());
            } else {
                // The -8 offsets cancel drawPill's +8 slot centring, so the pill is horizontally
                // centred on the screen.
                drawPill(graphics, screen.width / 2 - 8, screen.height / 2 - 8, screen.width,
                        screen.height, result.progress());
            }
        }
        if (result.fire()) {
            // Copied now because the slot's stack can change before runPending runs.
            ItemStack opened = stack.copy();
            pending = () -> {
                // Only open if this container is still the current screen.
                if (Minecraft.getInstance().gui.screen() == screen) {
                    GuideOpener.openFor(opened, screen);
                }
            };
        }
    }

    /** Appends the pending hint line to the base tooltip, or returns it unchanged. */
    public static List<Component> withHint(List<Component> lines) {
        // Read and cleared together so the line is appended at most once per frame; an empty base
        // tooltip drops it.
        Component line = tooltipLine;
        tooltipLine = null;
        if (line == null || lines.isEmpty()) {
            return lines;
        }
        // A new list, so the caller's list is left unmodified.
        List<Component> out = new ArrayList<>(lines.size() + 1);
        out.addAll(lines);
        out.add(line);
        return out;
    }

    static Component hintLine(float progress) {
        String key = GuideDraw.shortKeyName(GuideKeys.label().getString());
        String text = "[" + key + "] " + Component.translatable("propwash.guide.hold").getString();
        // Count of characters coloured as charged, e.g. 20 characters at progress 0.5 gives 10;
        // zero or negative progress gives 0.
        int filled = progress > 0 ? Math.round(text.length() * Math.clamp(progress, 0f, 1f)) : 0;
        // Key length plus the two brackets, e.g. "[G]" ends at 3.
        int keyEnd = key.length() + 2; // the bracketed key part gets its own colour
        MutableComponent line = Component.empty();
        // Splits the text at keyEnd and at filled, e.g. "[G] Hold" with filled 5 gives "[G]" and "
        // H" charged, then "old" grey.
        for (int i = 0; i < text.length(); ) {
            int seg = i < keyEnd ? keyEnd : text.length();
            if (i < filled && filled < seg) {
                seg = filled;
            }
            int color = i < filled ? 0xFFFFBB00
                    : i < keyEnd ? 0xFFFFCB3D
                    : 0xFFB0B0B0;
            // withColor takes RGB only, so the alpha byte is masked off.
            line.append(Component.literal(text.substring(i, seg)).withColor(color & 0xFFFFFF));
            i = seg;
        }
        return line;
    }

    /** Runs the completed hold action, if any. */
    static void runPending() {
        // Cleared before running, so the action runs at most once and a new pending action set
        // while it runs is kept.
        Runnable action = pending;
        pending = null;
        if (action != null) {
            action.run();
        }
    }

    private static boolean textInputFocused(AbstractContainerScreen<?> screen) {
        // Only the screen's direct children are checked.
        for (var child : screen.children()) {
            if (child instanceof EditBox edit && edit.isFocused()) {
                return true;
            }
        }
        return false;
    }

    private static void drawPill(GuiGraphicsExtractor g, int slotX, int slotY, int screenWidth,
            int screenHeight, float progress) {
        Font font = Minecraft.getInstance().font;
        Component label = Component.translatable("propwash.guide.hold");
        String key = GuideDraw.shortKeyName(GuideKeys.label().getString());
        int capWidth = GuideDraw.keycapWidth(font, key);
        // 4 left padding, keycap, 4 gap, label, 5 right padding.
        int width = 4 + capWidth + 4 + font.width(label) + 5;
        // Centre the pill just under the slot, clamped to the screen.
        int x0 = Math.clamp(slotX + 8 - width / 2, 2, Math.max(2, screenWidth - width - 2));
        int y0 = Math.clamp(slotY + 16 + SLOT_GAP, 2, Math.max(2, screenHeight - PILL_HEIGHT - 2));
        int x1 = x0 + width;
        int y1 = y0 + PILL_HEIGHT;
        g.nextStratum();
        ThemeDraw.framedBox(g, x0, y0, x1, y1, 0xFF161616,
                progress > 0 ? 0xFF6B5210 : 0xFF4C4C4C);
        if (progress > 0) {
            // Right edge of the charge bar, e.g. width 60 at progress 0.5 gives x0 + 1 + 29.
            int fill = x0 + 1 + Math.round((width - 2) * Math.clamp(progress, 0f, 1f));
            g.fill(x0 + 1, y0 + 1, fill, y1 - 1, Palette.withAlpha(0xFFFFBB00, 85));
            g.fill(x0 + 1, y1 - 2, fill, y1 - 1, 0xFFFFBB00);
        }
        GuideDraw.keycap(g, font, key, x0 + 4, y0 + 1, 11, 0xFF);
        ThemeText.text(g, font, label, x0 + 4 + capWidth + 4,
                y0 + 3, progress > 0 ? 0xFFFFBB00 : 0xFFE8E8E8);
    }

}
