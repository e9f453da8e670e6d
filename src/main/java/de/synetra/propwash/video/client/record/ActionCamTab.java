/*
 * Edits a working copy of the recording settings through cycle buttons, sliders and an FFmpeg path
 * field, and writes it back to the stored config only in save(), after an edit. build() places the
 * widgets with a FormLayout and then measures the wrapped text below them (FFmpeg report, status
 * overview, key hint) to size the scroll area. extract() lays that text out again while drawing
 * and corrects the scroll height whenever the measured and drawn heights differ. The FFmpeg report
 * is computed from probePath, which changes only in test() and resetDefaults(), so text typed in
 * the field is flagged as untested until it is probed. The status overview combines the flown
 * drone's camera, the recorder's jobs and the Flashback companion, and the path preview model is
 * cached per recorded path.
 */
package de.synetra.propwash.video.client.record;

import com.mojang.blaze3d.Blaze3D;

import de.synetra.propwash.build.AccessoryType;
import de.synetra.propwash.build.ActionCamSpec;
import de.synetra.propwash.compat.flashback.client.FlashbackBridge;
import de.synetra.propwash.core.CoreComponents;
import de.synetra.propwash.drone.QuadcopterEntity;
import de.synetra.propwash.input.SwitchFunction;
import de.synetra.propwash.ui.client.DroneContext;
import de.synetra.propwash.ui.client.config.StepSlider;
import de.synetra.propwash.ui.client.tab.UiTab;
import de.synetra.propwash.ui.client.theme.FormLayout;
import de.synetra.propwash.ui.client.theme.Metrics;
import de.synetra.propwash.ui.client.theme.ThemeDraw;
import de.synetra.propwash.ui.client.theme.ThemeText;
import de.synetra.propwash.ui.client.widget.ScrollPanel;
import de.synetra.propwash.ui.client.widget.TextField;
import de.synetra.propwash.video.FovMath;
import de.synetra.propwash.video.client.VideoSettings;
import de.synetra.propwash.video.record.CamPower;
import de.synetra.propwash.video.record.ClipInfo;
import de.synetra.propwash.video.record.EncoderChoice;
import de.synetra.propwash.video.record.RecordingFormat;
import de.synetra.propwash.video.record.RecordingQuality;
import de.synetra.propwash.video.record.Stabilizer;
import de.synetra.propwash.video.record.external.FfmpegLocator;
import de.synetra.propwash.video.record.external.HardwareEncoders;
import de.synetra.propwash.video.record.path.Simplification;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.CycleButton;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.ConfirmLinkScreen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

import org.jspecify.annotations.Nullable;

/**
 * Settings tab for the action cam — the {@code action_cam} page: recording format,
 * encoder, stabilization, Flashback options, the FFmpeg path and a status overview.
 */
public final class ActionCamTab extends UiTab {

    /**
     * Used both in the guide button's tooltip and by openGuide().
     */
    public static final String GUIDE_URL = "https://mod-docs.example/docs/guide/#video-ffmpeg";

    /**
     * Prefix of every translation key this tab builds; suffixes such as "title" or
     * "ffmpeg.status.ready" are appended to it.
     */
    private static final String KEY = "propwash.video.record.tab.";

    /**
     * All widgets read from and write to this copy, so the stored config stays untouched until
     * save(); resetDefaults() replaces the whole object, which is why callbacks go through the
     * field rather than a captured local.
     */
    private RecordingConfig working = RecordingConfig.get().copy();
    /**
     * The cleaned path the encoder status is probed with. ffmpegLines() compares it with the
     * cleaned working path to decide whether to show the untested line, so starting from the
     * stored path shows no such line when the tab opens.
     */
    private String probePath = FfmpegLocator.clean(working.ffmpegPath);
    /**
     * Set by markEdited() and cleared by save(); while false, save() writes nothing.
     */
    private boolean edited;

    /**
     * Makes the automatic FFmpeg search in build() run at most once per tab instance, even though
     * callbacks rebuild the tab repeatedly.
     */
    private boolean searched;

    /**
     * Left edge of the form, shared by the widgets, the path label and the flowed text.
     */
    private int left;
    /**
     * Starts as the form width and is widened to the full panel width once the widgets are placed.
     */
    private int textWidth;
    private int builtTop;  // widgets are placed against this
    private int flowTop;   // offset of the flowed text below the widgets
    /**
     * Last height reported to the scroll panel; extract() compares each drawn height against it.
     */
    private int contentHeight;
    private @Nullable FormLayout form;
    private @Nullable PathPreviewModel pathPreview;
    /**
     * The recorded path the cached preview model was built for, compared by reference in
     * previewModel().
     */
    private @Nullable Object previewPath;
    /**
     * Kept in a field so the chosen view survives rebuilds and is handed to the larger preview
     * screen.
     */
    private PathPreviewDraw.View previewView = PathPreviewDraw.View.TOP;
    private @Nullable PathPreviewWidget previewWidget;
    private @Nullable TextField pathField;
    /**
     * When non-null, replaces the probed status in ffmpegStatus() and, for the AUTO encoder
     * choice, in the encoder line of the overview.
     */
    private HardwareEncoders.@Nullable Status preview;

    @Override public String id() { return "action_cam"; }
    @Override public Component title() { return Component.translatable(KEY + "title"); }
    @Override public int order() { return 530; }

