/*
 * Builds the race settings tab on a lazily created working copy of the shared RaceConfig, and
 * draws a help paragraph and an assist preflight checklist below the settings. Each widget
 * callback writes into that copy and calls host.changed(); only save pushes a copy back into
 * RaceConfig.CONFIG. build measures the help text with layoutHelp, lays the widgets out in one or
 * two columns depending on width, and records checkTop. extract then draws from the fields that
 * build filled in (helpLines, helpTop, helpBottom, checkTop). Its checklist pass reports the tab's
 * real bottom, replacing the estimate made in build. The checklist result is cached and recomputed
 * at most every CHECK_MILLIS.
 */
package de.synetra.propwash.race.client;

import de.synetra.propwash.race.AssistChecklist;
import de.synetra.propwash.race.GateMounting;
import de.synetra.propwash.race.GatePlacement;
import de.synetra.propwash.ui.client.config.ConfigTab;
import de.synetra.propwash.ui.client.config.StepSlider;
import de.synetra.propwash.ui.client.theme.Metrics;
import de.synetra.propwash.ui.client.theme.ThemeDraw;
import de.synetra.propwash.ui.client.theme.ThemeStats;
import de.synetra.propwash.ui.client.theme.ThemeText;
import de.synetra.propwash.ui.client.widget.FlatButton;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.IntConsumer;
import java.util.function.IntFunction;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.CycleButton;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Util;

import org.jspecify.annotations.Nullable;

/**
 * The race config tab: the race assist's settings plus the leaderboard entry and the assist
 * preflight checklist.
 *
 * <p>All settings live in one {@link RaceConfig} ({@code CONFIG}), so this tab edits a
 * {@linkplain #working working copy} and commits it as one unit on save.</p>
 */
public final class RaceConfigTab extends ConfigTab {
    /**
     * Content-width threshold below which the toggles drop to a single column.
     */
    public static final int TWO_COLUMN_WIDTH = 386;

    /**
     * Top of the laps slider; a stored lap count above 20 is shown clamped to 20, and it is only
     * rewritten if the slider is moved.
     */
    private static final int SLIDER_MAX_LAPS = 20;
    /**
     * Rows are ROW apart while widgets are WIDGET_HEIGHT tall, which leaves a 2 px gap between
     * stacked widgets.
     */
    private static final int ROW = 16;        // grid spacing (two-column pairing unit)
    private static final int WIDGET_HEIGHT = 14; // button height inside one grid cell
    private static final int GAP = 6;
    private static final int HEADER_HEIGHT = 14;
    private static final int LINE_HEIGHT = 10;
    // Wrap width of the full help text tooltip.
    private static final int TOOLTIP_WIDTH = 260;
    private static final int DOT_INDENT = 9; // indent of checklist labels past the status dot
    private static final long CHECK_MILLIS = 250L; // re-run the checklist this often while open

    /**
     * Null until working() or resetDefaults runs; save skips a null copy, so opening the tab
     * without touching anything writes nothing.
     */
    private RaceConfig working;
    private final List<FormattedCharSequence> helpLines = new ArrayList<>();
    private boolean helpTruncated;
    private int helpTop;
    private int helpBottom;
    private int checkTop;
    /**
     * Cached checklist result, paired with checkAt, the Util.getMillis() time it was computed.
     */
    private AssistPreflight.@Nullable Result check;
    private long checkAt;
    /**
     * Set by extractCheck on each draw and exposed through checkRowsDrawn.
     */
    private int checkRows;

    @Override
    public String id() {
        return "race";
    }

    @Override
    public Component title() {
        return Component.translatable("propwash.race.config.title");
    }

    @Override
    public int order() {
        return 600;
    }

    /** The pending, uncommitted edits (created on first use; identical to disk until touched). */
    RaceConfig working() {
        // The first call snapshots the current config, so every later callback edits this same
        // instance.
        if (working == null) {
            working = RaceConfig.CONFIG.get().copy();
        }
        return working;
    }

    /** The content width, at least 40 px — the wrap width of the help text and the checklist. */
    private int innerWidth() {
        // width is the tab's content width from ConfigTab; the 40 px floor keeps wrap widths
        // positive on very narrow layouts.
        return Math.max(40, width);
    }

