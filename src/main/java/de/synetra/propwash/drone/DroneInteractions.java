/*
 * Turns a right-click on a drone into one action and then carries it out. resolve reads the
 * craft's pilot, checks whether the held battery fits the frame under the world's
 * part-compatibility rule, classifies the stack with kindOf, and passes these plain values to
 * DroneInteraction.resolve. apply then sends the resulting action to a helper or an overlay
 * message. droneName and binding supply the display name and the remote snapshot those helpers
 * use. quickSwap checks the battery lock and fit again itself, so it does not depend on the state
 * that resolve saw.
 */
package de.synetra.propwash.drone;

import de.synetra.propwash.build.BatteryType;
import de.synetra.propwash.build.DroneBuild;
import de.synetra.propwash.build.PartCompatibility;
import de.synetra.propwash.build.PropType;
import de.synetra.propwash.build.VideoSystem;
import de.synetra.propwash.content.Batteries;
import de.synetra.propwash.content.ContentIds;
import de.synetra.propwash.content.DroneAssembly;
import de.synetra.propwash.content.PartCondition;
import de.synetra.propwash.content.PartTooltips;
import de.synetra.propwash.core.BoundDrone;
import de.synetra.propwash.core.CoreComponents;
import de.synetra.propwash.drone.bind.BindAccess;
import de.synetra.propwash.drone.bind.ReceiverBinds;
import de.synetra.propwash.drone.coating.DroneCoating;
import de.synetra.propwash.platform.Services;
import de.synetra.propwash.server.WorldRules;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * The glue that turns a right-click into a {@link DroneInteraction.Action}: it fills in who pilots
 * the craft and whether the held battery fits, then applies the resolved action.
 *
 * <p>The matrix itself ({@link DroneInteraction#resolve}) only sees plain data. The battery fit
 * needs the frame and the world's part rules, so it is resolved here.
 */
public final class DroneInteractions {
    private DroneInteractions() {
    }

    /** Classify the held stack. */
    public static DroneInteraction.HeldKind kindOf(ItemStack stack) {
        // The checks run in this order and the first match wins, so a stack that passes more than
        // one test gets the earliest kind; for example, a battery that is also a remote is
        // classified as REMOTE.
        if (stack.isEmpty()) {
            return DroneInteraction.HeldKind.EMPTY;
        }
        if (ContentIds.isRemote(stack)) {
            return DroneInteraction.HeldKind.REMOTE;
        }
        if (ContentIds.isGoggles(stack)) {
            return DroneInteraction.HeldKind.GOGGLES;
        }
        if (Batteries.isBattery(stack)) {
            return DroneInteraction.HeldKind.BATTERY;
        }
        // propType is present only for assembly parts whose part is a PropType, so other drone
        // parts fall through to the spray check or OTHER.
        if (propType(stack).isPresent()) {
            return DroneInteraction.HeldKind.PROP;
        }
        if (stack.is(DroneModule.WATERPROOF_SPRAY.get())) {
            return DroneInteraction.HeldKind.COATING;
        }
        return DroneInteraction.HeldKind.OTHER;
    }

    /** Classify, fill the context, resolve. */
    public static DroneInteraction.Action resolve(Player player, QuadcopterEntity drone, ItemStack held) {
        Optional<UUID> pilot = drone.pilot();
        // occupiedSelf is true only when a pilot is set and equals this player's UUID.
        // occupiedOther covers any other pilot, so the two flags are never both true, and both are
        // false for an unpiloted craft.
        boolean occupiedSelf = pilot.filter(player.getUUID()::equals).isPresent();
        boolean occupiedOther = pilot.isPresent() && !occupiedSelf;
        PartCompatibility rule = WorldRules.partCompatibility(player.level());
        // This is computed for every held stack. Non-battery stacks have no battery type and give
        // false, and the matrix reads the flag only for a sneaking click with a battery.
        boolean fits = Batteries.typeOf(held)
                .map(type -> rule.batteryFits(drone.build().frame(), type))
                .orElse(false);
        // isSecondaryUseActive acts as the shift flag: for example, a sneaking player holding a
        // fitting battery on an unlocked craft gets QUICK_SWAP, and the same battery without shift
        // gets HINT_BATTERY.
        return DroneInteraction.resolve(
                kindOf(held), player.isSecondaryUseActive(), occupiedOther, occupiedSelf,
                drone.batteryLocked(), fits);
    }

    /** What a server message calls this drone: its custom name, or the frame's short name. */
    public static Component droneName(QuadcopterEntity drone) {
        Component custom = drone.getCustomName();
        // Without a custom name, messages fall back to the frame's short name, so droneName never
        // returns null.
        return custom != null ? custom : PartTooltips.frameShortName(drone.build().frame());
    }

    /** The snapshot a remote gets stamped with: identity, name, frame and video system. */
    public static BoundDrone binding(QuadcopterEntity drone) {
        Component custom = drone.getCustomName();
        DroneBuild build = drone.build();
        // A craft without a custom name is recorded with an empty name, and a custom name is
        // passed through BoundDrone.trimName before it is stored on the remote.
        return new BoundDrone(
                drone.getUUID(),
                custom == null ? "" : BoundDrone.trimName(custom.getString()),
                build.frame(),
                build.video().system
        );
    }

    /** Apply the resolved action. Feedback goes through {@code player.sendOverlayMessage}. */
    public static void apply(ServerPlayer player, QuadcopterEntity drone, DroneInteraction.Action action, ItemStack held) {
        // The craft is gone already: nothing to act on.
        if (drone.isRemoved()) {
            return;
        }
        switch (action) {
            case BIND_REMOTE -> bindRemote(player, drone, held);
            case CHECK_GOGGLES -> checkGoggles(player, drone, held);
            case QUICK_SWAP -> quickSwap(player, drone, held);
            // If the held stack has no battery type, no message is sent.
            case REJECT_BATTERY -> Batteries.typeOf(held)
                    .ifPresent(type -> player.sendOverlayMessage(incompatible(drone, type)));
            case HINT_BATTERY -> player.sendOverlayMessage(Component.translatable("propwash.drone.battery.hint")
                    .withStyle(ChatFormatting.GRAY));
            case HINT_PROPS -> player.sendOverlayMessage(Component.translatable("propwash.drone.props.hint")
                    .withStyle(ChatFormatting.GRAY));
            case OPEN_SERVICE_MENU -> openServiceMenu(player, drone);
            case LOCKED -> player.sendOverlayMessage(Component.translatable("propwash.drone.battery.locked")
                    .withStyle(ChatFormatting.RED));
            case PICK_UP -> DronePiloting.pickUp(player, drone);
            case OCCUPIED -> player.sendOverlayMessage(Component.translatable("propwash.drone.pilot.occupied")
                    .withStyle(ChatFormatting.RED));
            case COAT -> DroneCoating.coat(player, drone, held);
            // PASS has no effect here, and the item's normal use is left untouched.
            case PASS -> {
            }
        }
    }

    /** The message for a battery that does not fit the drone's frame. */
    public static Component incompatible(QuadcopterEntity drone, BatteryType type) {
        return Component.translatable(
                        "propwash.drone.battery.incompatible",
                        Component.translatable(type.translationKey()),
                        droneName(drone),
                        PartTooltips.batteryFitReason(drone.build().frame(), type))
                .withStyle(ChatFormatting.RED);
    }

    static boolean bindRemote(ServerPlayer player, QuadcopterEntity drone, ItemStack remote) {
        // This runs before decideMode, so the decision sees the worn goggles after any change
        // dropLegacyBind makes.
        DronePiloting.dropLegacyBind(ContentIds.wornGoggles(player));
        // Refuse the bind when the player's set cannot connect to this craft.
        PilotRules.Decision decision = DronePiloting.decideMode(player, drone);
        // When the bind is refused, the remote is not stamped and ReceiverBinds is not called.
        if (!decision.connects()) {
            player.sendOverlayMessage(DronePiloting.videoMismatch("propwash.drone.bind.refused_video", player, drone)
                    .withStyle(ChatFormatting.RED));
            return false;
        }
        remote.set(CoreComponents.BOUND_DRONE.get(), binding(drone));
        BindAccess access = ReceiverBinds.bind(player, drone);
        // An access of OTHER selects the remote_taken wording, but the stamp and bind above have
        // already been applied.
        String key = access == BindAccess.OTHER ? "propwash.drone.bind.remote_taken" : "propwash.drone.bind.remote";
        // Report which view the bind selects.
        String view = decision == PilotRules.Decision.FPV ? "propwash.drone.bind.view.fpv" : "propwash.drone.bind.view.los";
        // The bind message is nested inside the view message. For example, an FPV decision with
        // OTHER access gives view.fpv wrapping remote_taken with the drone's name.
        player.sendOverlayMessage(Component.translatable(view, Component.translatable(key, droneName(drone)))
                .withStyle(ChatFormatting.AQUA));
        return true;
    }

    static boolean checkGoggles(ServerPlayer player, QuadcopterEntity drone, ItemStack goggles) {
        Optional<de.synetra.propwash.build.VideoSystem> system = ContentIds.gogglesSystem(goggles);
        // Goggles with no known video system return false and send no message.
        if (system.isEmpty()) {
            return false;
        }
        DronePiloting.dropLegacyBind(goggles);
        VideoSystem droneSystem = drone.build().video().system;
        // The direction matters: the goggles' system must receive the drone's system. The returned
        // value is the same fits result that picks the message and its colour.
        boolean fits = system.get().receives(droneSystem);
        player.sendOverlayMessage(Component.translatable(
                        fits ? "propwash.drone.goggles.fits" : "propwash.drone.goggles.no_fit",
                        DronePiloting.videoSystemName(system.get()), droneName(drone), DronePiloting.videoSystemName(droneSystem))
                .withStyle(fits ? ChatFormatting.AQUA : ChatFormatting.GOLD));
        return fits;
    }

    /**
     * Swap a battery in. The old one is handed to the player's inventory, overflow drops at the craft.
     * The incoming stack keeps its charge <em>and</em> its condition.
     */
    static boolean quickSwap(ServerPlayer player, QuadcopterEntity drone, ItemStack held) {
        // The type and lock checks are repeated here because apply can run on a drone whose state
        // has changed since the action was resolved.
        Optional<de.synetra.propwash.build.BatteryType> type = Batteries.typeOf(held);
        if (type.isEmpty() || drone.batteryLocked()) {
            return false;
        }
        // Re-check the fit against the world's part rules.
        if (!WorldRules.partCompatibility(player.level()).batteryFits(drone.build().frame(), type.get())) {
            player.sendOverlayMessage(incompatible(drone, type.get()));
            return false;
        }
        // Charge and condition are read before held.shrink(1), because shrinking can empty the
        // stack and drop its data.
        float incomingCharge = Batteries.charge(held);
        float incomingCondition = PartCondition.of(held);
        // hadOld is captured before takeBattery removes the battery, and it selects the swapped or
        // inserted message.
        boolean hadOld = drone.hasBattery();
        ItemStack old = drone.takeBattery();
        held.shrink(1);
        drone.insertBattery(type.get(), incomingCharge, incomingCondition);
        // Inventory.add may place only part of the stack and shrink the rest. The second isEmpty
        // check makes sure only a real leftover is dropped at the craft.
        if (!old.isEmpty() && !player.getInventory().add(old) && !old.isEmpty()) {
            drone.spawnAtLocation(player.level(), old);
        }
        // Passing null as the player makes every nearby player hear the sound, the acting player
        // included.
        player.level()
                .playSound(
                        null,
                        drone.getX(),
                        drone.getY(),
                        drone.getZ(),
                        SoundEvents.ARMOR_EQUIP_GENERIC,
                        SoundSource.PLAYERS,
                        0.8f,
                        1.2f);
        // The percentage shown is the incoming battery's charge, not the charge of the battery
        // that was taken out.
        player.sendOverlayMessage(Component.translatable(
                        hadOld ? "propwash.drone.battery.swapped" : "propwash.drone.battery.inserted",
                        Component.translatable(type.get().translationKey()),
                        Batteries.percent(incomingCharge))
                .withStyle(ChatFormatting.GREEN));
        return true;
    }

    /** The prop type of an item, if it is a prop part. */
    public static Optional<PropType> propType(ItemStack stack) {
        return DroneAssembly.part(stack).filter(PropType.class::isInstance).map(PropType.class::cast);
    }

    static void openServiceMenu(ServerPlayer player, QuadcopterEntity drone) {
        // The menu on this side receives the drone directly through the lambda, and the drone's
        // entity id is written as VAR_INT extra data alongside the menu opening.
        Services.PLATFORM.openMenu(
                player,
                new SimpleMenuProvider(
                        (id, inventory, p) -> new DroneServiceMenu(id, inventory, drone),
                        DroneServiceMenu.TITLE),
                ByteBufCodecs.VAR_INT,
                drone.getId());
    }
}
