package de.synetra.propwash.content.client;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;

/**
 * Shared panel rendering for propwash's block GUIs: the palette as plain ARGB, {@code blit} for a
 * GUI texture when its file exists, and a flat-fill fallback painter for the panel, slots and
 * player inventory.
 */
public final class ThemedPanel {

    // palette
    public static final int TEXT = 0xFFE6E8EC;
    public static final int MUTED = 0xFF8C949E;
    public static final int ACCENT = 0xFFFFBB00;
    public static final int BAD = 0xFFFF5555;
    public static final int GOOD = 0xFF55FF55;
    // panel fill
    public static final int BACKGROUND = 0xFF2B2F36;
    // panel border and header band
    public static final int DARK = 0xFF1B1E23;
    public static final int SLOT = 0xFF14161A;

    // slot-well edge, and the texture size blits assume
    public static final int SLOT_EDGE = 0xFF3A3F47;
    public static final int TEXTURE_SIZE = 256;

    /** Whether each texture exists; cleared by {@link #forget()} when a screen initializes. */
    private static final Map<Identifier, Boolean> KNOWN = new HashMap<>();

    private ThemedPanel() {
    }

    public static boolean available(Identifier texture) {
        return KNOWN.computeIfAbsent(texture, id -> {
            try {
                // A failing resource lookup counts as a missing texture rather than breaking the
                // screen.
                return Minecraft.getInstance().getResourceManager().getResource(id).isPresent();
            } catch (RuntimeException e) {
                return false;
            }
        });
    }

    public static void forget() {
        KNOWN.clear();
    }

    /** Blits {@code texture} into the rect; false (nothing drawn) while its file is missing. */
    public static boolean blit(GuiGraphicsExtractor graphics, Identifier texture, int x, int y, int width, int height) {
        if (!available(texture)) {
            return false;
        }
        // The rect is taken from the top-left of a 256 by 256 sheet, so width and height must stay
        // within 256. The charger's 176 by 207 fits.
        graphics.blit(RenderPipelines.GUI_TEXTURED, texture, x, y, 0, 0, width, height, TEXTURE_SIZE, TEXTURE_SIZE);
        return true;
    }

    /** The fallback panel: dark border, panel fill, dark header band and an accent line under it. */
    public static void panel(GuiGraphicsExtractor graphics, int x, int y, int width, int height) {
        graphics.fill(x, y, x + width, y + height, DARK);
        graphics.fill(x + 1, y + 1, x + width - 1, y + height - 1, BACKGROUND);
        // The header band covers rows 2 to 14, and the one-pixel accent line sits at row 15.
        graphics.fill(x + 2, y + 2, x + width - 2, y + 15, DARK);
        graphics.fill(x + 2, y + 15, x + width - 2, y + 16, ACCENT);
    }

    /** A slot well: 16px dark square with a 1px edge, item origin at the given x/y. */
    public static void slot(GuiGraphicsExtractor graphics, int slotX, int slotY) {
        // The edge is an 18 by 18 square one pixel outside the item's 16 by 16 area, which the
        // well then covers.
        graphics.fill(slotX - 1, slotY - 1, slotX + 17, slotY + 17, SLOT_EDGE);
        graphics.fill(slotX, slotY, slotX + 16, slotY + 16, SLOT);
    }

    /** Player inventory (3x9 + hotbar) slot grid at an 18px pitch. */
    public static void inventory(GuiGraphicsExtractor graphics, int x, int y, int startX, int mainY, int hotbarY) {
        // Called with mainY 125, the rows land at 125, 143 and 161. A hotbarY of 183 leaves a
        // 4-pixel gap after the last row.
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                slot(graphics, x + startX + col * 18, y + mainY + row * 18);
            }
        }
        for (int col = 0; col < 9; col++) {
            slot(graphics, x + startX + col * 18, y + hotbarY);
        }
    }
}
