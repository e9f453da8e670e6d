/*
 * Builds and draws the receiver settings tab: device choice, stick mode, pitch inversion,
 * per-channel axis binding, keyboard and mouse tuning, and a live view of sticks, spare axes and
 * buttons. build() places widgets top to bottom in the left column and records the y offsets of
 * drawn-only parts (section titles, mode diagram, mouse preview) relative to the content top, and
 * extract() later paints those parts at the stored offsets. Without a live raw device, choosing
 * Mouse + Keyboard switches to a scrolling layout held in a ScrollPanel; every other case uses a
 * non-scrolling flow layout. Callbacks write into working(), call markChanged(), and call
 * rebuildLater() or rebuild() when a change alters which widgets exist. The mapper and
 * mousePreview keep live state across frames and are reset whenever the settings they depend on
 * change.
 */
package de.synetra.propwash.input.client.screen;

import de.synetra.propwash.content.Numbers;
import de.synetra.propwash.input.ChannelMapping;
import de.synetra.propwash.input.DeviceProfile;
import de.synetra.propwash.input.InputConfig;
import de.synetra.propwash.input.KeyboardSettings;
import de.synetra.propwash.input.MfiHint;
import de.synetra.propwash.input.MouseAxis;
import de.synetra.propwash.input.MouseMode;
import de.synetra.propwash.input.MouseSettings;
import de.synetra.propwash.input.ProfileDefaults;
import de.synetra.propwash.input.RadioSource;
import de.synetra.propwash.input.RadioState;
import de.synetra.propwash.input.SetupStatus;
import de.synetra.propwash.input.StickChannel;
import de.synetra.propwash.input.StickMapper;
import de.synetra.propwash.input.StickMode;
import de.synetra.propwash.input.StickPositions;
import de.synetra.propwash.input.SwitchAssignment;
import de.synetra.propwash.input.SwitchFunction;
import de.synetra.propwash.input.SwitchSources;
import de.synetra.propwash.input.ThrottleMode;
import de.synetra.propwash.input.client.DeviceInfo;
import de.synetra.propwash.input.client.InputKeys;
import de.synetra.propwash.input.client.MacControllers;
import de.synetra.propwash.input.client.RawInput;
import de.synetra.propwash.input.client.StickModes;
import de.synetra.propwash.input.client.TransmitterInput;
import de.synetra.propwash.ui.client.config.StepSlider;
import de.synetra.propwash.ui.client.search.SearchTags;
import de.synetra.propwash.ui.client.theme.ThemeDraw;
import de.synetra.propwash.ui.client.theme.ThemeText;
import de.synetra.propwash.ui.client.widget.ScrollPanel;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.DoubleFunction;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.CycleButton;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Util;

import org.jspecify.annotations.Nullable;

/** Receiver tab: receiver setup, live status, channel mapping and keyboard fallback. */
public final class ReceiverTab extends InputTab {

    /**
     * Identifier returned by id().
     */
    public static final String ID = "receiver";

    /** Clip height for the non-scrolling layout, effectively unbounded. */
    private static final int FLOW_HEIGHT = 1 << 16;

    /** How long an operator notice stays in the status area. */
    private static final long NOTICE_MILLIS = 8000;

    /**
     * Wrap width of the tooltip that extractStatus shows while the status header is hovered.
     */
    private static final int STATUS_TOOLTIP_WIDTH = 220;

    /** Largest preview size. */
    private static final int PREVIEW_MAX = 132;
    /** Rows in the keyboard-key table below the preview. */
    private static final int MOUSE_KEY_ROWS = 7;

    /**
     * status() uses the OK color for completed device setup, a chosen keyboard or an active mouse,
     * and the warning color for the pending forms of those states and for notices.
     */
    private static final int STATUS_COLOR_OK = 0xFF5BC85B;
    private static final int STATUS_COLOR_WARNING = 0xFFF0A030;
    /**
     * Color of the bars drawn for axes that no stick channel maps.
     */
    private static final int AUX_COLOR = 0xFF8FA1B3;

    /**
     * Turns raw axes into stick positions every frame using the frame time; reset after each
     * change to throttle mode, axis binding, axis inversion, stick mode or defaults.
     */
    private final StickMapper mapper = new StickMapper();
    /**
     * Timestamp of the previous extractClipped call; zero until the first frame, which makes that
     * frame's dt zero.
     */
    private long physicsFrameNanos;

    /**
     * Position and width of the channel section in the flow layout, set at the end of build and
     * read by extractClipped.
     */
    private int barsX;
    private int barsY;
    private int barsWidth;
    /**
     * Width the status text wraps to, shared by build and extractStatus.
     */
    private int statusWidth;
    /**
     * Line count measured at build time; every widget below the header is offset by
     * statusHeight(statusLines), so extractStatus asks for a rebuild when the current text wraps
     * to a different count.
     */
    private int statusLines = 1;
    /**
     * Set by channelWidgets from the measured label widths; one or two pairs per row.
     */
    private int channelsPerRow = 2;

    /**
     * Temporary message from a stick-mode change or a switch move; status() shows it only while
     * Util.getMillis() is below noticeUntil.
     */
    private @Nullable Component notice;
    /**
     * Expiry time in milliseconds, set to now plus NOTICE_MILLIS each time a notice is posted.
     */
    private long noticeUntil;

    /** Top of the Apple option header relative to the content top, or -1 when not shown. */
    private int macTitleY = -1;
    /**
     * Copied from build's local column width once sizing is final; extract uses it for section
     * titles and the mode diagram.
     */
    private int columnWidth;

    /**
     * Non-null only in the mouse layout; every scrolling override tests it and does nothing or
     * returns false when it is null.
     */
    private @Nullable ScrollPanel scroll;
    /**
     * Kept across rebuilds: build passes it to the new panel, and scroll, drag and reveal handlers
     * store the panel's offset back here.
     */
    private double scrollOffset;
    /**
     * Set in build: true only when there is no raw device and the working config selects the
     * mouse.
     */
    private boolean mouseLayout;
    /**
     * Lives as long as the tab, so rebuilds keep its state; reset when the layout switches or when
     * mode, axis, pitch or stick-mode settings change.
     */
    private final MousePreview mousePreview = new MousePreview();

    /**
     * Null unless build created the pitch switch in the current layout.
     */
    private @Nullable CycleButton<Boolean> invertPitch;
    private @Nullable CycleButton<StickMode> stickModeButton;
    /**
     * Offsets from the content top where the diagram and section titles are drawn; -1 means the
     * part is not drawn in this layout.
     */
    private int stickModeY = -1;
    private int mouseTitleY = -1;
    private int keyboardTitleY = -1;
    /**
     * The preview x is absolute, while the preview y is relative to the scroll panel top and gets
     * the panel top added when drawn.
     */
    private int previewX;
    private int previewY;
    private int previewWidth;
    private int previewHeight;

