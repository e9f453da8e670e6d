/*
 * A workbench menu with build-part slots, one result slot, one salvage slot and then the standard
 * player inventory. Any change to the parts container rebuilds the result preview: the parts are
 * assembled under the player's world compatibility rules, and any pending tune is laid over the
 * drone. Taking the result consumes the parts. A drone dropped into the salvage slot while the
 * parts are empty is split into those part slots. A recyclable item there is turned into yields
 * for the player instead. The `updating` flag mutes `slotsChanged` while the menu writes several
 * slots itself, and a single `refreshResult` follows.
 */
package de.synetra.propwash.content;

import de.synetra.propwash.Constants;
import de.synetra.propwash.accessory.AccessoryComponents;
import de.synetra.propwash.accessory.AccessoryContents;
import de.synetra.propwash.api.build.DroneData;
import de.synetra.propwash.api.build.TuneGroup;
import de.synetra.propwash.api.build.TuneSpec;
import de.synetra.propwash.api.event.PropwashEvents;
import de.synetra.propwash.build.DronePaint;
import de.synetra.propwash.build.PaintCost;
import de.synetra.propwash.build.PartCompatibility;
import de.synetra.propwash.build.PartInfo;
import de.synetra.propwash.content.paint.PaintItems;
import de.synetra.propwash.content.paint.PaintService;
import de.synetra.propwash.core.CoreComponents;
import de.synetra.propwash.core.FlightTune;
import de.synetra.propwash.core.PartCategory;
import de.synetra.propwash.drone.DronePiloting;
import de.synetra.propwash.server.WorldRules;

import java.util.List;
import java.util.Optional;
import java.util.Set;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Prediction;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.ResultContainer;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

/**
 * Werkbank zum Zusammensetzen, Lackieren und Demontieren von Drohnen.
 */
public class DroneWorkbenchMenu extends AbstractContainerMenu {

  /** Die Bauteilfächer; der Container meldet jede Änderung. */
  private final SimpleContainer parts =
      new SimpleContainer(BuildSlots.COUNT) {
        @Override
        public void setChanged() {
          super.setChanged();
          // Forwarding with this container itself lets `slotsChanged` tell the parts container
          // from the salvage container by identity.
          DroneWorkbenchMenu.this.slotsChanged(this);
        }
      };

  /** Änderungen des Demontagefachs; der Container meldet jede davon. */
  private final SimpleContainer salvage =
      new SimpleContainer(1) {
        @Override
        public void setChanged() {
          super.setChanged();
          // This leads to `disassembleSalvage` each time the salvage slot changes, unless
          // `updating` is set.
          DroneWorkbenchMenu.this.slotsChanged(this);
        }
      };

  /**
   * Kept so `moveIntoBench` can ask the salvage slot's `mayPlace` before shift-moving a drone into
   * it.
   */
  private final Slot salvageSlot;

  /**
   * Holds only the preview at index 0; `ResultSlot` refuses placement, so its contents come from
   * `refreshResult` alone.
   */
  private final ResultContainer result = new ResultContainer();

  /**
   * Menu slot indices follow `addSlot` order. With N part slots: result is N, salvage N+1, main
   * inventory N+2 to N+28, hotbar N+29 to N+37, and `INV_END` (N+38) is exclusive.
   */
  public static final int PART_SLOTS = BuildSlots.COUNT;

  public static final int RESULT_SLOT = PART_SLOTS;

  public static final int SALVAGE_SLOT = RESULT_SLOT + 1;

  public static final int INV_START = SALVAGE_SLOT + 1;

  public static final int HOTBAR_START = INV_START + 27;
  public static final int INV_END = HOTBAR_START + 9;

  /**
   * `ContainerLevelAccess.NULL` on the client runs no callbacks. Sounds, item returns and
   * container clearing therefore happen only on the server.
   */
  private final ContainerLevelAccess access;
  private final Player player;

  /** Abstimmung, die auf die Vorschau der zusammengesetzten Drohne gelegt wird. */
  private @Nullable PendingTune pendingTune;

