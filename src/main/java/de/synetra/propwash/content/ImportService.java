package de.synetra.propwash.content;

import de.synetra.propwash.api.build.DroneData;
import de.synetra.propwash.api.build.ImportLayer;
import de.synetra.propwash.api.build.ImportRequest;
import de.synetra.propwash.api.build.ImportResult;
import de.synetra.propwash.api.build.ImportStatus;
import de.synetra.propwash.api.build.PaintSpec;
import de.synetra.propwash.api.build.TuneSpec;
import de.synetra.propwash.apiimpl.BuildAccessImpl;
import de.synetra.propwash.apiimpl.Conversions;
import de.synetra.propwash.build.BatteryType;
import de.synetra.propwash.build.DroneBuild;
import de.synetra.propwash.build.DronePaint;
import de.synetra.propwash.build.PaintCost;
import de.synetra.propwash.build.PartInfo;
import de.synetra.propwash.content.paint.PaintItems;
import de.synetra.propwash.content.paint.PaintService;
import de.synetra.propwash.core.CoreComponents;
import de.synetra.propwash.core.FlightTune;
import de.synetra.propwash.drone.CraftNames;
import de.synetra.propwash.drone.DronePiloting;
import de.synetra.propwash.server.ServerRules;
import de.synetra.propwash.server.WorldRules;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.NonNullList;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Prediction;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

/**
 * Server side of a drone import. The requested {@link DroneData} is resolved against this
 * server's parts and its chosen layers are applied to the open {@link DroneWorkbenchMenu}, the
 * drone in the player's hand, or a newly created drone.
 *
 * <p>The workbench path re-validates the open menu and goes through the menu's own parts and
 * paint handling, pulling parts from the player's inventory and paying for paint as usual.
 */
public final class ImportService {
    /** {@code containerId} value that accepts whichever workbench menu is open. */
    public static final int ANY_CONTAINER = -1;
    /** The result's {@code missingDyes} key for custom colours. */
    public static final String CUSTOM_DYES = "custom";

    private ImportService() {}

    public static ImportResult apply(ServerPlayer player, ImportRequest request) {
        return apply(player, ANY_CONTAINER, request);
    }

    /**
     * A failure in any layer ends the import at that layer, and the returned result lists only the
     * layers already applied. Any IllegalArgumentException raised while applying becomes INVALID.
     */
    public static ImportResult apply(ServerPlayer player, int containerId, ImportRequest request) {
        // Spectators may not import anything.
        if (player.isSpectator()) return ImportResult.of(ImportStatus.NOT_ALLOWED);
        try {
            // Each target accepts a different set of layers. The held-drone path never applies
            // PARTS, and the new-drone path always uses the build.
            return switch (request.target()) {
                case WORKBENCH -> workbench(player, containerId, request);
                case HELD_DRONE -> heldDrone(player, request);
                case NEW_DRONE -> newDrone(player, request);
            };
        } catch (IllegalArgumentException e) {
            // Malformed import data.
            return ImportResult.of(ImportStatus.INVALID);
        }
    }

    // --- Workbench import ------------------------------------------------------------------