    @Override
    public String id() {
        return ID;
    }

    @Override
    public Component title() {
        return Component.translatable("propwash.input.tab.receiver");
    }

    @Override
    public int order() {
        return 400;
    }

    @Override
    protected boolean requestsPreview() {
        return true;
    }

    @Override
    protected void build() {
        rememberSignature();
        RawInput raw = raw();
        DeviceProfile profile = profile(raw);

        // Two columns need a width of at least 386 and leave a 6 px gutter; for example width 400
        // gives columns of (400 - 6) / 2 = 197.
        boolean twoColumns = width >= 386;
        int columnWidth = twoColumns ? (width - 6) / 2 : width;
        // Decided before any widget exists, because it picks between the scrolling and the flow
        // layout.
        mouseLayout = raw == null && working().mouseSelected();
        // The new panel starts at the saved offset, so a rebuild does not jump back to the top.
        scroll = mouseLayout ? new ScrollPanel(x, y, width, height, scrollOffset) : null;
        // Cleared first so titles from an earlier layout are not drawn; buildMouse and the
        // keyboard-title branch set them again.
        mouseTitleY = -1;
        keyboardTitleY = -1;
        if (scroll != null) {
            // In the mouse layout the columns are sized from the panel's inner width instead of
            // the tab width.
            columnWidth = twoColumns ? (scroll.innerWidth() - 6) / 2 : scroll.innerWidth();
        }
        // Positions that are drawn later are stored as by - origin, so they can follow the panel
        // when it scrolls.
        int origin = scroll == null ? y : scroll.top();

        int sw = scroll == null ? width : scroll.innerWidth();
        statusWidth = sw;
        // The first button sits below the measured header; two status lines, for example, push it
        // down by statusHeight(2) = 24.
        statusLines = statusLineCount(host.font(), status().text(), sw);
        int bx = x;
        int by = origin + statusHeight(statusLines);
        place(Button.builder(Component.translatable("propwash.input.tab.open_wizard"),
                        b -> openWizard())
                .bounds(bx, by, columnWidth, 14)
                .tooltip(Tooltip.create(Component.translatable(
                        "propwash.input.tab.open_wizard.tooltip")))
                .build());
        by += 16;

        // Choice equality compares only the GUID; the loop keeps the last row whose GUID matches
        // the saved selection and otherwise falls back to the first row.
        List<Choice> choices = choices();
        Choice current = choices.getFirst();
        for (Choice choice : choices) {
            if (choice.guid().equals(working().selectedGuid)) current = choice;
        }
        sourceButton = SearchTags.label(
                place(CycleButton.builder((Choice c) -> c.label(), current)
                        .withValues(choices)
                        .withTooltip(v -> Tooltip.create(Component.translatable(
                                "propwash.input.device.tooltip")))
                        .create(bx, by, columnWidth, 14, Component.translatable(
                                "propwash.input.device"), (button, value) -> {
                            // Read before the selection is written, so the callback can tell
                            // whether the change moved into or out of the mouse layout.
                            boolean mouseBefore = working().mouseSelected();
                            working().selectedGuid = value.guid();
                            TransmitterInput.INSTANCE.requestPreview(value.guid());
                            markChanged();
                            // Moving in or out of Mouse + Keyboard changes the whole layout.
                            if (mouseBefore != working().mouseSelected()) {
                                mousePreview.reset();
                                rebuildLater();
                            }
                        })),
                Component.translatable("propwash.input.device"),
                Component.translatable("propwash.input.mouse_keyboard"),
                Component.translatable("propwash.input.mouse.search"));
        by += 16;

        // Cleared so invertPitchButton() returns null when this layout has no pitch switch.
        invertPitch = null;
        // Whether the switch applies depends on whether a raw device is live.
        if (working().pitchSwitchApplies(raw != null)) {
            by = buildInvertPitch(bx, by, columnWidth);
        }

        by = buildStickMode(bx, by, columnWidth, origin);

        if (mouseLayout) {
            by = buildMouse(bx, by, columnWidth, origin);
        }

        // Throttle mode, deadband and the channel grid exist only with a live device and its
        // profile. In that case mouseLayout is false and there is no panel, so adding these
        // widgets to the host directly is enough.
        if (raw != null && profile != null) {
            host.addWidget(CycleButton.builder((ThrottleMode m) -> Component
                            .translatable(m.translationKey()), profile.throttleMode)
                    .withValues(ThrottleMode.values())
                    .withTooltip(m -> Tooltip.create(Component.translatable(
                            m.descriptionKey())))
                    .create(bx, by, columnWidth, 14, Component.translatable(
                            "propwash.input.throttle_mode"), (button, value) -> {
                        profile.throttleMode = value;
                        // A new throttle mode changes how axes become sticks, so the mapper
                        // restarts.
                        mapper.reset();
                        markChanged();
                    }));
            by += 16;
            // The deadband runs from 0 to 0.30 in steps of 0.005, and the label shows v * 100 with
            // one decimal; 0.045, for example, shows as 4.5.
            host.addWidget(new StepSlider(bx, by, columnWidth, 14, 0, 0.30f, 0.005f,
                            profile.deadband, v -> Component.translatable("propwash.input.deadband",
                                    Numbers.fixed(v * 100, 1)),
                            v -> {
                                profile.deadband = (float) v;
                                markChanged();
                            })
                    .percent());
            by += 16;
            by = channelWidgets(raw, profile, bx, by, columnWidth);
        }

        // The mouse layout shows a keyboard section title instead of the fallback toggle.
        if (!mouseLayout) {
            // Toggling the fallback rebuilds the tab, because the keyboard sliders below appear
            // only while it is on.
            place(CycleButton.onOffBuilder(working().keyboardFallback)
                    .withTooltip(v -> Tooltip.create(Component.translatable(
                            "propwash.input.keyboard_fallback.tooltip")))
                    .create(bx, by, columnWidth, 14,
                            Component.translatable("propwash.input.keyboard_fallback"),
                            (button, value) -> {
                                working().keyboardFallback = value;
                                markChanged();
                                rebuildLater();
                            }));
            by += 16;
        } else {
            // The keyboard title goes 6 px below the last widget, with 20 px reserved for it,
            // taking the place of the fallback toggle.
            keyboardTitleY = by - origin + 6;
            by += 20;
        }

        // The keyboard sliders show only without a raw device, when the fallback is on or the
        // keyboard is selected. The first slider starts from rollPitchLimit but writes its value
        // to both rollPitchLimit and yawLimit.
        if (raw == null && (working().keyboardFallback || working().keyboardSelected())) {
            KeyboardSettings keyboard = working().keyboard;
            place(new StepSlider(bx, by, columnWidth, 14, 0.1f, 1.0, 0.05f,
                    keyboard.rollPitchLimit,
                    v -> Component.translatable("propwash.input.keyboard.limit",
                            Math.round(v * 100)),
                    v -> {
                        keyboard.rollPitchLimit = (float) v;
                        keyboard.yawLimit = (float) v;
                        markChanged();
                    }).percent());
            by += 16;
            // The throttle rate runs from 0.05 to 2.0, and the label shows the rounded v * 100;
            // 0.35, for example, shows as 35.
            place(new StepSlider(bx, by, columnWidth, 14, 0.05f, 2.0, 0.05f, keyboard.throttleRate,
                            v -> Component.translatable("propwash.input.keyboard.throttle_rate",
                                    Math.round(v * 100)),
                            v -> {
                                keyboard.throttleRate = (float) v;
                                markChanged();
                            })
                    .display(100, 0));
            by += 16;
        }

        // Stored after all local sizing so the draw code uses the same width the widgets were
        // given.
        this.columnWidth = columnWidth;

        // Apple game-controller option, only when MacControllers offers it.
        macTitleY = -1;
        if (MacControllers.optionShown()) {
            by += 6;
            // The title sits after a 6 px gap and takes 14 px above the toggle.
            macTitleY = by - origin;
            by += 14;
            MfiHint.Plan plan = MacControllers.shownPlan(working());
            // A locked plan names its environment in the tooltip, and the toggle is made inactive
            // further down so its value cannot change.
            Component tooltip = plan.optionLocked()
                    ? Component.translatable("propwash.input.apple_gc.locked",
                            String.valueOf(plan.environment()))
                    : Component.translatable("propwash.input.apple_gc.tooltip");
            CycleButton<Boolean> apple = place(CycleButton.onOffBuilder(plan.appleFramework())
                    .withTooltip(v -> Tooltip.create(tooltip))
                    .create(bx, by, columnWidth, 14,
                            Component.translatable("propwash.input.apple_gc"), (button, value) -> {
                                working().appleGameController = value;
                                markChanged();
                            }));
            apple.active = !plan.optionLocked();
            by += 16;
        }

        // With two columns the bars fill the right column just below the status header; with one
        // column they start 6 px under the last widget. barsY uses y, which equals origin here
        // because the bars are drawn only in the flow layout.
        barsX = twoColumns ? x + columnWidth + 6 : x;
        barsY = twoColumns ? y + statusHeight(statusLines) : by + 6;
        barsWidth = columnWidth;

        // Only the mouse layout needs a content height and a preview position.
        if (scroll != null) {
            finishMouseLayout(twoColumns, columnWidth, by - origin,
                    statusHeight(statusLines));
        }
    }

