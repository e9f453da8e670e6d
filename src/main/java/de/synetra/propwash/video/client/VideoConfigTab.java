package de.synetra.propwash.video.client;

import de.synetra.propwash.build.VideoSystem;
import de.synetra.propwash.build.VideoType;
import de.synetra.propwash.ui.client.DroneContext;
import de.synetra.propwash.ui.client.config.ConfigTab;
import de.synetra.propwash.ui.client.config.StepSlider;
import de.synetra.propwash.ui.client.theme.ThemeDraw;
import de.synetra.propwash.ui.client.theme.ThemeText;
import de.synetra.propwash.ui.client.widget.InfoField;
import de.synetra.propwash.video.FisheyeLens;
import de.synetra.propwash.video.FovMath;
import de.synetra.propwash.video.ImageFormat;

import java.util.List;
import java.util.Locale;
import java.util.function.IntConsumer;
import java.util.function.IntFunction;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.CycleButton;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Util;

import org.jspecify.annotations.Nullable;

/**
 * The video config tab: settings for the worn goggles' video effects, a breakup preview and the live link status. Changes go to a draft
 * that is written out on save; the image format draft is also passed to the live video while the tab is open.
 */
public final class VideoConfigTab extends ConfigTab {

    /** The height of one row. */
    private static final int ROW_HEIGHT = 14;
    /** The vertical pitch between rows. */
    private static final int ROW_STEP = 16;

    /** The gap between the two columns on a wide screen. */
    private static final int COLUMN_GAP = 6;

    /** The widest a column gets, so widgets aren't stretched across the whole panel. */
    private static final int MAX_COLUMN_WIDTH = 280;

    /** The draft, edited by the widgets and written out on save. */
    private VideoConfig draft = VideoSettings.get().copy();
    private @Nullable VideoSystem profile = wornGoggles();

    // Layout, taken for the panel in hand and consulted on every draw so text and widgets agree.
    private int columnWidth;
    private int columns;
    private int row;
    private int left;
    private int statusY;
    private int cameraY;
    private int formatY;
    private @Nullable VideoType camera;
    private boolean retryShown;

    @Override
    public String id() {
        return "video";
    }

    @Override
    public Component title() {
        return Component.translatable("propwash.video.config.title");
    }

    @Override
    public int order() {
        return 500;
    }

