/*
 * Lays out and draws the zone editor panel at the left edge of the GUI. It appears either as a
 * themed panel with buttons when the cursor is free, or as a translucent HUD overlay. layout must
 * run first: it sizes the panel, wraps the footer, gives each draft row a list position with a
 * heading wherever its group changes, and scrolls so the selected row stays in view. draw, rowAt,
 * arrowAt and button read that stored geometry, while label, value and tooltip turn a draft row
 * plus the draft zone into text.
 */
package de.synetra.propwash.zone.client;

import de.synetra.propwash.race.client.GateEditor;
import de.synetra.propwash.server.WorldRuleText;
import de.synetra.propwash.server.client.ClientWorldRules;
import de.synetra.propwash.server.rules.RuleSpec;
import de.synetra.propwash.ui.client.theme.ThemeDraw;
import de.synetra.propwash.ui.client.theme.ThemeText;
import de.synetra.propwash.zone.Zone;
import de.synetra.propwash.zone.ZoneBox;
import de.synetra.propwash.zone.ZoneDraft;
import de.synetra.propwash.zone.ZoneShape;
import de.synetra.propwash.zone.ZoneText;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

import org.jspecify.annotations.Nullable;

/**
 * Layout und Darstellung der Tafel eines Zonen-Editors: Zeilenliste mit
 * Abschnitten, Fußzeile und, im Cursor-Modus, die Knöpfe.
 */
public final class ZoneEditPanel {

    /**
     * Panel width is 36 percent of the GUI width, clamped to this range.
     */
    public static final int MIN_WIDTH   = 190;
    public static final int MAX_WIDTH   = 250;
    public static final int MARGIN      = 6;
    /**
     * Row, heading and header heights in pixels; layout, drawing and hit testing all use them, so
     * changing one moves rows and clicks together.
     */
    public static final int ROW         = 11;
    public static final int SECTION     = 12;
    public static final int HEADER      = 14;
    public static final int NAME        = 16;
    public static final int BUTTON      = 16;
    public static final int ARROW       = 9;

    public static final String KEY = "propwash.zone.edit.";

    private static final int HUD_BACK = 0xD0161616;

    private final ZoneEditor editor;
    private final boolean cursor;

    private int x0;
    private int y0;
    private int width;
    private int height;
    private int bodyTop;
    private int bodyBottom;
    /**
     * Scroll offset in pixels into the row list; it survives between layout calls so the view
     * stays put, and each layout clamps it.
     */
    private int offset;

    /**
     * Rebuilt by each layout; a slot's y is relative to the top of the unscrolled list, not the
     * screen.
     */
    private final List<Slot> slots = new ArrayList<>();
    private List<FormattedCharSequence> footer = List.of();
    private int footerTop;
    private int buttonsTop;

    ZoneEditPanel(ZoneEditor editor, boolean cursor) {
        this.editor = editor;
        this.cursor = cursor;
    }

    ZoneEditor editor() {
        return editor;
    }

    static Font font() {
        return Minecraft.getInstance().font;
    }

    /** @param section {@code null}, wenn keine neue Gruppe beginnt. */
    record Slot(ZoneDraft.Row row, int y, @Nullable Component section) {
    }

