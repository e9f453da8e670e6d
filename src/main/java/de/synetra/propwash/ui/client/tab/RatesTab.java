/*
 * Lays out per-axis rate fields as a table whose columns depend on the active rate type, a
 * response graph beside or below that table depending on width, two deadband sliders and a preset
 * panel. build() records layout offsets such as tableTop, graphTop, deadbandTop and presetTop, and
 * extract() reuses them to draw headers, axis rows, section titles and the legend. Curves are
 * cached per tune revision, and scale, series, markers, curveGroups and extract each call
 * refreshCache before reading them. tick() rebuilds the whole tab when the rate type changes,
 * because the set of fields changes with it.
 */
package de.synetra.propwash.ui.client.tab;

import de.synetra.propwash.input.RadioState;
import de.synetra.propwash.input.StickPositions;
import de.synetra.propwash.sim.Axis;
import de.synetra.propwash.sim.RateCurve;
import de.synetra.propwash.sim.RatesType;
import de.synetra.propwash.ui.RateGraph;
import de.synetra.propwash.ui.TuneKeys;
import de.synetra.propwash.ui.TunePresets;
import de.synetra.propwash.ui.client.TuneModel;
import de.synetra.propwash.ui.client.config.ConfigTab;
import de.synetra.propwash.ui.client.theme.Palette;
import de.synetra.propwash.ui.client.theme.ThemeText;
import de.synetra.propwash.ui.client.widget.GraphPanel;
import de.synetra.propwash.ui.client.widget.ScrollPanel;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

import org.jspecify.annotations.Nullable;

/** Roll/Pitch/Yaw rate curves as a compact table, a live response graph and the deadbands. */
public final class RatesTab extends UiTab {

    /**
     * Height reserved for a section heading; also the height of each axis row's colour strip and
     * max cell.
     */
    private static final int SECTION = 14;
    public static final String ID = "rates";

    /**
     * Field suffixes combined with an axis by TuneKeys.rateKey; which list is used depends on the
     * rate type.
     */
    private static final List<String> BETAFLIGHT_FIELDS = List.of("rcRate", "superRate", "rcExpo");
    private static final List<String> ACTUAL_FIELDS = List.of("centerRateDps", "maxRateDps", "actualExpo");

    private final PresetPanel presets = new PresetPanel(this, TunePresets.Section.RATES);

    /**
     * Rate type the widgets were last built for; null before the first build, and tick compares it
     * with the tune's current type.
     */
    @Nullable
    private RatesType builtFor;

    /**
     * Offsets relative to top(), set in build and read in extract.
     */
    private int tableTop;
    private int labelWidth;
    private int columnWidth;
    private int tableWidth;
    private int graphTop;
    private int graphLeft;
    private int graphSize;
    private int deadbandTop;
    private int presetTop;

    /** Per-axis curves plus their common type, rebuilt only when the tune actually changes. */
    private final RateCurve[] cache = {new RateCurve(), new RateCurve(), new RateCurve()};
    /**
     * Starts at -1 so the first refreshCache recomputes unless the tune itself reports revision
     * -1.
     */
    private int cacheRevision = -1;
    private RatesType cacheType = RatesType.ACTUAL;

    @Override public String id() { return ID; }
    @Override public Component title() { return Component.translatable("propwash.ui.tab.rates"); }
    @Override public ConfigTab.Storage storage() { return ConfigTab.Storage.DRONE; }
    @Override public int order() { return 310; }