    /** Register a widget and add it to the scroll panel when one exists. */
    private <T extends AbstractWidget> T place(T widget) {
        // Each widget goes to the host, and in the mouse layout also to the panel; a widget added
        // without this method would not move when the content scrolls.
        host.addWidget(widget);
        if (scroll != null) scroll.add(widget);
        return widget;
    }

    /**
     * Places the mode cycle and reserves 22 px for the compact diagram plus a 6 px gap, so the
     * method returns by + 16 + 28.
     */
    private int buildStickMode(int bx, int by, int w, int origin) {
        Component label = Component.translatable("propwash.input.stick_mode");
        stickModeButton = SearchTags.label(
                place(CycleButton.builder(StickModes::name, working().stickMode())
                        .withValues(StickMode.values())
                        .withTooltip(m -> Tooltip.create(Component.translatable(
                                "propwash.input.stick_mode.tooltip")))
                        .create(bx, by, w, 14, label, (button, value) -> changeStickMode(value))),
                label,
                Component.translatable("propwash.input.stick_mode.search"));
        by += 16;
        // The diagram position is recorded relative to the content top and drawn during extraction.
        stickModeY = by - origin;
        return by + 22 + 6;
    }

    /**
     * Apply a mode change through the config and show a notice when the current device's
     * mapping was customised or remapped by it.
     */
    private void changeStickMode(StickMode next) {
        // The config applies the change and reports which devices it touched; a customised mapping
        // on the current device takes priority over a remap, and when neither applies no notice is
        // posted.
        InputConfig.StickModeChange change = working().changeStickMode(next);
        RawInput raw = raw();
        String guid = raw == null ? "" : raw.device().guid();
        Component name = StickModes.name(change.to());
        if (change.customised(guid)) {
            notice = Component.translatable("propwash.input.stick_mode.custom", name);
            noticeUntil = Util.getMillis() + NOTICE_MILLIS;
        } else if (change.remapped().contains(guid)) {
            notice = Component.translatable("propwash.input.stick_mode.remapped", name);
            noticeUntil = Util.getMillis() + NOTICE_MILLIS;
        }
        // Mapping, preview and diagram all depend on the mode, so they reset and the tab rebuilds.
        mapper.reset();
        mousePreview.reset();
        markChanged();
        rebuildLater();
    }

    /** The mode selector. */
    public @Nullable CycleButton<StickMode> stickModeButton() {
        return stickModeButton;
    }

    /** The mode the open layout currently shows. */
    public StickMode shownStickMode() {
        return working().stickMode();
    }

    /** Draw the compact mode diagram at its recorded slot. */
    private void extractStickMode(GuiGraphicsExtractor g, Font font, int top) {
        // -1 means build has not placed the diagram in this layout.
        if (stickModeY < 0) return;
        // top is y in the flow layout and the panel top in the mouse layout, so the diagram
        // scrolls with its slot.
        StickModeDiagram.extractCompact(g, font, working().stickMode(), x, top + stickModeY,
                columnWidth);
    }

    private int buildInvertPitch(int bx, int by, int w) {
        Component label = Component.translatable("propwash.input.invert_pitch");
        // Also tagged with the mouse search keyword, so a search for mouse settings finds the
        // pitch switch too.
        invertPitch = SearchTags.label(place(CycleButton.onOffBuilder(working().invertPitch)
                .withTooltip(v -> Tooltip.create(Component.translatable(
                        "propwash.input.invert_pitch.tooltip")))
                .create(bx, by, w, 14, label, (button, value) -> {
                    working().invertPitch = value;
                    // The preview shows pitch direction, so it resets when inversion changes.
                    mousePreview.reset();
                    markChanged();
                })), label,
                Component.translatable("propwash.input.invert_pitch.search"),
                Component.translatable("propwash.input.mouse.search"));
        return by + 16;
    }

    /** The pitch switch; null when it does not apply to the open layout. */
    public @Nullable CycleButton<Boolean> invertPitchButton() {
        return invertPitch;
    }

    /** The device selector. */
    public @Nullable AbstractWidget sourceButton() {
        return sourceButton;
    }

    /**
     * Set in build from the device cycle; read through sourceButton().
     */
    private @Nullable AbstractWidget sourceButton;

    /** Whether pitch is inverted in the open layout - the keyboard-key table depends on it. */
    public boolean pitchInverted() {
        return working().invertPitch;
    }

