package de.synetra.propwash.join.client;

import de.synetra.propwash.Constants;
import de.synetra.propwash.core.client.ClientBus;
import de.synetra.propwash.join.AddonSession;
import de.synetra.propwash.join.ClientOnlyAddons;
import de.synetra.propwash.join.JoinText;
import de.synetra.propwash.join.SessionItems;
import de.synetra.propwash.mixin.join.client.CreativeModeTabsAccessor;
import de.synetra.propwash.ui.client.theme.ThemedToast;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ServerboundSetCreativeModeSlotPacket;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

/**
 * Clientseitige Hinweise beim Beitreten und das Sperren von Gegenstaenden im Kreativmenue, deren
 * Add-on auf dem Server nicht aktiv ist.
 */
public final class JoinClient {
    public static final Object SESSION_TOAST = new Object();
    // Gemeinsamer Schluessel fuer alle Sperrmeldungen, damit sie sich denselben Toast teilen.
    public static final Object BLOCKED_TOAST = new Object();

    public static final long SESSION_TOAST_MILLIS = 10_000L;
    public static final long BLOCKED_TOAST_MILLIS = 5_000L;

    private static boolean initialized;

    private JoinClient() {
    }

    /**
     * Repeated calls register the handlers only once. Synchronized, so two concurrent callers
     * cannot both register them.
     */
    public static synchronized void init() {
        if (initialized) {
            return;
        }
        initialized = true;

        ClientBus.LOGIN.register(JoinClient::announce);
        // The add-on session is cleared on every disconnect, so the next server starts without the
        // previous server's state.
        ClientBus.DISCONNECT.register(minecraft -> AddonSession.clear());
        // Every session change drops the cached creative tab parameters, so the tabs are rebuilt
        // for the new set of add-ons.
        AddonSession.onChange(JoinClient::refreshCreativeTabs);
    }

    /**
     * Zeigt nach dem Login die nur clientseitig aktiven Add-ons an, sofern eine Meldung aussteht.
     */
    public static void announce(Minecraft minecraft) {
        // A toast appears only when AddonSession reports a pending announcement.
        if (!AddonSession.takeAnnouncement()) {
            return;
        }

        ClientOnlyAddons addons = AddonSession.current();
        List<String> names = addons.names();
        ThemedToast.show(
                minecraft.gui.toastManager(),
                SESSION_TOAST,
                JoinText.sessionTitle(names.size()),
                JoinText.sessionMessage(names),
                0xFFFFBB00,
                SESSION_TOAST_MILLIS
        );
    }

    /**
     * Verwirft die zwischengespeicherten Parameter der Kreativtabs, damit sie neu aufgebaut werden.
     */
    public static void refreshCreativeTabs() {
        CreativeModeTabsAccessor.propwash$setCachedParameters(null);
    }

    /**
     * Haelt Gegenstaende aus auf diesem Server inaktiven Add-ons zurueck: Der Slot wird lokal geleert
     * und, wenn moeglich, auch beim Server. Gibt {@code true} zurueck, wenn gesperrt wurde.
     */
    public static boolean blockCreativeAdd(Minecraft minecraft, @Nullable ClientPacketListener connection, ItemStack stack, int slot) {
        List<String> unavailable = SessionItems.unavailable(stack);
        if (unavailable.isEmpty()) {
            return false;
        }

        Constants.LOG.info("Propwash: {} nicht an den Server geschickt, auf diesem Server inaktiv: {}", stack.getHoverName().getString(), unavailable);

        // Without a player, or with a slot outside the inventory menu, nothing is cleared. The
        // item is still reported as blocked and true is returned.
        if (minecraft.player != null && slot >= 0 && slot < minecraft.player.inventoryMenu.slots.size()) {
            minecraft.player.inventoryMenu.getSlot(slot).set(ItemStack.EMPTY);
            // Auch die Serversicht des Slots leeren.
            if (connection != null && minecraft.player.hasInfiniteMaterials()) {
                connection.send(new ServerboundSetCreativeModeSlotPacket(slot, ItemStack.EMPTY));
            }
        }

        showBlocked(minecraft, stack);
        return true;
    }

    /**
     * Verhindert das Fallenlassen von Gegenstaenden, die auf diesem Server nicht verfuegbar sind.
     */
    public static boolean blockCreativeDrop(Minecraft minecraft, ItemStack stack) {
        // Unlike adding, a blocked drop is not logged and changes no slot.
        if (SessionItems.available(stack)) {
            return false;
        }

        showBlocked(minecraft, stack);
        return true;
    }

    private static void showBlocked(Minecraft minecraft, ItemStack stack) {
        Component name = stack.getHoverName().copy();
        ThemedToast.show(
                minecraft.gui.toastManager(),
                BLOCKED_TOAST,
                JoinText.unavailable(),
                JoinText.blockedItem(name),
                0xFFF0A030,
                BLOCKED_TOAST_MILLIS
        );
    }
}
