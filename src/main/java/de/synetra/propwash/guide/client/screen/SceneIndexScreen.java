package de.synetra.propwash.guide.client.screen;

import de.synetra.propwash.guide.GuideScenes;
import de.synetra.propwash.guide.client.GuideKeys;
import de.synetra.propwash.guide.client.GuideOpener;
import de.synetra.propwash.guide.scene.Scene;
import de.synetra.propwash.ui.ChromeLayout;
import de.synetra.propwash.ui.client.theme.Metrics;
import de.synetra.propwash.ui.client.theme.ThemeDraw;
import de.synetra.propwash.ui.client.theme.ThemeStats;
import de.synetra.propwash.ui.client.theme.ThemeText;
import de.synetra.propwash.ui.client.theme.ThemedScreen;
import de.synetra.propwash.ui.client.widget.FlatButton;

import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

/**
 * The list of every registered scene, or only an item's scenes when opened with a filter, with a
 * "show all" button to drop the filter. Cards open their scene with this screen as parent. The
 * scrolling lives in the shared {@link SceneList}.
 */
public final class SceneIndexScreen extends Screen implements ThemedScreen {

    private static final int MAX_WIDTH = 560;
    private static final int MAX_HEIGHT = 380;
    private static final int HEADER = 24;
    private static final int FOOTER = 24;
    private static final int SUBHEADER = 20;

    /** The open index screen, if any. */
    private static @Nullable SceneIndexScreen active;

    private final @Nullable Screen parent;
    private final SceneList list = new SceneList(this::open);
    /**
     * Not final: refresh() and showAll() can reset it to EMPTY.
     */
    private ItemStack filter; // empty: every scene
    private int windowLeft;
    private int windowTop;
    private int windowRight;
    private int windowBottom;
    /** Rendered frames since this index screen opened. */
    private long frames;
    private int footer = FOOTER;
    private int subHeader = SUBHEADER;
    private int tipLimit;

    public SceneIndexScreen(@Nullable Screen parent, ItemStack filter) {
        super(Component.translatable("propwash.guide.title"));
        this.parent = parent;
        // Stored as a copy.
        this.filter = filter == null ? ItemStack.EMPTY : filter.copy();
        // Scenes are set before init(), so the list and the subtitle's count are ready for the
        // first layout.
        refresh();
    }

    /** The open index screen; {@code null} when none is open. */
    public static @Nullable SceneIndexScreen active() {
        return active;
    }

    /** The scenes the index currently shows. */
    public List<Scene> shownScenes() {
        return this.list.scenes();
    }

    /** Frames rendered on this index screen. */
    public long frames() {
        return this.frames;
    }

    private void refresh() {
        // With no filter the item lookup is skipped.
        List<Scene> scenes = this.filter.isEmpty() ? List.of() : GuideOpener.scenesFor(this.filter);
        if (scenes.isEmpty()) {
            // no filter, or no scene for the item: show every scene
            this.filter = ItemStack.EMPTY;
            scenes = GuideScenes.all();
        }
        this.list.setScenes(scenes);
    }

    private void open(Scene scene) {
        GuideOpener.openScene(scene, this);
    }

    private void showAll() {
        this.filter = ItemStack.EMPTY;
        refresh();
        // Re-runs init(), which drops the "show all" button and re-measures the subheader for the
        // new subtitle.
        rebuildWidgets();
    }

    @Override
    protected void init() {
        // init() runs again on each resize or rebuild, so this reassigns the same screen.
        active = this;
        // Keeps 6 pixels of margin each side, up to the maximum. For example, a 400-pixel screen
        // gives w = 388.
        int w = Math.min(this.width - 12, MAX_WIDTH);
        int h = Math.min(this.height - 12, MAX_HEIGHT);

        Component close = Component.translatable("propwash.guide.index.close");
        int closeWidth = Math.max(70, this.font.width(close) + 16);

        // The training button, and "show all" in front of it, sit on the subheader row. When the
        // subtitle and the buttons don't fit side by side, the subheader grows taller.
        Component training = Component.translatable("propwash.guide.training.open");
        Component showAll = Component.translatable("propwash.guide.index.show_all");
        // Each button is its text plus 14. "Show all" adds a 6-pixel gap, and only when a filter
        // is set.
        int buttonsWidth = this.font.width(training) + 14
            + (this.filter.isEmpty() ? 0 : this.font.width(showAll) + 14 + 6);
        // 8 is the subtitle's left inset and 6 the gap before the buttons.
        boolean wrapped = this.font.width(subTitle()) + 8 + 6 + buttonsWidth > w;
        this.subHeader = wrapped ? 34 : SUBHEADER;

        // The footer grows to the tip's line count beside the close button.
        this.tipLimit = Math.max(40, w - closeWidth - 12 - 16);
        this.footer = ChromeLayout.footerHeight(ThemeDraw.footerLines(this.font, tip(), this.tipLimit));

        // The window shrinks to the list's footprint when the cards need less than the full height.
        int chrome = HEADER + this.subHeader + 12 + this.footer;
        this.windowLeft = (this.width - w) / 2;
        this.windowRight = this.windowLeft + w;
        // The first pass sits at y 0 with the largest possible height, only to measure the
        // footprint.
        this.list.layout(this.windowLeft + 6 + 2, 0, w - 12 - 2, h - chrome);
        // For example, a 380 cap with chrome 24 + 20 + 12 + 24 = 80 and a 150-pixel footprint
        // gives h = 230.
        h = Math.min(h, chrome + this.list.footprint());
        this.windowTop = (this.height - h) / 2;
        this.windowBottom = this.windowTop + h;
        int listTop = this.windowTop + HEADER + this.subHeader + 6;
        // The second pass places the list at its real top, using the now final window bottom.
        this.list.layout(this.windowLeft + 6 + 2, listTop,
            w - 12 - 2, this.windowBottom - this.footer - 6 - listTop);

        // Centres the 14-pixel button in the footer's height.
        int buttonY = this.windowBottom - this.footer + (this.footer - 14) / 2;
        addRenderableWidget(new FlatButton(this.windowRight - 6 - closeWidth, buttonY,
            closeWidth, 14, close, FlatButton.Style.PRIMARY, this::onClose));
        // The subheader buttons sit at the bottom of the subheader.
        int subY = this.windowTop + HEADER + this.subHeader - SUBHEADER + 3 + 1;
        int subRight = this.windowRight - 6;
        if (!this.filter.isEmpty()) {
            int showAllWidth = this.font.width(showAll) + 14;
            addRenderableWidget(new FlatButton(subRight - showAllWidth, subY,
                showAllWidth, 14, showAll, FlatButton.Style.NORMAL, this::showAll));
            // The training button goes to the left of "show all", 6 pixels apart.
            subRight -= showAllWidth + 6;
        }
        int trainingWidth = this.font.width(training) + 14;
        addRenderableWidget(new FlatButton(subRight - trainingWidth, subY,
            trainingWidth, 14, training, FlatButton.Style.NORMAL, () -> GuideOpener.openTraining(this)));
    }