    /** The keyboard-keys table, exactly as the mouse layout draws it. */
    public List<InputGui.KeyRow> shownMouseKeyRows() {
        // Built from the same inputs extractMouse passes to the key table.
        return mouseKeyRows(working().mouse, working().invertPitch);
    }

    /** Mouse settings section of the mouse layout. */
    private int buildMouse(int bx, int by, int w, int origin) {
        // The section title goes 6 px below the previous widget, with 20 px reserved for it.
        MouseSettings mouse = working().mouse;
        Component keyword = Component.translatable("propwash.input.mouse.search");
        mouseTitleY = by - origin + 6;
        by += 20;

        SearchTags.label(place(CycleButton.builder((MouseMode m) -> Component.translatable(
                        m.translationKey()), mouse.mode)
                .withValues(MouseMode.values())
                .withTooltip(m -> Tooltip.create(Component.translatable(m.descriptionKey())))
                .create(bx, by, w, 14, Component.translatable("propwash.input.mouse.mode"),
                        (button, value) -> {
                            // Mode and X-axis changes rebuild the tab, because they decide which
                            // sliders are active and which keys the table lists.
                            mouse.mode = value;
                            mousePreview.reset();
                            markChanged();
                            rebuildLater();
                        })), Component.translatable("propwash.input.mouse.mode"), keyword);
        by += 16;
        SearchTags.label(place(CycleButton.builder((MouseAxis a) -> Component.translatable(
                        a.translationKey()), mouse.xAxis)
                .withValues(MouseAxis.values())
                .withTooltip(a -> Tooltip.create(Component.translatable(
                        "propwash.input.mouse.x_axis.tooltip")))
                .create(bx, by, w, 14, Component.translatable("propwash.input.mouse.x_axis"),
                        (button, value) -> {
                            mouse.xAxis = value;
                            mousePreview.reset();
                            markChanged();
                            rebuildLater();
                        })), Component.translatable("propwash.input.mouse.x_axis"), keyword);
        by += 16;

        by = mouseSlider(bx, by, w, 0.1f, 5.0f, 0.05f, mouse.sensitivity, "sensitivity",
                v -> Component.translatable("propwash.input.mouse.sensitivity",
                        Math.round(v * 100)),
                v -> mouse.sensitivity = v, true, keyword);
        by = mouseSlider(bx, by, w, 100f, 12800f, 50f, mouse.dpi, "dpi",
                v -> Component.translatable("propwash.input.mouse.dpi", Math.round(v)),
                v -> mouse.dpi = Math.round(v), true, keyword);
        // Smoothing is active unless the mode is HOLD with the X axis off yaw, and return speed is
        // active unless the mode is RATE. HOLD with the X axis on roll, for example, disables
        // smoothing and enables return speed.
        boolean rate = mouse.mode != MouseMode.HOLD || mouse.xAxis == MouseAxis.YAW;
        boolean hold = mouse.mode != MouseMode.RATE;
        by = mouseSlider(bx, by, w, 0f, 50f, 1f, mouse.smoothingMs, "smoothing",
                v -> Component.translatable("propwash.input.mouse.smoothing", Math.round(v)),
                v -> mouse.smoothingMs = v, rate, keyword);
        by = mouseSlider(bx, by, w, 0f, 0.25f, 0.005f, mouse.deadzone, "deadzone",
                v -> Component.translatable("propwash.input.mouse.deadzone",
                        Numbers.fixed(v * 100, 1)),
                v -> mouse.deadzone = v, true, keyword);
        by = mouseSlider(bx, by, w, 0f, 1f, 0.05f, mouse.expo, "expo",
                v -> Component.translatable("propwash.input.mouse.expo", Math.round(v * 100)),
                v -> mouse.expo = v, true, keyword);
        by = mouseSlider(bx, by, w, 0f, 3f, 0.05f, mouse.returnSpeed, "return_speed",
                v -> v <= 0 ? Component.translatable("propwash.input.mouse.return_speed.off")
                        : Component.translatable("propwash.input.mouse.return_speed",
                        Math.round(v * 100)),
                v -> mouse.returnSpeed = v, hold, keyword);
        by = mouseSlider(bx, by, w, 0f, 0.2f, 0.01f, mouse.wheelStep, "wheel",
                v -> v <= 0 ? Component.translatable("propwash.input.mouse.wheel.off")
                        : Component.translatable("propwash.input.mouse.wheel",
                        Math.round(v * 100)),
                v -> mouse.wheelStep = v, true, keyword);
        // Returns the y just below the last mouse slider.
        return by;
    }

    /**
     * The tooltip and search-label keys are built from key, so "dpi" reads
     * propwash.input.mouse.dpi.tooltip and propwash.input.mouse.dpi.label. An inactive slider is
     * still placed and scrolls with the rest.
     */
    private int mouseSlider(int bx, int by, int w, float min, float max, float step,
                            float value, String key, DoubleFunction<Component> label,
                            FloatSink sink, boolean active, Component keyword) {
        StepSlider slider = new StepSlider(bx, by, w, 14, min, max, step, value, label, v -> {
            // The slider reports doubles; the sink stores floats, and each change marks the config
            // dirty.
            sink.accept((float) v);
            markChanged();
        });
        slider.setTooltip(Tooltip.create(Component.translatable(
                "propwash.input.mouse." + key + ".tooltip")));
        slider.active = active;
        SearchTags.label(place(slider), Component.translatable(
                "propwash.input.mouse." + key + ".label"), keyword);
        return by + 16;
    }

    /**
     * The preview goes in the right column under a 14 px title, or below the left widgets when
     * there is one column. The content height covers the taller of the two columns plus 2. For
     * example, a status height of 14 and a preview height H give previewY 28, keysTop 34 + H and a
     * right bottom of 34 + H + 14 + 7 * 11 = 125 + H.
     */
    private void finishMouseLayout(boolean twoColumns, int columnWidth, int leftBottom,
                                   int statusHeight) {
        ScrollPanel panel = scroll;
        if (panel == null) {
            return;
        }
        previewWidth = columnWidth;
        previewX = twoColumns ? x + columnWidth + 6 : x;
        int top = twoColumns ? statusHeight : leftBottom + 6;
        previewY = top + 14;
        previewHeight = MousePreview.height(columnWidth, PREVIEW_MAX);
        int keysTop = previewY + previewHeight + 6;
        int rightBottom = keysTop + 14 + MOUSE_KEY_ROWS * 11;
        panel.setContentHeight(Math.max(leftBottom, rightBottom) + 2);
        // The offset is read back after the content height is set, so the saved value matches the
        // offset the panel is using.
        scrollOffset = panel.offset();
    }