    @Override
    protected void build() {
        TuneModel tune = tune();
        RatesType type = RateGraph.type(tune.working(), tune.defaults());
        builtFor = type;
        ScrollPanel panel = beginScroll();
        int w = panel.innerWidth();
        int left = x;
        int cy = SECTION;

        var font = font();
        boolean sideBySide = w >= 380;
        // For example, w = 500 gives max(220, 300) = 300, and w = 400 gives max(220, 240) = 240.
        tableWidth = sideBySide ? Math.max(220, w * 3 / 5) : w;
        // The form label is capped at half the table width but is never narrower than the preset
        // label plus 8.
        int formLabel = Math.min(tableWidth / 2, Math.max(
                labelWidth(List.of("rates.type", "rates.rcDeadband", "rates.yawDeadband"), tableWidth * 8 / 5),
                font.width(Component.translatable("propwash.ui.rates.preset")) + 8));
        // Changing the type rebuilds the tab so the spinner columns match the new field set.
        choice("rates.type", left, top() + cy, tableWidth, formLabel, host::rebuild);
        cy += 22;

        // Rate table: one row per axis with the three rate curve fields as columns.
        tableTop = cy;
        labelWidth = Math.max(34, Math.min(52, tableWidth / 6));
        // Four columns are split out so Betaflight mode keeps a fourth column for the computed
        // max; tableWidth 300 gives labelWidth min(52, 50) = 50 and columnWidth 62.
        columnWidth = (tableWidth - labelWidth) / 4;
        // 11 px header row: extract draws headers at tableTop, a divider at +9 and the rows from
        // +11.
        cy += 11;
        List<String> fields = type == RatesType.BETAFLIGHT ? BETAFLIGHT_FIELDS : ACTUAL_FIELDS;
        for (Axis axis : Axis.values()) {
            for (int f = 0; f < fields.size(); f++) {
                int cx = left + labelWidth + f * columnWidth;
                spinner(TuneKeys.rateKey(axis, fields.get(f)), cx + 1, top() + cy, columnWidth - 4);
            }
            // Row pitch of 16 must match the a * 16 spacing used in extract.
            cy += 16;
        }
        cy += 8;

        // Responsive graph: beside the table when wide, below it when narrow.
        int graphWidth;
        if (sideBySide) {
            graphLeft = left + tableWidth + 10;
            // Its heading is drawn at graphTop - SECTION - 2 = 0, which is level with the table's
            // own heading.
            graphTop = 16;
            graphWidth = w - tableWidth - 10;
            graphSize = Math.max(60, Math.min(graphWidth, height - 36));
        } else {
            graphLeft = left;
            graphTop = cy + SECTION + 2;
            graphWidth = w;
            // Capped at 120 and at half the width, shrunk to the remaining height, but never below
            // 70.
            graphSize = Math.max(70, Math.min(Math.min(120, w / 2), height - graphTop - 26));
            // The 26 px below the graph hold the legend and the no-sticks notice.
            cy = graphTop + graphSize + 26;
        }
        // Scale, series and markers are passed as method references, so the graph reads the
        // current curves rather than values captured at build time; the x range is stick -1 to 1.
        add(new GraphPanel(graphLeft, top() + graphTop, graphWidth, graphSize,
                Component.translatable("propwash.ui.rates.graph"), -1.0, 1.0, 0.25,
                this::scale, () -> RateGraph.gridStep(scale()), "°/s",
                this::series, this::markers));

        deadbandTop = cy;
        cy += SECTION;
        slider("rates.rcDeadband", left, top() + cy, tableWidth, formLabel);
        cy += 16;
        slider("rates.yawDeadband", left, top() + cy, tableWidth, formLabel);

        cy += 24;
        presetTop = cy;
        cy += SECTION;
        cy = presets.build(left, cy, tableWidth, formLabel) + 6;
        // In the side-by-side layout the scroll height must also cover the graph column.
        int contentHeight = sideBySide ? Math.max(cy, graphTop + graphSize + 24) : cy;
        endScroll(contentHeight);
    }

    public PresetPanel presets() {
        return presets;
    }

