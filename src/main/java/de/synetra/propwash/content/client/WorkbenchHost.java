/*
 * Implements the workbench client context for one open workbench screen and its menu, answering
 * queries from the menu's slots and result preview. It also records header buttons that callers
 * register and forwards missing-part planning, child screens and import requests to other client
 * helpers. Callers' buttons are kept as Entry records in registration order in a list that only
 * grows, and buttons() hands out a snapshot copy. Text buttons and icon buttons share the same
 * Entry shape, and iconOnly tells them apart.
 */
package de.synetra.propwash.content.client;

import de.synetra.propwash.api.build.DroneData;
import de.synetra.propwash.api.build.ImportLayer;
import de.synetra.propwash.api.build.ImportRequest;
import de.synetra.propwash.api.build.ImportResult;
import de.synetra.propwash.api.build.ImportTarget;
import de.synetra.propwash.api.build.TuneGroup;
import de.synetra.propwash.api.client.WorkbenchContext;
import de.synetra.propwash.api.part.PartKind;
import de.synetra.propwash.apiimpl.client.ClientApiImpl;
import de.synetra.propwash.apiimpl.client.WorkbenchPlanner;
import de.synetra.propwash.content.BuildSlots;
import de.synetra.propwash.content.DroneAssembly;
import de.synetra.propwash.content.DroneDataReader;
import de.synetra.propwash.content.DroneWorkbenchMenu;
import de.synetra.propwash.core.PartCategory;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

/**
 * Workbench side of the client API: collects the header buttons added through
 * {@link WorkbenchContext} and answers queries about the open workbench menu.
 */
public final class WorkbenchHost implements WorkbenchContext {

    public static final int MAX_HEADER_BUTTONS = 2;

    private final DroneWorkbenchScreen screen;
    private final DroneWorkbenchMenu menu;
    /**
     * Clamped to zero or more in the constructor, so a negative request such as -5 is stored and
     * reported as 0.
     */
    private final int headerSpace;

    /** Buttons added through this context, in order. */
    private final List<Entry> buttons = new ArrayList<>();

    WorkbenchHost(DroneWorkbenchScreen screen, DroneWorkbenchMenu menu, int headerSpace) {
        this.screen = screen;
        this.menu = menu;
        this.headerSpace = Math.max(0, headerSpace);
    }

    /** A copy of the buttons added so far, in the order they were added. */
    public List<Entry> buttons() {
        return List.copyOf(buttons);
    }

    @Override
    public Screen screen() {
        return screen;
    }

    @Override
    public int containerId() {
        return menu.containerId;
    }

    @Override
    public boolean creative() {
        Minecraft minecraft = Minecraft.getInstance();
        // With no player, for example before a world is joined, the answer is false rather than an
        // exception.
        return minecraft.player != null && minecraft.player.hasInfiniteMaterials();
    }

    @Override
    public Optional<Identifier> slot(PartKind kind, int column) {
        PartCategory category = PartCategory.of(kind);
        // Columns index within one category's slots. If a category had 4 slots, columns 0 to 3
        // pass and column 4 or -1 returns empty without touching the menu.
        if (column < 0 || column >= category.slotCount()) {
            return Optional.empty();
        }
        // The menu slot index is the category's first slot plus the column, so each category's
        // slots must form one contiguous run.
        ItemStack stack = menu.getSlot(BuildSlots.firstSlot(category) + column).getItem();
        // Yields an id only when DroneAssembly.part recognises the stack as a part.
        return DroneAssembly.part(stack).map(part -> part.id());
    }

    @Override
    public Optional<DroneData> result() {
        ItemStack drone = menu.resultPreview();
        // An empty preview means there is no buildable result, so nothing is read.
        return drone.isEmpty() ? Optional.empty() : Optional.of(DroneDataReader.read(drone));
    }

    @Override
    public void addButton(Component label, Component tooltip, Runnable onPress) {
        // The label and action are required. A null tooltip becomes an empty component, so an
        // Entry's tooltip is never null, and the short label and icon stay null.
        buttons.add(new Entry(Objects.requireNonNull(label, "label"), null, null,
                Objects.requireNonNullElse(tooltip, Component.empty()),
                Objects.requireNonNull(onPress, "onPress")));
    }

    @Override
    public void addButton(Component label, Component shortLabel, Component tooltip, Runnable onPress) {
        buttons.add(new Entry(Objects.requireNonNull(label, "label"),
                Objects.requireNonNull(shortLabel, "shortLabel"), null,
                Objects.requireNonNullElse(tooltip, Component.empty()),
                Objects.requireNonNull(onPress, "onPress")));
    }

    @Override
    public void addIconButton(Identifier sprite, Component tooltip, Runnable onPress) {
        // Unlike the text variants, the tooltip is mandatory here because it is stored as the
        // entry's label, while the entry's own tooltip is left empty.
        Component text = Objects.requireNonNull(tooltip, "tooltip");
        buttons.add(new Entry(text, null, Objects.requireNonNull(sprite, "sprite"),
                Component.empty(), Objects.requireNonNull(onPress, "onPress")));
    }

    @Override
    public int headerSpace() {
        return headerSpace;
    }

    @Override
    public List<Identifier> missingParts(DroneData data) {
        return WorkbenchPlanner.missingParts(this, data);
    }

    @Override
    public void openChild(Function<Screen, Screen> factory) {
        Screen child = factory.apply(screen);
        // A factory may return null to cancel, and then nothing is watched or shown.
        if (child == null) {
            return;
        }
        // Tie the child to this workbench, then show it.
        WorkbenchChildren.watch(child, screen, menu);
        Minecraft.getInstance().gui.setScreen(child);
    }

    @Override
    public CompletableFuture<ImportResult> importIntoWorkbench(
            DroneData data, Set<ImportLayer> layers, Set<TuneGroup> tuneGroups) {
        // The current menu id goes along with the request.
        ImportRequest request = new ImportRequest(data, layers, tuneGroups, ImportTarget.WORKBENCH);
        // The menu's container id travels separately from the request, which itself only names the
        // workbench as its target.
        return ClientApiImpl.sendWorkbenchImport(menu.containerId, request);
    }

    /**
     * One added header button. Icon buttons carry their tooltip text as the
     * label and have an empty tooltip.
     */
    public record Entry(
            Component label,
            @Nullable Component shortLabel,
            @Nullable Identifier icon,
            Component tooltip,
            Runnable onPress
    ) {
        public boolean iconOnly() {
            // True only for entries created by addIconButton, the one path that sets a sprite.
            return icon != null;
        }
    }
}