    /**
     * Runs again on each host.rebuild() from the callbacks below, so every widget is recreated
     * from the current working values; values that labels depend on trigger a rebuild, the others
     * only mark the tab edited.
     */
    @Override
    protected void build() {
        // Initial widget values come from this alias, while the callbacks assign through the
        // working field.
        RecordingConfig config = working;
        ScrollPanel panel = beginScroll();
        // Remembered so extract() can shift the form by the scroll distance since this build and
        // flow() can place text relative to the widgets.
        builtTop = top();

        // Every control below shares this layout; place() puts a control in the next column slot,
        // placeWide() across the full width.
        FormLayout form = new FormLayout(x, builtTop, panel.innerWidth());
        this.form = form;
        left = form.left();
        textWidth = form.width();
        int columnWidth = form.columnWidth();

        // On a flashback drone this section only covers the video.
        form.section(Component.translatable(KEY + "section."
                + (flashbackDrone() ? "recording.video_only" : "recording")));
        // Choices come from RecordingFormat.HEIGHTS and are labelled with a "p" suffix, so 1080
        // shows as "1080p".
        CycleButton<Integer> resolution = CycleButton.builder(
                        value -> Component.literal(value + "p"), config.height)
                .withValues(RecordingFormat.HEIGHTS)
                .withTooltip(value -> Tooltip.create(Component.translatable(KEY + "resolution.tooltip")))
                .create(left, y, columnWidth, 14, Component.translatable(KEY + "resolution"),
                        (button, value) -> {
                            working.height = value;
                            markEdited();
                            // Rebuilt because the quality labels were computed from the format
                            // planned at build time.
                            host.rebuild();
                        });
        add(form.place(resolution));

        CycleButton<Integer> rate = CycleButton.builder(
                        value -> Component.translatable(KEY + "fps.value", value), config.fps)
                .withValues(RecordingFormat.RATES)
                .withTooltip(value -> Tooltip.create(Component.translatable(KEY + "fps.tooltip")))
                .create(left, y, columnWidth, 14, Component.translatable(KEY + "fps"),
                        (button, value) -> {
                            working.fps = value;
                            markEdited();
                            host.rebuild();
                        });
        add(form.place(rate));

        // The size estimate needs the final frame size, hence the planned format. That is
        // also why this has to be rebuilt with resolution and rate rather than once.
        RecordingFormat planned = RecordingFormat.of(config.height, config.fps);
        // The labels and tooltips capture planned, so after a resolution change from 720 to 1080
        // the megabyte figures only update through the rebuild those buttons trigger.
        CycleButton<RecordingQuality> quality = CycleButton.builder(
                        value -> qualityLabel(value, planned), config.quality)
                .withValues(java.util.List.of(RecordingQuality.values()))
                .withTooltip(value -> Tooltip.create(qualityTooltip(value, planned)))
                .create(left, y, columnWidth, 14, Component.translatable(KEY + "quality"),
                        (button, value) -> {
                            // No rebuild is needed, since no other widget's label depends on the
                            // quality.
                            working.quality = value;
                            markEdited();
                        });
        add(form.placeWide(quality));

        // No rebuild here: ffmpegLines() reads working.encoder on every frame, so the
        // built-in-encoder warning appears or disappears without one.
        CycleButton<EncoderChoice> encoder = CycleButton.builder(
                        value -> Component.translatable(value.translationKey()), config.encoder)
                .withValues(java.util.List.of(EncoderChoice.values()))
                .withTooltip(value -> Tooltip.create(
                        Component.translatable(KEY + "encoder.tooltip." + value.key())))
                .create(left, y, columnWidth, 14, Component.translatable(KEY + "encoder"),
                        (button, value) -> {
                            working.encoder = value;
                            markEdited();
                        });
        add(form.place(encoder));

        CycleButton<Stabilizer.Mode> stabilization = CycleButton.builder(
                        value -> Component.translatable(value.translationKey()), config.stabilization)
                .withValues(java.util.List.of(Stabilizer.Mode.values()))
                .withTooltip(value -> Tooltip.create(
                        Component.translatable(KEY + "stabilization.tooltip." + value.key())))
                .create(left, y, columnWidth, 14, Component.translatable(KEY + "stabilization"),
                        (button, value) -> {
                            working.stabilization = value;
                            markEdited();
                            host.rebuild();  // the strength label depends on the mode
                        });
        add(form.place(stabilization));

        // Runs from 0 to 100 in steps of 10; the label takes the rounded value and the current
        // mode, so 30 becomes strengthLabel(30, mode), whose zoom comes from Stabilizer.zoom(mode,
        // 0.3).
        StepSlider strength = new StepSlider(left, y, columnWidth, 14, 0, 100, 10,
                config.stabilizationStrength,
                value -> strengthLabel((int) Math.round(value), working.stabilization),
                value -> {
                    // Stored as a whole number of percent.
                    working.stabilizationStrength = (int) Math.round(value);
                    markEdited();
                });
        // Shown as a percentage.
        strength.percentRange();
        // Set after percentRange(); the tooltip is the same for every value.
        strength.setTooltip(Tooltip.create(Component.translatable(KEY + "strength.tooltip")));
        add(form.place(strength));

        // The on/off toggles below only copy their value into the working copy and mark it edited.
        CycleButton<Boolean> audio = CycleButton.onOffBuilder(config.audio)
                .withTooltip(value -> Tooltip.create(Component.translatable(KEY + "audio.tooltip")))
                .create(left, y, columnWidth, 14, Component.translatable(KEY + "audio"),
                        (button, value) -> {
                            working.audio = value;
                            markEdited();
                        });
        add(form.place(audio));

        CycleButton<Boolean> auto = CycleButton.onOffBuilder(config.autoRecord)
                .withTooltip(value -> Tooltip.create(Component.translatable(KEY + "auto.tooltip")))
                .create(left, y, columnWidth, 14, Component.translatable(KEY + "auto"),
                        (button, value) -> {
                            working.autoRecord = value;
                            markEdited();
                        });
        add(form.place(auto));

        CycleButton<Boolean> indicator = CycleButton.onOffBuilder(config.showIndicator)
                .withTooltip(value -> Tooltip.create(Component.translatable(KEY + "indicator.tooltip")))
                .create(left, y, columnWidth, 14, Component.translatable(KEY + "indicator"),
                        (button, value) -> {
                            working.showIndicator = value;
                            markEdited();
                        });
        add(form.place(indicator));

        CycleButton<Boolean> grain = CycleButton.onOffBuilder(config.grain)
                .withTooltip(value -> Tooltip.create(Component.translatable(KEY + "grain.tooltip")))
                .create(left, y, columnWidth, 14, Component.translatable(KEY + "grain"),
                        (button, value) -> {
                            working.grain = value;
                            markEdited();
                        });
        add(form.place(grain));

        // Without the companion, none of these widgets exist, so previewWidget stays null.
        if (FlashbackBridge.installed()) {
            form.section(Component.translatable(KEY + "section.flashback"));

            CycleButton<Boolean> flashbackAuto = CycleButton.onOffBuilder(config.flashbackAutoRecord)
                    .withTooltip(value -> Tooltip.create(Component.translatable(KEY + "flashback_auto.tooltip")))
                    .create(left, y, columnWidth, 14, Component.translatable(KEY + "flashback_auto"),
                            (button, value) -> {
                                working.flashbackAutoRecord = value;
                                markEdited();
                            });
            add(form.place(flashbackAuto));

            // The config stores a fraction while the slider works in whole percent with step 1; a
            // stored 0.35 starts the slider at 35, and moving it to 40 stores 0.4.
            StepSlider simplify = new StepSlider(left, y, columnWidth, 14, 0, 100, 1,
                    Math.round(config.flashbackSimplify * 100.0),
                    value -> simplifyLabel(value / 100.0),
                    value -> {
                        working.flashbackSimplify = value / 100.0;
                        markEdited();
                        // Pushes the new values into the existing preview model instead of
                        // rebuilding the tab, so the preview follows the slider while it is
                        // dragged.
                        previewModel().settings(working.flashbackSimplify, working.flashbackKeyframeLimit);
                    });
            simplify.untyped();
            simplify.setTooltip(Tooltip.create(Component.translatable(KEY + "flashback_simplify.tooltip")));
            add(form.place(simplify));

            CycleButton<Boolean> limit = CycleButton.onOffBuilder(config.flashbackKeyframeLimit)
                    .withTooltip(value -> Tooltip.create(Component.translatable(KEY + "flashback_limit.tooltip")))
                    .create(left, y, columnWidth, 14, Component.translatable(KEY + "flashback_limit"),
                            (button, value) -> {
                                working.flashbackKeyframeLimit = value;
                                markEdited();
                                // Keeps the preview in step with the toggle.
                                previewModel().settings(working.flashbackSimplify, working.flashbackKeyframeLimit);
                            });
            add(form.place(limit));

            // Preview of the last recorded flight path.
            PathPreviewWidget preview = new PathPreviewWidget(left, y, form.width(),
                    this::previewModel, this::openPreview);
            preview.view(previewView);
            previewWidget = preview;
            // Placed across the full width at a fixed height of 176.
            add(form.placeWide(preview, 176));

            CycleButton<PathPreviewDraw.View> view = CycleButton.builder(
                            value -> Component.translatable("propwash.video.flashback.preview.view." + value.key()),
                            previewView)
                    .withValues(java.util.List.of(PathPreviewDraw.View.values()))
                    .create(left, y, columnWidth, 14,
                            Component.translatable("propwash.video.flashback.preview.view"),
                            (button, value) -> {
                                // Stored for later rebuilds and the larger screen, and applied to
                                // the existing widget directly so no rebuild is needed.
                                previewView = value;
                                preview.view(value);
                            });
            add(form.place(view));

            // Same action as the preview widget's own open callback.
            Button bigger = Button.builder(
                            Component.translatable("propwash.video.flashback.preview.bigger"),
                            button -> openPreview())
                    .size(columnWidth, 14)
                    .tooltip(Tooltip.create(Component.translatable("propwash.video.flashback.preview.bigger.tooltip")))
                    .build();
            add(form.place(bigger));

            Button check = Button.builder(Component.translatable(KEY + "flashback_check"),
                            button -> openRescue())
                    .size(columnWidth, 14)
                    .tooltip(Tooltip.create(Component.translatable(KEY + "flashback_check.tooltip")))
                    .build();
            add(form.place(check));
        }

        // The library buttons open the recordings browser and the recording folder.
        form.section(Component.translatable(KEY + "section.library"));
        Button recordings = Button.builder(Component.translatable(KEY + "recordings"),
                        button -> openRecordings())
                .size(columnWidth, 14)
                .tooltip(Tooltip.create(Component.translatable(KEY + "recordings.tooltip")))
                .build();
        add(form.place(recordings));

        Button folder = Button.builder(Component.translatable(KEY + "open_folder"),
                        button -> openFolder())
                .size(columnWidth, 14)
                .tooltip(Tooltip.create(Component.translatable(KEY + "open_folder.tooltip")))
                .build();
        add(form.place(folder));

        form.section(Component.translatable(KEY + "section.ffmpeg"));

        // Width kept free at the left of the path row for the label drawn in extract().
        int labelWidth = Metrics.labelWidth(columnWidth);
        // The box is narrowed after placing; its label is drawn to its left in extract().
        TextField path = new TextField(host.font(), left, y, columnWidth, 14,
                Component.translatable(KEY + "ffmpeg.path"));
        // Allows paths up to 1024 characters.
        path.setMaxLength(1024);
        // Filled before the responder is set, so loading the stored value does not mark the tab
        // edited.
        path.setValue(config.ffmpegPath);
        path.hint(Component.translatable(KEY + "ffmpeg.path.hint"));
        path.setTooltip(Tooltip.create(Component.translatable(KEY + "ffmpeg.path.tooltip")));
        // Every keystroke lands in the working copy only; save() validates it.
        path.setResponder(text -> {
            // Text equal to the current working path changes nothing, so repeated identical values
            // do not mark the tab edited.
            if (!text.equals(working.ffmpegPath)) {
                working.ffmpegPath = text;
                markEdited();
            }
        });
        add(form.place(path));
        // Shifts the box right by the label width and shortens it by the same amount; with a 200
        // wide column and an 80 wide label the box is 120 wide and starts 80 to the right.
        path.setRectangle(columnWidth - labelWidth, 14, path.getX() + labelWidth, path.getY());
        pathField = path;

        // Probes the path in the field and reports what it found.
        Button test = Button.builder(Component.translatable(KEY + "ffmpeg.test"),
                        button -> test())
                .size(columnWidth, 14)
                .tooltip(Tooltip.create(Component.translatable(KEY + "ffmpeg.test.tooltip")))
                .build();
        add(form.place(test));

        // The guide button shares the row with the test button.
        int half = (columnWidth - 6) / 2;
        Button guide = Button.builder(Component.translatable(KEY + "ffmpeg.guide"),
                        button -> openGuide())
                .bounds(test.getX() + half + 6, test.getY(), columnWidth - half - 6, 14)
                .tooltip(Tooltip.create(Component.translatable(KEY + "ffmpeg.guide.tooltip",
                        GUIDE_URL)))
                .build();
        // Narrowed only after placing, so the form reserved the full column for this row.
        test.setWidth(half);
        // Added without form.place(), so the layout does not advance past the row the test button
        // already took.
        add(guide);

        // The FFmpeg and status text is flowed below the widgets.
        form.endRow();
        // Stored relative to builtTop, with a 2 pixel gap, so flow() can add it to the current top
        // and the text scrolls along with the widgets.
        flowTop = form.bottom() - builtTop + 2;

        // The flowed text may use the full panel width.
        textWidth = Math.max(form.width(), panel.innerWidth());

        // Only the first build may start a search; later rebuilds leave the status as it is.
        if (!searched) {
            searched = true;
            // Search once on the first build when no ffmpeg was found.
            if (ffmpegStatus().state() == HardwareEncoders.State.NO_FFMPEG) {
                // The result is picked up later through HardwareEncoders.status() with the same
                // settings and format.
                HardwareEncoders.retest(probeSettings(), probeFormat());
            }
        }

        // A measuring pass with no graphics gives the scroll panel a height before the first frame
        // is drawn.
        contentHeight = flow(null, host.font());
        endScroll(contentHeight);
    }