    public void layout(int guiWidth, int guiHeight) {
        Font font = font();
        // Example: a GUI 640 wide gives 230; 480 gives 172, raised to 190; 800 gives 288, capped
        // at 250.
        width = Math.max(MIN_WIDTH, Math.min(MAX_WIDTH, guiWidth * 36 / 100));
        x0 = MARGIN;
        y0 = MARGIN;
        height = guiHeight - MARGIN * 2;

        footer = new ArrayList<>();
        footer.addAll(font.split(status(), width - MARGIN * 2));
        footer.addAll(font.split(Component.translatable(
                cursor ? KEY + "hint.cursor" : KEY + "hint.hud",
                GateEditor.cursorKeyName()), width - MARGIN * 2));
        // Ten pixels per footer line plus padding, matching the line step draw uses.
        int footerHeight = footer.size() * 10 + 4;
        // Room for two 16-pixel button rows with gaps, reserved only in cursor mode.
        int buttonsHeight = cursor ? BUTTON * 2 + 6 : 0;

        // With y0 at 6 the list starts at 38, below the title and the name line.
        bodyTop = y0 + HEADER + NAME + 2;
        bodyBottom = y0 + height - footerHeight - buttonsHeight - 4;
        footerTop = bodyBottom + 4;
        buttonsTop = footerTop + footerHeight;

        slots.clear();
        int y = 0;
        ZoneDraft.Kind lastKind = null;
        for (ZoneDraft.Row row : editor.model().rows()) {
            Component section = null;
            // A heading precedes the first row and every change of group; its 12 pixels are added
            // before the row, so the slot y points at the row itself.
            if (lastKind == null || !group(row.kind()).equals(group(lastKind))) {
                section = Component.translatable(KEY + "section." + group(row.kind()));
                y += SECTION;
            }
            lastKind = row.kind();
            slots.add(new Slot(row, y, section));
            y += ROW;
        }
        int content = y;
        // At least one row high, so a very short panel still gives a positive view height.
        int body = Math.max(ROW, bodyBottom - bodyTop);

        Slot selected = slot(editor.model().selected());
        if (selected != null) {
            // The top includes the row's heading, so scrolling up reveals the heading too.
            int top = selected.y() - (selected.section() != null ? SECTION : 0);
            if (top < offset) {
                offset = top;
            } else if (selected.y() + ROW > offset + body) {
                offset = selected.y() + ROW - body;
            }
        }
        // Example: with 200 pixels of content and a 150-pixel view, offset stays within 0 to 50;
        // when everything fits, it is 0.
        offset = Math.max(0, Math.min(offset, Math.max(0, content - body)));
    }

    /** Die Gruppe einer Zeile, damit in der Liste Abschnitte entstehen. */
    private static String group(ZoneDraft.Kind kind) {
        if (kind.geometry()) {
            return "shape";
        }
        // Geometry kinds map to shape, rule rows to physics and all others to zone; the result is
        // also the suffix of the heading's translation key.
        return kind == ZoneDraft.Kind.RULE ? "physics" : "zone";
    }

    /**
     * Linear search by row equality; null when the selected row has no slot, and layout then
     * leaves the scroll unchanged.
     */
    private @Nullable Slot slot(ZoneDraft.Row row) {
        for (Slot slot : slots) {
            if (slot.row().equals(row)) {
                return slot;
            }
        }
        return null;
    }

    // --- Geometrie ---

    public ScreenRectangle nameField() {
        return new ScreenRectangle(x0 + MARGIN, y0 + HEADER + 1, width - MARGIN * 2, NAME - 3);
    }

    /** Zwei Knöpfe pro Zeile, zeilenweise von links nach rechts. */
    public ScreenRectangle button(int index) {
        // Two columns split by one margin. Example: width 230 gives half 106, and index 3 falls in
        // column 1, row 1, at x0 plus 118 and 18 pixels below buttonsTop. The reserved height
        // holds indices 0 to 3.
        int half = (width - MARGIN * 2 - MARGIN) / 2;
        int col = index % 2;
        int row = index / 2;
        return new ScreenRectangle(x0 + MARGIN + col * (half + MARGIN),
                buttonsTop + row * (BUTTON + 2), half, BUTTON);
    }

    public int right() {
        return x0 + width;
    }

    private int rowY(Slot slot) {
        // Adds the body top to a slot's list position and subtracts the scroll to get a screen y.
        return bodyTop + slot.y() - offset;
    }

    private boolean visible(int y, int height) {
        // Only rows lying wholly inside the body count, so partly scrolled-off rows are neither
        // drawn nor hit.
        return y >= bodyTop && y + height <= bodyBottom;
    }

