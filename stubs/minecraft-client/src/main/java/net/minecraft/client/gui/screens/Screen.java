// Stand-in for the game (Minecraft) client, written from the mod's calls: plain state, no rendering.
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.events.AbstractContainerEventHandler;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarratableEntry;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import org.jspecify.annotations.Nullable;

/**
 * A screen: a title, children that take events, and renderables drawn over the background.
 * Gui.setScreen runs init(width, height) on open and removed() on close.
 */
public abstract class Screen extends AbstractContainerEventHandler implements Renderable {
    protected final Component title;
    private final List<GuiEventListener> children = new ArrayList<>();
    private final List<NarratableEntry> narratables = new ArrayList<>();
    public final List<Renderable> renderables = new ArrayList<>();
    protected Minecraft minecraft;
    protected Font font;
    public int width;
    public int height;
    private boolean initialized;

    protected Screen(Component title) {
        this.title = title;
        this.minecraft = Minecraft.getInstance();
        this.font = minecraft != null ? minecraft.font : new Font();
    }

    public Component getTitle() {
        return title;
    }

    public Component getNarrationMessage() {
        return getTitle();
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        extractBackground(graphics, mouseX, mouseY, partialTick);
        for (Renderable renderable : List.copyOf(renderables)) {
            renderable.extractRenderState(graphics, mouseX, mouseY, partialTick);
        }
    }

    /** Draws the screen background: a dark veil over the world, or a plain dark fill without one. */
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        // The game draws its title panorama when there is no level and blurs what lies behind the
        // screen; this stub only fills a flat colour or a gradient.
        if (minecraft != null && minecraft.level != null) {
            extractTransparentBackground(graphics);
        } else {
            graphics.fill(0, 0, width, height, 0xFF101010);
        }
    }

    public void extractTransparentBackground(GuiGraphicsExtractor graphics) {
        graphics.fillGradient(0, 0, width, height, 0xC0101010, 0xD0101010);
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        if (event.isEscape() && shouldCloseOnEsc()) {
            onClose();
            return true;
        }
        if (super.keyPressed(event)) {
            return true;
        }
        // Only Tab moves focus in this stub; the game also moves focus with the arrow keys, by
        // on-screen position.
        if (event.isCycleFocus()) {
            return cycleFocus(!event.hasShiftDown());
        }
        return false;
    }

    /** Moves focus to the next (or previous) active widget, wrapping around. */
    private boolean cycleFocus(boolean forward) {
        // Only direct children take part here, whereas the game's Tab navigation also walks into
        // nested containers.
        List<GuiEventListener> candidates = new ArrayList<>();
        for (GuiEventListener child : children) {
            if (!(child instanceof net.minecraft.client.gui.components.AbstractWidget widget) || widget.isActive()) {
                candidates.add(child);
            }
        }
        if (candidates.isEmpty()) {
            return false;
        }
        int index = candidates.indexOf(getFocused());
        int next = index < 0 ? (forward ? 0 : candidates.size() - 1)
                : Math.floorMod(index + (forward ? 1 : -1), candidates.size());
        setFocused(candidates.get(next));
        return true;
    }

    public boolean shouldCloseOnEsc() {
        return true;
    }

    public void onClose() {
        minecraft.gui.setScreen(null);
    }

    protected <T extends GuiEventListener & Renderable & NarratableEntry> T addRenderableWidget(T widget) {
        renderables.add(widget);
        return addWidget(widget);
    }

    protected <T extends GuiEventListener & NarratableEntry> T addWidget(T widget) {
        children.add(widget);
        narratables.add(widget);
        return widget;
    }

    protected void removeWidget(GuiEventListener widget) {
        if (widget instanceof Renderable renderable) {
            renderables.remove(renderable);
        }
        if (widget instanceof NarratableEntry narratable) {
            narratables.remove(narratable);
        }
        children.remove(widget);
        if (getFocused() == widget) {
            setFocused(null);
        }
    }

    protected void clearWidgets() {
        renderables.clear();
        children.clear();
        narratables.clear();
    }

    @Override
    public List<? extends GuiEventListener> children() {
        return children;
    }

    /** Opens the screen at the given size: sets up fields, then runs init(). */
    public final void init(int width, int height) {
        this.minecraft = Minecraft.getInstance();
        this.font = minecraft.font;
        this.width = width;
        this.height = height;
        if (!initialized) {
            init();
            setInitialFocus();
        } else {
            rebuildWidgets();
        }
        initialized = true;
    }

    protected void rebuildWidgets() {
        clearWidgets();
        setFocused(null);
        init();
        setInitialFocus();
    }

    protected void init() {
    }

    protected void setInitialFocus() {
    }

    protected void setInitialFocus(GuiEventListener listener) {
        setFocused(listener);
    }

    public void clearFocus() {
        setFocused(null);
    }

    public void tick() {
    }

    public void added() {
    }

    public void removed() {
    }

    public boolean isPauseScreen() {
        return true;
    }

    /**
     * An item's tooltip: its name, then the lines its item appends, told the client's level and
     * whether the player is in creative mode (the stand-in has no advanced tooltips).
     */
    public static List<Component> getTooltipFromItem(Minecraft minecraft, ItemStack stack) {
        // The game builds this list with the stack's full tooltip, which also adds lines such as
        // enchantments and attributes; this stub keeps only the name and the item's own appended
        // lines.
        List<Component> lines = new ArrayList<>();
        lines.add(stack.getHoverName());
        stack.getItem().appendHoverText(stack, Item.TooltipContext.of(minecraft.level),
                stack.getOrDefault(DataComponents.TOOLTIP_DISPLAY, TooltipDisplay.DEFAULT), lines::add,
                new TooltipFlag.Default(false, minecraft.player != null && minecraft.player.isCreative()));
        return lines;
    }

    public static boolean hasShiftDown() {
        return Minecraft.getInstance().hasShiftDown();
    }

    public static boolean hasControlDown() {
        return Minecraft.getInstance().hasControlDown();
    }

    /** A readable dump of what this screen draws at the given mouse position. */
    public String describe(int mouseX, int mouseY) {
        net.minecraft.client.renderer.state.gui.GuiRenderState state = new net.minecraft.client.renderer.state.gui.GuiRenderState();
        GuiGraphicsExtractor graphics = new GuiGraphicsExtractor(state, width, height, mouseX, mouseY);
        extractRenderState(graphics, mouseX, mouseY, 0.0F);
        graphics.extractDeferredElements();
        return state.dump();
    }

    public Minecraft minecraft() {
        return minecraft;
    }
}