    @Override
    protected void build() {
        // The two-column threshold is the width at which each column is 190 wide: (386 - 6) / 2 =
        // 190.
        columns = width >= 386 ? 2 : 1;
        // On a 600-wide panel, (600 - 6) / 2 = 297 is capped to 280. At 300 wide with one column,
        // the width is 280.
        columnWidth = Math.min(MAX_COLUMN_WIDTH, (width - (columns - 1) * COLUMN_GAP) / columns);
        left = x;
        row = 0;
        // These snapshots record what the layout was built for. tick compares against them to
        // decide when to rebuild.
        profile = wornGoggles();
        camera = contextCamera();
        retryShown = shaderFailed();

        // Nothing to configure without goggles on.
        if (!VideoTabRules.showsSettings(profile)) {
            return;
        }

        // A sandbox camera takes its field of view from the module, or straight from config.
        if (VideoTabRules.showsCreative(profile)) {
            place(CycleButton.builder((Boolean fromModule) -> Component.translatable(
                            fromModule ? "propwash.video.config.fov_source.module" : "propwash.video.config.fov_source.own"), draft.creativeFovFromModule)
                    .withValues(List.of(Boolean.TRUE, Boolean.FALSE))
                    .withTooltip(source -> Tooltip.create(Component.translatable("propwash.video.config.fov_source.tooltip")))
                    .create(0, 0, columnWidth, ROW_HEIGHT, Component.translatable("propwash.video.config.fov_source"),
                            (button, fromModule) -> {
                                draft.creativeFovFromModule = fromModule;
                                // Rebuild so the FOV slider's value and active state follow the switch.
                                host.rebuild();
                                host.changed();
                            }));
            // The own FOV is kept within 60 to 160 degrees in 1-degree steps.
            var fovRow = place(intSlider(draft.creativeFovFromModule ? moduleFov(camera) : draft.fovCreative, 60, 160, 1,
                    fov -> Component.translatable("propwash.video.config.fov",
                            Component.translatable("propwash.video.unit.degrees", fov)), value -> draft.fovCreative = value));
            fovRow.setTooltip(Tooltip.create(Component.translatable("propwash.video.config.fov.tooltip")));
            // While the module supplies the FOV, the slider shows the module's value, not
            // fovCreative. It is disabled so that value can't be dragged into fovCreative.
            fovRow.active = !draft.creativeFovFromModule;
        } else {
            var fovRow = place(new InfoField(0, 0, columnWidth, ROW_HEIGHT,
                    Component.translatable("propwash.video.config.fov_module"), fovValue(camera),
                    Component.translatable("propwash.video.config.fov_module.source")));
            fovRow.setTooltip(Tooltip.create(Component.translatable("propwash.video.config.fov_module.tooltip")));
        }

        // The picture format: AUTO resolves against the tab's video system, or wide or boxed is forced.
        place(CycleButton.builder(VideoConfigTab.this::formatName, draft.imageFormat)
                .withValues(List.of(ImageFormat.values()))
                .withTooltip(format -> Tooltip.create(Component.translatable("propwash.video.config.format.tooltip")))
                .create(0, 0, columnWidth, ROW_HEIGHT, Component.translatable("propwash.video.config.format"),
                        (button, format) -> {
                            draft.imageFormat = format;
                            // The live video takes the new format before saving. save and discard
                            // both clear this draft again.
                            FpvImage.draft(format);
                            // Rebuild so the layout matches the new format's spec line.
                            host.rebuild();
                            host.changed();
                        }));
        place(intSlider(draft.lensStrength, 0, 100, 5,
                pct -> lensLabel(pct), value -> draft.lensStrength = value))
                .setTooltip(Tooltip.create(Component.translatable("propwash.video.config.lens.tooltip", 80)));
        // Effect strength is stored as a fraction and edited as a percentage, so 0.35 shows as 35
        // and 35 is stored as 0.35.
        place(intSlider(Math.round(draft.effectStrength * 100), 0, 100, 5,
                pct -> Component.translatable("propwash.video.config.strength",
                        Component.translatable("propwash.video.unit.percent", pct)),
                value -> draft.effectStrength = value / 100.0f)).setTooltip(Tooltip.create(
                Component.translatable("propwash.video.config.strength.tooltip")));
        // Camera shake runs up to 200%, which is stored as 2.0. At 0 the label reads off rather
        // than 0%.
        place(intSlider(Math.round(draft.cameraShake * 100), 0, 200, 10,
                value -> Component.translatable("propwash.video.config.camera_shake",
                        value == 0 ? Component.translatable("propwash.video.config.camera_shake.off")
                                : Component.translatable("propwash.video.unit.percent", value)),
                value -> draft.cameraShake = value / 100.0f)).setTooltip(Tooltip.create(
                Component.translatable("propwash.video.config.camera_shake.tooltip")));
        place(CycleButton.onOffBuilder(draft.reduceFlicker)
                .withTooltip(reduce -> Tooltip.create(
                        Component.translatable("propwash.video.config.reduce_flicker.tooltip")))
                .create(0, 0, columnWidth, ROW_HEIGHT,
                        Component.translatable("propwash.video.config.reduce_flicker"),
                        (button, value) -> {
                            draft.reduceFlicker = value;
                            host.changed();
                        }));
        place(CycleButton.builder((VideoConfig.EffectRenderer renderer) ->
                        Component.translatable(renderer.translationKey()), draft.renderer)
                .withValues(List.of(VideoConfig.EffectRenderer.values()))
                .withTooltip(renderer -> Tooltip.create(Component.translatable("propwash.video.config.renderer.tooltip")))
                .create(0, 0, columnWidth, ROW_HEIGHT, Component.translatable("propwash.video.config.renderer"),
                        (button, value) -> {
                            draft.renderer = value;
                            host.changed();
                        }));
        place(CycleButton.onOffBuilder(draft.ledLighting)
                .withTooltip(led -> Tooltip.create(Component.translatable("propwash.video.config.led_lighting.tooltip")))
                .create(0, 0, columnWidth, ROW_HEIGHT,
                        Component.translatable("propwash.video.config.led_lighting"),
                        (button, value) -> {
                            draft.ledLighting = value;
                            host.changed();
                        }));

        // A failed shader can be retried without reopening the screen.
        if (retryShown) {
            place(Button.builder(Component.translatable("propwash.video.config.retry"), button -> {
                        // Both the video pass and every headlight pass are retried, since
                        // shaderFailed covers all of them.
                        VideoPass.INSTANCE.retry();
                        HeadlightPass.INSTANCE.retryAll();
                        // Re-lay the tab out now that the failure state may have changed.
                        host.rebuild();
                    }).size(columnWidth, ROW_HEIGHT)
                    .tooltip(Tooltip.create(Component.translatable("propwash.video.config.retry.tooltip"))).build());
        }

        // Creative only: latency source, latency, range, noise and obstruction.
        if (VideoTabRules.showsCreative(profile)) {
            place(CycleButton.builder((Boolean fromModule) -> Component.translatable(
                            fromModule ? "propwash.video.config.latency_source.module" : "propwash.video.config.latency_source.own"), draft.creativeLatencyFromModule)
                    .withValues(List.of(Boolean.TRUE, Boolean.FALSE))
                    .withTooltip(source -> Tooltip.create(Component.translatable("propwash.video.config.latency_source.tooltip")))
                    .create(0, 0, columnWidth, ROW_HEIGHT, Component.translatable("propwash.video.config.latency_source"),
                            (button, fromModule) -> {
                                draft.creativeLatencyFromModule = fromModule;
                                // Switching to own latency starts from a value derived from the module's.
                                if (!fromModule) {
                                    // This runs only on the switch to own latency. Switching back
                                    // to the module leaves creativeLatencyMs as it was.
                                    draft.creativeLatencyMs = VideoConfig.ownLatencyStart(draft.creativeLatencyMs, moduleLatency(camera));
                                }
                                // Rebuild so the latency slider's value and active state follow the switch.
                                host.rebuild();
                                host.changed();
                            }));
            var latencyRow = place(intSlider(draft.creativeLatencyFromModule ? moduleLatency(camera) : draft.creativeLatencyMs, 0, 500, 5,
                    ms -> Component.translatable("propwash.video.config.creative.latency",
                            Component.translatable("propwash.video.unit.ms", ms)), value -> draft.creativeLatencyMs = value));
            latencyRow.setTooltip(Tooltip.create(Component.translatable("propwash.video.config.creative.latency.tooltip")));
            // This is disabled for the same reason as the FOV slider: the shown value is the
            // module's, not creativeLatencyMs.
            latencyRow.active = !draft.creativeLatencyFromModule;
            // A range of 0 is shown as unlimited.
            place(intSlider(draft.creativeRangeBlocks, 0, 2000, 25,
                    blocks -> Component.translatable("propwash.video.config.creative.range",
                            blocks == 0 ? Component.translatable("propwash.video.config.creative.range.unlimited")
                                    : Component.translatable("propwash.video.unit.blocks", blocks)),
                    value -> draft.creativeRangeBlocks = value))
                    .setTooltip(Tooltip.create(Component.translatable("propwash.video.config.creative.range.tooltip")));
            place(intSlider(Math.round(draft.creativeNoise * 100), 0, 100, 5,
                    pct -> Component.translatable("propwash.video.config.creative.noise",
                            Component.translatable("propwash.video.unit.percent", pct)),
                    value -> draft.creativeNoise = value / 100.0f))
                    .setTooltip(Tooltip.create(Component.translatable("propwash.video.config.creative.noise.tooltip")));
            place(CycleButton.onOffBuilder(draft.creativeObstruction)
                    .withTooltip(on -> Tooltip.create(Component.translatable("propwash.video.config.creative.obstruction.tooltip")))
                    .create(0, 0, columnWidth, ROW_HEIGHT,
                            Component.translatable("propwash.video.config.creative.obstruction"),
                            (button, value) -> {
                                draft.creativeObstruction = value;
                                host.changed();
                            }));
        }

        // The spec lines under the rows; the format line is omitted when there's nothing to describe.
        int usedRows = (row + columns - 1) / columns;
        // Rows are counted up to whole lines across the columns. For example, 7 rows in 2 columns
        // fill 4 lines, so cameraY = y + 14 + 4 * 16 = y + 78.
        cameraY = y + ROW_HEIGHT + usedRows * ROW_STEP;
        int totalWidth = columns * columnWidth + (columns - 1) * COLUMN_GAP;
        formatY = cameraY + ThemeText.wrappedHeight(host.font(), cameraLine(), totalWidth) + 2;
        // The format line reflows as the lens slider moves: reserve the taller of the default-lens and flat wordings.
        Component format = formatLine(80);
        Component flat = formatLine(0);
        int formatHeight = format == null ? 0 : Math.max(
                ThemeText.wrappedHeight(host.font(), format, totalWidth),
                flat == null ? 0 : ThemeText.wrappedHeight(host.font(), flat, totalWidth)) + 2;
        // The 12 - 2 leaves a 10 pixel gap above the preview section. When there is no format
        // line, formatHeight is 0, because the + 2 belongs to the non-null branch only.
        statusY = formatY + formatHeight + 12 - 2;
    }