    private static ImportResult workbench(ServerPlayer player, int containerId, ImportRequest request) {
        // With a specific containerId, only that menu is accepted. ANY_CONTAINER (-1) skips the id
        // check but still needs an open, valid workbench.
        if (!(player.containerMenu instanceof DroneWorkbenchMenu menu)
                || containerId != ANY_CONTAINER && menu.containerId != containerId
                || !menu.stillValid(player)) {
            // No matching workbench is open, so there is nowhere to put this.
            return ImportResult.of(ImportStatus.NO_TARGET);
        }
        DroneData data = request.data();
        Set<ImportLayer> applied = EnumSet.noneOf(ImportLayer.class);
        boolean changed = false;

        // Layers run in a fixed order: parts, paint, tune, name. Paint and name read the frame
        // only after parts, so they act on a frame the parts layer may just have swapped in.
        if (request.layers().contains(ImportLayer.PARTS)) {
            // Refuse data naming parts this server does not know.
            List<Identifier> unknown = Conversions.unknownParts(data.build());
            if (!unknown.isEmpty()) return new ImportResult(ImportStatus.UNKNOWN_PARTS, applied, unknown, Map.of());
            Optional<DroneBuild> build = Conversions.build(data.build());
            if (build.isEmpty()) return ImportResult.of(ImportStatus.INVALID);
            PartsOutcome outcome = applyParts(player, menu, build.get());
            if (outcome.failure != null) return outcome.failure;
            changed |= outcome.changed;
            applied.add(ImportLayer.PARTS);
        }

        if (request.layers().contains(ImportLayer.PAINT)) {
            DronePaint target = Conversions.paint(data.paint());
            ItemStack frame = menu.frame();
            if (frame.isEmpty()) return new ImportResult(ImportStatus.NO_TARGET, applied, List.of(), Map.of());
            DronePaint current = PaintItems.paint(frame);
            // An equal paint is not re-applied, so no dyes are charged for it.
            if (!current.equals(target)) {
                PaintService.Result result = menu.applyPaint(player, target);
                if (result == PaintService.Result.MISSING_DYES) {
                    return new ImportResult(ImportStatus.MISSING_DYES, applied, List.of(),
                            missingDyes(player, PaintCost.of(current, target)));
                }
                if (result == PaintService.Result.NO_FRAME) {
                    // Should not happen with a frame we just read, but a refused apply is "nothing
                    // applied", not a crash.
                    return new ImportResult(ImportStatus.NO_TARGET, applied, List.of(), Map.of());
                }
                // Only APPLIED counts as a change. Any other result still marks the layer as
                // applied.
                changed |= result == PaintService.Result.APPLIED;
            }
            applied.add(ImportLayer.PAINT);
        }

        if (request.layers().contains(ImportLayer.TUNE)) {
            // The tune is staged on the menu rather than installed right away.
            TuneSpec imported = data.tune().only(request.tuneGroups());
            DroneWorkbenchMenu.PendingTune staged = new DroneWorkbenchMenu.PendingTune(imported,
                    request.tuneGroups());
            // Staging the same tune and groups again does not count as a change.
            changed |= !menu.pendingTune().equals(Optional.of(staged));
            menu.setPendingTune(staged);
            applied.add(ImportLayer.TUNE);
        }

        if (request.layers().contains(ImportLayer.NAME)) {
            ItemStack frame = menu.frame();
            if (frame.isEmpty()) return new ImportResult(ImportStatus.NO_TARGET, applied, List.of(), Map.of());
            String name = importedName(data);
            // An empty or unchanged name leaves the frame alone, but the layer is still reported
            // as applied.
            if (!name.isEmpty() && !name.equals(CraftNames.of(frame.get(DataComponents.CUSTOM_NAME)))) {
                // The frame is copied and the copy is put into the slot, so the stack read from
                // the menu is never renamed in place.
                ItemStack named = frame.copy();
                named.set(DataComponents.CUSTOM_NAME, Component.literal(name));
                // Slot 0 of the parts container holds the frame.
                menu.partsContainer().setItem(0, named);
                menu.broadcastChanges();
                changed = true;
            }
            applied.add(ImportLayer.NAME);
        }

        // UNCHANGED still carries the applied layers, so the caller can tell "already matches"
        // from "not attempted".
        return changed ? ImportResult.applied(applied)
                : new ImportResult(ImportStatus.UNCHANGED, applied, List.of(), Map.of());
    }

    private record PartsOutcome(boolean changed, ImportResult failure) {}

