package de.synetra.propwash.osd.client;

import de.synetra.propwash.osd.OsdColors;
import de.synetra.propwash.osd.OsdConfig;
import de.synetra.propwash.osd.OsdData;
import de.synetra.propwash.osd.OsdElement;
import de.synetra.propwash.osd.OsdFormat;
import de.synetra.propwash.osd.OsdGrid;
import de.synetra.propwash.osd.OsdPalette;
import de.synetra.propwash.osd.OsdPreset;
import de.synetra.propwash.ui.ScrollMath;
import de.synetra.propwash.ui.client.config.ConfigTab;
import de.synetra.propwash.ui.client.theme.LabeledValue;
import de.synetra.propwash.ui.client.theme.Palette;
import de.synetra.propwash.ui.client.theme.ThemeDraw;
import de.synetra.propwash.ui.client.theme.ThemeText;
import de.synetra.propwash.ui.client.theme.ThemedWidgets;
import de.synetra.propwash.ui.client.theme.WidgetState;
import de.synetra.propwash.ui.client.widget.TextField;
import de.synetra.propwash.video.ImageArea;
import de.synetra.propwash.video.ImageFormat;
import de.synetra.propwash.video.client.FpvImage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Function;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.CycleButton;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.Util;

import org.jspecify.annotations.Nullable;

/**
 * The OSD editor tab: one page of the shared configuration screen. Content only - the
 * host supplies the screen, the font, and the shared footer that drives {@link #save()} /
 * {@link #resetDefaults()} / {@link #cancelAction()}.
 *
 * The controls below the preview sit on two pages: {@link Page#STYLE} tunes appearance
 * (opacity, text scale, line opacity, colors, outline, background, colored alerts) and
 * {@link Page#OPTIONS} the behavioural toggles (vanilla HUD, analog breakup, pitch
 * ladder) plus the style reset. The preset row stays on both.
 *
 * Each element can carry a {@linkplain OsdConfig.Slot#scale size} and {@linkplain
 * OsdConfig.Slot#color color} override: the selected list entry gets a color and size
 * control under the element list.
 *
 * Layout: [ OSD preview    | element list ]
 *         [ control rows   |              ]
 * Every control's vertical position is computed from {@link #rowY}, so a row whose
 * labels do not fit wraps onto further lines and the rows below shift down.
 */
public final class OsdConfigTab extends ConfigTab {

    /** Registry id of this tab. */
    public static final String ID = "osd";

    public OsdConfigTab() {
        // The tab edits its own copy(); save() writes a copy() back.
        this.working = OsdClient.CONFIG.get().copy();
    }

    @Override
    public String id() {
        return ID;
    }

    @Override
    public Component title() {
        return Component.translatable("propwash.osd.tab.title");
    }

    @Override
    public int order() {
        return 510;
    }

    // ---- layout ----------------------------------------------------------------

    static final int LIST_ROW = 12;
    static final int GAP = 6;
    static final int ROW_HEIGHT = 14;
    static final int ROW_GAP = 2;
    /** The steady pitch of the parameter rows: control height plus a small gap. */
    static final int ROW_STEP = ROW_HEIGHT + ROW_GAP;
    /** Parameter rows below the preview. */
    static final int CONTROL_ROWS = 4;
    static final int ELEMENT_ROWS = 2;
    static final int LEGEND_HEIGHT = 12;
    /** Marker for elements that cannot be moved. */
    private static final String LEGEND_ICON = "\u2316";
    /** The "more list entries below" bar under the element list. */
    static final int MORE_HEIGHT = 12;
    /** Widgets each page builds, counting the preset row and the element controls. */
    static final int STYLE_PAGE_WIDGETS = 17;
    static final int OPTIONS_PAGE_WIDGETS = 12;
    /** Opacity slider granularity: 5 % steps hit clean % numbers across 0-100. */
    static final int OPACITY_STEP = 5;
    /** Pitch ladder spacing slider step, in degrees. */
    static final int LADDER_STEP = 5;
    private static final double SCALE_PERCENT_STEP = 10.0;
    private static final int HEX_WIDTH = 56;
    private static final int HEX_GAP = 2;
    private static final int HEX_MIN_BUTTON = 64;
    private static final int CHECK_SIZE = 8;
    private static final int LIST_MARKER_SPACE = 20;
    private static final int LABEL_MARGIN = 3;
    private static final int SELECT_COLOR = 0xFFFFBB00;
    private static final int HOVER_COLOR = 0xA0FFFFFF;
    private static final int GRID_COLOR = 0x28FFFFFF;
    private static final int HEX_VALID = 0xFFE8E8E8;
    private static final int HEX_INVALID = 0xFFF2665E;
    private static final int HINT_COLOR = 0xFFB0B0B0;
    private static final List<String> ELEMENT_COLORS = elementColors();

    private final OsdRenderer renderer = new OsdRenderer();
    private final OsdData sample = OsdData.sample();

    private OsdConfig working;

    /** The control page showing below the preview. */
    private Page page = lastPage;
    /** A preset awaiting confirmation before it overwrites manual edits. */
    private @Nullable OsdPreset pendingPreset;
    private @Nullable OsdElement selected;

    // drag state
    private @Nullable OsdElement dragging;
    private int dragStartCol;
    private int dragStartRow;
    private float grabDx;
    private float grabDy;

    // list scrolling
    private int listScroll;
    private boolean draggingListBar;

    /** Suppresses widget responders while {@link #refreshWidgets()} mirrors state. */
    private boolean syncing;

    private int previewX;
    private int previewY;
    private int previewW;
    private int previewH;
    /** The FPV image rectangle inside the preview frame. */
    private int imageX;
    private int imageY;
    private int imageW;
    private int imageH;
    /** The format the image layout was computed for; a change re-fits the image. */
    private ImageFormat imageFormat = ImageFormat.WIDE;
    private int controlsX;
    private int controlsY;
    private int controlsW;

    private int listX;
    private int listY;
    private int listW;
    private int listH;

    private @Nullable OsdGrid previewGrid;

    // controls
    private @Nullable CycleButton<OsdPreset> presetButton;
    private @Nullable Button resetButton;
    private @Nullable Button pageButton;
    private @Nullable Button confirmButton;
    private @Nullable Button cancelButton;
    private @Nullable OsdSlider opacitySlider;
    private @Nullable OsdSlider scaleSlider;
    private @Nullable OsdSlider lineSlider;
    private @Nullable CycleButton<String> colorButton;
    private @Nullable EditBox colorBox;
    private @Nullable CycleButton<String> warningButton;
    private @Nullable EditBox warningBox;
    private @Nullable CycleButton<OsdConfig.Outline> outlineButton;
    private @Nullable CycleButton<OsdConfig.Background> backgroundButton;
    private @Nullable CycleButton<Boolean> alertsButton;
    private @Nullable CycleButton<Boolean> vanillaButton;
    private @Nullable CycleButton<Boolean> breakupButton;
    private @Nullable CycleButton<Boolean> ladderButton;
    private @Nullable OsdSlider ladderStepSlider;
    private @Nullable Button styleResetButton;
    private @Nullable CycleButton<String> elementColorButton;
    private @Nullable OsdSlider elementScaleSlider;

    public OsdConfig working() {
        return working;
    }

    public @Nullable OsdElement selected() {
        return selected;
    }

    public @Nullable OsdGrid previewGrid() {
        return previewGrid;
    }

    public OsdRenderer renderer() {
        return renderer;
    }

    public Page page() {
        return page;
    }

    public @Nullable OsdPreset pendingPreset() {
        return pendingPreset;
    }

    @Nullable
    CycleButton<OsdPreset> presetButton() {
        return presetButton;
    }

    @Nullable Button resetButton() {
        return resetButton;
    }

    @Nullable
    Button confirmButton() {
        return confirmButton;
    }

    @Nullable
    Button pageButton() {
        return pageButton;
    }

    @Nullable
    EditBox colorBox() {
        return colorBox;
    }

    @Nullable
    EditBox warningBox() {
        return warningBox;
    }

    @Nullable OsdSlider opacitySlider() {
        return opacitySlider;
    }

    @Nullable OsdSlider scaleSlider() {
        return scaleSlider;
    }

    @Nullable CycleButton<String> elementColorButton() {

        return elementColorButton;
    }

    // ---- ConfigTab content -----------------------------------------------------