    /** The video system the tab describes: the camera's own in Creative. */
    private @Nullable VideoSystem tabSystem() {
        // Outside Creative, the worn goggles decide. In Creative, the camera's own system decides,
        // and without a camera there is none.
        if (profile != VideoSystem.CREATIVE) return profile;
        return camera == null ? null : camera.system;
    }

    /** The drafted format resolved against the tab's video system. */
    private ImageFormat shownFormat() {
        return draft.imageFormat.resolve(tabSystem());
    }

    /** The cycle button's text; AUTO also names the format it resolves to. */
    private Component formatName(ImageFormat format) {
        if (format == ImageFormat.AUTO) {
            return Component.translatable("propwash.video.format.auto_resolved",
                    Component.translatable(format.resolve(tabSystem()).translationKey()));
        }
        return Component.translatable(format.translationKey());
    }

    /** The lens slider's label; 80% is marked as the default. */
    static Component lensLabel(int pct) {
        // Any value at or below 0 reads as flat. Only exactly 80 carries the default mark.
        Component value = pct <= 0 ? Component.translatable("propwash.video.config.lens.flat")
                : pct == 80 ? Component.translatable("propwash.video.config.lens.default",
                        Component.translatable("propwash.video.unit.percent", pct))
                : Component.translatable("propwash.video.unit.percent", pct);
        return Component.translatable("propwash.video.config.lens", value);
    }

