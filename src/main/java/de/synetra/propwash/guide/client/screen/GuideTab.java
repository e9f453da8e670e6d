/*
 * Settings tab listing every scene from GuideScenes.all() in a SceneList, with a button that opens
 * training. build() fills the list, adds that button at the top right through the host, measures
 * the wrapped intro and lays the list out below it; extract draws title, intro and list in the
 * same vertical order. Mouse and wheel events go straight to the list. The host must be set before
 * build or extract runs, since both dereference it.
 */
package de.synetra.propwash.guide.client.screen;

import de.synetra.propwash.guide.GuideScenes;
import de.synetra.propwash.guide.client.GuideKeys;
import de.synetra.propwash.guide.client.GuideOpener;
import de.synetra.propwash.ui.client.config.ConfigTab;
import de.synetra.propwash.ui.client.theme.ThemeDraw;
import de.synetra.propwash.ui.client.theme.ThemeText;
import de.synetra.propwash.ui.client.widget.FlatButton;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/**
 * The Flight School tab of the settings: every registered scene in the shared {@link SceneList},
 * plus a button that opens the training. Nothing is stored here.
 */
public final class GuideTab extends ConfigTab {

    public static final String ID = "flight_school";
    public static final int ORDER = 110;

    /**
     * The callback reads host when a card is opened; with no host the scene opens with a null
     * parent.
     */
    private final SceneList list = new SceneList(scene -> GuideOpener.openScene(scene, this.host != null ? this.host.screen() : null));
    /**
     * Top edge of the list, recomputed on each build.
     */
    private int listTop;

    @Override
    public String id() {
        return ID;
    }

    @Override
    public Component title() {
        return Component.translatable("propwash.guide.title");
    }

    @Override
    public int order() {
        return ORDER;
    }

    /** Nothing here is editable. */
    @Override
    public boolean readOnly() {
        return true;
    }

    @Override
    public boolean hasDefaults() {
        return false;
    }

    public SceneList list() {
        return this.list;
    }

    @Override
    protected void build() {
        this.list.setScenes(GuideScenes.all());
        Component training = Component.translatable("propwash.guide.training.open");
        // The button is the caption's width plus 14 pixels of padding, 14 tall, flush with the
        // tab's top-right corner.
        int buttonWidth = this.host.font().width(training) + 14;
        this.host.addWidget(new FlatButton(this.x + this.width - buttonWidth, this.y,
            buttonWidth, 14, training, FlatButton.Style.NORMAL, () -> GuideOpener.openTraining(this.host.screen())));
        Component intro = Component.translatable("propwash.guide.tab.intro", GuideKeys.label());
        int introHeight = ThemeText.wrappedHeight(this.host.font(), intro, this.width);
        // Title row 14, gap 6, intro, gap 6: with an intro 18 pixels tall the list starts 44 below
        // y.
        this.listTop = this.y + 14 + 6 + introHeight + 6;
        // The first pass keeps the height at 50 or more even when little room is left below the
        // intro.
        this.list.layout(this.x, this.listTop, this.width, Math.max(50, this.y + this.height - this.listTop));
        // Lay out again so the list is at least one whole card tall.
        this.list.layout(this.x, this.listTop, this.width, Math.max(this.list.cardHeight(), this.y + this.height - this.listTop));
    }

    @Override
    public void extract(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        ThemeDraw.sectionTitle(graphics, this.host.font(),
            Component.translatable("propwash.guide.tab.section"), this.x, this.y, this.width);
        Component intro = Component.translatable("propwash.guide.tab.intro", GuideKeys.label());
        // Same key and offset as in build, so the drawn intro matches the height measured there;
        // change both together.
        ThemeText.hint(graphics, this.host.font(), intro, this.x, this.y + 14 + 6, this.width);
        this.list.extract(graphics, this.host.font(), mouseX, mouseY);
    }

    /**
     * A successful grab short-circuits the click, so one press never does both.
     */
    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // Only button 1 grabs or clicks the list.
        return event.button() == 1
            && (this.list.grab(event.x(), event.y()) || this.list.click(event.x(), event.y()));
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) {
        // Only the vertical position is passed; the list itself decides whether a drag is in
        // progress.
        return this.list.drag(event.y());
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        return this.list.release();
    }

    @Override
    public boolean scrollsItself() {
        return true; // the list scrolls itself; the host's wheel must not double up
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // The horizontal wheel amount is ignored.
        return this.list.scroll(mouseX, mouseY, scrollY);
    }
}