    @Override
    protected void build() {
        forgetWidgets();
        // Zeroing the wrap shifts first makes rowY() return the plain grid, which is where
        // reflowControls() looks for each row's widgets; shifts left over from the last build
        // would move the widgets off those positions and out of their rows.
        Arrays.fill(rowShift, 0);

        // The element list runs down the right edge; the preview and its controls share
        // the rest on the left.
        int widestName = 0;
        for (OsdElement element : OsdElement.values()) {
            widestName = Math.max(widestName, host.font().width(Component.translatable(element.translationKey())));
        }
        int classicList = Math.clamp(Math.round(width * 0.32f), 112, 180);
        int neededList = 4 + CHECK_SIZE + 5 + widestName + LIST_MARKER_SPACE;
        // Example at width 400 with a widest name of 120 px: classicList = 128, neededList = 37 +
        // 120 = 157, and the cap is max(112, 180) = 180, so listW = 157. The list never drops
        // below classicList here.
        listW = Math.max(classicList, Math.min(neededList, Math.max(112, Math.round(width * 0.45f))));
        // When the longest name does not fit, the list still grows far enough for a
        // lightly elided name, as long as the preview keeps its minimum width.
        int squeezedList = 4 + CHECK_SIZE + 5 + (int) Math.ceil(widestName * 0.7f) + 1 + LIST_MARKER_SPACE;
        // Example: widest name 200 px at width 300 gives squeezedList = 17 + 140 + 1 + 20 = 178.
        // That is under the cap of 300 - 80 - 12 = 208, so listW becomes 178 and the preview side
        // keeps 110 px.
        listW = Math.max(listW, Math.min(squeezedList, width - 80 - 2 * GAP));
        listX = x + width - listW;
        listY = y;
        // 40 px minimum for the list frame.
        int listSpace = Math.max(40, height - 32 - legendHeight());
        // The full content is compared against the space before rounding. Once the list scrolls,
        // listBottom() adds MORE_HEIGHT under the frame, so that height is taken off here first.
        if (listContentHeight() > listSpace) {
            // About to scroll: reserve room for the "more below" bar.
            listSpace = Math.max(40, listSpace - MORE_HEIGHT);
        }
        // Rounds the frame down to whole list rows plus the top and bottom padding. Example:
        // listSpace 105 gives (105 - 4) / 12 = 8 rows, so listH = 8 * 12 + 4 = 100.
        listH = (listSpace - 2 * ROW_GAP) / LIST_ROW * LIST_ROW + 2 * ROW_GAP;

        int availableW = Math.max(60, width - listW - 2 * GAP);
        int availableH = Math.max(30, height - CONTROL_ROWS * ROW_STEP - GAP);
        float aspect = screenAspect();
        // The preview is as wide as the height allows at the window's aspect, but never wider than
        // the pane. Its height follows from the width with a 20 px floor. Example: availableH 180
        // at 16:9 gives 320, limited by availableW 250 to 250 by 141.
        previewW = Math.min(availableW, Math.round(availableH * aspect));
        previewH = Math.max(20, Math.round(previewW / aspect));
        // Centres the preview horizontally in the space left of the list.
        previewX = x + (availableW - previewW) / 2;
        previewY = y;
        // Layout starts from the video image's current format so the very first frame
        // fits; extract() re-fits the image whenever the format changes.
        layoutImage(FpvImage.editorFormat());

        controlsX = x;
        controlsW = availableW;
        controlsY = previewY + previewH + GAP;
        clampScroll();
        buildPresetRow();
        if (page == Page.STYLE) {
            buildStylePage();
        } else {
            buildOptionsPage();
        }
        buildElementControls();
        refreshWidgets();
        // Wrap rows whose labels do not fit and shift the rows below.
        reflowControls();
    }

    /**
     * Re-lays the parameter rows: rows whose widgets carry a line in {@link #rowLines}
     * are placed on those lines; any other row whose labels do not fit its cells puts
     * each column on its own full-width line. The extra height of each row is recorded
     * in {@link #rowShift} for the rows below.
     */
    private void reflowControls() {
        var font = host.font();
        List<List<AbstractWidget>> rows = new ArrayList<>();
        for (int row = 0; row < CONTROL_ROWS; row++) {
            int baseY = controlsY + row * ROW_STEP;
            List<AbstractWidget> cells = new ArrayList<>();
            for (AbstractWidget widget : ownWidgets) {
                // Row membership is found by exact Y: each control was placed at controlsY + row *
                // ROW_STEP. The X test limits the rows to widgets inside the control pane.
                if (widget.getY() == baseY && widget.getX() >= controlsX && widget.getX() < controlsX + controlsW) {
                    cells.add(widget);
                }
            }
            cells.sort(Comparator.comparingInt(AbstractWidget::getX));
            rows.add(cells);
        }
        int shift = 0;
        for (int row = 0; row < CONTROL_ROWS; row++) {
            int baseY = controlsY + row * ROW_STEP;
            List<AbstractWidget> cells = rows.get(row);
            // rowShift[row] holds only the extra height from the rows above, so it is written
            // before this row adds its own.
            rowShift[row] = shift;
            // Rows with assigned lines (the color pairs) keep them.
            if (cells.stream().anyMatch(rowLines::containsKey)) {
                int lines = 0;
                for (AbstractWidget cell : cells) {
                    int line = rowLines.getOrDefault(cell, 0);
                    cell.setY(baseY + shift + line * ROW_STEP);
                    lines = Math.max(lines, line);
                }
                // Example: the stacked single-column color layout uses lines 0 to 3, which pushes
                // every later row down 3 * ROW_STEP = 48 px.
                shift += lines * ROW_STEP;
                continue;
            }
            boolean cramped = false;
            for (AbstractWidget cell : cells) {
                cramped |= neededWidth(font, cell) > cell.getWidth();
            }
            if (cramped && cells.size() >= 2) {
                int line = -1;
                int lastX = Integer.MIN_VALUE;
                for (AbstractWidget cell : cells) {
                    // Cells sharing an X stay on one line and each new X starts the next. Reset
                    // and confirm, and page and cancel, occupy the same rectangle and swap
                    // visibility, so they wrap together.
                    if (cell.getX() != lastX) {
                        line++;
                        lastX = cell.getX();
                    }
                    // A wrapped cell takes the full pane width on its own line. Example: three
                    // cramped columns become lines 0, 1 and 2 and add 2 * ROW_STEP = 32 px to the
                    // shift.
                    cell.setRectangle(controlsW, cell.getHeight(), controlsX, baseY + shift + line * ROW_STEP);
                }
                shift += Math.max(0, line) * ROW_STEP;
                continue;
            }
            for (AbstractWidget cell : cells) {
                cell.setY(baseY + shift);
            }
        }
        // The final slot holds the total extra height, which gives rowY(CONTROL_ROWS) the position
        // under the last row.
        rowShift[CONTROL_ROWS] = shift;
    }

    /**
     * Width a cell needs on one line: its caption (when it splits off a value) plus room
     * for the value. Edit boxes need just their current width.
     */
    static int neededWidth(Font font, AbstractWidget widget) {
        if (widget instanceof EditBox) {
            return widget.getWidth();
        }
        if (widget instanceof LabeledValue labeled) {
            // Example: a 50 px label with a 30 px value needs 50 + 6 + max(40, 30 + 10) = 96 px.
            return font.width(labeled.themeLabel()) + 4 + 2
                    + Math.max(40, font.width(labeled.themeValue()) + 10);
        }
        Component message = widget.getMessage();
        ThemeText.Split split = ThemeText.splitLabel(message);
        // Cycle buttons reserve 26 px beside the value for their arrows; plain buttons reserve 8
        // px.
        int arrows = widget instanceof CycleButton<?> ? 26 : 8;
        // A message that does not split into label and value is measured whole.
        if (split == null) {
            return font.width(message) + arrows;
        }
        return font.width(split.label()) + 4 + 2
                + Math.max(40, font.width(split.value()) + arrows);
    }

    private <T extends AbstractWidget> T own(T widget) {
        ownWidgets.add(widget);
        return host.addWidget(widget);
    }

    /**
     * Which line within its row a widget occupies, for widgets whose rows are laid out
     * in fixed lines. Cleared by {@link #forgetWidgets()}; read by {@link #reflowControls}.
     */
    private final Map<AbstractWidget, Integer> rowLines = new IdentityHashMap<>();

    /**
     * Extra height added above each parameter row (and, at the last index, below the
     * final one) by rows that wrapped onto more than one line.
     */
    private final int[] rowShift = new int[CONTROL_ROWS + 1];
    private final List<AbstractWidget> ownWidgets = new ArrayList<>();

    private void forgetWidgets() {
        ownWidgets.clear();
        rowLines.clear();
        presetButton = null;
        resetButton = null;
        pageButton = null;
        confirmButton = null;
        cancelButton = null;
        opacitySlider = null;
        scaleSlider = null;
        lineSlider = null;
        colorButton = null;
        colorBox = null;
        warningButton = null;
        warningBox = null;
        outlineButton = null;
        backgroundButton = null;
        alertsButton = null;
        vanillaButton = null;
        breakupButton = null;
        ladderButton = null;
        ladderStepSlider = null;
        styleResetButton = null;
        elementColorButton = null;
        elementScaleSlider = null;
    }

    /**
     * Left edge of column {@code index} of {@code count} equal columns spread over the
     * control pane, with {@link #GAP} between them.
     */
    private int colX(int index, int count) {
        // Example: controlsW 200 with three columns gives w = (200 - 12) / 3 = 62, so the columns
        // start at 0, 68 and 136 from controlsX.
        int w = (controlsW - GAP * (count - 1)) / count;
        return controlsX + index * (w + GAP);
    }