    /** The format spec line at the drafted lens strength. */
    private @Nullable Component formatLine() {
        return formatLine(draft.lensStrength);
    }

    /**
     * The format spec line at a given lens strength: horizontal and vertical field of view, plus diagonal with a lens. Null when there's
     * no camera to describe.
     */
    private @Nullable Component formatLine(int lens) {
        double h;
        // The module's FOV, unless Creative uses its own.
        if (profile != VideoSystem.CREATIVE || draft.creativeFovFromModule) {
            // Without a camera, there is no module FOV to describe, so the line is omitted.
            // Creative with its own FOV still gets a line.
            if (camera == null) return null;
            h = FovMath.cameraHorizontalDegrees(camera);
        } else {
            h = draft.fovCreative;
        }
        boolean boxed = shownFormat().boxed();
        // Boxed formats are treated as 4:3 and wide ones as 16:9.
        double aspect = boxed ? 4.0 / 3.0 : 16.0 / 9.0;
        if (lens > 0) {
            // With a lens, vertical and diagonal follow the fisheye mapping.
            double strength = lens / 100.0;
            return Component.translatable(boxed ? "propwash.video.config.format_line.fisheye.boxed"
                            : "propwash.video.config.format_line.fisheye.wide",
                    Math.round(h), Math.round(FisheyeLens.verticalDeg(h, aspect, strength)),
                    Math.round(FisheyeLens.diagonalDeg(h, aspect, strength)));
        }
        long v = Math.round(FovMath.verticalFromHorizontal(h, aspect));
        return Component.translatable(boxed ? "propwash.video.config.format_line.boxed" : "propwash.video.config.format_line.wide",
                Math.round(h), v);
    }