    @Override
    protected void build() {
        RaceConfig config = working();
        // For example, width 400 gives two columns and width 385 gives one, each as wide as
        // Metrics.columnWidth allows.
        int columns = width >= TWO_COLUMN_WIDTH ? 2 : 1;
        int columnWidth = Metrics.columnWidth(width, columns);

        // race fills the left column and display the right one; in a single column, display
        // follows race.
        List<AbstractWidget> race = new ArrayList<>();
        List<AbstractWidget> display = new ArrayList<>();

        // Race run: how many laps a match has (0 = endless) and the countdown timing.
        // The countdown slider is wired to its toggle and grays out with it.
        StepSlider laps = slider(columnWidth, 0, SLIDER_MAX_LAPS, Math.min(config.laps, SLIDER_MAX_LAPS),
                v -> v == 0
                        ? Component.translatable("propwash.race.config.laps_endless")
                        : Component.translatable("propwash.race.config.laps", v),
                v -> working().laps = v);
        laps.setTooltip(Tooltip.create(Component.translatable("propwash.race.config.laps.tooltip")));
        race.add(laps);
        StepSlider seconds = slider(columnWidth, 1, 10, config.countdownSeconds,
                v -> Component.translatable("propwash.race.config.countdown_seconds", v),
                v -> working().countdownSeconds = v);
        seconds.setTooltip(Tooltip.create(Component.translatable("propwash.race.config.countdown_seconds.tooltip")));
        // The dependent slider is created before its toggle because the toggle's callback captures
        // it, but it is added after, so it sits directly under that toggle.
        seconds.active = config.countdown;
        race.add(toggle(columnWidth, "countdown", config.countdown, v -> {
            working().countdown = v;
            seconds.active = v;
        }));
        race.add(seconds);
        display.add(toggle(columnWidth, "start_hint", config.startHint, v -> working().startHint = v));
        display.add(toggle(columnWidth, "messages", config.showMessages, v -> working().showMessages = v));
        race.add(toggle(columnWidth, "start_lights", config.startLights, v -> working().startLights = v));
        display.add(toggle(columnWidth, "ghost", config.ghost, v -> working().ghost = v));
        display.add(toggle(columnWidth, "record_ghost", config.recordGhost, v -> working().recordGhost = v));
        // Race line gate count: wired to its toggle and grayed out with it.
        StepSlider lineGates = slider(columnWidth, 1, 8, config.raceLineGates,
                v -> Component.translatable(v == 1 ? "propwash.race.config.race_line_gates.one"
                        : "propwash.race.config.race_line_gates", v),
                v -> working().raceLineGates = v);
        lineGates.setTooltip(Tooltip.create(Component.translatable("propwash.race.config.race_line_gates.tooltip")));
        // Same wiring as the countdown pair: the initial enabled state comes from the config, and
        // later changes come from the race_line toggle.
        lineGates.active = config.raceLine;
        race.add(toggle(columnWidth, "race_line", config.raceLine, v -> {
            working().raceLine = v;
            lineGates.active = v;
        }));
        race.add(lineGates);
        display.add(toggle(columnWidth, "report", config.reportResults, v -> working().reportResults = v));
        // Boxes each GatePlacement.STEPS value into a list that the cycle button can iterate.
        List<Float> steps = new ArrayList<>();
        for (float step : GatePlacement.STEPS) {
            steps.add(step);
        }
        // The initial value is the stored step after GatePlacement.validStep, and each value's
        // label shows GateMounting.degrees of that step.
        CycleButton<Float> rotateStep = CycleButton.builder(
                        v -> Component.translatable("propwash.race.config.rotate_step.value",
                                GateMounting.degrees(v)),
                        GatePlacement.validStep(config.gateRotateStep))
                .withValues(steps)
                .create(0, 0, columnWidth, WIDGET_HEIGHT,
                        Component.translatable("propwash.race.config.rotate_step"),
                        (cycle, v) -> {
                            working().gateRotateStep = v;
                            host.changed();
                        });
        rotateStep.setTooltip(Tooltip.create(
                Component.translatable("propwash.race.config.rotate_step.tooltip", GateMountKeys.keyName())));
        display.add(rotateStep);

        // The leaderboard entry sits at the end of the race column.
        FlatButton board = new FlatButton(0, 0, columnWidth, WIDGET_HEIGHT,
                Component.translatable("propwash.race.config.leaderboard"), FlatButton.Style.NORMAL,
                () -> LeaderboardScreen.open(host.screen()));
        board.setTooltip(Tooltip.create(Component.translatable("propwash.race.config.leaderboard.tooltip")));
        race.add(board);

        // Two columns align row-by-row; the help paragraph just takes the lines it needs.
        int rows = columns == 2 ? Math.max(race.size(), display.size()) : race.size() + display.size();
        // The last row needs no trailing spacing: 7 rows give 7 * 16 - 2 = 110 px.
        int widgetsHeight = rows * ROW - (ROW - WIDGET_HEIGHT);
        // With an effectively unlimited height, maxLines far exceeds any wrap result, so every
        // help line is kept.
        layoutHelp(Integer.MAX_VALUE / 2);
        // For example, 3 help lines place the widgets at y + 14 + 30 + 6 = y + 50, and no help
        // lines place them at y + 14.
        int top = y + HEADER_HEIGHT + helpLines.size() * LINE_HEIGHT + (helpLines.isEmpty() ? 0 : GAP);
        int left = x;

        // The checklist section starts below the widgets; its real height is reported while drawing.
        checkTop = top + widgetsHeight + GAP * 2;
        // Provisional bottom of one title plus one line, replaced each frame by the end that
        // extractCheck returns.
        reportBottom(checkTop + HEADER_HEIGHT + LINE_HEIGHT);

        if (columns == 2) {
            column(race, left, top, ROW);
            column(display, left + columnWidth + GAP, top, ROW);
        } else {
            List<AbstractWidget> all = new ArrayList<>(race);
            all.addAll(display);
            column(all, left, top, ROW);
        }
    }