    /** Width of column {@code index} of {@code count}; the last column keeps the remainder. */
    private int colW(int index, int count) {
        int w = (controlsW - GAP * (count - 1)) / count;
        // In that example the last column is 200 - 136 = 64 px wide and takes the two pixels the
        // division dropped.
        return index == count - 1 ? controlsX + controlsW - colX(index, count) : w;
    }

    /** Y of parameter row {@code row}: the fixed grid pitch plus any wrap shift above it. */
    private int rowY(int row) {
        // Clamping keeps rows outside 0..CONTROL_ROWS from indexing past rowShift; rows beyond the
        // last reuse the total shift.
        return controlsY + row * ROW_STEP + rowShift[Math.clamp(row, 0, CONTROL_ROWS)];
    }

    // ---- Components --------------------------------------------------------------

    private static Tooltip tip(String key) {
        return Tooltip.create(Component.translatable(key));
    }

    private void buildPresetRow() {
        int y0 = rowY(0);
        // Preset, reset and page share one row; while a preset awaits confirmation,
        // confirm and cancel take the places of reset and page.
        Component presetTitle = Component.translatable("propwash.osd.editor.preset");
        // While a preset is pending, cycling again calls choosePreset() with the next value. That
        // replaces the pending preset, or clears it on reaching the active one.
        presetButton = own(CycleButton.builder(labeled(colW(0, 3), presetTitle, this::presetName, this::presetBrief), working.preset)
                .withValues(List.of(OsdPreset.values()))
                .displayOnlyValue()
                .withTooltip(value -> Tooltip.create(Component.translatable(value.translationKey() + ".tooltip")))
                .create(colX(0, 3), y0, colW(0, 3), ROW_HEIGHT, presetTitle, (button, value) -> choosePreset(value)));
        // Labels fall back to their short form when the column is too narrow; the
        // tooltip keeps the full sentence.
        resetButton = own(Button.builder(fit(colW(1, 3), "propwash.osd.editor.reset"), button -> resetLayout())
                .bounds(colX(1, 3), y0, colW(1, 3), ROW_HEIGHT)
                .tooltip(tip("propwash.osd.editor.reset.tooltip"))
                .build());
        pageButton = own(Button.builder(pageLabel(), button -> switchPage())
                .bounds(colX(2, 3), y0, colW(2, 3), ROW_HEIGHT)
                .tooltip(tip("propwash.osd.editor.page.tooltip"))
                .build());
        // Confirm and cancel sit in the same cells as reset and page; refreshWidgets() shows one
        // pair at a time.
        confirmButton = own(Button.builder(Component.translatable("propwash.osd.editor.preset.confirm.short"), button -> confirmPreset())
                .bounds(colX(1, 3), y0, colW(1, 3), ROW_HEIGHT)
                .tooltip(tip("propwash.osd.editor.preset.confirm.tooltip"))
                .build());
        cancelButton = own(Button.builder(fit(colW(2, 3), "propwash.osd.editor.preset.cancel"), button -> cancelPreset())
                .bounds(colX(2, 3), y0, colW(2, 3), ROW_HEIGHT)
                .build());
    }

    /**
     * Style page: the opacity, size and line sliders; the primary and warning colors,
     * each a swatch button with a hex field; then outline, background and colored alerts.
     */
    private void buildStylePage() {
        int y1 = rowY(1);
        // Three sliders sharing one label column.
        opacitySlider = own(new OsdSlider(colX(0, 3), y1, colW(0, 3), ROW_HEIGHT, 100 / OPACITY_STEP,
                () -> Math.round(working.opacity / (float) OPACITY_STEP),
                index -> {
                    working.opacity = index * OPACITY_STEP;
                    changed();
                },
                index -> fit(colW(0, 3), "propwash.osd.editor.opacity", Integer.toString(index * OPACITY_STEP)),
                Component.translatable("propwash.osd.editor.opacity.name"),
                index -> percentValue(index * OPACITY_STEP)));
        opacitySlider.setTooltip(tip("propwash.osd.editor.opacity.tooltip"));
        opacitySlider.display(OPACITY_STEP, 0.0).percentRange();

        // Positions come from the global scale grid; a stored scale reads as whatever scaleStep()
        // maps it to.
        scaleSlider = own(new OsdSlider(colX(1, 3), y1, colW(1, 3), ROW_HEIGHT, OsdConfig.SCALE_STEPS,
                () -> OsdConfig.scaleStep(working.scale),
                index -> {
                    working.scale = OsdConfig.scaleAt(index);
                    changed();
                },
                index -> fit(colW(1, 3), "propwash.osd.editor.scale", percent(OsdConfig.scaleAt(index))),
                Component.translatable("propwash.osd.editor.scale.name"),
                index -> Component.translatable("propwash.osd.editor.percent", percent(OsdConfig.scaleAt(index)))));
        scaleSlider.setTooltip(tip("propwash.osd.editor.scale.tooltip"));
        scaleSlider.display(SCALE_PERCENT_STEP, 50.0).percentRange();

        // Same stop scheme as opacity: a stored value reads as the nearest 5 % stop.
        lineSlider = own(new OsdSlider(colX(2, 3), y1, colW(2, 3), ROW_HEIGHT, 100 / OPACITY_STEP,
                () -> Math.round(working.lineOpacity / (float) OPACITY_STEP),
                index -> {
                    working.lineOpacity = index * OPACITY_STEP;
                    changed();
                },
                index -> fit(colW(2, 3), "propwash.osd.editor.lines", Integer.toString(index * OPACITY_STEP)),
                Component.translatable("propwash.osd.editor.lines.name"),
                index -> percentValue(index * OPACITY_STEP)));
        lineSlider.setTooltip(tip("propwash.osd.editor.lines.tooltip"));
        lineSlider.display(OPACITY_STEP, 0.0).percentRange();
        OsdSlider.shareLabelColumn(opacitySlider, scaleSlider, lineSlider);

        int y2 = rowY(2);
        // Width a column needs for a swatch button beside its hex field.
        int pair = HEX_MIN_BUTTON + HEX_GAP + HEX_WIDTH;
        int warningX;
        int warningW;
        int colorW;
        int colorX;
        boolean below;
        int columns;
        {
            // The two pairs sit side by side while the columns are wide enough; with a
            // single column they stack, and on a very narrow pane each hex field also
            // drops below its button.
            columns = colW(0, 3) >= pair ? 3 : colW(0, 2) >= pair ? 2 : 1;
            // Hex fields drop below their buttons only in a single column narrower than the pair;
            // each button then takes the full pane width.
            below = columns == 1 && controlsW < pair;
            colorX = colX(0, columns);
            warningX = columns == 1 ? colorX : colX(1, columns);
            colorW = below ? controlsW : colW(0, columns) - HEX_WIDTH - HEX_GAP;
            // With one column the warning pair reuses column 0.
            warningW = below ? controlsW : colW(columns == 1 ? 0 : 1, columns) - HEX_WIDTH - HEX_GAP;
        }
        // The hex field never outgrows the pane.
        int hexW = Math.min(HEX_WIDTH, controlsW);
        Component colorTitle = Component.translatable("propwash.osd.editor.color");
        colorButton = own(CycleButton.builder(swatchLabel(colorW, "propwash.osd.editor.color"), working.color)
                .withValues(OsdPalette.hexes(OsdPalette.PRIMARY))
                .displayOnlyValue()
                .withTooltip(value -> tip("propwash.osd.editor.color.tooltip"))
                .create(colorX, y2, colorW, ROW_HEIGHT, colorTitle,
                        (button, value) -> setPrimary(value)));
        Component warningTitle = Component.translatable("propwash.osd.editor.warning_color");
        warningButton = own(CycleButton.builder(swatchLabel(warningW, "propwash.osd.editor.warning_color"), working.warningColor)
                .withValues(OsdPalette.hexes(OsdPalette.WARNING))
                .displayOnlyValue()
                .withTooltip(value -> tip("propwash.osd.editor.warning_color.tooltip"))
                .create(warningX, y2, warningW, ROW_HEIGHT, warningTitle,
                        (button, value) -> setWarning(value)));
        // Typing a "#" + 6 digit hex sets the color exactly; palette buttons cycle.
        colorBox = hexBox(below ? colorX : colorX + colorW + HEX_GAP, y2, hexW, working.color,
                this::setPrimary, "propwash.osd.editor.hex.color");
        warningBox = hexBox(below ? warningX : warningX + warningW + HEX_GAP, y2, hexW, working.warningColor,
                this::setWarning, "propwash.osd.editor.hex.warning");
        // The line within the row each color widget takes.
        rowLines.put(colorButton, 0);
        rowLines.put(colorBox, below ? 1 : 0);
        rowLines.put(warningButton, columns > 1 ? 0 : below ? 2 : 1);
        rowLines.put(warningBox, columns > 1 ? 0 : below ? 3 : 1);

        int y3 = rowY(3);
        Component outlineTitle = Component.translatable("propwash.osd.editor.outline");
        outlineButton = own(CycleButton.builder(labeled(colW(0, 3), outlineTitle,
                        value -> Component.translatable(value.translationKey()),
                        value -> Component.translatable(value.translationKey() + ".short")), working.outline)
                .withValues(List.of(OsdConfig.Outline.values()))
                .displayOnlyValue()
                .withTooltip(value -> tip("propwash.osd.editor.outline.tooltip"))
                .create(colX(0, 3), y3, colW(0, 3), ROW_HEIGHT, outlineTitle,
                        (button, value) -> {
                            working.outline = value;
                            changed();
                        }));
        Component backgroundTitle = Component.translatable("propwash.osd.editor.background");
        backgroundButton = own(CycleButton.builder(labeled(colW(1, 3), backgroundTitle,
                        value -> Component.translatable(value.translationKey()),
                        value -> Component.translatable(value.translationKey() + ".short")), working.background)
                .withValues(List.of(OsdConfig.Background.values()))
                .displayOnlyValue()
                .withTooltip(value -> tip("propwash.osd.editor.background.tooltip"))
                .create(colX(1, 3), y3, colW(1, 3), ROW_HEIGHT, backgroundTitle,
                        (button, value) -> {
                            working.background = value;
                            changed();
                        }));
        alertsButton = own(toggle(working.coloredAlerts, colW(2, 3), "propwash.osd.editor.alerts")
                .withTooltip(value -> tip("propwash.osd.editor.alerts.tooltip"))
                .create(colX(2, 3), y3, colW(2, 3), ROW_HEIGHT,
                        Component.translatable("propwash.osd.editor.alerts"),
                        (button, value) -> {
                            working.coloredAlerts = value;
                            changed();
                        }));
    }

