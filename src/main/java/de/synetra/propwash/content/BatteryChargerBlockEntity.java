/*
 * Charges up to four battery stacks, running one charge step every tenth server tick. Each step
 * reads the redstone input, advances each battery through ChargeMath, writes a quantized level
 * onto the stack and carries the leftover fraction in pending. It also records the remaining
 * seconds for the menu. After each step, and after every content change through setChanged, the
 * block state properties are rewritten to match the bays. A client resync is sent only when the
 * pack signature changes. The ContainerData serves the remaining times and the redstone flag to
 * BatteryChargerMenu, and on the client its set writes the synced values back into the same
 * fields.
 */
package de.synetra.propwash.content;

import de.synetra.propwash.build.BatteryType;
import de.synetra.propwash.server.ServerRulesConfig;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.WorldlyContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BaseContainerBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import org.jspecify.annotations.Nullable;

/**
 * Ladegerät: hält bis zu {@link #SLOTS} Akkus und lädt sie parallel. Ein
 * Redstone-Signal am Block fließt in die Ladeberechnung ein (Serverregeln).
 */
public class BatteryChargerBlockEntity extends BaseContainerBlockEntity implements WorldlyContainer {

    /**
     * Data indices 0 to 3 hold each slot's remaining seconds and index 4 holds the redstone flag,
     * so five values are synced in all.
     */
    public static final int SLOTS = 4;
    public static final int DATA_REDSTONE = SLOTS;
    public static final int DATA_COUNT = SLOTS + 1;

    /**
     * Restzeit-Wert für Fächer, in denen gerade nicht geladen wird.
     */
    public static final int NO_TIME = -1;

    /**
     * Every face offers these indices, so the array has to stay in step with SLOTS.
     */
    private static final int[] ALL_SLOTS = {0, 1, 2, 3};
    private static final Component DEFAULT_NAME = Component.translatable("container.propwash.battery_charger");
    /** Server-Ticks zwischen zwei Ladeschritten. */
    private static final int TICK_INTERVAL = 10;

    /**
     * Each slot holds at most one item, because both getMaxStackSize and the menu slot cap stacks
     * at 1.
     */
    private NonNullList<ItemStack> items = NonNullList.withSize(SLOTS, ItemStack.EMPTY);

    /** Unverbuchte Bruchteile pro Akku zwischen den Ticks ({@link ChargeMath}). */
    private final float[] pending = new float[SLOTS];

    /** Zuletzt ermittelte Restzeit pro Slot — serverseitige HUD-Daten ({@link #NO_TIME}). */
    private final int[] remaining = {NO_TIME, NO_TIME, NO_TIME, NO_TIME};

    /**
     * On the server this is refreshed only once per charge step; on the client it is written by
     * data.set. The tick counter beside it is not written by saveAdditional, so after a load it
     * starts again from zero.
     */
    private boolean powered;
    private int timer;

    /** {@link #packSignature()} beim letzten Client-Sync. */
    private int sentPacks = -1;

    private final ContainerData data = new ContainerData() {
        @Override
        public int get(int index) {
            // Indices outside 0 to 4 read as 0 rather than failing.
            if (index >= 0 && index < SLOTS) return remaining[index];
            if (index == DATA_REDSTONE) return powered ? 1 : 0;
            return 0;
        }

        @Override
        public void set(int index, int value) {
            // Übernimmt die vom Server synchronisierten Menüwerte.
            if (index >= 0 && index < SLOTS) remaining[index] = value;
            else if (index == DATA_REDSTONE) powered = value != 0;
        }

        @Override
        public int getCount() {
            return DATA_COUNT;
        }
    };

    public BatteryChargerBlockEntity(BlockPos pos, BlockState state) {
        super(ContentBlocks.BATTERY_CHARGER_BE.get(), pos, state);
    }

    /** Aktuelle Server-Regeln als Ladepaket. */
    public static ChargeMath.Cfg config() {
        // The rules are read again on every call, so a changed server config takes effect at the
        // next charge step.
        ServerRulesConfig rules = ServerRulesConfig.get();
        return new ChargeMath.Cfg(rules.batteryChargeSeconds, rules.batteryChargeCapacityExponent,
                rules.batteryChargeMinSeconds, rules.redstoneChargeMultiplier);
    }

