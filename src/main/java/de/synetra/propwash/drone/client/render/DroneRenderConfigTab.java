/*
 * Settings tab that edits working copies of three configs: render, dust and trails. Each widget
 * callback writes into one of these drafts and calls host.changed(), and save() hands copies of
 * all three to their stores. build() lays out the controls from top to bottom. It advances cy row
 * by row and records the Y of each section title and the preview rectangle for extract() to draw
 * later. tick() and resetDefaults() re-enter build() through host.rebuild(), so widget state is
 * always created fresh from the drafts.
 */
package de.synetra.propwash.drone.client.render;

import de.synetra.propwash.build.DroneBuild;
import de.synetra.propwash.client.render.DronePreview;
import de.synetra.propwash.content.Numbers;
import de.synetra.propwash.core.CoreComponents;
import de.synetra.propwash.drone.QuadcopterEntity;
import de.synetra.propwash.drone.client.PilotSession;
import de.synetra.propwash.drone.client.dust.DustConfig;
import de.synetra.propwash.drone.client.trail.TrailClient;
import de.synetra.propwash.drone.client.trail.TrailConfig;
import de.synetra.propwash.ui.client.config.ConfigTab;
import de.synetra.propwash.ui.client.config.StepSlider;
import de.synetra.propwash.ui.client.theme.ThemeDraw;
import de.synetra.propwash.ui.client.theme.ThemeText;

import java.util.function.DoubleConsumer;
import java.util.function.DoubleFunction;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.CycleButton;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Util;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

/**
 * Config tab for drone rendering, dust and trails, with a rotating preview of
 * the current build when there is room for it.
 */
public final class DroneRenderConfigTab extends ConfigTab {

    /**
     * Vertical step between controls; each control is 14 px tall, which leaves a 2 px gap.
     */
    private static final int ROW = 16;

    /** Width reserved for the preview column. */
    private static final int PREVIEW_MIN_WIDTH = 90;
    /**
     * Drafts are copies, so edits do not reach the live configs until save(); resetDefaults()
     * replaces them with fresh defaults.
     */
    private DroneRenderConfig draft = DroneRenderConfig.get().copy();
    private DustConfig dustDraft = DustConfig.get().copy();
    private TrailConfig trailDraft = TrailConfig.get().copy();

    /**
     * Trail rule state as seen at the last build; tick() compares it with the live rule to decide
     * on a rebuild.
     */
    private boolean trailRule;
    private int trailSectionY;
    /** Y of the rule-off hint; {@code -1} when it is not shown. */
    private int trailHintY = -1;
    private @Nullable CycleButton<Boolean> trailToggle;

    /**
     * Kept as a field so the dust toggle's callback can grey the intensity slider in or out.
     */
    private StepSlider dustIntensity;

    /**
     * Title positions recorded by build() and read by extract(); they must come from the same
     * layout pass.
     */
    private int dustSectionY;
    private int fpvSectionY;
    private int sectionWidth;
    private int previewX0, previewY0, previewX1, previewY1;

    @Override
    public String id() {
        return "drone_render";
    }

    @Override
    public Component title() {
        return Component.translatable("propwash.drone_render.tab");
    }

    @Override
    public int order() {
        return 810;
    }