    /** Options page: the behavioural toggles, the pitch ladder spacing and the style reset. */
    private void buildOptionsPage() {
        // Each toggle takes half a row; its label falls back to the short form when it
        // does not fit, while the tooltip keeps the full sentence.
        int y1 = rowY(1);
        vanillaButton = own(toggle(!working.hideVanillaHud, colW(0, 2), "propwash.osd.editor.vanilla")
                .withTooltip(value -> tip("propwash.osd.editor.vanilla.tooltip"))
                .create(colX(0, 2), y1, colW(0, 2), ROW_HEIGHT,
                        Component.translatable("propwash.osd.editor.vanilla"),
                        (button, value) -> {
                            working.hideVanillaHud = !value;
                            changed();
                        }));
        breakupButton = own(toggle(working.analogBreakup, colW(1, 2), "propwash.osd.editor.breakup")
                .withTooltip(value -> tip("propwash.osd.editor.breakup.tooltip"))
                .create(colX(1, 2), y1, colW(1, 2), ROW_HEIGHT,
                        Component.translatable("propwash.osd.editor.breakup"),
                        (button, value) -> {
                            working.analogBreakup = value;
                            changed();
                        }));
        int y2 = rowY(2);
        ladderButton = own(toggle(working.pitchLadder, colW(0, 3), "propwash.osd.editor.ladder")
                .withTooltip(value -> tip("propwash.osd.editor.ladder.tooltip"))
                .create(colX(0, 3), y2, colW(0, 3), ROW_HEIGHT,
                        Component.translatable("propwash.osd.editor.ladder"),
                        (button, value) -> {
                            working.pitchLadder = value;
                            changed();
                        }));
        // Ladder spacing from 5 degrees up, in LADDER_STEP steps.
        int ladderSteps = 5;
        ladderStepSlider = own(new OsdSlider(colX(1, 3), y2, colW(1, 3), ROW_HEIGHT, ladderSteps,
                () -> Math.round((working.ladderStepDeg - 5.0f) / LADDER_STEP),
                index -> {
                    working.ladderStepDeg = 5.0f + index * LADDER_STEP;
                    changed();
                },
                index -> fit(colW(1, 3), "propwash.osd.editor.ladder_step",
                        Integer.toString(Math.round(5.0f + index * LADDER_STEP))),
                Component.translatable("propwash.osd.editor.ladder_step.name"),
                index -> Component.translatable("propwash.osd.editor.ladder_step.short",
                        Integer.toString(Math.round(5.0f + index * LADDER_STEP)))));
        ladderStepSlider.setTooltip(tip("propwash.osd.editor.ladder_step.tooltip"));
        ladderStepSlider.display(LADDER_STEP, 5.0);
        styleResetButton = own(Button.builder(fit(colW(2, 3), "propwash.osd.editor.style_reset"), button -> resetStyle())
                .bounds(colX(2, 3), y2, colW(2, 3), ROW_HEIGHT)
                .tooltip(tip("propwash.osd.editor.style_reset.tooltip"))
                .build());
    }

    /**
     * Per-element controls under the list: a color picker ("Inherit" = no override) and
     * a size slider whose first stop inherits the global size.
     */
    private void buildElementControls() {
        // The controls sit under the list frame, including its more-below bar when the list
        // scrolls, and the wrapped legend. The no-selection hint in extract() starts one ROW_GAP
        // lower at the same place.
        int y0 = listBottom() + legendHeight() + ROW_GAP;
        Component elementColorTitle = Component.translatable("propwash.osd.editor.element_color");
        elementColorButton = own(CycleButton.builder(labeled(listW, elementColorTitle, OsdConfigTab::elementColorName,
                        hex -> CommonComponents.optionNameValue(Component.translatable("propwash.osd.editor.element_color.short"),
                                elementColorName(hex))), selectedColor())
                .withValues(ELEMENT_COLORS)
                .displayOnlyValue()
                .withTooltip(value -> tip("propwash.osd.editor.element_color.tooltip"))
                .create(listX, y0, listW, ROW_HEIGHT, elementColorTitle,
                        (button, value) -> setElementColor(value)));
        // Steps: inherit, then the global size grid.
        elementScaleSlider = own(new OsdSlider(listX, y0 + ROW_STEP, listW, ROW_HEIGHT, OsdConfig.SCALE_STEPS + 1,
                this::selectedScaleIndex,
                this::setElementScale,
                index -> fit(listW, elementScaleLabel(index), elementScaleBrief(index)),
                Component.translatable("propwash.osd.editor.element_scale.name"),
                OsdConfigTab::elementScaleValue));
        elementScaleSlider.setTooltip(tip("propwash.osd.editor.element_scale.tooltip"));
        elementScaleSlider.display(SCALE_PERCENT_STEP, 40.0).typedRange(1.0, OsdConfig.SCALE_STEPS + 1.0).percentRange();
    }

    /**
     * A hex editor in the shared {@link TextField} style: light text while the content is
     * a valid color, red while it is not - and an invalid edit never touches the config.
     */
    private EditBox hexBox(int boxX, int boxY, int boxW, String value, Consumer<String> apply, String tooltipKey) {
        EditBox box = new TextField(host.font(), boxX, boxY, boxW, ROW_HEIGHT, Component.translatable("propwash.osd.editor.hex"));
        // Beyond "#" + 6 digits typed characters are refused.
        box.setMaxLength(7);
        box.setValue(value);
        box.setTextColor(HEX_VALID);
        box.setHint(ThemeText.colored(Component.literal("#RRGGBB"), 0xFF5E5E5E));
        box.setTooltip(Tooltip.create(Component.translatable(tooltipKey).append("\n")
                .append(Component.translatable("propwash.osd.editor.hex.tooltip"))));
        // The responder runs on every edit. The text color follows validity, but only a valid
        // entry reaches the config, re-formatted through parseRgb and hex before it reaches the
        // setter.
        box.setResponder(text -> {
            boolean valid = OsdColors.isValid(text);
            box.setTextColor(valid ? HEX_VALID : HEX_INVALID);
            // While syncing, setValue from syncBox also fires this responder. Skipping apply then
            // stops a mirrored value from being written back as an edit.
            if (valid && !syncing) {
                apply.accept(OsdColors.hex(OsdColors.parseRgb(text)));
            }
        });
        return own(box);
    }

    /** Per-element color picker entries: inherit ("") plus the shared palette. */
    private static List<String> elementColors() {
        List<String> values = new ArrayList<>();
        // The empty string comes first, so cycling starts from inherit; it is also the no-override
        // value of Slot.color.
        values.add("");
        for (OsdPalette entry : OsdPalette.values()) {
            values.add(entry.hex());
        }
        return List.copyOf(values);
    }

    /** A percent value through the translatable percent format. */
    private static Component percentValue(int percent) {
        return Component.translatable("propwash.osd.editor.percent", Integer.toString(percent));
    }

    /** Size as a percent number ("75"); callers wrap it in the percent format. */
    private static String percent(float scale) {
        return Integer.toString(Math.round(scale * 100f));
    }

