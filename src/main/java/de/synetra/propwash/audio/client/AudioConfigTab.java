/*
 * Edits a working copy of the loaded audio config and writes it back only on save. Each widget
 * callback writes into the working copy and calls markEdited, which sets the edited flag and
 * notifies the host. build lays the widgets out in a FormLayout and stores column geometry and the
 * status-line position. extract reads those values every frame to draw the form, a live
 * voice-count status line and a hint. resetDefaults swaps in a default config and has the host
 * rebuild, so the widgets are recreated from the new values.
 */
package de.synetra.propwash.audio.client;

import de.synetra.propwash.ui.client.config.ConfigTab;
import de.synetra.propwash.ui.client.config.StepSlider;
import de.synetra.propwash.ui.client.theme.FormLayout;
import de.synetra.propwash.ui.client.theme.ThemeText;

import java.util.function.DoubleConsumer;

import net.minecraft.client.Options;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.CycleButton;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

import org.jspecify.annotations.Nullable;

/**
 * Tab &bdquo;Audio&ldquo; des Config-Screens: bearbeitet eine Arbeitskopie der
 * {@link AudioConfig} und schreibt sie beim Speichern über {@code CONFIG.set(...)} zurück.
 */
public final class AudioConfigTab extends ConfigTab {

    private static final int WIDGET_HEIGHT = 14;

    /**
     * Starts as a copy, so moving a slider never changes the loaded config before save.
     */
    private AudioConfig working = AudioConfig.get().copy();
    /**
     * Set only by markEdited and cleared by save; while it is false, save writes nothing.
     */
    private boolean edited;

    /** Spaltengeometrie vom letzten {@link #build()}, für {@link #extract} (pro Frame). */
    private int left;
    private int columnWidth;
    private int statusY;
    /**
     * Null until the first build; extract checks it so drawing before build skips the form.
     */
    private @Nullable FormLayout form;

    @Override
    public String id() {
        return "audio";
    }

    @Override
    public Component title() {
        return Component.translatable("propwash.audio.tab");
    }

    @Override
    public int order() {
        return 820;
    }

    @Override
    protected void build() {
        // cfg only supplies initial widget values. The callbacks write to the field working, so
        // after resetDefaults replaces it and rebuilds, edits land in the current object.
        AudioConfig cfg = working;
        FormLayout form = new FormLayout(x, y, width);
        this.form = form;
        columnWidth = form.columnWidth();
        left = form.left();
        form.section(Component.translatable("propwash.audio.section"));

        StepSlider motorVolume = percent(
                Component.translatable("propwash.audio.motor_volume"),
                cfg.motorVolume, v -> {
                    working.motorVolume = v;
                    markEdited();
                }, null);
        motorVolume.setTooltip(Tooltip.create(
                Component.translatable("propwash.audio.motor_volume.tooltip")));
        host.addWidget(form.place(motorVolume));

        // Beim Loslassen spielt der Regler einen Piep mit dem eingestellten Wert vor
        StepSlider beepVolume = percent(
                Component.translatable("propwash.audio.beep_volume"),
                cfg.beepVolume, v -> {
                    working.beepVolume = v;
                    markEdited();
                }, this::previewBeep);
        beepVolume.setTooltip(Tooltip.create(
                Component.translatable("propwash.audio.beep_volume.tooltip")));
        host.addWidget(form.place(beepVolume));

        CycleButton<Boolean> doppler = CycleButton.onOffBuilder(cfg.doppler)
                .create(left, y, columnWidth, WIDGET_HEIGHT,
                        Component.translatable("propwash.audio.doppler"),
                        (button, value) -> {
                            working.doppler = value;
                            markEdited();
                        });
        doppler.setTooltip(Tooltip.create(
                Component.translatable("propwash.audio.doppler.tooltip")));
        host.addWidget(form.place(doppler));

        CycleButton<Boolean> synthesizer = CycleButton.onOffBuilder(cfg.synthesizer)
                .create(left, y, columnWidth, WIDGET_HEIGHT,
                        Component.translatable("propwash.audio.synthesizer"),
                        (button, value) -> {
                            working.synthesizer = value;
                            markEdited();
                        });
        synthesizer.setTooltip(Tooltip.create(
                Component.translatable("propwash.audio.synthesizer.tooltip")));
        host.addWidget(form.place(synthesizer));

        Component voicesName = Component.translatable("propwash.audio.voice_limit");
        // Steps of 1.0 between MIN_VOICES and MAX_VOICES (1..6). Both label and stored value
        // round, so a raw 3.6 shows and stores 4.
        StepSlider voices = new StepSlider(left, y, columnWidth, WIDGET_HEIGHT,
                AudioConfig.MIN_VOICES, AudioConfig.MAX_VOICES, 1.0, cfg.voiceLimit,
                v -> Options.genericValueLabel(voicesName, (int) Math.round(v)),
                v -> {
                    working.voiceLimit = (int) Math.round(v);
                    markEdited();
                });
        voices.setTooltip(Tooltip.create(
                Component.translatable("propwash.audio.voice_limit.tooltip")));
        host.addWidget(form.place(voices));
        form.endRow();

        // Computed once per build, 6 pixels below the form, so extract needs no layout work each
        // frame.
        statusY = form.bottom() + 6;
    }

