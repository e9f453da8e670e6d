package de.synetra.propwash.ui.client.tab;

import de.synetra.propwash.ui.RateTemplate;
import de.synetra.propwash.ui.TunePresetBook;
import de.synetra.propwash.ui.TunePresets;
import de.synetra.propwash.ui.client.TuneModel;
import de.synetra.propwash.ui.client.TunePresetStore;
import de.synetra.propwash.ui.client.theme.ThemeText;
import de.synetra.propwash.ui.client.widget.ChoiceButton;
import de.synetra.propwash.ui.client.widget.FlatButton;
import de.synetra.propwash.ui.client.widget.TextField;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Util;

import org.jspecify.annotations.Nullable;

/**
 * One "Presets" group for a profile-shaped tab (Rates, PID): a choice of builtin
 * and player-saved presets, save / rename / delete of named presets, and a share
 * string (copy/paste), applied straight to the client draft.
 *
 * <p>Section-generic - every lookup is keyed by {@link TunePresets.Section}, the
 * value schema and matching coming from {@link TunePresets}, the builtins
 * per-section (rate templates / the standard PID set).
 */
public final class PresetPanel {
    /** Translation-key prefix of the preset strings. */
    private static final String KEY = "propwash.ui.preset.";
    /** Confirm window for the two-click delete (a second Delete click inside wins). */
    private static final long CONFIRM_MILLIS = 3_000L;

    /**
     * What the choice button offers: the section's builtins plus the player's own
     * presets for the section.
     *
     * @param own true for player presets (renamable / deletable)
     * @param values the raw catalog values the choice writes (built-ins carry the
     *    template's values, player presets their saved snapshot) - the Apply and
     *    matching source of truth
     * @param template the {@link RateTemplate} behind a builtin Rates choice - Apply
     *    routes through {@code apply(...)} instead of the generic write;
     *    {@code null} for own presets and for non-Rates sections
     */
    public record Choice(String id, Component name, boolean own, Map<String, Float> values,
            @Nullable RateTemplate template) {}

    /** Builtin choice id prefix. */
    private static final String BUILTIN = "builtin:";
    /** Own-preset id prefix: own ids are {@code own:<name>}. */
    private static final String OWN = "own:";

    private final UiTab tab;
    private final TunePresets.Section section;
    /** The preset in play: {@code builtin:<N>} or {@code own:<NAME>}. */
    private String selectedId = "";
    private String nameText = "";
    /** Millis deadline of an armed confirm-delete; 0 when not armed. */
    private long confirmDeleteUntil;
    /** True once the user picked a choice (retained across rebuilds). */
    private boolean userSelected;
    private List<Choice> choices = List.of();
    private @Nullable FlatButton renameButton;
    private @Nullable FlatButton deleteButton;
    /** Last name-field instance - the name survives rebuilds. */
    private @Nullable TextField nameBox;

    public PresetPanel(final UiTab tab, final TunePresets.Section section) {
        this.tab = tab;
        this.section = section;
    }

    public TunePresets.Section section() { return this.section; }

    /** The current choice list (builtins, then own presets). */
    public List<Choice> choices() { return this.choices; }

    /** The currently selected choice, the first choice for an unknown id, or {@code null} when there are none. */
    public @Nullable Choice selected() {
        for (final Choice choice : this.choices) {
            if (choice.id().equals(this.selectedId)) return choice;
        }
        // An unknown id falls back to the first entry, so this returns null only when the list is
        // empty.
        return this.choices.isEmpty() ? null : this.choices.getFirst();
    }

    /** The current name field text. */
    public String nameText() { return this.nameText; }

    /** Set the name field (and the box, when built). */
    public void setName(final String name) {
        this.nameText = name;
        if (this.nameBox != null) this.nameBox.setValue(name);
    }

    /** Select a choice by id; {@code true} when found. */
    public boolean select(final String id) {
        for (final Choice choice : this.choices) {
            if (choice.id().equals(id)) {
                this.choose(choice);
                return true;
            }
        }
        return false;
    }

