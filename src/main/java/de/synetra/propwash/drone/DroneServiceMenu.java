package de.synetra.propwash.drone;

import de.synetra.propwash.accessory.AccessoryModule;
import de.synetra.propwash.build.BatteryType;
import de.synetra.propwash.build.DroneBuild;
import de.synetra.propwash.build.PartWear;
import de.synetra.propwash.build.PropType;
import de.synetra.propwash.content.Batteries;
import de.synetra.propwash.content.BatteryChargerMenu;
import de.synetra.propwash.content.PartCondition;
import de.synetra.propwash.core.FlightTune;
import de.synetra.propwash.drone.bind.BindAccess;
import de.synetra.propwash.drone.bind.ReceiverBinds;
import de.synetra.propwash.server.WorldRules;

import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Prediction;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.DataSlot;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

/**
 * Maintenance on the ground: the drone's battery and four props in service. The menu carries only the
 * drone's entity id to the client; server-side every action is checked against the live drone, and the
 * menu stays open only while the drone is usable (see {@link #usable}).
 */
public class DroneServiceMenu extends AbstractContainerMenu {
    public static final Component TITLE = Component.translatable("container.propwash.drone_service");
    /** Reach within which the drone can be serviced. */
    public static final double MAX_DISTANCE = 8.0;

    public static final int WIDTH = 236;
    public static final int HEIGHT = 244;
    public static final int BATTERY_SLOT = 0;
    public static final int PROP_START = 1;
    public static final int PROP_END = PROP_START + 4;
    /** Position of the battery slot. */
    public static final int SLOT_X = 131;
    public static final int SLOT_Y = 81;
    // one slot position per prop
    public static final int[] PROP_X = {17, 95, 17, 95};
    public static final int[] PROP_Y = {33, 33, 75, 75};
    public static final int INVENTORY_X = 38;
    public static final int INVENTORY_Y = 164;
    /** Menu-button range encoding the uptilt in whole degrees: {@code UPTILT_BUTTON + degrees}. */
    public static final int UPTILT_BUTTON = 1000;
    public static final int UPTILT_BUTTON_MAX = 1080;
    /** Menu-button id that resets the drone's receiver bind. */
    public static final int RESET_BIND_BUTTON = 2000;
    /**
     * Opens the accessory menu — see {@link de.synetra.propwash.accessory.AccessoryModule}.
     */
    public static final int ACCESSORY_BUTTON = 3000;
    /** Player inventory slot range: main inventory first, then the hotbar. */
    public static final int INV_START = PROP_END;
    public static final int HOTBAR_START = PROP_END + 27;
    public static final int INV_END = PROP_END + 36;
    private static final int HOTBAR_SIZE = 9;
    private static final int OFFHAND = 40;

    private final int droneId;
    private final Player player;
    private final Container parts;
    private final DataSlot bindAccess;

    /** Client constructor — the opening packet carries the drone's entity id. */
    public DroneServiceMenu(int containerId, Inventory inventory, Integer droneId) {
        this(containerId, inventory, droneId, new SimpleContainer(DroneServiceContainer.SIZE));
    }

    /** Server constructor — backed by the drone itself. */
    public DroneServiceMenu(int containerId, Inventory inventory, QuadcopterEntity drone) {
        this(containerId, inventory, drone.getId(), new DroneServiceContainer(drone));
    }

    private DroneServiceMenu(int containerId, Inventory inventory, int droneId, Container parts) {
        super(DroneModule.DRONE_SERVICE_MENU.get(), containerId);
        this.droneId = droneId;
        this.player = inventory.player;
        this.parts = parts;
        addSlot(new BatterySlot(parts, SLOT_X, SLOT_Y));
        for (int position = 0; position < 4; position++) {
            addSlot(new PropSlot(parts, PROP_START + position, PROP_X[position], PROP_Y[position]));
        }
        addStandardInventorySlots(inventory, INVENTORY_X, INVENTORY_Y);
        // the live bind access is computed server-side; the client holds a plain slot that receives it
        bindAccess = addDataSlot(parts instanceof DroneServiceContainer server
            && player instanceof ServerPlayer serverPlayer
            ? new BindAccessSlot(server, serverPlayer)
            : DataSlot.standalone());
    }