    /**
     * A palette swatch for a color: a square drawn in the color itself, then the palette
     * entry's name - or "Custom" for anything off the palette.
     */
    static Component swatchName(String hex) {
        // An unparsable hex draws its square in white. The name is Custom whenever byHex finds no
        // palette entry.
        int rgb = OsdColors.rgbOr(hex, 0xFFFFFF);
        OsdPalette entry = OsdPalette.byHex(hex);
        Component name = entry != null ? Component.translatable(entry.translationKey())
                : Component.translatable("propwash.osd.color.custom");
        return Component.empty()
                .append(Component.literal("■").withColor(rgb))
                .append(" ").append(name);
    }

    /** Per-element color picker entry: inherit, or a palette swatch. */
    static Component elementColorName(String hex) {
        return hex.isEmpty() ? Component.translatable("propwash.osd.editor.inherit") : swatchName(hex);
    }

    /** The element-scale slider's long label with its current state inlined. */
    static Component elementScaleLabel(int index) {
        return Component.translatable("propwash.osd.editor.element_scale", elementScaleValue(index));
    }

    /** The element-scale slider's short label. */
    private static Component elementScaleBrief(int index) {
        return Component.translatable("propwash.osd.editor.element_scale.short", elementScaleValue(index));
    }

    /** Element-scale states shared by the slider label and its narration. */
    private static Component elementScaleValue(int index) {
        return index <= 0 ? Component.translatable("propwash.osd.editor.inherit")
                : Component.translatable("propwash.osd.editor.percent",
                percent(OsdConfig.scaleAt(index - 1)));
    }

    /** Whether the label fits the column's width, padding included. */
    boolean fits(Component text, int width) {
        // Example: a 62 px column leaves 62 - 6 = 56 px for the text.
        return host.font().width(text) <= width - 2 * LABEL_MARGIN;
    }

    /** The full label when it fits the column, otherwise the brief one. */
    private Component fit(int width, Component full, Component brief) {
        return fits(full, width) ? full : brief;
    }

    /** {@link #fit} over the translation key's own {@code .short} sibling at the same arguments. */
    private Component fit(int width, String key, Object... args) {
        return fit(width, Component.translatable(key, args), Component.translatable(key + ".short", args));
    }

    /**
     * "Name: value" that shrinks to the brief value when the full label outgrows its
     * column.
     */
    private <T> Function<T, Component> labeled(int width, Component title, Function<T, Component> value,
            Function<T, Component> brief) {
        return item -> fit(width, CommonComponents.optionNameValue(title, value.apply(item)), brief.apply(item));
    }

    /**
     * A swatched color button's label: "Color: red" while it fits, the short caption
     * next to the colored square once not.
     */
    private Function<String, Component> swatchLabel(int width, String key) {
        return labeled(width, Component.translatable(key), OsdConfigTab::swatchName,
                hex -> Component.empty().append(Component.translatable(key + ".short")).append(" ")
                        .append(Component.literal("■").withColor(OsdColors.rgbOr(hex, 0xFFFFFF))));
    }

    /**
     * An on/off cycle button whose label falls back to the key's {@code .short.on} /
     * {@code .short.off} form when the full label does not fit.
     */
    private CycleButton.Builder<Boolean> toggle(boolean initial, int width, String key) {
        Component title = Component.translatable(key);
        return CycleButton.builder(labeled(width, title, ThemedWidgets::onOff,
                        value -> Component.translatable(key + (value ? ".short.on" : ".short.off"))), initial)
                .withValues(List.of(Boolean.TRUE, Boolean.FALSE))
                .displayOnlyValue();
    }

    /** A preset entry: the name, marked as customized once manual edits diverged. */
    private Component presetName(OsdPreset preset) {
        return presetMarked(preset, Component.translatable(preset.translationKey()));
    }

    /** The preset entry's short form. */
    private Component presetBrief(OsdPreset preset) {
        return presetMarked(preset, Component.translatable(preset.translationKey() + ".short"));
    }

    private Component presetMarked(OsdPreset preset, MutableComponent name) {
        // While a preset is pending the button shows that preset, so the customized mark is left
        // off. Otherwise only the active preset is marked, and only once it has diverged.
        if (pendingPreset == null && preset == working.preset && working.customized()) {
            return Component.translatable("propwash.osd.editor.preset.customized", name);
        }
        return name;
    }

    /** The page toggle's label names the page it switches to. */
    private Component pageLabel() {
        String key = page.other().translationKey();
        return fit(colW(2, 3),
                Component.translatable("propwash.osd.editor.page", Component.translatable(key)),
                Component.translatable("propwash.osd.editor.page", Component.translatable(key + ".short")));
    }

    /** Fits the image of the given format into the preview frame and rebuilds the grid. */
    private void layoutImage(ImageFormat format) {
        ImageArea area = ImageArea.of(format, previewW, previewH);
        imageFormat = format;
        imageX = previewX + area.x();
        imageY = previewY + area.y();
        imageW = area.width();
        imageH = area.height();
        previewGrid = new OsdGrid(imageX, imageY, imageW, imageH);
    }

    /**
     * The aspect ratio of the GUI-scaled window, clamped to 1.0-2.6; an empty or
     * unavailable window falls back to 16:9.
     */
    private float screenAspect() {
        try {
            float w = host.minecraft().getWindow().getGuiScaledWidth();
            float h = host.minecraft().getWindow().getGuiScaledHeight();
            // A window reporting a zero or negative size would give a useless ratio below.
            if (!(w > 0 && h > 0)) {
                return 16f / 9f;
            }
            // Example: a GUI-scaled 640 by 360 window gives 1.78. A ratio of 3.56 is held at 2.6,
            // and a portrait window at 1.0.
            return Math.clamp(w / h, 1.0f, 2.6f);
        } catch (RuntimeException unavailable) {
            return 16f / 9f;
        }
    }

    /** The image format the preview is currently laid out for. */
    public ImageFormat previewFormat() {
        return imageFormat;
    }

    // ---- Editing actions ----------------------------------------------------------

    /** The selected element's color override ("" = inherit), or "" without a selection. */
    private String selectedColor() {
        OsdElement element = selected;
        return element == null ? "" : working.slot(element).color;
    }

    /** The element-scale slider stop: 0 = inherit, otherwise the global scale step plus one. */
    private int selectedScaleIndex() {
        OsdElement element = selected;
        if (element == null) {
            return 0;
        }
        OsdConfig.Slot slot = working.slot(element);
        // A slot without a scale maps to stop 0, inherit; otherwise the stop is one past the
        // global step.
        return slot.hasScale() ? OsdConfig.scaleStep(slot.scale) + 1 : 0;
    }

    private void setElementColor(String hex) {
        OsdElement element = selected;
        if (element == null || syncing) {
            return;
        }
        // The empty inherit value is stored as is; any other value goes through normalize().
        working.slot(element).color = hex.isEmpty() ? "" : OsdColors.normalize(hex, "");
        changed();
    }

    private void setElementScale(int index) {
        OsdElement element = selected;
        if (element == null || syncing) {
            return;
        }
        // Stop 0 stores 0.0f, the scale this tab writes for no override.
        working.slot(element).scale = index <= 0 ? 0.0f : OsdConfig.scaleAt(index - 1);
        changed();
    }

    /** Sets the primary color; {@code hex} comes from the swatch button or a valid hex field. */
    private void setPrimary(String hex) {
        // An unchanged color returns early, so no change is reported.
        if (syncing || hex.equals(working.color)) {
            return;
        }
        working.color = hex;
        // Both the swatch button and the hex field are mirrored before changed(). A field already
        // holding the same color keeps its own text.
        syncColorWidgets();
        changed();
    }

    private void setWarning(String hex) {
        if (syncing || hex.equals(working.warningColor)) {
            return;
        }
        working.warningColor = hex;
        syncColorWidgets();
        changed();
    }

    /** Mirrors both colors into their swatch buttons and hex fields; suppresses echo. */
    private void syncColorWidgets() {
        // The previous flag is restored instead of cleared, so a call from inside refreshWidgets()
        // leaves that outer suppression in force.
        boolean wasSyncing = syncing;
        syncing = true;
        try {
            if (colorButton != null) {
                colorButton.setValue(working.color);
            }
            if (warningButton != null) {
                warningButton.setValue(working.warningColor);
            }
            syncBox(colorBox, working.color);
            syncBox(warningBox, working.warningColor);
        } finally {
            syncing = wasSyncing;
        }
    }

    /** Mirrors a color into its field unless the field already holds the same color. */
    private static void syncBox(@Nullable EditBox box, String hex) {
        if (box == null) {
            return;
        }
        // Comparing parsed colors leaves a field alone when it already holds the same color, so
        // the text being typed is not overwritten by its own echo.
        if (OsdColors.parseRgb(box.getValue()) != OsdColors.parseRgb(hex)) {
            box.setValue(hex);
        }
        // A mirrored value counts as valid, so any red left by an earlier invalid edit is cleared.
        box.setTextColor(HEX_VALID);
    }

