/*
 * Draws a drone's service panel on top of a container menu: four prop slots with condition bars
 * and percentages, a battery card, a turning preview, a camera uptilt row with a dial and a
 * props-in-view readout, and a receiver chip with a two-click bind reset. Every uptilt edit goes
 * through changeUptilt into pendingUptilt. containerTick sends it to the server once as a menu
 * button click, then drops it when the synced tune matches or after a timeout. extractBackground
 * draws in screen coordinates and adds leftPos/topPos itself. extractLabels draws in panel
 * coordinates. extractRenderState then adds hover tooltips for fixed panel regions.
 */
package de.synetra.propwash.drone.client;

import de.synetra.propwash.Constants;
import de.synetra.propwash.accessory.AccessoryBehaviors;
import de.synetra.propwash.build.BatteryFit;
import de.synetra.propwash.build.DroneBuild;
import de.synetra.propwash.build.PartWear;
import de.synetra.propwash.build.PropType;
import de.synetra.propwash.client.render.DronePreview;
import de.synetra.propwash.content.Batteries;
import de.synetra.propwash.content.ContentItems;
import de.synetra.propwash.content.Numbers;
import de.synetra.propwash.content.PartCondition;
import de.synetra.propwash.content.PartTooltips;
import de.synetra.propwash.content.client.ThemedPanel;
import de.synetra.propwash.drone.CameraMount;
import de.synetra.propwash.drone.DroneInteractions;
import de.synetra.propwash.drone.DroneServiceMenu;
import de.synetra.propwash.drone.PropService;
import de.synetra.propwash.drone.QuadcopterEntity;
import de.synetra.propwash.drone.bind.BindAccess;
import de.synetra.propwash.server.client.ClientWorldRules;
import de.synetra.propwash.sim.CameraOcclusion;
import de.synetra.propwash.sim.FpvRig;
import de.synetra.propwash.ui.client.config.StepSlider;
import de.synetra.propwash.ui.client.theme.LabeledValue;
import de.synetra.propwash.ui.client.theme.ThemeDraw;
import de.synetra.propwash.ui.client.theme.ThemeStats;
import de.synetra.propwash.ui.client.theme.ThemeText;
import de.synetra.propwash.ui.client.theme.ThemedScreen;
import de.synetra.propwash.ui.client.widget.FlatButton;
import de.synetra.propwash.ui.client.widget.NumberInput;
import de.synetra.propwash.video.FovMath;
import de.synetra.propwash.video.client.FpvImage;
import de.synetra.propwash.video.client.FpvLens;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.DoubleConsumer;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Util;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

/** The drone service panel: four prop slots, a battery slot, the camera uptilt row and the receiver chip. */
public class DroneServiceScreen extends AbstractContainerScreen<DroneServiceMenu> implements ThemedScreen {
    public static final Identifier TEXTURE = Constants.id("textures/gui/drone_service.png");
    /**
     * Panel size handed to the container screen; every other X/Y constant here is an offset from
     * leftPos/topPos.
     */
    public static final int WIDTH = 236;
    public static final int HEIGHT = 244;
    // Top half: the prop area on the left, the preview and the battery card on the right.
    public static final int PROPS_X0 = 7;
    public static final int PROPS_Y0 = 18;
    public static final int PROPS_X1 = 121;
    public static final int PROPS_Y1 = 110;
    public static final int PREVIEW_X0 = 125;
    public static final int PREVIEW_Y0 = 18;
    public static final int PREVIEW_X1 = 229;
    public static final int PREVIEW_Y1 = 64;
    /**
     * Also the hover region for the battery tooltip; extractBackground draws the charge bar 22
     * pixels below the card's padded top, under the two text lines from batteryInfo.
     */
    public static final int INFO_X0 = 154;
    public static final int INFO_Y0 = 68;
    public static final int INFO_X1 = 229;
    public static final int INFO_Y1 = 110;
    // Below both: one shared hint line.
    public static final int HINT_Y = 112;
    /** The drone body drawn between the prop slots. */
    public static final int BODY_X0 = 52;
    public static final int BODY_Y0 = 44;
    public static final int BODY_X1 = 76;
    public static final int BODY_Y1 = 88;
    /** The y of the "front" label above the prop slots. */
    public static final int FRONT_Y = 21;
    /**
     * The part of this stripe above CAMERA_ROW_Y - 1, plus the gauge, shows the camera tooltip on
     * hover, which leaves the slider row to its own widget tooltips.
     */
    public static final int CAMERA_X0 = 7;
    public static final int CAMERA_Y0 = 124;
    public static final int CAMERA_X1 = 229;
    public static final int CAMERA_Y1 = 150;
    /** The uptilt dial in the camera stripe's left corner. */
    public static final int GAUGE_X0 = 10;
    public static final int GAUGE_Y0 = 126;
    public static final int GAUGE_X1 = 34;
    public static final int GAUGE_Y1 = 148;
    /** The camera stripe's text column and its row of uptilt slider and buttons. */
    public static final int CAMERA_TEXT_X = 38;
    public static final int CAMERA_LABEL_Y = 128;
    public static final int CAMERA_ROW_Y = 137;
    /**
     * Width of the -/+ buttons; the reset button is at least CAMERA_RESET_WIDTH wide, or its label
     * width plus 10 if that is larger.
     */
    public static final int CAMERA_BUTTON = 12;
    public static final int CAMERA_RESET_WIDTH = 44;
    /** How long a local change holds off the readback from the drone. */
    private static final long LOCAL_HOLD_MILLIS = 700L;
    /** After this long without confirmation, a pending change is dropped. */
    private static final long REJECTED_MILLIS = 2500L;
    /** Sample rows for the rectilinear occlusion estimate. */
    private static final int OCCLUSION_ROWS = 270;
    /**
     * Prefix of nearly every translation key on this panel; the accessory, help-status and
     * battery/prop item keys are the exceptions.
     */
    private static final String KEY = "propwash.drone.service.";
    /** Slot N sits at {@link DroneServiceMenu#PROP_X}[N]; the index doubles as the position. */
    private static final String[] POSITIONS = {"front_left", "front_right", "rear_left", "rear_right"};
    /** The info card's inset. */
    private static final int INFO_PAD = 5;
    /** The text width inside the info card. */
    private static final int INFO_TEXT_WIDTH = INFO_X1 - INFO_X0 - 2 * INFO_PAD;
    /** The hotbar row's y. */
    private static final int HOTBAR_Y = 84 + 138;
    /** Condition bar offset below each slot. */
    private static final int BAR_OFFSET = 18 + 1;
    /** Condition text offset below each slot. */
    private static final int PERCENT_OFFSET = 22 + 1;
    /** Height of the branded header. */
    private static final int HEADER_HEIGHT = 14;