  /** Regelwerk, das der letzten Vorschau zugrunde lag. */
  private @Nullable PartCompatibility appliedRule;

  /** Abstimmung, die auf die zusammengesetzte Drohne gelegt wird. */
  public record PendingTune(TuneSpec tune, Set<TuneGroup> groups) {
    /**
     * A null tune becomes `TuneSpec.EMPTY`. The groups are copied into an immutable set, so later
     * edits to the caller's set don't change this tune.
     */
    public PendingTune {
      tune = tune == null ? TuneSpec.EMPTY : tune;
      groups = Set.copyOf(groups);
    }

    /**
     * Overlays the pending tune, limited to its groups, onto the tune already on the stack. The
     * result is sanitized against the old tune and the drone's build, and only then written.
     */
    void applyTo(ItemStack drone) {
      var stored = drone.getOrDefault(CoreComponents.FLIGHT_TUNE.get(), FlightTune.EMPTY);
      var combined = new TuneSpec(stored.values()).overlay(tune, groups);
      // erst mit dem freigegebenen Bereich verriegeln, dann erst die Wahl festhalten
      var sanitized = DronePiloting.sanitize(stored, new FlightTune(combined.values()), DroneAssembly.buildOf(drone));
      // An empty result removes the component instead of storing an empty tune on the stack.
      if (sanitized.equals(FlightTune.EMPTY)) {
        drone.remove(CoreComponents.FLIGHT_TUNE.get());
      } else {
        drone.set(CoreComponents.FLIGHT_TUNE.get(), sanitized);
      }
    }
  }

  /** Client-Seite, daher ohne Level und ohne Block neben dem Spieler. */
  public DroneWorkbenchMenu(int containerId, Inventory inventory) {
    // Client constructor; with the null access, the player's inventory is never touched from here
    // on the client.
    this(containerId, inventory, ContainerLevelAccess.NULL);
  }

  public DroneWorkbenchMenu(int containerId, Inventory inventory, ContainerLevelAccess access) {
    super(ContentBlocks.DRONE_WORKBENCH_MENU.get(), containerId);
    this.access = access;
    this.player = inventory.player;

    // Positionen der Bauteilfächer aus WorkbenchLayout
    for (int index = 0; index < PART_SLOTS; index++) {
      // Each part slot's category is fixed by its index through `BuildSlots.categoryOf`.
      addSlot(new PartSlot(index, WorkbenchLayout.partX(index), WorkbenchLayout.partY(index)));
    }
    // Added right after the parts, so its menu index equals `RESULT_SLOT`; the salvage slot that
    // follows lands on `SALVAGE_SLOT`. Reordering these breaks `quickMoveStack`.
    addSlot(new ResultSlot(202, 100));
    salvageSlot =
        addSlot(new SalvageSlot(234, 100));

    // Main inventory then hotbar, starting at `INV_START`.
    addStandardInventorySlots(inventory, 8, 142);
  }

  /** Regelwerk der Welt des Spielers. */
  public PartCompatibility partCompatibility() {
    // Read fresh on each call; `broadcastChanges` compares the returned object by identity with
    // `appliedRule`.
    return WorldRules.partCompatibility(this.player.level());
  }

  /** Stand der Bauteilfächer für das Menübild. */
  public BuildSlots.Check check() {
    return DroneAssembly.check(parts);
  }

  /** Zustände aus den eingelegten Bauteilen, nicht aus dem Vorschaustück. */
  public float[] conditions() {
    return DroneAssembly.conditions(parts);
  }

  /** Ob gar kein Bauteil liegt. */
  public boolean partsEmpty() {
    // Used by salvage so a drone is only taken apart into fully empty part slots.
    for (int i = 0; i < PART_SLOTS; i++) {
      if (!parts.getItem(i).isEmpty()) {
        return false;
      }
    }
    return true;
  }

  public ItemStack resultPreview() {
    return this.result.getItem(0);
  }

  /** Das Bauteil im ersten Fach, das die Lackierung trägt, oder leer. */
  public ItemStack frame() {
    // Slot 0 is the frame, which carries the paint read by `paint()` and written by `applyPaint`.
    return this.parts.getItem(0);
  }

