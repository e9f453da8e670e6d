/*
 * Builds and draws the world rules tab: a notice, a row of preset buttons with a status line, the
 * zone section, and one row per Propwash game rule grouped by its spec. build() lays everything
 * out in content coordinates, creating editing widgets only while the synced rules are editable,
 * and extract() later paints headers, read-only values and tooltips at those positions. Widget
 * edits go through set() into the draft map, which holds serialized values that differ from what
 * the server holds. save() sends the draft in edit packets; applying a preset sends a preset
 * packet instead. tick() watches ClientWorldRules for version, editability and knowledge changes
 * and either rebuilds or prunes drafts the server has confirmed.
 */
package de.synetra.propwash.server.client;

import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;

import de.synetra.propwash.network.client.ClientNet;
import de.synetra.propwash.server.WorldRuleEditC2S;
import de.synetra.propwash.server.WorldRulePresetC2S;
import de.synetra.propwash.server.WorldRuleText;
import de.synetra.propwash.server.WorldRules;
import de.synetra.propwash.server.WorldRulesS2C;
import de.synetra.propwash.server.rules.RulePreset;
import de.synetra.propwash.server.rules.RuleSpec;
import de.synetra.propwash.server.rules.RuleValues;
import de.synetra.propwash.server.rules.WorldRuleSpecs;
import de.synetra.propwash.ui.client.config.ConfigTab;
import de.synetra.propwash.ui.client.tab.UiTab;
import de.synetra.propwash.ui.client.theme.Metrics;
import de.synetra.propwash.ui.client.theme.ThemeDraw;
import de.synetra.propwash.ui.client.theme.ThemeText;
import de.synetra.propwash.ui.client.theme.ThemedWidgets;
import de.synetra.propwash.ui.client.theme.WidgetState;
import de.synetra.propwash.ui.client.widget.ChoiceButton;
import de.synetra.propwash.ui.client.widget.FlatButton;
import de.synetra.propwash.ui.client.widget.NumberSpinner;
import de.synetra.propwash.ui.client.widget.ScrollPanel;
import de.synetra.propwash.ui.client.widget.ValueSlider;
import de.synetra.propwash.zone.client.ZoneSection;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.gamerules.GameRule;
import net.minecraft.world.level.gamerules.GameRuleType;

import org.jspecify.annotations.Nullable;

/** The tab for Propwash's world rules: presets, zones and one row per rule. */
public final class WorldRulesTab extends UiTab {
    public static final String ID = "world_rules";

    /** Header for rules whose spec declares no group. */
    public static final String OTHER_GROUP = "propwash.server.world_rules.group.other";

    /** Ranges wider than this get a spinner instead of a slider. */
    private static final int SLIDER_RANGE_LIMIT = 1000;

    /** Width of a number spinner. */
    private static final int SPINNER_WIDTH = 90;

    /**
     * Wrap width for the tooltip of a hovered read-only row; zone tooltips use 240 and preset
     * tooltips the width below.
     */
    private static final int TOOLTIP_WIDTH = 200;
    private static final int PRESET_TOOLTIP_WIDTH = 250;

    /** One placed rule row; y is relative to the scroll content, the widget is recreated with every build. */
    public record Row(Identifier id, GameRule<?> rule, @Nullable RuleSpec spec, int y,
                      @Nullable AbstractWidget widget, Component label, Component tooltip) {
    }

    /**
     * A header that extract() draws at this content-relative y; the one whose y equals zonesY gets
     * the zones' narrower heading width.
     */
    private record Section(Component title, int y) {
    }