    /**
     * Draws the path label and the flowed text, and keeps the scroll height in step with what was
     * actually drawn.
     */
    @Override
    public void extract(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        Font font = host.font();
        // The path field's label is drawn to its left.
        if (form != null) form.extract(graphics, font, top() - builtTop);
        TextField path = pathField;
        if (path != null && path.visible) {
            // The label gets the space between the form's left edge and the box less 4 pixels, but
            // at least 1, and is shortened by ThemeText.fit to that width.
            int available = Math.max(1, path.getX() - left - 4);
            ThemeText.text(graphics, font, ThemeText.fit(font,
                            Component.translatable(KEY + "ffmpeg.path"), available),
                    left, Metrics.textY(path.getY(), 14), -5197648);
        }
        // The text can change between frames, for instance when a saving job appears or a probe
        // finishes, so the drawn height is checked each frame.
        int used = flow(graphics, font);
        // Only when a scroll panel exists and the height actually changed.
        if (scroll != null && used != contentHeight) {
            contentHeight = used;
            scroll.setContentHeight(used);
            // Take over the offset as clamped against the new height.
            scrollOffset = scroll.offset();
        }
        // Drawn last, over the content.
        extractScrollbar(graphics);
    }

    /**
     * FFmpeg and status text, flowed to the current width. Draws when graphics is
     * given, otherwise only measures. Returns the height used.
     */
    private int flow(@Nullable GuiGraphicsExtractor graphics, Font font) {
        // Positions are computed from the current top, so measuring and drawing follow the same
        // steps and differ only in whether the text is drawn.
        int top = top();
        // Never wraps narrower than 40 pixels.
        int width = Math.max(40, textWidth);
        int y = top + flowTop;
        // Each FFmpeg line is followed by a 2 pixel gap.
        for (Line line : ffmpegLines()) {
            y += block(graphics, font, line.text(), left, y, width, line.color()) + 2;
        }

        // 6 pixels of space, then the status section title, which is counted as 14 pixels even
        // when only measuring, so both passes agree.
        y += 6;
        if (graphics != null) {
            ThemeDraw.sectionTitle(graphics, font,
                    Component.translatable(KEY + "section.status"), left, y, textWidth);
        }
        y += 14;

        for (Component line : statusLines()) {
            y += block(graphics, font, line, left, y, width, -5197648) + 2;
        }

        y += 4;
        // The hint ends the text without a trailing gap; a 4 pixel bottom margin is added to the
        // returned height. Two one-row FFmpeg lines, three one-row status lines and a one-row hint
        // give 24 + 20 + 36 + 4 + 10 + 4 = 98 pixels after flowTop.
        y += block(graphics, font, hint(), left, y, width, -6908266);
        // The height is measured from top, so it includes flowTop and thus the widgets above.
        return y - top + 4;
    }