    public static void serverTick(ServerLevel level, BlockPos pos, BlockState state,
                                  BatteryChargerBlockEntity self) {
        // With an interval of 10, calls 1 to 9 return early and the 10th runs a step and resets
        // the counter.
        if (++self.timer < TICK_INTERVAL) return;
        self.timer = 0;
        // The signal is sampled once per step and then used for every slot and for the synced
        // flag.
        self.powered = level.hasNeighborSignal(pos);

        ChargeMath.Cfg cfg = config();
        boolean changed = false;

        for (int i = 0; i < SLOTS; i++) {
            ItemStack stack = self.items.get(i);
            Optional<BatteryType> type = Batteries.typeOf(stack);

            // Empty slots and non-battery items drop any carried fraction and show no time.
            if (type.isEmpty()) {
                self.pending[i] = 0f;
                self.remaining[i] = NO_TIME;
                continue;
            }

            float charge = Batteries.charge(stack);

            // isFull can accept a stored charge below 1.0, so such a stack is snapped to exactly
            // 1.0, and it is marked changed only when the value really moves.
            if (Batteries.isFull(charge)) {
                // randvoll: nichts mehr zu laden
                self.pending[i] = 0f;
                self.remaining[i] = NO_TIME;
                if (charge < 1.0f) {
                    Batteries.storeCharge(stack, 1.0f); // auf exakt voll setzen
                    changed = true;
                }
                continue;
            }

            // exakter Wert = gespeicherte Stufe + mitgeführte Nicht-Inkremente
            float exact = Batteries.clamp(charge + self.pending[i]);
            // The exact level is the stored level plus the fraction carried from earlier steps,
            // clamped, and it is then advanced by the TICK_INTERVAL ticks that have passed.
            float next = ChargeMath.advance(exact, type.get(), TICK_INTERVAL, self.powered, cfg);

            // quantisierte Stufe speichern, den Rest als Bruchteil mitführen
            float stored = Batteries.quantize(next);
            // Only the part below the quantized step is carried forward; if quantize rounds up,
            // the negative difference is clamped to 0. For example, if next is 0.537 and stored
            // comes back as 0.53, then 0.007 is added at the next step.
            self.pending[i] = Math.max(0f, next - stored);

            // The stack is written only when its quantized level moves, which keeps steps that
            // change nothing from dirtying the chunk.
            if (stored != charge) {
                Batteries.storeCharge(stack, stored);
                changed = true;
            }

            // The time is computed from the unquantized value, so it does not jump in quantization
            // steps.
            self.remaining[i] = Batteries.isFull(stored)
                    ? NO_TIME
                    : ChargeMath.remainingSeconds(next, type.get(), self.powered, cfg);
        }

        // This runs on every step, because a bay can turn full without a content change, but
        // setBlock is only reached when the state differs.
        self.refreshBlockState();

        // The static setChanged is used here, not the override, so no pack sync is triggered
        // because the battery types are unchanged.
        if (changed) {
            // zum Speichern markieren und Komparatoren benachrichtigen
            setChanged(level, pos, level.getBlockState(pos));
        }
    }

    /** Den Block in den Anzeige-Zustand dieses BlockEntities bringen ({@link BatteryChargerBlock}). */
    public BlockState displayState(BlockState state) {
        // The overall charger state and each bay's property are derived from the current items
        // alone.
        BlockState result = state.setValue(BatteryChargerBlock.STATE, chargerState());

        for (int i = 0; i < SLOTS; i++) {
            result = result.setValue(BatteryChargerBlock.bay(i), BayState.of(items.get(i)));
        }

        return result;
    }

    /** Die Block-Properties an den echten Inhalt anpassen. */
    private void refreshBlockState() {
        // Block properties are changed only on the server and only while the entity is still in
        // the world.
        if (!(level instanceof ServerLevel serverLevel) || isRemoved()) return;
        BlockState current = serverLevel.getBlockState(worldPosition);

        // This skips the update if another block has replaced the charger at this position.
        if (!current.is(getBlockState().getBlock())) return;

        BlockState next = displayState(current);
        // Block states are shared canonical instances, so a reference comparison is enough to
        // detect that nothing changed.
        if (next != current) {
            serverLevel.setBlock(worldPosition, next, Block.UPDATE_ALL);
        }
    }

    /** Inhalt gewechselt (Spielerklick, Hopper, Automation): Block-Properties nachziehen + synchronisieren. */
    @Override
    public void setChanged() {
        // This runs for every content change, including player clicks, hoppers and automation, so
        // the display state and the client copy follow right away.
        super.setChanged();
        refreshBlockState();
        syncPacks();
    }

    /**
     * Signatur der eingelegten Akku-Typen: ändert sich nur, wenn Packs
     * eingelegt, entnommen oder getauscht werden, nicht mit dem Ladestand.
     */
    public int packSignature() {
        // Each slot contributes its type id hash plus 1, with 0 for no battery, folded in as a
        // base-31 polynomial. For example, with only slot 3 filled the signature is h+1, and with
        // only slot 0 filled it is (h+1)·31³.
        int signature = 0;
        for (int i = 0; i < SLOTS; i++) {
            int id = Batteries.typeOf(items.get(i)).map(type ->
                    type.id().hashCode() + 1).orElse(0);
            signature = signature * 31 + id;
        }
        return signature;
    }