    /** The receiver chip and its bind reset buttons, in panel coordinates. */
    public static final int RX_X0 = 8;
    public static final int RX_Y0 = 167;
    /**
     * The chip is square; its center, 8 + 13 = 21 across, is also where the chip label and state
     * text are centered.
     */
    public static final int RX_SIZE = 26;
    /** A bind reset needs its confirming click within this long. */
    private static final long RX_ARM_MILLIS = 3000L;

    /**
     * Preview rotation in degrees, kept in [0, 360) by advanceYaw.
     */
    private float yaw = 210.0F;
    /**
     * Reset in init so the first frame after opening measures from the moment the screen was
     * built.
     */
    private long lastFrameMillis;
    /** The uptilt slider, once built. */
    private @Nullable StepSlider uptiltSlider;
    /** The angle the player last asked for, until the drone confirms it or it times out. */
    private float pendingUptilt = Float.NaN;
    /** The angle last sent from here. */
    private float sentUptilt = Float.NaN;
    /** When {@link #pendingUptilt} was last chosen at this end. */
    private long localChangeMillis;
    /** The occlusion cache's key fields. */
    private @Nullable DroneBuild occlusionBuild;
    /**
     * NaN never equals a tilt, so the first propsInView call always computes.
     */
    private float occlusionTilt = Float.NaN;
    private double occlusionPercent;
    /** The viewport aspect the cache was computed for. */
    private double occlusionAspect = 16.0 / 9.0;
    /** The lens strength it was computed for: 0 = the plain rectilinear estimate. */
    private int occlusionLens = -1;
    /** The reset button and its armed twin, on the same spot; only one ever shows. */
    private @Nullable FlatButton bindButton;
    private @Nullable FlatButton bindConfirm;
    /** The arming deadline; zero is disarmed. */
    private long bindArmedUntil;
    /** The state the button tooltips were last built for. */
    private @Nullable BindAccess shownAccess;
    private boolean shownArmed;

