package de.synetra.propwash.race.client;

import de.synetra.propwash.input.client.KeyDefaults;
import de.synetra.propwash.race.CourseElement;
import de.synetra.propwash.race.FreeformFill;
import de.synetra.propwash.race.GateEntity;
import de.synetra.propwash.race.GateMounting;
import de.synetra.propwash.race.GateSignal;
import de.synetra.propwash.race.GateSignalTarget;
import de.synetra.propwash.ui.client.theme.Palette;
import de.synetra.propwash.ui.client.theme.ThemeDraw;
import de.synetra.propwash.ui.client.theme.ThemeText;
import de.synetra.propwash.ui.client.widget.ChoiceButton;
import de.synetra.propwash.ui.client.widget.FlatButton;
import de.synetra.propwash.ui.client.widget.ValueSlider;

import java.util.ArrayList;
import java.util.List;
import java.util.function.DoubleFunction;
import java.util.function.DoubleSupplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

import org.jspecify.annotations.Nullable;

/**
 * The gate editor's side panel at the right edge of the screen: a branded
 * title, the mouse tip strip, the placement info, the value rows grouped
 * in sections, the status lines and either the buttons or the key hints.
 */
final class GateEditPanel {
    static final int MIN_WIDTH = 212;
    private static final int MAX_WIDTH = 234;
    private static final int MARGIN = 6;
    private static final int HEADER = 20;
    private static final int ROW = 16;
    private static final int STEP_BUTTON = 14;
    private static final int LABEL_WIDTH = 64;
    private static final int BUTTON = 16;
    private static final int BUTTON_GAP = 2;
    /** The width of the selected row's marker strip. */
    private static final int MARKER = 2;
    private static final int OFF_SCREEN = -10_000;
    /** The sample count used to measure the freeform status's widest line. */
    private static final int SAMPLE_COUNT = 99;
    /** The page turn button's height. */
    private static final int PAGE_BUTTON_HEIGHT = 12;
    private static final int PAGE_GAP = 4;
    /** The least gap kept between the panel and the screen's top edge. */
    private static final int SCREEN_MARGIN = 2;

    /** The tip strip's inset, one colour stripe width and vertical padding. */
    private static final int TIP_INSET = 3;
    private static final int TIP_STRIPE = 2;
    private static final int TIP_PAD = 1;
    /** The gap under the tip strip and the compact strip's upward lift. */
    private static final int TIP_GAP = 3;
    private static final int TIP_LIFT = 2;

    private record Slot(GateEditModel.Row row, int y, AbstractWidget main, @Nullable AbstractWidget minus,
            @Nullable AbstractWidget plus) {
    }

    /** A section label laid just above a slot's row. */
    private record Title(Component text, int y, boolean first) {}

    private record Line(FormattedCharSequence text, int color) {}

    private final GateEditor editor;
    private final boolean interactive;
    private final int width;
    private final List<AbstractWidget> widgets = new ArrayList<>();
    private final List<Slot> slots = new ArrayList<>();
    private final List<Title> titles = new ArrayList<>();
    private List<FormattedCharSequence> info = List.of();
    private @Nullable FlatButton apply;
    private @Nullable FlatButton unlink;
    private @Nullable Boolean unlinkTool;
    private int left;
    private int top;
    private int bottom;
    private int statusY;
    private int footerY;
    private int laidWidth = -1;
    /** The status line count this layout was laid for. */
    private int laidStatus = -1;
    private int laidSignal = -1;
    /** True when this layout had to pack lines to fit the window. */
    private boolean compact;
    /** The window height this layout was laid for. */
    private int laidHeight = -1;
    /** The page these widgets were built for — a turn needs a fresh set. */
    private int laidPage = -1;
    /** The page label's width, or 0 when there is only one page. */
    private int pageWidth;
    /** Where the signal target line is drawn and how many lines it takes. */
    private int signalInfoY;
    private int signalInfoLines;
    private int separatorY;
    /** The top of the mouse tip strip. */
    private int tipY;
    /** The tip strip's laid pixel height. */
    private int tipHeight;
    private int infoY;

    GateEditPanel(GateEditor editor, boolean interactive) {
        this.editor = editor;
        this.interactive = interactive;
        // The width is fixed once from the gate's kind. Relayouts on resize move the panel but
        // never resize it.
        this.width = panelWidth(font(), title(editor.gate().kind()));
    }

    /** The panel's width: room for the branded title and for the longer
     * mouse tip on one line, clamped to the panel's width range. */
    static int panelWidth(Font font, Component title) {
        // The tip width needs room for the wider of the two mouse states plus both margins, the
        // stripe and both insets. The strip then fits either state without the panel changing
        // width.
        int tip = Math.max(font.width(mouseTip(false)), font.width(mouseTip(true))) + 2 * MARGIN + TIP_STRIPE
                + 2 * TIP_INSET;
        // The result is clamped to MIN_WIDTH..MAX_WIDTH, so a long title or tip wraps or is fitted
        // rather than widening the panel further.
        return Math.clamp(Math.max(ThemeDraw.brandedTitleX(font, 0) + font.width(title) + MARGIN, tip), MIN_WIDTH,
                MAX_WIDTH);
    }