    private List<Choice> buildChoices() {
        final List<Choice> out = new ArrayList<>();
        if (this.section == TunePresets.Section.RATES) {
            // Builtin ids use the enum name, not the translated text, so ids stay the same across
            // languages.
            for (final RateTemplate template : RateTemplate.values()) {
                out.add(new Choice(BUILTIN + template.name(),
                        Component.translatable(template.translationKey()), false, template.tuneValues(), template));
            }
        } else {
            out.add(new Choice(BUILTIN + "standard",
                    Component.translatable(KEY + "pid.standard"), false, Map.of(), null));
        }
        for (final TunePresets.Preset preset : TunePresetStore.all(this.section)) {
            // The own id embeds the raw preset name, and callers recover it with
            // substring(OWN.length()).
            out.add(new Choice(OWN + preset.name(),
                    Component.translatable(KEY + "own", preset.name()), true, preset.values(), null));
        }
        return out;
    }

    private boolean matches(final Choice choice) {
        final TuneModel tune = this.tab.tune();
        if (choice.template() != null) {
            return choice.template().matches(tune.working(), tune.defaults());
        }
        return TunePresets.matches(this.section, tune.working(), tune.defaults(), choice.values());
    }

    private void choose(final Choice choice) {
        this.selectedId = choice.id();
        this.userSelected = true;
        // Any new pick disarms a pending delete, so a confirm armed for one preset never deletes
        // another.
        this.confirmDeleteUntil = 0L;
        // A click selects, it never acts: an own preset just names itself for the
        // box (rename target); the template stays armed until Apply.
        if (choice.own()) this.setName(choice.id().substring(OWN.length()));
        this.updateButtons();
    }