    /**
     * Stacks the widgets top to bottom, row pixels apart, and registers each one with the host.
     */
    private void column(List<AbstractWidget> widgets, int left, int top, int row) {
        for (int i = 0; i < widgets.size(); i++) {
            AbstractWidget widget = widgets.get(i);
            widget.setPosition(left, top + i * row);
            host.addWidget(widget);
        }
    }

    /** Word-wraps the help paragraph for {@link #innerWidth()}, ending in an ellipsis when cut. */
    private void layoutHelp(int availableHeight) {
        helpLines.clear();
        Font font = host.font();
        int width = innerWidth();
        List<FormattedText> lines = font.splitIgnoringLanguage(Component.translatable("propwash.race.config.help"), width);
        // The count of whole LINE_HEIGHT lines that fit, never negative.
        int maxLines = Math.max(0, availableHeight / LINE_HEIGHT);
        helpTruncated = lines.size() > maxLines;
        int shown = Math.min(lines.size(), maxLines);
        Language language = Language.getInstance();
        for (int i = 0; i < shown; i++) {
            FormattedText line = lines.get(i);
            // The last visible line of a cut paragraph is trimmed to leave room for the ellipsis,
            // then the ellipsis is appended.
            if (helpTruncated && i == shown - 1) {
                int room = Math.max(0, width - font.width(CommonComponents.ELLIPSIS));
                line = FormattedText.composite(font.substrByWidth(line, room), CommonComponents.ELLIPSIS);
            }
            // Converts each line into visual order for drawing.
            helpLines.add(language.getVisualOrder(line));
        }
        helpTop = y + HEADER_HEIGHT;
        // helpBottom covers at least one line even with no help lines, and extract uses it as the
        // bottom of the hover area.
        helpBottom = helpTop + Math.max(LINE_HEIGHT, shown * LINE_HEIGHT);
    }

    /** A cycle-button toggle bound to one working-copy boolean, with its own tooltip line. */
    private CycleButton<Boolean> toggle(int width, String key, boolean value, Consumer<Boolean> setter) {
        // Each toggle label and tooltip is looked up under the same key prefix, with ".tooltip"
        // appended for the tooltip.
        CycleButton<Boolean> button = CycleButton.onOffBuilder(value)
                .create(0, 0, width, WIDGET_HEIGHT,
                        Component.translatable("propwash.race.config." + key),
                        (cycle, v) -> {
                            setter.accept(v);
                            host.changed();
                        });
        button.setTooltip(Tooltip.create(Component.translatable("propwash.race.config." + key + ".tooltip")));
        return button;
    }

    @Override
    public void extract(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        Font font = host.font();
        int left = x;
        ThemeDraw.sectionTitle(graphics, font, Component.translatable("propwash.race.config.header"),
                left, y, innerWidth());

        // Help lines are drawn from helpTop downward, one LINE_HEIGHT apart, matching the space
        // reserved in build.
        int lineY = helpTop;
        if (helpTruncated) {
            ThemeStats.cut(Component.translatable("propwash.race.config.help").getString(),
                    helpLines.size() + " Zeilen");
        }
        for (FormattedCharSequence line : helpLines) {
            ThemeText.text(graphics, font, line, left, lineY, -5197648);
            lineY += LINE_HEIGHT;
        }

        // The checklist's end is the tab's bottom.
        reportBottom(extractCheck(graphics, font, left));

        // The hover area runs from the tab's top, header included, down to helpBottom, across the
        // full inner width.
        boolean overHelp = mouseX >= left && mouseX < left + innerWidth()
                && mouseY >= y && mouseY < helpBottom;
        // The full paragraph is shown as a wrapped tooltip only when layoutHelp cut lines from it.
        if (helpTruncated && overHelp) {
            ThemeText.tooltipWrapped(graphics, font, Component.translatable("propwash.race.config.help"),
                    TOOLTIP_WIDTH, mouseX, mouseY);
        }
    }