    /** The mouse tip for the given mouse state, naming the cursor key. */
    static Component mouseTip(boolean mouseFree) {
        return Component.translatable(
                mouseFree ? "propwash.race.edit.mouse.release" : "propwash.race.edit.mouse.hold",
                GateEditor.cursorKeyName());
    }

    /** The wrapped tip's width — the panel's text column minus the stripe
     * and the insets on both sides. */
    private int tipWidth() {
        return inner() - TIP_STRIPE - TIP_INSET - TIP_INSET;
    }

    /** The line count of the longer tip state, so the strip fits either. */
    private int tipLines() {
        Font font = font();
        return Math.max(font.split(mouseTip(false), tipWidth()).size(),
                font.split(mouseTip(true), tipWidth()).size());
    }

    /** The tip strip's vertical band. */
    int tipTop() {
        return tipY;
    }

    int tipBottom() {
        return tipY + tipHeight;
    }

    /** True when the layout had to be packed to fit the window. */
    boolean compact() {
        return compact;
    }

    GateEditor editor() {
        return editor;
    }

    List<AbstractWidget> widgets() {
        return widgets;
    }

    int left() {
        return left;
    }

    int top() {
        return top;
    }

    int bottom() {
        return bottom;
    }

    private static Font font() {
        return Minecraft.getInstance().font;
    }

    int width() {
        return width;
    }

    private int inner() {
        return width - 2 * MARGIN;
    }

    /** True when the layout no longer matches the window size, the page
     * or the wrapped line counts of the info, status or signal text. */
    boolean stale(int width, int height) {
        // Compact and spacious layouts are checked on different terms. A compact layout always
        // holds one info line, so comparing wrapped info counts would mark it stale on every
        // frame. A spacious layout reserves the worst-case status height, so only a compact one
        // must relayout when the current status changes its line count.
        return width != laidWidth
                || height != laidHeight
                || editor.model().page() != laidPage
                || !compact && font().split(describe(), inner()).size() != info.size()
                || compact && statusLines().size() != laidStatus
                || signalLines() != laidSignal;
    }

    /** The signal target line's wrapped line count, or 0 when the model
     * has no signal row. */
    private int signalLines() {
        // This checks the model's full row list, not the current page's, so the count is the same
        // on every page and pageBody can use it for each one.
        return editor.model().rows().contains(GateEditModel.Row.SIGNAL)
                ? font().split(signalInfo(), inner()).size()
                : 0;
    }

    /** One page's body height: its sections and rows, plus the signal
     * target line on a page with the signal row. */
    private static int pageBody(List<GateEditModel.Row> rows, int signalLines) {
        int body = bodyHeight(rows);
        // The extra 2 pixels match signalInfoY being laid 2 below the last row. Pages without the
        // signal row add nothing.
        return rows.contains(GateEditModel.Row.SIGNAL) && signalLines > 0
                ? body + 2 + signalLines * 10
                : body;
    }

    /** The button that turns the page: it names the OTHER page. */
    private Component pageLabel(int page) {
        return Component.translatable(
                page == 0 ? "propwash.race.edit.page.signal" : "propwash.race.edit.page.pose");
    }

    static Component title(CourseElement kind) {
        if (kind.freeform()) {
            return Component.translatable("propwash.race.freeform.edit.title");
        }
        return kind.gate()
                ? Component.translatable("propwash.race.edit.title")
                : Component.translatable("propwash.race.element.edit.title", GateMounting.elementName(kind));
    }

    private Component describe() {
        GateEntity gate = editor.gate();
        Component pose = GateMounting.describe(gate.geometry());
        if (gate.inCourse()) {
            pose = Component.translatable(
                    gate.kind().gate()
                            ? "propwash.race.edit.info_course"
                            : "propwash.race.element.edit.info_course",
                    pose,
                    gate.gateIndex() + 1,
                    gate.courseId());
        }
        return Component.translatable("propwash.race.edit.placed", pose);
    }

    /** The section label for one band of the panel. */
    private Component sectionTitle(GateEditModel.Section section) {
        GateEntity gate = editor.gate();
        CourseElement kind = gate.kind();
        if (section == GateEditModel.Section.SIGNAL) {
            return Component.translatable("propwash.race.edit.redstone");
        }
        // A freeform mesh has one shared title for its pose rows.
        if (kind.freeform()) {
            return Component.translatable("propwash.race.freeform.edit.section");
        }
        if (section == GateEditModel.Section.ROTATION) {
            return Component.translatable(
                    kind.gate()
                            ? "propwash.race.edit.rotation"
                            : kind == CourseElement.GATE_POLE
                                    ? "propwash.race.pole.edit.rotation"
                                    : "propwash.race.element.edit.rotation");
        }
        return Component.translatable(
                kind.gate() ? "propwash.race.edit.size" : "propwash.race.element.edit.size." + kind.key(),
                blocksText(gate.standardOpeningWidth()),
                blocksText(gate.standardOpeningHeight()));
    }