    /**
     * Build the group into the panel area at {@code contentY} (tab-local), for
     * {@code width} columns at {@code left}; returns the y after the last row.
     * {@code labelWidth} is the preset row's left label column.
     */
    public int build(final int left, final int contentY, final int width, final int labelWidth) {
        this.choices = this.buildChoices();
        boolean known = false;
        for (final Choice choice : this.choices) known |= choice.id().equals(this.selectedId);
        // Re-resolve the selection unless the user picked a choice that still exists. Among the
        // choices that match the draft, the first builtin counts only until an own preset matches,
        // and then the last matching own preset wins.
        if (!this.userSelected || !known) {
            String matching = null;
            for (final Choice choice : this.choices) {
                if (this.matches(choice) && (matching == null || choice.own())) matching = choice.id();
            }
            if (matching != null) this.selectedId = matching;
            else if (!known) this.selectedId = this.section == TunePresets.Section.RATES
                    ? BUILTIN + RateTemplate.FREESTYLE.name() : this.choices.getFirst().id();
        }
        int cy = contentY;
        final Component apply = Component.translatable("propwash.ui.rates.apply");
        final int applyWidth = this.tab.font().width(apply) + 16;
        // The Apply button rides beside the choice button while the longest entry
        // still fits beside the label column; else it wraps to its own row.
        final List<Choice> values = this.choices;
        int valueNeed = 0;
        for (final Choice choice : values) {
            valueNeed = Math.max(valueNeed, this.tab.font().width(choice.name()));
        }
        // The row needs the label column, the widest entry, 18 for the choice button's extras, 8
        // of slack, Apply, and a 6 gap. With label 60, entry 80 and Apply 40 that totals 212, so a
        // width of 200 wraps Apply to its own row.
        final boolean applyBelow = labelWidth + valueNeed + 18 + 8 + applyWidth + 6 > width;
        final var presets = this.tab.add(new ChoiceButton<>(left, this.tab.top() + cy,
                applyBelow ? width : width - applyWidth - 6, 14, Component.translatable("propwash.ui.rates.preset"),
                labelWidth, values, () -> {
                    final Choice current = this.selected();
                    // The list captured here is the one this button was built with, and it is the
                    // last resort when nothing is selected.
                    return current != null ? current : values.getFirst();
                }, this::choose, Choice::name, null));
        presets.setTooltip(Tooltip.create(Component.translatable(this.section == TunePresets.Section.RATES
                ? "propwash.ui.rates.preset.tip" : KEY + "pid.choice.tip")));
        if (applyBelow) cy += 16;
        // Apply stays right-aligned either way. When wrapped, cy has already moved it down a row.
        this.tab.add(new FlatButton(left + width - applyWidth, this.tab.top() + cy, applyWidth, 14, apply,
                FlatButton.Style.PRIMARY, this::apply))
                .setTooltip(Tooltip.create(Component.translatable(KEY + "apply.tip")));
        cy += 16;
        final Component save = Component.translatable(KEY + "save");
        final Component rename = Component.translatable(KEY + "rename");
        final Component delete = Component.translatable(KEY + "delete");
        final Component confirm = Component.translatable(KEY + "delete.confirm");
        final int saveWidth = this.tab.font().width(save) + 12;
        final int renameWidth = this.tab.font().width(rename) + 12;
        // Sized for the wider of the Delete and confirm labels, so arming the confirm swaps the
        // text without overflowing the button.
        final int deleteWidth = Math.max(this.tab.font().width(delete), this.tab.font().width(confirm)) + 12;
        // Pin the button cluster at the panel's right edge and let the name field
        // absorb the rest, while the box keeps a usable floor (and the hint a
        // legible width); else the row stacks full-width under it.
        final int buttons = saveWidth + renameWidth + deleteWidth + 18;
        final int hintNeed = this.tab.font().width(Component.translatable(KEY + "name.hint")) + 12;
        // The box keeps at least 60 px, or the width of its hint if that is wider.
        final boolean stacked = width - buttons < Math.max(60, hintNeed);
        final int boxWidth = stacked ? width : width - buttons;
        final var box = new TextField(this.tab.font(), left, this.tab.top() + cy, boxWidth, 14,
                Component.translatable(KEY + "name"));
        box.setMaxLength(24);
        box.setValue(this.nameText);
        box.hint(Component.translatable(KEY + "name.hint"));
        box.setResponder(text -> {
            this.nameText = text;
            // Editing the name also disarms a pending delete.
            this.confirmDeleteUntil = 0L;
            this.updateButtons();
        });
        // Keep the newest field so setName reaches the widget that is currently shown after a
        // rebuild.
        this.nameBox = this.tab.add(box);
        int bx = left + boxWidth + 6;
        if (stacked) {
            cy += 16;
            bx = left;
        }
        final var saveButton = this.tab.add(new FlatButton(bx, this.tab.top() + cy, saveWidth, 14,
                save, FlatButton.Style.NORMAL, this::save));
        saveButton.setTooltip(Tooltip.create(Component.translatable(
                KEY + this.section.id() + ".save.tip")));
        bx += saveWidth + 6;
        this.renameButton = this.tab.add(new FlatButton(bx, this.tab.top() + cy, renameWidth, 14,
                rename, FlatButton.Style.NORMAL, this::rename));
        this.renameButton.setTooltip(Tooltip.create(Component.translatable(KEY + "rename.tip")));
        bx += renameWidth + 6;
        this.deleteButton = this.tab.add(new FlatButton(bx, this.tab.top() + cy, deleteWidth, 14,
                delete, FlatButton.Style.DANGER, this::delete));
        this.deleteButton.setTooltip(Tooltip.create(Component.translatable(KEY + "delete.tip")));
        cy += 16;
        // Copy / Paste spans the panel width under the button cluster.
        final int half = (width - 6) / 2;
        this.tab.add(new FlatButton(left, this.tab.top() + cy, half, 14,
                Component.translatable(KEY + "copy"), FlatButton.Style.NORMAL, this::copyCode))
                .setTooltip(Tooltip.create(Component.translatable(KEY + "copy.tip")));
        this.tab.add(new FlatButton(left + half + 6, this.tab.top() + cy, width - half - 6, 14,
                Component.translatable(KEY + "paste"), FlatButton.Style.NORMAL, this::pasteCode))
                .setTooltip(Tooltip.create(Component.translatable(KEY + "paste.tip")));
        cy += 16;
        this.updateButtons();
        return cy;
    }