    /**
     * Plans first and changes nothing until every check has passed. Every refusal returns before
     * the menu or inventory is touched.
     */
    private static PartsOutcome applyParts(ServerPlayer player, DroneWorkbenchMenu menu, DroneBuild build) {
        List<PartInfo> target = BuildSlots.layout(build);
        SimpleContainer parts = menu.partsContainer();
        List<ItemStack> next = new ArrayList<>(BuildSlots.COUNT);
        List<ItemStack> outgoing = new ArrayList<>();
        List<PartInfo> current = new ArrayList<>(BuildSlots.COUNT);
        // Keep every slot whose part already matches — a re-applied code must not churn the build.
        for (int slot = 0; slot < BuildSlots.COUNT; slot++) {
            ItemStack stack = parts.getItem(slot);
            PartInfo want = target.get(slot);
            PartInfo have = DroneAssembly.part(stack).orElse(null);
            current.add(have);
            // Parts are compared by identity (==), so a slot counts as matching only when it holds
            // the same PartInfo instance as the target.
            if (want != null && have == want) {
                next.add(stack);
            } else {
                if (!stack.isEmpty()) outgoing.add(stack);
                next.add(ItemStack.EMPTY);
            }
        }

        Inventory inventory = player.getInventory();
        NonNullList<ItemStack> items = inventory.getNonEquipmentItems();
        PartsPlan plan = plan(target, current, items, player.hasInfiniteMaterials());
        // Nothing to take and nothing to remove means unchanged. This check comes before the
        // missing check because nothing can be missing when no slot is needed.
        if (plan.needSlots.isEmpty() && outgoing.isEmpty()) return new PartsOutcome(false, null);
        if (!plan.missing.isEmpty()) return new PartsOutcome(false, ImportResult.missingParts(plan.missing));

        if (player.hasInfiniteMaterials()) {
            // Creative-style players get fresh stacks. Their removed parts still go back to the
            // inventory below.
            for (int slot : plan.needSlots) next.set(slot, ContentItems.stack(target.get(slot)));
        } else {
            // Removed parts must have somewhere to go before anything is consumed, so a full
            // inventory cannot swallow the code's parts and drop the frame's.
            int free = 0;
            for (int i = 0; i < items.size(); i++) {
                // A slot counts as free if it is empty or if the plan takes all of it, since
                // split(1) will empty it. For example, 3 removed parts fit with 2 empty slots plus
                // one single battery that is about to be taken.
                if (items.get(i).isEmpty() || plan.left[i] == 0) free++;
            }
            if (free < outgoing.size()) return new PartsOutcome(false, ImportResult.of(ImportStatus.NOT_ALLOWED));
            // Take one of each planned copy from its inventory slot.
            for (int slot : plan.needSlots) next.set(slot, items.get(plan.source[slot]).split(1));
            inventory.setChanged();
        }
        // The new parts go in before the removed ones are handed back. Anything
        // placeItemBackInInventory cannot fit is dropped at the player.
        menu.replaceParts(next);
        for (ItemStack part : outgoing) inventory.placeItemBackInInventory(part, Prediction.SERVER_ONLY);
        menu.broadcastChanges();
        return new PartsOutcome(true, null);
    }

    /**
     * How a target layout is filled from the player's inventory.
     *
     * @param needSlots  slots whose part must be taken from the inventory; parts that already
     *                   match are never touched
     * @param source     the inventory slot each entry of {@code needSlots} is taken from
     * @param left       how many items each inventory slot still has after the plan's reservations
     * @param missing    the part ids that could not be satisfied, in slot order
     */
    public record PartsPlan(List<Integer> needSlots, int[] source, int[] left, List<Identifier> missing) {}

    /**
     * The part ids a target {@link DroneBuild} still lacks, given the current parts and the
     * inventory; empty when nothing is missing.
     *
     * @param infiniteMaterials whether parts are created instead of taken from {@code inventory}
     */
    public static List<Identifier> missingParts(DroneBuild build, List<? extends @Nullable PartInfo> current,
            List<ItemStack> inventory, boolean infiniteMaterials) {
        // Uses the same plan as the import itself, so a preview reports exactly what applyParts
        // would refuse.
        return plan(BuildSlots.layout(build), current, inventory, infiniteMaterials).missing;
    }

