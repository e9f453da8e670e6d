package de.synetra.propwash.ui.client.widget;

import de.synetra.propwash.ui.client.theme.Metrics;
import de.synetra.propwash.ui.client.theme.ThemeDraw;
import de.synetra.propwash.ui.client.theme.ThemeText;
import de.synetra.propwash.ui.client.theme.ThemedWidgets;
import de.synetra.propwash.ui.client.theme.WidgetState;

import java.util.function.BooleanSupplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

import org.jspecify.annotations.Nullable;

/**
 * Flacher Knopf ohne Wertefeld: Gestalt ({@link Style}), wahlweises Sprite ({@link #icon}),
 * Tabmodus ({@link Style#TAB}) und {@link #placeholderWhenInactive}, das inaktiv einen
 * Strich-Platzhalter statt des Knopfes zeigt.
 */
public class FlatButton extends PanelWidget {
    /** Die Gestalt eines Knopfes. */
    public enum Style { NORMAL, PRIMARY, DANGER, TAB }

    private final Runnable action;
    private final Style style;
    private final BooleanSupplier selected;
    private boolean placeholderWhenInactive;
    private @Nullable Identifier icon;

    /** Ein Knopf der Gestalt {@code style}, nie ausgewaehlt. */
    public FlatButton(int x, int y, int width, int height, Component message, Style style, Runnable action) {
        // Without a supplier, the button never draws as selected.
        this(x, y, width, height, message, style, () -> false, action);
    }

    /** Ein Knopf der Gestalt {@code style}, dessen Auswahlzustand {@code selected} liefert. */
    public FlatButton(int x, int y, int width, int height, Component message, Style style,
            BooleanSupplier selected, Runnable action) {
        super(x, y, width, height, message);
        this.style = style;
        this.selected = selected;
        this.action = action;
    }

    /** Zeichnet den Knopf mit diesem Sprite statt der Beschriftung; {@code null} hebt das auf. */
    public FlatButton icon(@Nullable Identifier sprite) {
        this.icon = sprite;
        return this;
    }

    public @Nullable Identifier icon() {
        return icon;
    }

    /** Zeichnet im inaktiven Zustand einen Strich-Platzhalter statt des Knopfes. */
    public FlatButton placeholderWhenInactive() {
        this.placeholderWhenInactive = true;
        return this;
    }

    /** Fuehrt die Wirkung aus, ohne dass die Maus das tun muss; auch Klick und Taste laufen hierueber. */
    public void press() {
        // Runs the action without checking isActive. keyPressed checks that itself before calling
        // this.
        action.run();
    }

    @Override
    public void onClick(MouseButtonEvent event, boolean doubleClick) {
        press();
    }

    /** Enter/Leertaste fuehrt die Wirkung aus wie ein Klick, mit Klickgeraeusch - nur wenn der Knopf aktiv ist. */
    @Override
    public boolean keyPressed(KeyEvent event) {
        // Only an active button reacts to Enter or Space. It plays the click sound itself on this
        // keyboard path.
        if (isActive() && event.isSelection()) {
            playDownSound(Minecraft.getInstance().getSoundManager());
            press();
            return true;
        }
        return false;
    }

    @Override
    protected void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        WidgetState state = state();
        // The placeholder replaces every form of the button, including tab and icon.
        if (placeholderWhenInactive && !isActive()) {
            ThemeText.textCentered(graphics, font(), "—", getX() + width / 2,
                    Metrics.textY(getY(), height), -10592674);
            return;
        }
        boolean on = selected.getAsBoolean();
        // A tab ignores any icon and draws its message.
        if (style == Style.TAB) {
            ThemedWidgets.tab(graphics, font(), getX(), getY(), width, height, getMessage(), state, on);
            return;
        }
        ThemeDraw.ButtonStyle style = switch (this.style) {
            case PRIMARY -> ThemeDraw.ButtonStyle.PRIMARY;
            case DANGER -> ThemeDraw.ButtonStyle.DANGER;
            // NORMAL lands here. TAB also maps here, but it has already returned above.
            default -> ThemeDraw.ButtonStyle.NORMAL;
        };
        // The icon is read once, so the null check and the draw call use the same value.
        Identifier sprite = icon;
        if (sprite != null) {
            ThemedWidgets.iconButton(graphics, sprite, getX(), getY(),
                    width, height, style, state, on);
        } else {
            ThemedWidgets.button(graphics, font(), getX(), getY(),
                    width, height, getMessage(), style, state, on);
        }
    }
}