    /** The translation key leaf for a row's label and tooltip. */
    private String rowKey(GateEditModel.Row row) {
        CourseElement kind = editor.gate().kind();
        return switch (row) {
            case HEADING -> kind.gate() ? "heading" : "element.heading";
            case PITCH -> "pitch";
            case ROLL -> "roll";
            case VARIANT -> "variant." + kind.key();
            case WIDTH -> kind.gate() ? "width" : "element." + kind.key() + ".width";
            case HEIGHT -> kind.gate() ? "height" : "element." + kind.key() + ".height";
            case SIGNAL -> "signal";
            case PULSE -> "pulse";
            case RACE_ONLY -> "race_only";
        };
    }

    /** The pulse row's value: the duration in ticks plus its seconds. */
    static String pulseText(double ticks) {
        // The value is rounded and clamped before display, so the text shows the pulse length that
        // will be kept.
        int value = GateSignal.clampPulse((int) Math.round(ticks));
        return Component.translatable(
                        "propwash.race.edit.pulse.value", value, GateSignal.secondsText(value))
                .getString();
    }

    /** The shared on/off word — one place, not once per toggle. */
    private static Component toggleName(boolean on) {
        return Component.translatable(on ? "propwash.race.edit.toggle.on" : "propwash.race.edit.toggle.off");
    }

    /** A row's tooltip; the variant row's depends on the element kind. */
    private Component rowTooltip(GateEditModel.Row row) {
        CourseElement kind = editor.gate().kind();
        if (row == GateEditModel.Row.VARIANT) {
            return Component.translatable(
                    kind.freeform()
                            ? "propwash.race.freeform.edit.flip.tooltip"
                            : "propwash.race.element.edit.variant." + kind.key() + ".tooltip");
        }
        return Component.translatable("propwash.race.edit." + rowKey(row) + ".tooltip");
    }

    /** A variant's display name for the element being edited. */
    private Component variantName(int variant) {
        GateEntity gate = editor.gate();
        CourseElement kind = gate.kind();
        if (kind.freeform()) {
            return GateMounting.variantName(gate.geometry().withVariant(variant));
        }
        if (kind == CourseElement.CUBE) {
            return Component.translatable("propwash.race.edit.variant.cube." + kind.variantKey(variant));
        }
        return GateMounting.variantName(kind, variant);
    }

    /** An angle's text with a degree sign. */
    static String degreesText(double value) {
        return GateMounting.degrees((float) value) + "\u00b0";
    }

    /** A measurement's value text. */
    static String blocksText(double value) {
        return GateMounting.degrees((float) value);
    }

    private List<Line> statusLines() {
        Font font = font();
        List<Line> lines = new ArrayList<>();
        GateEditor.Status status = editor.status();
        // This is an unchanged pose with a changed signal. It is shown in the success colour, and
        // sync() enables apply for it.
        boolean signalOnly = status == GateEditor.Status.SAME && editor.model().signalChanged();
        int color =
                switch (status) {
                    case SAME -> signalOnly ? 0xFF5BC85B : 0xFF969696;
                    case FREE -> 0xFF5BC85B;
                    default -> 0xFFF2665E;
                };
        Component state =
                signalOnly
                        ? Component.translatable("propwash.race.edit.status.signal")
                        : status == GateEditor.Status.SAME && laidPage == 1
                                ? Component.translatable("propwash.race.edit.status.signal_same")
                                : GateEditor.statusText(status);
        for (FormattedCharSequence line : font.split(state, inner())) {
            lines.add(new Line(line, color));
        }

        FreeformFill.Integrity integrity = editor.integrity();
        if (editor.freeform() && integrity != null) {
            Component text = integrity.intact()
                    ? Component.translatable("propwash.race.freeform.edit.intact")
                    : Component.translatable(
                            "propwash.race.freeform.edit.changed", integrity.openEdges(), integrity.blockedCells());
            int tint = integrity.intact() ? 0xFFB0B0B0 : 0xFFF0A030;
            for (FormattedCharSequence line : font.split(text, inner())) {
                lines.add(new Line(line, tint));
            }
        }
        return lines;
    }