    /**
     * Plans a target layout against the current parts and the player's inventory, picking for each
     * needed part the best copy available and reserving it, so one copy cannot fill two slots.
     */
    public static PartsPlan plan(List<? extends @Nullable PartInfo> target, List<? extends @Nullable PartInfo> current,
            List<ItemStack> items, boolean infiniteMaterials) {
        // Both lists are indexed by build slot. target must have BuildSlots.COUNT entries, while a
        // shorter current counts the missing tail as empty.
        List<Integer> needSlots = new ArrayList<>();
        for (int slot = 0; slot < BuildSlots.COUNT; slot++) {
            PartInfo want = target.get(slot);
            PartInfo have = slot < current.size() ? current.get(slot) : null;
            if (want != null && have != want) needSlots.add(slot);
        }
        int[] left = new int[items.size()];
        for (int i = 0; i < items.size(); i++) left[i] = items.get(i).getCount();
        // Only entries at needSlots are meaningful. All other entries stay 0, and so do all
        // entries with infinite materials.
        int[] source = new int[BuildSlots.COUNT];
        List<Identifier> missing = new ArrayList<>();
        // A part id missing for several slots is listed once per slot.
        for (int slot : needSlots) {
            PartInfo want = target.get(slot);
            if (infiniteMaterials) {
                // With infinite materials, a part is missing only if it has no item stack.
                if (ContentItems.stack(want).isEmpty()) missing.add(want.id());
                continue;
            }
            int best = bestSource(items, left, want);
            if (best < 0) { missing.add(want.id()); continue; }
            // Reserving the copy keeps it from filling a second slot of the same part.
            left[best]--;
            source[slot] = best;
        }
        return new PartsPlan(List.copyOf(needSlots), source, left, List.copyOf(missing));
    }

    /**
     * The inventory slot holding the best remaining copy of {@code want}, or -1 if there is none.
     * Batteries are scored by charge first, then condition; other parts by condition.
     */
    private static int bestSource(List<ItemStack> items, int[] left, PartInfo want) {
        int best = -1;
        double bestScore = Double.NEGATIVE_INFINITY;
        // Ties keep the lowest slot index because the comparison is strict.
        for (int i = 0; i < items.size(); i++) {
            ItemStack stack = items.get(i);
            if (left[i] > 0 && !stack.isEmpty() && DroneAssembly.part(stack).orElse(null) == want) {
                // For example, charge 0.5 and condition 1.0 scores 2.0, while charge 1.0 and
                // condition 0.2 scores 2.2.
                double score = want instanceof BatteryType
                        ? Batteries.charge(stack) * 2.0 + PartCondition.of(stack)
                        : PartCondition.of(stack);
                if (score > bestScore) { bestScore = score; best = i; }
            }
        }
        return best;
    }

    // --- Drone-path import -----------------------------------------------------------------

    /** Applies the paint, tune and name layers to the drone in the player's main hand. */
    private static ImportResult heldDrone(ServerPlayer player, ImportRequest request) {
        ItemStack held = player.getMainHandItem();
        if (!DroneAssembly.isDrone(held)) return ImportResult.of(ImportStatus.NO_TARGET);
        DroneData data = request.data();
        Set<ImportLayer> applied = EnumSet.noneOf(ImportLayer.class);
        boolean changed = false;

        if (request.layers().contains(ImportLayer.PAINT)) {
            DronePaint target = Conversions.paint(data.paint());
            DronePaint current = PaintItems.paint(held);
            if (!current.equals(target)) {
                PaintCost cost = PaintCost.of(current, target);
                // Dyes are paid before the paint is stored. A failed payment leaves the drone
                // unchanged.
                if (!PaintService.pay(player, cost)) {
                    return new ImportResult(ImportStatus.MISSING_DYES, applied, List.of(),
                            missingDyes(player, cost));
                }
                PaintItems.store(held, target);
                changed = true;
            }
            applied.add(ImportLayer.PAINT);
        }

        if (request.layers().contains(ImportLayer.TUNE)) {
            FlightTune stored = held.getOrDefault(CoreComponents.FLIGHT_TUNE.get(), FlightTune.EMPTY);
            // Only the groups being imported change; the rest of the stored tune passes through.
            TuneSpec combined = new TuneSpec(stored.values()).overlay(data.tune(), request.tuneGroups());
            // The combined tune is sanitized before it is stored.
            FlightTune sanitized = DronePiloting.sanitize(stored,
                    new FlightTune(combined.values()), DroneAssembly.buildOf(held));
            if (!sanitized.equals(stored)) {
                // A tune that sanitizes to EMPTY removes the component instead of storing an empty
                // value.
                if (sanitized.equals(FlightTune.EMPTY)) held.remove(CoreComponents.FLIGHT_TUNE.get());
                else held.set(CoreComponents.FLIGHT_TUNE.get(), sanitized);
                changed = true;
            }
            applied.add(ImportLayer.TUNE);
        }

        if (request.layers().contains(ImportLayer.NAME)) {
            String name = importedName(data);
            if (!name.isEmpty() && !name.equals(CraftNames.of(held.get(DataComponents.CUSTOM_NAME)))) {
                CraftNames.renameStack(player, held, name);
                changed = true;
            }
            applied.add(ImportLayer.NAME);
        }

        // The held stack was mutated in place, so the inventory and open menu must be told to sync
        // it.
        if (changed) {
            player.getInventory().setChanged();
            player.containerMenu.broadcastChanges();
        }
        return changed ? ImportResult.applied(applied)
                : new ImportResult(ImportStatus.UNCHANGED, applied, List.of(), Map.of());
    }