    /**
     * Pending edits as serialized strings keyed by rule id; only set() adds entries, and save,
     * discard, applying a preset and losing editability remove them.
     */
    private final Map<Identifier, String> draft = new HashMap<>();
    /**
     * Refilled by each build(), in the order the rows appear on the page, so extract() can stripe
     * odd indices.
     */
    private final List<Row> rows = new ArrayList<>();
    private final List<Section> sections = new ArrayList<>();
    private final ZoneSection zones = new ZoneSection();
    private int zonesY;
    /**
     * Filled only when build() runs in editable mode, so it stays empty for read-only pages and
     * extract() then draws no preset tooltips.
     */
    private final Map<RulePreset, FlatButton> presetButtons = new EnumMap<>(RulePreset.class);
    private int introY;
    private int presetStatusY;
    private int hintY;
    private int labelWidth;
    /**
     * Starts at -1 until the first build() records the synced version; tick() compares against it
     * to spot new server data.
     */
    private int builtVersion = -1;
    /**
     * These two snapshots from the last build let tick() tell when the page layout itself must
     * change.
     */
    private boolean builtEditable;
    private boolean builtKnown;

    @Override
    public String id() {
        return ID;
    }

    @Override
    public Component title() {
        return Component.translatable("propwash.server.world_rules.tab");
    }

    @Override
    public int order() {
        return 800;
    }

    @Override
    public ConfigTab.Storage storage() {
        return ConfigTab.Storage.MIXED;
    }

    @Override
    public String mixedStorageKey() {
        return "propwash.server.world_rules.footer";
    }

    @Override
    public boolean readOnly() {
        // The tab is read-only exactly when the server's synced rules are not editable, so the
        // footer switches to the read-only key.
        return !ClientWorldRules.INSTANCE.editable();
    }

    @Override
    public String readOnlyKey() {
        return "propwash.server.world_rules.footer_read_only";
    }

    /** Reset is only offered while the rules can be edited. */
    @Override
    public boolean hasDefaults() {
        return ClientWorldRules.INSTANCE.editable();
    }

    public List<Row> rows() {
        // Returns a copy, so callers cannot alter the row list that extract() iterates.
        return List.copyOf(rows);
    }

    public Map<Identifier, String> draft() {
        return Map.copyOf(draft);
    }

    /**
     * Linear search over the built rows; empty when the rule was skipped or no build has run.
     */
    public Optional<Row> row(Identifier id) {
        for (Row row : rows) {
            if (row.id().equals(id)) return Optional.of(row);
        }
        return Optional.empty();
    }

    public ZoneSection zones() {
        return zones;
    }

    public Optional<FlatButton> presetButton(RulePreset preset) {
        return Optional.ofNullable(presetButtons.get(preset));
    }

