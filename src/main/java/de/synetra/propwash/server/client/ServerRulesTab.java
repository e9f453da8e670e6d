/*
 * Draws a read-only config tab showing the server's fly policy, read from the ClientServerRules
 * mirror on each frame. extract writes a header, then either a note that no rules have arrived or
 * a striped table of label and value rows. After the table come a range-status paragraph and a
 * read-only note. Rows come from ServerRulesText, with the pilot's local radio range inserted
 * after the distance-limit row. Layout runs top-down by advancing y, and the final bottom edge
 * goes to reportBottom.
 */
package de.synetra.propwash.server.client;

import de.synetra.propwash.drone.RadioLink;
import de.synetra.propwash.server.RangeStatusS2C;
import de.synetra.propwash.server.ServerRulesS2C;
import de.synetra.propwash.server.ServerRulesText;
import de.synetra.propwash.ui.client.config.ConfigTab;
import de.synetra.propwash.ui.client.theme.Metrics;
import de.synetra.propwash.ui.client.theme.ThemeDraw;
import de.synetra.propwash.ui.client.theme.ThemeText;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.util.FormattedCharSequence;

/**
 * The config screen's server tab: the live session's fly policy, read-only.
 */
public final class ServerRulesTab extends ConfigTab {
    private static final int LABEL_COLOR = 0xFFB0B0B0;
    private static final int VALUE_COLOR = 0xFFE8E8E8;
    private static final int NOTE_COLOR = 0xFF969696;
    private static final int ROW_HEIGHT = 16;
    /**
     * rowsWithRadio finds the distance-limit row by this translation key, so if that row's key
     * differs, no radio row is inserted.
     */
    private static final String MAX_DISTANCE_KEY = "propwash.server.rule.distance_limit";

    @Override
    public String id() {
        return "server";
    }

    @Override
    public Component title() {
        return Component.translatable("propwash.server.tab.title");
    }

    @Override
    public int order() {
        return 9000;
    }

    @Override
    public boolean hasDefaults() {
        return false;
    }

    @Override
    public boolean readOnly() {
        return true;
    }

    @Override
    protected void build() {
        // Read-only tab: nothing to set, nothing to persist.
    }

    @Override
    public void extract(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        Font font = host.font();
        int left = x;
        int right = x + width - 3;
        // The width floor of 40 keeps paragraph wrapping usable when the tab is very narrow.
        int textWidth = Math.max(40, right - left);
        int y = this.y;

        ThemeDraw.sectionTitle(graphics, font, Component.translatable("propwash.server.tab.header"),
                left, y, right - left);
        y += 14;

        ServerRulesS2C rules = ClientServerRules.INSTANCE.rules();
        // rules stays null until the first ServerRulesS2C arrives, and again after a disconnect
        // clears the mirror.
        if (rules == null) {
            reportBottom(paragraph(graphics, font, Component.translatable("propwash.server.tab.unknown"),
                    left, y, textWidth, LABEL_COLOR));
            return;
        }
        boolean shade = false;
        for (ServerRulesText.Row row : rowsWithRadio(rules)) {
            int pairWidth = right - left - 8;
            // Row height is the pair's measured height plus 6 px of padding, so a wrapping label
            // or value makes a taller row. The stripe and the next y both use this height.
            int rowHeight = 6 + ThemeText.pairHeight(font, row.label(), row.value(), pairWidth, ROW_HEIGHT / 2);
            // The first row is unshaded and every second row after it gets a faint translucent
            // white fill.
            if (shade) {
                graphics.fill(left, y, right, y + rowHeight, 0x0DFFFFFF);
            }
            shade = !shade;
            ThemeText.pair(graphics, font, row.label(), row.value(),
                    left + 4, Metrics.textY(y, ROW_HEIGHT), pairWidth, ROW_HEIGHT / 2,
                    LABEL_COLOR, VALUE_COLOR);
            y += rowHeight;
        }

        y += 6;
        y = paragraph(graphics, font, statusText(ClientServerRules.INSTANCE.rangeStatus()),
                left, y, textWidth, VALUE_COLOR);
        y += 4;
        reportBottom(paragraph(graphics, font, Component.translatable("propwash.server.tab.readonly"),
                left, y, textWidth, NOTE_COLOR));
    }

    /** The server's rows, with the local radio range added after the distance limit. */
    private static List<ServerRulesText.Row> rowsWithRadio(ServerRulesS2C rules) {
        List<ServerRulesText.Row> rows = new ArrayList<>();
        for (ServerRulesText.Row row : ServerRulesText.rows(rules)) {
            rows.add(row);
            // Only a label with translatable contents and exactly this key matches, so labels of
            // any other content type never get the radio row.
            if (row.label().getContents() instanceof TranslatableContents label
                    && MAX_DISTANCE_KEY.equals(label.getKey())) {
                rows.add(new ServerRulesText.Row(
                        Component.translatable("propwash.server.rule.radio_range"), radioRange()));
            }
        }
        return rows;
    }

    /** The pilot's own {@link RadioLink} range. */
    private static Component radioRange() {
        // With local free range off, the pilot's own display range is shown. With it on, the
        // server limit is shown in blocks if finite, and the free text if it is infinite.
        if (!RadioLink.LOCAL_FREE_RANGE.getAsBoolean()) {
            return Component.translatable("propwash.server.value.radio_about",
                    RadioLink.displayRange());
        }
        double limit = RadioLink.SERVER_LIMIT.getAsDouble();
        return Double.isFinite(limit)
                ? Component.translatable("propwash.server.value.radio_server",
                        ServerRulesText.blocks(limit))
                : Component.translatable("propwash.server.value.radio_free");
    }

    /** Word-balanced paragraph from {@code y}; returns the bottom edge. */
    private int paragraph(GuiGraphicsExtractor graphics, Font font, Component text,
            int x, int y, int maxWidth, int color) {
        for (FormattedCharSequence line : ThemeText.balanced(font, text, maxWidth)) {
            ThemeText.text(graphics, font, line, x, y, color);
            // Each line advances by the font height plus 1 px, so the returned y sits just below
            // the last line and the next paragraph can start there.
            y += font.lineHeight + 1;
        }
        return y;
    }

    private static Component statusText(RangeStatusS2C status) {
        // Not piloting gives idle. While piloting, anchored is checked first and shows the stream
        // radius, otherwise the live maximum distance is shown in blocks.
        if (!status.piloting()) {
            return Component.translatable("propwash.server.tab.status.idle");
        }
        if (status.anchored()) {
            return Component.translatable("propwash.server.tab.status.anchored", status.streamRadius());
        }
        return Component.translatable("propwash.server.tab.status.limited",
                ServerRulesText.blocks(status.maxDistance()));
    }
}