    /**
     * The inventory label position in panel coordinates; its x also sets the left edge of the
     * shared hint line.
     */
    public DroneServiceScreen(DroneServiceMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title, WIDTH, HEIGHT);
        this.inventoryLabelX = 38;
        this.inventoryLabelY = 154;
    }

    @Override
    protected void init() {
        super.init();
        ThemedPanel.forget();
        lastFrameMillis = Util.getMillis();
        uptiltSlider = null;
        var drone = menu.drone();
        // Without a drone, no camera, bind or accessory widgets are added; the tick and draw paths
        // check the drone on their own.
        if (drone == null) return;
        var range = CameraMount.range(drone.build());
        // Row layout, right to left: reset button, 3-pixel gap, plus button, 2-pixel gap, slider,
        // 2-pixel gap, minus button. With a 44-wide reset: right = 226, plusX = 226 - 44 - 3 - 12
        // = 167, sliderX = 38 + 14 = 52, sliderWidth = 167 - 2 - 52 = 113 (panel x).
        int right = this.leftPos + CAMERA_X1 - 3;
        var resetLabel = Component.translatable(KEY + "camera.default");
        int resetWidth = Math.max(CAMERA_RESET_WIDTH, this.font.width(resetLabel) + 10);
        int plusX = right - resetWidth - 3 - CAMERA_BUTTON;
        int left = this.leftPos + CAMERA_TEXT_X;
        int sliderX = left + CAMERA_BUTTON + 2;
        int sliderWidth = plusX - 2 - sliderX;
        // Starting from shownUptilt rather than the synced value keeps a still-unconfirmed demand
        // on the slider after a resize.
        float shown = shownUptilt(drone);
        var slider = new UptiltSlider(sliderX, this.topPos + CAMERA_ROW_Y, sliderWidth,
                11, range, shown, this::changeUptilt);
        slider.setTooltip(ThemeText.tip(cameraTooltip(range)));
        this.uptiltSlider = addRenderableWidget(slider);
        var minus = new FlatButton(left, this.topPos + CAMERA_ROW_Y,
                CAMERA_BUTTON, 11, Component.literal("\u2212"),
                FlatButton.Style.NORMAL, () -> stepUptilt(-1));
        minus.setTooltip(Tooltip.create(Component.translatable(KEY + "camera.minus")));
        addRenderableWidget(minus);
        var plus = new FlatButton(plusX, this.topPos + CAMERA_ROW_Y,
                CAMERA_BUTTON, 11, Component.literal("+"),
                FlatButton.Style.NORMAL, () -> stepUptilt(1));
        plus.setTooltip(Tooltip.create(Component.translatable(KEY + "camera.plus")));
        addRenderableWidget(plus);
        var reset = new FlatButton(right - resetWidth, this.topPos + CAMERA_ROW_Y,
                resetWidth, 11, resetLabel, FlatButton.Style.NORMAL,
                () -> changeUptilt(range.defaultDeg()));
        reset.setTooltip(Tooltip.create(Component.translatable(
                KEY + "camera.reset", Numbers.of(range.defaultDeg(), 0))));
        addRenderableWidget(reset);
        // The reset button sits on the receiver chip itself.
        this.bindArmedUntil = 0;
        this.shownAccess = null;
        // Both buttons cover the chip's exact square; updateBindButtons makes only one of them
        // visible at a time, so a click reaches either the arm step or the confirm step.
        this.bindButton = addRenderableWidget(new FlatButton(this.leftPos + RX_X0, this.topPos + RX_Y0,
                RX_SIZE, RX_SIZE, Component.empty(), FlatButton.Style.NORMAL, this::armBindReset));
        this.bindConfirm = addRenderableWidget(new FlatButton(this.leftPos + RX_X0, this.topPos + RX_Y0,
                RX_SIZE, RX_SIZE, Component.empty(), FlatButton.Style.DANGER, this::confirmBindReset));
        updateBindButtons();
        // Builds with accessory storage get a button to open it.
        if (AccessoryBehaviors.INSTANCE.hasInventory(drone.build())) {
            Component label = Component.translatable("propwash.accessory.service.button");
            int width = this.font.width(label) + 12;
            var accessories = new FlatButton(this.leftPos + WIDTH - 3 - width,
                    this.topPos + 3, width, 12, label, FlatButton.Style.NORMAL,
                    this::openAccessories);
            accessories.setTooltip(Tooltip.create(Component.translatable("propwash.accessory.service.tooltip")));
            addRenderableWidget(accessories);
        }
    }

    private void openAccessories() {
        if (this.minecraft != null && this.minecraft.gameMode != null) {
            // Button id 3000 goes to the menu through the game mode's menu-button click; that is
            // how this screen asks the server to open accessory storage.
            this.minecraft.gameMode.handleInventoryButtonClick(this.menu.containerId, 3000);
        }
    }

    /**
     * Rebuilt on each hover frame; the field of view comes from the build's video setup, with null
     * passed when there is no drone.
     */
    private Component cameraTooltip(CameraMount.Range range) {
        var drone = this.menu.drone();
        double fov = FovMath.cameraHorizontalDegrees(drone == null ? null : drone.build().video());
        return Component.translatable(KEY + "camera.tooltip",
                Numbers.of(range.minDeg(), 0), Numbers.of(range.maxDeg(), 0),
                Numbers.of(range.defaultDeg(), 0), Numbers.of(fov, 0));
    }

    /** The player's pending demand while there is one, otherwise the drone's synced uptilt. */
    public float shownUptilt(QuadcopterEntity drone) {
        // This is why the slider, dial, preview and occlusion readout all show a demand right
        // away, before the server echoes it back.
        return Float.isFinite(this.pendingUptilt) ? this.pendingUptilt
                : CameraMount.uptilt(drone.build(), drone.tune().values());
    }

    @Nullable
    public StepSlider uptiltSlider() {
        return this.uptiltSlider;
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // Escape first cancels an active number edit; only when NumberInput reports nothing to
        // cancel does it reach the default handling, which closes the screen.
        if (event.isEscape() && NumberInput.cancelEditing(getFocused())) return true;
        return super.keyPressed(event);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // Runs before the widgets see the click, so clicking elsewhere ends a number edit before
        // the clicked widget reacts.
        NumberInput.releaseOnClickAway(this, event.x(), event.y());
        return super.mouseClicked(event, doubleClick);
    }

    private void stepUptilt(float delta) {
        var drone = this.menu.drone();
        if (drone == null) return;
        // Shift makes the buttons step five degrees.
        float step = this.minecraft != null && this.minecraft.hasShiftDown() ? delta * 5f : delta;
        changeUptilt(shownUptilt(drone) + step);
    }

    /**
     * The single way the uptilt slider, the -/+ buttons and the reset button all speak: only this
     * records the demand, and only the tick afterwards sends it.
     */
    public void changeUptilt(double degrees) {
        var drone = this.menu.drone();
        if (drone == null) return;
        // Rounds to a whole degree before the range's clamp: 12.6 becomes 13, and 12.4 becomes 12.
        float value = CameraMount.range(drone.build()).clamp(Math.round((float) degrees));
        this.pendingUptilt = value;
        this.localChangeMillis = Util.getMillis();
        // Keep the slider in step with the clamped value.
        var slider = this.uptiltSlider;
        // Writes the value back only when it differs, for example a slider dragged to 12.6
        // snapping to 13.
        if (slider != null && slider.current() != value) slider.setCurrent(value);
    }

    @Override
    protected void containerTick() {
        super.containerTick();
        // Bind buttons are updated before the drone check, so an armed reset expires on screen
        // even without a drone.
        updateBindButtons();
        var drone = this.menu.drone();
        if (drone == null || this.minecraft == null || this.minecraft.gameMode == null) return;
        // Each new demand goes to the server once.
        float synced = CameraMount.uptilt(drone.build(), drone.tune().values());
        if (Float.isFinite(this.pendingUptilt) && this.pendingUptilt != this.sentUptilt) {
            this.minecraft.gameMode.handleInventoryButtonClick(this.menu.containerId,
                    DroneServiceMenu.uptiltButton(this.pendingUptilt));
            // Recording the sent value stops the same demand from going out every tick; a
            // different new demand is unequal and goes out on the next tick.
            this.sentUptilt = this.pendingUptilt;
        }
        long sinceChange = Util.getMillis() - this.localChangeMillis;
        // Right after a local change the readback is still old news.
        boolean holding = sinceChange < LOCAL_HOLD_MILLIS;
        // The pending value goes once the drone confirms it, or once it has gone unconfirmed too long.
        if (Float.isFinite(this.pendingUptilt) && !holding
                && (synced == this.pendingUptilt || sinceChange > REJECTED_MILLIS)) {
            // Clearing sentUptilt as well lets a later demand for the same angle be sent again.
            this.pendingUptilt = Float.NaN;
            this.sentUptilt = Float.NaN;
        }
        // With nothing pending, the slider follows the synced value.
        var slider = this.uptiltSlider;
        // Held off while a demand is pending or inside the hold window, so a stale readback cannot
        // yank the slider away during a drag.
        if (!Float.isFinite(this.pendingUptilt) && !holding && slider != null
                && slider.current() != synced) {
            slider.setCurrent(synced);
        }
    }

    /** The share of the camera view covered by props, cached until build, tilt, aspect or lens change. */
    private double propsInView(DroneBuild build, float tilt) {
        // Boxed video formats are estimated at 4:3 and all others at 16:9.
        double aspect = FpvImage.formatFor(build.video().system).boxed() ? 4.0 / 3.0 : 16.0 / 9.0;
        int lens = FpvLens.INSTANCE.strengthPercent();
        // Recomputes when any of the four keys changes. The lens strength is read live from
        // FpvLens, so changing it elsewhere also invalidates the cache.
        if (build != this.occlusionBuild || tilt != this.occlusionTilt
                || aspect != this.occlusionAspect || lens != this.occlusionLens) {
            this.occlusionBuild = build;
            this.occlusionTilt = tilt;
            this.occlusionAspect = aspect;
            this.occlusionLens = lens;
            FpvRig rig = FpvRig.of(build);
            // A positive lens strength in percent selects the fisheye estimate at strength / 100;
            // for example, 50 becomes 0.5.
            this.occlusionPercent = lens > 0
                    ? CameraOcclusion.fisheyePercent(rig, tilt, rig.horizontalFovDeg(), aspect, 180, lens / 100.0)
                    : CameraOcclusion.percent(rig, tilt, rig.horizontalFovDeg(), aspect, OCCLUSION_ROWS);
        }
        return this.occlusionPercent;
    }

    /** A prop slot's position name ("front left" ...). */
    public static Component positionName(int position) {
        return Component.translatable(KEY + "position." + POSITIONS[position]);
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractBackground(graphics, mouseX, mouseY, partialTick);
        int x = this.leftPos, y = this.topPos;
        if (!ThemedPanel.blit(graphics, TEXTURE, x, y, WIDTH, HEIGHT)) {
            fallbackBackground(graphics, x, y);
        }
        ThemeDraw.brandedHeader(graphics, this.font, x + 2, y + 2,
                x + WIDTH - 2, HEADER_HEIGHT, this.title, x + WIDTH - 8);
        var drone = this.menu.drone();
        // The preview and readouts are drawn live over the panel.
        ThemeDraw.previewStage(graphics, x + PREVIEW_X0, y + PREVIEW_Y0, x + PREVIEW_X1, y + PREVIEW_Y1);
        if (drone != null) {
            frameIcon(graphics, x, y, drone.build());
            advanceYaw();
            float tilt = shownUptilt(drone);
            DronePreview.render(graphics, drone.build(), drone.wear(), drone.paint(), tilt,
                    x + PREVIEW_X0 + 2, y + PREVIEW_Y0 + 2,
                    x + PREVIEW_X1 - 2, y + PREVIEW_Y1 - 2, this.yaw);
            propBars(graphics, x, y, drone);
            gauge(graphics, x, y, CameraMount.range(drone.build()), tilt);
        }
        // Slot 0 of the menu is the battery slot here and in batteryInfo; its charge bar is drawn
        // even without a drone.
        var battery = this.menu.getSlot(0).getItem();
        if (Batteries.isBattery(battery)) {
            float charge = Batteries.charge(battery);
            int bx = x + INFO_X0 + INFO_PAD, by = y + INFO_Y0 + INFO_PAD + 22;
            // The OR forces a fully opaque alpha on the bar color, whatever the top byte of
            // Batteries.barColor is.
            ThemeDraw.valueBar(graphics, bx, by, bx + INFO_TEXT_WIDTH, by + 3, charge,
                    0xFF000000 | Batteries.barColor(charge));
        }
    }

    /**
     * The pivot sits 4 pixels in from the gauge's bottom-left, at panel (14, 144). A dot every 2
     * degrees traces the range at radius 18. The ends are brighter, the default sits just outside
     * at radius 20, and the needle fills radii 2 to 14.
     */
    private void gauge(GuiGraphicsExtractor graphics, int x, int y, CameraMount.Range range, float tilt) {
        int px = x + GAUGE_X0 + 4, py = y + GAUGE_Y1 - 4;
        int arc = 18;
        for (float a = range.minDeg(); a <= range.maxDeg(); a += 2) dot(graphics, px, py, a, arc, 0xFF6B5210);
        // The range ends and the default angle.
        dot(graphics, px, py, range.minDeg(), arc, 0xFF8C949E);
        dot(graphics, px, py, range.maxDeg(), arc, 0xFF8C949E);
        dot(graphics, px, py, range.defaultDeg(), arc + 2, 0xFFE6E8EC);
        // The needle at the current tilt.
        for (int r = 2; r <= arc - 4; r++) dot(graphics, px, py, tilt, r, 0xFFFFBB00);
        // The pivot.
        graphics.fill(px - 2, py - 1, px + 2, py + 2, 0xFF8C949E);
    }

    /**
     * Zero degrees points right and 90 points up, since y is subtracted on a screen whose y grows
     * downward. For 30 degrees at radius 18: cos gives 15.6, rounded to 16, and sin gives 9, so
     * the pixel lands at (px + 16, py - 9).
     */
    private static void dot(GuiGraphicsExtractor graphics, int px, int py, float degrees, int radius, int color) {
        double r = Math.toRadians(degrees);
        int lx = px + (int) Math.round(Math.cos(r) * radius), ly = py - (int) Math.round(Math.sin(r) * radius);
        graphics.fill(lx, ly, lx + 1, ly + 1, color);
    }

    /** The frame's icon and short label on the drone body. */
    private void frameIcon(GuiGraphicsExtractor graphics, int x, int y, DroneBuild build) {
        // The body center is panel (64, 66); the 16-pixel item is centered across and drawn above
        // the label at cy + 7.
        int cx = x + (BODY_X0 + BODY_X1) / 2, cy = y + (BODY_Y0 + BODY_Y1) / 2;
        graphics.item(ContentItems.stack(build.frame()), cx - 8, cy - 12);
        String label = Component.translatable(KEY + "frame_short").getString();
        ThemeText.small(graphics, this.font, label, cx - ThemeText.smallWidth(this.font, label) / 2,
                cy + 7, 0xFF8C949E);
    }

    /** Draws the panel in code when the texture blit is unavailable. */
    private void fallbackBackground(GuiGraphicsExtractor graphics, int x, int y) {
        ThemedPanel.panel(graphics, x, y, WIDTH, HEIGHT);
        graphics.fill(x + PROPS_X0, y + PROPS_Y0, x + PROPS_X1, y + PROPS_Y1, 0xFF1B1E23);
        graphics.fill(x + BODY_X0, y + BODY_Y0, x + BODY_X1, y + BODY_Y1, 0xFF3A3F47);
        for (int position = 0; position < 4; position++) {
            ThemedPanel.slot(graphics, x + DroneServiceMenu.PROP_X[position], y + DroneServiceMenu.PROP_Y[position]);
        }
        graphics.fill(x + INFO_X0, y + INFO_Y0, x + INFO_X1, y + INFO_Y1, 0xFF1B1E23);
        graphics.fill(x + INFO_X0, y + INFO_Y0, x + INFO_X1, y + INFO_Y0 + 1, 0xFFFFBB00);
        graphics.fill(x + CAMERA_X0, y + CAMERA_Y0, x + CAMERA_X1, y + CAMERA_Y1, 0xFF1B1E23);
        graphics.fill(x + CAMERA_X0, y + CAMERA_Y0, x + CAMERA_X1, y + CAMERA_Y0 + 1, 0xFFFFBB00);
        graphics.fill(x + GAUGE_X0, y + GAUGE_Y0, x + GAUGE_X1, y + GAUGE_Y1, 0xFF3A3F47);
        // Outlines a 20-pixel frame 2 pixels outside the slot drawn at panel (131, 81).
        graphics.outline(x + 131 - 2, y + 81 - 2, 20, 20, 0xFFFFBB00);
        ThemedPanel.slot(graphics, x + 131, y + 81);
        // Draws the player inventory with its top at panel y 164 and the hotbar at HOTBAR_Y.
        ThemedPanel.inventory(graphics, x, y, 38, 164, HOTBAR_Y);
    }

    private void propBars(GuiGraphicsExtractor graphics, int x, int y, QuadcopterEntity drone) {
        var wear = drone.wear();
        // Worked out once per frame: a carried prop that PropService allows highlights all four
        // slots alike.
        boolean offered = carriedFit().filter(PropService::allowed).isPresent();
        for (int position = 0; position < 4; position++) {
            int sx = x + DroneServiceMenu.PROP_X[position], sy = y + DroneServiceMenu.PROP_Y[position];
            float condition = wear.prop(position);
            int color = 0xFF000000 | PartCondition.barColor(condition);
            // Carried props that can be fitted highlight every slot; otherwise damaged slots stand out.
            if (offered) graphics.outline(sx - 2, sy - 2, 16 + 4, 16 + 4, 0xFFFFBB00);
            else if (PartWear.damaged(condition)) graphics.outline(sx - 2, sy - 2, 16 + 4, 16 + 4, color);
            // A broken prop shows an empty bar rather than its leftover condition value.
            ThemeDraw.valueBar(graphics, sx - 3, sy + BAR_OFFSET, sx + 16 + 3, sy + BAR_OFFSET + 2,
                    PartWear.broken(condition) ? 0.0 : condition, color);
        }
    }

    /** Turns the preview with wall-clock time, capped per frame. */
    private void advanceYaw() {
        long now = Util.getMillis();
        // Clamps the frame delta to 0 to 100 ms. A stall or a backward clock step therefore turns
        // the preview at most 3 degrees. At 0.03 degrees per millisecond, a full turn takes 12
        // seconds.
        long delta = Math.max(0, Math.min(100, now - this.lastFrameMillis));
        this.lastFrameMillis = now;
        this.yaw = (this.yaw + delta * 0.03F) % 360;
    }

    @Override
    protected void extractLabels(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        graphics.text(this.font, this.playerInventoryTitle,
                this.inventoryLabelX, this.inventoryLabelY, 0xFF8C949E, false);
        graphics.centeredText(this.font, Component.translatable(KEY + "front"), (PROPS_X0 + PROPS_X1) / 2, FRONT_Y, 0xFF8C949E);
        var drone = this.menu.drone();
        if (drone != null) {
            var wear = drone.wear();
            for (int position = 0; position < 4; position++) {
                    // A broken prop shows the broken text in red; any other prop shows its percent
                    // in its condition color.
                    float condition = wear.prop(position);
                    var value = PartWear.broken(condition) ? Component.translatable("propwash.help.status.condition.broken")
                            : Component.translatable("propwash.help.status.condition.percent", PartCondition.percent(condition));
                    int color = PartWear.broken(condition) ? 0xFFFF5555 : 0xFF000000 | PartCondition.barColor(condition);
                    graphics.text(this.font, value, percentX(position, this.font.width(value)),
                            DroneServiceMenu.PROP_Y[position] + PERCENT_OFFSET, color, false);
            }
        }
        batteryInfo(graphics);
        receiverChip(graphics);
        cameraInfo(graphics);
        // The shared hint line.
        var hint = hint();
        ThemeText.fitted(graphics, this.font, hint.text(), this.inventoryLabelX,
                HINT_Y, INFO_X1 - this.inventoryLabelX, hint.color());
    }

    /** Centered under the slot while it fits the bar, otherwise flush with the bar's outer end. */
    private int percentX(int position, int textWidth) {
        int slotX = DroneServiceMenu.PROP_X[position];
        int center = slotX + 8 - textWidth / 2;
        int barX0 = slotX - 3, barX1 = slotX + 16 + 3;
        if (textWidth <= barX1 - barX0) return center;
        return slotX < 8 * 8 ? barX0 : barX1 - textWidth;
    }

    /** The info card: a missing battery with a hint, or the fitted battery's name, charge and voltage. */
    private void batteryInfo(GuiGraphicsExtractor graphics) {
        // typeOf returning empty covers both an empty slot and a non-battery item, and both show
        // the missing-battery text.
        var battery = this.menu.getSlot(0).getItem();
        var type = Batteries.typeOf(battery);
        int tx = INFO_X0 + INFO_PAD, ty = INFO_Y0 + INFO_PAD;
        if (type.isEmpty()) {
            graphics.text(this.font, Component.translatable(KEY + "battery_none"),
                    tx, ty, 0xFFFF5555, false);
            var hint = Component.translatable(KEY + "battery_none_hint");
            var lines = this.font.split(hint, INFO_TEXT_WIDTH);
            // At most 3 hint lines, 9 pixels apart, start 10 pixels below the red heading.
            int shown = ThemeText.shownLines(hint, lines.size(), 3);
            for (int i = 0; i < shown; i++) {
                graphics.text(this.font, lines.get(i), tx, ty + 10 + i * 9, 0xFF8C949E, false);
            }
            return;
        }
        float charge = Batteries.charge(battery);
        var name = Component.translatable(type.get().translationKey());
        // The name is cut to whole words within the 65-pixel text width; the charge percent and
        // open-circuit voltage go on the next line, 11 pixels lower.
        graphics.text(this.font, wholeWords(name.getString(), INFO_TEXT_WIDTH), tx, ty, 0xFFE6E8EC, false);
        graphics.text(this.font, Component.translatable(KEY + "battery_info",
                        Batteries.percent(charge), Numbers.fixed(Batteries.openCircuitVoltage(type.get(), charge), 1)),
                tx, ty + 11, 0xFF8C949E, false);
    }

    /** The chip's center in screen coordinates. */
    public int receiverChipCenterX() {
        // Screen coordinates, unlike the panel-relative drawing in receiverChip.
        return this.leftPos + RX_X0 + RX_SIZE / 2;
    }

    public int receiverChipCenterY() {
        return this.topPos + RX_Y0 + RX_SIZE / 2;
    }

    /** Whether the reset is armed and still allowed. */
    public boolean bindResetArmed() {
        // Both the deadline and the access matter: if access stops being resettable while armed,
        // the reset counts as disarmed at once.
        return Util.getMillis() < this.bindArmedUntil && this.menu.bindAccess().resettable();
    }

    /** First click: arms the reset without doing it. */
    public void armBindReset() {
        // Arming is refused when access is not resettable, so the confirm button never appears in
        // that state.
        if (!this.menu.bindAccess().resettable()) return;
        // Opens a 3-second window for the second click.
        this.bindArmedUntil = Util.getMillis() + RX_ARM_MILLIS;
        updateBindButtons();
    }

    /** Second click: sends the reset to the server while it is armed. */
    public void confirmBindReset() {
        if (!bindResetArmed() || this.minecraft == null || this.minecraft.gameMode == null) return;
        // Disarms before sending button id 2000, so a further click cannot send the reset a second
        // time.
        this.bindArmedUntil = 0;
        this.minecraft.gameMode.handleInventoryButtonClick(this.menu.containerId, 2000);
        // Refreshing here swaps the buttons back at once instead of on the next tick.
        updateBindButtons();
    }

    /** Shows one of the two stacked buttons and refreshes their tooltips when the state changes. */
    private void updateBindButtons() {
        // Runs from init, from every tick, and after each arm or confirm; an expired deadline
        // therefore flips the buttons back within a tick.
        var button = this.bindButton;
        var confirm = this.bindConfirm;
        if (button == null || confirm == null) return;
        var access = this.menu.bindAccess();
        boolean armed = bindResetArmed();
        button.visible = !armed;
        confirm.visible = armed;
        // Only the arming button follows resettability; the confirm button is guarded by the check
        // in confirmBindReset.
        button.active = access.resettable();
        // Tooltips are rebuilt only when the state changes.
        if (access == this.shownAccess && armed == this.shownArmed) return;
        this.shownAccess = access;
        this.shownArmed = armed;
        var tip = Component.translatable(KEY + "receiver." + access.key()).copy();
        if (access.resettable()) {
            tip.append("\n").append(Component.translatable(KEY + "receiver.click").withStyle(ChatFormatting.GRAY));
        }
        button.setTooltip(ThemeText.tip(tip));
        confirm.setTooltip(ThemeText.tip(Component.translatable(KEY + "receiver.confirm")));
    }

    private void receiverChip(GuiGraphicsExtractor graphics) {
        var drone = this.menu.drone();
        if (drone == null) return;
        var access = this.menu.bindAccess();
        boolean armed = bindResetArmed();
        // Red while armed overrides the access color; the switch covers all four access states
        // without a default.
        int color = armed ? 0xFFFF5555 : switch (access) {
            case PILOT -> 0xFF5BC85B;
            case OTHER -> 0xFFF0A030;
            case UNBOUND, CLEARED -> 0xFF8C949E;
        };
        // A label above the chip, its state below.
        int center = RX_X0 + RX_SIZE / 2;
        String title = Component.translatable(KEY + "receiver.short").getString();
        ThemeText.small(graphics, this.font, title, center - ThemeText.smallWidth(this.font, title) / 2,
                RX_Y0 - 9, 0xFF8C949E);
        graphics.outline(RX_X0 - 1, RX_Y0 - 1, RX_SIZE + 2, RX_SIZE + 2, color);
        graphics.item(ContentItems.stack(drone.build().stack()), RX_X0 + 5, RX_Y0 + 5);
        String state = Component.translatable(KEY + "receiver.state." + (armed ? "armed" : access.key())).getString();
        // The state text may be up to RX_SIZE + 4 = 30 pixels wide; longer text is cut to that
        // width.
        String shown = ThemeText.smallWidth(this.font, state) <= RX_SIZE + 4
                ? state : this.font.plainSubstrByWidth(state, RX_SIZE + 4);
        if (!shown.equals(state)) ThemeStats.cut(state, shown);
        ThemeText.small(graphics, this.font, shown, center - ThemeText.smallWidth(this.font, shown) / 2,
                RX_Y0 + RX_SIZE + 3, color);
    }

    /**
     * Draws the camera heading, then one right-aligned line ending at panel x 225.
     */
    private void cameraInfo(GuiGraphicsExtractor graphics) {
        var drone = this.menu.drone();
        if (drone == null) return;
        var build = drone.build();
        float tilt = shownUptilt(drone);
        var range = CameraMount.range(build);
        var title = Component.translatable(KEY + "camera.title");
        graphics.text(this.font, title, CAMERA_TEXT_X, CAMERA_LABEL_Y, 0xFFE6E8EC, false);
        // propsInView may be called twice when the short form is needed; the second call hits the
        // cache since nothing has changed.
        String info = Component.translatable(KEY + "camera.info",
                Numbers.of(range.minDeg(), 0), Numbers.of(range.maxDeg(), 0),
                Numbers.of(propsInView(build, tilt), 1)).getString();
        // When the full line does not fit beside the title, only the props share is shown.
        int right = CAMERA_X1 - 4;
        int labelEnd = CAMERA_TEXT_X + this.font.width(title) + 6;
        // The full line needs to fit between 6 pixels past the heading and the right edge;
        // otherwise the props share is shown alone.
        String shown = ThemeText.smallWidth(this.font, info) <= right - labelEnd ? info
                : Component.translatable(KEY + "camera.props",
                Numbers.of(propsInView(build, tilt), 1)).getString();
        ThemeText.small(graphics, this.font, shown,
                right - ThemeText.smallWidth(this.font, shown),
                CAMERA_LABEL_Y + ThemeText.smallBaseline(), 0xFF8C949E);
    }

    /** Cuts the text back to whole words that fit; a single overlong word is cut mid-word. */
    private String wholeWords(String text, int width) {
        String shown = text;
        while (this.font.width(shown) > width) {
            int space = shown.lastIndexOf(' ');
            if (space <= 0) {
                shown = this.font.plainSubstrByWidth(text, width);
                ThemeStats.cut(text, shown);
                return shown;
            }
            shown = shown.substring(0, space);
        }
        return shown;
    }

    /**
     * Empty when nothing is carried or there is no player; otherwise the menu decides how the
     * carried stack would fit.
     */
    private Optional<PropService.Fit> carriedFit() {
        var carried = this.menu.getCarried();
        return carried.isEmpty() || this.minecraft == null || this.minecraft.player == null
                ? Optional.empty() : this.menu.propFit(carried, this.minecraft.player);
    }

    private record Hint(Component text, int color) { }

    /**
     * Order of precedence: no drone gives an empty line, then a carried battery, then a carried
     * prop with a fit, and otherwise the general hint.
     */
    private Hint hint() {
        var drone = this.menu.drone();
        var carried = this.menu.getCarried();
        if (drone == null) return new Hint(Component.empty(), 0xFF8C949E);
        var build = drone.build();
        var batteryType = Batteries.typeOf(carried);
        if (batteryType.isPresent()) {
            if (BatteryFit.allowed(BatteryFit.check(build.frame(), batteryType.get()))) {
                return new Hint(Component.translatable(KEY + "hint_battery"), 0xFF8C949E);
            }
            // A battery the frame rejects shows its reason in red when part compatibility is
            // enforced, and in amber as a free-fit hint when it is not.
            return ClientWorldRules.INSTANCE.partCompatibility().enforced()
                    ? new Hint(PartTooltips.batteryFitReason(build.frame(), batteryType.get()), 0xFFFF5555)
                    : new Hint(Component.translatable(KEY + "hint_battery_free",
                    PartTooltips.batteryFitReason(build.frame(), batteryType.get())), 0xFFF0A030);
        }
        // Prop hints need both a carried prop type and a fit.
        var carriedType = DroneInteractions.propType(carried);
        var fit = carriedFit();
        // Both must be present: a prop type with no fit, or a fit with no prop type, falls back to
        // the general hint.
        if (carriedType.isEmpty() || fit.isEmpty()) return new Hint(Component.translatable(KEY + "hint"), 0xFF8C949E);
        return switch (fit.get()) {
            case SWAP_ONE -> new Hint(Component.translatable(KEY + "hint_swap_one"), 0xFFFFBB00);
            case SWAP_ALL -> new Hint(Component.translatable(KEY + "hint_swap_all"), 0xFFFFBB00);
            // The count 4 is passed as an argument into the translated text.
            case NEED_FOUR -> new Hint(Component.translatable(KEY + "hint_need_four",
                    4), 0xFFF0A030);
            case TOO_LARGE -> new Hint(Component.translatable(KEY + "hint_too_large",
                    build.frame().maxPropMm), 0xFFFF5555);
            case TOO_SMALL -> new Hint(Component.translatable(KEY + "hint_too_small",
                    build.frame().minPropMm), 0xFFFF5555);
            case WRONG_MOUNT -> new Hint(Component.translatable(KEY + "hint_wrong_mount"), 0xFFFF5555);
        };
    }

    /** On prop slots, adds the slot's position under the item name. */
    @Override
    protected List<Component> getTooltipFromContainerItem(ItemStack itemStack) {
        // Leaves non-prop slots and empty tooltips untouched; otherwise copies into a new list
        // with the gold position line second.
        var lines = super.getTooltipFromContainerItem(itemStack);
        if (!(this.hoveredSlot instanceof DroneServiceMenu.PropSlot prop)) return lines;
        if (lines.isEmpty()) return lines;
        var wrapped = new ArrayList<Component>(lines.size() + 1);
        wrapped.add(lines.getFirst());                 // the item name
        wrapped.add(positionName(prop.position()).copy().withStyle(ChatFormatting.GOLD));
        wrapped.addAll(lines.subList(1, lines.size()));
        return wrapped;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        ThemeStats.frame(this);
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        int rx = mouseX - this.leftPos, ry = mouseY - this.topPos;
        if (rx >= INFO_X0 && rx < INFO_X1 && ry >= INFO_Y0 && ry < INFO_Y1) {
            ThemeText.tooltipLines(graphics, this.font, batteryTooltip(), mouseX, mouseY);
        } else if ((rx >= CAMERA_X0 && rx < CAMERA_X1 && ry >= CAMERA_Y0 && ry < CAMERA_ROW_Y - 1)
                || (rx >= GAUGE_X0 && rx < GAUGE_X1 && ry >= GAUGE_Y0 && ry < GAUGE_Y1)) {
            var drone = this.menu.drone();
            if (drone != null) {
                ThemeText.tooltipWrapped(graphics, this.font,
                        cameraTooltip(CameraMount.range(drone.build())), 220, mouseX, mouseY);
            }
        } else if ((rx >= BODY_X0 && rx < BODY_X1 && ry >= BODY_Y0 && ry < BODY_Y1)
                || (rx >= PROPS_X0 && rx < INFO_X1 && ry >= HINT_Y - 1
                && ry < HINT_Y + 9 && this.menu.getCarried().isEmpty())) {
            // The drone body and the empty-handed hint line explain which props fit.
            ThemeText.tooltipLines(graphics, this.font, propTooltip(), mouseX, mouseY);
        }
    }

    /** The batteries the frame accepts. */
    private List<Component> batteryTooltip() {
        var lines = new ArrayList<Component>();
        var drone = this.menu.drone();
        if (drone == null) return lines;
        var build = drone.build();
        lines.add(Component.translatable(KEY + "battery_fits").withStyle(ChatFormatting.GOLD));
        for (var battery : BatteryFit.fitting(build.frame())) {
            var line = Component.literal("- ").append(Component.translatable(battery.translationKey()));
            if (BatteryFit.check(build.frame(), battery) == BatteryFit.Result.WEAK) {
                line.append(" ").append(Component.translatable(KEY + "battery_weak").withStyle(ChatFormatting.YELLOW));
            }
            lines.add(line.withStyle(ChatFormatting.GRAY));
        }
        if (!ClientWorldRules.INSTANCE.partCompatibility().enforced()) {
            lines.add(Component.translatable(KEY + "free_fit").withStyle(ChatFormatting.YELLOW));
        }
        return lines;
    }

    /**
     * Frame, installed prop and maximum prop size come first, then every PropType the frame fits,
     * three help lines and the free-fit note when compatibility is not enforced.
     */
    private List<Component> propTooltip() {
        var lines = new ArrayList<Component>();
        var drone = this.menu.drone();
        if (drone == null) return lines;
        var build = drone.build();
        lines.add(Component.translatable(KEY + "frame",
                Component.translatable(build.frame().translationKey())).withStyle(ChatFormatting.GOLD));
        lines.add(Component.translatable(KEY + "props_installed",
                Component.translatable(build.prop().translationKey())).withStyle(ChatFormatting.GOLD));
        lines.add(Component.translatable(KEY + "props_fits", build.frame().maxPropMm)
                .withStyle(ChatFormatting.GRAY));
        for (PropType prop : PropType.values()) {
            if (PropService.fitsFrame(build.frame(), prop)) {
                lines.add(Component.literal("- ").append(Component.translatable(prop.translationKey()))
                        .withStyle(ChatFormatting.GRAY));
            }
        }
        lines.add(Component.translatable(KEY + "props_help_1").withStyle(ChatFormatting.DARK_GRAY));
        lines.add(Component.translatable(KEY + "props_help_2").withStyle(ChatFormatting.DARK_GRAY));
        lines.add(Component.translatable(KEY + "props_help_3").withStyle(ChatFormatting.DARK_GRAY));
        if (!ClientWorldRules.INSTANCE.partCompatibility().enforced()) {
            lines.add(Component.translatable(KEY + "free_fit").withStyle(ChatFormatting.YELLOW));
        }
        return lines;
    }

    /** The uptilt slider in one-degree steps, with no label column; it reads as modified off the default angle. */
    private static final class UptiltSlider extends StepSlider implements LabeledValue {
        /**
         * The default angle; themeModified compares the current value with it exactly.
         */
        private final float standard;

        UptiltSlider(int x, int y, int width, int height, CameraMount.Range range,
                float initial, DoubleConsumer onChange) {
            // One-degree steps between the range ends, with the value shown as whole degrees under
            // the camera.value key.
            super(x, y, width, height, range.minDeg(), range.maxDeg(), 1, initial,
                    v -> Component.translatable(KEY + "camera.value", Numbers.of(v, 0)), onChange);
            this.standard = range.defaultDeg();
        }

        @Override
        public Component themeLabel() {
            return Component.empty();
        }

        @Override
        public Component themeValue() {
            return getMessage();
        }

        @Override
        public int themeLabelWidth(int width) {
            return 0; // no label column
        }

        @Override
        public boolean themeModified() {
            return current() != this.standard;
        }
    }
}