    @Override
    protected void build() {
        DroneRenderConfig d = draft;
        // Example: width 300 gives a preview, and rightWidth = min(250, 300 - 90 - 12) = 198;
        // width 200 gives no preview and controls 200 wide.
        boolean preview = width >= 260;
        // Wide panels get a preview column on the right of the controls.
        int rightWidth = preview ? Math.min(250, width - PREVIEW_MIN_WIDTH - 12) : Math.min(280, width);
        int cx = x;
        int cy = y + 14;
        sectionWidth = rightWidth;

        // Steps of 0.05 between the config's min and max; the label shows two decimals and a
        // multiplication sign, so 1.75 reads "1.75×".
        host.addWidget(slider(cx, cy, rightWidth, "propwash.drone_render.visual_scale",
                DroneRenderConfig.MIN_VISUAL_SCALE, DroneRenderConfig.MAX_VISUAL_SCALE, 0.05,
                d.visualScale, v -> Numbers.fixed(v, 2).getString() + "×", v -> {
            d.visualScale = (float) v;
            host.changed();
        }));
        cy += ROW;
        // Stored as a fraction from 0 to 1 and labelled as a rounded percent, so 0.12 shows as 12.
        host.addWidget(slider(cx, cy, rightWidth, "propwash.drone_render.prop_blur", 0.0, 1.0, 0.01,
                d.propBlurThreshold,
                v -> Component.translatable("propwash.drone_render.percent", Math.round(v * 100)).getString(),
                v -> {
                    d.propBlurThreshold = (float) v;
                    host.changed();
                }).percent());
        cy += ROW;
        // Range 16 to 512 in steps of 16 matches the clamp in DroneRenderConfig.validate; the
        // slider's double is rounded to the stored int.
        host.addWidget(slider(cx, cy, rightWidth, "propwash.drone_render.render_distance",
                16, 512, 16, d.renderDistance, v -> (int) Math.round(v) + " m", v -> {
                    d.renderDistance = (int) Math.round(v);
                    host.changed();
                }));
        cy += ROW;
        host.addWidget(CycleButton.onOffBuilder(d.armLeds).create(cx, cy, rightWidth, 14,
                Component.translatable("propwash.drone_render.arm_leds"), (b, on) -> {
                    d.armLeds = on;
                    host.changed();
                }));
        cy += ROW;
        CycleButton<Boolean> shadowToggle = CycleButton
                .onOffBuilder(d.shadow).create(cx, cy, rightWidth, 14,
                        Component.translatable("propwash.drone_render.shadow"), (b, on) -> {
                            d.shadow = on;
                            host.changed();
                        });
        shadowToggle.setTooltip(Tooltip.create(Component.translatable("propwash.drone_render.shadow.tip")));
        host.addWidget(shadowToggle);

        // Each new section gets 8 px of extra space, then 14 px are reserved for its title, which
        // extract() draws at dustSectionY.
        cy += ROW + 8;
        dustSectionY = cy;
        cy += 14;
        DustConfig dust = dustDraft;
        CycleButton<Boolean> dustToggle = CycleButton.onOffBuilder(dust.enabled).create(cx, cy, rightWidth, 14,
                Component.translatable("propwash.dust.enabled"), (b, on) -> {
                    dust.enabled = on;
                    // The null check covers the field before its first assignment; otherwise the
                    // toggle greys the slider out in step with the setting.
                    if (dustIntensity != null) dustIntensity.active = on;
                    host.changed();
                });
        dustToggle.setTooltip(Tooltip.create(Component.translatable("propwash.dust.enabled.tip")));
        host.addWidget(dustToggle);
        cy += ROW;
        // The lower bound of 0.10 keeps intensity above zero; turning dust off is left to the
        // toggle.
        dustIntensity = host.addWidget(slider(cx, cy, rightWidth, "propwash.dust.intensity",
                0.10f, 1.0, 0.05, dust.intensity,
                v -> Component.translatable("propwash.dust.percent", Math.round(v * 100)).getString(),
                v -> {
                    dust.intensity = (float) v;
                    host.changed();
                }).percent());
        dustIntensity.setTooltip(Tooltip.create(Component.translatable("propwash.dust.intensity.tip")));
        // Initial grey-out mirrors the draft, since the toggle callback only fires on later
        // clicks.
        dustIntensity.active = dust.enabled;

        cy += ROW + 8;
        fpvSectionY = cy;
        cy += 14;
        CycleButton<Boolean> fpvProps = CycleButton.onOffBuilder(d.fpvProps)
                .create(cx, cy, rightWidth, 14, Component.translatable("propwash.drone_render.fpv_props"),
                        (b, on) -> {
                            d.fpvProps = on;
                            host.changed();
                        });
        fpvProps.setTooltip(Tooltip.create(Component.translatable("propwash.drone_render.fpv_props.tip")));
        host.addWidget(fpvProps);
        cy += ROW;
        CycleButton<Boolean> fpvDucts = CycleButton.onOffBuilder(d.fpvDucts)
                .create(cx, cy, rightWidth, 14, Component.translatable("propwash.drone_render.fpv_ducts"),
                        (b, on) -> {
                            d.fpvDucts = on;
                            host.changed();
                        });
        fpvDucts.setTooltip(Tooltip.create(Component.translatable("propwash.drone_render.fpv_ducts.tip")));
        host.addWidget(fpvDucts);

        cy += ROW + 8;
        trailSectionY = cy;
        cy += 14;
        TrailConfig trails = trailDraft;
        // Read once per build; tooltip, active state and hint below all use this snapshot.
        trailRule = TrailClient.ruleOn();
        CycleButton<Boolean> trailToggle = CycleButton.onOffBuilder(trails.enabled).create(cx, cy, rightWidth, 14,
                Component.translatable("propwash.trails.enabled"), (b, on) -> {
                    trails.enabled = on;
                    host.changed();
                });
        // The tab is rebuilt as soon as the rule flips, so tooltip, grey-out and
        // hint always match the current rule.
        trailToggle.setTooltip(Tooltip.create(Component
                .translatable(trailRule ? "propwash.trails.enabled.tip" : "propwash.trails.rule_off.tip")));
        // With the rule off the toggle cannot be clicked, but the draft's enabled value is kept
        // and still saved.
        trailToggle.active = trailRule;
        this.trailToggle = host.addWidget(trailToggle);

        // The hint is only shown while the rule greys the toggle out.
        trailHintY = trailRule ? -1 : cy + ROW;

        // Preview model for the remainder to the right of the controls.
        if (preview) {
            previewX0 = x + rightWidth + 12;
            previewX1 = x + width;
            previewY0 = y + 14;
            // Height is three quarters of the preview width but at least 80, capped at height -
            // 14; a 90 px wide column gives 67, raised to 80.
            previewY1 = previewY0 + Math.min(height - 14, Math.max(80, (previewX1 - previewX0) * 3 / 4));
        } else {
            // A zero width makes extract() skip the preview, because 0 is below the 16 px minimum.
            previewX0 = previewX1 = 0;
        }
    }

