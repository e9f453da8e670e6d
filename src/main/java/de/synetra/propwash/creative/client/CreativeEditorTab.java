/*
 * Edits a creative drone spec on the client and sends it to the server only on save. build() lays
 * out every widget from scratch and records content-relative y offsets in the rows, sections,
 * labels and units lists plus a few layout fields; extract() draws those records by adding top().
 * Every control writes into the shared CreativeDraft or the uptilt field and then calls
 * host.changed(). Template loads and share-code pastes replace the whole draft and rebuild the
 * host. save() sends one CreativeEditC2S aimed at either the entity or the held item, and
 * discard() reverts the draft and the uptilt.
 */
package de.synetra.propwash.creative.client;

import de.synetra.propwash.api.build.DronePreset;
import de.synetra.propwash.api.part.PartKind;
import de.synetra.propwash.apiimpl.ApiExtensions;
import de.synetra.propwash.apiimpl.Conversions;
import de.synetra.propwash.build.DroneBuild;
import de.synetra.propwash.build.PartIndex;
import de.synetra.propwash.build.PartInfo;
import de.synetra.propwash.content.BuildSlots;
import de.synetra.propwash.content.BuildTexts;
import de.synetra.propwash.content.DronePresets;
import de.synetra.propwash.content.Numbers;
import de.synetra.propwash.content.client.WorkbenchReport;
import de.synetra.propwash.core.CoreComponents;
import de.synetra.propwash.core.FlightTune;
import de.synetra.propwash.creative.CreativeCheck;
import de.synetra.propwash.creative.CreativeDraft;
import de.synetra.propwash.creative.CreativeEdits;
import de.synetra.propwash.creative.CreativeLimits;
import de.synetra.propwash.creative.CreativeParam;
import de.synetra.propwash.creative.CreativeShareCode;
import de.synetra.propwash.creative.CreativeSpec;
import de.synetra.propwash.creative.net.CreativeEditC2S;
import de.synetra.propwash.drone.CameraMount;
import de.synetra.propwash.drone.CraftNames;
import de.synetra.propwash.drone.QuadcopterEntity;
import de.synetra.propwash.join.JoinText;
import de.synetra.propwash.join.SessionItems;
import de.synetra.propwash.network.client.ClientNet;
import de.synetra.propwash.sim.BuildAnalysis;
import de.synetra.propwash.sim.BuildWarning;
import de.synetra.propwash.ui.client.ConfiguratorScreen;
import de.synetra.propwash.ui.client.DroneContext;
import de.synetra.propwash.ui.client.config.ConfigTab;
import de.synetra.propwash.ui.client.tab.UiTab;
import de.synetra.propwash.ui.client.theme.Metrics;
import de.synetra.propwash.ui.client.theme.ThemeDraw;
import de.synetra.propwash.ui.client.theme.ThemeText;
import de.synetra.propwash.ui.client.widget.ChoiceButton;
import de.synetra.propwash.ui.client.widget.FlatButton;
import de.synetra.propwash.ui.client.widget.NumberSpinner;
import de.synetra.propwash.ui.client.widget.ScrollPanel;
import de.synetra.propwash.ui.client.widget.TextField;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;

import org.jspecify.annotations.Nullable;

/**
 * The configurator's **Creative** tab: edits a {@link CreativeDraft} of the craft's
 * creative spec (base parts and parameter overrides) plus the camera uptilt.
 *
 * Every control only writes the draft; {@link #save()} sends it to the server in one
 * {@link CreativeEditC2S}, and {@link #discard()} restores the values the tab opened with.
 *
 * Units sit right of each spinner, explanations and ranges are tooltips, and clamped
 * values are reported as flash notes. The arm positions form a small table with one
 * column per axis. Templates and share codes load whole specs into the draft.
 */
public final class CreativeEditorTab extends UiTab {

    public static final String ID = "creative_editor";
    public static final int ORDER = 290;

    /** Translation-key root. */
    public static final String KEY = "propwash.creative.";

    /** Width of the spinner value field shared by every row. */
    private static final int SPIN_WIDTH = 64;

    /** Width of the units column: a value plus a short unit has to fit. */
    private static final int UNIT_WIDTH = 36;

    /** From this width on, the parameter groups render as two columns. */
    private static final int TWO_COLUMNS = 540;

    /** The wrapping width of the warning tooltip. */
    private static final int TOOLTIP_WIDTH = 220;

    /** Stat cards per row. */
    private static final int STAT_COLUMNS = 3;

    /** Warning rows before the panel collapses into "+ N more". */
    private static final int WARNING_LINES = 3;

    /**
     * armsTable indexes CreativeParam.ARMS as arm * AXES.length + axis, so ARMS has to be ordered
     * arm by arm in this order. For example, rear_left (arm 2) with up (axis 2) reads ARMS index
     * 8.
     */
    private static final String[] ARM_POSITIONS = { "front_left", "front_right", "rear_left", "rear_right" };
    /**
     * These are the arms table's column keys, used for the header translations and by axisKey.
     */
    private static final String[] AXES = { "forward", "right", "up" };

    /** A numeric row: parameter, its widget, and the y it was built at. */
    public record Row(CreativeParam param, int y, NumberSpinner spinner) {
    }

    /** A template the picker offers: the installed build, a stock preset, an add-on preset, or an own save. */
    public record TemplateChoice(String id, Component name, CreativeSpec spec, boolean own) {
    }

    /** A section heading and the y it is drawn at. */
    private record Section(Component title, int y) {
    }

    /** A drawn label, overridden flag computed at draw time. */
    private record Label(Component text, int x, int y, int width, @Nullable CreativeParam param, LabelKind kind) {
    }

    /** A unit text drawn right of a spinner. */
    private record Unit(String text, int x, int y) {
    }

    /**
     * Picks how extract() decides that a label is overridden. PARAM asks the draft, UPTILT
     * compares against the installed frame's default tilt, and PLAIN (the arm row labels) checks
     * every arm spinner on the same y.
     */
    private enum LabelKind { PARAM, UPTILT, PLAIN }

