/*
 * Edits the craft name, the arm angle tune key, the speed unit and the template options, and
 * offers buttons that save, apply or clear the stored default tune. The craft name, speed unit and
 * apply-template flag stay in fields until save() writes them, while the arm angle goes through
 * the tune model and the template buttons write UiConfig at once. build() records vertical offsets
 * that extract() uses for section headings and wrapped hints. Each frame, extract() also sets
 * which buttons are active from whether the tune is live and whether a template exists.
 */
package de.synetra.propwash.ui.client.tab;

import de.synetra.propwash.drone.CraftNames;
import de.synetra.propwash.drone.client.CraftNameAccess;
import de.synetra.propwash.ui.SpeedUnit;
import de.synetra.propwash.ui.TuneEdits;
import de.synetra.propwash.ui.TuneKeys;
import de.synetra.propwash.ui.client.TuneModel;
import de.synetra.propwash.ui.client.UiConfig;
import de.synetra.propwash.ui.client.config.ConfigTab;
import de.synetra.propwash.ui.client.theme.Metrics;
import de.synetra.propwash.ui.client.theme.ThemeText;
import de.synetra.propwash.ui.client.widget.ChoiceButton;
import de.synetra.propwash.ui.client.widget.FlatButton;
import de.synetra.propwash.ui.client.widget.ScrollPanel;
import de.synetra.propwash.ui.client.widget.TextField;

import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.network.chat.Component;

/** Settings tab: craft name, arming angle, speed unit and the default tune template. */
public final class SettingsTab extends UiTab {

    public static final String ID = "configuration";

    /**
     * Initial values are read from UiConfig when the tab is created; edits stay local until
     * save().
     */
    private SpeedUnit speedUnit = UiConfig.get().speedUnit;
    private boolean applyTemplate = UiConfig.get().applyTemplateToNewDrones;

    /** Whether the craft name can be edited at all (name field read-only otherwise). */
    private final boolean nameAvailable = CraftNameAccess.INSTANCE.available();
    /**
     * Compared with the edit buffer on save to tell whether the name changed.
     */
    private final String storedName = CraftNameAccess.INSTANCE.current();
    /** Live edit buffer; applied on save. */
    private String craftName = storedName;

    /**
     * Offsets relative to top(), set in build and read in extract.
     */
    private int droneTop, nameLabelTop, nameHintTop, nameHintWidth;
    private int armTop, armHintTop, armHintWidth, displayTop, templateTop;
    private int templateTextTop, templateTextWidth;

    /**
     * Null until build runs; extract checks saveTemplate before touching all four.
     */
    private FlatButton saveTemplate;
    private FlatButton applyTemplateButton;
    private FlatButton clearTemplate;
    private ChoiceButton<Boolean> applyToggle;

    @Override public String id() { return ID; }
    @Override public Component title() { return Component.translatable("propwash.ui.tab.configuration"); }
    @Override public int order() { return 200; }
    @Override public ConfigTab.Storage storage() { return ConfigTab.Storage.MIXED; }