    /**
     * One block of wrapped text and its height. With a graphics it draws; the
     * {@code null} branch only counts the lines.
     */
    private static int block(@Nullable GuiGraphicsExtractor graphics, Font font,
            Component text, int x, int y, int width, int color) {
        // When drawing, the height is whatever ThemeText.wrapped reports; extract() corrects the
        // scroll height if that differs from the measured one.
        if (graphics != null) {
            return ThemeText.wrapped(graphics, font, text, x, y, width, color);
        }
        // Measuring counts the balanced line breaks at 10 pixels per line, so a three-line block
        // counts as 30.
        return ThemeText.balanced(font, text, width).size() * 10;
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // Enter in the focused path field runs the probe; everything else is left unhandled for
        // other handlers.
        TextField path = pathField;
        if (path != null && path.isFocused() && event.isConfirmation()) {
            test();
            return true;
        }
        return false;
    }

    @Override
    public boolean filesDropped(List<Path> files) {
        TextField path = pathField;
        // An empty drop or a tab without a path field is not handled.
        if (path == null || files.isEmpty()) return false;
        // Fills the path with the first dropped file and tests it. The stored value
        // follows through the responder.
        path.setValue(files.getFirst().toAbsolutePath().toString());
        // Puts the cursor at the start of the path after setting it.
        path.moveCursorToStart(false);
        test();
        return true;
    }