    /** The status block's worst-case line count, so the layout keeps room
     * for whichever status is shown. */
    private int statusReserve() {
        Font font = font();
        int lines = 0;
        for (GateEditor.Status status : GateEditor.Status.values()) {
            lines = Math.max(lines, font.split(GateEditor.statusText(status), inner()).size());
        }
        if (editor.model().rows().contains(GateEditModel.Row.SIGNAL)) {
            lines = Math.max(lines, font.split(Component.translatable("propwash.race.edit.status.signal"), inner())
                    .size());
            lines = Math.max(lines, font.split(Component.translatable("propwash.race.edit.status.signal_same"), inner())
                    .size());
        }
        if (editor.freeform()) {
            // Freeform integrity lines are added under the status, so their count adds to the
            // worst case rather than competing with it.
            lines +=
                    Math.max(
                            font.split(Component.translatable("propwash.race.freeform.edit.intact"), inner())
                                    .size(),
                            font.split(
                                            Component.translatable(
                                                    "propwash.race.freeform.edit.changed",
                                                    SAMPLE_COUNT,
                                                    SAMPLE_COUNT),
                                            inner())
                                    .size());
        }
        return lines;
    }

    /** The key hints drawn as footer text when the panel has no buttons. */
    private List<Component> hints() {
        List<Component> hints = new ArrayList<>();
        if (editor.freeform()) {
            hints.add(Component.translatable("propwash.race.edit.hint.flip", Component.keybind(KeyDefaults.GATE_ROTATE
                    .mappingName())));
        } else {
            hints.add(Component.translatable("propwash.race.edit.hint.value"));
            hints.add(Component.translatable("propwash.race.edit.hint.row", Component.keybind("key.sneak")));
        }
        hints.add(Component.translatable("propwash.race.edit.hint.apply", Component.keybind("key.use")));
        hints.add(Component.translatable("propwash.race.edit.hint.cancel"));
        return hints;
    }

    /** Wrapped line count of those hints at the panel's text width. */
    private int hudFooterLines() {
        Font font = font();
        int lines = 0;
        for (Component hint : hints()) {
            lines += font.split(hint, inner()).size();
        }
        return lines;
    }

    /** The button footer's height: two button rows. */
    private int cursorFooterHeight() {
        return 2 * (BUTTON + BUTTON_GAP);
    }

    /** Lays out every row and the button stack for the window size.
     *
     * <p>When the spacious layout is taller than the window, a compact one
     * puts the info and the tip on single lines, reserves only the current
     * status and shrinks the gaps by up to three pixels each. */
    void layout(int width, int height) {
        widgets.clear();
        slots.clear();
        titles.clear();
        apply = null;
        unlink = null;
        unlinkTool = null;
        laidWidth = width;
        laidHeight = height;
        GateEditModel model = editor.model();
        int page = model.page();
        int pages = model.pages();
        laidPage = page;
        Font font = font();
        int inner = inner();
        info = font.split(describe(), inner);
        List<GateEditModel.Row> rows = model.rows(page);
        int signal = signalLines();
        int body = 0;
        // Every page is measured and the tallest kept, so the spacious panel keeps one height
        // whichever page is shown. Compact mode later narrows this to the current page only.
        for (int p = 0; p < pages; p++) {
            body = Math.max(body, pageBody(model.rows(p), signal));
        }
        // The footer reserves the taller of the hint text and the two button rows, so the spacious
        // height does not depend on which footer is drawn.
        int footer = Math.max(hudFooterLines() * 10, cursorFooterHeight());
        int status = statusReserve();
        int gap = 4;
        int footerGap = 6;
        int room = height - 2 * SCREEN_MARGIN;
        // The strip is sized for the longer tip state, so switching mouse state never changes the
        // layout.
        tipHeight = tipLines() * 10 + 2 * TIP_PAD;
        int tip = tipHeight + TIP_GAP;
        int tipLift = 0;
        // The trailing 6 is the space kept below the footer, matching the MARGIN subtracted when
        // footerY is set.
        int total = HEADER + MARGIN + tip + info.size() * 10 + gap + body + status * 10
                + footerGap
                + footer
                + 6;
        // Compact mode is decided once per layout from the spacious total. A later status change
        // can flip it back only through stale(), which then relays everything.
        compact = total > room;
        if (compact) {
            // Unwrapped on purpose: background() draws it fitted to one line, and stale() skips
            // the info count while compact.
            info = List.of(describe().getVisualOrderText());
            // Only the status shown now is reserved, so a status with more lines makes stale()
            // true and forces a relayout.
            status = statusLines().size();
            body = pageBody(rows, signal);
            // Compact hints are drawn one fitted line each in foreground(), hence one 10-pixel
            // line per hint.
            footer = interactive ? cursorFooterHeight() : hints().size() * 10;
            tipHeight = 10;
            tip = tipHeight;
            tipLift = TIP_LIFT;
            // The 10 stands for the single info line set just above.
            total = HEADER + MARGIN + tip + 10 + gap + body + status * 10 + footerGap + footer
                    + 6;
            // The two gaps give back up to three pixels each, footer first.
            int free = Math.clamp(total - room, 0, 3);
            footerGap -= free;
            total -= free;
            free = Math.clamp(total - room, 0, 3);
            gap -= free;
            total -= free;
        }
        // Vertically centered, but never above the screen's top margin.
        laidStatus = status;
        left = width - this.width - MARGIN;
        // When total exceeds the room, top stays at SCREEN_MARGIN and the panel runs past the
        // bottom edge, not above the top.
        top = Math.max(SCREEN_MARGIN, (height - total) / 2);
        bottom = top + total;
        int x = left + MARGIN;
        // In compact mode the strip is lifted 2 pixels into the header gap, which offsets the lost
        // tip gap.
        tipY = top + HEADER + MARGIN - tipLift;
        infoY = top + HEADER + MARGIN + tip;
        int y = infoY + info.size() * 10 + gap;
        GateEditModel.Section last = null;
        int bodyTop = y;
        pageWidth = 0;
        if (pages > 1) {
            // Only the interactive panel gets a turn button; the other one
            // draws the label next to the first section title.
            Component label = pageLabel(page);
            // The label is padded by 8 pixels. The first section title is shortened by this width
            // plus PAGE_GAP so the two never overlap.
            pageWidth = font.width(label) + 8;
            if (interactive) {
                // The target wraps to page 0 from the last page. It is computed before the lambda
                // so the button keeps the page it was built for.
                int target = (page + 1) % pages;
                FlatButton turn = new FlatButton(
                        x + inner - pageWidth, y - 2, pageWidth, PAGE_BUTTON_HEIGHT, label, FlatButton.Style.NORMAL,
                        () -> editor.showPage(target));
                turn.setTooltip(Tooltip.create(Component.translatable("propwash.race.edit.page.tooltip")));
                widgets.add(turn);
            }
        }
        for (GateEditModel.Row row : rows) {
            GateEditModel.Section section = GateEditModel.section(row);
            if (section != last) {
                if (last != null) {
                    y += 4;
                }
                titles.add(new Title(sectionTitle(section), y, last == null));
                y += 14;
                last = section;
            }
            row(row, x, y, inner);
            y += ROW;
        }
        signalInfoY = y + 2;
        laidSignal = signal;
        signalInfoLines = rows.contains(GateEditModel.Row.SIGNAL) ? signal : 0;
        // The status sits under the page's body; the footer stays anchored
        // to the bottom either way.
        statusY = Math.max(y, bodyTop + body - 4) + 4;
        // The footer is anchored to the panel's bottom, not to the status block above it.
        footerY = bottom - MARGIN - footer;
        // The separator sits midway in the gap above the footer, so it follows footerGap when
        // compact mode shrinks it.
        separatorY = footerY - (footerGap + 2) / 2;
        if (interactive) {
            buttons(x, footerY, inner);
        }
    }