    @Override
    protected void build() {
        ScrollPanel panel = beginScroll();
        int w = panel.innerWidth();
        int left = x;
        int labelWidth = Math.min(140, w / 2);
        int cy = 0;

        droneTop = cy;
        cy += 14;
        nameLabelTop = cy;
        // For example, w = 300 with labelWidth 140 gives min(300, 280) - 140 = 140, and never less
        // than 60.
        int boxWidth = Math.max(60, Math.min(w, 280) - labelWidth);
        EditBox name = new TextField(font(), left + labelWidth, top() + cy, boxWidth, 14,
                Component.translatable("propwash.ui.settings.craft_name"));
        name.setMaxLength(24);
        name.setValue(craftName);
        // When no name can be set, the box is neither editable nor active, and the hint text says
        // so.
        name.setEditable(nameAvailable);
        name.active = nameAvailable;
        name.setHint(ThemeText.colored(Component.translatable(nameAvailable
                ? "propwash.ui.settings.craft_name.empty" : "propwash.ui.settings.craft_name.none"),
                0xFF5E5E5E));
        name.setTooltip(Tooltip.create(
                Component.translatable("propwash.ui.settings.craft_name.tip")));
        // Registered after setValue, and it only marks the tab changed when the text really
        // differs.
        name.setResponder(text -> {
            if (!text.equals(craftName)) {
                craftName = text;
                host.changed();
            }
        });
        add(name);
        cy += 18;
        nameHintTop = cy;
        nameHintWidth = w;
        // Space for the hint is its wrapped height at full width.
        cy += ThemeText.wrappedHeight(font(), nameHint(), w) + 8;

        // The arm angle is a drone tune key.
        armTop = cy;
        cy += 14;
        slider("pid.armMaxAngleDeg", left, top() + cy, Math.min(w, 280), labelWidth);
        cy += 18;
        armHintTop = cy;
        armHintWidth = w;
        // Reserves the tallest possible hint so moving the slider never shifts the layout below
        // it.
        cy += armHintHeight(w) + 8;

        displayTop = cy;
        cy += 14;
        ChoiceButton<SpeedUnit> unit = add(new ChoiceButton<>(left, top() + cy, Math.min(w, 280), 14,
                Component.translatable("propwash.ui.settings.speed_unit"), labelWidth,
                Arrays.asList(SpeedUnit.values()),
                () -> speedUnit, v -> {
                    speedUnit = v;
                    host.changed();
                },
                v -> Component.translatable(v.translationKey()),
                () -> SpeedUnit.KMH));
        unit.setTooltip(Tooltip.create(
                Component.translatable("propwash.ui.settings.speed_unit.tip")));

        cy += 24;
        templateTop = cy;
        cy += 14;
        var auto = add(ChoiceButton.toggle(left, top() + cy, Math.min(w, 280), 14,
                Component.translatable("propwash.ui.settings.apply_template"), labelWidth,
                () -> applyTemplate && hasTemplate(), v -> {
                    applyTemplate = v;
                    host.changed();
                },
                v -> Component.translatable(!hasTemplate()
                        ? "propwash.ui.settings.template_none"
                        : (v ? "propwash.ui.value.on" : "propwash.ui.value.off")),
                () -> hasTemplate() ? Boolean.TRUE : Boolean.FALSE));
        auto.setTooltip(Tooltip.create(
                Component.translatable("propwash.ui.settings.apply_template.tip")));
        // Inactive without a template; extract updates this again each frame.
        auto.active = hasTemplate();
        applyToggle = auto;

        cy += 18;
        templateTextTop = cy;
        templateTextWidth = w;
        cy += ThemeText.wrappedHeight(font(), templateText(), w) + 6;
        // Three buttons with 6 px gaps, stacked once each would be narrower than 100; w = 300
        // gives 96, so they stack at min(300, 220) = 220 wide, while w = 330 gives 106 and keeps
        // them in a row.
        int buttonWidth = Math.max(80, (w - 12) / 3);
        boolean stacked = buttonWidth < 100;
        if (stacked) {
            buttonWidth = Math.min(w, 220);
        }
        int bx = left;
        saveTemplate = add(new FlatButton(bx, top() + cy, buttonWidth, 14,
                Component.translatable("propwash.ui.settings.save_template"), FlatButton.Style.NORMAL, this::saveTemplate));
        saveTemplate.setTooltip(Tooltip.create(
                Component.translatable("propwash.ui.settings.save_template.tip")));
        if (stacked) {
            cy += 18;
        } else {
            bx += buttonWidth + 6;
        }
        applyTemplateButton = add(new FlatButton(bx, top() + cy, buttonWidth, 14,
                Component.translatable("propwash.ui.settings.use_template"), FlatButton.Style.NORMAL, this::useTemplate));
        applyTemplateButton.setTooltip(Tooltip.create(
                Component.translatable("propwash.ui.settings.use_template.tip")));
        if (stacked) {
            cy += 18;
        } else {
            bx += buttonWidth + 6;
        }
        clearTemplate = add(new FlatButton(bx, top() + cy, buttonWidth, 14,
                Component.translatable("propwash.ui.settings.clear_template"), FlatButton.Style.DANGER, this::clearTemplate));
        // Height of the last button plus spacing, used as the scroll content height.
        cy += 24;
        endScroll(cy);
    }

    /**
     * What the arm angle means in words, switching to plain sentences at the extremes so
     * 0° and 180° read as actual limits rather than a degree that happens to equal one.
     */
    private Component armHint() {
        // Rounded to the whole degree.
        long angle = Math.round(tune().value("pid.armMaxAngleDeg"));
        // Rounded first, so 179.6 becomes 180 and uses the sentence for any angle; 0 or below uses
        // the level sentence.
        if (angle >= Math.round(180.0)) {
            return Component.translatable("propwash.ui.settings.arm_angle.any");
        }
        if (angle <= Math.round(0.0)) {
            return Component.translatable("propwash.ui.settings.arm_angle.level");
        }
        return Component.translatable("propwash.ui.settings.arm_angle.limit", angle);
    }

    /** The tallest of the arm angle's three hints, so the layout does not depend on the current one. */
    private int armHintHeight(int width) {
        int height = 0;
        for (String key : new String[] {
                "propwash.ui.settings.arm_angle.any",
                "propwash.ui.settings.arm_angle.level"}) {
            height = Math.max(height, ThemeText.wrappedHeight(font(), Component.translatable(key), width));
        }
        // Measures the limit sentence with 179, the largest angle that still uses it.
        return Math.max(height, ThemeText.wrappedHeight(font(),
                Component.translatable("propwash.ui.settings.arm_angle.limit", 179), width));
    }

    private static boolean hasTemplate() {
        // A template exists only when the stored default tune has at least one entry.
        return !UiConfig.get().defaultTune.isEmpty();
    }

