// Stand-in for the game (Minecraft) client, written from the mod's calls: plain state, no rendering.
package net.minecraft.client.gui.components.toasts;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;

public interface Toast {
    Object NO_TOKEN = new Object();
    int DEFAULT_WIDTH = 160;
    int SLOT_HEIGHT = 32;

    Visibility getWantedVisibility();

    void update(ToastManager manager, long fullyVisibleForMs);

    void extractRenderState(GuiGraphicsExtractor graphics, Font font, long fullyVisibleForMs);

    default Object getToken() {
        return NO_TOKEN;
    }

    default int width() {
        return DEFAULT_WIDTH;
    }

    default int height() {
        return SLOT_HEIGHT;
    }

    default int occcupiedSlotCount() {
        return (height() + SLOT_HEIGHT - 1) / SLOT_HEIGHT;
    }

    default float yPos(int firstSlotIndex) {
        return firstSlotIndex * height();
    }

    enum Visibility {
        SHOW,
        HIDE
    }
}