  public DronePaint paint() {
    return PaintItems.paint(this.frame());
  }

  /** Lackiert den Rahmen, sofern die Prüfung es erlaubt und die Farben bezahlt sind. */
  public PaintService.Result applyPaint(Player player, DronePaint paint) {
    // A null paint is treated as the default paint.
    if (paint == null) {
      paint = DronePaint.DEFAULT;
    }
    ItemStack frame = this.frame();
    // Any result other than `APPLIED` returns before dyes are charged.
    PaintService.Result result = PaintService.check(player, frame, paint);
    if (result != PaintService.Result.APPLIED) {
      return result;
    }
    // The cost runs from the frame's current paint to the new one. If payment fails, the frame
    // stays as it was.
    if (!PaintService.pay(player, PaintCost.of(this.paint(), paint))) {
      return PaintService.Result.MISSING_DYES;
    }
    // The frame is painted on a copy and then set, so the parts container's change notice rebuilds
    // the preview with the new paint.
    ItemStack painted = frame.copy();
    PaintItems.store(painted, paint);
    this.parts.setItem(0, painted);
    this.broadcastChanges();
    this.access.execute((level, pos) -> level.playSound(
        null, pos, SoundEvents.DYE_USE,
        SoundSource.BLOCKS, 1.0F, 1.0F));
    return PaintService.Result.APPLIED;
  }

  @Override
  public void slotsChanged(Container container) {
    super.slotsChanged(container);
    // Bulk writes by the menu set `updating` and call `refreshResult` once afterwards.
    if (this.updating) {
      return;
    }
    // Changes to the result container match neither branch and are ignored here.
    if (container == this.salvage) {
      this.disassembleSalvage();
    } else if (container == this.parts) {
      this.refreshResult();
    }
  }

  /** Regelwerkwechsel zur Laufzeit ziehen die Vorschau sonst nicht neu. */
  @Override
  public void broadcastChanges() {
    // Compared by identity, so even an equal but new rule object rebuilds the preview.
    PartCompatibility applied = this.appliedRule;
    if (applied != null && applied != this.partCompatibility()) {
      // `refreshResult` sets `appliedRule` and calls `broadcastChanges` again, which then reaches
      // `super`. Returning here avoids broadcasting twice.
      this.refreshResult();
      return;
    }
    super.broadcastChanges();
  }

  /** Baut die Vorschau aus dem aktuellen Bestand neu auf. */
  void refreshResult() {
    PartCompatibility rule = this.partCompatibility();
    // Recorded before assembling so the next `broadcastChanges` sees this rule as current.
    this.appliedRule = rule;
    ItemStack drone = DroneAssembly.assemble(this.parts, rule);
    PendingTune pending = this.pendingTune;
    // An empty preview (parts that don't assemble) gets no tune.
    if (pending != null && !drone.isEmpty()) {
      pending.applyTo(drone);
    }
    this.result.setItem(0, drone);
    this.broadcastChanges();
  }

  SimpleContainer partsContainer() {
    return this.parts;
  }

  public Optional<PendingTune> pendingTune() {
    return Optional.ofNullable(this.pendingTune);
  }

  public void setPendingTune(@Nullable PendingTune tune) {
    this.pendingTune = tune;
    // Setting or clearing the tune takes effect on the preview at once.
    this.refreshResult();
  }

  /** Ersetzt alle Bauteilfächer auf einmal. */
  public void replaceParts(List<ItemStack> stacks) {
    // Exactly one stack per part slot, by index.
    if (stacks.size() != PART_SLOTS) {
      throw new IllegalArgumentException("Erwartet " + PART_SLOTS + " Teile");
    }
    // Without the flag, each `setItem` would rebuild the preview. The `finally` block resets it
    // even if a write throws.
    this.updating = true;
    try {
      for (int i = 0; i < PART_SLOTS; i++) {
        this.parts.setItem(i, stacks.get(i));
      }
    } finally {
      this.updating = false;
    }
    this.refreshResult();
  }

