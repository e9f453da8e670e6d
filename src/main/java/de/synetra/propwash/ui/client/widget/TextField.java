package de.synetra.propwash.ui.client.widget;

import de.synetra.propwash.ui.client.theme.Palette;
import de.synetra.propwash.ui.client.theme.ThemeText;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;

/** The theme's text field: an edit box whose placeholder is set in the theme's faint colour. */
public class TextField extends EditBox {

    public TextField(Font font, int x, int y, int width, int height, Component narration) {
        super(font, x, y, width, height, narration);
    }

    /** Shows {@code hint} in the faint text colour while the field is empty. */
    public void hint(Component hint) {
        setHint(ThemeText.colored(hint, Palette.TEXT_FAINT));
    }
}
