package de.synetra.propwash.content.client;

import de.synetra.propwash.content.DroneWorkbenchMenu;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

import org.jspecify.annotations.Nullable;

/**
 * Watches a child screen opened over the drone workbench. While the workbench menu stays open,
 * closing the child returns to the workbench screen; once the menu is gone, a still-open child is
 * closed. The watch ends as soon as the child is no longer showing.
 */
public final class WorkbenchChildren {

    private static @Nullable Watch watch;

    private WorkbenchChildren() {
    }

    static void watch(Screen child, Screen parent, DroneWorkbenchMenu menu) {
        // Only one watch exists; a new call replaces any previous one.
        watch = new Watch(child, parent, menu);
    }

    public static boolean watching() {
        return watch != null;
    }

    static void tick(Minecraft minecraft) {
        Watch state = watch;
        if (state == null) {
            return;
        }
        Screen now = minecraft.gui.screen();
        // The menu is compared by identity: a different menu instance counts as the workbench
        // being gone.
        if (minecraft.player != null && minecraft.player.containerMenu == state.menu) {
            if (now == state.child) {
                // the child is still open: keep watching
                return;
            }
            // Any change ends the watch. Only a closed screen reopens the parent; another screen
            // replacing the child is left alone.
            watch = null;
            if (now == null) {
                // the child was closed: return to the workbench
                minecraft.gui.setScreen(state.parent);
            }
            return;
        }
        // the workbench menu is gone: close the child if it is still showing
        watch = null;
        // If some other screen already replaced the child, it is left open.
        if (now == state.child) {
            minecraft.gui.setScreen(null);
        }
    }

    private record Watch(Screen child, Screen parent, DroneWorkbenchMenu menu) {
    }
}