    private int channelWidgets(RawInput raw, DeviceProfile profile, int bx, int by, int columnWidth) {
        // The pad layout choice decides how axis labels read, both here and in the tooltips.
        boolean pad = raw.usesGamepadLayout(profile);
        int axisCount = raw.axes(profile).length;
        Font font = host.font();

        // The axis cycles are sized to the widest label any channel could show.
        StickChannel[] channels = StickChannel.values();
        Component invertOn = Component.translatable("propwash.input.invert.short_on");
        Component invertOff = Component.translatable("propwash.input.invert.short_off");
        // The invert switch is sized to the wider of its two labels, so it does not change width
        // when toggled.
        int invertWidth = cycleWidth(Math.max(font.width(invertOn), font.width(invertOff)));
        List<List<Integer>> axisChoices = new ArrayList<>();
        int axisText = 0;
        for (StickChannel channel : channels) {
            ChannelMapping mapping = profile.channel(channel);
            List<Integer> axes = new ArrayList<>();
            // -1 stands for no axis and appears first in each channel's list.
            axes.add(-1);
            for (int a = 0; a < axisCount; a++) {
                axes.add(a);
            }
            // Keep a bound axis beyond the current axis count selectable.
            if (mapping.axis >= axisCount) {
                axes.add(mapping.axis);
            }
            axisChoices.add(axes);
            Component shortName = Component.translatable(channel.shortKey());
            for (int a : axes) {
                // One width for every channel's axis cycle: the widest label across all channels
                // and all their choices.
                axisText = Math.max(axisText, font.width(axisLabel(shortName, a, pad)));
            }
        }
        // The pairs per row are stored in the field and also used here.
        channelsPerRow = channelsPerRow(columnWidth, cycleWidth(axisText), invertWidth);
        int perRow = channelsPerRow;
        // For example, a column of 197 with two pairs per row gives (197 - 4) / 2 = 96 per pair.
        // The invert width is then capped at (96 - 2) / 2 = 47, so the axis cycle always keeps at
        // least half the pair.
        int pairWidth = (columnWidth - (perRow - 1) * 4) / perRow;
        invertWidth = Math.min(invertWidth, Math.max(0, pairWidth - 2) / 2);
        for (int i = 0; i < channels.length; i++) {
            StickChannel channel = channels[i];
            ChannelMapping mapping = profile.channel(channel);
            // Pairs fill row by row: i % perRow picks the column, with 4 px gaps, and i / perRow
            // picks the row, 16 px apart.
            int cx = bx + (i % perRow) * (pairWidth + 4);
            int cy = by + (i / perRow) * 16;
            Component name = Component.translatable(channel.translationKey());
            Component shortName = Component.translatable(channel.shortKey());
            // assignAxis reports the switches it moved off the chosen axis.
            host.addWidget(CycleButton.<Integer>builder(a -> axisLabel(shortName, a, pad),
                            mapping.axis)
                    .withValues(axisChoices.get(i))
                    // The caption carries the channel, so the box spends its width on the value.
                    .displayOnlyValue()
                    .withTooltip(a -> Tooltip.create(Component.translatable(
                            "propwash.input.channel_axis.tooltip", name,
                            a < 0 ? Component.translatable("propwash.input.binding.none")
                                    : InputLabels.axis(a, pad))))
                    .create(cx, cy, pairWidth - invertWidth - 2, 14, name, (button, value) -> {
                        // A full rebuild recreates every channel row from the updated profile,
                        // because moving an axis can change other channels and switches too.
                        List<SwitchFunction> moved = profile.assignAxis(channel, value);
                        noteMovedSwitches(moved, raw, profile);
                        mapper.reset();
                        markChanged();
                        rebuild();
                    }));
            host.addWidget(CycleButton.booleanBuilder(invertOn, invertOff,
                            mapping.invert)
                    .displayOnlyValue()
                    .withTooltip(v -> Tooltip.create(Component.translatable(
                            "propwash.input.invert.tooltip", name)))
                    .create(cx + pairWidth - invertWidth, cy, invertWidth, 14,
                            Component.translatable("propwash.input.invert"),
                            (button, value) -> {
                                // Inversion changes only this flag and the mapper's state; the
                                // layout does not change, so no rebuild is needed.
                                mapping.invert = value;
                                mapper.reset();
                                markChanged();
                            }));
        }
        // The row count is rounded up; five channels at two per row, for example, take three rows,
        // or 48 px.
        return by + ((channels.length + perRow - 1) / perRow) * 16;
    }

    /** Short channel name together with its axis. */
    private static Component axisLabel(Component shortName, int axis, boolean pad) {
        return Component.translatable("propwash.input.channel_axis", shortName,
                axis < 0 ? Component.translatable("propwash.input.axis_none_short")
                        : InputLabels.axisShort(axis, pad));
    }

    /** A cycle button is its text plus padding and the value arrows. */
    static int cycleWidth(int textWidth) {
        // For example, a 40 px label gives a 66 px cycle.
        return textWidth + 24 + 2;
    }

    /**
     * Channel pairs across the receiver column: two when half the column fits the axis cycle
     * plus the invert switch, one otherwise.
     */
    static int channelsPerRow(int columnWidth, int axisWidth, int invertWidth) {
        // For example, a column of 197 gives pairs of 96; an axis cycle of 66, the 2 px gap and a
        // 26 px switch need 94, so two pairs fit.
        int pairWidth = (columnWidth - 4) / 2;
        return pairWidth >= axisWidth + 2 + invertWidth ? 2 : 1;
    }

    /** Lines the status header needs at the given width. */
    static int statusLineCount(Font font, Component status, int width) {
        // Never less than one line, even when the text wraps to nothing.
        return Math.max(1, ThemeText.balanced(font, status, width).size());
    }

    /** Header block height: the status lines plus a small gap below them. */
    static int statusHeight(int lines) {
        // Each line is 10 px plus a 4 px gap; two lines give 24, and zero is treated as one,
        // giving 14.
        return Math.max(1, lines) * 10 + 4;
    }

    /** Say which switches the axis change moved and where they went, as one notice line. */
    private void noteMovedSwitches(List<SwitchFunction> affected, RawInput raw,
                                   DeviceProfile profile) {
        // An empty list leaves any current notice untouched.
        if (affected.isEmpty()) {
            return;
        }
        boolean pad = raw.usesGamepadLayout(profile);
        int axisCount = raw.axes(profile).length;
        MutableComponent text =
                Component.translatable("propwash.input.switches_moved");
        for (int i = 0; i < affected.size(); i++) {
            SwitchFunction function = affected.get(i);
            SwitchAssignment binding = profile.binding(function);
            // Each moved switch is listed with its new source, or none when it ended up unbound;
            // the first item follows a space and the rest follow commas.
            Component where = binding.bound()
                    ? InputLabels.source(SwitchSources.of(binding), profile, axisCount, pad,
                    raw.buttonCount())
                    : Component.translatable("propwash.input.binding.none");
            text.append(i == 0 ? " " : ", ").append(Component.translatable(
                    "propwash.input.switch_moved",
                    Component.translatable(function.translationKey()), where));
        }
        notice = text;
        noticeUntil = Util.getMillis() + NOTICE_MILLIS;
    }

