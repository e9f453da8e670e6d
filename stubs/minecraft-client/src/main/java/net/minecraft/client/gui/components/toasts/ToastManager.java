// Stand-in for the game (Minecraft) client, written from the mod's calls: plain state, no rendering.
package net.minecraft.client.gui.components.toasts;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import org.jspecify.annotations.Nullable;

/** Shows toasts top-right, up to five at once; the rest wait in a queue. */
public class ToastManager {
    private static final int MAX_VISIBLE = 5;
    private final Minecraft minecraft;
    private final List<ToastInstance> visible = new ArrayList<>();
    private final Deque<Toast> queued = new ArrayDeque<>();

    public ToastManager(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public void addToast(Toast toast) {
        queued.add(toast);
    }

    @SuppressWarnings("unchecked")
    public <T extends Toast> @Nullable T getToast(Class<? extends T> type, Object token) {
        for (ToastInstance instance : visible) {
            if (type.isInstance(instance.toast) && instance.toast.getToken().equals(token)) {
                return (T) instance.toast;
            }
        }
        for (Toast toast : queued) {
            if (type.isInstance(toast) && toast.getToken().equals(token)) {
                return (T) toast;
            }
        }
        return null;
    }

    public double getNotificationDisplayTimeMultiplier() {
        // Fixed at 1.0 in this stub; the game returns the player's notification time option
        // instead.
        return 1.0;
    }

    public void clear() {
        visible.clear();
        queued.clear();
    }

    /** Moves queued toasts into free slots and lets each toast update; drops hidden ones. */
    public void update() {
        long now = System.nanoTime() / 1_000_000L;
        // Counts toasts rather than slots, so five tall toasts can all show at once here, while
        // the game fits toasts into five slots by their occupied slot count.
        while (visible.size() < MAX_VISIBLE && !queued.isEmpty()) {
            visible.add(new ToastInstance(queued.poll(), now));
        }
        visible.removeIf(instance -> {
            instance.toast.update(this, now - instance.shownAt);
            return instance.toast.getWantedVisibility() == Toast.Visibility.HIDE && now - instance.shownAt > 0;
        });
    }

    public void extractRenderState(GuiGraphicsExtractor graphics) {
        long now = System.nanoTime() / 1_000_000L;
        int slot = 0;
        for (ToastInstance instance : visible) {
            graphics.pose().pushMatrix();
            graphics.pose().translate(graphics.guiWidth() - instance.toast.width(), instance.toast.yPos(slot));
            instance.toast.extractRenderState(graphics, minecraft.font, now - instance.shownAt);
            graphics.pose().popMatrix();
            slot += instance.toast.occcupiedSlotCount();
        }
    }

    private static final class ToastInstance {
        private final Toast toast;
        private final long shownAt;

        private ToastInstance(Toast toast, long shownAt) {
            this.toast = toast;
            this.shownAt = shownAt;
        }
    }
}