    /** The cached checklist verdict, re-run once it is {@link #CHECK_MILLIS} old. */
    public AssistPreflight.Result assistCheck() {
        long now = Util.getMillis();
        AssistPreflight.Result result = check;
        // Recomputes when there is no result, when it is at least 250 ms old, or when the clock
        // has gone backwards. With checkAt 1000, the cached result is reused at 1249 and
        // recomputed at 1250.
        if (result == null || now - checkAt >= CHECK_MILLIS || now < checkAt) {
            result = AssistPreflight.check(Minecraft.getInstance());
            check = result;
            checkAt = now;
        }
        return result;
    }

    /** The y where the checklist section begins. */
    public int checkTop() {
        return checkTop;
    }

    /** Checklist rows drawn in the last frame. */
    public int checkRowsDrawn() {
        return checkRows;
    }

    /**
     * Draws the checklist section from checkTop and returns the y just below its last row, which
     * becomes the tab's bottom.
     */
    private int extractCheck(GuiGraphicsExtractor graphics, Font font, int left) {
        AssistPreflight.Result result = assistCheck();
        int width = innerWidth();
        int y = checkTop;
        ThemeDraw.sectionTitle(graphics, font, Component.translatable("propwash.race.preflight.title"),
                left, y, width);
        y += HEADER_HEIGHT;

        // The intro text leads, then the verdict.
        y += ThemeText.wrapped(graphics, font, Component.translatable("propwash.race.preflight.intro"),
                left, y, width, -6908266) + 2;
        // The verdict's colour depends on result.clean(), and each wrapped block adds a few pixels
        // of spacing after it.
        y += ThemeText.wrapped(graphics, font, result.summary(),
                left, y, width, result.clean() ? -10762149 : -1007568) + 3;

        // Rows: status dot, label, wrapped detail.
        int labelWidth = 0;
        // The label column is as wide as the widest label.
        for (AssistPreflight.Row row : result.rows()) {
            labelWidth = Math.max(labelWidth, font.width(row.label()));
        }
        // The label column is capped at max(40, width / 3). At width 300 the cap is 100, so a 130
        // px label wraps within 100 px.
        labelWidth = Math.min(labelWidth, Math.max(40, width / 3));
        // With width 300 and labelWidth 100, details start at left + 115 and get 185 px, never
        // less than 40.
        int textLeft = left + DOT_INDENT + labelWidth + GAP;
        int textWidth = Math.max(40, left + width - textLeft);
        int drawn = 0;
        for (AssistPreflight.Row row : result.rows()) {
            // Maps each checklist status to its dot colour; the switch covers OK, FLAGGED and
            // INFO.
            int status = switch (row.status()) {
                case OK -> -10762149;
                case FLAGGED -> -1007568;
                case INFO -> -6908266;
            };
            ThemeDraw.dot(graphics, left + 3, y + 3, status);
            int labelHeight = ThemeText.wrapped(graphics, font, row.label(), left + DOT_INDENT, y,
                    labelWidth, -1513240);
            int height = ThemeText.wrapped(graphics, font, row.detail(), textLeft, y, textWidth,
                    row.status() == AssistChecklist.Status.FLAGGED ? -1007568 : -5197648);
            // Each row is as tall as its taller wrapped column, at least LINE_HEIGHT, plus 2 px.
            y += Math.max(LINE_HEIGHT, Math.max(labelHeight, height)) + 2;
            drawn++;
        }
        // Records how many rows this frame drew, for checkRowsDrawn.
        checkRows = drawn;
        return y;
    }

    @Override
    public void resetDefaults() {
        // Replaces the pending edits with defaults. Nothing reaches CONFIG until save, and rebuild
        // recreates the widgets so they show the new values.
        working = new RaceConfig();
        host.changed();
        host.rebuild();
    }

    @Override
    public void save() {
        // Commits all edits as one unit.
        if (working != null) {
            // Stores a copy rather than working itself, so the tab keeps editing its own instance
            // after saving.
            RaceConfig.CONFIG.set(working.copy());
        }
    }

    private StepSlider slider(int width, int min, int max, int initial, IntFunction<Component> message,
                              IntConsumer onChange) {
        // Steps of 1.0 between min and max; each value is rounded to an int before it reaches the
        // label function or the change callback.
        return new StepSlider(0, 0, width, WIDGET_HEIGHT, min, max, 1.0, initial,
                v -> message.apply((int) Math.round(v)),
                v -> {
                    onChange.accept((int) Math.round(v));
                    host.changed();
                });
    }
}