    /**
     * The Auto, Keyboard and Mouse rows always come first, in that order, followed by the
     * connected devices.
     */
    private List<Choice> choices() {
        List<Choice> list = new ArrayList<>();
        list.add(new Choice("", Component.translatable("propwash.input.device.auto")));
        list.add(new Choice("keyboard", Component.translatable("propwash.input.keyboard")));
        list.add(new Choice("mouse", Component.translatable(
                "propwash.input.mouse_keyboard.short")));
        String selected = working().selectedGuid;
        // An empty selection or a keyboard selection already has a fixed row, so it needs no
        // missing-device row.
        boolean found = selected.isEmpty() || working().keyboardSelected();
        // Devices sharing a GUID are listed only once.
        Set<String> seen = new HashSet<>();
        for (DeviceInfo device : TransmitterInput.INSTANCE.devices()) {
            if (seen.add(device.guid())) {
                list.add(new Choice(device.guid(), InputLabels.deviceLabel(device)));
            }
            // The match is checked for every device, including duplicates skipped by the GUID set.
            found |= device.guid().equals(selected);
        }
        // A saved but unplugged transmitter still gets a row so its selection stays visible.
        if (!found) {
            // Without a stored profile, the missing row shows the raw selected GUID.
            DeviceProfile p = working().profile(selected);
            list.add(new Choice(selected, Component.translatable("propwash.input.device.missing",
                    p == null ? selected : InputLabels.profileName(p, selected))));
        }
        return list;
    }

    private void openWizard() {
        // Unsaved edits are written first, because the wizard starts from InputConfig.get(); its
        // result is committed and a device rescan is requested.
        if (dirty()) {
            save();
        }
        host.minecraft().gui.setScreen(new ReceiverWizardScreen(host.screen(),
                InputConfig.get(), result -> {
                    InputConfig.commit(result);
                    TransmitterInput.INSTANCE.rescanSoon();
                }));
    }

    @Override
    public void extract(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        // Without a scroll panel the clip reaches effectively unbounded downwards.
        g.enableScissor(x, y, x + width, scroll != null ? y + height : y + FLOW_HEIGHT);
        // The try/finally makes the scissor disabled even if drawing throws.
        try {
            extractClipped(g, mouseX, mouseY);
        } finally {
            g.disableScissor();
        }
    }

    /**
     * dt is the time in seconds since the last frame, capped at 0.1; 16 ms gives 0.016, and a
     * half-second stall is limited to 0.1. It is taken before the mouse-layout branch, so the
     * timestamp stays current in both layouts.
     */
    private void extractClipped(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        long nanos = Util.getNanos();
        float dt = physicsFrameNanos == 0 ? 0
                : Math.min(0.1f, (nanos - physicsFrameNanos) / 1_000_000_000f);
        physicsFrameNanos = nanos;
        Font font = host.font();
        // The mouse layout has its own draw path and skips the channel section below.
        if (mouseLayout && scroll != null) {
            extractMouse(g, font, mouseX, mouseY);
            return;
        }
        RawInput raw = raw();
        DeviceProfile profile = profile(raw);
        RadioSource source = RadioState.INSTANCE.source();

        extractStatus(g, font, y, mouseX, mouseY);
        extractStickMode(g, font, contentTop());
        if (macTitleY >= 0) {
            ThemeDraw.sectionTitle(g, font, Component.translatable(
                    "propwash.input.apple_gc.section"), x, contentTop() + macTitleY, columnWidth);
        }
        // bottom sits FLOW_HEIGHT below the top, so it caps only the loops below and in practice
        // never clips.
        int x0 = barsX;
        int y0 = barsY;
        int w = barsWidth;
        int bottom = y + FLOW_HEIGHT;
        ThemeDraw.sectionTitle(g, font, Component.translatable("propwash.input.tab.channels"), x0, y0, w);
        y0 += 14;

        // Stick bars first, then unmapped axes, then the button grid.
        if (raw != null && profile != null) {
            float[] axes = raw.axes(profile);
            boolean[] buttons = raw.buttons(profile);
            boolean pad = raw.usesGamepadLayout(profile);
            // The mapper receives dt, so its results depend on the frame time as well as on the
            // axes.
            StickPositions sticks = mapper.map(profile, axes, dt);
            y0 += InputGui.stickBars(g, font, x0, y0, w, sticks);
            // Unmapped axes get their own bars.
            boolean[] mapped = profile.mappedAxes(axes.length);
            int aux = 0;
            int labelWidth = InputGui.stickLabelWidth(font);
            // Spare axes are numbered from 1 in order, counting only unmapped ones; the loop stops
            // when the next 11 px bar would pass bottom.
            for (int i = 0; i < axes.length && y0 + 11 <= bottom; i++) {
                if (mapped[i]) continue;
                aux++;
                Component label = Component.translatable("propwash.input.aux", aux);
                InputGui.rawBar(g, font, x0, y0, w, label, labelWidth, axes[i], AUX_COLOR, false);
                // The label hit box covers the 10px bar only.
                if (mouseX >= x0 && mouseX < x0 + labelWidth
                        && mouseY >= y0 && mouseY < y0 + 10) {
                    ThemeText.tooltip(g, font, InputLabels.axis(i, pad), mouseX, mouseY);
                }
                y0 += 11;
            }
            // The button grid appears only with at least 20 px left for its title and a first row.
            if (buttons.length > 0 && y0 + 20 <= bottom) {
                y0 += 3;
                ThemeDraw.sectionTitle(g, font, Component.translatable("propwash.input.wizard.buttons"), x0, y0, w);
                y0 += 14;
                y0 += InputGui.buttonGrid(g, font, x0, y0, w, buttons, mouseX, mouseY,
                        i -> InputLabels.button(i, pad, raw.buttonCount()), -1);
            }
            reportBottom(y0);
        } else if (source == RadioSource.KEYBOARD) {
            y0 += InputGui.stickBars(g, font, x0, y0, w, RadioState.INSTANCE.sticks()) + 4;
            ThemeDraw.sectionTitle(g, font, Component.translatable(
                    "propwash.input.tab.keyboard_keys"), x0, y0, w);
            y0 += 14;
            reportBottom(y0 + InputGui.keyTable(g, font, x0, y0, w, bottom, List.of(
                    keyRow(StickChannel.THROTTLE, InputKeys.THROTTLE_UP, InputKeys.THROTTLE_DOWN),
                    keyRow(StickChannel.YAW, InputKeys.YAW_LEFT, InputKeys.YAW_RIGHT),
                    // Inverted pitch swaps the order of the pitch keys.
                    working().invertPitch
                            ? keyRow(StickChannel.PITCH, InputKeys.PITCH_BACK, InputKeys.PITCH_FORWARD)
                            : keyRow(StickChannel.PITCH, InputKeys.PITCH_FORWARD, InputKeys.PITCH_BACK),
                    keyRow(StickChannel.ROLL, InputKeys.ROLL_LEFT, InputKeys.ROLL_RIGHT),
                    new InputGui.KeyRow(Component.translatable("propwash.input.switch.arm"),
                            InputKeys.label(InputKeys.ARM)),
                    new InputGui.KeyRow(Component.translatable("propwash.input.tab.key_flight_mode"),
                            InputKeys.label(InputKeys.FLIGHT_MODE)))));
        } else {
            // Neutral sticks keep the section looking like the live view without a radio.
            y0 += InputGui.stickBars(g, font, x0, y0, w, StickPositions.IDLE) + 4;
            // The hint depends on whether TransmitterInput reports itself available.
            reportBottom(y0 + InputGui.wrapped(g, font,
                    TransmitterInput.INSTANCE.available() ? MacControllers.noDeviceHint(working(), true)
                            : Component.translatable("propwash.input.wizard.no_sdl"),
                    x0, y0, w, 0xFFB0B0B0));
        }
    }