    @Override
    protected void build() {
        // Snapshots version, editability and knowledge first, so tick() later compares against the
        // state this layout was built from.
        ClientWorldRules synced = ClientWorldRules.INSTANCE;
        builtVersion = synced.version();
        builtEditable = synced.editable();
        builtKnown = synced.known();
        // build() can run again through host.rebuild(), so all layout lists are emptied before
        // they are refilled.
        rows.clear();
        sections.clear();
        presetButtons.clear();
        ScrollPanel panel = beginScroll();
        int w = panel.innerWidth();
        Font font = font();
        int cy = 0;
        introY = cy;
        // Notice height is the wrapped text at w - 12 plus 12 padding, matching the 6-pixel inset
        // used in extract(), plus a 6-pixel gap below.
        cy += ThemeText.wrappedHeight(font, intro(), w - 12) + 12 + 6;
        Map<String, List<GameRule<?>>> groups = groups();
        int labelWidth = labelWidth(groups, w);
        this.labelWidth = labelWidth;
        boolean editable = synced.editable();
        // Preset band: one equal-width button per preset, the last one takes the remainder.
        panel.stop(cy);
        sections.add(new Section(Component.translatable("propwash.server.world_rules.presets"), cy));
        cy += 14;
        if (editable) {
            RulePreset[] presets = RulePreset.values();
            // Gaps of 6 are taken out first and the rest is split evenly; with three presets and w
            // = 301, each gets (301 - 12) / 3 = 96 and the last gets 301 - 204 = 97, which absorbs
            // the rounding.
            int buttonWidth = (w - 6 * (presets.length - 1)) / presets.length;
            for (int i = 0; i < presets.length; i++) {
                RulePreset preset = presets[i];
                int bx = x + i * (buttonWidth + 6);
                int bw = i == presets.length - 1 ? w - i * (buttonWidth + 6) : buttonWidth;
                FlatButton button = add(new FlatButton(bx, top() + cy, bw, 14,
                        Component.translatable(preset.nameKey()), FlatButton.Style.NORMAL,
                        () -> matchingPreset().orElse(null) == preset, () -> applyPreset(preset)));
                presetButtons.put(preset, button);
            }
            // Vertical space for the buttons is only taken when they were placed; the status line
            // below is always reserved.
            cy += 16;
        }
        presetStatusY = cy;
        cy += 16;
        panel.stop(cy);
        zonesY = cy;
        sections.add(new Section(ZoneSection.title(), cy));
        cy += 14;
        // The zone section places its own widgets and scroll stops through these callbacks and
        // returns the y where the rule groups start.
        cy = zones.build(cy, x, top(), w, editable, font, widget -> add(widget), panel::stop);
        for (Map.Entry<String, List<GameRule<?>>> group : groups.entrySet()) {
            panel.stop(cy); // Scroll stop at each group header.
            sections.add(new Section(Component.translatable(group.getKey()), cy));
            cy += 14;
            boolean first = true;
            for (GameRule<?> rule : group.getValue()) {
                Identifier id = BuiltInRegistries.GAME_RULE.getKey(rule);
                // A rule missing from the registry gets no row and no widget.
                if (id == null) continue;
                if (!first) panel.stop(cy - 1); // And between rules.
                first = false;
                RuleSpec spec = WorldRuleText.spec(id).orElse(null);
                Component label = WorldRuleText.name(id);
                Component tooltip = tooltip(id, rule, spec, label, editable);
                AbstractWidget widget = null;
                if (editable) {
                    // The widget is positioned in screen coordinates (top() + cy), while the row
                    // keeps the content-relative cy for extract().
                    widget = widget(id, rule, spec, label, x, top() + cy, w, labelWidth);
                    widget.setTooltip(ThemeText.tip(tooltip));
                    add(widget);
                }
                // Rows are recorded in read-only mode too, with a null widget, so extract() can
                // paint their label and value by hand.
                rows.add(new Row(id, rule, spec, cy, widget, label, tooltip));
                cy += 16;
            }
            cy += 6;
        }
        hintY = cy;
        panel.stop(cy);
        // The command hint's wrapped height ends the scroll content, and extract() draws the hint
        // at hintY.
        cy += ThemeText.wrappedHeight(font, Component.translatable("propwash.server.world_rules.command_hint"), w) + 4;
        endScroll(cy);
    }

    /** The rules in their declared groups, the Propwash catalog decides the membership. */
    private static Map<String, List<GameRule<?>>> groups() {
        // Insertion order makes headers follow the declaration order of the groups, with the
        // catch-all group last.
        Map<String, List<GameRule<?>>> groups = new LinkedHashMap<>();
        for (RuleSpec.Group group : RuleSpec.Group.values()) {
            groups.put(group.key(), new ArrayList<>());
        }
        groups.put(OTHER_GROUP, new ArrayList<>());
        for (GameRule<?> rule : WorldRules.propwashRules()) {
            Identifier id = BuiltInRegistries.GAME_RULE.getKey(rule);
            // Rules with no registry id or no spec fall into the catch-all group.
            String key = id == null ? OTHER_GROUP
                    : WorldRuleText.spec(id).map(spec -> spec.group().key()).orElse(OTHER_GROUP);
            groups.get(key).add(rule);
        }
        // Groups that received no rules are dropped, so build() never draws an empty header.
        groups.values().removeIf(List::isEmpty);
        return groups;
    }