  /** Ersetzt die Drohne im Fach zum Demontieren durch ihr Bauteileset. */
  private void disassembleSalvage() {
    ItemStack drone = this.salvage.getItem(0);

    // Wiederverwertbares wird nicht demontiert, sondern recycelt
    if (Recycling.accepts(drone)) {
      this.recycleSalvage(drone);
      return;
    }
    // A drone placed while parts are present stays in the salvage slot untouched.
    if (drone.isEmpty() || !DroneAssembly.isDrone(drone) || !this.partsEmpty()) {
      return;
    }
    // One stack per part slot; the loop below reads `PART_SLOTS` entries from it.
    List<ItemStack> stacks = DroneAssembly.disassemble(drone);
    // geladenes Zubehör geht ins Inventar des Spielers
    List<ItemStack> loaded =
        drone.getOrDefault(AccessoryComponents.CONTENTS.get(), AccessoryContents.EMPTY).all();
    if (!loaded.isEmpty()) {
      this.access.execute((level, pos) -> {
        for (ItemStack stack : loaded) {
          this.player.getInventory().placeItemBackInInventory(stack.copy(), Prediction.SERVER_ONLY);
        }
      });
    }

    // Fired only on the server and only when listeners exist. The data is read from the drone
    // before the salvage slot is cleared.
    if (this.player instanceof ServerPlayer serverPlayer
        && PropwashEvents.DRONE_DISASSEMBLED.hasListeners()) {
      DroneData data = DroneDataReader.read(drone);
      fireSafely(() -> PropwashEvents.DRONE_DISASSEMBLED.fire(
          listener -> listener.onDroneDisassembled(serverPlayer, data)));
    }

    // leert das Fach und legt die Teile in die Bauteilfächer
    this.updating = true;
    try {
      this.salvage.setItem(0, ItemStack.EMPTY);
      for (int i = 0; i < PART_SLOTS; i++) {
        this.parts.setItem(i, stacks.get(i));
      }
    } finally {
      this.updating = false;
    }
    // One rebuild from the newly filled parts.
    this.refreshResult();

    this.access.execute((level, pos) ->
        level.playSound(null, pos, SoundEvents.GRINDSTONE_USE, SoundSource.BLOCKS, 0.6F, 1.3F));
  }

  /** Ersetzt die Drohne im Fach durch die Stoffe, die darin stecken. */
  private void recycleSalvage(ItemStack broken) {
    // Yields are computed from the stack before the slot is emptied.
    List<ItemStack> yields = Recycling.recycle(broken);
    this.updating = true;
    try {
      // Under the flag, emptying the slot doesn't call `disassembleSalvage` again.
      this.salvage.setItem(0, ItemStack.EMPTY);
    } finally {
      this.updating = false;
    }
    this.access.execute((level, pos) -> {
      for (ItemStack yield : yields) {
        this.player.getInventory().placeItemBackInInventory(
            yield.copy(), Prediction.SERVER_ONLY);
      }
      level.playSound(null, pos, SoundEvents.GRINDSTONE_USE, SoundSource.BLOCKS, 0.6F, 0.8F);
    });
    // The part slots are untouched, so only a sync is needed, not a rebuild.
    this.broadcastChanges();
  }

  /** Verbraucht je ein Stück aus jedem Bauteilfach. */
  private void consumeParts() {
    // One item is removed from each slot under the flag, then a single rebuild follows from what
    // remains.
    this.updating = true;
    try {
      for (int i = 0; i < PART_SLOTS; i++) {
        this.parts.removeItem(i, 1);
      }
    } finally {
      this.updating = false;
    }
    this.refreshResult();
  }

