// Stand-in for the game (Minecraft) client, written from the mod's calls: plain state, no rendering.
package net.minecraft.client;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;

/** Splits text into lines by width, using the font's fixed glyph width. */
public class StringSplitter {
    private final Font font;

    public StringSplitter(Font font) {
        this.font = font;
    }

    public List<FormattedText> splitLines(FormattedText text, int maxWidth, Style style) {
        return splitLines(text.getString(), maxWidth, style);
    }

    public List<FormattedText> splitLines(String text, int maxWidth, Style style) {
        List<FormattedText> out = new ArrayList<>();
        for (String line : font.wrap(text, maxWidth)) {
            out.add(FormattedText.of(line, style));
        }
        return out;
    }
}
