package de.synetra.propwash.ui.client.tab;

import de.synetra.propwash.build.AccessoryType;
import de.synetra.propwash.build.DroneBuild;
import de.synetra.propwash.build.PartWear;
import de.synetra.propwash.client.render.DronePreview;
import de.synetra.propwash.content.BuildTexts;
import de.synetra.propwash.content.Numbers;
import de.synetra.propwash.core.PartCategory;
import de.synetra.propwash.server.client.ClientWorldRules;
import de.synetra.propwash.sim.BuildAnalysis;
import de.synetra.propwash.sim.BuildWarning;
import de.synetra.propwash.sim.Telemetry;
import de.synetra.propwash.ui.SpeedUnit;
import de.synetra.propwash.ui.client.DroneContext;
import de.synetra.propwash.ui.client.PilotGuard;
import de.synetra.propwash.ui.client.UiConfig;
import de.synetra.propwash.ui.client.theme.ThemeDraw;
import de.synetra.propwash.ui.client.theme.ThemeText;

import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Util;

import org.jspecify.annotations.Nullable;

/**
 * Overview tab: drone card with preview and part list, analysis panel, build
 * warnings and live telemetry. From 300 px inner width, when every row and the
 * card title fit into half the width on one line, the drone card sits on the
 * left and the other panels stack on the right; otherwise everything stacks in
 * a single column. The tab scrolls as a whole.
 *
 * <p>From {@value #TELEMETRY_TWO_COLUMNS} px panel width the telemetry rows and
 * the four motor bars can sit side by side; below that the bars go under the
 * rows.
 */
public final class OverviewTab extends UiTab {

    public static final String ID = "overview";

    // a point between two digits; only that is replaced by the locale's
    // decimal separator. The separator is quoted (Matcher.quoteReplacement)
    // so it is never read as a group reference
    private static final Pattern DECIMAL_POINT = Pattern.compile("(?<=\\d)\\.(?=\\d)");

    private static final int LINE = 10;
    private static final int ROW_GAP = 10;

    private static final int PREVIEW_HEIGHT = 60;

    // motor bar layout: minimum row pitch, bar height, gap, and the smallest
    // width that must remain for the bars beside the telemetry rows
    static final int MOTOR_ROW = 8;
    static final int MOTOR_BAR = 6;
    static final int MOTOR_GAP = 2;
    static final int MOTOR_MIN_WIDTH = 64;
    static final int TELEMETRY_TWO_COLUMNS = 260;
    static final int TELEMETRY_GAP = 10;
    static final int TELEMETRY_ROWS = 50;

    private record Row(Component label, String value, int color) {
    }

    /**
     * analysis belongs to analysedBuild; a null analysis with a set build means that build's
     * analysis threw.
     */
    private @Nullable DroneBuild analysedBuild;
    private @Nullable BuildAnalysis analysis;
    /**
     * The height last handed to the scroll.
     */
    private int contentHeight;

    @Override
    public String id() {
        return ID;
    }

    @Override
    public Component title() {
        return Component.translatable("propwash.ui.tab.overview");
    }

    @Override
    public int order() {
        return 100;
    }