  /** Verschiebt per Shift-Klick nur dorthin, wohin das Stück gehört. */
  @Override
  public ItemStack quickMoveStack(Player player, int slotIndex) {
    Slot slot = this.slots.get(slotIndex);
    if (!slot.hasItem()) {
      return ItemStack.EMPTY;
    }
    ItemStack stack = slot.getItem();
    ItemStack original = stack.copy();

    // Result to inventory, filling from the end so the hotbar is tried first.
    if (slotIndex == RESULT_SLOT) {
      if (!this.moveItemStackTo(stack, INV_START, INV_END, true)) {
        return ItemStack.EMPTY;
      }
      slot.onQuickCraft(stack, original);
    } else if (slotIndex < INV_START) {
      if (!this.moveItemStackTo(stack, INV_START, INV_END, false)) {
        return ItemStack.EMPTY;
      }
    } else if (isBenchItem(stack)) {
      if (!this.moveIntoBench(stack)) {
        return ItemStack.EMPTY;
      }
    } else if (slotIndex < HOTBAR_START) {
      if (!this.moveItemStackTo(stack, HOTBAR_START, INV_END, false)) {
        return ItemStack.EMPTY;
      }
    } else if (!this.moveItemStackTo(stack, INV_START, HOTBAR_START, false)) {
      return ItemStack.EMPTY;
    }

    // A recycle may already have put its yield into the emptied slot; that stays.
    if (stack.isEmpty() && slot.getItem() == stack) {
      // Cleared only when the slot still holds the moved stack itself.
      slot.setByPlayer(ItemStack.EMPTY);
    } else {
      slot.setChanged();
    }
    // Nothing moved: returning EMPTY tells the caller to stop repeating the shift-click.
    if (stack.getCount() == original.getCount()) {
      return ItemStack.EMPTY;
    }
    // The result slot gets the full original stack, so `ResultSlot.onTake` reads event data from
    // the whole drone. Other slots get the remainder.
    slot.onTake(player, slotIndex == RESULT_SLOT ? original : stack);
    return original;
  }

  private static boolean isBenchItem(ItemStack stack) {
    // Drones, or any stack with a part category.
    return DroneAssembly.isDrone(stack) || DroneAssembly.category(stack).isPresent();
  }

  /** Verteilt das Stück auf die passenden Fächer der Werkbank. */
  private boolean moveIntoBench(ItemStack stack) {
    if (DroneAssembly.isDrone(stack) || Recycling.accepts(stack)) {
      // `mayPlace` is asked first, so a drone isn't moved while parts are present. A successful
      // move triggers salvage handling through the container's change notice.
      return this.salvageSlot.mayPlace(stack) && this.moveItemStackTo(stack, SALVAGE_SLOT, SALVAGE_SLOT + 1, false);
    }
    Optional<PartInfo> part = DroneAssembly.part(stack);
    if (part.isEmpty()) {
      return false;
    }
    boolean moved = false;
    // A part may fit several slots, and each takes at most one item. For example, a stack of 4
    // with two candidate slots leaves 2 in the inventory, and `moved` is true if any slot took
    // one.
    for (int index : BuildSlots.slotsFor(part.get())) {
      if (stack.isEmpty()) {
        break;
      }
      moved |= this.moveItemStackTo(stack, index, index + 1, false);
    }
    return moved;
  }

  /** Doppelklick-Sammeln greift nicht auf Ergebnis- und Demontagefach zu. */
  @Override
  public boolean canTakeItemForPickAll(ItemStack carried, Slot target) {
    // Double-click collecting can't pull the preview (which would skip consuming the parts) or the
    // salvage item.
    return target.container != this.result
        && target.container != this.salvage
        && super.canTakeItemForPickAll(carried, target);
  }

  /** Ins Ergebnisfach lässt sich nichts ziehen. */
  @Override
  public boolean canDragTo(Slot slot) {
    // Dragging can't spread items into the result slot.
    return slot.container != this.result && super.canDragTo(slot);
  }

  /** Gibt liegengelassene Stücke beim Schließen an den Spieler zurück; die Vorschau nicht. */
  @Override
  public void removed(Player player) {
    // On the server, items left in the salvage and part slots go back to the player. The preview
    // isn't returned because it was never paid for.
    super.removed(player);
    this.access.execute((level, pos) -> {
      this.clearContainer(player, this.salvage);
      this.clearContainer(player, this.parts);
    });
  }