    /**
     * Holds both the edited values and the values the tab opened with; every control reads and
     * writes through it.
     */
    private final CreativeDraft draft;

    /** The camera tilt the draft started with — reverting restores the craft's set value. */
    private final float originalUptilt;
    /**
     * The camera tilt is kept outside the draft and only travels to the server as a separate value
     * in save(). setUptilt keeps it a whole number inside the frame's range.
     */
    private float uptilt;

    /**
     * These lists are cleared and refilled by every build(); their y values are relative to the
     * scroll content, so drawing and screenY add top().
     */
    private final List<Row> rows = new ArrayList<>();
    private final List<Section> sections = new ArrayList<>();
    private final List<Label> labels = new ArrayList<>();
    private final List<Unit> units = new ArrayList<>();

    /**
     * The templates list is recomputed on each build(). The index survives rebuilds and is clamped
     * back into range there.
     */
    private List<TemplateChoice> templates = List.of();
    private int templateIndex;
    /**
     * Kept across rebuilds so that text typed into the name field is put back by setValue when the
     * layout is rebuilt.
     */
    private String templateName = "";

    /**
     * These content-relative y positions and column metrics are written by build() and read only
     * when drawing.
     */
    private int introY;
    private int introHeight;
    private int statsY;
    private int warningsY;
    private int flightY;
    private int armsHeaderY;
    private int armsColumnX;
    private int armsColumnWidth;

    /**
     * These stay null until templateSection runs for the first time, which is why
     * updateTemplateButtons checks them.
     */
    private @Nullable FlatButton deleteButton;
    private @Nullable FlatButton saveTemplateButton;

    /**
     * The original tilt is computed from the build and the current flight tune values, so
     * discard() and dirty() compare against what the craft actually uses.
     */
    private CreativeEditorTab(DroneContext context) {
        draft = new CreativeDraft(context.build());
        originalUptilt = CameraMount.uptilt(context.build(), tuneOf(context).values());
        uptilt = originalUptilt;
    }