    /** The widest rule name plus padding, at least 64 and at most five eighths of the width. */
    private int labelWidth(Map<String, List<GameRule<?>>> groups, int width) {
        int widest = 0;
        for (List<GameRule<?>> rules : groups.values()) {
            for (GameRule<?> rule : rules) {
                Identifier id = BuiltInRegistries.GAME_RULE.getKey(rule);
                if (id != null) widest = Math.max(widest, font().width(WorldRuleText.name(id)));
            }
        }
        // Example: widest name 120 and width 300 gives min(130, 187) = 130; a widest name of 20
        // gives 30, raised to the floor of 64.
        return Math.max(64, Math.min(widest + 6 + 4, width * 5 / 8));
    }

    // === Preset decisions ===

    /** What the page is going to be: every spec's server value with the unsaved draft applied, so the
     *  preset line answers for what you see, not for what the server happens to hold right now. */
    public RuleValues displayedValues() {
        // Keyed by spec name, covering every spec including those with no placed row.
        Map<String, Integer> out = new HashMap<>();
        for (RuleSpec spec : WorldRuleSpecs.all()) {
            Identifier id = Identifier.parse(spec.id());
            String pending = draft.get(id);
            int value = ClientWorldRules.INSTANCE.get(spec);
            if (pending != null) {
                try {
                    // A draft that the spec cannot parse leaves the server's value in place
                    // instead of failing the whole match.
                    value = spec.parse(pending);
                } catch (IllegalArgumentException ignored) {
                    // Unparsable draft; the synced value stays.
                }
            }
            out.put(spec.name(), value);
        }
        return new RuleValues(out);
    }

    public Optional<RulePreset> matchingPreset() {
        return RulePreset.match(displayedValues());
    }

    /** Sends the preset to the server and drops the pending edits of every specced rule. */
    public void applyPreset(RulePreset preset) {
        // Nothing is sent or cleared while the server reports the rules as read-only.
        if (!ClientWorldRules.INSTANCE.editable()) return;
        ClientNet.sendToServer(new WorldRulePresetC2S(preset));
        // Only drafts of specced rules are dropped, since the preset covers only those; drafts for
        // rules without a spec survive.
        for (RuleSpec spec : WorldRuleSpecs.all()) draft.remove(Identifier.parse(spec.id()));
        // The flash only reports that the request went out; the page catches up when the server's
        // new version arrives in tick().
        flash(Component.translatable("propwash.server.world_rules.preset.applying",
                Component.translatable(preset.nameKey())), 0xFFB0B0B0);
    }

    /** The greyed line: which preset the page shows, or custom, marked while edits are unsaved. */
    private Component presetStatus() {
        Optional<RulePreset> preset = matchingPreset();
        Component status = preset
                .map(p -> Component.translatable("propwash.server.world_rules.preset.current",
                        ThemeText.accent(Component.translatable(p.nameKey()))))
                .orElseGet(() -> Component.translatable("propwash.server.world_rules.preset.custom"));
        // Any pending draft, even one for a rule outside the presets, wraps the status in the
        // unsaved form.
        return draft.isEmpty() ? status : Component.translatable(
                "propwash.server.world_rules.preset.unsaved", status);
    }

    /** Name, description and every value the preset changes from the defaults. */
    public static Component presetTooltip(RulePreset preset) {
        MutableComponent tip = Component.empty().append(ThemeText.accent(
                Component.translatable(preset.nameKey())));
        tip.append("\n").append(Component.translatable(preset.descriptionKey()));
        tip.append("\n").append(ThemeText.muted(
                Component.translatable("propwash.server.world_rules.preset.instant")));
        List<RuleSpec> differences = preset.differences();
        // A preset equal to the defaults gets a single all-default line and returns early, with no
        // empty difference list.
        if (differences.isEmpty()) {
            tip.append("\n").append(ThemeText.muted(
                    Component.translatable("propwash.server.world_rules.preset.all_default")));
            return tip;
        }
        MutableComponent list = Component.empty();
        for (int i = 0; i < differences.size(); i++) {
            RuleSpec spec = differences.get(i);
            // Entries are joined with a middle dot, so n differences give n - 1 separators.
            if (i > 0) list.append(" · ");
            list.append(Component.translatable("propwash.server.world_rules.preset.line",
                    Component.translatable(spec.translationKey()),
                    WorldRuleText.value(spec, preset.value(spec))));
        }
        tip.append("\n").append(ThemeText.muted(
                Component.translatable("propwash.server.world_rules.preset.differences", list)));
        return tip;
    }