    private static int bodyHeight(List<GateEditModel.Row> rows) {
        int sections = 0;
        GateEditModel.Section last = null;
        for (GateEditModel.Row row : rows) {
            if (GateEditModel.section(row) != last) {
                sections++;
                last = GateEditModel.section(row);
            }
        }
        return sections * 18 + rows.size() * ROW;
    }

    private void row(GateEditModel.Row row, int x, int y, int inner) {
        GateEditModel model = editor.model();
        Component label = Component.translatable("propwash.race.edit." + rowKey(row));
        if (row.toggle()) {
            // A full-width on/off switch.
            boolean fallback = row == GateEditModel.Row.SIGNAL
                    ? GateSignal.DEFAULT.enabled()
                    : GateSignal.DEFAULT.raceOnly();
            ChoiceButton<Boolean> choice = new ChoiceButton<>(
                    x,
                    y,
                    inner,
                    STEP_BUTTON,
                    label,
                    LABEL_WIDTH,
                    List.of(true, false),
                    () -> model.value(row) >= 0.5,
                    on -> editor.set(row, on ? 1.0 : 0.0),
                    GateEditPanel::toggleName,
                    () -> fallback);
            add(choice, row);
            slots.add(new Slot(row, y, choice, null, null));
            return;
        }
        if (row == GateEditModel.Row.VARIANT) {
            CourseElement kind = model.kind();
            List<Integer> values = new ArrayList<>();
            // A freeform mesh only flips between its start variant and the
            // opposite one.
            if (kind.freeform()) {
                values.add(model.startVariant());
                values.add(kind.opposite(model.startVariant()));
            } else {
                for (int v = 0; v < kind.variants(); v++) {
                    values.add(v);
                }
            }
            ChoiceButton<Integer> choice = new ChoiceButton<>(
                    x,
                    y,
                    inner,
                    STEP_BUTTON,
                    label,
                    LABEL_WIDTH,
                    values,
                    model::variant,
                    value -> {
                        // Changing the variant also selects its row.
                        model.select(row);
                        editor.setVariant(value);
                    },
                    this::variantName,
                    model::startVariant);
            add(choice, row);
            slots.add(new Slot(row, y, choice, null, null));
            return;
        }
        GateEntity gate = editor.gate();
        double min, max, step;
        DoubleSupplier fallback;
        switch (row) {
            case HEADING -> {
                min = 0;
                max = 359;
                step = 1;
                // The heading is read once here, so the slider's fallback is the heading at layout
                // time, not a live value.
                float start = gate.geometry().heading();
                fallback = () -> start;
            }
            case PITCH -> {
                min = -90;
                max = 90;
                step = 1;
                fallback = () -> 0;
            }
            case ROLL -> {
                min = -180;
                max = 180;
                step = 1;
                fallback = () -> 0;
            }
            case PULSE -> {
                min = 2;
                max = 100;
                step = 1;
                fallback = () -> 10;
            }
            case WIDTH -> {
                min = 1;
                max = 16;
                step = 0.5;
                fallback = gate::standardOpeningWidth;
            }
            // Any row not matched above gets the 1..16 block range and the standard opening height
            // as its fallback.
            default -> {
                min = 1;
                max = 16;
                step = 0.5;
                fallback = gate::standardOpeningHeight;
            }
        }
        /* Rotation buttons step by the mount keys' step, sizes by half a
         * block. */
        float buttonStep;
        DoubleFunction<String> format;
        if (row.angle()) {
            // A row counts as a rotation row by row.angle(), not by the cases above, so its button
            // step follows GateMountKeys.step().
            buttonStep = GateMountKeys.step();
            format = GateEditPanel::degreesText;
        } else if (row == GateEditModel.Row.PULSE) {
            // A pulse click steps two ticks.
            buttonStep = 2f;
            format = GateEditPanel::pulseText;
        } else {
            buttonStep = 0.5f;
            format = GateEditPanel::blocksText;
        }

        // Two step buttons and their gaps come off the width. The plus button then ends exactly at
        // x + inner.
        int sliderWidth = inner - (STEP_BUTTON + BUTTON_GAP) * 2;
        FlatButton minus = new FlatButton(
                x,
                y,
                STEP_BUTTON,
                STEP_BUTTON,
                Component.literal("\u2212"),
                FlatButton.Style.NORMAL,
                () -> editor.set(row, model.value(row) - buttonStep));
        ValueSlider slider = new ValueSlider(
                x + STEP_BUTTON + BUTTON_GAP,
                y,
                sliderWidth,
                STEP_BUTTON,
                label,
                LABEL_WIDTH,
                min,
                max,
                step,
                () -> model.value(row),
                value -> editor.set(row, value),
                fallback,
                format);
        FlatButton plus = new FlatButton(
                x + STEP_BUTTON + BUTTON_GAP + sliderWidth + BUTTON_GAP,
                y,
                STEP_BUTTON,
                STEP_BUTTON,
                Component.literal("+"),
                FlatButton.Style.NORMAL,
                () -> editor.set(row, model.value(row) + buttonStep));
        if (interactive) {
            // The hint shows the button step in the row's own format, such as degrees for angles
            // or ticks for pulse.
            Component stepHint = Component.translatable("propwash.race.edit.step", format.apply(buttonStep));
            minus.setTooltip(Tooltip.create(stepHint));
            plus.setTooltip(Tooltip.create(stepHint));
        }
        widgets.add(minus);
        add(slider, row);
        widgets.add(plus);
        slots.add(new Slot(row, y, slider, minus, plus));
    }