    /** The camera spec line: Creative's own FOV, no camera, or the camera's name with its horizontal FOV. */
    private Component cameraLine() {
        // This matches formatLine's source rule: in Creative, its own FOV is used unless it
        // follows the module.
        if (profile == VideoSystem.CREATIVE && !draft.creativeFovFromModule) {
            return Component.translatable("propwash.video.config.fov_line.own", draft.fovCreative);
        }
        if (camera == null) return Component.translatable("propwash.video.config.fov_line.none");
        Component name = Component.translatable(camera.translationKey());
        // A camera without a module FOV uses a fallback value, and the line says so.
        if (!FovMath.fromModule(camera)) {
            return Component.translatable("propwash.video.config.fov_line.fallback", name, moduleFov(camera));
        }
        return Component.translatable("propwash.video.config.fov_line.module", name, moduleFov(camera));
    }

    /** The live video's camera, else the held or worn build's video module; null if there is neither. */
    private static @Nullable VideoType contextCamera() {
        VideoType live = VideoState.INSTANCE.camera();
        if (live != null) return live;
        DroneContext context = DroneContext.resolve(Minecraft.getInstance());
        return context.hasDrone() ? context.build().video() : null;
    }

    /** The module's latency, or 0 when there's no camera. */
    private static int moduleLatency(@Nullable VideoType camera) {
        // Without a camera, a module-sourced latency shows as 0.
        return camera == null ? 0 : camera.latencyMs;
    }

    /** The camera's horizontal FOV in whole degrees. */
    private static int moduleFov(@Nullable VideoType camera) {
        return (int) Math.round(FovMath.cameraHorizontalDegrees(camera));
    }

    /** The row's value: the module's horizontal FOV, or a dash when there's no camera. */
    private static Component fovValue(@Nullable VideoType camera) {
        if (camera == null) return Component.literal("—");
        return Component.translatable("propwash.video.unit.degrees", moduleFov(camera));
    }

    @Override
    public void tick() {
        super.tick();
        // Rebuild when the shader failure state, the camera or the worn goggles change.
        if (host != null && (shaderFailed() != retryShown || contextCamera() != camera || wornGoggles() != profile)) {
            host.rebuild();
        }
    }

    @Override
    public void extract(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        Font font = host.font();
        int totalWidth = columns * columnWidth + (columns - 1) * COLUMN_GAP;
        // Without worn goggles, only the title and a notice are drawn. No layout positions are
        // used.
        if (profile == null) {
            ThemeDraw.sectionTitle(graphics, font, Component.translatable("propwash.video.config.section"), left, y, totalWidth);
            ThemeText.wrapped(graphics, font, Component.translatable("propwash.video.config.no_goggles"), left,
                    y + ROW_HEIGHT + 6, totalWidth, -5197648);
            return;
        }

        ThemeDraw.sectionTitle(graphics, font, Component.translatable("propwash.video.config.section.worn",
                systemName(profile)), left, y, totalWidth);
        ThemeText.wrapped(graphics, font, cameraLine(), left, cameraY + 6, totalWidth, -5197648);
        Component format = formatLine();
        if (format != null) {
            ThemeText.wrapped(graphics, font, format, left, formatY + 6, totalWidth, -5197648);
        }

        int cy = statusY;
        ThemeDraw.sectionTitle(graphics, font, Component.translatable("propwash.video.config.preview"), left, cy, totalWidth);
        cy += ROW_HEIGHT;
        // The preview returns the y just below itself, and the notes continue from there.
        cy = BreakupPreview.extract(graphics, font, profile, draft.effectStrength, shownFormat(), left, cy, totalWidth);
        cy += 6;

        Component warning = fallbackText();
        if (warning != null) {
            // wrapped returns the height it drew. The + 2 spaces the next note.
            cy += ThemeText.wrapped(graphics, font, warning, left, cy, totalWidth, -1007568) + 2;
        }
        Component headlight = headlightText();
        if (headlight != null) cy += ThemeText.wrapped(graphics, font, headlight, left, cy, totalWidth, -1007568) + 2;
        Component live = liveLine();
        if (live != null) cy += ThemeText.wrapped(graphics, font, live, left, cy, totalWidth, -5197648);
        // This reports where the drawn content ends, which varies with how many notes are shown.
        reportBottom(cy);
    }