    /** Text telling the player what the buttons act on and what is stored. */
    private Component templateText() {
        TuneModel tune = tune();
        int entries = UiConfig.get().defaultTune.size();
        // With no entries, the text depends on whether the tune is live; otherwise it shows the
        // entry count.
        Component count = entries == 0
                ? Component.translatable(tune.live() ? "propwash.ui.settings.template_empty"
                        : "propwash.ui.settings.template_empty_editing")
                : Component.translatable("propwash.ui.settings.template_count", entries);
        return Component.translatable(tune.live() ? "propwash.ui.settings.template_live"
                        : "propwash.ui.settings.template_editing")
                .append(" ").append(count);
    }

    /** Store the template-safe part of this tune as the template, leaving the drone untouched. */
    private void saveTemplate() {
        TuneModel tune = tune();
        // Only the template-safe part is stored, and it is written to disk at once rather than on
        // save().
        UiConfig.get().defaultTune = TuneModel.templateSafe(tune.working());
        UiConfig.CONFIG.save();
        flash(Component.translatable("propwash.ui.settings.template_saved"), 0xFF5BC85B);
    }

    /** Replace the drone tune with the template, keeping the drone's own PID terms and PID source. */
    private void useTemplate() {
        TuneModel tune = tune();
        // Starts from a copy of the template, so the stored map is not changed, then overlays the
        // drone's PID term keys and pid.source where present, and cleans the result against the
        // defaults.
        tune.update(t -> {
            Map<String, Float> next = new TreeMap<>(UiConfig.get().defaultTune);
            for (String key : TuneKeys.pidTermKeys()) {
                if (t.containsKey(key)) {
                    next.put(key, t.get(key));
                }
            }
            if (t.containsKey("pid.source")) {
                next.put("pid.source", t.get("pid.source"));
            }
            return TuneEdits.clean(next, tune.defaults());
        }, true);
        flash(Component.translatable("propwash.ui.settings.template_used"), 0xFF5BC85B);
    }

    private void clearTemplate() {
        UiConfig.get().defaultTune = new TreeMap<>();
        UiConfig.CONFIG.save();
        // When the tune is not live, the working tune is also emptied.
        if (!tune().live()) {
            tune().replaceAll(new TreeMap<>());
        }
        flash(Component.translatable("propwash.ui.settings.template_cleared"), 0xFFB0B0B0);
    }

    @Override
    public void extract(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        int left = x;
        int top = top();
        int w = innerWidth();

        boolean live = tune().live();
        boolean hasTemplate = hasTemplate();
        if (saveTemplate != null) {
            // Saving and using a template need a live tune; clearing and the toggle need a
            // template.
            saveTemplate.active = live;
            applyTemplateButton.active = live && hasTemplate;
            clearTemplate.active = hasTemplate;
            applyToggle.active = hasTemplate;
        }

        section(g, Component.translatable("propwash.ui.settings.section.drone"), left, top + droneTop, w);
        ThemeText.text(g, font(), Component.translatable("propwash.ui.settings.craft_name"),
                left, Metrics.textY(top + nameLabelTop, 14),
                nameAvailable ? 0xFFE8E8E8 : 0xFF5E5E5E);
        ThemeText.wrapped(g, font(), nameHint(), left, top + nameHintTop, nameHintWidth, 0xFF969696);
        section(g, Component.translatable("propwash.ui.settings.section.arming"), left, top + armTop, w);
        ThemeText.wrapped(g, font(), armHint(), left, top + armHintTop, armHintWidth, 0xFF969696);
        section(g, Component.translatable("propwash.ui.settings.section.display"), left, top + displayTop, w);
        section(g, Component.translatable("propwash.ui.settings.section.template"), left, top + templateTop, w);
        ThemeText.wrapped(g, font(), templateText(), left, top + templateTextTop, templateTextWidth, 0xFFB0B0B0);

        extractScrollbar(g);
    }

    @Override
    public void resetDefaults() {
        // Resets the arm angle key and the local values, and marks the tab changed so save()
        // persists them.
        tune().reset("pid.armMaxAngleDeg");
        speedUnit = SpeedUnit.KMH;
        applyTemplate = true;
        host.changed();
    }

    private Component nameHint() {
        return Component.translatable(nameAvailable ? "propwash.ui.settings.craft_name.hint"
                : "propwash.ui.settings.craft_name.hint_none");
    }

    /** Apply the edited craft name if it changed and write the planner config. */
    @Override
    public void save() {
        // Names are compared after CraftNames.clean, so an edit that cleans to the stored name is
        // not applied.
        if (nameAvailable && !CraftNames.clean(craftName).equals(CraftNames.clean(storedName))) {
            CraftNameAccess.INSTANCE.apply(craftName);
        }
        UiConfig config = UiConfig.get();
        config.speedUnit = speedUnit;
        config.applyTemplateToNewDrones = applyTemplate;
        UiConfig.CONFIG.save();
    }
}