    /**
     * Picks a preset; when manual edits would be overwritten, it waits for
     * confirmation first.
     */
    public void choosePreset(OsdPreset preset) {
        // Picking the active preset again drops any pending one rather than reapplying it.
        if (preset == working.preset) {
            pendingPreset = null;
            refreshWidgets();
            return;
        }
        // Without manual edits nothing would be lost, so the preset applies at once.
        if (working.customized()) {
            // Marking it pending swaps the row to confirm/cancel; the picked preset
            // applies once, on explicit confirmation.
            pendingPreset = preset;
            refreshWidgets();
        } else {
            applyPreset(preset);
        }
    }

    /** Applies the pending preset. */
    public void confirmPreset() {
        OsdPreset preset = pendingPreset;
        if (preset == null) {
            return;
        }
        // Cleared before applying, so the refresh inside applyPreset() already shows the normal
        // row.
        pendingPreset = null;
        applyPreset(preset);
    }

    /** Drops the pending preset and restores the row. */
    public void cancelPreset() {
        pendingPreset = null;
        refreshWidgets();
    }

    private void applyPreset(OsdPreset preset) {
        working.applyPreset(preset);
        // A preset moves elements, so a drag in progress would hold a stale start cell.
        dragging = null;
        edited();
    }

    /** The page last shown, reused when the tab is opened again. */
    private static Page lastPage = Page.STYLE;

    /** Flips between the two parameter pages. */
    public void switchPage() {
        page = page.other();
        lastPage = page;
        if (host != null) {
            // The pages build different widgets, so switching needs a full rebuild rather than a
            // refresh.
            host.rebuild();
        }
    }

    private void updateResetButtons() {
        if (resetButton != null) {
            // Reset layout stays active while the preset was edited or any element carries an
            // override.
            resetButton.active = working.customized() || working.hasElementOverrides();
        }
        if (styleResetButton != null) {
            styleResetButton.active = !styleIsDefault();
        }
    }

    /** Whether the Style page's settings still hold their defaults. */
    private boolean styleIsDefault() {
        // styleIsDefault() and resetStyle() cover the same seven fields. Changing one without the
        // other puts the style reset button's active state out of step with what it resets. Colors
        // compare case-insensitively.
        OsdConfig fresh = new OsdConfig();
        return working.opacity == fresh.opacity
                && working.lineOpacity == fresh.lineOpacity
                && working.scale == fresh.scale
                && fresh.color.equalsIgnoreCase(working.color)
                && fresh.warningColor.equalsIgnoreCase(working.warningColor)
                && working.outline == fresh.outline
                && working.background == fresh.background;
    }

    /** Restores the Style page's defaults; layout and the other options are untouched. */
    private void resetStyle() {
        OsdConfig fresh = new OsdConfig();
        working.opacity = fresh.opacity;
        working.lineOpacity = fresh.lineOpacity;
        working.scale = fresh.scale;
        working.color = fresh.color;
        working.warningColor = fresh.warningColor;
        working.outline = fresh.outline;
        working.background = fresh.background;
        edited();
    }

    /** A config change: refresh the widget mirror and report dirty. */
    private void edited() {
        refreshWidgets();
        changed();
    }

    private void changed() {
        if (host != null) {
            host.changed();
        }
    }

    private static void show(@Nullable AbstractWidget widget, boolean visible) {
        if (widget != null) {
            widget.visible = visible;
        }
    }

    private static void sync(@Nullable OsdSlider slider) {
        if (slider != null) {
            slider.sync();
        }
    }

    private static <T> void sync(@Nullable CycleButton<T> button, T value) {
        if (button != null) {
            button.setValue(value);
        }
    }

    /** Mirrors the working config into the controls. */
    private void refreshWidgets() {
        // Widget setters can fire responders; the flag keeps this mirror from reporting edits. The
        // prior value is restored so that nested calls stay suppressed.
        boolean wasSyncing = syncing;
        syncing = true;
        try {
            OsdPreset pending = pendingPreset;
            // While a preset is pending, the button shows that preset rather than the active one,
            // and confirm and cancel replace reset and page in the same cells.
            sync(presetButton, pending != null ? pending : working.preset);
            show(resetButton, pending == null);
            updateResetButtons();
            show(pageButton, pending == null);
            show(confirmButton, pending != null);
            show(cancelButton, pending != null);
            if (confirmButton != null && pending != null) {
                confirmButton.setMessage(fit(confirmButton.getWidth(),
                        Component.translatable("propwash.osd.editor.preset.confirm",
                                Component.translatable(pending.translationKey())),
                        Component.translatable("propwash.osd.editor.preset.confirm.short")));
            }
            if (pageButton != null) {
                pageButton.setMessage(pageLabel());
            }
            sync(opacitySlider);
            sync(scaleSlider);
            sync(lineSlider);
            sync(outlineButton, working.outline);
            sync(backgroundButton, working.background);
            sync(alertsButton, working.coloredAlerts);
            sync(vanillaButton, !working.hideVanillaHud);
            sync(breakupButton, working.analogBreakup);
            sync(ladderButton, working.pitchLadder);
            sync(ladderStepSlider);
            syncColorWidgets();
            refreshElementControls();
        } finally {
            syncing = wasSyncing;
        }
    }

    /** Shows/hides the per-element controls and mirrors them to the selection; suppresses echo. */
    private void refreshElementControls() {
        boolean wasSyncing = syncing;
        syncing = true;
        try {
            boolean has = selected != null;
            if (elementColorButton != null) {
                elementColorButton.active = has;
                // Without a selection the element controls are both hidden and inactive, so they
                // take no clicks.
                elementColorButton.visible = has;
                elementColorButton.setValue(selectedColor());
            }
            if (elementScaleSlider != null) {
                elementScaleSlider.active = has;
                elementScaleSlider.visible = has;
                elementScaleSlider.sync();
            }
        } finally {
            syncing = wasSyncing;
        }
    }

    /** Makes {@code element} the selected one; {@code null} clears the selection. */
    private void select(@Nullable OsdElement element) {
        // Re-selecting the same element skips the widget refresh.
        if (element == selected) {
            return;
        }
        selected = element;
        refreshElementControls();
    }

    /** Whether a text field owns the keyboard - element nudges must not eat keys. */
    private boolean editingText() {
        return colorBox != null && colorBox.isFocused()
                || warningBox != null && warningBox.isFocused();
    }

    private void clearFocus() {
        if (host != null && host.screen().getFocused() != null) {
            host.screen().setFocused(null);
        }
    }

    public void resetLayout() {
        working.resetLayout();
        pendingPreset = null;
        dragging = null;
        edited();
    }

    @Override
    public void resetDefaults() {
        // A fresh default config replaces the working copy. The selection is cleared as well, so
        // the element controls do not show state from before the reset.
        working = OsdConfig.defaults();
        pendingPreset = null;
        dragging = null;
        selected = null;
        edited();
    }

    @Override
    public void save() {
        // Saving stores a copy() of the working config, matching the copy() taken when the tab
        // opened.
        OsdClient.CONFIG.set(working.copy());
    }

    @Override
    public boolean cancelAction() {
        // Dragging: snap the element back to where it started.
        if (dragging != null) {
            // Cancelling during a drag puts the element back in its start cell and consumes the
            // key.
            working.move(dragging, dragStartCol, dragStartRow);
            dragging = null;
            refreshWidgets();
            return true;
        }
        // A pending preset and a focused hex field are closed first; only then does the
        // host handle the key.
        if (pendingPreset != null) {
            cancelPreset();
            return true;
        }
        if (editingText()) {
            clearFocus();
            return true;
        }
        return false;
    }