    public ZoneDraft.@Nullable Row rowAt(double mouseX, double mouseY) {
        // Outside the panel's horizontal span nothing is hit, whatever the height.
        if (mouseX < x0 || mouseX >= x0 + width) {
            return null;
        }
        for (Slot slot : slots) {
            int y = rowY(slot);
            if (visible(y, ROW) && mouseY >= y && mouseY < y + ROW) {
                return slot.row();
            }
        }
        return null;
    }

    /** -1 linker Pfeil, +1 rechter Pfeil, sonst 0. */
    public int arrowAt(double mouseX, double mouseY) {
        ZoneDraft.Row row = rowAt(mouseX, mouseY);
        if (row == null) {
            return 0;
        }
        int right = x0 + width - MARGIN;
        int left = valueLeft();
        // The right arrow is checked first and covers the last ARROW pixels before the inner edge
        // plus the margin beyond it; the left arrow covers ARROW pixels from the value column.
        if (mouseX >= right - ARROW) {
            return 1;
        }
        if (mouseX >= left && mouseX < left + ARROW) {
            return -1;
        }
        return 0;
    }

    private int valueLeft() {
        // The value column starts at 52 percent of the width; width 230 puts it at x0 plus 119.
        return x0 + width * 52 / 100;
    }

    // --- Darstellung ---

    public Component status() {
        // Precedence: a reported problem, then a pending delete, then unchanged, then ready.
        String problem = editor.problem();
        if (problem != null) {
            return Component.translatable("propwash.zone.problem." + problem).withColor(0xFFF2665E);
        }
        if (editor.deleteArmed()) {
            return Component.translatable(KEY + "status.delete").withColor(0xFFF0A030);
        }
        if (!editor.model().changed()) {
            return Component.translatable(KEY + "status.same").withColor(0xFFB0B0B0);
        }
        return Component.translatable(KEY + "status.ready").withColor(0xFF5BC85B);
    }

    public void draw(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        Font font = font();
        Zone zone = editor.draft();
        int x1 = x0 + width;
        int y1 = y0 + height;

        if (cursor) {
            ThemeDraw.panel(g, x0, y0, x1, y1);
        } else {
            // HUD mode draws a plain translucent fill and outline instead of the themed panel.
            g.fill(x0, y0, x1, y1, HUD_BACK);
            ThemeDraw.boxOutline(g, x0, y0, x1, y1, 0xFF383838);
        }
        ThemeDraw.panelTitle(g, font, Component.translatable(editor.model().isNew()
                ? KEY + "title.new" : KEY + "title.edit"), x0, y0, x1);

        if (!cursor) {
            // OR-ing in full alpha makes the zone colour opaque. In cursor mode the name is not
            // drawn here; nameField gives that row's rectangle.
            ThemeText.fitted(g, font, Component.literal(zone.name()).withColor(ZoneRenderer.color(zone) | 0xFF000000),
                    x0 + MARGIN, y0 + HEADER + 4, width - MARGIN * 2, 0xFFE8E8E8);
        }

        ZoneDraft.Row selected = editor.model().selected();
        int nameRight = valueLeft() - 2;
        int right = x1 - MARGIN;
        for (Slot slot : slots) {
            int y = rowY(slot);
            // A heading is drawn whenever its own band fits, even if the row beneath it is
            // scrolled out.
            if (slot.section() != null && visible(y - SECTION, SECTION)) {
                ThemeDraw.sectionTitle(g, font, slot.section(), x0 + MARGIN, y - SECTION + 1, width - MARGIN * 2);
            }
            if (!visible(y, ROW)) {
                continue;
            }
            boolean isSelected = slot.row().equals(selected);
            // Hover applies only with a free cursor, and the selection fill takes precedence over
            // it.
            boolean hover = cursor && mouseX >= x0 && mouseX < x1 && mouseY >= y && mouseY < y + ROW;
            if (isSelected) {
                g.fill(x0 + 2, y, x1 - 2, y + ROW, 0xFF6B5210);
            } else if (hover) {
                g.fill(x0 + 2, y, x1 - 2, y + ROW, 0xFF434343);
            }

            int textY = y + 1;
            ThemeText.fitted(g, font, label(slot.row(), zone),
                    x0 + MARGIN, textY, nameRight - x0 - MARGIN, isSelected ? 0xFFE8E8E8 : 0xFFB0B0B0);

            // A rule row that the zone does not override shows the world value in a dimmer colour.
            boolean inherited = slot.row().kind() == ZoneDraft.Kind.RULE
                    && slot.row().spec() != null
                    && !zone.overrides(slot.row().spec());
            Component value = value(slot.row(), zone);
            int valueLeft = valueLeft();
            if (isSelected || hover) {
                ThemeText.text(g, font, "‹", valueLeft + 1, textY, 0xFFFFBB00);
                ThemeText.textRight(g, font, "›", right, textY, 0xFFFFBB00);
            }
            // The value is right-aligned before the right arrow and fitted to the space between
            // the two arrow slots.
            ThemeText.fittedRight(g, font, value, right - ARROW, textY, right - ARROW - valueLeft - ARROW,
                    inherited ? 0xFF969696 : 0xFFE8E8E8);
        }

        g.fill(x0 + 2, footerTop - 2, x1 - 2, footerTop - 1, 0xFF383838);
        int y = footerTop;
        for (FormattedCharSequence line : footer) {
            ThemeText.text(g, font, line, x0 + MARGIN, y, 0xFF969696);
            y += 10;
        }
    }