    /** Recompute the per-axis curves at most once per tune change. */
    private void refreshCache() {
        TuneModel tune = tune();
        if (cacheRevision == tune.revision()) {
            return;
        }
        cacheRevision = tune.revision();
        cacheType = RateGraph.type(tune.working(), tune.defaults());
        for (Axis axis : Axis.values()) {
            // Entries are replaced with new curves, not mutated, which matters to lambdas holding
            // the old ones.
            cache[axis.ordinal()] = RateGraph.axisRates(tune.working(), tune.defaults(), axis);
        }
    }

    private double scale() {
        refreshCache();
        double max = 0;
        // All three axes share one vertical scale, rounded from the largest max rate.
        for (RateCurve r : cache) {
            max = Math.max(max, RateGraph.maxRate(cacheType, r));
        }
        return RateGraph.niceScale(max);
    }

    private List<GraphPanel.Series> series() {
        refreshCache();
        var out = new ArrayList<GraphPanel.Series>(3);
        for (int a : new int[] {2, 1, 0}) {  // yaw, pitch, roll so roll draws on top
            RateCurve r = cache[a];
            // Captured as locals so each series keeps the curve from this call until series() is
            // called again.
            RatesType type = cacheType;
            out.add(new GraphPanel.Series(axisLabel(a), Palette.axisColor(a), s -> RateGraph.rate(type, r, s)));
        }
        return out;
    }

    /** Axes whose sampled curves coincide, grouped into one legend entry. */
    private List<List<Integer>> curveGroups() {
        refreshCache();
        var groups = new ArrayList<List<Integer>>();
        // Axis a starts a group and takes each later unused axis matching a; for example, roll
        // equal to yaw with pitch different gives [[0, 2], [1]].
        boolean[] used = new boolean[3];
        for (int a = 0; a < 3; a++) {
            if (used[a]) {
                continue;
            }
            var group = new ArrayList<Integer>();
            for (int b = a; b < 3; b++) {
                if (used[b] || !sameCurve(a, b)) {
                    continue;
                }
                used[b] = true;
                group.add(b);
            }
            groups.add(group);
        }
        return groups;
    }

    /** Two curves match when they produce the same rate at every sampled stick position. */
    private boolean sameCurve(int a, int b) {
        if (a == b) {
            return true;
        }
        // Samples 21 stick positions from -1 to 1 in steps of 0.1, with a tolerance of 0.5.
        for (int i = -10; i <= 10; i++) {
            double s = i / 10.0;
            if (Math.abs(RateGraph.rate(cacheType, cache[a], s) - RateGraph.rate(cacheType, cache[b], s)) > 0.5) {
                return false;
            }
        }
        return true;
    }

    private List<GraphPanel.Marker> markers() {
        RadioState radio = RadioState.INSTANCE;
        if (!radio.connected()) {
            // No radio means no markers at all.
            return List.of();
        }
        refreshCache();
        StickPositions sticks = radio.sticks();
        double[] values = {sticks.roll(), sticks.pitch(), sticks.yaw()};
        var out = new ArrayList<GraphPanel.Marker>(3);
        for (int a = 0; a < 3; a++) {
            // A non-finite stick reading is drawn at centre stick.
            double s = Double.isFinite(values[a]) ? values[a] : 0;
            out.add(new GraphPanel.Marker(Palette.axisColor(a), s, RateGraph.rate(cacheType, cache[a], s)));
        }
        return out;
    }

    @Override
    public void tick() {
        presets.tick();
        TuneModel tune = tune();
        // Compares the tune's type with the built type; while builtFor is null nothing is rebuilt.
        if (builtFor != null && builtFor != RateGraph.type(tune.working(), tune.defaults())) {
            host.rebuild();
        }
    }