    /** Disarm an expired confirm window (driven by the host's {@code tick}). */
    public void tick() {
        // Zero means disarmed. Expiry is checked only here, so a second click after the deadline
        // but before this tick still deletes.
        if (this.confirmDeleteUntil != 0L && Util.getMillis() > this.confirmDeleteUntil) {
            this.confirmDeleteUntil = 0L;
            this.updateButtons();
        }
    }

    private void updateButtons() {
        final Choice current = this.selected();
        final boolean own = current != null && current.own();
        // Rename and Delete act on own presets only. Builtins leave both disabled.
        if (this.renameButton != null) this.renameButton.active = own;
        if (this.deleteButton != null) {
            this.deleteButton.active = own;
            // The label follows the armed state so the second click's effect is visible.
            this.deleteButton.setMessage(Component.translatable(this.confirmDeleteUntil != 0L
                    ? KEY + "delete.confirm" : KEY + "delete"));
        }
    }

    /** Write the selected choice into the draft. */
    public void apply() {
        final Choice choice = this.selected();
        if (choice == null) return;
        final TuneModel tune = this.tab.tune();
        // Template builtins route through their own apply instead of the generic write.
        if (choice.template() != null) {
            final RateTemplate template = choice.template();
            tune.update(t -> template.apply(t, tune.defaults()), false);
        } else {
            tune.update(t -> TunePresets.apply(this.section, t, tune.defaults(), choice.values()),
                    this.section == TunePresets.Section.PID);
        }
        // Marking the choice as picked keeps the rebuild from re-resolving the selection by
        // matching.
        this.userSelected = true;
        this.tab.flash(Component.translatable("propwash.ui.rates.applied", choice.name()), 0xFF5BC85B);
        // The rebuild re-reads the store and re-lays out every widget, which refreshes the choice
        // list and button states.
        this.tab.requestRebuild();
    }

    /** The stored presets of the section this panel edits. */
    private List<TunePresets.Preset> stored() {
        return TunePresetStore.all(this.section);
    }

    /** Save the draft values under the name field (overwrites a preset of the same name). */
    public void save() {
        final TuneModel tune = this.tab.tune();
        String name = TunePresets.cleanName(this.nameText);
        // A name that cleans to empty gets a generated unique name built from the section's
        // translated default name.
        if (name.isEmpty()) name = TunePresetBook.uniqueName(this.stored(),
                Component.translatable(KEY + this.section.id() + ".default_name").getString());
        final var change = TunePresetStore.commit(this.section, TunePresetBook.save(this.section, this.stored(), name,
                TunePresets.capture(this.section, tune.working(), tune.defaults())));
        switch (change.outcome()) {
            case SAVED, UPDATED -> {
                // Select the saved/overwritten preset so the choice shows what is there.
                this.selectedId = OWN + change.name();
                this.userSelected = true;
                this.nameText = change.name();
                this.tab.flash(Component.translatable(
                        change.outcome() == TunePresetBook.Outcome.SAVED ? KEY + "saved" : KEY + "updated",
                        change.name()), 0xFF5BC85B);
            }
            case FULL -> this.tab.flash(Component.translatable(KEY + "full", 32), 0xFFF2665E);
            default -> this.tab.flash(Component.translatable(KEY + "name.missing"), 0xFFF0A030);
        }
        this.tab.requestRebuild();
    }

    /** Rename the selected own preset to the field's name. */
    public void rename() {
        final Choice current = this.selected();
        // The same own-only guard as the buttons covers direct calls while the buttons are
        // disabled.
        if (current == null || !current.own()) return;
        final String from = current.id().substring(OWN.length());
        // The raw field text is passed on. The empty and taken cases come back as outcomes, not
        // exceptions.
        final var change = TunePresetStore.commit(this.section, TunePresetBook.rename(this.stored(), from, this.nameText));
        switch (change.outcome()) {
            case RENAMED -> {
                this.selectedId = OWN + change.name();
                this.nameText = change.name();
                this.tab.flash(Component.translatable(KEY + "renamed", from, change.name()), 0xFF5BC85B);
            }
            case TAKEN -> this.tab.flash(Component.translatable(KEY + "taken", change.name()), 0xFFF2665E);
            case EMPTY_NAME -> this.tab.flash(Component.translatable(KEY + "name.missing"), 0xFFF0A030);
            default -> this.tab.flash(Component.translatable(KEY + "missing"), 0xFFF2665E);
        }
        this.tab.requestRebuild();
    }

