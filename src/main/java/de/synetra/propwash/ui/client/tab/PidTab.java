package de.synetra.propwash.ui.client.tab;

import de.synetra.propwash.input.RadioState;
import de.synetra.propwash.sim.Axis;
import de.synetra.propwash.sim.PidProfile;
import de.synetra.propwash.sim.ThrottleCurve;
import de.synetra.propwash.ui.TuneKeys;
import de.synetra.propwash.ui.TunePresets;
import de.synetra.propwash.ui.client.config.ConfigTab;
import de.synetra.propwash.ui.client.theme.Metrics;
import de.synetra.propwash.ui.client.theme.Palette;
import de.synetra.propwash.ui.client.theme.ThemeDraw;
import de.synetra.propwash.ui.client.theme.ThemeText;
import de.synetra.propwash.ui.client.widget.FlatButton;
import de.synetra.propwash.ui.client.widget.GraphPanel;
import de.synetra.propwash.ui.client.widget.ScrollPanel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Stream;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.network.chat.Component;

/**
 * The PID configuration tab. The headline is the <em>mode panel</em>: a
 * Manual/Derived source badge, a Reset-to-Derived action, and the per-axis
 * P/I/D/F table. Below it the remaining grouped knobs (modes, PID controller,
 * motors, filters), the throttle response curve, the altitude/position-hold
 * tuning and the PID presets.
 *
 * <p>While the tune is not hand-tuned the source badge reads <b>Derived</b> and
 * the Reset to Derived action is disabled; once PIDs are set manually the badge
 * reads <b>Manual</b> and the reset becomes available. The table spinners are
 * editable only while the tune is live.
 */
public final class PidTab extends UiTab {

    public static final String ID = "pid";

    private static final List<String> MODES =
            List.of("pid.angleStrength", "pid.angleLimitDeg", "pid.horizonStrength");
    private static final List<String> CONTROLLER =
            List.of("pid.itermRelax", "pid.antiGravityGain", "pid.tpaMode", "pid.tpaRatePercent", "pid.tpaBreakpoint");
    private static final List<String> MOTORS = List.of("pid.airmode", "pid.motorIdlePercent", "pid.throttleMid", "pid.throttleExpo",
            "pid.throttleLimitType", "pid.throttleLimitPercent", "pid.thrustLinearPercent", "pid.vbatSagCompensationPercent");
    private static final List<String> FILTERS = List.of("filters.pidLoop", "filters.gyroLpfHz", "filters.dtermLpf1Hz",
            "filters.dtermLpf2Hz", "filters.rcSmoothingHz");

    private static final List<String> ALT_HOLD =
            List.of("hold.altP", "hold.altI", "hold.altD", "hold.climbRateCms", "hold.throttleDeadbandPercent", "hold.midThrottle");
    private static final List<String> POS_HOLD =
            List.of("hold.posP", "hold.posI", "hold.posD", "hold.posMaxAngleDeg", "hold.stickDeadbandPercent", "hold.minSatellites");

    private static final List<String> GROUPED =
            Stream.of(MODES, CONTROLLER, MOTORS, FILTERS, ALT_HOLD, POS_HOLD).flatMap(Collection::stream).toList();

    /** A section header placed at a content-space Y offset (added to `top()`). */
    private record Heading(Component title, int contentY) {}

    private final List<Heading> headings = new ArrayList<>();
    private final PresetPanel presets = new PresetPanel(this, TunePresets.Section.PID);
    private int groupLabelWidth;
    // PID table geometry, shared by the build (placement) and extract (text) passes.
    private int tableTop;
    private int tableLabelWidth;
    private int columnWidth;
    // Y offsets for the mode panel (build places the button, extract draws the text).
    private int sourceTop;
    private FlatButton resetButton;

    @Override
    public String id() {
        return ID;
    }

    @Override
    public Component title() {
        return Component.translatable("propwash.ui.tab.pid");
    }

    @Override
    public ConfigTab.Storage storage() {
        return ConfigTab.Storage.DRONE;
    }

    @Override
    public int order() {
        return 300;
    }