    // --- Texte ---

    Component label(ZoneDraft.Row row, Zone zone) {
        if (row.kind() == ZoneDraft.Kind.RULE && row.spec() != null) {
            return Component.translatable(row.spec().translationKey());
        }
        // Bei Zylindern gibt die Breite den Durchmesser an.
        if (row.kind() == ZoneDraft.Kind.WIDTH && zone.shape() == ZoneShape.CYLINDER) {
            return Component.translatable(KEY + "row.diameter");
        }
        // Other rows use their key as the label suffix.
        return Component.translatable(KEY + "row." + row.key());
    }

    Component value(ZoneDraft.Row row, Zone zone) {
        ZoneBox box = zone.box();
        return switch (row.kind()) {
            case SHAPE      -> ZoneText.shape(zone);
            case X          -> Component.literal(ZoneText.number(box.centerX()));
            // X and Z show the centre of the box, Y its lower bound.
            case Y          -> Component.literal(ZoneText.number(box.minY()));
            case Z          -> Component.literal(ZoneText.number(box.centerZ()));
            case WIDTH      -> Component.translatable(KEY + "blocks", ZoneText.number(box.sizeX()));
            case HEIGHT     -> Component.translatable(KEY + "blocks", ZoneText.number(box.sizeY()));
            case DEPTH      -> Component.translatable(KEY + "blocks", ZoneText.number(box.sizeZ()));
            case PRIORITY   -> Component.literal(Integer.toString(zone.priority()));
            case RACE_LEGAL -> WorldRuleText.onOff(zone.raceLegal());
            case TRANSITION -> ZoneText.transition(zone.transitionTenths());
            case RULE -> {
                RuleSpec spec = row.spec();
                if (spec == null) {
                    yield Component.empty();
                }
                // An overriding zone shows its own value, falling back to the spec default;
                // otherwise the inherit text wraps the current world value from ClientWorldRules.
                yield zone.overrides(spec)
                        ? WorldRuleText.value(spec, zone.value(spec, spec.defaultValue()))
                        : Component.translatable(KEY + "inherit",
                        WorldRuleText.value(spec, ClientWorldRules.INSTANCE.get(spec)));
            }
        };
    }

    public @Nullable Component tooltip(ZoneDraft.Row row) {
        // Rule rows wrap the spec's description in one shared template; other rows use a tooltip
        // key built from their row key.
        if (row.kind() == ZoneDraft.Kind.RULE && row.spec() != null) {
            return Component.translatable(KEY + "tooltip.rule",
                    Component.translatable(row.spec().descriptionKey()));
        }
        return Component.translatable(KEY + "tooltip." + row.key());
    }
}