    @Override
    public void extract(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        refreshCache();
        int left = x;
        int top = top();
        var font = font();

        // Uses the built type so the headers match the spinners even before tick rebuilds.
        RatesType type = builtFor != null ? builtFor : cacheType;
        List<String> fields = type == RatesType.BETAFLIGHT ? BETAFLIGHT_FIELDS : ACTUAL_FIELDS;
        int ty = top + tableTop;
        // In Betaflight mode a fourth, read-only column shows each axis's computed max rate.
        boolean computedMax = fields.size() < 4 && type == RatesType.BETAFLIGHT;
        for (int f = 0; f < (computedMax ? 4 : fields.size()); f++) {
            // Centre of the spinner, which starts 1 px into its column and is columnWidth - 4
            // wide.
            int cx = left + labelWidth + f * columnWidth + (columnWidth - 4) / 2 + 1;
            String header = f < fields.size()
                    ? Component.translatable("propwash.ui.rates.column." + fields.get(f)).getString()
                    : Component.translatable("propwash.ui.rates.column.max").getString();
            ThemeText.fittedCentered(g, font, header, cx, ty, columnWidth - 2, 0xFFB0B0B0);
        }
        g.fill(left, ty + 9, left + tableWidth, ty + 10, 0xFF383838);
        for (int a = 0; a < 3; a++) {
            int ry = ty + 11 + a * 16;
            g.fill(left, ry, left + 2, ry + SECTION, Palette.axisColor(a));
            ThemeText.fitted(g, font, axisLabel(a), left + 5, ry + 3, labelWidth - 8, 0xFFE8E8E8);
            if (computedMax) {
                int mx0 = left + labelWidth + 3 * columnWidth + 1;
                g.fill(mx0, ry, mx0 + columnWidth - 4, ry + SECTION, 0xFF2B2B2B);
                // Rounded to a whole number with Locale.ROOT, so the digits do not follow the
                // player's locale.
                String max = String.format(Locale.ROOT, "%.0f", RateGraph.maxRate(cacheType, cache[a]));
                ThemeText.textCentered(g, font, max, mx0 + (columnWidth - 4) / 2, ry + 3, Palette.axisColor(a));
            }
        }

        section(g, Component.translatable("propwash.ui.rates.section.rates"), left, top, tableWidth);
        section(g, Component.translatable("propwash.ui.rates.section.deadband"), left, top + deadbandTop, tableWidth);
        section(g, Component.translatable("propwash.ui.rates.section.presets"), left, top + presetTop, tableWidth);
        int gy = top + graphTop;
        // graphLeft equal to left marks the narrow layout; the width is recomputed the same way
        // build did.
        int graphWidth = graphLeft == left ? innerWidth() : innerWidth() - tableWidth - 10;
        section(g, Component.translatable("propwash.ui.rates.graph"), graphLeft, gy - SECTION - 2, graphWidth);
        int ly = gy + graphSize + 3;
        int lx = graphLeft;
        // Legend entries run left to right, each advancing by the swatch, a 10 px gap and its text
        // width, without wrapping.
        for (List<Integer> group : curveGroups()) {
            StringBuilder name = new StringBuilder();
            for (int i = 0; i < group.size(); i++) {
                if (i > 0) {
                    name.append(" = ");
                }
                name.append(axisLabel(group.get(i)));
            }
            int swatch = 8;
            List<Integer> colors = group.stream().map(Palette::axisColor).toList();
            // One swatch colour is derived from the colours of every axis in the group.
            g.fill(lx, ly + 4, lx + swatch, ly + 6, GraphPanel.groupColor(colors));
            ThemeText.text(g, font, name.toString(), lx + swatch + 3, ly + 1, 0xFFB0B0B0);
            lx += swatch + 10 + font.width(name.toString());
        }
        if (!RadioState.INSTANCE.connected()) {
            ThemeText.fitted(g, font, Component.translatable("propwash.ui.rates.no_sticks"),
                    graphLeft, ly + 13, graphWidth, 0xFF969696);
        }

        extractScrollbar(g);
    }

    @Override
    public void resetDefaults() {
        // Every tune key starting with "rates." is reset, then the tab rebuilds because the type
        // may have changed.
        tune().resetWhere(k -> k.startsWith("rates."));
        host.rebuild();
    }
}