    // --- ffmpeg test ------------------------------------------------------------------

    /**
     * Probes the path in the field and shows what it found. Nothing is written to the
     * config here; the path is stored with the rest on save.
     */
    public void test() {
        // Rebaselined before the probe runs, so the untested warning clears at once.
        probePath = FfmpegLocator.clean(working.ffmpegPath);
        // Runs for the current working format, so the result matches what ffmpegLines() and
        // statusLines() ask for.
        HardwareEncoders.retest(probeSettings(), probeFormat());
    }

    /** What has been made of the probed path, unless a preview status is set. */
    public HardwareEncoders.Status ffmpegStatus() {
        // Read once into a local, so a single call sees one consistent value.
        HardwareEncoders.Status shown = preview;
        return shown != null ? shown : HardwareEncoders.status(probeSettings(), probeFormat());
    }

    /** Overrides the shown ffmpeg status; {@code null} goes back to the real one. */
    void preview(HardwareEncoders.@Nullable Status status) {
        preview = status;
    }

    /** The path input. */
    public @Nullable TextField pathField() {
        return pathField;
    }

    /** The settings the path is probed with. */
    private HardwareEncoders.Settings probeSettings() {
        // Always probes with the first argument true, whatever encoder is chosen, so the FFmpeg
        // section reports on the path even when the built-in encoder is selected; statusLines()
        // builds its own settings tied to the choice.
        return new HardwareEncoders.Settings(true, probePath,
                ActionCamRecorder.ffmpegFolders(host.minecraft()));
    }

    /** The format ffmpeg is probed for: the camera's own, capped to the settings. */
    RecordingFormat probeFormat() {
        // The drone's camera accessory, if any, caps the requested height and rate; with no drone
        // or no camera spec the requested format is used as is.
        DroneContext context = DroneContext.resolve(host.minecraft());
        Optional<ActionCamSpec> spec = context.hasDrone()
                ? context.build().accessories().camera().flatMap(AccessoryType::camera)
                : Optional.empty();
        return spec.map(value -> RecordingFormat.forCamera(value, working.height, working.fps))
                .orElseGet(() -> RecordingFormat.of(working.height, working.fps));
    }

    // --- links and folders ------------------------------------------------------------

    public void openGuide() {
        ConfirmLinkScreen.confirmLinkNow(host.screen(), URI.create(GUIDE_URL), true);
    }

    /** The lines of the FFmpeg section for the current path, format and encoder choice. */
    public List<Line> ffmpegLines() {
        // Untested when the cleaned field text differs from the last probed path: after typing it
        // differs, after test() both match again.
        return ffmpegLines(ffmpegStatus(), probeFormat(), working.encoder,
                !FfmpegLocator.clean(working.ffmpegPath).equals(probePath));
    }

    /**
     * One line for the probe state, followed by an optional custom-path warning and an optional
     * untested note, each with its own colour.
     */
    static List<Line> ffmpegLines(HardwareEncoders.Status status, RecordingFormat format,
                                  EncoderChoice choice, boolean untested) {
        String key = KEY + "ffmpeg.status.";
        List<Line> lines = new ArrayList<>();

        // The version, when ffmpeg reported one.
        String name = status.version().isEmpty() ? "ffmpeg" : "ffmpeg " + status.version();
        // Stays empty when the status carries no executable.
        String path = status.ffmpeg() == null ? "" : status.ffmpeg().toString();

        switch (status.state()) {
            // OFF shares the checking message.
            case OFF, CHECKING -> lines.add(new Line(
                    Component.translatable(key + "checking"), -5197648));
            case NO_FFMPEG -> lines.add(new Line(
                    Component.translatable(key + "missing"), -1007568));
            case UNUSABLE -> lines.add(new Line(
                    Component.translatable(key + "unusable", path, status.detail()), -891298));
            // Uses the variant with extra detail only when the status carries detail text.
            case NO_HARDWARE -> lines.add(new Line(status.detail().isEmpty()
                    ? Component.translatable(key + "no_hardware", name, path)
                    : Component.translatable(key + "no_hardware.detail", name, path,
                            status.detail()), -1007568));
            case READY -> {
                // Names what worked, as built by workingText() for this format.
                lines.add(new Line(Component.translatable(key + "ready", name, path,
                        workingText(status, format)), -10762149));
                // ffmpeg works, but the built-in encoder is chosen.
                if (choice == EncoderChoice.BUILTIN) {
                    lines.add(new Line(Component.translatable(key + "builtin_chosen"),
                            -1007568));
                }
            }
            case BROKEN -> lines.add(new Line(
                    Component.translatable(key + "broken", status.detail()), -891298));
        }

        // The custom path did not work; ".fallback" when another ffmpeg was found instead.
        if (status.customMissing()) {
            // A custom path that exists but is not executable gets its own message; every other
            // failed custom path uses the missing one.
            String problem = status.custom() == FfmpegLocator.CustomPath.NOT_EXECUTABLE
                    ? "custom_not_executable" : "custom_missing";
            // When another ffmpeg was still found, ".fallback" is appended, as in
            // "custom_not_executable.fallback".
            lines.add(new Line(Component.translatable(key + problem
                    + (status.ffmpeg() == null ? "" : ".fallback")), -1007568));
        }

        // Appended last, after any warning about the custom path.
        if (untested) lines.add(new Line(Component.translatable(key + "untested"), -5197648));
        return lines;
    }