    /** Inhalt-Signatur geändert: Client nachziehen. */
    private void syncPacks() {
        // The first call always sends, because sentPacks starts at -1. After that only changes in
        // battery types trigger a send, never changes in charge.
        int signature = packSignature();
        if (signature == sentPacks || !(level instanceof ServerLevel serverLevel)
                || isRemoved()) return;
        sentPacks = signature;
        BlockState state = getBlockState();
        // Sending a block update makes the game fetch getUpdatePacket, which carries the item list
        // to the client.
        serverLevel.sendBlockUpdated(worldPosition, state, state, Block.UPDATE_CLIENTS);
    }

    /** Sendet den Inhalt an den Client (der Renderer braucht {@link #packSignature()}). */
    @Override
    public @Nullable Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // The update tag holds only the custom data written by saveAdditional, that is, the item
        // list.
        return saveCustomOnly(registries);
    }

    /** Gesamtzustand aus der Zahl eingelegter und voller Akkus. */
    public ChargerState chargerState() {
        // The overall state counts only real batteries, and it uses the same fullness test as the
        // charge loop.
        int batteries = 0;
        int full = 0;
        for (ItemStack stack : items) {
            if (Batteries.isBattery(stack)) {
                batteries++;
                if (Batteries.isFull(Batteries.charge(stack))) full++;
            }
        }
        return ChargerState.of(batteries, full);
    }

    /**
     * This uses the same battery and fullness rule as chargerState, returning just the full count.
     */
    public int fullCount() {
        int full = 0;
        for (ItemStack stack : items) {
            if (Batteries.isBattery(stack) && Batteries.isFull(Batteries.charge(stack))) full++;
        }
        return full;
    }

    /** Erste freie Platzzahl von links, {@code -1} wenn voll. */
    public int firstFreeSlot() {
        // Scans left to right, so for example with slots 0 and 1 taken it returns 2.
        for (int i = 0; i < SLOTS; i++) {
            if (items.get(i).isEmpty()) return i;
        }
        return -1;
    }

    public ContainerData data() {
        return data;
    }

    public boolean powered() {
        return powered;
    }

    @Override
    protected Component getDefaultName() {
        return DEFAULT_NAME;
    }

    @Override
    public int getContainerSize() {
        return SLOTS;
    }

    @Override
    protected NonNullList<ItemStack> getItems() {
        return items;
    }

    @Override
    protected void setItems(NonNullList<ItemStack> items) {
        this.items = items;
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        super.setItem(slot, stack);
        // A new stack in a slot must not inherit the previous pack's unbooked fraction.
        if (slot >= 0 && slot < SLOTS) pending[slot] = 0f; // anderes Pack: kein Bruchteil erben
    }

    @Override
    public int getMaxStackSize() {
        return 1;
    }

    /** Nur intakte Akkus dürfen ins Gerät. */
    @Override
    public boolean canPlaceItem(int slot, ItemStack stack) {
        // This applies to all insertion paths, and the menu slot repeats the same rule.
        return Batteries.isBattery(stack) && !PartCondition.broken(stack);
    }

    @Override
    public int[] getSlotsForFace(Direction side) {
        return ALL_SLOTS;
    }

    @Override
    public boolean canPlaceItemThroughFace(int slot, ItemStack stack, @Nullable Direction dir) {
        // Automation may insert from any side except below, and only into an empty slot.
        return dir != Direction.DOWN && canPlaceItem(slot, stack) && items.get(slot).isEmpty();
    }

    @Override
    public boolean canTakeItemThroughFace(int slot, ItemStack stack, Direction dir) {
        // Extraction works only from below and only for full batteries, so partly charged packs
        // stay in the charger.
        return dir == Direction.DOWN && Batteries.isBattery(stack)
                && Batteries.isFull(Batteries.charge(stack));
    }

    @Override
    protected AbstractContainerMenu createMenu(int id, Inventory playerInv) {
        // The menu gets the live data object, so its synced values come straight from this
        // entity's fields.
        return new BatteryChargerMenu(id, playerInv, this, data);
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        // The signature is taken from the old items before they are replaced, so the client can
        // tell whether the packs changed.
        int before = packSignature();
        super.loadAdditional(input);
        // A fresh empty list is used, so slots missing from the saved data end up empty rather
        // than keeping old stacks.
        items = NonNullList.withSize(SLOTS, ItemStack.EMPTY);
        ContainerHelper.loadAllItems(input, items);
        // auf dem Client bei geänderten Packs ein Neuzeichnen anstoßen
        if (level != null && level.isClientSide() && before != packSignature()) {
            // On the client a changed pack set triggers a re-render, because the renderer depends
            // on the signature.
            BlockState state = getBlockState();
            level.sendBlockUpdated(worldPosition, state, state, Block.UPDATE_CLIENTS);
        }
    }

    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        // Only the items are saved; the carried fractions, remaining times and tick counter are
        // not written.
        ContainerHelper.saveAllItems(output, items);
    }
}