    /** The main widget a row drives. */
    @Nullable AbstractWidget control(GateEditModel.Row row) {
        for (Slot slot : slots) {
            if (slot.row() == row) {
                return slot.main();
            }
        }
        return null;
    }

    /** The plus button of a row, if it has one. */
    @Nullable AbstractWidget plus(GateEditModel.Row row) {
        for (Slot slot : slots) {
            if (slot.row() == row) {
                return slot.plus();
            }
        }
        return null;
    }

    /** The apply button, if laid out. */
    @Nullable FlatButton applyButton() {
        return apply;
    }

    private void add(AbstractWidget widget, GateEditModel.Row row) {
        if (interactive) {
            widget.setTooltip(ThemeText.tip(rowTooltip(row)));
        }
        widgets.add(widget);
    }

    private void buttons(int x, int y, int inner) {
        // Example: a 212 panel gives inner 200, so half is (200 - 4) / 2 = 98. The right column
        // starts 4 pixels over and takes the remaining 98.
        int half = (inner - BUTTON_GAP * 2) / 2;
        FlatButton first;
        if (editor.freeform()) {
            first = new FlatButton(
                    x,
                    y,
                    half,
                    BUTTON,
                    Component.translatable("propwash.race.freeform.edit.rescan"),
                    FlatButton.Style.NORMAL,
                    editor::rescan);
            first.setTooltip(Tooltip.create(Component.translatable("propwash.race.freeform.edit.rescan.tooltip")));
        } else {
            // On the signal page, reset only restores the signal settings.
            boolean signalPage = laidPage == 1;
            first = new FlatButton(
                    x,
                    y,
                    half,
                    BUTTON,
                    Component.translatable("propwash.race.edit.reset"),
                    FlatButton.Style.NORMAL,
                    signalPage ? editor::resetSignal : editor::reset);
            first.setTooltip(Tooltip.create(Component.translatable(signalPage
                    ? "propwash.race.edit.reset.signal.tooltip"
                    : "propwash.race.edit.reset.tooltip")));
        }
        widgets.add(first);
        apply = new FlatButton(
                x + half + BUTTON_GAP * 2,
                y,
                inner - half - BUTTON_GAP * 2,
                BUTTON,
                Component.translatable("propwash.race.edit.apply"),
                FlatButton.Style.PRIMARY,
                editor::apply);
        widgets.add(apply);

        int second = y + BUTTON + BUTTON_GAP;
        // Only an element in a course can be unlinked.
        if (editor.gate().inCourse()) {
            unlink = new FlatButton(
                    x,
                    second,
                    half,
                    BUTTON,
                    Component.translatable("propwash.race.edit.unlink"),
                    FlatButton.Style.DANGER,
                    editor::unlink);
            widgets.add(unlink);
        }
        widgets.add(new FlatButton(
                x + half + BUTTON_GAP * 2,
                second,
                inner - half - BUTTON_GAP * 2,
                BUTTON,
                Component.translatable("gui.cancel"),
                FlatButton.Style.NORMAL,
                editor::cancel));
        // This runs once the buttons exist, so apply and unlink show the right state on the first
        // frame, before any later sync.
        sync();
    }

