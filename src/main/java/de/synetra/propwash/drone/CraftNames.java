package de.synetra.propwash.drone;

import de.synetra.propwash.content.ContentIds;
import de.synetra.propwash.core.BoundDrone;
import de.synetra.propwash.core.CoreComponents;
import de.synetra.propwash.drone.net.CraftNameC2S;
import de.synetra.propwash.network.ServerPayloadContext;

import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.jspecify.annotations.Nullable;

/**
 * Renaming a craft. The name lives on the drone item's {@code minecraft:custom_name} or on the
 * spawned entity's custom name, and every bound stack in the player's inventory has its recorded
 * name updated to match.
 *
 * <p>User text is scrubbed before it is stored anywhere: formatting codes out, controls out,
 * whitespace folded, length capped.
 */
public final class CraftNames {
    /** Longest stored name, in code points. */
    public static final int MAX_LENGTH = 24;

    private CraftNames() {
    }

    /** Scrub externally supplied text into a storable craft name. */
    public static String clean(@Nullable String raw) {
        if (raw == null) {
            return "";
        }
        // stripFormatting removes formatting pairs. A lone prefix character left over is dropped
        // in the loop below.
        String stripped = ChatFormatting.stripFormatting(raw);
        StringBuilder out = new StringBuilder();
        (stripped == null ? "" : stripped)
                .codePoints()
                .forEach(cp -> {
                    // Keeps a code point only if it is not the formatting prefix, not an ISO
                    // control and defined in Unicode.
                    if (cp != ChatFormatting.PREFIX_CODE && !Character.isISOControl(cp) && Character.isDefined(cp)) {
                        out.appendCodePoint(cp);
                    }
                });
        // Trim the ends, then fold every whitespace run into one space. For example, "  a \t b "
        // becomes "a b".
        String trimmed = out.toString().strip().replaceAll("\\s+", " ");
        // The cap counts code points, not chars, and cuts with offsetByCodePoints so a surrogate
        // pair is never split.
        if (trimmed.codePointCount(0, trimmed.length()) > MAX_LENGTH) {
            // Strip again because the cut can end on a space. For example, if the 24th code point
            // is a space, it is dropped and 23 remain.
            trimmed = trimmed.substring(0, trimmed.offsetByCodePoints(0, MAX_LENGTH)).strip();
        }
        return trimmed;
    }

    /** The cleaned text behind a component, or empty for none. */
    public static String of(@Nullable Component name) {
        return name == null ? "" : clean(name.getString());
    }

    /** Client-supplied name for a held drone item or a drone entity. */
    static void onCraftName(CraftNameC2S payload, ServerPayloadContext context) {
        ServerPlayer player = context.player();
        String name = payload.name();
        // Only the item type in the chosen hand is checked on this path. There is no pilot or
        // distance rule.
        if (payload.entityId() == -1) {
            // Entity id -1: the drone item in the chosen hand.
            ItemStack stack = player.getItemInHand(payload.offHand() ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND);
            if (ContentIds.is(stack, ContentIds.DRONE)) {
                renameStack(player, stack, name);
            }
            return;
        }
        if (!(player.level().getEntity(payload.entityId()) instanceof QuadcopterEntity drone) || drone.isRemoved()) {
            return;
        }
        // Your craft while you fly it - or an unpiloted one within reach.
        boolean pilot = drone.isFlownBy(player.getUUID());
        // An unpiloted craft may be renamed by anyone within 8 blocks of it.
        boolean nearbyFree = drone.pilot().isEmpty() && player.position().distanceTo(drone.position()) <= 8;
        if (pilot || nearbyFree) {
            rename(player, drone, name);
        }
    }

    /** Name a drone item and update the bindings pointing at it. An empty name clears the item's name. */
    public static void renameStack(Player player, ItemStack stack, String raw) {
        String name = clean(raw);
        if (name.isEmpty()) {
            stack.remove(DataComponents.CUSTOM_NAME);
        } else {
            stack.set(DataComponents.CUSTOM_NAME, Component.literal(name));
        }
        // Bindings are refreshed only for a stack that carries a drone id.
        UUID id = stack.get(CoreComponents.DRONE_ID.get());
        if (id != null) {
            refreshBindings(player, id, name);
        }
    }

    public static void rename(Player player, QuadcopterEntity drone, String raw) {
        String name = clean(raw);
        // An empty cleaned name clears the entity's custom name.
        drone.setCustomName(name.isEmpty() ? null : Component.literal(name));
        refreshBindings(player, drone.getUUID(), name);
    }

    /** A named Name Tag used on the craft names it. Returns whether the tag applies. */
    public static boolean useNameTag(Player player, QuadcopterEntity drone, ItemStack held) {
        if (!held.is(Items.NAME_TAG)) {
            return false;
        }
        Component name = held.get(DataComponents.CUSTOM_NAME);
        if (name == null) {
            return false; // an unnamed tag does nothing
        }
        // Only the server renames and consumes the tag. Both sides return true so the use counts
        // as handled.
        if (!player.level().isClientSide()) {
            rename(player, drone, of(name));
            held.shrink(1);
        }
        return true;
    }

    /** Update the recorded name in every stack of the player's inventory that is bound to this craft. */
    public static void refreshBindings(Player player, UUID drone, String name) {
        Inventory inventory = player.getInventory();
        // Walks every container slot of the inventory, not just the hotbar.
        for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
            ItemStack stack = inventory.getItem(slot);
            BoundDrone bound = stack.get(CoreComponents.BOUND_DRONE.get());
            // Rewrite only when the recorded name differs from the trimmed new name, so unchanged
            // stacks are not touched.
            if (bound != null && bound.drone().equals(drone) && !bound.name().equals(BoundDrone.trimName(name))) {
                stack.set(CoreComponents.BOUND_DRONE.get(), new BoundDrone(bound.drone(), name, bound.frame(), bound.video()));
            }
        }
    }
}