    /** Delete with the confirm-armed guard: first click arms, the second inside the window deletes. */
    public void delete() {
        final Choice current = this.selected();
        if (current == null || !current.own()) return;
        // The first click only arms the confirm and returns. A delete needs a second click while
        // armed.
        if (this.confirmDeleteUntil == 0L) {
            this.confirmDeleteUntil = Util.getMillis() + CONFIRM_MILLIS;
            this.updateButtons();
            return;
        }
        this.confirmDeleteUntil = 0L;
        final String name = current.id().substring(OWN.length());
        final var change = TunePresetStore.commit(this.section, TunePresetBook.delete(this.stored(), name));
        if (change.outcome() == TunePresetBook.Outcome.DELETED) {
            // Clearing both the id and the picked flag lets the next build re-resolve to a
            // matching preset or the section fallback.
            this.selectedId = "";
            this.userSelected = false;
            this.setName("");
            this.tab.flash(Component.translatable(KEY + "deleted", name), 0xFFB0B0B0);
        }
        this.tab.requestRebuild();
    }

    /** Copy the selected choice's share code to the clipboard. */
    public void copyCode() {
        final Choice current = this.selected();
        if (current == null) return;
        // Own presets share their stored name. Builtins share their translated display name, so
        // that name follows the client language.
        final String name = current.own() ? current.id().substring(OWN.length())
                : current.name().getString();
        Minecraft.getInstance().keyboardHandler.setClipboard(
                TunePresets.encode(this.section, name, current.values()));
        // The name is fitted to 120 px so a long preset name cannot stretch the flash message.
        this.tab.flash(Component.translatable(KEY + "copied",
                ThemeText.fit(this.tab.font(), name, 120)), 0xFF5BC85B);
    }

    /** Import a share code from the clipboard. */
    public void pasteCode() {
        this.importCode(Minecraft.getInstance().keyboardHandler.getClipboard());
    }

    /** Decode and import a share code; malformed input stores nothing. */
    public void importCode(final String code) {
        final var decoded = TunePresets.decode(code);
        if (decoded.isEmpty()) {
            this.tab.flash(Component.translatable(KEY + "paste.invalid"), 0xFFF2665E);
            return;
        }
        final TunePresets.Decoded preset = decoded.get();
        final String fallback = Component.translatable(
                KEY + preset.section().id() + ".default_name").getString();
        // The store list and the commit both use the decoded section, not this panel's, so a code
        // from another tab lands in its own section.
        final var change = TunePresetStore.commit(preset.section(), TunePresetBook.importPreset(
                preset.section(), TunePresetStore.all(preset.section()), preset.name(), fallback, preset.values()));
        switch (change.outcome()) {
            // Same cap as save: a full store reports instead of presenting a
            // saved preset that was never stored.
            case FULL -> this.tab.flash(Component.translatable(KEY + "full", 32), 0xFFF2665E);
            case IMPORTED, EXISTS -> {
                // Choice ids are per section, so the selection moves only when the import landed
                // in this panel's section.
                if (preset.section() == this.section) {
                    this.selectedId = OWN + change.name();
                    this.userSelected = true;
                    this.nameText = change.name();
                    this.tab.flash(Component.translatable(KEY + "imported",
                            change.name()), 0xFF5BC85B);
                } else {
                    // Saved to the other section; name it and leave the choice alone.
                    this.tab.flash(Component.translatable(KEY + "imported_other", change.name(),
                            Component.translatable(KEY + preset.section().id() + ".section")),
                            0xFF5BC85B);
                }
            }
            default -> this.tab.flash(Component.translatable(KEY + "paste.invalid"), 0xFFF2665E);
        }
        this.tab.requestRebuild();
    }
}