    private Component intro() {
        ClientWorldRules synced = ClientWorldRules.INSTANCE;
        // Unknown state is checked first, because editability means nothing until the server has
        // synced.
        if (!synced.known()) return Component.translatable("propwash.server.world_rules.unknown");
        return Component.translatable(synced.editable()
                ? "propwash.server.world_rules.intro" : "propwash.server.world_rules.read_only");
    }

    private AbstractWidget widget(Identifier id, GameRule<?> rule, @Nullable RuleSpec spec, Component label,
                                  int x, int y, int width, int labelWidth) {
        // Boolean rules always get a toggle, whatever their spec says.
        if (rule.gameRuleType() == GameRuleType.BOOL) {
            return ChoiceButton.toggle(x, y, width, 14, label, labelWidth,
                    () -> Boolean.parseBoolean(current(id, rule)),
                    value -> set(id, rule, Boolean.toString(value)),
                    WorldRuleText::onOff,
                    () -> Boolean.parseBoolean(defaultValue(rule)));
        }
        if (spec != null && spec.display() == RuleSpec.Display.LEVELS) {
            java.util.List<Integer> values = new java.util.ArrayList<>();
            // Every integer from min to max becomes a choice; min 0 and max 3 gives the four
            // choices 0, 1, 2, 3.
            for (int v = spec.min(); v <= spec.max(); v++) values.add(v);
            return new ChoiceButton<>(x, y, width, 14, label, labelWidth, values,
                    () -> intValue(id, rule, spec.defaultValue()),
                    value -> set(id, rule, Integer.toString(value)),
                    value -> WorldRuleText.value(spec, value),
                    spec::defaultValue);
        }
        // Without a spec the bounds come from the rule's integer argument type, or the full int
        // range for any other argument type.
        int min = spec != null ? spec.min() : bound(rule.argument(), true);
        int max = spec != null ? spec.max() : bound(rule.argument(), false);
        int step = spec != null ? spec.step() : 1;
        // The serialized default is parsed, and 0 is used if it is not an integer; this also
        // serves when a stored value fails to parse.
        int fallback = parseInt(defaultValue(rule), 0);
        // The difference is taken in long because the full int range would overflow to -1 in int
        // and wrongly pick a slider; 0..100 gets a slider, 0..1000000 a spinner.
        if ((long) max - min <= SLIDER_RANGE_LIMIT) {
            return new ValueSlider(x, y, width, 14, label, labelWidth, min, max, step,
                    () -> intValue(id, rule, fallback),
                    value -> set(id, rule, Integer.toString((int) Math.max(min, Math.min(max,
                            Math.round(value))))),
                    () -> fallback,
                    value -> format(id, spec, (int) Math.round(value)))
                    .typed(value -> value, min, max, false);
        }
        // Wide ranges get a spinner instead of a slider.
        return new NumberSpinner(x + width - SPINNER_WIDTH, y, SPINNER_WIDTH, 14, label,
                () -> intValue(id, rule, fallback),
                delta -> set(id, rule, Integer.toString((int) Math.max(min, Math.min(max,
                        (long) intValue(id, rule, fallback) + delta)))),
                value -> set(id, rule, Integer.toString((int) Math.max(min, Math.min(max,
                        Math.round(value))))),
                () -> fallback,
                value -> format(id, spec, (int) Math.round(value)),
                value -> value, 0.5)
                .range(min, max).integers();
    }

    // === Queries, stable across the scroll machinery ===

    /** The value the page shows for this rule: staged pending edit, else the server's. */
    private Component valueText(Row row) {
        return WorldRuleText.value(row.id(), current(row.id(), row.rule()));
    }