    /**
     * Lists each working trial as codec, format label and fps. Falls back to the codec
     * alone when there are none.
     */
    static Component workingText(HardwareEncoders.Status status, RecordingFormat format) {
        // With two trials this gives the two trial texts joined by ", "; each trial's frame rate
        // is rounded, so 59.6 shows as 60.
        MutableComponent out = Component.empty();
        boolean first = true;
        for (HardwareEncoders.Trial trial : status.working()) {
            if (!first) out.append(", ");
            first = false;
            out.append(Component.translatable(KEY + "ffmpeg.status.trial", trial.codec().label(),
                    format.label(), Math.round(trial.fps())));
        }
        // first still being true means the loop ran zero times; then the status codec is shown, or
        // "?" without one.
        if (first) out.append(status.codec() == null ? "?" : status.codec().label());
        return out;
    }

    static Component strengthLabel(int percent, Stabilizer.Mode mode) {
        // The percent is turned into a fraction for the zoom, so 40 is passed as 0.4.
        return Component.translatable(KEY + "strength.value", percent,
                zoomText(Stabilizer.zoom(mode, percent / 100f)));
    }

    static String zoomText(float zoom) {
        // Decimal comma for German, point otherwise.
        String text = String.format(Locale.ROOT, "%.2f", zoom);
        // Read from the client options on every call, so a language change applies on the next
        // label.
        String language = net.minecraft.client.Minecraft.getInstance().options.languageCode;
        return language != null && language.startsWith("de") ? text.replace('.', ',') : text;
    }

    /** The quality name with its typical megabytes per minute at this format. */
    static Component qualityLabel(RecordingQuality quality, RecordingFormat format) {
        // Typical size per minute depends on the format, which is why callers pass the planned or
        // capped format.
        return Component.translatable(KEY + "quality.value",
                Component.translatable(quality.translationKey()),
                quality.typicalMegabytesPerMinute(format));
    }

    static Component qualityTooltip(RecordingQuality quality, RecordingFormat format) {
        // Each quality has its own tooltip key, filled with the format label and the typical and
        // maximum megabytes per minute.
        return Component.translatable(KEY + "quality.tooltip." + quality.key(),
                format.label(), quality.typicalMegabytesPerMinute(format),
                quality.maxMegabytesPerMinute(format));
    }

    /** The encoder line of the status overview. */
    static Component encoderStatus(HardwareEncoders.Status status, int threads) {
        // States that fall back to the built-in encoder include the thread count; UNUSABLE and
        // NO_HARDWARE share one message.
        return switch (status.state()) {
            case OFF -> Component.translatable(KEY + "status.encoder.builtin", threads);
            case CHECKING -> Component.translatable(KEY + "status.encoder.checking");
            case NO_FFMPEG -> Component.translatable(KEY + "status.encoder.no_ffmpeg", threads);
            case UNUSABLE, NO_HARDWARE ->
                    Component.translatable(KEY + "status.encoder.no_hardware", threads);
            case READY -> Component.translatable(KEY + "status.encoder.ready",
                    status.codec() == null ? "?" : status.codec().label());
            case BROKEN -> Component.translatable(KEY + "status.encoder.broken", status.detail());
        };
    }

    /**
     * The stabilizer's zoom, and whether the window is large enough to give it
     * without upscaling the recorded format.
     */
    Component cropStatus(RecordingFormat format, Stabilizer.Mode mode) {
        // The zoom comes from the mode and the working strength; the window size is read at call
        // time.
        float zoom = Stabilizer.zoom(mode, working.strength());
        int windowWidth = host.minecraft().getWindow().getWidth();
        int windowHeight = host.minecraft().getWindow().getHeight();
        // Width of the 16:9 image the window can hold.
        double imageWidth = Math.min(windowWidth, windowHeight * 16.0 / 9.0);
        // Source pixels per output pixel after the zoom crop: a 1920 by 1080 window, zoom 1.2 and
        // a 1920 wide format give 1920 / 1.2 / 1920 ≈ 0.83, reported as upscaled by round((1.2 −
        // 1) × 100) = 20 percent.
        double ratio = imageWidth / zoom / format.width();
        // A small tolerance below 1 still counts as lossless; a 2560 by 1440 window at the same
        // zoom gives about 1.11 and lands here.
        if (ratio >= 0.999) {
            return Component.translatable(KEY + "status.crop.lossless",
                    zoomText(zoom), windowWidth, windowHeight);
        }
        return Component.translatable(KEY + "status.crop.upscaled", zoomText(zoom),
                Math.round((1 / ratio - 1) * 100), windowWidth, windowHeight);
    }

    // --- screens ----------------------------------------------------------------------

    /** Whether the flown drone carries a Flashback camera. */
    boolean flashbackDrone() {
        // No drone means false.
        DroneContext context = DroneContext.resolve(host.minecraft());
        return context.hasDrone() && context.build().accessories().flashbackCam().isPresent();
    }