  @Override
  public boolean stillValid(Player player) {
    // The menu stays open only while the player is near a drone workbench block at the access
    // position.
    return AbstractContainerMenu.stillValid(this.access, player, ContentBlocks.DRONE_WORKBENCH.block().get());
  }

  /** Fehler in Listenern anderer Mods dürfen den Bau nicht abbrechen. */
  private static void fireSafely(Runnable event) {
    // Only `RuntimeException` is caught and logged; errors still propagate.
    try {
      event.run();
    } catch (RuntimeException e) {
      Constants.LOG.error("Ein Listener eines Werkbank-Events ist fehlgeschlagen", e);
    }
  }

  /**
   * True while the menu writes containers itself. `slotsChanged` then skips salvage handling and
   * preview rebuilds.
   */
  private boolean updating;

  /** Ein Bauteilfach, das nur ein passendes Teil aufnimmt. */
  private final class PartSlot extends Slot {
    private final PartCategory category;
    private final int benchSlot;

    PartSlot(int slot, int x, int y) {
      super(DroneWorkbenchMenu.this.parts, slot, x, y);
      this.category = BuildSlots.categoryOf(slot);
      this.benchSlot = slot;
    }

    public PartCategory category() {
      return this.category;
    }

    @Override
    public boolean mayPlace(ItemStack itemStack) {
      // The stack must match the slot's category, and `BuildSlots` must accept its part info for
      // this index (null when the stack is no part).
      return DroneAssembly.fits(itemStack, this.category)
          && BuildSlots.accepts(this.benchSlot, DroneAssembly.part(itemStack).orElse(null));
    }

    @Override
    public int getMaxStackSize() {
      // One item per part slot, so one assembly consumes a slot's whole contents.
      return 1;
    }
  }

  /** Entnehmen verbraucht die Bauteile im Innern. */
  private final class ResultSlot extends Slot {
    ResultSlot(int x, int y) {
      super(DroneWorkbenchMenu.this.result, 0, x, y);
    }

    @Override
    public boolean mayPlace(ItemStack itemStack) {
      // The result only ever comes from `refreshResult`.
      return false;
    }

    @Override
    public void onTake(Player player, ItemStack carried) {
      // nur für diesen Bau bestimmt
      DroneWorkbenchMenu.this.pendingTune = null;
      // Listeners run before the parts are consumed and receive the taken stack itself.
      if (player instanceof ServerPlayer serverPlayer && PropwashEvents.DRONE_ASSEMBLED.hasListeners()) {
        // die Listener erhalten das Ergebnisstück selbst
        DroneData data = DroneDataReader.read(carried);
        fireSafely(() -> PropwashEvents.DRONE_ASSEMBLED.fire(
            listener -> listener.onDroneAssembled(serverPlayer, carried, data)));
      }
      // `pendingTune` was cleared first, so the preview rebuilt here carries no tune from the
      // previous build.
      DroneWorkbenchMenu.this.consumeParts();
      DroneWorkbenchMenu.this.access.execute((level, pos) ->
          level.playSound(null, pos, SoundEvents.SMITHING_TABLE_USE, SoundSource.BLOCKS, 1.0F, 1.1F));
      super.onTake(player, carried);
    }
  }

  /** Eine Drohne in den freien Bauteilplätzen auseinandernehmen. */
  private final class SalvageSlot extends Slot {
    SalvageSlot(int x, int y) {
      super(DroneWorkbenchMenu.this.salvage, 0, x, y);
    }

    @Override
    public boolean mayPlace(ItemStack itemStack) {
      // Drohnen nur bei leeren Bauteilfächern, damit nichts verloren geht
      return (DroneAssembly.isDrone(itemStack) && DroneWorkbenchMenu.this.partsEmpty())
          || Recycling.accepts(itemStack);
    }

    @Override
    public int getMaxStackSize(ItemStack itemStack) {
      // Drones go one at a time so each disassembly has one drone. Recyclables stack as far as the
      // item allows.
      return DroneAssembly.isDrone(itemStack) ? 1 : itemStack.getMaxStackSize();
    }
  }
}