    @Override
    protected void build() {
        headings.clear();
        ScrollPanel panel = beginScroll();
        int w = panel.innerWidth();
        int left = x;
        int cy = 0;

        // ---- Gains — mode panel + the per-axis PID table (fixed height) ----
        headings.add(new Heading(Component.translatable("propwash.ui.pid.section.gains"), cy));
        cy += 14;
        panel.stop(cy);
        sourceTop = cy;

        // The Reset-to-Derived action to the right of the badges. When the band is
        // too narrow to fit both on one line, wrap the button below onto its own
        // row so it never runs off the right edge or collides with the badges.
        Component resetLabel = Component.translatable("propwash.ui.pid.reset_derived");
        // Capped at the band width so a long translation cannot make the button wider than the
        // panel.
        int resetWidth = Math.min(w, font().width(resetLabel) + 14);
        // The badge width is measured from the wider of the Manual and Derived labels, so
        // switching source never changes the layout. For example, a 30 px label plus 20 px of gaps
        // and a 40 px badge needs 90 px; with an 80 px button and w = 160 the button wraps below.
        int badgeNeed = font().width(Component.translatable("propwash.ui.pid.source")) + 6 + 8 + 6
                + Math.max(font().width(Component.translatable("propwash.ui.pid.source.manual")),
                font().width(Component.translatable("propwash.ui.pid.source.derived")));
        // The button wraps onto its own row when the badges and the button together would not fit
        // in the band width.
        boolean below = badgeNeed + resetWidth > w;
        if (below) {
            cy += 18;
        }
        resetButton = add(new FlatButton(below ? left : left + w - resetWidth, top() + cy, resetWidth, 14, resetLabel,
                FlatButton.Style.NORMAL, () -> tune().resetPidToDerived()));
        resetButton.setTooltip(Tooltip.create(Component.translatable("propwash.ui.pid.reset_derived.tip")));
        cy += 20;
        panel.stop(cy);

        tableTop = cy;
        // The label column is clamped to 40..60 px. For example, w = 350 gives 50, and the four
        // term columns then get (350 - 50) / 4 = 75 px each.
        tableLabelWidth = Math.max(40, Math.min(60, w / 7));
        columnWidth = (w - tableLabelWidth) / 4;
        cy += 11;
        for (Axis axis : Axis.values()) {
            for (int t = 0; t < TuneKeys.PID_TERMS.size(); t++) {
                String key = TuneKeys.pidKey(axis, TuneKeys.PID_TERMS.get(t));
                int cx = left + tableLabelWidth + t * columnWidth;
                // The active state is fixed at build time, so the spinners only follow a change in
                // live status after a rebuild.
                spinner(key, cx + 1, top() + cy, columnWidth - 4).active = tune().live();
            }
            panel.stop(cy);
            cy += 16;
        }
        // Below the fixed table: room for the derived/template hint. Wrapped so a
        // narrow band grows the line count; the grouped knobs below flow from the measured end.
        panel.stop(cy);
        int hintHeight = Math.max(
                ThemeText.wrappedHeight(font(), Component.translatable("propwash.ui.pid.derived_hint"), w),
                ThemeText.wrappedHeight(font(), Component.translatable("propwash.ui.pid.template_hint"), w));
        // Reserves room for the taller of the two hints, whichever one is showing, so the grouped
        // knobs do not move when the tune switches between live and template. The minimum is 18
        // px.
        cy += Math.max(18, hintHeight + 8);

        // ---- Modes · Controller · Motors — responsive columns of labelled widgets ----
        int colWidth = Metrics.columns(w) >= 2 ? (w - 10) / 2 : w;
        // Measured over every grouped key, including filters and holds, so all groups share one
        // control column. The colWidth above is the same formula that group uses.
        groupLabelWidth = labelWidth(GROUPED, colWidth);
        cy = group(Component.translatable("propwash.ui.pid.section.modes"), MODES, left, cy, w);
        cy = group(Component.translatable("propwash.ui.pid.section.controller"), CONTROLLER, left, cy, w);
        cy = group(Component.translatable("propwash.ui.pid.section.motors"), MOTORS, left, cy, w);

        // ---- Throttle response curve — THR (linear) vs THR (out) (live graph) ----
        Component curveTitle = Component.translatable("propwash.ui.pid.section.throttle_curve");
        panel.stop(cy);
        headings.add(new Heading(curveTitle, cy));
        cy += 14;
        // The graph height follows the width within 40..70 px; for example, w = 250 gives 50.
        int graphHeight = Math.max(40, Math.min(70, w / 5));
        add(new GraphPanel(left, top() + cy, w, graphHeight, curveTitle, 0.0, 1.0, 0.25,
                () -> 0.0, () -> 100.0, () -> 25.0, "%", this::throttleSeries, this::throttleMarkers));
        cy += graphHeight + 8;

        // ---- Filters — gyro/D-term/RC lowpass corners ----
        cy = group(Component.translatable("propwash.ui.pid.section.filters"), FILTERS, left, cy, w);

        // ---- Altitude hold & Position hold — PIDs + engagement guards for the navigation controller ----
        cy = group(Component.translatable("propwash.ui.pid.section.alt_hold"), ALT_HOLD, left, cy, w);
        cy = group(Component.translatable("propwash.ui.pid.section.pos_hold"), POS_HOLD, left, cy, w);

        // ---- Presets — saved PID-section presets for this drone ----
        panel.stop(cy);
        headings.add(new Heading(Component.translatable("propwash.ui.rates.section.presets"), cy));
        cy += 14;
        // The presets row measures its own label, then takes the wider of that and
        // the grouped label width so its control column lines up with the groups.
        int presetLabel = Math.min(w / 2, font().width(Component.translatable("propwash.ui.rates.preset")) + 8);
        int presetTop = cy;
        // The presets row gets the wider of its own label and the shared group label width, so its
        // controls line up with the groups.
        cy = presets.build(left, cy, w, Math.max(presetLabel, groupLabelWidth));
        // Adds a scroll stop for every 16 px row the presets panel took up.
        for (int row = 0; presetTop + row * 16 < cy; row++) {
            panel.stop(presetTop + row * 16);
        }
        panel.stop(cy);
        cy += 6; // scroll bottom padding

        endScroll(cy);
    }