    /** Updates the apply and unlink buttons from the editor's current
     * state; the unlink tooltip is only rebuilt when the held tool changes. */
    void sync() {
        if (apply != null) {
            GateEditor.Status status = editor.status();
            // Apply is enabled only for a free placement or a signal-only change on an unchanged
            // pose.
            apply.active = status == GateEditor.Status.FREE
                    || status == GateEditor.Status.SAME && editor.model().signalChanged();
        }
        if (unlink != null) {
            boolean tool = editor.holdingCourseTool();
            // A null unlinkTool forces the first update after each layout, which resets it. After
            // that the tooltip is rebuilt only when the held tool changes.
            if (unlinkTool == null || unlinkTool != tool) {
                unlinkTool = tool;
                unlink.active = tool;
                unlink.setTooltip(Tooltip.create(Component.translatable(
                        tool ? "propwash.race.edit.unlink.tooltip" : "propwash.race.edit.unlink.need_tool")));
            }
        }
    }

    /** The row under a point, if the point sits on one of the panel's rows. */
    GateEditModel.@Nullable Row rowAt(double mouseX, double mouseY) {
        if (mouseX < left || mouseX >= left + width) {
            return null;
        }
        for (Slot slot : slots) {
            // Each hit band starts one pixel above its row and is exactly ROW tall, so consecutive
            // rows tile without overlap or holes.
            if (mouseY >= slot.y() - 1 && mouseY < slot.y() + ROW - 1) {
                return slot.row();
            }
        }
        return null;
    }

    /** True when the point lies inside the panel's own box. */
    boolean contains(double mouseX, double mouseY) {
        return mouseX >= left && mouseX < left + width && mouseY >= top && mouseY < bottom;
    }

    /** The box with its branded title bar, the mouse tip strip, the info,
     * the section titles, the selected row's marker and the separator. */
    void background(GuiGraphicsExtractor g) {
        Font font = font();
        int right = left + width;
        ThemeDraw.window(g, left, top, right, bottom);
        ThemeDraw.brandedHeader(g, font, left, top, right, HEADER, title(editor.gate().kind()), right - MARGIN);
        int x = left + MARGIN;
        mouseTip(g, font, x, right - MARGIN);
        // A compact layout fits the placement info on one line.
        int y = infoY;
        if (compact) {
            ThemeText.fitted(g, font, describe(), x, y, inner(), 0xFFB0B0B0);
        } else {
            for (FormattedCharSequence line : info) {
                ThemeText.text(g, font, line, x, y, 0xFFB0B0B0);
                y += 10;
            }
        }
        for (Title title : titles) {
            // The first title leaves room for the page button, or shows the
            // page label where there is no button.
            boolean marker = title.first() && pageWidth > 0;
            ThemeDraw.sectionTitle(
                    g, font, title.text(), x, title.y(), marker ? inner() - pageWidth - PAGE_GAP : inner());
            // The read-only panel has no turn button, so it draws the label in the space the
            // button would take.
            if (marker && !interactive) {
                Component label = pageLabel(laidPage);
                ThemeText.text(g, font, label, x + inner() - font.width(label), title.y(), 0xFF969696);
            }
        }
        GateEditModel.Row selected = editor.model().selected();
        for (Slot slot : slots) {
            if (slot.row() == selected) {
                // The marker is 14 high, the height of the row's widgets, not the full ROW pitch.
                g.fill(left + 1, slot.y(), left + 1 + MARKER, slot.y() + 14, 0xFFFFBB00);
            }
        }
        ThemeDraw.separator(g, x, right - MARGIN, separatorY);
    }