    public BindAccess bindAccess() {
        return BindAccess.byOrdinal(bindAccess.get());
    }

    /** Whether the drone can be serviced: it still exists, its battery isn't locked, and the player is
     *  in the same level within {@link #MAX_DISTANCE}. */
    public static boolean usable(@Nullable QuadcopterEntity drone, Player player) {
        return drone != null
            && !drone.isRemoved()
            && !drone.batteryLocked()
            && drone.level() == player.level()
            && player.position().distanceTo(drone.position()) <= MAX_DISTANCE;
    }

    public static boolean isPropSlot(int slotIndex) {
        return slotIndex >= PROP_START && slotIndex < PROP_END;
    }

    public int droneId() {
        return droneId;
    }

    /** Null client-side until the entity is known to the client; always non-null server-side. */
    public @Nullable QuadcopterEntity drone() {
        if (parts instanceof DroneServiceContainer server) {
            return server.drone();
        }
        Entity entity = player.level().getEntity(droneId);
        return entity instanceof QuadcopterEntity drone ? drone : null;
    }

    /** May this stack go into the battery slot? */
    public boolean accepts(ItemStack stack) {
        QuadcopterEntity drone = drone();
        if (drone == null) {
            return false;
        }
        Optional<BatteryType> type = Batteries.typeOf(stack);
        // part compatibility follows the world's rules
        return type.isPresent() && WorldRules.partCompatibility(player.level())
            .batteryFits(drone.build().frame(), type.get());
    }

    /**
     * How would this stack be installed? A stack that is not a prop at all, or a missing drone,
     * answers empty.
     */
    public Optional<PropService.Fit> propFit(ItemStack stack, Player player) {
        QuadcopterEntity drone = drone();
        Optional<PropType> type = DroneInteractions.propType(stack);
        if (drone == null || type.isEmpty()) {
            return Optional.empty();
        }
        DroneBuild build = drone.build();
        int available = player.hasInfiniteMaterials() ? 4 : stack.getCount();
        return Optional.of(PropService.fit(
            WorldRules.partCompatibility(player.level()), build, type.get(), available
        ));
    }

    @Override
    public boolean stillValid(Player player) {
        if (parts instanceof DroneServiceContainer server) {
            return server.stillValid(player);
        }
        // client side: validity follows the server
        return true;
    }

    /** The clamped uptilt, rounded to whole degrees, as a button id. */
    public static int uptiltButton(float degrees) {
        return UPTILT_BUTTON + Math.round(TuneMapping.clampUptilt(degrees));
    }

    @Override
    public boolean clickMenuButton(Player player, int buttonId) {
        if (buttonId == ACCESSORY_BUTTON) {
            QuadcopterEntity drone = drone();
            return drone != null && parts instanceof DroneServiceContainer
                && player instanceof ServerPlayer serverPlayer
                && AccessoryModule.openMenu(serverPlayer, drone);
        }
        boolean resetBind = buttonId == RESET_BIND_BUTTON;
        if (!resetBind && (buttonId < UPTILT_BUTTON || buttonId > UPTILT_BUTTON_MAX)) {
            return false;
        }
        QuadcopterEntity drone = drone();
        if (!(parts instanceof DroneServiceContainer) || drone == null || player.level().isClientSide()) {
            return false;
        }
        return resetBind ? resetBind(drone, player) : setUptilt(drone, buttonId - UPTILT_BUTTON);
    }

    /** Forgets the drone's receiver bind and confirms it to the player in the overlay. Returns false
     *  when nothing was reset. */
    public static boolean resetBind(QuadcopterEntity drone, Player player) {
        if (!ReceiverBinds.reset(drone)) {
            return false;
        }
        if (player instanceof ServerPlayer serverPlayer) {
            serverPlayer.sendOverlayMessage(
                Component.translatable(
                    "propwash.drone.bind.reset",
                    DroneInteractions.droneName(drone)
                ).withStyle(ChatFormatting.GOLD)
            );
        }
        return true;
    }

