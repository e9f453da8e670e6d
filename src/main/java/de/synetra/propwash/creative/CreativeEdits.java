/*
 * Applies creative edits sent by a client on the server. A player outside creative mode gets the
 * denied notice; otherwise the spec is sanitized and applied either to the drone item in hand
 * (entity id -1) or to a QuadcopterEntity. That entity must be one the player flies, or a
 * pilotless one within 8.0 of the player. edited() ignores builds that are not creative and sends
 * the rejected notice when usable() fails. Only after a build is accepted is the camera uptilt
 * merged into the flight tune, and only if the sent uptilt is finite.
 */
package de.synetra.propwash.creative;

import de.synetra.propwash.build.DroneBuild;
import de.synetra.propwash.content.ContentIds;
import de.synetra.propwash.core.CoreComponents;
import de.synetra.propwash.core.FlightTune;
import de.synetra.propwash.creative.net.CreativeEditC2S;
import de.synetra.propwash.drone.CameraMount;
import de.synetra.propwash.drone.QuadcopterEntity;
import de.synetra.propwash.network.ServerPayloadContext;
import de.synetra.propwash.sim.AirframeSpec;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * Server-side application of creative-mode edits. The auth rule lives in {@link #mayEdit}; a
 * rejected edit gets an overlay notice.
 */
public final class CreativeEdits {
    private CreativeEdits() {}

    /**
     * Creative gamemode only. A null player may not edit.
     */
    public static boolean mayEdit(@org.jspecify.annotations.Nullable Player player) {
        // A null player yields false instead of throwing.
        return player != null && player.isCreative();
    }

    public static final String DENIED_KEY = "propwash.creative.denied";
    public static final String REJECTED_KEY = "propwash.creative.rejected";

    /**
     * A drone target that is not found, has been removed, is out of reach, or is not a drone item
     * is ignored with no notice; only denial and unusable builds send one.
     */
    static void onEdit(CreativeEditC2S payload, ServerPayloadContext context) {
        ServerPlayer player = context.player();
        if (!mayEdit(player)) {
            player.sendOverlayMessage(
                    Component.translatable(DENIED_KEY).withStyle(ChatFormatting.RED));
            return;
        }
        // The wire spec is re-clamped against the limits before it is applied.
        CreativeSpec spec = CreativeLimits.sanitize(payload.spec()).spec();

        // An entity id of -1 targets the drone item in hand.
        if (payload.entityId() == -1) {
            // The payload's offHand flag picks which hand's item is edited.
            ItemStack stack = player.getItemInHand(payload.offHand()
                    ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND);
            if (!ContentIds.is(stack, ContentIds.DRONE)) {
                return;
            }
            // An item without a build component is treated as DroneBuild.FREESTYLE, which edited()
            // then checks for creative mode.
            DroneBuild build = stack.getOrDefault(CoreComponents.DRONE_BUILD.get(),
                    DroneBuild.FREESTYLE);
            DroneBuild edited = edited(player, build, spec);
            if (edited == null) {
                return;
            }
            stack.set(CoreComponents.DRONE_BUILD.get(), edited);
            // A NaN or infinite uptilt leaves the flight tune untouched, so only the build is
            // edited.
            if (Float.isFinite(payload.uptilt())) {
                FlightTune tune = stack.getOrDefault(CoreComponents.FLIGHT_TUNE.get(), FlightTune.EMPTY);
                FlightTune merged = new FlightTune(
                        CameraMount.withUptilt(tune.values(), edited, payload.uptilt()));
                // An empty tune removes the component instead of storing an empty one.
                if (merged.values().isEmpty()) {
                    stack.remove(CoreComponents.FLIGHT_TUNE.get());
                } else {
                    stack.set(CoreComponents.FLIGHT_TUNE.get(), merged);
                }
            }
        } else {
            Entity entity = player.level().getEntity(payload.entityId());
            if (!(entity instanceof QuadcopterEntity quad) || quad.isRemoved()) {
                return;
            }
            // Own drone, or a free one nearby.
            boolean own = quad.isFlownBy(player.getUUID());
            // Free means no pilot and within 8.0 of the player's position; a piloted drone of
            // someone else is never editable.
            boolean free = quad.pilot().isEmpty()
                    && player.position().distanceTo(quad.position()) <= 8.0;
            if (!own && !free) {
                return;
            }
            DroneBuild edited = edited(player, quad.build(), spec);
            if (edited == null) {
                return;
            }
            quad.setBuild(edited);
            // As on the item path, the tune is only rewritten for a finite uptilt, computed
            // against the edited build.
            if (Float.isFinite(payload.uptilt())) {
                quad.setTune(new FlightTune(
                        CameraMount.withUptilt(quad.tune().values(), edited, payload.uptilt())));
            }
        }
    }

    /** Null when the build is not creative, or when the edited build is unusable (with a notice). */
    private static DroneBuild edited(ServerPlayer player, DroneBuild build, CreativeSpec spec) {
        // A build that is not creative returns null with no notice, unlike the unusable case
        // below.
        if (!build.isCreative()) {
            return null;
        }
        DroneBuild edited = build.withCreative(spec);
        if (!usable(edited)) {
            player.sendOverlayMessage(
                    Component.translatable(REJECTED_KEY).withStyle(ChatFormatting.RED));
            return null;
        }
        return edited;
    }

    /** Whether the build solves to a positive mass and inertia with all numbers finite. */
    public static boolean usable(DroneBuild build) {
        AirframeSpec spec;
        try {
            // Any runtime exception while solving the airframe counts as unusable.
            spec = AirframeSpec.of(build);
        } catch (RuntimeException e) {
            return false;
        }
        // Written as a negated conjunction so NaN also fails: NaN > 0.0 is false, making the whole
        // test reject it.
        if (!(spec.massKg > 0.0 && spec.inertiaXx > 0.0 && spec.inertiaYy > 0.0 && spec.inertiaZz > 0.0)) {
            return false;
        }
        // Every public instance double of the solved spec must be finite.
        for (Field field : AirframeSpec.class.getFields()) {
            // getFields returns public fields only; statics are skipped and only primitive double
            // fields are checked, not float or Double.
            if (!Modifier.isStatic(field.getModifiers())
                    && field.getType() == double.class) {
                try {
                    if (!Double.isFinite(field.getDouble(spec))) {
                        return false;
                    }
                } catch (IllegalAccessException e) {
                    // A field that cannot be read counts as unusable rather than being skipped.
                    return false;
                }
            }
        }
        return true;
    }
}