    /**
     * Draws the preview with the live OSD, hover and selection outlines, then the element
     * list, its legend, the hints and the tooltips.
     */
    @Override
    public void extract(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        OsdGrid grid = previewGrid;
        if (grid == null || host == null) {
            return; // build() sizes the panes; nothing to draw against yet
        }
        var font = host.font();
        ImageFormat format = FpvImage.editorFormat();
        // layoutImage() replaces previewGrid, so the local copy is read again.
        if (format != imageFormat) { // format changed: re-fit the image
            layoutImage(format);
            grid = previewGrid;
        }
        // Re-evaluated every frame, so the reset buttons follow the config whichever path changed
        // it.
        updateResetButtons();
        animateSample();

        // ---- the preview --------------------------------------------------------
        extractScene(graphics, font);
        graphics.outline(previewX - 1, previewY - 1, previewW + 2, previewH + 2, 0xFF383838);
        // OSD drawing is clipped to the image, so elements do not paint over the bars around it.
        graphics.enableScissor(imageX, imageY, imageX + imageW, imageY + imageH);
        OsdElement hovered;
        try {
            // The snapping grid shows only while dragging.
            if (dragging != null) {
                extractGridLines(graphics, grid);
            }
            renderer.setEditorFocus(selected);
            renderer.setPixelScale(host.minecraft().getWindow().getGuiScale());
            renderer.render(graphics, font, sample, working, grid, grid.textScale(working.scale), null, true);
            // Hover is computed only outside a drag and inside the grid; it feeds both the outline
            // and the tooltip below.
            hovered = dragging == null && grid.contains(mouseX, mouseY)
                    ? renderer.movableAt(mouseX, mouseY) : null;
            if (hovered != null && hovered != selected) {
                outlineBounds(graphics, hovered, HOVER_COLOR);
            }
            // The selection box hugs the drawn bounds; an element that was not drawn gets none.
            if (selected != null && renderer.wasDrawn(selected)) {
                outlineBounds(graphics, selected, SELECT_COLOR);
            }
            extractPendingBanner(graphics, font);
        } finally {
            graphics.disableScissor();
        }

        // ---- element list + settings --------------------------------------------
        extractList(graphics, font, mouseX, mouseY);
        // The more-below bar shows until the list is scrolled to its end.
        if (listScroll < maxScroll()) {
            ThemeDraw.moreBelow(graphics, font, listX + 2, listY + listH + 2, listW - 4);
        }
        // The legend for the fixed-element marker, right below the list.
        int legendY = listBottom() + ROW_GAP;
        graphics.text(font, LEGEND_ICON, listX + 1, legendY, HINT_COLOR, false);
        int legendX = listX + 1 + font.width(LEGEND_ICON) + LABEL_MARGIN;
        ThemeText.wrapped(graphics, font, Component.translatable("propwash.osd.editor.fixed_legend"),
                legendX, legendY, listX + listW - legendX, HINT_COLOR);
        // Without a selection the element controls are hidden; a hint takes their place.
        if (selected == null) {
            // One ROW_GAP below where the element controls would start; the wrapped hint's bottom
            // is reported.
            int hintTop = listBottom() + legendHeight() + ROW_GAP + ROW_GAP;
            reportBottom(hintTop + ThemeText.wrapped(graphics, font,
                    Component.translatable("propwash.osd.editor.element_hint"),
                    listX, hintTop, listW, HINT_COLOR));
        }

        // ---- control hints -------------------------------------------------------
        // Only the Options page has room for the hint below its rows.
        if (page == Page.OPTIONS) {
            // Row 3 is empty on the Options page; rowY(3) includes any wrap shift from the rows
            // above.
            int hintTop = rowY(3) + 3;
            reportBottom(hintTop + ThemeText.wrapped(graphics, font, Component.translatable("propwash.osd.editor.hint"),
                    controlsX, hintTop, controlsW, HINT_COLOR));
        }

        if (hovered != null) {
            ThemeText.tooltipLines(graphics, font,
                    List.of(Component.translatable(hovered.translationKey()),
                            ThemeText.muted(Component.translatable("propwash.osd.editor.hint"))),
                    mouseX, mouseY);
        } else if (inList(mouseX, mouseY)) {
            OsdElement listed = listElementAt(mouseY);
            if (listed != null) {
                ThemeText.tooltipLines(graphics, font, listTooltip(listed), mouseX, mouseY);
            }
        }
    }

    /** The list's hover text: the name, plus a note for fixed elements. */
    private List<Component> listTooltip(OsdElement element) {
        Component name = Component.translatable(element.translationKey());
        if (element.movable()) {
            return List.of(name);
        }
        return List.of(name, ThemeText.muted(Component.translatable("propwash.osd.editor.fixed")));
    }

    /** The preview scene filling the image rectangle, with labelled bars around it when it is smaller than the frame. */
    private void extractScene(GuiGraphicsExtractor graphics, Font font) {
        if (imageW < previewW || imageH < previewH) {
            // Bars outside the image rectangle with the format named in them.
            graphics.fill(previewX, previewY, previewX + previewW, previewY + previewH, 0xFF000000);
            String label = Component.translatable(imageFormat.translationKey()).getString();
            int barW = imageX - previewX;
            // The format name goes only in the left bar, and is skipped when that bar is narrower
            // than the label plus 4 px.
            if (barW >= ThemeText.smallWidth(font, label) + 4) {
                ThemeText.small(graphics, font, label,
                        previewX + (barW - ThemeText.smallWidth(font, label)) / 2,
                        previewY + previewH - 8,
                        HINT_COLOR);
            }
        }
        OsdPreviewScene.draw(graphics, imageX, imageY, imageW, imageH);
    }

    /** A preset awaiting confirmation: a highlighted band over the image bottom naming it. */
    private void extractPendingBanner(GuiGraphicsExtractor graphics, Font font) {
        OsdPreset pending = pendingPreset;
        if (pending == null) {
            return;
        }
        int bannerH = 12;
        // The 12 px banner sits 2 px above the image's bottom edge, inset 2 px at each side.
        int y0 = imageY + imageH - bannerH - 2;
        graphics.fill(imageX + 2, y0, imageX + imageW - 2, y0 + bannerH,
                Palette.withAlpha(0xFF3D2C12, 208));
        String text = Component.translatable("propwash.osd.editor.preset.pending",
                        Component.translatable(pending.translationKey()))
                .getString();
        ThemeText.fitted(graphics, font, text, imageX + 6, y0 + 2, imageW - 12, SELECT_COLOR);
    }

    /** Gentle, continuous motion of the sample data. */
    private void animateSample() {
        // Driven by wall-clock milliseconds, so the motion does not depend on frame rate. Example:
        // the compass starts at 32 degrees and turns 6 degrees per second.
        double t = Util.getMillis() / 1000.0;
        sample.blinkSeconds = t;
        sample.compassDeg = OsdFormat.wrap360(32 + t * 6);
        sample.rollDeg = 14 * Math.sin(t * 0.8);
        sample.pitchDeg = -6 + 4 * Math.sin(t * 0.5);
        sample.stickRoll = (float) Math.sin(t * 0.8) * 0.4f;
        sample.stickPitch = (float) Math.sin(t * 0.5) * 0.3f;
    }

    /** Soft lines at the cell boundaries of the 30 x 16 grid the drag snaps to. */
    private void extractGridLines(GuiGraphicsExtractor graphics, OsdGrid grid) {
        // Only the inner boundaries are drawn, 29 vertical and 15 horizontal lines; the image
        // edges are not repeated.
        for (int col = 1; col < 30; col++) {
            int gx = Math.round(grid.cellLeft(col));
            graphics.fill(gx, imageY, gx + 1, imageY + imageH, GRID_COLOR);
        }
        for (int row = 1; row < 16; row++) {
            int gy = Math.round(grid.cellTop(row));
            graphics.fill(imageX, gy, imageX + imageW, gy + 1, GRID_COLOR);
        }
    }

    /** The element's drawn bounds outlined 1 px outside, at least 2 px in size. */
    private void outlineBounds(GuiGraphicsExtractor graphics, OsdElement element, int color) {
        float[] b = renderer.bounds(element);
        // Flooring the start and ceiling the end keeps fractional bounds inside the outline, and
        // the extra pixel on each side puts the outline outside the drawn content. The 2 px floor
        // keeps empty bounds visible.
        int x0 = (int) Math.floor(b[0]) - 1;
        int y0 = (int) Math.floor(b[1]) - 1;
        int x1 = (int) Math.ceil(b[2]) + 1;
        int y1 = (int) Math.ceil(b[3]) + 1;
        graphics.outline(x0, y0, Math.max(2, x1 - x0), Math.max(2, y1 - y0), color);
    }