    private Component tip() {
        return Component.translatable("propwash.guide.index.tip", GuideKeys.label());
    }

    /** The subheader text: the filtered item, or the total scene count. */
    private Component subTitle() {
        return this.filter.isEmpty()
            ? Component.translatable("propwash.guide.index.all", this.list.scenes().size())
            : Component.translatable("propwash.guide.index.for_item", this.filter.getHoverName());
    }

    @Override
    public void onClose() {
        // parent may be null, which closes to no screen.
        this.minecraft.gui.setScreen(this.parent);
    }

    @Override
    public void removed() {
        // only clear if no newer index screen took over
        if (active == this) {
            active = null;
        }
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // The guide key is consumed and does nothing else while the index is open.
        if (GuideKeys.matchesKey(event.key())) {
            return true; // swallowed
        }
        // Key shortcuts: page through the cards or jump to either end.
        boolean handled = switch (event.key()) {
            case 74 -> this.list.edge(false);
            case 75 -> this.list.page(-1);
            case 77 -> this.list.edge(true);
            case 78 -> this.list.page(1);
            default -> false;
        };
        return handled || super.keyPressed(event);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // Widgets get the click first, so a button over the list clicks instead of grabbing it.
        if (super.mouseClicked(event, doubleClick)) {
            return true;
        }
        return event.button() == 1
            && (this.list.grab(event.x(), event.y()) || this.list.click(event.x(), event.y()));
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) {
        return this.list.drag(event.y()) || super.mouseDragged(event, dragX, dragY);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        // The list is released first, so a drag always ends even if a widget also handles the
        // release.
        boolean released = this.list.release();
        return super.mouseReleased(event) || released;
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        return this.list.scroll(mouseX, mouseY, scrollY) || super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        ThemeDraw.backdrop(graphics, this.width, this.height);
        this.minecraft.gui.hud.extractDeferredSubtitles();
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        ThemeStats.frame(this);
        this.frames++;
        ThemeDraw.window(graphics, this.windowLeft, this.windowTop, this.windowRight, this.windowBottom);
        ThemeDraw.headerBar(graphics, this.windowLeft, this.windowTop, this.windowRight, HEADER);
        int textY = Metrics.textY(this.windowTop, HEADER - 1);
        int textRight = ThemeDraw.brand(graphics, this.font, this.windowLeft + 8, textY) + 10;
        ThemeDraw.verticalSeparator(graphics, textRight - 5, this.windowTop + 5, this.windowTop + HEADER - 6);
        ThemeText.text(graphics, this.font, this.title, textRight, textY, 0xFFE8E8E8);

        ThemeDraw.subHeaderBar(graphics, this.windowLeft, this.windowTop + HEADER, this.windowRight, this.subHeader);
        // a single line centers in the subheader; a wrapped one is anchored at the top
        int subWidth = this.subHeader > SUBHEADER
            ? this.windowRight - this.windowLeft - 16
            : this.windowRight - this.windowLeft - 120;
        ThemeText.fitted(graphics, this.font, subTitle(), this.windowLeft + 8,
            this.subHeader > SUBHEADER ? this.windowTop + HEADER + 4 : Metrics.textY(this.windowTop + HEADER, SUBHEADER),
            subWidth, 0xFFB0B0B0);

        this.list.extract(graphics, this.font, mouseX, mouseY);

        int footerTop = this.windowBottom - this.footer;
        ThemeDraw.footerBar(graphics, this.windowLeft, footerTop, this.windowRight, this.windowBottom);
        ThemeDraw.footerText(graphics, this.font, tip(), this.windowLeft + 8,
            footerTop, this.footer, this.tipLimit, 0xFF969696);

        // Widgets draw after the list and footer so buttons lie on top. The border is drawn last,
        // over everything.
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        ThemeDraw.windowBorder(graphics, this.windowLeft, this.windowTop, this.windowRight, this.windowBottom);
    }
}