    private static ImportResult newDrone(ServerPlayer player, ImportRequest request) {
        // This creates a drone without consuming parts, so the permission check comes first.
        if (!mayCreateDrones(player)) return ImportResult.of(ImportStatus.NOT_ALLOWED);
        DroneData data = request.data();
        List<Identifier> unknown = Conversions.unknownParts(data.build());
        if (!unknown.isEmpty()) return new ImportResult(ImportStatus.UNKNOWN_PARTS, Set.of(), unknown, Map.of());
        Optional<DroneBuild> build = Conversions.build(data.build());
        // The build must also be buildable under this server's part-compatibility rule, and that
        // same rule is used to create the drone.
        if (build.isEmpty() || !build.get().buildable(WorldRules.partCompatibility(player.level().getServer())))
            return ImportResult.of(ImportStatus.INVALID);
        Set<ImportLayer> layers = request.layers();
        // Only the requested layers are carried over; the rest use their defaults.
        DroneData chosen = new DroneData(
                data.build(),
                layers.contains(ImportLayer.PAINT) ? data.paint() : PaintSpec.DEFAULT,
                layers.contains(ImportLayer.TUNE) ? data.tune().only(request.tuneGroups()) : TuneSpec.EMPTY,
                layers.contains(ImportLayer.NAME) ? data.name() : Optional.empty());
        ItemStack drone = BuildAccessImpl.INSTANCE.createDrone(chosen,
                WorldRules.partCompatibility(player.level().getServer()));
        // If the inventory is full, the new drone is dropped at the player rather than lost.
        player.getInventory().placeItemBackInInventory(drone, Prediction.SERVER_ONLY);
        player.containerMenu.broadcastChanges();
        // Reports every requested layer, including ones that changed nothing.
        return ImportResult.applied(layers);
    }

    // --- Shared ----------------------------------------------------------------------------

    /**
     * Whether this player may create a drone from nothing: players with infinite materials, or
     * players with permission level {@link #CREATE_PERMISSION_LEVEL}.
     */
    public static boolean mayCreateDrones(ServerPlayer player) {
        return player.hasInfiniteMaterials() || ServerRules.hasPermissionLevel(player, CREATE_PERMISSION_LEVEL);
    }

    /** The permission level needed to create new drones. */
    public static final int CREATE_PERMISSION_LEVEL = 2;

    /** The imported name, cleaned like a typed one; empty if there is none. */
    private static String importedName(DroneData data) {
        return data.name().map(CraftNames::clean).orElse("");
    }

    /**
     * What the player is still short of to pay {@code cost}, keyed by dye (or
     * {@value #CUSTOM_DYES} for custom colours).
     */
    public static Map<String, Integer> missingDyes(ServerPlayer player, PaintCost cost) {
        // Only dyes listed by availableDyes are checked, in that map's order.
        Map<String, Integer> available = PaintService.availableDyes(player);
        Map<String, Integer> missing = new LinkedHashMap<>();
        // Dyes left over after the named ones are paid can cover the custom colours.
        int spare = 0;
        for (Map.Entry<String, Integer> dye : available.entrySet()) {
            int need = cost.dyes().getOrDefault(dye.getKey(), 0);
            int have = dye.getValue();
            // Dyes left over after the named ones cover custom colours. For example, with red 5
            // held and red 2 needed, 3 are spare, so 4 custom colours leave custom 1 missing.
            if (need > have) missing.put(dye.getKey(), need - have);
            else spare += have - need;
        }
        if (cost.custom().size() > spare) missing.put(CUSTOM_DYES, cost.custom().size() - spare);
        return missing;
    }
}