    /** The tab for the configurator's drone, or {@code null} without a creative drone. */
    public static @Nullable CreativeEditorTab create() {
        // Returns no tab without a local player, without a drone in context, or when the drone's
        // build is not creative.
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player == null) {
            return null;
        }
        DroneContext context = DroneContext.resolve(minecraft);
        return context.hasDrone() && context.build().isCreative() ? new CreativeEditorTab(context) : null;
    }

    /**
     * Uses the live entity's tune when the drone is spawned; otherwise it reads the FLIGHT_TUNE
     * component from the item stack and falls back to FlightTune.EMPTY.
     */
    private static FlightTune tuneOf(DroneContext context) {
        QuadcopterEntity entity = context.entity();
        return entity != null ? entity.tune()
                : context.stack().getOrDefault(CoreComponents.FLIGHT_TUNE.get(), FlightTune.EMPTY);
    }

    public CreativeDraft draft() {
        return draft;
    }

    /** The camera tilt shown in the form. */
    public float uptilt() {
        return uptilt;
    }

    /** The drawn rows, top to bottom. */
    public List<Row> rows() {
        // Returns a copy so that callers cannot change the list that build() and armOverridden
        // rely on.
        return List.copyOf(rows);
    }

    /** The row drawn for {@code param}, if it is a numeric row. */
    public Optional<Row> row(CreativeParam param) {
        // Does a linear scan and returns the first match. Toggle parameters never get a Row, so
        // they always yield empty.
        for (Row row : rows) {
            if (row.param() == param) {
                return Optional.of(row);
            }
        }
        return Optional.empty();
    }

    /** The templates the picker offers, in order. */
    public List<TemplateChoice> templates() {
        return templates;
    }

    /** The absolute y of a row's widget — for hosts that need to scroll to it. */
    public int screenY(Row row) {
        // Adds the same top() that build() used when it placed the widget.
        return top() + row.y();
    }

    /**
     * Scrolls until {@code row} lies between the viewport top and {@code margin} below it.
     * Scrolls one step at a time and stops as soon as the panel no longer moves.
     */
    public void reveal(Row row, int margin) {
        ScrollPanel panel = scroll;
        for (int i = 0; panel != null && i < 128; i++) {
            int y = screenY(row);
            int before = panel.offset();
            if (y > this.y + margin) {
                panel.scroll(-1);
            } else if (y < this.y) {
                panel.scroll(1);
            } else {
                return;
            }
            scrollOffset = panel.offset();
            if (panel.offset() == before) {
                return;
            }
        }
    }

    // ---- UiTab contract ----------------------------------------------------

    @Override
    public String id() {
        return ID;
    }

    @Override
    public Component title() {
        return Component.translatable(KEY + "tab");
    }

    @Override
    public int order() {
        return ORDER;
    }

    @Override
    public ConfigTab.Storage storage() {
        return ConfigTab.Storage.DRONE;
    }

    @Override
    public boolean readOnly() {
        // The tab is read-only exactly when the local player may not edit.
        return !editable();
    }

    @Override
    public String readOnlyKey() {
        return KEY + "footer.read_only";
    }

    @Override
    public boolean hasDefaults() {
        // Resetting to defaults is offered only to players who may edit, which matches the guard
        // in resetDefaults.
        return editable();
    }

    /** Whether the local player may edit the creative build. */
    public static boolean editable() {
        // Permission is checked live on each call, so a change in CreativeEdits.mayEdit shows up
        // the next time the tab builds or draws.
        Player player = Minecraft.getInstance().player;
        return player != null && CreativeEdits.mayEdit(player);
    }

    // ---- Building ----------------------------------------------------------

    @Override
    protected void build() {
        // Without these clears, every rebuild would append duplicate labels, rows and headings to
        // the previous ones.
        rows.clear();
        sections.clear();
        labels.clear();
        units.clear();
        templates = templateChoices();
        // Clamps the index into [0, size - 1]. If the index is 5 and there are 3 templates, it
        // becomes 2. With no templates, min gives -1 and max lifts that back to 0.
        templateIndex = Math.max(0, Math.min(templateIndex, templates.size() - 1));

        ScrollPanel panel = beginScroll();
        int w = panel.innerWidth();
        Font font = font();
        boolean editable = editable();
        int cy = 0;

        // Explanation stays directly under the title; the selected craft gets a scan result
        // before its long configuration groups begin.
        introY = cy;
        // The 12 pixels cover a 6-pixel margin on each side, matching extract(), which wraps the
        // intro at w - 12 starting 6 pixels in.
        introHeight = ThemeText.wrappedHeight(font, intro(), w - 12) + 12;
        cy += introHeight + 6;
        section(panel, translatable("section.stats"), cy);
        // The stats block gets a 14-pixel heading and 38 pixels of cards. The warnings then get 36
        // pixels, enough for the three 10-pixel lines extractWarnings draws.
        statsY = cy + 14;
        cy = statsY + 38;
        warningsY = cy;
        cy += 36;

        // Each section helper takes the current y and returns the y where the next section starts,
        // so the call order is the on-screen order.
        cy = templateSection(panel, cy, w, editable);
        cy = baseSection(panel, cy, w, editable);
        for (CreativeParam.Group group : CreativeParam.Group.values()) {
            cy = groupSection(panel, group, cy, w, editable);
        }

        // Flight Logic — cross-references to the real controller settings.
        section(panel, translatable("section.flight"), cy);
        flightY = cy + 14;
        cy = flightY + ThemeText.wrappedHeight(font, translatable("flight.hint"), w) + 4;
        // The second button takes the remainder so that odd widths still fill the row: with w =
        // 101, half is 47 and the second button is 48 wide.
        int half = (w - 6) / 2;
        add(new FlatButton(x, top() + cy, half, 14, translatable("flight.pid"),
                FlatButton.Style.NORMAL, () -> open("pid")));
        add(new FlatButton(x + half + 6, top() + cy, w - half - 6, 14, translatable("flight.rates"),
                FlatButton.Style.NORMAL, () -> open("rates")));
        cy += 22;
        // The final stop and endScroll both use the bottom y, which sets how far the content
        // scrolls.
        panel.stop(cy);
        endScroll(cy);
    }

    private void open(String tab) {
        // Switching tabs only works inside a ConfiguratorScreen; any other host ignores the flight
        // buttons.
        if (host instanceof ConfiguratorScreen screen) {
            screen.selectTab(tab);
        }
    }

    private void section(ScrollPanel panel, Component title, int cy) {
        // Every heading is also a scroll stop, so stepping the panel lands on section tops.
        panel.stop(cy);
        sections.add(new Section(title, cy));
    }

    private static Component translatable(String suffix) {
        return Component.translatable(KEY + suffix);
    }

    // ---- "template" section -------------------------------------------------

    private int templateSection(ScrollPanel panel, int cy, int w, boolean editable) {
        section(panel, translatable("section.template"), cy);
        cy += 14;
        // The selector and its load button share one row.
        int buttonWidth = Math.min(90, w / 4);
        int choiceWidth = w - buttonWidth - 6;
        // The picker cycles through indices rather than TemplateChoice objects, and its lambdas
        // read the templates field when called, so they follow the list that was set most
        // recently.
        List<Integer> indices = new ArrayList<>();
        for (int i = 0; i < templates.size(); i++) {
            indices.add(i);
        }
        // The label gets its text width plus 8, at least 64 pixels, and never more than half the
        // selector.
        int labelWidth = Math.min(choiceWidth / 2, Math.max(64,
                font().width(translatable("template.choice")) + 8));
        ChoiceButton<Integer> choice = add(new ChoiceButton<>(x, top() + cy, choiceWidth, 14,
                translatable("template.choice"), labelWidth, indices,
                () -> templateIndex, i -> {
                    templateIndex = i;
                    updateTemplateButtons();
                }, i -> templates.get(i).name(), null));
        choice.setTooltip(Tooltip.create(translatable("template.choice.tip")));
        FlatButton load = add(new FlatButton(x + choiceWidth + 6, top() + cy,
                buttonWidth, 14, translatable("template.load"), FlatButton.Style.PRIMARY, this::loadTemplate));
        // loadTemplate repeats the editable check, so the inactive button is not the only guard.
        load.active = editable;
        load.setTooltip(Tooltip.create(translatable("template.load.tip")));
        panel.stop(cy);
        cy += 16;

        // Leaves room for two buttons, each with a 6-pixel gap. With w = 400 and buttonWidth 90,
        // the name field is 208 wide, save starts at 214, and delete starts at 310 and ends at
        // 400.
        int nameWidth = w - 2 * (buttonWidth + 6);
        EditBox name = new TextField(font(), x, top() + cy, nameWidth, 14,
                translatable("template.name"));
        name.setMaxLength(32);
        name.setValue(templateName);
        name.setHint(ThemeText.colored(translatable("template.name.hint"), -10592674));
        // Each keystroke stores the text so that a rebuild can restore it.
        name.setResponder(text -> {
            templateName = text;
            updateTemplateButtons();
        });
        add(name);
        saveTemplateButton = add(new FlatButton(x + nameWidth + 6, top() + cy, buttonWidth,
                14, translatable("template.save"), FlatButton.Style.NORMAL, this::saveTemplate));
        saveTemplateButton.setTooltip(Tooltip.create(translatable("template.save.tip")));
        deleteButton = add(new FlatButton(x + nameWidth + buttonWidth + 12, top() + cy,
                buttonWidth, 14, translatable("template.delete"), FlatButton.Style.DANGER,
                this::deleteTemplate));
        deleteButton.setTooltip(Tooltip.create(translatable("template.delete.tip")));
        panel.stop(cy);
        cy += 16;

        int half = (w - 6) / 2;
        FlatButton copy = add(new FlatButton(x, top() + cy, half, 14,
                translatable("code.copy"), FlatButton.Style.NORMAL, this::copyCode));
        copy.setTooltip(Tooltip.create(translatable("code.copy.tip")));
        FlatButton paste = add(new FlatButton(x + half + 6, top() + cy, w - half - 6, 14,
                translatable("code.paste"), FlatButton.Style.NORMAL, this::pasteCode));
        paste.active = editable;
        paste.setTooltip(Tooltip.create(translatable("code.paste.tip")));
        panel.stop(cy);
        cy += 22;
        // This runs only after both template buttons exist, so their initial active state matches
        // the current selection.
        updateTemplateButtons();
        return cy;
    }

    private void updateTemplateButtons() {
        // Delete is enabled only for the player's own saves; presets and the installed entry
        // cannot be deleted.
        TemplateChoice selected = templates.isEmpty() ? null : templates.get(templateIndex);
        if (deleteButton != null) {
            deleteButton.active = selected != null && selected.own();
        }
        if (saveTemplateButton != null) {
            saveTemplateButton.active = true;
        }
    }

    // ---- "base" section -----------------------------------------------------

    /** The dropdown's first entry: clears the slot's override. */
    private static final String INSTALLED = "";

    /**
     * Lists every base part kind with the installed entry first, followed by every known part of
     * that kind that is not flagged missing().
     */
    private int baseSection(ScrollPanel panel, int cy, int w, boolean editable) {
        section(panel, translatable("section.base"), cy);
        cy += 14;
        // Switches to two columns from 540 pixels of width; narrower panels use one full-width
        // column.
        boolean two = w >= TWO_COLUMNS;
        int colWidth = two ? (w - 6) / 2 : w;
        // The label takes half the column, capped at 110.
        int labelWidth = Math.min(colWidth / 2, 110);
        int index = 0;
        for (PartKind kind : CreativeSpec.BASE_KINDS) {
            // In two columns, entries fill left to right and then down: index 3 lands in column 1
            // of row 1.
            int col = two ? index % 2 : 0;
            int row = two ? index / 2 : index;
            int x = this.x + col * (colWidth + 6);
            int y = top() + cy + row * 16;
            List<String> keys = new ArrayList<>();
            keys.add(INSTALLED);
            for (PartInfo part : PartIndex.all(kind)) {
                if (!part.missing()) {
                    keys.add(part.key());
                }
            }
            ChoiceButton<String> choice = add(new ChoiceButton<>(x, y, colWidth, 14,
                    translatable("base." + kind.key()), labelWidth, keys,
                    () -> draft.basePart(kind).orElse(INSTALLED),
                    key -> {
                        // Choosing the installed entry passes null, which clears the slot override
                        // instead of storing a key.
                        draft.basePart(kind, key.isEmpty() ? null : key);
                        changed();
                    },
                    key -> partName(kind, key), () -> INSTALLED));
            choice.active = editable;
            choice.setTooltip(Tooltip.create(translatable("base.tip")));
            index++;
        }
        // Rounds up in two columns, so 5 kinds take 3 rows. The stop loop runs to rowsUsed
        // inclusive so that the bottom edge also gets a stop.
        int rowsUsed = two ? (index + 1) / 2 : index;
        // A scroll stop at every row boundary.
        for (int r = 0; r <= rowsUsed; r++) {
            panel.stop(cy + r * 16);
        }
        return cy + rowsUsed * 16 + 6;
    }

    private Component partName(PartKind kind, String key) {
        // The installed entry shows the draft's currently installed part, wrapped in the
        // base.installed text.
        if (key.isEmpty()) {
            return Component.translatable("propwash.creative.base.installed",
                    Component.translatable(draft.installedPart(kind).translationKey()));
        }
        Optional<? extends PartInfo> part = CreativeLimits.part(kind, key);
        // A key that CreativeLimits does not know is shown as the raw key rather than being
        // dropped.
        return part.isPresent() ? Component.translatable(part.get().translationKey()) : Component.literal(key);
    }

    // ---- parameter groups ---------------------------------------------------

    private int groupSection(ScrollPanel panel, CreativeParam.Group group, int cy, int w, boolean editable) {
        section(panel, Component.translatable(group.translationKey()), cy);
        cy += 14;
        List<CreativeParam> params = new ArrayList<>();
        // Arm position parameters are left out here and laid out instead by armsTable under the
        // geometry group.
        for (CreativeParam param : CreativeParam.grouped().get(group)) {
            if (!CreativeParam.ARMS.contains(param)) {
                params.add(param);
            }
        }
        boolean two = w >= TWO_COLUMNS;
        int colWidth = two ? (w - 6) / 2 : w;
        int index = 0;
        // The tilt takes slot 0, which shifts every camera parameter by one slot; in two columns,
        // the first parameter therefore sits in the right column.
        if (group == CreativeParam.Group.CAMERA) {
            // The camera tilt takes the group's first slot.
            uptiltRow(x, cy, colWidth, editable);
            index++;
        }
        for (CreativeParam param : params) {
            int col = two ? index % 2 : 0;
            int row = two ? index / 2 : index;
            int x = this.x + col * (colWidth + 6);
            int y = cy + row * 16;
            paramRow(param, x, y, colWidth, editable);
            index++;
        }
        int rowsUsed = two ? (index + 1) / 2 : index;
        for (int r = 0; r <= rowsUsed; r++) {
            panel.stop(cy + r * 16);
        }
        cy += rowsUsed * 16;
        // Only the geometry group gets the arms table, 4 pixels below its regular rows.
        if (group == CreativeParam.Group.GEOMETRY) {
            cy = armsTable(panel, cy + 4, w, editable);
        }
        return cy + 6;
    }

    private void paramRow(CreativeParam param, int x, int y, int width, boolean editable) {
        // Right-aligns the spinner with the unit column after it. With width 300, the spinner
        // starts at x + 200 and the unit text at x + 267.
        int spinX = x + width - SPIN_WIDTH - UNIT_WIDTH;
        // Any value of 0.5 or more counts as on, and the toggle writes exactly 1.0 or 0.0. Its
        // label is drawn inside the button, so no Label, Unit or Row is recorded, and row(param)
        // cannot find it.
        if (param.toggle()) {
            int labelWidth = Math.max(64, width - SPIN_WIDTH - UNIT_WIDTH - 6);
            ChoiceButton<Boolean> toggle = add(ChoiceButton.toggle(x, top() + y, width - UNIT_WIDTH,
                    14, Component.translatable(param.translationKey()), labelWidth,
                    () -> draft.value(param) >= 0.5, b -> {
                        draft.set(param, b ? 1.0 : 0.0);
                        changed();
                    },
                    b -> Component.translatable("propwash.ui.value." + (b ? "on" : "off")),
                    () -> draft.base(param) >= 0.5));
            toggle.active = editable;
            toggle.setTooltip(ThemeText.tip(tooltip(param)));
            return; // a toggle needs no unit column
        }
        // A numeric parameter gets a separate label that ends 6 pixels before the spinner, a unit
        // text, and a Row entry for lookup and scrolling.
        NumberSpinner spinner = spinner(param, spinX, y, SPIN_WIDTH, editable);
        labels.add(new Label(Component.translatable(param.translationKey()), x, y,
                spinX - x - 6, param, LabelKind.PARAM));
        units.add(new Unit(param.unit(), spinX + SPIN_WIDTH + 3, y));
        rows.add(new Row(param, y, spinner));
    }

    /**
     * Stepping and typing both go through the draft, which returns an optional clamp note; apply()
     * flashes that note and marks the host changed. The reset target is the draft's base value,
     * the comparison tolerance comes from CreativeLimits, and integer parameters are limited to
     * whole steps.
     */
    private NumberSpinner spinner(CreativeParam param, int x, int y, int width, boolean editable) {
        NumberSpinner spinner = add(new NumberSpinner(x, top() + y, width, 14,
                Component.translatable(param.translationKey()),
                () -> draft.value(param),
                steps -> apply(draft.step(param, steps)),
                value -> apply(draft.set(param, value)),
                () -> draft.base(param),
                value -> Numbers.of(value, param.decimals()).getString(), value -> value,
                CreativeLimits.tolerance(param))
                .range(param.min(), param.max()));
        if (param.integer()) {
            spinner.integers();
        }
        spinner.active = editable;
        spinner.setTooltip(ThemeText.tip(tooltip(param)));
        return spinner;
    }

    private void uptiltRow(int x, int y, int width, boolean editable) {
        int spinX = x + width - SPIN_WIDTH - UNIT_WIDTH;
        // The allowed tilt range depends on the draft build, so changing the frame changes it.
        CameraMount.Range range = CameraMount.range(draft.build());
        NumberSpinner spinner = add(new NumberSpinner(spinX, top() + y, SPIN_WIDTH, 14,
                Component.translatable(KEY + "uptilt"),
                () -> uptilt,
                steps -> setUptilt(uptilt + steps),
                value -> setUptilt((float) value),
                () -> CameraMount.defaultUptilt(draft.installed().frame()),
                value -> Numbers.of(value, 0).getString(), value -> value, 0.5)
                .range(range.minDeg(), range.maxDeg())
                .integers());
        spinner.active = editable;
        spinner.setTooltip(Tooltip.create(Component.empty()
                .append(ThemeText.accent(Component.translatable(KEY + "uptilt"))).append("\n")
                .append(translatable("uptilt.tip")).append("\n")
                .append(ThemeText.muted(Component.translatable(KEY + "tooltip.range",
                        Numbers.of(range.minDeg(), 0), Numbers.of(range.maxDeg(), 0), "°"))).append("\n")
                .append(ThemeText.muted(translatable("tooltip.reset")))));
        labels.add(new Label(Component.translatable(KEY + "uptilt"), x, y, spinX - x - 6,
                null, LabelKind.UPTILT));
        units.add(new Unit("°", spinX + SPIN_WIDTH + 3, y));
    }

    private void setUptilt(float value) {
        CameraMount.Range range = CameraMount.range(draft.build());
        // Rounds to a whole degree and then clamps. With a range of 0 to 60, typing 75.4 rounds to
        // 75, clamps to 60 and flashes a note showing 60, while 30.4 becomes 30 without a note.
        // The host is marked changed only when the stored tilt actually moves.
        float clean = range.clamp(Math.round(value));
        if (clean != Math.round(value)) {
            flash(Component.translatable(KEY + "note.clamped_value",
                    Component.translatable(KEY + "uptilt"), Numbers.of(clean, 0)), -1007568);
        }
        if (clean != uptilt) {
            uptilt = clean;
            host.changed();
        }
    }

    // ---- arms ---------------------------------------------------------------

    private int armsTable(ScrollPanel panel, int cy, int w, boolean editable) {
        armsHeaderY = cy;
        // The label column takes at most 110 pixels or a third of the width, and the three axis
        // columns share the rest: with w = 420, each column is 103 wide.
        int labelWidth = Math.min(110, w / 3);
        armsColumnX = x + labelWidth;
        armsColumnWidth = (w - labelWidth) / AXES.length;
        // 11 pixels are reserved for the axis header line that extract() draws at armsHeaderY.
        cy += 11;
        for (int arm = 0; arm < ARM_POSITIONS.length; arm++) {
            panel.stop(cy);
            labels.add(new Label(Component.translatable(KEY + "arm." + ARM_POSITIONS[arm]), x, cy,
                    labelWidth - 6, null, LabelKind.PLAIN));
            for (int axis = 0; axis < AXES.length; axis++) {
                CreativeParam param = CreativeParam.ARMS.get(arm * AXES.length + axis);
                int cx = armsColumnX + axis * armsColumnWidth;
                // The 1-pixel inset and the 4-pixel narrower width are mirrored by the header
                // centering in extract(), so each title sits over its spinner.
                NumberSpinner spinner = spinner(param, cx + 1, cy, armsColumnWidth - 4, editable);
                // All three spinners of an arm share the label's y, which lets armOverridden match
                // the row label by y alone.
                rows.add(new Row(param, cy, spinner));
            }
            cy += 16;
        }
        panel.stop(cy);
        return cy;
    }

    private void apply(Optional<CreativeLimits.Note> note) {
        // A note without a parameter is named after the tab, and its value is printed with 3
        // decimals and no unit.
        note.ifPresent(n -> flash(Component.translatable(KEY + "note.clamped_value",
                Component.translatable(n.param() != null ? n.param().translationKey() : KEY + "tab"),
                valueWithUnit(n.param(), n.applied())), -1007568));
        changed();
    }

    /** A number with its unit appended, for clamp notes. */
    private static Component valueWithUnit(@Nullable CreativeParam param, double value) {
        if (param == null) {
            return Numbers.of(value, 3);
        }
        Component number = Numbers.of(value, param.decimals());
        // The unit follows the number after a space; unitless parameters show the bare number.
        return param.unit().isEmpty() ? number
                : Component.empty().append(number).append(" " + param.unit());
    }

    private void changed() {
        host.changed();
    }

    /**
     * Builds the tooltip as lines: the name, the explanation, the allowed range with its unit,
     * whether the base value is automatic or taken from the base part, and the reset hint, which
     * appears only when the player may edit.
     */
    private Component tooltip(CreativeParam param) {
        MutableComponent tip = Component.empty()
                .append(ThemeText.accent(Component.translatable(param.translationKey())));
        tip.append("\n").append(Component.translatable(param.translationKey() + ".tip"));
        tip.append("\n").append(ThemeText.muted(Component.translatable(KEY + "tooltip.range",
                Numbers.of(param.min(), param.decimals()), Numbers.of(param.max(), param.decimals()),
                param.unit())));
        tip.append("\n").append(ThemeText.muted(
                Component.translatable(param.auto() ? KEY + "tooltip.auto" : KEY + "tooltip.base")));
        if (editable()) {
            tip.append("\n").append(ThemeText.muted(translatable("tooltip.reset")));
        }
        return tip;
    }

    /** The one explanation, chosen by why the form may be read-only. */
    private Component intro() {
        // Read-only takes priority. The armed text is shown only while piloting with telemetry
        // that reports the craft as armed.
        if (!editable()) {
            return translatable("intro.read_only");
        }
        DroneContext context = context();
        if (context.piloting() && context.telemetry() != null && context.telemetry().armed) {
            return translatable("intro.armed");
        }
        return translatable("intro");
    }

    // ---- Templates ----------------------------------------------------------

    private List<TemplateChoice> templateChoices() {
        // The order is: the installed build as an empty spec, then the built-in presets, then
        // add-on presets whose build converts, then own saves whose base parts all exist in this
        // session.
        List<TemplateChoice> out = new ArrayList<>();
        out.add(new TemplateChoice("installed", Component.translatable(KEY + "template.installed"),
                CreativeSpec.EMPTY, false));
        for (DroneBuild preset : DroneBuild.PRESETS) {
            // A built-in preset without a preset key is identified by its frame key instead.
            out.add(new TemplateChoice("preset:" + DronePresets.key(preset)
                    .orElse(preset.frame().key()),
                    Component.translatable(DronePresets.translationKey(preset)),
                    baseOf(preset), false));
        }
        for (DronePreset preset : ApiExtensions.registeredPresets()) {
            Optional<DroneBuild> build = Conversions.build(preset.data().build());
            if (build.isEmpty()) {
                continue;
            }
            // An add-on preset's stored name is cleaned first; if the result is empty, its
            // translation key is used instead.
            String name = preset.data().name()
                    .map(CraftNames::clean)
                    .orElse("");
            out.add(new TemplateChoice("addon:" + preset.id(),
                    name.isEmpty() ? Component.translatable(preset.translationKey())
                            : Component.literal(name),
                    baseOf(build.get()), false));
        }
        for (CreativeTemplates.Entry entry : CreativeTemplates.all()) {
            // Own saves are filtered by the same unavailable-parts check that paste() uses to
            // refuse share codes.
            entry.spec().filter(spec -> SessionItems.unavailableKeys(spec.base()).isEmpty())
                    .ifPresent(spec -> out.add(new TemplateChoice("own:" + entry.name,
                            Component.translatable(KEY + "template.own", entry.name), spec, true)));
        }
        return List.copyOf(out);
    }

    /** A complete base build's part keys, as a template spec. */
    public static CreativeSpec baseOf(DroneBuild preset) {
        // Takes the five base part keys and no parameter overrides, so loading such a spec only
        // swaps parts.
        Map<PartKind, String> base = new EnumMap<>(PartKind.class);
        base.put(PartKind.FRAME, preset.frame().key());
        base.put(PartKind.STACK, preset.stack().key());
        base.put(PartKind.MOTOR, preset.motor().key());
        base.put(PartKind.PROP, preset.prop().key());
        base.put(PartKind.BATTERY, preset.battery().key());
        return new CreativeSpec(base, Map.of());
    }

    /** Selects the template with the given id, if the picker offers it. */
    public void selectTemplate(String id) {
        // If no template has the id, the current selection stays as it is.
        for (int i = 0; i < templates.size(); i++) {
            if (templates.get(i).id().equals(id)) {
                templateIndex = i;
                updateTemplateButtons();
                return;
            }
        }
    }

    public void loadTemplate() {
        if (!editable() || templates.isEmpty()) {
            return;
        }
        TemplateChoice choice = templates.get(templateIndex);
        // The flash shows how many clamp notes draft.load returned, if any, with a different color
        // value than a clean load.
        List<CreativeLimits.Note> notes = draft.load(choice.spec());
        flash(notes.isEmpty()
                    ? Component.translatable(KEY + "template.loaded", choice.name())
                    : Component.translatable(KEY + "template.loaded_notes", choice.name(), notes.size()),
                notes.isEmpty() ? -10762149 : -1007568);
        changed();
        // Marks the host changed first and then rebuilds the layout after the whole spec has been
        // replaced.
        host.rebuild();
    }

    private void saveTemplate() {
        // An empty cleaned name gets a numbered default: with 2 saved templates, the new one is
        // numbered 3.
        String name = CreativeTemplates.cleanName(templateName);
        if (name.isEmpty()) {
            name = Component.translatable(KEY + "template.default_name",
                    CreativeTemplates.all().size() + 1).getString();
        }
        CreativeTemplates.save(name, draft.spec());
        templateName = "";
        flash(Component.translatable(KEY + "template.saved", name), -10762149);
        // The id is built before the rebuild so that the new entry can be selected in the
        // recomputed list.
        String id = "own:" + name;
        host.rebuild();
        templates = templateChoices();
        selectTemplate(id);
    }

    private void deleteTemplate() {
        if (templates.isEmpty()) {
            return;
        }
        TemplateChoice choice = templates.get(templateIndex);
        if (!choice.own()) {
            return;
        }
        // Own-template ids are the name prefixed with "own:", so removing the prefix gives the
        // stored name.
        String name = choice.id().substring("own:".length());
        if (CreativeTemplates.delete(name)) {
            flash(Component.translatable(KEY + "template.deleted", name), -5197648);
            // The selection returns to the first entry only when the delete succeeds; a failed
            // delete leaves everything unchanged.
            templateIndex = 0;
            host.rebuild();
        }
    }

    // ---- Share codes --------------------------------------------------------

    /** The share code for the current draft — what the copy button puts on the clipboard. */
    public String shareCode() {
        // Encodes only the draft spec; the camera tilt is not part of a share code.
        return CreativeShareCode.encode(draft.spec());
    }

    private void copyCode() {
        Minecraft.getInstance().keyboardHandler.setClipboard(shareCode());
        flash(translatable("code.copied"), -10762149);
    }

    private void pasteCode() {
        if (!editable()) {
            return;
        }
        paste(Minecraft.getInstance().keyboardHandler.getClipboard());
    }

    /** Pastes {@code code} into the draft. Returns whether it decoded and was applied. */
    public boolean paste(String code) {
        // The code returns false in two cases, a code that fails to decode and a code naming
        // unavailable parts, and flashes a message for each. It returns true after loading, even
        // when clamp notes were raised.
        Optional<CreativeSpec> spec = CreativeShareCode.decode(code);
        if (spec.isEmpty()) {
            flash(translatable("code.invalid"), -891298);
            return false;
        }
        // Codes naming parts this session doesn't have are refused.
        List<String> unavailable = SessionItems.unavailableKeys(spec.get().base());
        if (!unavailable.isEmpty()) {
            flash(JoinText.codeParts(unavailable), -891298);
            return false;
        }
        List<CreativeLimits.Note> notes = draft.load(spec.get());
        flash(notes.isEmpty()
                    ? Component.translatable(KEY + "code.pasted")
                    : Component.translatable(KEY + "code.pasted_notes", notes.size()),
                notes.isEmpty() ? -10762149 : -1007568);
        changed();
        host.rebuild();
        return true;
    }

    // ---- Drawing ------------------------------------------------------------

    @Override
    public void extract(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        Font font = font();
        int w = innerWidth();
        int top = top();

        Component intro = intro();
        boolean warn = !editable();
        // Explanation uses the content width with an internal margin.
        int introTop = top + introY;
        // Both the notice frame and the intro text switch color when the player may not edit.
        ThemeDraw.notice(g, x, introTop, x + w, introTop + introHeight, warn ? -1007568 : -17664, 1.0F);
        ThemeText.wrapped(g, font, intro, x + 6, introTop + 6, w - 12,
                warn ? -1007568 : -5197648);

        for (Section section : sections) {
            section(g, section.title(), x, top + section.y(), w);
        }

        extractStats(g, font, top + statsY, w);
        extractWarnings(g, font, top + warningsY, w, mouseX, mouseY);

        for (Label label : labels) {
            // The overridden state is computed on each frame, so labels follow draft edits without
            // a rebuild.
            boolean overridden = switch (label.kind()) {
                case PARAM -> label.param() != null && draft.overridden(label.param());
                case UPTILT -> uptilt != CameraMount.defaultUptilt(draft.installed().frame());
                case PLAIN -> armOverridden(label.y());
            };
            Component text = label.text();
            // An automatic parameter that is not overridden gets its label wrapped in the
            // label.auto text.
            if (label.param() != null && label.param().auto() && !overridden) {
                text = Component.translatable(KEY + "label.auto", text);
            }
            ThemeText.fitted(g, font, text, label.x(), Metrics.textY(top + label.y(), 14),
                    label.width(), overridden ? -1513240 : -5197648);
        }
        for (Unit unit : units) {
            // Unit column starts right of the spinner: fixed width, left-aligned.
            ThemeText.text(g, font, unit.text(), unit.x(), Metrics.textY(top + unit.y(), 14), -6908266);
        }
        int headerY = top + armsHeaderY;
        for (int axis = 0; axis < AXES.length; axis++) {
            // Centers each header over its spinner, using the same 1-pixel inset and 4-pixel
            // shrink that armsTable applies.
            int cx = armsColumnX + axis * armsColumnWidth + (armsColumnWidth - 4) / 2 + 1;
            ThemeText.textCentered(g, font, Component.translatable(KEY + "axis." + AXES[axis]).getString() + " (mm)", cx, headerY,
                    -5197648);
        }
        ThemeText.wrapped(g, font, translatable("flight.hint"), x, top + flightY, w,
                -6908266);
        extractScrollbar(g);
    }

    /**
     * Marks an arm label as overridden when any of the three axis spinners on that row differs
     * from its base value.
     */
    private boolean armOverridden(int y) {
        for (Row row : rows) {
            if (row.y() == y && CreativeParam.ARMS.contains(row.param()) && draft.overridden(row.param())) {
                return true;
            }
        }
        return false;
    }

    /** Draws the draft build's workbench stats, three per row, skipping rows outside the viewport. */
    private void extractStats(GuiGraphicsExtractor g, Font font, int y, int w) {
        DroneBuild build = draft.build();
        // The stats are computed from the draft build alone, with empty sets and the full slot
        // count.
        BuildSlots.Check check = new BuildSlots.Check(
                Optional.of(build),
                Set.of(), Set.of(),
                BuildSlots.COUNT);
        List<WorkbenchReport.Row> stats = WorkbenchReport.of(check).rows();
        // Card i sits in column i % 3 and row i / 3, with rows 16 pixels apart: i = 4 lands in
        // column 1 of row 1.
        int columnWidth = w / STAT_COLUMNS;
        for (int i = 0; i < stats.size(); i++) {
            WorkbenchReport.Row row = stats.get(i);
            int cx = x + (i % STAT_COLUMNS) * columnWidth;
            int cy = y + (i / STAT_COLUMNS) * 16;
            // Skips cards that lie wholly above the viewport top or start at or below the clip
            // bottom.
            if (cy + 16 <= this.y || cy >= clipBottom()) {
                continue;
            }
            Component value = row.value();
            int valueWidth = font.width(value);
            // The label width is reduced by the value's width so that the right-aligned value is
            // never overdrawn.
            ThemeText.fitted(g, font, row.label(), cx + 4, Metrics.textY(cy, 16),
                    columnWidth - valueWidth - 8, -5197648);
            ThemeText.text(g, font, value, cx + columnWidth - valueWidth - 4,
                    Metrics.textY(cy, 16), row.color());
        }
    }

    /** The draft's build-analysis and creative-check warnings, one line each. */
    public List<Component> warningLines() {
        // Lists build-analysis warnings first and then creative-check warnings from the draft.
        DroneBuild build = draft.build();
        List<Component> lines = new ArrayList<>();
        BuildAnalysis analysis = BuildAnalysis.of(build);
        for (BuildWarning warning : BuildTexts.analysisWarnings(build, analysis)) {
            lines.add(BuildTexts.warning(warning));
        }
        for (CreativeCheck.Warning warning : draft.warnings()) {
            lines.add(Component.translatable(warning.translationKey()));
        }
        return lines;
    }

    private void extractWarnings(GuiGraphicsExtractor g, Font font, int y, int w, int mouseX, int mouseY) {
        List<Component> lines = warningLines();
        if (lines.isEmpty()) {
            ThemeText.text(g, font, translatable("warnings.none"), x + 4, y, -10762149);
            return;
        }
        // The frame shows the first warnings; the rest live one hover away. The
        // final visible row yields to the summary instead of overpainting it.
        int shown = lines.size() > WARNING_LINES ? WARNING_LINES - 1 : lines.size();
        for (int i = 0; i < shown; i++) {
            ThemeText.fitted(g, font, Component.literal("• ").append(lines.get(i)), x + 4, y + i * 10,
                    w - 4, -1007568);
        }
        if (shown < lines.size()) {
            int moreY = y + shown * 10;
            Component more = Component.translatable(KEY + "warnings.more", lines.size() - shown);
            ThemeText.text(g, font, more, x + 4, moreY, -6908266);
            // The full list appears only when the pointer is on the summary line and inside the
            // visible viewport.
            if (mouseX >= x && mouseX < x + w && mouseY >= moreY && mouseY < moreY + 10 && mouseY >= this.y && mouseY < clipBottom()) {
                MutableComponent all = Component.empty();
                for (int i = 0; i < lines.size(); i++) {
                    if (i > 0) {
                        all.append("\n");
                    }
                    all.append(Component.literal("• ")).append(lines.get(i));
                }
                ThemeText.tooltipWrapped(g, font, all, TOOLTIP_WIDTH, mouseX, mouseY);
            }
        }
    }

    // ---- Defaults / save / discard ------------------------------------------

    @Override
    public void resetDefaults() {
        if (!editable()) {
            return;
        }
        // Unlike discard(), this resets to base values and the frame's default tilt rather than to
        // what the tab opened with, and it marks the host changed.
        draft.resetAll();
        uptilt = CameraMount.defaultUptilt(draft.installed().frame());
        changed();
    }

    public boolean dirty() {
        // The tab counts as dirty when either the draft or the tilt differs from its opening
        // value.
        return draft.dirty() || uptilt != originalUptilt;
    }

    @Override
    public void save() {
        if (!dirty() || !editable()) {
            return;
        }
        DroneContext context = context();
        // NaN tells the server to leave the tilt alone when it was not changed.
        float uptilt = this.uptilt != originalUptilt ? this.uptilt : Float.NaN;
        QuadcopterEntity entity = context.entity();
        // A spawned drone is addressed by its entity id. Otherwise the id -1 is sent together with
        // a hand flag.
        if (entity != null) {
            ClientNet.sendToServer(new CreativeEditC2S(entity.getId(), false, draft.spec(), uptilt));
            return;
        }
        Player player = Minecraft.getInstance().player;
        if (player == null || context.stack().isEmpty()) {
            return;
        }
        // This is an identity comparison: the off-hand flag is set only when the edited stack is
        // the off-hand item and not the main-hand item.
        boolean offHand = player.getItemInHand(InteractionHand.MAIN_HAND) != context.stack()
                && player.getItemInHand(InteractionHand.OFF_HAND) == context.stack();
        ClientNet.sendToServer(new CreativeEditC2S(-1, offHand, draft.spec(), uptilt));
    }

    @Override
    public void discard() {
        // Restores both the draft and the opening tilt without notifying the host.
        draft.revert();
        uptilt = originalUptilt;
    }

    /** The lower-case key of an arm axis. */
    public static String axisKey(int axis) {
        // Returns the axis name from AXES in lower case; the index must be 0, 1 or 2.
        return AXES[axis].toLowerCase(Locale.ROOT);
    }
}