    // nothing to reset: the overview shows the configuration, edits nothing
    // itself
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
        beginScroll();
        // The viewport height serves as first content height; extract measures the real one.
        contentHeight = height;
        endScroll(contentHeight);
    }

    // the analysis is only recomputed when the build changes, cached after
    // that. A failing analysis leaves the tab without numbers instead of
    // crashing it.
    private @Nullable BuildAnalysis analysis(DroneBuild build) {
        // analysedBuild is set before the analysis runs. A build whose analysis throws is tried
        // once and then shows no numbers until the build changes, instead of failing again every
        // frame. On the first call analysedBuild is null and equals returns false.
        if (!build.equals(analysedBuild)) {
            analysedBuild = build;
            try {
                analysis = BuildAnalysis.of(build);
            } catch (RuntimeException e) {
                analysis = null;
            }
        }
        return analysis;
    }

    @Override
    public void extract(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        DroneContext context = context();
        DroneBuild build = context.build();
        BuildAnalysis a = analysis(build);
        int w = innerWidth();
        int left = x;
        int top = top();

        List<Row> analysisRows = a != null ? analysisRows(build, a) : List.of();
        List<Row> partRows = partRows(build);
        // 8 px gap between the columns: w = 300 gives 146 per column. Rows are checked against
        // half - 12 because they are drawn 6 px in from each panel edge.
        int half = (w - 8) / 2;
        boolean twoColumns = w >= 300
                && oneLine(analysisRows, half - 12) && oneLine(partRows, half - 12)
                && font().width(cardTitle(context)) <= half - 10;
        int cardWidth = twoColumns ? half : w;

        // 16 px title, at least one LINE so the no-analysis text fits, then 4 px below.
        int analysisHeight = 16 + Math.max(LINE, rowsHeight(analysisRows, cardWidth - 12)) + 4;
        // Card height without the preview: 16 px title, 4 px under the preview, the part rows and
        // 8 px padding. The preview height is added later.
        int cardChrome = 16 + 4 + rowsHeight(partRows, cardWidth - 12) + 8;
        int used;
        if (twoColumns) {
            int rx = left + cardWidth + 8;
            analysisPanel(g, analysisRows, rx, top, cardWidth, analysisHeight);
            int ry = top + analysisHeight + 8;
            ry = warnings(g, build, a, rx, ry, cardWidth);
            ry = telemetry(g, context, rx, ry, cardWidth);
            // the drone card is at least as tall as the right column,
            // its preview fills the remaining space
            int columnBottom = ry - 8;
            // The card also reaches down to 4 px above the bottom of the visible area.
            int cardHeight = Math.max(columnBottom - top, height - 4);
            // Math.clamp throws when its lower bound exceeds the upper one, so the upper bound is
            // raised to PREVIEW_HEIGHT for cards narrower than 60 px. Otherwise the preview is at
            // most as tall as the card is wide: width 146, card 300 and chrome 150 give 146.
            int preview = Math.clamp(cardHeight - cardChrome, PREVIEW_HEIGHT, Math.max(PREVIEW_HEIGHT, cardWidth));
            // Recomputed because the clamp can change the preview. Raised to 60 it makes the card
            // taller than the first estimate; capped at the width it still leaves the card no
            // shorter than the right column.
            cardHeight = Math.max(columnBottom - top, cardChrome + preview);
            droneCard(g, context, build, partRows, left, top, cardWidth, cardHeight, preview);
            used = Math.max(cardHeight, columnBottom - top);
        } else {
            // the drone card carries the weight in the narrow variant too:
            // 2/5 of the width, between 60 and 120 px
            int preview = Math.clamp(w * 2 / 5, PREVIEW_HEIGHT, 120);
            int cardHeight = cardChrome + preview;
            droneCard(g, context, build, partRows, left, top, w, cardHeight, preview);
            int y = top + cardHeight + 8;
            analysisPanel(g, analysisRows, left, y, w, analysisHeight);
            y += analysisHeight + 8;
            y = warnings(g, build, a, left, y, w);
            y = telemetry(g, context, left, y, w);
            used = y - top;
        }

        // The real height is only known after drawing, so the scroll is resized here whenever it
        // differs, and the offset is read back from the scroll afterwards.
        if (scroll != null && used != contentHeight) {
            contentHeight = used;
            scroll.setContentHeight(used);
            scrollOffset = scroll.offset();
        }
        extractScrollbar(g);
    }

    private void analysisPanel(GuiGraphicsExtractor g, List<Row> rows, int x0, int y0, int width, int height) {
        ThemeDraw.panel(g, x0, y0, x0 + width, y0 + height);
        ThemeDraw.panelTitle(g, font(), Component.translatable("propwash.ui.overview.analysis"), x0, y0, x0 + width);
        int ry = y0 + 16;
        // The rows are empty only without an analysis; analysisHeight reserves one LINE for this
        // text.
        if (rows.isEmpty()) {
            ThemeText.text(g, font(), Component.translatable("propwash.ui.overview.no_analysis"),
                    x0 + 6, ry, -6908266);
        }
        for (Row row : rows) {
            ry += row(g, row, x0 + 6, ry, width - 12);
        }
    }

    // the card title names the drone whose parts are listed
    private static Component cardTitle(DroneContext context) {
        return context.hasDrone()
                ? context.name()
                : Component.translatable("propwash.ui.overview.no_drone");
    }

    // whether all rows stay in one line for this width
    private boolean oneLine(List<Row> rows, int width) {
        for (Row row : rows) {
            if (!ThemeText.pairFits(font(), row.label(), Component.literal(row.value()), width, LINE)) {
                return false;
            }
        }
        return true;
    }

    // summed height the rows take with that width
    private int rowsHeight(List<Row> rows, int width) {
        int height = 0;
        for (Row row : rows) {
            height += ThemeText.pairHeight(
                    font(), row.label(), Component.literal(row.value()), width, LINE);
        }
        return height;
    }

    private static List<Row> partRows(DroneBuild build) {
        List<Row> rows = new java.util.ArrayList<>();
        for (PartCategory category : PartCategory.values()) {
            Component label = Component.translatable(category.translationKey());
            String part;
            try {
                part = category == PartCategory.ACCESSORY
                        ? accessoryNames(build)
                        : shortPart(category, Component.translatable(
                                category.get(build).translationKey()).getString());
            } catch (RuntimeException e) {
                // a part name that cannot be produced does not knock out the
                // overview tab (see analysis)
                part = "\u2013";
            }
            rows.add(new Row(label, part, -1513240));
        }
        return rows;
    }

    // drone card: title, rotating preview, then one row per part category
    private void droneCard(GuiGraphicsExtractor g, DroneContext context, DroneBuild build,
                           List<Row> rows, int x0, int y0, int width, int height, int previewHeight) {
        ThemeDraw.panel(g, x0, y0, x0 + width, y0 + height);
        Component title = cardTitle(context);
        ThemeDraw.panelTitle(g, font(), title, x0, y0, x0 + width);

        int py0 = y0 + 16;
        ThemeDraw.previewStage(g, x0 + 4, py0, x0 + width - 4, py0 + previewHeight);
        // One full turn every 12 seconds: 3000 ms into the cycle gives 90°.
        float yaw = (Util.getMillis() % 12000L) / 12000.0F * 360.0F;
        DronePreview.render(g, build, PartWear.PRISTINE, context.paint(),
                x0 + 4, py0, x0 + width - 4, py0 + previewHeight, yaw);
        // without a drone the preview shows the default build; say so
        if (!context.hasDrone()) {
            ThemeText.wrapped(g, font(), Component.translatable("propwash.ui.overview.preview_default"),
                    x0 + 7, py0 + 3, width - 14, -6908266);
        }

        int ly = py0 + previewHeight + 4;
        for (Row row : rows) {
            ly += row(g, row, x0 + 6, ly, width - 12);
        }
    }

    // the row label already names the category, so the category word is
    // dropped from the part name. If nothing would remain, the full name
    // stays.
    static String shortPart(PartCategory category, String name) {
        // Locale.ROOT lowercases the enum name the same way in every locale. Categories without a
        // word in the language file keep their full name.
        String key = "propwash.ui.overview.part_word." + category.name().toLowerCase(Locale.ROOT);
        if (!Language.getInstance().has(key)) {
            return name;
        }
        String word = Language.getInstance().getOrDefault(key);
        // Every occurrence of the word is removed and the doubled space it leaves is collapsed:
        // "Race Frame 5" without "Frame" becomes "Race 5".
        String shortened = name
                .replace(word, "")
                .replaceAll("\\s{2,}", " ")
                .trim();
        return shortened.isEmpty() ? name : shortened;
    }

    private static String accessoryNames(DroneBuild build) {
        List<String> names = new java.util.ArrayList<>();
        for (AccessoryType type : build.accessories().list()) {
            names.add(Component.translatable(type.translationKey()).getString());
        }
        // A build without accessories shows a dash.
        return names.isEmpty() ? "\u2013" : String.join(", ", names);
    }

    // computed build figures; speeds in the user's speed unit, critical
    // values coloured
    private List<Row> analysisRows(DroneBuild build, BuildAnalysis a) {
        SpeedUnit unit = UiConfig.speedUnit();
        List<Row> rows = new java.util.ArrayList<>();
        rows.add(new Row(tr("propwash.ui.overview.dry_mass"),
                fmt("%.0f g", build.flight().dryMassGrams()), -1513240));
        rows.add(new Row(tr("propwash.ui.overview.takeoff_mass"),
                fmt("%.0f g", a.massGrams()), -1513240));

        // 4 : 1 and above gets its own colour, from 2 the default row colour, below 2 the colour
        // of the load warnings. A NaN ratio falls to the last colour and shows a dash.
        int twColor = a.thrustToWeight() >= 4 ? -10762149
                : a.thrustToWeight() >= 2 ? -1513240 : -1007568;
        rows.add(new Row(tr("propwash.ui.overview.thrust_to_weight"),
                fmt("%.1f : 1", a.thrustToWeight()), twColor));

        rows.add(new Row(tr("propwash.ui.overview.max_thrust"),
                fmt("%.0f g", a.maxThrustPerMotorGrams()), -1513240));
        rows.add(new Row(tr("propwash.ui.overview.hover_throttle"),
                percent(a.hoverThrottlePercent()), -1513240));
        rows.add(new Row(tr("propwash.ui.overview.flight_time"),
                Component.translatable("propwash.ui.format.minutes_pair",
                                Numbers.minutes(a.hoverFlightTimeMin()),
                                Numbers.minutes(a.cruiseFlightTimeMin()))
                        .getString(),
                -1513240));
        rows.add(new Row(tr("propwash.ui.overview.flight_time_style"),
                Component.translatable("propwash.ui.format.minutes_pair",
                                Numbers.minutes(a.mixedFlightTimeMin()),
                                Numbers.minutes(a.aggressiveFlightTimeMin()))
                        .getString(),
                -1513240));
        rows.add(new Row(tr("propwash.ui.overview.top_speed"),
                unit.format(a.topSpeedAcroKmh()) + " / " + unit.format(a.topSpeedAngleKmh()),
                -1513240));

        rows.add(new Row(tr("propwash.ui.overview.current"),
                fmt("%.1f / %.1f / %.0f A",
                        a.hoverCurrentA(), a.mixedCurrentA(), a.fullThrottleCurrentA()),
                -1513240));
        // The colour follows the HEAVY_SAG warning of the analysis, not the voltage shown.
        int sagColor = a.warnings().contains(BuildWarning.HEAVY_SAG)
                ? -1007568 : -1513240;
        rows.add(new Row(tr("propwash.ui.overview.sag"),
                fmt("%.2f V", a.fullThrottleCellVoltage()), sagColor));

        // load warning: ESC above 100 %, battery above 130 %
        int escColor = a.escLoadPercent() > 100 ? -1007568 : -1513240;
        rows.add(new Row(tr("propwash.ui.overview.esc_load"),
                percent(a.escLoadPercent()), escColor));
        int batteryColor = a.batteryLoadPercent() > 130 ? -1007568 : -1513240;
        rows.add(new Row(tr("propwash.ui.overview.battery_load"),
                percent(a.batteryLoadPercent()), batteryColor));

        rows.add(new Row(tr("propwash.ui.overview.motor_response"),
                fmt("%.0f ms", a.motorResponseMs()), -1513240));
        rows.add(new Row(tr("propwash.ui.overview.roll_accel"),
                grouped(a.rollAccelDps2()) + " °/s²", -1513240));
        rows.add(new Row(tr("propwash.ui.overview.crash_speed"),
                fmt("%.1f m/s", a.crashSpeedMs()), -1513240));

        return rows;
    }

    // build warnings, PROBLEM lines above hints. Without any line the panel
    // is left out.
    private int warnings(GuiGraphicsExtractor g, DroneBuild build, @Nullable BuildAnalysis a, int left, int y, int w) {
        List<Component> problems = new java.util.ArrayList<>();
        List<Component> hints = new java.util.ArrayList<>();
        for (BuildTexts.Line line : BuildTexts.lines(build, a,
                ClientWorldRules.INSTANCE.partCompatibility())) {
            (line.severity() == BuildTexts.Severity.PROBLEM ? problems : hints).add(line.text());
        }
        if (problems.isEmpty() && hints.isEmpty()) {
            return y;
        }

        int lines = 0;
        for (Component c : problems) {
            // The text starts 14 px in, after the dot, and keeps 8 px to the right edge.
            lines += ThemeText.wrappedHeight(font(), c, w - 22);
        }
        for (Component c : hints) {
            lines += ThemeText.wrappedHeight(font(), c, w - 22);
        }
        int height = 16 + lines + 2;

        ThemeDraw.panel(g, left, y, left + w, y + height);
        ThemeDraw.panelTitle(g, font(), Component.translatable("propwash.ui.overview.warnings"), left, y, left + w);
        int ry = y + 16;
        for (Component c : problems) {
            ThemeDraw.dot(g, left + 8, ry + 4, -891298);
            ry += ThemeText.wrapped(g, font(), c, left + 14, ry, w - 22, -891298);
        }
        for (Component c : hints) {
            ThemeDraw.dot(g, left + 8, ry + 4, -1007568);
            ry += ThemeText.wrapped(g, font(), c, left + 14, ry, w - 22, -1007568);
        }
        return y + height + 8;
    }

    private int telemetry(GuiGraphicsExtractor g, DroneContext context, int left, int y, int w) {
        Telemetry t = context.telemetry();
        if (!context.piloting()) {
            // not piloting: only a hint instead of live figures
            int textHeight = ThemeText.wrappedHeight(
                    font(), Component.translatable("propwash.ui.overview.telemetry_hint"), w - 12);
            // The hint panel keeps at least the minimum height of the live rows.
            int height = 16 + Math.max(TELEMETRY_ROWS, textHeight) + 6;
            ThemeDraw.panel(g, left, y, left + w, y + height);
            ThemeDraw.panelTitle(g, font(), Component.translatable("propwash.ui.overview.telemetry"), left, y, left + w);
            ThemeText.wrapped(g, font(), Component.translatable("propwash.ui.overview.telemetry_hint"),
                    left + 6, y + 16, w - 12, -6908266);
            return y + height + 8;
        }

        // the bar row pitch follows the small font's line height
        int motorRow = motorRow(ThemeText.smallLineHeight());
        // Without telemetry the rows stay empty, but rowsHeight is still at least TELEMETRY_ROWS,
        // so the panel keeps its full height behind the missing-data text.
        List<Row> rows = t == null ? List.of() : telemetryRows(t);
        int colWidth = telemetryRowsWidth(w, widestRow(rows));
        // rows narrower than the full width leave room for the bars beside them
        boolean twoColumns = colWidth < w - 12;
        int rowsHeight = Math.max(TELEMETRY_ROWS, rowsHeight(rows, colWidth));
        int height = telemetryHeight(twoColumns, motorRow, rowsHeight);
        ThemeDraw.panel(g, left, y, left + w, y + height);
        ThemeDraw.panelTitle(g, font(), Component.translatable("propwash.ui.overview.telemetry"), left, y, left + w);

        int ry = y + 16;
        if (t == null) {
            ThemeText.text(g, font(), Component.translatable("propwash.ui.overview.telemetry_missing"),
                    left + 6, ry, -6908266);
            return y + height + 8;
        }
        for (Row row : rows) {
            ry += row(g, row, left + 6, ry, colWidth);
        }

        // motor outputs as bars: two columns right of the rows, one column
        // below them
        int mx = twoColumns ? left + 6 + colWidth + TELEMETRY_GAP : left + 6;
        int my = y + motorBarsTop(twoColumns, rowsHeight);
        // the bars reach to the right panel edge and start after the
        // widest motor label
        int barRight = left + w - 6;
        // "M4" is measured as the label width, plus 3 px before the bar starts.
        int labelWidth = ThemeText.smallWidth(font(), "M4") + 3;
        // Keeps the bar at least 1 px wide when the label would reach the panel edge.
        int barLeft = Math.min(mx + labelWidth, barRight - 1);
        for (int m = 0; m < 4; m++) {
            int by = my + m * motorRow;
            ThemeText.small(g, font(), "M" + (m + 1), mx, by, -5197648);
            // motorOutput must hold at least four entries, one per bar M1 to M4.
            ThemeDraw.valueBar(g, barLeft, by, barRight, by + MOTOR_BAR, t.motorOutput[m], -17664);
        }
        return y + height + 8;
    }

    // live rows: state and mode, battery, consumption, speed and height,
    // attitude
    private List<Row> telemetryRows(Telemetry t) {
        SpeedUnit unit = UiConfig.speedUnit();
        List<Row> rows = new java.util.ArrayList<>();
        // an active lockout takes precedence over the armed indication
        Component state = Component.translatable(t.armed
                ? "propwash.ui.overview.armed" : "propwash.ui.overview.disarmed");
        if (PilotGuard.lockoutActive()) {
            state = Component.translatable("propwash.ui.overview.locked");
        }
        rows.add(new Row(tr("propwash.ui.overview.state"),
                state.getString()
                        + " · " + enumName(t.mode).getString(),
                t.armed ? -891298 : -10762149));
        // Every battery state other than OK gets the warning colour.
        int batteryColor = switch (t.batteryState) {
            case OK -> -1513240;
            default -> -1007568;
        };
        // pack voltage, per-cell voltage and charge in one row
        rows.add(new Row(tr("propwash.ui.overview.battery"),
                fmt("%.1f V · %.2f V/S · ", t.batteryVoltage, t.batteryCellVoltage)
                        + percent(t.batteryCharge * 100.0),
                batteryColor));
        rows.add(new Row(tr("propwash.ui.overview.consumption"),
                fmt("%.1f A · %.0f mAh", t.batteryCurrentA, t.batteryMahUsed),
                -1513240));
        rows.add(new Row(tr("propwash.ui.overview.speed_height"),
                unit.format(t.speed * 3.6) + fmt(" · %.1f m", t.heightAboveGround),
                -1513240));
        // degrees as whole figures: "-28°" instead of "-28.2742°"
        rows.add(new Row(tr("propwash.ui.overview.attitude"),
                fmt("%.0f° / %.0f° · %.0f°", wholeDegrees(t.rollDeg),
                        wholeDegrees(t.pitchDeg), wholeDegrees(t.headingDeg)),
                -1513240));
        return rows;
    }

    // widest row as it is actually drawn: label, gap, value (measured with
    // the real font)
    private int widestRow(List<Row> rows) {
        int widest = 0;
        for (Row row : rows) {
            // 10 px between label and value.
            widest = Math.max(widest, font().width(row.label())
                    + 10 + font().width(row.value()));
        }
        return widest;
    }

    // how far the telemetry rows may reach before the bar zone starts. From
    // TELEMETRY_TWO_COLUMNS the rows take at least 3/5 of the space after
    // TELEMETRY_GAP, more if the widest row needs it, as long as at least
    // MOTOR_MIN_WIDTH remains for the bars. Otherwise the rows take the full
    // width and the bars go below them.
    static int telemetryRowsWidth(int width, int widestRow) {
        int single = width - 12;
        if (width < TELEMETRY_TWO_COLUMNS) {
            return single;
        }
        int inner = single - TELEMETRY_GAP;
        // Example: width 300 gives single 288, inner 278 and rows 166, leaving 112 for the bars. A
        // widest row of 220 would leave only 58, below MOTOR_MIN_WIDTH, so the rows take all 288.
        int rows = Math.max(inner * 3 / 5, widestRow);
        return inner - rows >= MOTOR_MIN_WIDTH ? rows : single;
    }

    // rounded to whole degrees; non-finite values pass through so fmt shows
    // a dash for them
    static double wholeDegrees(double degrees) {
        // Returned as double so the boxed argument is still a Double and fmt's non-finite check
        // still applies to it.
        return Double.isFinite(degrees) ? Math.round(degrees) : degrees;
    }

    // where the motor bars start below the panel title: two columns beside
    // the rows, one column after the rows
    static int motorBarsTop(boolean twoColumns, int rowsHeight) {
        return twoColumns ? 16 : 16 + rowsHeight + 2;
    }

    // line height plus 1 px of air between the bars, at least MOTOR_ROW
    static int motorRow(int smallLineHeight) {
        // Small line height 9 gives 10; 6 gives MOTOR_ROW, 8.
        return Math.max(MOTOR_ROW, smallLineHeight + 1);
    }

    // bottom edge of the last of the four bars
    static int motorBarsBottom(boolean twoColumns, int motorRow, int rowsHeight) {
        // The fourth bar starts three pitches below the first: top 16 and pitch 9 give 16 + 27 + 6
        // = 49.
        return motorBarsTop(twoColumns, rowsHeight) + 3 * motorRow + MOTOR_BAR;
    }

    // panel height down to the lower of rows and bars, plus 6 px padding below
    static int telemetryHeight(boolean twoColumns, int motorRow, int rowsHeight) {
        // Example with pitch 9 and rows 50: two columns give max(66, 49) + 6 = 72; in one column
        // the bars end at 68 + 27 + 6 = 101, so 107.
        return Math.max(16 + rowsHeight, motorBarsBottom(twoColumns, motorRow, rowsHeight)) + 6;
    }

    private int row(GuiGraphicsExtractor g, Row row, int x, int y, int width) {
        return ThemeText.pair(g, font(), row.label(), Component.literal(row.value()), x, y, width, LINE, -5197648, row.color());
    }

    private static String percent(double value) {
        if (!Double.isFinite(value)) {
            return "\u2013";
        }
        return Component.translatable("propwash.ui.format.percent", Math.round(value)).getString();
    }

    // whole number with thousands grouping, e.g. "71,042"
    private static String grouped(double value) {
        if (!Double.isFinite(value)) {
            return "\u2013";
        }
        // Locale.ROOT groups with commas and shows no decimals here, so 71042.4 gives "71,042".
        // Where the decimal separator is a comma this becomes "71.042". Any other separator keeps
        // the commas.
        String text = String.format(Locale.ROOT, "%,.0f", value);
        // the locale's decimal separator
        String separator = Numbers.of(0.5, 1).getString().replaceAll("\\d", "");
        // where the comma is the decimal separator, groups are split by points
        return separator.equals(",") ? text.replace(',', '.') : text;
    }

    private static String fmt(String pattern, Object... args) {
        for (Object arg : args) {
            // One non-finite Double turns the whole text into a dash, not only its own field.
            // Arguments of other types are not checked.
            if (arg instanceof Double d && !Double.isFinite(d)) {
                return "\u2013";
            }
        }
        // Formatted with Locale.ROOT so the decimal mark is always a point the next step can find.
        // With a comma separator "1.5 / 2.25 V" becomes "1,5 / 2,25 V".
        String text = String.format(Locale.ROOT, pattern, args);
        // decimal symbol, not every point (see DECIMAL_POINT)
        String separator = Numbers.of(0.5, 1).getString().replaceAll("\\d", "");
        return separator.equals(".") ? text
                : DECIMAL_POINT.matcher(text).replaceAll(Matcher.quoteReplacement(separator));
    }
}