    /**
     * The scrollable element list: each row a checkbox and the name, a marker for
     * color or size overrides, and the {@code \u2316} marker on fixed elements.
     */
    private void extractList(GuiGraphicsExtractor graphics, Font font, int mouseX, int mouseY) {
        ThemeDraw.framedBox(graphics, listX, listY, listX + listW, listY + listH, 0xFF121212, 0xFF383838);
        graphics.enableScissor(listX + 1, listY + 1, listX + listW - 1, listY + listH - 1);
        try {
            OsdElement[] all = OsdElement.values();
            for (int i = 0; i < all.length; i++) {
                OsdElement element = all[i];
                // Rows start ROW_GAP below the frame top, the same offset listElementAt()
                // subtracts.
                int rowTop = listY + 2 + i * LIST_ROW - listScroll;
                // Rows wholly above or below the frame are skipped; partly visible rows are
                // clipped by the scissor.
                if (rowTop + LIST_ROW < listY || rowTop > listY + listH) {
                    continue;
                }
                // Hover also requires the pointer inside the frame, so a row clipped at the edge
                // does not light up from outside it.
                boolean hover = mouseX >= listX && mouseX < listX + listW
                        && mouseY >= rowTop && mouseY < rowTop + LIST_ROW
                        && mouseY >= listY && mouseY < listY + listH;
                ThemeDraw.selection(graphics, listX + 1, rowTop, listX + listW - 1, rowTop + LIST_ROW,
                        element == selected, hover);

                OsdConfig.Slot slot = working.slot(element);
                int boxX = listX + 4;
                int boxY = rowTop + 2;
                ThemeDraw.checkbox(graphics, boxX, boxY, CHECK_SIZE, slot.enabled,
                        new WidgetState(true, hover, false, false));
                int textColor = slot.enabled ? 0xFFE8E8E8 : HINT_COLOR;
                int nameX = boxX + CHECK_SIZE + 5;
                ThemeText.fitted(graphics, font, Component.translatable(element.translationKey()),
                        nameX, rowTop + 2, listX + listW - LIST_MARKER_SPACE - nameX, textColor);
                int markerX = listX + listW - 12;
                // A color override shows as a square in that color; a size-only override
                // as a small mark.
                if (slot.hasColor()) {
                    int rgb = OsdColors.rgbOr(slot.color, 0xFFFFFF);
                    // rgbOr yields RGB only; OR-ing in the alpha byte makes the square opaque.
                    graphics.fill(markerX - 7, rowTop + 3, markerX - 2, rowTop + 8, 0xFF000000 | rgb);
                } else if (slot.hasScale()) {
                    graphics.fill(markerX - 6, rowTop + 5, markerX - 3, rowTop + 7, SELECT_COLOR);
                }
                if (!element.movable()) {
                    graphics.text(font, LEGEND_ICON, markerX, rowTop + 2, HINT_COLOR, false);
                }
            }
        } finally {
            graphics.disableScissor();
        }
        // Only scrollable lists get a scrollbar.
        int contentHeight = listContentHeight();
        if (contentHeight > listH) {
            // The bar sits in a 3 px strip inside the right border; mouseClicked() treats the last
            // 6 px of the list as its grab area.
            ThemeDraw.scrollbar(graphics, listX + listW - 1 - 3, listY + 1, listH - 2,
                    contentHeight, listScroll, draggingListBar);
        }
    }

    private int maxScroll() {
        return Math.max(0, listContentHeight() - listH);
    }

    /** Height of all list rows plus the top and bottom padding. */
    private int listContentHeight() {
        // Example: 20 elements would give 20 * 12 + 4 = 244 px.
        return OsdElement.values().length * LIST_ROW + 2 * ROW_GAP;
    }

    /**
     * The fixed-element legend's wrapped height under the current list width; build and
     * render both measure through here.
     */
    private int legendHeight() {
        var font = host.font();
        // The legend wraps beside its icon: the list width minus the icon, its margin and 1 px,
        // with a 20 px floor.
        int width = Math.max(20, listW - 1 - font.width(LEGEND_ICON) - LABEL_MARGIN);
        int text = ThemeText.wrappedHeight(font,
                Component.translatable("propwash.osd.editor.fixed_legend"), width);
        // The legend takes at least LEGEND_HEIGHT even when its text fits on one short line.
        return Math.max(LEGEND_HEIGHT, text + 2 * ROW_GAP);
    }

    /** Bottom edge of the element list frame, including the "more below" bar when it scrolls. */
    private int listBottom() {
        return listY + listH + (listContentHeight() > listH ? MORE_HEIGHT : 0);
    }

    private void clampScroll() {
        listScroll = Math.clamp(listScroll, 0, maxScroll());
    }

    private boolean inList(double mx, double my) {
        return mx >= listX && mx < listX + listW && my >= listY && my < listY + listH;
    }

    private @Nullable OsdElement listElementAt(double my) {
        // Example: listY 0, listScroll 24 and the pointer at y 30 give (30 - 2 + 24) / 12 = 4.33,
        // the fifth element. A pointer in the top padding with no scroll gives -1 and no element.
        int index = (int) Math.floor((my - listY - ROW_GAP + listScroll) / LIST_ROW);
        OsdElement[] all = OsdElement.values();
        return index >= 0 && index < all.length ? all[index] : null;
    }

    // ---- Input --------------------------------------------------------------------

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // Only button 1 is handled; other buttons return false and reach the host.
        if (event.button() != 1 || previewGrid == null) {
            return false;
        }
        double mx = event.x();
        double my = event.y();
        // Clicks in the preview are consumed even on empty space, where they clear the selection.
        if (previewGrid.contains(mx, my)) {
            clearFocus();
            OsdElement hit = renderer.movableAt(mx, my);
            // Clicking an element selects it; empty space deselects.
            select(hit);
            if (hit != null) {
                beginDrag(hit, mx, my);
            }
            return true;
        }
        // The scrollbar strip at the list's right edge.
        if (inList(mx, my) && maxScroll() > 0 && mx >= listX + listW - 3 - 3) {
            clearFocus();
            draggingListBar = true;
            dragListBar(my);
            return true;
        }
        if (inList(mx, my)) {
            clearFocus();
            OsdElement element = listElementAt(my);
            if (element != null) {
                // The checkbox zone runs to 15 px from the frame edge (4 + CHECK_SIZE + 3). A
                // double click anywhere on the row also toggles.
                boolean onCheckbox = mx < listX + 4 + CHECK_SIZE + LABEL_MARGIN;
                if (onCheckbox || doubleClick) {
                    toggle(element);
                }
                select(element);
            }
            return true;
        }
        return false;
    }

    /** Starts a drag on a movable element, remembering its start cell and grab offset. */
    public void beginDrag(OsdElement element, double mx, double my) {
        OsdGrid grid = previewGrid;
        // Fixed elements never start a drag.
        if (grid == null || !element.movable()) {
            return;
        }
        OsdConfig.Slot slot = working.slot(element);
        dragging = element;
        dragStartCol = slot.col;
        dragStartRow = slot.row;
        // Grab offset against the element's anchor in its cell.
        grabDx = (float) (mx - grid.anchorX(slot.col, element.align()));
        grabDy = (float) (my - grid.cellTop(slot.row));
    }

    /** Snapping drag: the element's anchor follows the cursor, rounded to the nearest cell. */
    public void dragTo(double mx, double my) {
        OsdGrid grid = previewGrid;
        OsdElement element = dragging;
        if (grid == null || element == null) {
            return;
        }
        double anchorX = mx - grabDx;
        double anchorY = my - grabDy;
        // The anchor snaps to the nearest column boundary. Example: an anchor 2.6 cell widths from
        // the grid's left rounds to 3, which a right-aligned element takes as column 2.
        int col = (int) Math.round(((anchorX - grid.left()) / grid.cellWidth()));
        if (element.align() == OsdElement.Align.RIGHT) {
            col--;
        }
        int row = (int) Math.round((anchorY - grid.top()) / grid.cellHeight());
        OsdConfig.Slot slot = working.slot(element);
        // Clamping keeps the element on the grid when the cursor leaves the image.
        int newCol = OsdGrid.clampCol(col);
        int newRow = OsdGrid.clampRow(row);
        // The config changes only when the cell changes, so moving within a cell reports nothing.
        if (slot.col != newCol || slot.row != newRow) {
            working.move(element, newCol, newRow);
            edited();
        }
    }

    public void endDrag() {
        dragging = null;
    }

    public boolean isDragging() {
        return dragging != null;
    }

    /** Flips an element's visibility. */
    public void toggle(OsdElement element) {
        OsdConfig.Slot slot = working.slot(element);
        slot.enabled = !slot.enabled;
        edited();
    }

    private void dragListBar(double my) {
        listScroll = (int) Math.round(ScrollMath.dragOffset(my - (listY + 1), listContentHeight(), listH - 2));
        clampScroll();
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) {
        if (draggingListBar) {
            dragListBar(event.y());
            return true;
        }
        if (dragging == null) {
            return false;
        }
        dragTo(event.x(), event.y());
        return true;
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        if (draggingListBar) {
            draggingListBar = false;
            return true;
        }
        if (dragging == null) {
            return false;
        }
        endDrag();
        return true;
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        if (!inList(mouseX, mouseY)) {
            return false;
        }
        int before = listScroll;
        // Two rows per notch.
        listScroll -= (int) Math.round(scrollY * LIST_ROW * 2);
        clampScroll();
        return listScroll != before;
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        OsdElement element = selected;
        // A focused hex field keeps the keys. Without a selection no key is consumed.
        if (element == null || editingText()) {
            return false;
        }
        // Comma toggles visibility for any element, fixed ones included; the arrows below move
        // only movable ones.
        if (event.key() == 54) {
            toggle(element);
            return true;
        }
        int dc = event.isLeft() ? -1 : event.isRight() ? 1 : 0;
        int dr = event.isUp() ? -1 : event.isDown() ? 1 : 0;
        if ((dc != 0 || dr != 0) && element.movable()) {
            OsdConfig.Slot slot = working.slot(element);
            working.move(element, slot.col + dc, slot.row + dr);
            edited();
            return true;
        }
        return false;
    }

    /** The control page below the preview. */
    public enum Page {
        STYLE,
        OPTIONS;

        Page other() {
            return this == STYLE ? OPTIONS : STYLE;
        }

        String translationKey() {
            return "propwash.osd.editor.page." + name().toLowerCase(Locale.ROOT);
        }
    }
}