    /** Server side of the menu button: applies the uptilt to the current tune. Returns false when
     *  nothing changed. */
    public static boolean setUptilt(QuadcopterEntity drone, float degrees) {
        FlightTune before = drone.tune();
        FlightTune after = new FlightTune(CameraMount.withUptilt(before.values(), drone.build(), degrees));
        if (after.equals(before)) {
            return false; // already there — the button push is a no-op
        }
        drone.setTune(after);
        return true;
    }

    @Override
    public boolean canDragTo(Slot slot) {
        // props are installed by click only, never by a drag sweeping over them
        return !(slot instanceof PropSlot) && super.canDragTo(slot);
    }

    @Override
    public void clicked(int slotIndex, int buttonNum, ContainerInput containerInput, Player player) {
        if (!isPropSlot(slotIndex)) {
            super.clicked(slotIndex, buttonNum, containerInput, player);
            return;
        }
        if (player.level().isClientSide()) {
            return; // the server handles prop clicks, the synced drone data renders the result
        }
        int position = slotIndex - PROP_START;
        if (containerInput == ContainerInput.PICKUP) {
            // cursor swap: the carried stack is installed if it fits, otherwise nothing happens
            swapProps(player, getCarried(), position);
        } else if (containerInput == ContainerInput.SWAP && (buttonNum >= 0 && buttonNum < HOTBAR_SIZE || buttonNum == OFFHAND)) {
            swapProps(player, player.getInventory().getItem(buttonNum), position);
        }
    }

    /**
     * The installation itself: puts the source stack's prop at the given position, or replaces all
     * four for a full swap. The stack's condition carries over, the old props go back to the player's
     * inventory, and creative players don't use up the stack. This is the only way props change.
     */
    public boolean swapProps(Player player, ItemStack source, int position) {
        QuadcopterEntity drone = drone();
        if (!(parts instanceof DroneServiceContainer) || drone == null || drone.batteryLocked() || source.isEmpty()) {
            return false;
        }
        Optional<PropType> type = DroneInteractions.propType(source);
        Optional<PropService.Fit> fit = propFit(source, player);
        if (type.isEmpty() || fit.isEmpty() || !PropService.allowed(fit.get())) {
            return false;
        }
        boolean creative = player.hasInfiniteMaterials();
        float replacement = PartCondition.of(source);
        DroneBuild build = drone.build();
        PartWear wear = drone.wear();
        if (fit.get() == PropService.Fit.SWAP_ONE) {
            ItemStack old = DroneServiceContainer.propStack(drone, position);
            drone.setWear(PropService.swapOne(wear, position, replacement));
            if (!creative) {
                source.shrink(1);
            }
            giveBack(player, old);
        } else {
            // full swap: hand back all four props and install the new type
            for (int i = 0; i < 4; i++) {
                giveBack(player, DroneServiceContainer.propStack(drone, i));
            }
            drone.setBuild(build.withProp(type.get()));
            drone.setWear(PropService.swapAll(wear, replacement));
            if (!creative) {
                source.shrink(4);
            }
        }
        player.level().playSound(null, drone.getX(), drone.getY(), drone.getZ(), SoundEvents.ARMOR_EQUIP_GENERIC, SoundSource.PLAYERS, 0.7f, 1.6f);
        return true;
    }

    private void giveBack(Player player, ItemStack stack) {
        if (!stack.isEmpty()) {
            player.getInventory().placeItemBackInInventory(stack, Prediction.SERVER_ONLY);
        }
    }

    @Override
    public ItemStack quickMoveStack(Player player, int slotIndex) {
        Slot slot = slots.get(slotIndex);
        if (!slot.hasItem() || isPropSlot(slotIndex)) {
            return ItemStack.EMPTY; // props are changed by click only
        }
        ItemStack stack = slot.getItem();
        ItemStack original = stack.copy();
        if (slotIndex == BATTERY_SLOT) {
            if (!moveItemStackTo(stack, INV_START, INV_END, true)) {
                return ItemStack.EMPTY;
            }
        } else if (accepts(stack) && !slots.get(BATTERY_SLOT).hasItem()) {
            if (!moveItemStackTo(stack, BATTERY_SLOT, BATTERY_SLOT + 1, false)) {
                return ItemStack.EMPTY;
            }
        } else if (quickTarget(stack, player) != -1) {
            // a prop that fits is swapped in rather than moved; the swap runs server-side only and
            // the move machinery sees an empty result either way
            if (!player.level().isClientSide()) {
                quickSwapProps(player, slot, stack);
            }
            return ItemStack.EMPTY;
        } else if (slotIndex < HOTBAR_START) {
            if (!moveItemStackTo(stack, HOTBAR_START, INV_END, false)) {
                return ItemStack.EMPTY;
            }
        } else if (!moveItemStackTo(stack, INV_START, HOTBAR_START, false)) {
            return ItemStack.EMPTY;
        }
        if (stack.isEmpty()) {
            slot.setByPlayer(ItemStack.EMPTY);
        } else {
            slot.setChanged();
        }
        if (stack.getCount() == original.getCount()) {
            return ItemStack.EMPTY;
        }
        slot.onTake(player, stack);
        return original;
    }