    /**
     * The record key hint under the status, with a Flashback note when the companion
     * is installed.
     */
    Component hint() {
        // The key currently bound to recording and the switch function for it, used in each of the
        // hint variants.
        Component key = RecordingKeys.RECORD.getTranslatedKeyMessage();
        Component function = Component.translatable(SwitchFunction.RECORD.translationKey());
        // A Flashback drone gets its own hint without the companion note.
        if (flashbackDrone()) {
            return Component.translatable(KEY + "hint.flashback_cam", key, function);
        }
        Component hint = Component.translatable(KEY + "hint", key, function);
        // The note is appended only when the companion is installed.
        if (!FlashbackBridge.installed()) return hint;
        return Component.empty().append(hint).append(" ")
                .append(Component.translatable(KEY + "hint.flashback"));
    }

    /** The recording overview, line by line. */
    List<Component> statusLines() {
        // Drone lines first, then Flashback lines, then the recorder's running, saving, last saved
        // and error lines.
        Minecraft minecraft = host.minecraft();
        DroneContext context = DroneContext.resolve(minecraft);
        Optional<AccessoryType> camera = context.hasDrone()
                ? context.build().accessories().camera() : Optional.empty();
        Optional<AccessoryType> flashbackCam = context.hasDrone()
                ? context.build().accessories().flashbackCam() : Optional.empty();
        ArrayList<Component> lines = new ArrayList<>();

        // Exactly one of four drone cases applies: no drone, a Flashback camera, no usable action
        // camera, or an action camera.
        if (!context.hasDrone()) {
            lines.add(Component.translatable(KEY + "status.no_drone"));
        } else if (flashbackCam.isPresent()) {
            // The field of view is only given when Flashback is ready.
            if (FlashbackBridge.ready()) {
                // The horizontal FOV from the video settings is converted to a vertical one for a
                // 16:9 picture and rounded for display.
                double fov = FovMath.verticalFromHorizontal(
                        VideoSettings.get().horizontalFov(null, context.build().video()),
                        16.0F / 9.0F);
                lines.add(Component.translatable(KEY + "status.flashback_cam",
                        context.name(), Math.round(fov)));
            } else {
                lines.add(Component.translatable(KEY + "status.flashback_missing", context.name()));
            }
        } else if (camera.isEmpty() || camera.get().camera().isEmpty()) {
            // Also covers a camera accessory that carries no ActionCamSpec.
            lines.add(Component.translatable(KEY + "status.no_camera", context.name()));
        } else {
            ActionCamSpec spec = camera.get().camera().get();
            RecordingFormat format = RecordingFormat.forCamera(spec, working.height, working.fps);
            // A camera without stabilization shows OFF whatever is configured, and then gets no
            // crop line.
            Stabilizer.Mode mode = spec.stabilization() ? working.stabilization : Stabilizer.Mode.OFF;
            lines.add(Component.translatable(KEY + "status.camera",
                    Component.translatable(camera.get().translationKey()),
                    format.label(), Component.translatable(mode.translationKey())));

            // The camera capped the requested format.
            if (format.height() < working.height || format.fps() < working.fps) {
                lines.add(Component.translatable(KEY + "status.capped", format.label()));
            }

            // Asked at the camera's format, not at the requested one.
            HardwareEncoders.Status shown = preview;
            // Enabled only for the AUTO encoder choice; for any other choice the preview override
            // is ignored and the status is asked with these disabled settings.
            HardwareEncoders.Settings settings = new HardwareEncoders.Settings(
                    working.encoder == EncoderChoice.AUTO, probePath,
                    ActionCamRecorder.ffmpegFolders(minecraft));
            lines.add(encoderStatus(
                    shown != null && settings.enabled() ? shown : HardwareEncoders.status(settings, format),
                    working.threads()));

            // The crop line is computed for the capped format.
            if (mode != Stabilizer.Mode.OFF) lines.add(cropStatus(format, mode));

            if (spec.ownBattery()) {
                QuadcopterEntity entity = context.entity();
                // A loaded entity reports its live charge; otherwise the charge stored on the
                // drone item is used.
                float charge = entity != null ? entity.cameraCharge() : cameraChargeOf(context);
                // Runtime left at the camera's own recording height.
                long minutes = Math.round(
                        CamPower.secondsLeft(charge, spec, format.height()) / 60.0);
                lines.add(Component.translatable(KEY + "status.battery",
                        Math.round(charge * 100), minutes));
            } else {
                // Draws from the flight battery instead.
                lines.add(Component.translatable(KEY + "status.flight_power",
                        Math.round(spec.recordWatts(format.height()))));
            }
        }

        // Added in every drone case, after the drone lines.
        flashbackLines(lines);

        ActionCamRecorder recorder = ActionCamRecorder.INSTANCE;
        // Whole seconds by integer division of the nanoseconds, so 90.9 seconds shows as 90.
        if (recorder.recording()) {
            lines.add(Component.translatable(KEY + "status.recording",
                    ClipInfo.duration(recorder.recordedNanos() / 1_000_000_000L)));
        }
        // One line per clip still being saved.
        for (ActionCamRecorder.SavingJob job : recorder.savingJobs()) {
            // Each job's fraction in percent, 0.5 as 50.
            lines.add(Component.translatable(KEY + "status.saving",
                    Math.round(job.progress().fraction() * 100)));
        }
        Path last = recorder.lastSaved();
        if (last != null) {
            // Only the file name is shown, not the folder.
            lines.add(Component.translatable(KEY + "status.last", last.getFileName().toString()));
        }
        String error = recorder.lastError();
        // Both a null and an empty error are skipped.
        if (error != null && !error.isEmpty()) {
            lines.add(Component.translatable(KEY + "status.error", error));
        }
        return lines;
    }