    /** Lay out one responsive group as a single column or a two-column grid.
     *
     *  @return content-space Y just past the group. */
    private int group(Component title, List<String> keys, int left, int cy, int w) {
        // Scroll stops are only registered when a scroll panel exists. The headings and widgets
        // are added either way.
        if (scroll != null) {
            scroll.stop(cy);
        }
        headings.add(new Heading(title, cy));
        cy += 14;
        boolean twoColumns = Metrics.columns(w) >= 2;
        // The 10 px gutter here matches the one added to x below.
        int colWidth = twoColumns ? (w - 10) / 2 : w;
        int labelWidth = groupLabelWidth;
        for (int i = 0; i < keys.size(); i++) {
            int col = twoColumns ? i % 2 : 0;
            int row = twoColumns ? i / 2 : i;
            int x = left + col * (colWidth + 10);
            int y = top() + cy + row * 16;
            String key = keys.get(i);
            switch (TuneKeys.param(key).kind()) {
                case ENUM -> choice(key, x, y, colWidth, labelWidth, () -> {});
                case BOOL -> toggle(key, x, y, colWidth, labelWidth);
                default -> slider(key, x, y, colWidth, labelWidth);
            }
        }
        // Two columns round up, so 5 keys take 3 rows.
        int rows = twoColumns ? (keys.size() + 1) / 2 : keys.size();
        if (scroll != null) {
            // The loop is inclusive so that a stop also lands on the row just past the group.
            for (int row = 0; row <= rows; row++) {
                scroll.stop(cy + row * 16);
            }
        }
        // The 6 px is padding before the next heading.
        return cy + rows * 16 + 6;
    }

    // ---- Live throttle curve -------------------------------------------------

    /** The configured PID profile — drives the live throttle-response graph. */
    private PidProfile profile() {
        return tune().config().pid;
    }

    /** Two series: the linear throttle input and the tuned curve's output (both %). */
    private List<GraphPanel.Series> throttleSeries() {
        // The profile is read once per call, so both series reflect the configuration at the time
        // the graph asks for them.
        PidProfile p = profile();
        return List.of(
                new GraphPanel.Series(Component.translatable("propwash.ui.pid.throttle_linear").getString(), 0xFF4C4C4C,
                        in -> in * 100.0),
                new GraphPanel.Series(Component.translatable("propwash.ui.pid.throttle_out").getString(), 0xFFFFBB00,
                        in -> ThrottleCurve.apply(p, in) * 100.0));
    }