    /** Which prop position should a quick-moved prop replace? A single swap targets the worst
     *  replaceable prop, a full swap starts at 0; -1 when there is no slot action for this stack. */
    public int quickTarget(ItemStack stack, Player player) {
        QuadcopterEntity drone = drone();
        Optional<PropService.Fit> fit = propFit(stack, player);
        if (drone == null || fit.isEmpty()) {
            return -1;
        }
        return switch (fit.get()) {
            case SWAP_ONE -> PropService.worstReplaceable(drone.wear(), PartCondition.of(stack));
            case SWAP_ALL -> 0;
            case TOO_LARGE, TOO_SMALL, WRONG_MOUNT, NEED_FOUR -> -1;
        };
    }

    /** Shift-click swap: installs props from the stack one {@link #swapProps} at a time until the
     *  stack runs out or no further swap is possible. */
    private void quickSwapProps(Player player, Slot slot, ItemStack stack) {
        // bounded number of rounds; stops early once nothing more can be swapped
        for (int i = 0; i <= 4 && !stack.isEmpty(); i++) {
            int target = quickTarget(stack, player);
            if (target == -1 || !swapProps(player, stack, target)) {
                break;
            }
        }
        // update the source slot like a normal move
        if (stack.isEmpty()) {
            slot.setByPlayer(ItemStack.EMPTY);
        } else {
            slot.setChanged();
        }
    }

    /**
     * The battery slot: takes batteries the drone accepts; pickup only while the battery isn't locked.
     */
    private final class BatterySlot extends Slot {
        BatterySlot(Container container, int x, int y) {
            super(container, BATTERY_SLOT, x, y);
        }

        @Override
        public boolean mayPlace(ItemStack itemStack) {
            return accepts(itemStack);
        }

        @Override
        public Identifier getNoItemIcon() {
            return BatteryChargerMenu.EMPTY_SLOT_ICON;
        }

        @Override
        public int getMaxStackSize() {
            return 1;
        }

        @Override
        public boolean mayPickup(Player player) {
            QuadcopterEntity drone = drone();
            return drone != null && !drone.batteryLocked();
        }
    }
    /**
     * Display-only slot: the props stay on the drone. Clicking with a fitting stack
     * ({@link DroneServiceMenu#clicked}) is the one way to change them.
     */
    public static final class PropSlot extends Slot {
        private final int position;

        PropSlot(Container container, int slot, int x, int y) {
            super(container, slot, x, y);
            this.position = slot - PROP_START;
        }

        public int position() {
            return position;
        }

        @Override
        public boolean mayPlace(ItemStack itemStack) {
            return false;
        }

        @Override
        public boolean mayPickup(Player player) {
            return false;
        }

        @Override
        public int getMaxStackSize() {
            return 1;
        }
    }

    /**
     * The player's bind access to the drone, computed server-side and synced as an ordinal; read-only.
     */
    private static final class BindAccessSlot extends DataSlot {
        private final DroneServiceContainer container;
        private final ServerPlayer player;

        private BindAccessSlot(DroneServiceContainer container, ServerPlayer player) {
            this.container = container;
            this.player = player;
        }

        @Override
        public int get() {
            QuadcopterEntity drone = container.drone();
            return drone == null
                ? BindAccess.UNBOUND.ordinal()
                : ReceiverBinds.access(player, drone).ordinal();
        }

        @Override
        public void set(int value) {}
    }

}
