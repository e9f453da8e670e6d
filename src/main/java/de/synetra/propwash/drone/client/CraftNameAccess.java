package de.synetra.propwash.drone.client;

import de.synetra.propwash.content.ContentIds;
import de.synetra.propwash.drone.CraftNames;
import de.synetra.propwash.drone.QuadcopterEntity;
import de.synetra.propwash.drone.net.CraftNameC2S;
import de.synetra.propwash.network.client.ClientNet;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;

import org.jspecify.annotations.Nullable;

/** Liest und setzt den Namen der geflogenen oder in der Hand gehaltenen Drohne. */
public final class CraftNameAccess {

    public static final CraftNameAccess INSTANCE = new CraftNameAccess();

    /**
     * Singleton; use INSTANCE.
     */
    private CraftNameAccess() {
    }

    /** Ob ein Name gesetzt werden kann — als Pilot oder mit der Drohne in der Hand. */
    public boolean available() {
        // Either a pilot session or a drone in either hand is enough.
        return PilotSession.INSTANCE.isActive() || heldHand() != null;
    }

    /** Der aktuelle Name. */
    public String current() {
        // A piloted drone takes precedence over a held drone.
        var drone = PilotSession.INSTANCE.drone();
        if (drone != null) {
            return CraftNames.of(drone.getCustomName());
        }
        var hand = heldHand();
        var player = Minecraft.getInstance().player;
        // Returns "" when there is neither a hand drone nor a player.
        return hand == null || player == null
                ? ""
                : CraftNames.of(player.getItemInHand(hand).get(DataComponents.CUSTOM_NAME));
    }

    /** Schickt den neuen Namen an den Server — {@code false}, wenn keine Drohne erreichbar ist oder das Senden scheitert. */
    public boolean apply(String name) {
        // Cleaned on the client before sending.
        var clean = CraftNames.clean(name);
        var drone = PilotSession.INSTANCE.drone();
        if (drone != null) {
            // false flags that the id refers to an entity, not a hand.
            return ClientNet.sendToServer(new CraftNameC2S(drone.getId(), false, clean));
        }
        var hand = heldHand();
        if (hand == null) {
            return false;
        }
        // -1 marks "no entity"; the boolean then picks the off-hand over the main hand.
        return ClientNet.sendToServer(new CraftNameC2S(-1, hand == InteractionHand.OFF_HAND, clean));
    }

    private @Nullable InteractionHand heldHand() {
        var player = Minecraft.getInstance().player;
        if (player == null) {
            return null;
        }
        // The main hand is checked first, so with drones in both hands the main hand wins.
        if (ContentIds.is(player.getMainHandItem(), ContentIds.DRONE)) {
            return InteractionHand.MAIN_HAND;
        }
        if (ContentIds.is(player.getOffhandItem(), ContentIds.DRONE)) {
            return InteractionHand.OFF_HAND;
        }
        return null;
    }
}