    /** The mouse tip strip: a tinted box with an accent stripe, outlined
     * while highlighted, its colours blended by the tip's glow. */
    private void mouseTip(GuiGraphicsExtractor g, Font font, int x0, int x1) {
        int y0 = tipY;
        int y1 = y0 + tipHeight;
        boolean fresh = GateEditor.tipHighlighted();
        float glow = GateEditor.tipGlow();
        ThemeDraw.box(g, x0, y0, x1, y1, Palette.mix(0xFF3D2C12, 0xFF7D6014, glow));
        g.fill(x0, y0 + 1, x0 + TIP_STRIPE, y1 - 1, Palette.mix(0xFFFFBB00, 0xFFFFCB3D, glow));
        if (fresh) {
            ThemeDraw.boxOutline(g, x0, y0, x1, y1, Palette.mix(0xFF6B5210, 0xFFFFCB3D, glow));
        }
        int color = Palette.mix(0xFFFFBB00, 0xFFE8E8E8, glow);
        int tx = x0 + TIP_STRIPE + TIP_INSET;
        Component tip = mouseTip(interactive);
        if (compact) {
            ThemeText.fitted(g, font, tip, tx, y0 + TIP_PAD, tipWidth(), color);
            return;
        }
        // The wrapped lines sit vertically centered in the strip.
        List<FormattedCharSequence> lines = font.split(tip, tipWidth());
        // The shorter state is centred in the strip sized for the longer one. Example: a two-line
        // strip is 22 high, so a one-line tip starts at y0 + (22 - 10) / 2 + 1 = y0 + 7.
        int ty = y0 + (tipHeight - lines.size() * 10) / 2 + TIP_PAD;
        for (FormattedCharSequence line : lines) {
            ThemeText.text(g, font, line, tx, ty, color);
            ty += 10;
        }
    }

    /** The signal target's block name, or a note that there is none. */
    private Component signalInfo() {
        GateSignalTarget target = editor.signalTarget();
        Minecraft minecraft = Minecraft.getInstance();
        if (target != null && minecraft.level != null) {
            Component block = minecraft.level
                    .getBlockState(new BlockPos(target.x(), target.y(), target.z()))
                    .getBlock()
                    .getName();
            return Component.translatable("propwash.race.edit.signal.target", block);
        }
        return Component.translatable("propwash.race.edit.signal.none");
    }

    /** The signal target line, the status lines and, without buttons, the
     * key hints in the footer. */
    void foreground(GuiGraphicsExtractor g) {
        Font font = font();
        int x = left + MARGIN;
        if (signalInfoLines > 0) {
            List<FormattedCharSequence> lines = font.split(signalInfo(), inner());
            for (int i = 0; i < lines.size(); i++) {
                ThemeText.text(g, font, lines.get(i), x, signalInfoY + i * 10, 0xFFB0B0B0);
            }
        }
        int y = statusY;
        for (Line line : statusLines()) {
            ThemeText.text(g, font, line.text(), x, y, line.color());
            y += 10;
        }
        // The interactive panel has buttons in place of the hints.
        if (interactive) {
            return;
        }
        y = footerY;
        for (Component hint : hints()) {
            if (compact) {
                ThemeText.fitted(g, font, hint, x, y, inner(), 0xFF969696);
                // Each compact hint takes exactly one line, matching the footer height reserved in
                // layout.
                y += 10;
                continue;
            }
            for (FormattedCharSequence line : font.split(hint, inner())) {
                ThemeText.text(g, font, line, x, y, 0xFF969696);
                y += 10;
            }
        }
    }

    /** Draws the panel as part of the HUD, re-laying it out when stale. */
    void extractHud(GuiGraphicsExtractor g, float partialTick) {
        // Layout runs lazily here when the HUD size, page or wrapped counts differ from the last
        // layout.
        if (stale(g.guiWidth(), g.guiHeight())) {
            layout(g.guiWidth(), g.guiHeight());
        }
        background(g);
        // The selected row's widget shows as focused; the widgets get an
        // off-screen mouse so none of them shows a hover.
        GateEditModel.Row selected = editor.model().selected();
        for (Slot slot : slots) {
            // Focus follows the model's selection, so the selected row looks active without the
            // mouse.
            slot.main().setFocused(slot.row() == selected);
        }
        for (AbstractWidget widget : widgets) {
            // The far-off mouse position keeps every widget out of its hover state while drawn on
            // the HUD.
            widget.extractRenderState(g, OFF_SCREEN, OFF_SCREEN, partialTick);
        }
        foreground(g);
    }
}