    public int screenY(Row row) {
        return top() + row.y();
    }

    public int left() {
        return x;
    }

    /** Scrolls step by step, at most 64 times, until the row is fully visible. */
    public void reveal(Row row) {
        // Each pass scrolls one step toward the row, up when it sits above the clip and down
        // otherwise, and stops once the row's 16 pixels fit or the panel cannot move further; the
        // cap of 64 bounds the loop.
        ScrollPanel panel = scroll;
        for (int i = 0; panel != null && i < 64; i++) {
            int y = screenY(row);
            if (y >= this.y && y + 16 <= clipBottom()) return;
            if (!panel.scroll(y < this.y ? 1.0 : -1.0)) return;
            // The tab's own offset is copied from the panel so the next screenY() call sees the
            // new position.
            scrollOffset = panel.offset();
        }
    }

    public int zonesTop() {
        return top() + zonesY;
    }

    public int screenY(ZoneSection.Entry entry) {
        return top() + entry.y();
    }

    /** Top of the visible clip. */
    public int viewTop() {
        return y;
    }

    public boolean atTop() {
        // No scroll panel counts as being at the top.
        return scroll == null || scroll.offset() <= 0;
    }

    public int rowWidth() {
        return innerWidth();
    }

    private String format(Identifier id, @Nullable RuleSpec spec, int value) {
        // Specced rules format through their spec, others through the raw text for their id.
        return spec != null ? WorldRuleText.value(spec, value).getString()
                : WorldRuleText.value(id, Integer.toString(value)).getString();
    }

    /** Label, description, the default (with the range for specced rules), the command and the reset hint. */
    private Component tooltip(Identifier id, GameRule<?> rule, @Nullable RuleSpec spec, Component label,
                              boolean editable) {
        MutableComponent tip = Component.empty().append(ThemeText.accent(label.copy()));
        // The description key is the rule's name key with a fixed suffix.
        String descriptionKey = WorldRuleText.nameKey(id) + ".description";
        tip.append("\n").append(Component.translatable(descriptionKey));
        Component defaultText = spec != null
                ? WorldRuleText.value(spec, spec.defaultValue())
                : WorldRuleText.value(id, defaultValue(rule));
        MutableComponent facts = Component.translatable("propwash.server.world_rules.tooltip.default", defaultText);
        // For specced rules the default line is replaced by one that also carries the range.
        if (spec != null) {
            facts = Component.translatable("propwash.server.world_rules.tooltip.facts",
                    defaultText, WorldRuleText.range(spec));
        }
        tip.append("\n").append(ThemeText.muted(facts));
        tip.append("\n").append(ThemeText.muted(
                Component.translatable("propwash.server.world_rules.tooltip.command", id.toString())));
        // The reset hint is only added when the row has a widget to act on.
        if (editable) {
            tip.append("\n").append(ThemeText.muted(Component.translatable("propwash.ui.hint.reset")));
        }
        return tip;
    }

    private static int bound(ArgumentType<?> argument, boolean minimum) {
        if (argument instanceof IntegerArgumentType integer) {
            return minimum ? integer.getMinimum() : integer.getMaximum();
        }
        // Non-integer arguments impose no bound, so the whole int range applies.
        return minimum ? Integer.MIN_VALUE : Integer.MAX_VALUE;
    }