    @Override
    public void extract(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        ThemeDraw.sectionTitle(graphics, host.font(),
                Component.translatable("propwash.drone_render.section"), x, y, sectionWidth);
        ThemeDraw.sectionTitle(graphics, host.font(),
                Component.translatable("propwash.dust.section"), x, dustSectionY, sectionWidth);
        ThemeDraw.sectionTitle(graphics, host.font(),
                Component.translatable("propwash.drone_render.section.fpv"), x, fpvSectionY, sectionWidth);
        ThemeDraw.sectionTitle(graphics, host.font(),
                Component.translatable("propwash.trails.section"), x, trailSectionY, sectionWidth);
        if (trailHintY >= 0) {
            // Wraps the hint to the section width and returns the height it used.
            int used = ThemeText.wrapped(graphics, host.font(),
                    Component.translatable("propwash.trails.rule_off"),
                    x, trailHintY + 3, sectionWidth, -5197648);
            // Reports the hint's bottom edge so the host counts the wrapped text as part of the
            // content.
            reportBottom(trailHintY + 3 + used);
        }

        // Only drawn when there is room for the preview.
        if (previewX1 - previewX0 < 16 || previewY1 - previewY0 < 16) return;
        // Push and pop keep the content-shift translation local to the preview drawing.
        graphics.pose().pushMatrix();
        graphics.pose().translate(0, host.contentShift());
        ThemeDraw.sectionTitle(graphics, host.font(),
                Component.translatable("propwash.drone_render.section.preview"),
                previewX0, y, previewX1 - previewX0);
        ThemeDraw.previewStage(graphics, previewX0, previewY0, previewX1, previewY1);
        // One full turn every 12 seconds: 3,000 ms into the cycle gives 3000 / 12000 × 360 = 90
        // degrees.
        float yaw = ((Util.getMillis() % 12_000L) / 12_000f) * 360f;
        // The build is looked up every frame, so the preview follows a drone that starts flying or
        // is picked up while the tab is open.
        DronePreview.render(graphics, currentBuild(), previewX0, previewY0, previewX1, previewY1, yaw);
        graphics.pose().popMatrix();
    }

    @Override
    public void tick() {
        // Rebuild when the trail rule changes while the tab is open.
        if (TrailClient.ruleOn() != trailRule) host.rebuild();
    }

    @Override
    public void resetDefaults() {
        // Defaults to draft — and rebuild so the widgets jump along.
        draft = DroneRenderConfig.defaults();
        // The dust and trail drafts come from their no-argument constructors rather than a
        // defaults() factory.
        dustDraft = new DustConfig();
        trailDraft = new TrailConfig();
        // Flags unsaved changes before the rebuild, so the new widgets reflect the defaults and
        // can be saved.
        host.changed();
        host.rebuild();
    }

    @Override
    public void save() {
        // Copies are stored, so edits made to the drafts after saving do not change the stored
        // configs.
        DroneRenderConfig.CONFIG.set(draft.copy());
        DustConfig.CONFIG.set(dustDraft.copy());
        TrailConfig.CONFIG.set(trailDraft.copy());
    }

    DroneRenderConfig draft() {
        return draft;
    }

    public DustConfig dustDraft() {
        return dustDraft;
    }

    public TrailConfig trailDraft() {
        return trailDraft;
    }

    public @Nullable CycleButton<Boolean> trailToggle() {
        return trailToggle;
    }

    /**
     * True only while the rule-off hint is laid out, because build() sets trailHintY to -1
     * otherwise.
     */
    public boolean trailRuleHintShown() {
        return trailHintY >= 0;
    }

    /**
     * The build shown in the preview: the flown drone, else a held drone item,
     * else the freestyle default.
     */
    static DroneBuild currentBuild() {
        // A piloted drone takes priority over anything held in the hands.
        QuadcopterEntity flown = PilotSession.INSTANCE.drone();
        if (flown != null) return flown.build();
        var minecraft = Minecraft.getInstance();
        if (minecraft.player != null) {
            // The main hand is checked before the off hand, so it wins when both hold a drone
            // build.
            for (ItemStack held : new ItemStack[]{minecraft.player.getMainHandItem(), minecraft.player.getOffhandItem()}) {
                DroneBuild build = held.get(CoreComponents.DRONE_BUILD.get());
                if (build != null) return build;
            }
        }
        // Used when there is no drone being flown, no player, or no build component in either
        // hand.
        return DroneBuild.FREESTYLE;
    }

    private static StepSlider slider(int x, int y, int w, String key, double min, double max,
                                     double step, double value,
                                     DoubleFunction<String> format,
                                     DoubleConsumer onChange) {
        // Every slider is 14 px tall; its label is the translation key with the formatted value
        // passed as its argument.
        return new StepSlider(x, y, w, 14, min, max, step, value,
                v -> Component.translatable(key, format.apply(v)), onChange);
    }
}