    @Override
    public void resetDefaults() {
        // A tab with nothing to set has nothing to reset.
        if (!VideoTabRules.showsSettings(profile)) return;
        // The defaults are built from the current draft and profile, so what gets reset depends on
        // the worn system.
        VideoConfig defaults = VideoTabRules.defaults(draft, profile);
        draft = defaults;
        // The live video is moved to the default format at once, matching what the format cycle
        // button does on a change.
        FpvImage.draft(defaults.imageFormat);
        host.rebuild();
        host.changed();
    }

    @Override
    public void save() {
        // The draft, merged with the stored settings according to the worn profile.
        VideoSettings.CONFIG.set(VideoTabRules.saved(VideoSettings.get(), draft, profile));
        // The saved settings apply now; drop the image format draft.
        FpvImage.draft(null);
    }

    @Override
    public void discard() {
        // Drop the image format draft so the live video follows the saved settings again.
        FpvImage.draft(null);
    }

    private <T extends AbstractWidget> T place(T widget) {
        // Widgets fill row-major: with two columns, even rows go left and odd rows go right. Row 5
        // lands in column 1, line 2, at y + 14 + 32.
        int column = row % columns;
        int rowInColumn = row / columns;
        widget.setX(left + column * (columnWidth + COLUMN_GAP));
        // Rows start one ROW_HEIGHT below y, leaving room for the section title drawn at y.
        widget.setY(y + ROW_HEIGHT + rowInColumn * ROW_STEP);
        widget.setWidth(columnWidth);
        row++;
        // The widget that host.addWidget returns is handed back, so callers can still set its
        // tooltip or active state.
        return host.addWidget(widget);
    }

    private static Component systemName(VideoSystem system) {
        return Component.translatable("propwash.video.system." + system.name().toLowerCase(Locale.ROOT));
    }

    /** The worn goggles' video system, or null when none are worn. */
    private static @Nullable VideoSystem wornGoggles() {
        return VideoState.INSTANCE.goggles(Minecraft.getInstance().player);
    }

    /** The video pass's failure or current overlay reason as a note, or null when there is none. */
    private static @Nullable Component fallbackText() {
        VideoPass pass = VideoPass.INSTANCE;
        VideoPass.Failure failure = pass.failure();
        // A shader failure takes precedence. Only without one is the overlay reason for the
        // current time shown.
        if (failure == null) failure = pass.overlayReason(Util.getNanos());
        if (failure == null) return null;
        return Component.translatable("propwash.video.status.fallback", Component.translatable(failure.translationKey()));
    }

    /** Whether the video, lens or headlight shader failed, so a retry is worth offering. */
    private static boolean shaderFailed() {
        // The result decides whether the retry button is placed. tick rebuilds when it changes.
        return VideoPass.INSTANCE.failure() != null
                || VideoPass.INSTANCE.lensFailure() != null
                || HeadlightPass.INSTANCE.failure() != null;
    }

    /** The headlight shader's failure note, or null when it works. */
    private static @Nullable Component headlightText() {
        VideoPass.Failure failure = HeadlightPass.INSTANCE.failure();
        if (failure == null) return null;
        return Component.translatable("propwash.video.status.headlight_fallback", Component.translatable(failure.translationKey()));
    }

    /** What the link is actually delivering right now, or null when no flight is in progress to describe. */
    private static @Nullable Component liveLine() {
        VideoState state = VideoState.INSTANCE;
        if (!state.active()) return null;
        // Signal quality is shown as a whole percent, so 0.734 gives 73. Latency is rounded from
        // nanoseconds, so 45,600,000 ns gives 46 ms.
        int quality = Math.round(state.signalQuality() * 100);
        long latencyMs = Math.round(state.latencyNanos() / 1_000_000.0);
        long range = Math.round(state.distanceBlocks());
        return Component.translatable("propwash.video.status.live", quality, latencyMs, range);
    }

    /** An integer slider that writes through the setter and marks the tab changed. */
    private StepSlider intSlider(int initial, int min, int max, int stepSize,
            IntFunction<Component> prefix, IntConsumer setter) {
        // The step is clamped to at least 1. The slider value is rounded to an int before both the
        // label and the setter see it.
        return new StepSlider(0, 0, columnWidth, ROW_HEIGHT,
                min, max, Math.max(1, stepSize), initial,
                value -> prefix.apply((int) Math.round(value)),
                value -> {
                    setter.accept((int) Math.round(value));
                    host.changed();
                });
    }
}
