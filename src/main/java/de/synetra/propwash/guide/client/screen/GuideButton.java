package de.synetra.propwash.guide.client.screen;

import de.synetra.propwash.ui.client.theme.Metrics;
import de.synetra.propwash.ui.client.theme.ThemeDraw;
import de.synetra.propwash.ui.client.theme.ThemeText;
import de.synetra.propwash.ui.client.theme.WidgetState;
import de.synetra.propwash.ui.client.widget.PanelWidget;

import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

import org.jspecify.annotations.Nullable;

/**
 * A scene-screen tool button: an icon, optionally followed by a short caption. The look (normal,
 * hovered, disabled, the primary accent) comes from {@link ThemeDraw#button}; an icon-only button
 * centres its glyph, a captioned one puts the icon in a leading column. {@code primary} marks the
 * button drawn with the primary style.
 */
public final class GuideButton extends PanelWidget {

    /** Where the icon's centre sits when a caption follows it. */
    private static final int ICON_CENTER = 9;
    /** The room the icon's leading column reserves before a caption. */
    private static final int ICON_SPACE = 18;

    private final Supplier<GuideDraw.Icon> icon;
    private final Supplier<Component> label;
    private final Runnable action;
    private final boolean primary;
    /** The caption drawn beside the icon, or {@code null} for an icon-only button. */
    private final @Nullable Component caption;
    /** The label currently shown, compared each frame against {@link #label} so a state-driven
     *  label updates the moment its supplier does. */
    private Component shownLabel;

    /**
     * Icon-only button: no caption, so the icon is centred on the whole button.
     */
    public GuideButton(int x, int y, int width, int height, Supplier<GuideDraw.Icon> icon, Supplier<Component> label,
                       boolean primary, Runnable action) {
        this(x, y, width, height, icon, label, primary, null, action);
    }

    public GuideButton(int x, int y, int width, int height, Supplier<GuideDraw.Icon> icon, Supplier<Component> label,
                       boolean primary, @Nullable Component caption, Runnable action) {
        // The label supplier is read here and again just below. Both reads give the initial
        // message and tooltip before the first frame.
        super(x, y, width, height, label.get());
        this.icon = icon;
        this.label = label;
        this.action = action;
        this.primary = primary;
        this.caption = caption;
        this.shownLabel = label.get();
        setTooltip(ThemeText.tip(this.shownLabel));
    }

    /** The outer width of a button holding {@code caption} beside its icon, so a bar can lay out
     *  buttons before they exist. */
    public static int width(Font font, Component caption) {
        // Matches the caption room used when drawing: width - ICON_SPACE - 4 leaves the caption 2
        // pixels of slack. For example, a 30-pixel caption gives a 54-pixel button.
        return ICON_SPACE + font.width(caption) + 6;
    }

    /** Run the action, as a click does. */
    public void press() {
        this.action.run();
    }

    @Override
    public void onClick(MouseButtonEvent event, boolean doubled) {
        press();
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // Only an active button reacts, and only to a selection key. Any other key returns false
        // so it can go elsewhere.
        if (!isActive() || !event.isSelection()) {
            return false;
        }
        playDownSound(Minecraft.getInstance().getSoundManager());
        press();
        return true;
    }

    @Override
    protected void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        Component current = this.label.get();
        // Compared with equals, so a supplier returning a new but equal component doesn't rebuild
        // the tooltip every frame.
        if (!current.equals(this.shownLabel)) {
            this.shownLabel = current;
            setMessage(current);
            setTooltip(ThemeText.tip(current));
        }

        WidgetState state = state();
        ThemeDraw.ButtonStyle style = this.primary ? ThemeDraw.ButtonStyle.PRIMARY : ThemeDraw.ButtonStyle.NORMAL;
        ThemeDraw.button(graphics, getX(), getY(), getX() + this.width, getY() + this.height, style, state, false);

        // Primary buttons take their text colour from the theme. Others use the accent when hot,
        // light grey when active and dark grey when inactive.
        int color = this.primary
            ? ThemeDraw.buttonText(style, state)
            : state.active() ? (state.hot() ? 0xFFFFBB00 : 0xFFE8E8E8) : 0xFF5E5E5E;
        if (this.caption == null) {
            GuideDraw.icon(graphics, this.icon.get(), getX() + this.width / 2, getY() + this.height / 2, color);
            return;
        }
        // Captioned: the icon sits ICON_CENTER pixels in, and the caption starts after the
        // ICON_SPACE column.
        GuideDraw.icon(graphics, this.icon.get(), getX() + ICON_CENTER, getY() + this.height / 2, color);
        Font font = Minecraft.getInstance().font;
        ThemeText.fitted(graphics, font, this.caption, getX() + ICON_SPACE,
            Metrics.textY(getY(), this.height), this.width - ICON_SPACE - 4, color);
    }
}