    @Override
    public void extract(GuiGraphicsExtractor graphics, int mouseX, int mouseY,
                        float partialTick) {
        // Statuszeile: Synth-Stimmen gegen Limit, plus Sample-Stimmen
        Component status = Component.translatable("propwash.audio.status",
                MotorVoices.synthVoices(), MotorVoices.synthLimit(working),
                MotorVoices.sampleVoices());
        if (form != null) form.extract(graphics, host.font());
        // Wrap width is at least 40 even for a narrow tab. The returned height places the hint 4
        // pixels below the status text.
        int statusHeight = ThemeText.wrapped(graphics, host.font(), status, left, statusY,
                Math.max(40, width), -5197648);
        // Bedien-Hinweis unter der Statuszeile
        int hint = ThemeText.hint(graphics, host.font(),
                Component.translatable("propwash.audio.status.hint"),
                left, statusY + statusHeight + 4, Math.max(40, width));
        // The reported bottom is status start plus status height, the 4-pixel gap and the hint
        // height.
        reportBottom(statusY + statusHeight + 4 + hint);
    }

    @Override
    public void resetDefaults() {
        // A fresh AudioConfig carries the field defaults: 0.8, 0.7, doppler on, 4 voices,
        // synthesizer on. Marking it edited makes save write it even if it equals the stored
        // values.
        working = new AudioConfig();
        markEdited();
        host.rebuild();
    }

    @Override
    public void save() {
        if (!edited) return;
        // Stores a copy, so edits made after saving do not alter the stored object.
        AudioConfig.CONFIG.set(working.copy());
        edited = false;
    }

    AudioConfig working() {
        return working;
    }

    private void markEdited() {
        edited = true;
        host.changed();
    }

    /** Spielt den Gate-Piep mit der eingestellten Piep-Lautstärke vor. */
    private void previewBeep() {
        AudioHooks.preview(Beep.GATE, working.beepVolume);
    }

    /** Prozent-Schieberegler; mit {@code previewOnRelease} läuft diese Aktion beim Loslassen. */
    private StepSlider percent(Component name, double value, DoubleConsumer onChange,
                               @Nullable Runnable previewOnRelease) {
        // Without a preview action a plain slider is enough. Otherwise an anonymous subclass runs
        // the action after the normal release handling. Both sliders span 0.0..1.0 in steps of
        // 0.01.
        if (previewOnRelease == null) {
            return new StepSlider(left, y, columnWidth, WIDGET_HEIGHT, 0.0, 1.0, 0.01, value,
                    v -> percentLabel(name, v), onChange).percent();
        }
        return new StepSlider(left, y, columnWidth, WIDGET_HEIGHT, 0.0, 1.0, 0.01, value,
                v -> percentLabel(name, v), onChange) {
            @Override
            public void onRelease(MouseButtonEvent event) {
                super.onRelease(event);
                previewOnRelease.run();
            }
        }.percent();
    }

    private static Component percentLabel(Component name, double value) {
        // The percentage is rounded, so 0.675 becomes Math.round(67.5) = 68.
        return Component.translatable("options.percent_value", name,
                (int) Math.round(value * 100.0));
    }
}