    /** Top of the content area; scroll-relative in the mouse layout. */
    private int contentTop() {
        // Matches the origin that build used to record offsets.
        return scroll == null ? y : scroll.top();
    }

    /** Mouse layout: status and section titles, live preview, key table and scrollbar. */
    private void extractMouse(GuiGraphicsExtractor g, Font font, int mouseX, int mouseY) {
        // Title and diagram offsets are added to the panel top, so they move with scrolling; the
        // preview x is already absolute.
        ScrollPanel panel = scroll;
        if (panel == null) {
            return;
        }
        int top = panel.top();
        extractStatus(g, font, top, mouseX, mouseY);
        extractStickMode(g, font, top);
        if (mouseTitleY >= 0) {
            ThemeDraw.sectionTitle(g, font, Component.translatable(
                    "propwash.input.mouse.section"), x, top + mouseTitleY, columnWidth);
        }
        if (keyboardTitleY >= 0) {
            ThemeDraw.sectionTitle(g, font, Component.translatable(
                    "propwash.input.mouse.keyboard_section"), x, top + keyboardTitleY, columnWidth);
        }
        if (macTitleY >= 0) {
            ThemeDraw.sectionTitle(g, font, Component.translatable(
                    "propwash.input.apple_gc.section"), x, top + macTitleY, columnWidth);
        }

        int py = top + previewY;
        ThemeDraw.sectionTitle(g, font, Component.translatable(
                "propwash.input.mouse.preview.title"), previewX, py - 14, previewWidth);
        // The stick mode is set every frame, so the preview follows a mode change without waiting
        // for a reset.
        mousePreview.mode(working().stickMode());
        // The preview follows the current stick mode, mouse settings and pitch inversion.
        int used = mousePreview.extract(g, font, previewX, py, previewWidth, previewHeight,
                working().mouse, working().invertPitch, mouseX, mouseY);
        // The key table goes below the height the preview actually used, and is clipped at the
        // bottom of the tab.
        int ky = py + used + 6;
        ThemeDraw.sectionTitle(g, font, Component.translatable(
                "propwash.input.tab.keyboard_keys"), previewX, ky, previewWidth);
        ky += 14;
        InputGui.keyTable(g, font, previewX, ky, previewWidth, y + height, mouseKeyRows(working().mouse, working().invertPitch));
        panel.extractScrollbar(g);
    }

    private Status status() {
        // Checked in order: mouse layout, notice, live device, keyboard source, lost link, and
        // nothing. Notices never appear in the mouse layout because this branch returns first.
        if (mouseLayout) {
            // Active only once the keyboard source reports the mouse device.
            boolean active = RadioState.INSTANCE.source() == RadioSource.KEYBOARD
                    && "mouse".equals(RadioState.INSTANCE.deviceGuid());
            return new Status(Component.translatable(active
                    ? "propwash.input.tab.status_mouse"
                    : "propwash.input.tab.status_mouse_pending"),
                    active ? STATUS_COLOR_OK : STATUS_COLOR_WARNING, false);
        }

        // Notices replace the live status for a few seconds.
        if (notice != null && Util.getMillis() < noticeUntil) {
            return new Status(notice, STATUS_COLOR_WARNING, true);
        }
        RawInput raw = raw();
        if (raw != null) {
            // A device counts as set up only when its stored setup status is COMPLETED.
            boolean done = InputConfig.get().setupStatus(raw.device().guid())
                    == SetupStatus.COMPLETED;
            return new Status(Component.translatable(done
                            ? "propwash.input.tab.status_device"
                            : "propwash.input.tab.status_device_unset",
                            raw.device().displayName(), InputLabels.deviceTags(raw.device())),
                    done ? STATUS_COLOR_OK : STATUS_COLOR_WARNING, false);
        }
        if (RadioState.INSTANCE.source() == RadioSource.KEYBOARD) {
            boolean chosen = InputConfig.get().keyboardSelected();
            return new Status(Component.translatable(chosen
                            ? "propwash.input.tab.status_keyboard_selected"
                            : "propwash.input.tab.status_keyboard"),
                    chosen ? STATUS_COLOR_OK : STATUS_COLOR_WARNING, false);
        }
        if (TransmitterInput.INSTANCE.linkLost()) {
            return new Status(Component.translatable("propwash.input.tab.status_link_lost"), 0xFFF2665E, false);
        }
        return new Status(Component.translatable("propwash.input.no_radio"), 0xFFF2665E, false);
    }

    private void extractStatus(GuiGraphicsExtractor g, Font font, int top, int mouseX, int mouseY) {
        // Draws at most statusLines lines even when the text now wraps to more, and asks for a
        // rebuild whenever the count differs, so the widgets below move on the next build.
        Status status = status();
        List<FormattedCharSequence> lines = ThemeText.balanced(font, status.text(), statusWidth);
        if (Math.max(1, lines.size()) != statusLines) rebuildLater();
        int row = top;
        for (int i = 0; i < lines.size() && i < statusLines; i++) {
            ThemeText.text(g, font, lines.get(i), x, row, status.color());
            row += 10;
        }
        // Separator under the status lines.
        int bottom = top + statusLines * 10;
        ThemeDraw.separator(g, x, x + statusWidth, bottom);
        // The hover area reaches 2 px below the separator.
        boolean hovered = mouseX >= x && mouseX < x + statusWidth
                && mouseY >= top && mouseY < bottom + 2;
        if (hovered) {
            // The full text appears as a tooltip only for notices or when statusTooltip reports
            // the shown text as cut.
            ThemeText.tooltipWrapped(g, font, statusTooltip(status.text(),
                    status.text().getString(), status.notice()), STATUS_TOOLTIP_WIDTH, mouseX, mouseY);
        }
    }