    private static int parseInt(String text, int fallback) {
        try {
            // Whitespace is trimmed first, so " 5 " parses as 5; any other failure yields the
            // fallback.
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private static <T> String defaultValue(GameRule<T> rule) {
        // The default is serialized the same way as synced values, so the two can be compared as
        // strings.
        return rule.serialize(rule.defaultValue());
    }

    /** The server's own value, the draft is measured against this. */
    private String synced(Identifier id, GameRule<?> rule) {
        // When the server sent no value for this rule, its default stands in as the server value.
        return ClientWorldRules.INSTANCE.raw(id).orElseGet(() -> defaultValue(rule));
    }

    public String current(Identifier id, GameRule<?> rule) {
        String pending = draft.get(id);
        // What the widgets and read-only rows show: the draft if one exists, else the server
        // value.
        return pending != null ? pending : synced(id, rule);
    }

    private int intValue(Identifier id, GameRule<?> rule, int fallback) {
        return parseInt(current(id, rule), fallback);
    }

    /** Stages a valid edit; a value equal to the server's clears the pending entry instead. */
    public void set(Identifier id, GameRule<?> rule, String value) {
        if (!ClientWorldRules.INSTANCE.editable()) return;
        // Text the rule cannot deserialize is ignored, so an invalid value never enters the draft.
        if (rule.deserialize(value).result().isEmpty()) return;
        // Setting a rule back to the server's value removes the draft entry, keeping the draft
        // limited to real differences.
        if (value.equals(synced(id, rule))) draft.remove(id);
        else draft.put(id, value);
        // Tells the host the pending state changed.
        host.changed();
    }

    // === Lifecycle ===

    @Override
    public void tick() {
        ClientWorldRules synced = ClientWorldRules.INSTANCE;
        // Rebuild when editability, knowledge or the zones changed; otherwise only follow new versions.
        if (synced.editable() != builtEditable || synced.known() != builtKnown || zones.stale()) {
            // Drafts cannot be saved once the rules turn read-only, so they are dropped before the
            // rebuild.
            if (!synced.editable()) draft.clear();
            host.rebuild();
        } else if (synced.version() != builtVersion) {
            // The version is stored here without a rebuild, because the widgets read their values
            // through suppliers.
            builtVersion = synced.version();
            // Drafts the server now holds are done; the rest still waits.
            draft.entrySet().removeIf(e -> e.getValue().equals(synced.raw(e.getKey()).orElse(null)));
        }
    }

    @Override
    public void extract(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        Font font = font();
        int w = innerWidth();
        int top = top();
        Component intro = intro();
        boolean warn = !ClientWorldRules.INSTANCE.editable();
        // Must match the height reserved in build(), or the notice would overlap the preset
        // header.
        int introHeight = ThemeText.wrappedHeight(font, intro, w - 12) + 12;
        int introTop = top + introY;
        ThemeDraw.notice(g, x, introTop, x + w, introTop + introHeight,
                warn ? 0xFFF0A030 : 0xFFFFBB00, 1f);
        ThemeText.wrapped(g, font, intro, x + 6, introTop + 6, w - 12,
                warn ? 0xFFF0A030 : 0xFFB0B0B0);
        for (Section section : sections) {
            section(g, section.title(), x, top + section.y(),
                    section.y() == zonesY ? zones.headingWidth(w) : w);
        }
        ThemeText.line(g, font, presetStatus(), x, x + w, top + presetStatusY + 1,
                0xFFB0B0B0, ThemeText.Align.LEFT, false);
        Row hovered = null;
        // Hover checks use the lower of the tab's bottom and the scroll clip, so rows scrolled out
        // of view do not react.
        int clip = Math.min(y + height, clipBottom());
        // Read-only rows share one value column.
        int valueColumn = valueColumn(font, w);
        for (int i = 0; i < rows.size(); i++) {
            Row row = rows.get(i);
            int rowY = top + row.y();
            // Odd rows get a faint stripe spanning the row's 16 pixels, starting one pixel above
            // the row.
            if (i % 2 == 1) g.fill(x, rowY - 1, x + w, rowY + 16 - 1, 0x0DFFFFFF);
            if (row.widget() instanceof NumberSpinner spinner) {
                // The label gets the width left of the spinner minus a 6-pixel gap.
                int labelWidth = w - spinner.getWidth() - 6;
                ThemedWidgets.label(g, font, row.label(), x, rowY, 14, labelWidth,
                        WidgetState.of(spinner));
            }
            // Only widgetless rows are painted and hit-tested here; rows with widgets show their
            // tooltips through the widget.
            if (row.widget() == null) {
                int textY = Metrics.textY(rowY, 14);
                ThemeText.fitted(g, font, row.label(), x + 4, textY, valueColumn - 8, 0xFFB0B0B0);
                Component value = valueText(row);
                ThemeText.fitted(g, font, value, x + valueColumn, textY, w - valueColumn - 4, 0xFFE8E8E8);
                if (mouseX >= x && mouseX < x + w && mouseY >= rowY && mouseY < rowY + 16 - 1
                        && mouseY >= y && mouseY < clip) {
                    hovered = row;
                }
            }
        }
        Component zoneTip = zones.extract(g, font, x, top, w, mouseX, mouseY, y, clip);
        // A hovered rule row wins over a zone tooltip, so at most one of the two is drawn.
        if (hovered != null) {
            ThemeText.tooltipWrapped(g, font, hovered.tooltip(), TOOLTIP_WIDTH, mouseX, mouseY);
        } else if (zoneTip != null) {
            ThemeText.tooltipWrapped(g, font, zoneTip, 240, mouseX, mouseY);
        }
        // Preset buttons show their tooltip only while the mouse is inside the clip.
        for (Map.Entry<RulePreset, FlatButton> entry : presetButtons.entrySet()) {
            FlatButton button = entry.getValue();
            // Checking the clip keeps a button scrolled out of view from showing its tooltip.
            if (button.visible && button.isHovered() && mouseY >= y && mouseY < clip) {
                ThemeText.tooltipWrapped(g, font, presetTooltip(entry.getKey()), PRESET_TOOLTIP_WIDTH,
                        mouseX, mouseY);
            }
        }
        ThemeText.wrapped(g, font, Component.translatable("propwash.server.world_rules.command_hint"),
                x, top + hintY, w, 0xFF969696);
        extractScrollbar(g);
    }

    private int valueColumn(Font font, int width) {
        int label = 0;
        int value = 0;
        for (Row row : rows) {
            if (row.widget() != null) continue;
            label = Math.max(label, font.width(row.label()));
            value = Math.max(value, font.width(valueText(row)));
        }
        // Example: labelWidth 130, widest read-only label 100 and widest value 40 at width 300
        // gives min(130, 256) = 130; a 200-wide value gives min(130, 96) = 96, still at least 64.
        int wanted = Math.max(labelWidth, label + 8);
        return Math.max(64, Math.min(wanted, width - value - 4));
    }

    /** Every rule back to its default, unsaved, so a misclick keeps its undo. */
    @Override
    public void resetDefaults() {
        if (!ClientWorldRules.INSTANCE.editable()) return;
        // Going through set() means rules already at their default on the server leave no draft
        // entry.
        for (Row row : rows) set(row.id(), row.rule(), defaultValue(row.rule()));
    }

    /** Sends the draft in edit packets of at most 64 entries each. */
    @Override
    public void save() {
        if (draft.isEmpty()) return;
        // A draft that can no longer be sent is dropped instead of kept.
        if (!ClientWorldRules.INSTANCE.editable()) {
            draft.clear();
            return;
        }
        java.util.List<WorldRulesS2C.Entry> entries = new java.util.ArrayList<>();
        for (Map.Entry<Identifier, String> entry : draft.entrySet()) {
            entries.add(new WorldRulesS2C.Entry(entry.getKey(), entry.getValue()));
        }
        // Example: 150 entries go out as 0 to 64, 64 to 128 and 128 to 150, three packets.
        for (int from = 0; from < entries.size(); from += 64) {
            int to = Math.min(entries.size(), from + 64);
            ClientNet.sendToServer(new WorldRuleEditC2S(entries.subList(from, to)));
        }
        // The draft is cleared right after sending; tick() does not wait for the server to
        // confirm.
        draft.clear();
    }

    @Override
    public void discard() {
        // Pending edits are dropped without sending; the widgets then show the synced values
        // again.
        draft.clear();
    }
}