    /**
     * The Flashback companion and the rig-cam recording. Adds nothing when the
     * companion is absent.
     */
    static void flashbackLines(List<Component> lines) {
        // ABSENT returns before any camera lines, so nothing at all is added without the
        // companion.
        switch (FlashbackBridge.status()) {
            case ABSENT -> {
                return;
            }
            case READY -> lines.add(Component.translatable(KEY + "status.flashback_ready",
                    FlashbackBridge.version().orElse("?")));
            case INCOMPATIBLE -> lines.add(Component.translatable(KEY + "status.flashback_incompatible",
                    FlashbackBridge.version().orElse("?"), String.valueOf(FlashbackBridge.problem())));
        }
        // A waiting cam is reported instead of a recording one.
        FlashbackCam cam = FlashbackCam.INSTANCE;
        if (cam.waiting()) {
            lines.add(Component.translatable(KEY + "status.flashback_waiting"));
        } else if (cam.recording()) {
            lines.add(Component.translatable(KEY + "status.flashback_recording",
                    ClipInfo.duration(Math.round(cam.recordedSeconds()))));
            // How much of the keyframe budget the running take uses.
            FlashbackCam.Budget budget = cam.budget();
            if (budget != null) {
                lines.add(Component.translatable(KEY + "status.flashback_budget",
                        budget.keyframes(), budget.maxKeyframes(), Math.round(budget.fill() * 100)));
            }
        }
        FlashbackCam.Handover last = cam.lastHandover();
        // The last handover is listed even while a new take is running.
        if (last != null) {
            lines.add(Component.translatable(KEY + "status.flashback_last",
                    last.scene(), last.keyframes()));
            // The handed-over path was thinned to fit the cap.
            if (last.capped()) {
                // Shows the kept keyframes and the position and angle tolerances that thinning
                // used.
                lines.add(Component.translatable(KEY + "status.flashback_thinned",
                        last.keyframes(),
                        SimplificationText.centimetres(last.tolerancePosition()),
                        SimplificationText.degrees(last.toleranceAngle())));
            }
        }
    }

    /**
     * Used when no entity is loaded; no stored charge counts as full, anything stored is clamped
     * by CamPower.
     */
    private static float cameraChargeOf(DroneContext context) {
        Float stored = context.stack().get(CoreComponents.CAMERA_CHARGE.get());
        return stored == null ? 1f : CamPower.clamp(stored);
    }

    static Component simplifyLabel(double slider) {
        // Takes the slider as a fraction from 0 to 1, which Simplification.ofSlider turns into the
        // shown value.
        return Component.translatable(KEY + "flashback_simplify.value",
                SimplificationText.value(Simplification.ofSlider(slider)));
    }

    // --- path preview -----------------------------------------------------------------

    /**
     * The model behind the preview. Rebuilt when the last recorded path changes, and
     * handed the current settings either way, so touching a slider never costs a rebuild.
     */
    public PathPreviewModel previewModel() {
        // Compared by reference, so only a different path object, not equal content, creates a new
        // model.
        Object path = FlashbackCam.INSTANCE.lastPath();
        PathPreviewModel current = pathPreview;
        if (current == null || path != previewPath) {
            current = PathPreviewModel.forFlight(working.flashbackSimplify, working.flashbackKeyframeLimit);
            pathPreview = current;
            previewPath = path;
        }
        // Applied on every call, also right after creating, so callers always get the current
        // working values.
        current.settings(working.flashbackSimplify, working.flashbackKeyframeLimit);
        return current;
    }

    /** The preview widget, once built. */
    public @Nullable PathPreviewWidget previewWidget() { return previewWidget; }

    public void openPreview() {
        // The same cached model backs this screen and the inline preview.
        PathPreviewModel model = previewModel();
        PathPreviewScreen screen = new PathPreviewScreen(host.screen(), model,
                (slider, limit) -> {
                    // Values set on the larger screen are written to the working copy as if set
                    // here.
                    working.flashbackSimplify = slider;
                    working.flashbackKeyframeLimit = limit;
                    markEdited();
                    // Rebuild so this tab's widgets show the values set there.
                    host.rebuild();
                },
                null);
        // The screen opens in the view chosen on this tab.
        screen.view(previewView);
        Minecraft.getInstance().gui.setScreen(screen);
    }

    /** Opens the Flashback check screen. */
    public void openRescue() {
        Minecraft.getInstance().gui.setScreen(new FlashbackRescueScreen(host.screen()));
    }

    private void openRecordings() {
        RecordingsScreen.open(host.screen());
    }

    private void openFolder() {
        // The folder is created first so there is something to open on first use.
        Path dir = ActionCamRecorder.INSTANCE.library().directory();
        try {
            Files.createDirectories(dir);
        } catch (IOException ignored) {
            // Opening is attempted anyway.
        }
        // Called even when creating the folder failed.
        Blaze3D.openPath(dir);
    }

    // --- apply / reset / closing ------------------------------------------------------

    @Override public void resetDefaults() {
        // Validated right away so the rebuilt widgets show valid defaults.
        working = new RecordingConfig();
        working.validate();
        // The default path has not been probed yet.
        probePath = "";
        // Marked edited so save() writes the defaults even if nothing else changes.
        markEdited();
        host.rebuild();
    }

    @Override public void save() {
        // Without edits since the last save, nothing is written.
        if (!edited) return;
        // The copy is validated instead of the working object, so the field text stays as typed
        // while only the stored copy is corrected.
        RecordingConfig saved = working.copy();
        // Validated before it is stored.
        saved.validate();
        RecordingConfig.CONFIG.set(saved);
        // Cleared after storing, so repeated saves without new edits do nothing.
        edited = false;
    }

    /** The unsaved edits. */
    RecordingConfig working() { return working; }

    /**
     * Every edit goes through here, so the host is told of each change as it happens.
     */
    private void markEdited() {
        edited = true;
        host.changed();
    }

    /** A line of the ffmpeg status and the colour it is drawn in. */
    public record Line(Component text, int color) {}
}