    /** Where the *current* radio throttle sits on the curve, when a radio is connected
     *  and reports a finite throttle value. */
    private List<GraphPanel.Marker> throttleMarkers() {
        RadioState radio = RadioState.INSTANCE;
        if (!radio.connected()) {
            return List.of();
        }
        double stick = radio.sticks().throttle();
        // A non-finite throttle reading draws no marker rather than a marker at an undefined
        // position.
        if (!Double.isFinite(stick)) {
            return List.of();
        }
        // The stick value is used directly as the x position, in the same 0..1 range as the
        // graph's x axis, and the output is scaled to percent to match the curve.
        return List.of(new GraphPanel.Marker(0xFFE8E8E8, stick, ThrottleCurve.apply(profile(), stick) * 100.0));
    }

    // ---- Mode panel infographic -----------------------------------------------

    @Override
    public void extract(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        // Widgets (table spinners, the Reset button) self-render in the child pass.
        int left = x;
        int w = innerWidth();
        int top = top();

        boolean manual = tune().manualPid();
        if (resetButton != null) {
            // Reset is only offered once PIDs are set manually.
            resetButton.active = manual;
            // Hidden whenever its 14 px height falls outside the visible band (y to y + height),
            // and always hidden while the tune is not live.
            resetButton.visible = tune().live() && resetButton.getY() + 14 > y && resetButton.getY() < y + height;
        }

        // Source: the source label and a badge right after it. The Reset button
        // sits on this row when there is room (see build); when the band is too
        // narrow it wraps below, so the badge can no longer collide with it.
        int sy = top + sourceTop + 3;
        ThemeText.text(g, font(), Component.translatable("propwash.ui.pid.source"), left, sy, 0xFFB0B0B0);
        Component badge = Component.translatable(manual ? "propwash.ui.pid.source.manual" : "propwash.ui.pid.source.derived");
        int bx = left + font().width(Component.translatable("propwash.ui.pid.source")) + 6;
        ThemeDraw.badge(g, font(), badge, bx, sy - 3, sy + 10,
                manual ? 0xFFFFBB00 : 0xFF1F3A1F, manual ? 0xFF161616 : 0xFF5BC85B);

        // Column headers, centered over each column.
        int ty = top + tableTop;
        for (int t = 0; t < TuneKeys.PID_TERMS.size(); t++) {
            // Centres each header over its spinner, which build places at column start + 1 with
            // width columnWidth - 4. A change to either formula has to be made in both places.
            int cx = left + tableLabelWidth + t * columnWidth + (columnWidth - 4) / 2 + 1;
            String header = Component.translatable("propwash.ui.pid.term." + TuneKeys.PID_TERMS.get(t)).getString();
            ThemeText.textCentered(g, font(), header, cx, ty, 0xFFB0B0B0);
        }
        g.fill(left, ty + 9, left + w, ty + 10, 0xFF383838);

        // Per-axis color tick + label at the head of each row.
        for (int a = 0; a < 3; a++) {
            int ry = ty + 11 + a * 16;
            g.fill(left, ry, left + 2, ry + 14, Palette.axisColor(a));
            ThemeText.fitted(g, font(), axisLabel(a), left + 5, ry + 3, tableLabelWidth - 8, 0xFFE8E8E8);
        }

        // Below the fixed table, unless the tune is live and manual: the derived hint
        // for a live tune, the template hint otherwise. Wrapped so a narrow band never clips it.
        if (!manual || !tune().live()) {
            // 11 is the header row and 48 is three 16-pixel axis rows, matching the spacing build
            // uses, so the hint starts one pixel under the last row. This holds only while the
            // table has three axis rows, as the loop above draws.
            int ny = ty + 11 + 48 + 1;
            String hint = tune().live() ? "propwash.ui.pid.derived_hint" : "propwash.ui.pid.template_hint";
            ThemeText.wrapped(g, font(), Component.translatable(hint), left, ny, w, 0xFF969696);
        }

        for (Heading h : headings) {
            section(g, h.title(), left, top + h.contentY(), w);
        }

        extractScrollbar(g);
    }

    /** The preset panel of this tab. */
    public PresetPanel presets() {
        return presets;
    }

    @Override
    public void tick() {
        presets.tick();
    }

    @Override
    public void resetDefaults() {
        // Resets every "pid." key except the arm angle limit, plus all filter
        // and hold keys.
        tune().resetWhere(k -> (k.startsWith("pid.") && !k.equals("pid.armMaxAngleDeg")) || k.startsWith("filters.")
                || k.startsWith("hold."));
    }
}