    /**
     * With the X axis on yaw, mouse X drives yaw and the side keys drive roll; otherwise the two
     * swap. The seven rows match MOUSE_KEY_ROWS, which finishMouseLayout uses to size the content.
     */
    static List<InputGui.KeyRow> mouseKeyRows(MouseSettings mouse, boolean invertPitch) {
        boolean yaw = mouse.xAxis == MouseAxis.YAW;
        Component mouseX = Component.translatable("propwash.input.mouse.key.mouse_x");
        Component mouseY = Component.translatable(invertPitch
                ? "propwash.input.mouse.key.mouse_y_inverted"
                : "propwash.input.mouse.key.mouse_y");
        // Throttle keys, plus the wheel when it drives the throttle.
        Component throttleKeys = Component.translatable("propwash.input.tab.key_pair",
                InputKeys.label(InputKeys.THROTTLE_UP), InputKeys.label(InputKeys.THROTTLE_DOWN));
        // When the wheel drives the throttle, the throttle row mentions it together with the keys.
        Component throttle = mouse.wheelThrottle()
                ? Component.translatable("propwash.input.mouse.key.with_wheel", throttleKeys)
                : throttleKeys;
        Component sideKeys = Component.translatable("propwash.input.tab.key_pair",
                InputKeys.label(InputKeys.YAW_LEFT), InputKeys.label(InputKeys.YAW_RIGHT));
        return List.of(
                new InputGui.KeyRow(Component.translatable(StickChannel.THROTTLE.translationKey()), throttle),
                new InputGui.KeyRow(Component.translatable(StickChannel.YAW.translationKey()),
                        yaw ? mouseX : sideKeys),
                new InputGui.KeyRow(Component.translatable(StickChannel.PITCH.translationKey()), mouseY),
                new InputGui.KeyRow(Component.translatable(StickChannel.ROLL.translationKey()),
                        yaw ? sideKeys : mouseX),
                new InputGui.KeyRow(Component.translatable("propwash.input.mouse.key.center"),
                        InputKeys.label(InputKeys.MOUSE_CENTER)),
                new InputGui.KeyRow(Component.translatable("propwash.input.switch.arm"),
                        InputKeys.label(InputKeys.ARM)),
                new InputGui.KeyRow(Component.translatable("propwash.input.tab.key_flight_mode"),
                        InputKeys.label(InputKeys.FLIGHT_MODE)));
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // In the mouse layout the preview gets the click first; otherwise the click goes to the
        // panel, if there is one.
        if (mouseLayout && mousePreview.mouseClicked(event.x(), event.y(), event.button())) {
            return true;
        }
        return scroll != null && scroll.mouseClicked(event.x(), event.y());
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        // The release goes to both the preview and the panel and returns false, so other handlers
        // still receive it.
        mousePreview.mouseReleased();
        if (scroll != null) {
            scroll.mouseReleased();
        }
        return false;
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dx, double dy) {
        // While the preview is dragging, the drag is consumed and the panel does not scroll.
        if (mousePreview.dragging()) {
            return true;
        }
        if (scroll != null && scroll.mouseDragged(event.y())) {
            // The new offset is saved so the next build keeps the scroll position.
            scrollOffset = scroll.offset();
            return true;
        }
        return false;
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // The wheel scrolls only inside the panel's rect, and only when the panel accepts the
        // scroll.
        if (scroll != null && scroll.rect().containsPoint((int) mouseX, (int) mouseY)
                && scroll.scroll(scrollY)) {
            scrollOffset = scroll.offset();
            return true;
        }
        return false;
    }

    @Override
    public boolean scrollsItself() {
        return scroll != null;
    }

    @Override
    public boolean contentAbove() {
        return scroll != null && scroll.offset() > 0;
    }

    @Override
    public boolean contentBelow() {
        return scroll != null && scroll.offset() < scroll.maxOffset();
    }

    @Override
    public int clipBottom() {
        // Integer.MAX_VALUE reports no bottom clip in the flow layout.
        return scroll != null ? scroll.clipBottom() : Integer.MAX_VALUE;
    }

    @Override
    public boolean reveal(AbstractWidget widget) {
        // After the panel scrolls a widget into view, the offset is saved for later builds.
        if (scroll != null && scroll.reveal(widget)) {
            scrollOffset = scroll.offset();
            return true;
        }
        return false;
    }

    /** The live mouse preview. */
    public MousePreview mousePreview() {
        return mousePreview;
    }

    /** True while Mouse + Keyboard owns the tab. */
    public boolean mouseLayout() {
        return mouseLayout;
    }

    /** The status text shown as a tooltip, or null if it fits and carries no notice. */
    static @Nullable Component statusTooltip(Component status, String shown, boolean notice) {
        // Notices always get the tooltip; other text gets it only when ThemeText.cut reports that
        // the shown string was shortened.
        return notice || ThemeText.cut(status, shown) ? status : null;
    }

    private static InputGui.KeyRow keyRow(StickChannel channel, KeyMapping first,
                                          KeyMapping second) {
        return new InputGui.KeyRow(Component.translatable(channel.translationKey()),
                Component.translatable("propwash.input.tab.key_pair",
                        InputKeys.label(first), InputKeys.label(second)));
    }

    @Override
    public void resetDefaults() {
        // With a live device, its receiver settings are reset to the defaults for its gamepad
        // capability, its axis count and the current stick mode. Switches on the previous stick
        // axes are then moved off and reported. Global settings reset in every case, while the
        // stick mode itself is kept.
        RawInput raw = raw();
        DeviceProfile profile = profile(raw);
        if (raw != null && profile != null) {
            var sticksBefore = profile.stickAxes();
            profile.copyReceiverFrom(ProfileDefaults.reset(profile, raw.gamepadCapable(),
                    raw.axisCount(), working().stickMode()));
            noteMovedSwitches(profile.moveSwitchesOffSticks(sticksBefore), raw, profile);
        }
        working().keyboardFallback = true;
        working().appleGameController = false;
        working().invertPitch = false;
        working().keyboard = new KeyboardSettings();
        working().mouse = new MouseSettings();
        mousePreview.reset();
        mapper.reset();
        markChanged();
        rebuild();
    }

    @FunctionalInterface
    private interface FloatSink {
        void accept(float value);
    }

    /**
     * The notice flag makes the status tooltip show even when the text fits.
     */
    private record Status(Component text, int color, boolean notice) {
    }

    /**
     * Equality and hash use only the GUID, so two rows for the same device are equal whatever
     * their labels say.
     */
    private record Choice(String guid, Component label) {
        @Override
        public boolean equals(Object o) {
            return o instanceof Choice other && other.guid.equals(guid);
        }

        @Override
        public int hashCode() {
            return guid.hashCode();
        }
    }
}
