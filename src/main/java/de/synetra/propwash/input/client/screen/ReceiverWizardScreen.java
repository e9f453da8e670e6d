/*
 * Runs a paged setup for a transmitter or gamepad over a copy of the input config. init() sizes
 * the window and builds the current Page's widgets. Each frame, extractRenderState() maps the
 * previewed device's axes and buttons, feeds the active detector through updateDetection() and
 * draws that page, while tick() watches for the open device or device list changing. Navigation
 * goes through goTo(), which clears per-page state before rebuildWidgets() runs init() again.
 * Detectors and the calibration recorder write into the working copy's DeviceProfile, which onDone
 * receives only from finish(); any other close runs onCancel from removed().
 */
package de.synetra.propwash.input.client.screen;

import de.synetra.propwash.content.Numbers;
import de.synetra.propwash.input.CalibrationRecorder;
import de.synetra.propwash.input.ChannelMapping;
import de.synetra.propwash.input.ChannelMath;
import de.synetra.propwash.input.DetectionStage;
import de.synetra.propwash.input.DeviceProfile;
import de.synetra.propwash.input.InputConfig;
import de.synetra.propwash.input.ProfileDefaults;
import de.synetra.propwash.input.RemoteDemo;
import de.synetra.propwash.input.SetupStatus;
import de.synetra.propwash.input.StickChannel;
import de.synetra.propwash.input.StickDetector;
import de.synetra.propwash.input.StickMapper;
import de.synetra.propwash.input.StickMode;
import de.synetra.propwash.input.StickPositions;
import de.synetra.propwash.input.SwitchAssignment;
import de.synetra.propwash.input.SwitchDetector;
import de.synetra.propwash.input.SwitchEvaluator;
import de.synetra.propwash.input.SwitchFunction;
import de.synetra.propwash.input.SwitchSource;
import de.synetra.propwash.input.ThrottleDetector;
import de.synetra.propwash.input.ThrottleMode;
import de.synetra.propwash.input.client.DeviceInfo;
import de.synetra.propwash.input.client.InputKeys;
import de.synetra.propwash.input.client.MacControllers;
import de.synetra.propwash.input.client.RawInput;
import de.synetra.propwash.input.client.StickModes;
import de.synetra.propwash.input.client.TransmitterInput;
import de.synetra.propwash.input.client.screen.remote.RemoteDemoView;
import de.synetra.propwash.ui.TextFit;
import de.synetra.propwash.ui.client.config.StepSlider;
import de.synetra.propwash.ui.client.theme.Palette;
import de.synetra.propwash.ui.client.theme.ThemeDraw;
import de.synetra.propwash.ui.client.theme.ThemeStats;
import de.synetra.propwash.ui.client.theme.ThemeText;
import de.synetra.propwash.ui.client.theme.ThemedScreen;
import de.synetra.propwash.ui.client.widget.NumberInput;
import de.synetra.propwash.ui.client.widget.ScrollArea;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.CycleButton;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Util;

import org.jspecify.annotations.Nullable;

/**
 * Five-step receiver setup: mode, device, channels, calibration and switches, in one centred
 * window with a live preview of the selected device.
 */
public final class ReceiverWizardScreen extends Screen implements ThemedScreen {
	/**
	 * Vertical spaces in pixels that init() uses to place the header, content, status line and
	 * footer; the no-device page's window height is the sum of these four plus the measured hint
	 * text.
	 */
	private static final int HEADER_SPACE = 36;
	private static final int DEVICE_ROW = 26;
	private static final int STATUS_SPACE = 18;
	private static final int FOOTER_SPACE = 30;
	/**
	 * Offset below contentTop where the device page's scroll area starts: below the device button
	 * (24), the layout and throttle row (24) and the slider row (20), plus a small gap.
	 */
	private static final int DEVICE_LIVE_TOP = 72;
	/**
	 * Extra gap between footer slot 0 and the right-aligned pair of slots 1 and 2; footer()
	 * subtracts it before splitting the width into three.
	 */
	private static final int FOOTER_GROUP_GAP = 16;
	/**
	 * Lower bound for the shrunken no-device window, so a short hint still gets a usable frame.
	 */
	private static final int MIN_WINDOW = 140;

	/** Channels, in prompt (and display) order. */
	private static final StickChannel[] CHANNELS = StickChannel.values();

	/** The switch functions the wizard binds: flight functions except blackbox, VTX power and accessory actions. */
	private static final SwitchFunction[] ALL_FUNCTIONS = SwitchFunction.flightFunctions().stream()
			.filter(f -> f != SwitchFunction.BLACKBOX && f != SwitchFunction.VTX_POWER && !f.accessoryAction())
			.toArray(SwitchFunction[]::new);

	/**
	 * Used by functions() while Mode 3D is not unlocked in the live InputConfig.
	 */
	private static final SwitchFunction[] FUNCTIONS_WITHOUT_3D =
			Arrays.stream(ALL_FUNCTIONS).filter(f -> f != SwitchFunction.MODE_3D).toArray(SwitchFunction[]::new);

	/**
	 * How long setStatus() keeps a message visible, in milliseconds.
	 */
	private static final long STATUS_MILLIS = 4000;
	/**
	 * Maximum wrap width and title-to-text gap of the finish-without-arm question.
	 */
	private static final int NO_ARM_TEXT_WIDTH = 300;
	private static final int NO_ARM_GAP = 6;
	/**
	 * Window after the first reset press in which a second press really resets the profile.
	 */
	private static final long CONFIRM_MILLIS = 3000L;
	/**
	 * Row pitch of the check page's channel rows; the invert toggles and the micros bars both step
	 * by it.
	 */
	private static final int CHECK_ROW = 16;
	/**
	 * The throttle travel bar row and the end-label row below it; throttleFeedbackTop() and
	 * drawThrottleTravel() both add these two so the confirm buttons line up with the drawn text.
	 */
	private static final int TRAVEL_ROW = 12;
	private static final int END_LABEL_ROW = 10;
	private static final int COLUMN_GAP = 10;
	private static final int DEMO_GAP = 6;
	/**
	 * Height cap for most demo placements; on the channel page the cap is max(170, min(240, column
	 * width)), so a wide column lets the demo grow up to DEMO_TALL_HEIGHT.
	 */
	private static final int DEMO_MAX_HEIGHT = 170;
	private static final int DEMO_TALL_HEIGHT = 240;
	/**
	 * Bounds of the side demo's width in sideDemoWidth(); below the minimum the demo moves under
	 * the text instead.
	 */
	private static final int DEMO_SIDE_MIN = 96;
	private static final int DEMO_SIDE_MAX = 170;
	/**
	 * Switch row heights: 12 is the least that still fits, 14 the least when room is also kept for
	 * the demo, 22 the most, and 20 the height from which a cramped row stacks its name above its
	 * binding.
	 */
	private static final int SWITCH_ROW_MIN = 12;
	private static final int SWITCH_ROW_WITH_DEMO = 14;
	private static final int SWITCH_ROW_MAX = 22;
	private static final int SWITCH_ROW_STACKED = 20;
	/**
	 * Binding column widths: under SWITCH_BINDING_MIN the rows may stack, and SWITCH_BINDING_ROOM
	 * is the width switchCramped() and switchNameWidth() keep for the binding text.
	 */
	private static final int SWITCH_BINDING_MIN = 90;
	private static final int SWITCH_BINDING_ROOM = 74;
	/**
	 * Least height under the switch rows for the idle demo to be drawn there; below it the demo
	 * only appears in the hover card.
	 */
	private static final int IDLE_DEMO_MIN = 76;
	/**
	 * Size caps of the floating switch card drawn next to a hovered or listening row.
	 */
	private static final int CARD_MAX_WIDTH = 210;
	private static final int CARD_MAX_HEIGHT = 160;
	private static final int CONFIRM_BUTTON_HEIGHT = 16;

	/**
	 * The screen returned to on finish or close; may be null.
	 */
	private final @Nullable Screen parent;
	/**
	 * Receives the working copy, called only from finish().
	 */
	private final Consumer<InputConfig> onDone;
	/**
	 * The result of base.copy() made in the constructor; every edit the wizard makes lands here.
	 */
	private final InputConfig working;
	/**
	 * Run once from removed() when the screen closes without finishing; a no-op unless forDevice()
	 * sets it.
	 */
	private Runnable onCancel = () -> {};
	/** The device whose input the wizard previews. */
	private String previewGuid;
	/**
	 * Set by finish() and by removed() itself, so onCancel runs at most once and never after a
	 * finish.
	 */
	private boolean finished;
	/** Stepping into the mouse-keyboard setup screen hands control there; it returns here. */
	private boolean steppingAside;

	/**
	 * The step being shown; change it through goTo() so its per-page state is reset.
	 */
	private Page page = Page.MODE;
	/**
	 * Guid of the raw device seen at the last init or tick, empty when none; tick() compares
	 * against it to notice a device change.
	 */
	private String activeGuid = "";
	/**
	 * Snapshot of signature() from the last init; tick() rebuilds the widgets when the connected
	 * devices or the open device differ from it.
	 */
	private String deviceSignature = "";

	/**
	 * Index into CHANNELS of the channel being detected; equal to CHANNELS.length once every
	 * channel is done, which turns the channel page into the check page.
	 */
	private int channelIndex;
	/**
	 * Created lazily by updateDetection() for the current channel and cleared when the channel
	 * advances or the page restarts.
	 */
	private @Nullable StickDetector detector;
	/**
	 * Axes already taken in this pass, handed to each new StickDetector; it grows on demand
	 * through claim() and updateDetection().
	 */
	private boolean[] claimedAxes = new boolean[0];
	/**
	 * Per-channel result labels from this pass; drawChannelList() shows them in place of the
	 * stored mapping, and goTo(CHANNELS) clears them.
	 */
	private final EnumMap<StickChannel, Component> channelResults = new EnumMap<>(StickChannel.class);

	/**
	 * Calibration phase: CENTER until the centre is captured, EXTREMES while the recorder
	 * observes, REVIEW after applying.
	 */
	private Calibration calibration = Calibration.CENTER;
	/**
	 * Created by captureCenter(); null in the CENTER phase.
	 */
	private @Nullable CalibrationRecorder recorder;

	/**
	 * The function whose switch is being captured; set and cleared together with switchDetector.
	 */
	private @Nullable SwitchFunction listening;
	private @Nullable SwitchDetector switchDetector;

	private final StickMapper previewMapper = new StickMapper();
	private final SwitchEvaluator previewSwitches = new SwitchEvaluator();
	/**
	 * Time of the previous frame; zero until the first frame so that frame's dt is zero.
	 */
	private long physicsFrameNanos;
	private StickPositions previewSticks = StickPositions.IDLE;
	/**
	 * Bit set of switch functions the preview evaluator reports on, read with
	 * SwitchEvaluator.isSet().
	 */
	private int previewBits;

	/** The animated remote demo, driven by the active step. */
	private final RemoteDemoView demo = new RemoteDemoView();
	/** Whether the channel step currently asks for the throttle's end direction. */
	private boolean confirming;
	/** Whether the switch step asks to finish without an arm binding. */
	private boolean confirmNoArm;
	/**
	 * The status message, its colour and the millisecond until which it shows; a statusUntil of 0
	 * hides it.
	 */
	private Component status = Component.empty();
	private int statusColor = -5197648;
	private long statusUntil;
	/** Whether the last switch guide line was measured too wide to fit. */
	private boolean switchGuideCut;
	/** Until this millisecond, the reset button asks for confirmation instead of resetting. */
	private long resetConfirmUntil;

	/**
	 * Layout computed in init(): the panel's left edge and width, where content starts, the footer
	 * buttons' top and the window's vertical bounds.
	 */
	private int left;
	private int panelWidth;
	private int contentTop;
	private int footerY;
	private int windowTop;
	private int windowBottom;
	/**
	 * Scroll area of the device page's live view; deviceAreaShown is reset every frame and set
	 * only while drawDevice() draws it, and gates the area's key, click and wheel handling.
	 */
	private final ScrollArea deviceArea = new ScrollArea();
	private boolean deviceAreaShown;

	/** Where each mode card was drawn this frame. */
	private final EnumMap<StickMode, int[]> modeCards = new EnumMap<>(StickMode.class);
	/** The header's step-1 label as it was drawn; clicking it returns to the mode step. */
	private int[] modeStepBounds = new int[0];

	/**
	 * All edits go to the result of base.copy(), which onDone later receives; the preview starts
	 * on the configured selection and the demo on its stick mode.
	 */
	public ReceiverWizardScreen(@Nullable Screen parent, InputConfig base, Consumer<InputConfig> onDone) {
		super(Component.translatable("propwash.input.wizard.title"));
		this.parent = parent;
		this.working = base.copy();
		this.onDone = onDone;
		this.previewGuid = this.working.selectedGuid;
		this.demo.mode(this.working.stickMode());
	}

	/** Opens the wizard previewing the given device. */
	public static ReceiverWizardScreen forDevice(
			@Nullable Screen parent, String guid, Consumer<InputConfig> onDone, Runnable onCancel) {
		// Starts from the live config rather than a caller's copy.
		ReceiverWizardScreen screen = new ReceiverWizardScreen(parent, InputConfig.get(), onDone);
		// Only a specific selection is replaced by guid; an empty (automatic) selection stays
		// automatic while the wizard still previews guid.
		if (!screen.working.selectedGuid.isEmpty()) {
			screen.working.selectedGuid = guid;
		}
		screen.previewGuid = guid;
		screen.onCancel = onCancel;
		// Asks the input layer to preview this device right away; tick() repeats the request every
		// tick.
		TransmitterInput.INSTANCE.requestPreview(guid);
		return screen;
	}

	/** The device the wizard previews. */
	public String previewGuid() {
		return previewGuid;
	}

	/**
	 * Commits the finished config as the live one and asks for a device rescan; cancelling leaves
	 * the live config as it was.
	 */
	public static ReceiverWizardScreen standalone(@Nullable Screen parent) {
		return new ReceiverWizardScreen(parent, InputConfig.get(), result -> {
			InputConfig.commit(result);
			TransmitterInput.INSTANCE.rescanSoon();
		});
	}

	public InputConfig working() {
		return working;
	}

	public Page page() {
		return page;
	}

	public StickMode chosenMode() {
		return working.stickMode();
	}

	/** Picks a mode like its card does, without mouse coordinates. */
	public void chooseMode(StickMode mode) {
		// The change's target mode drives the demo; the preview mapper is reset so the sticks
		// restart under the new mode, and the rebuild refreshes the mode-dependent footer button.
		InputConfig.StickModeChange change = working.changeStickMode(mode);
		demo.mode(change.to());
		previewMapper.reset();
		rebuildWidgets();
	}

	/** Where the mode step last drew this mode's card. */
	public int @Nullable [] modeCard(StickMode mode) {
		return modeCards.get(mode);
	}

	/** The prompt for a channel in the chosen stick mode. */
	public Component channelPrompt(StickChannel channel) {
		return StickModes.prompt(channel, working.stickMode());
	}

	/** The channel being detected, or null outside the channel step. */
	public @Nullable StickChannel currentChannel() {
		// Null both outside the channel page and on the check page after the last channel.
		return page == Page.CHANNELS && channelIndex < CHANNELS.length ? CHANNELS[channelIndex] : null;
	}

	/** The current detector's stage, or null before it exists. */
	public @Nullable DetectionStage detectionStage() {
		StickDetector current = detector;
		return current == null ? null : current.stage();
	}

	/** The preview mapper's stick positions. */
	public StickPositions previewSticks() {
		return previewSticks;
	}

	public RemoteDemoView demo() {
		return demo;
	}

	/** Whether the channel step is waiting for the throttle's end direction. */
	public boolean confirmingThrottle() {
		return confirming;
	}

	/** Whether the last switch guide line was measured too wide. */
	public boolean switchGuideCut() {
		return switchGuideCut;
	}

	/** The calibration phase's name. */
	public String calibrationStep() {
		return calibration.name();
	}

	/** The function whose switch is being captured, or null. */
	public @Nullable SwitchFunction listening() {
		return listening;
	}

	/** Whether the switch rows leave room for the demo below them. */
	public boolean switchDemoRoom() {
		// True when the space left below the switch rows reaches IDLE_DEMO_MIN, the same test
		// drawSwitches() uses to draw the demo there.
		return switchArea() >= IDLE_DEMO_MIN;
	}

	public void clearStatus() {
		// Hides the status line by moving its expiry to the epoch, so statusShown() turns false.
		statusUntil = 0;
	}

	public boolean statusShown() {
		return Util.getMillis() < statusUntil;
	}

	@Override
	protected void init() {
		// init() also runs when the wizard is shown again after the mouse step, so the flag only
		// covers the time spent away.
		steppingAside = false;
		// The panel is at most 440 wide and keeps 8 px each side: width 300 gives 284 at left 8,
		// width 1000 gives 440 at left 280.
		panelWidth = Math.min(width - 16, 440);
		left = (width - panelWidth) / 2;
		RawInput raw = TransmitterInput.INSTANCE.raw();
		// Recorded here so tick() can tell when the open device changes.
		activeGuid = raw == null ? "" : raw.device().guid();
		deviceSignature = signature();
		DeviceProfile profile = profile(raw);
		/* The window shrinks to fit the no-device page's text; every other page uses the
		 * full height. */
		int windowHeight = height - 4;
		// Example: with 20 px of hint text the content is 36 + 26 + 20 + 18 + 30 = 130, clamped up
		// to 140 and never above height - 4.
		if (page == Page.DEVICE && (raw == null || profile == null)) {
			int content = HEADER_SPACE
					+ DEVICE_ROW
					+ noDeviceTextHeight()
					+ STATUS_SPACE
					+ FOOTER_SPACE;
			windowHeight = Math.clamp(content, MIN_WINDOW, windowHeight);
		}
		windowTop = (height - windowHeight) / 2;
		windowBottom = windowTop + windowHeight;
		contentTop = windowTop + HEADER_SPACE;
		// The footer buttons sit 6 px into the footer space, which the footer bar drawn at footerY
		// - 4 encloses.
		footerY = windowBottom - FOOTER_SPACE + 6;
		// Each page adds only its own widgets; rebuildWidgets() clears the previous set before
		// calling init() again.
		switch (page) {
			case MODE -> initMode(raw, profile);
			case DEVICE -> initDevice(raw, profile);
			case CHANNELS -> initChannels(profile);
			case CALIBRATE -> initCalibrate(profile);
			case SWITCHES -> initSwitches(raw, profile);
		}
	}

	/** The no-device page's text height at the window's width, so the frame fits the text. */
	private int noDeviceTextHeight() {
		// Must measure the same paragraphs and 6 px gaps that drawDevice() draws on the no-device
		// page, or the shrunken window will cut or pad the text.
		if (working.mouseSelected()) {
			return ThemeText.wrappedHeight(font, mouseIntro(), panelWidth) + 6;
		}
		int text = ThemeText.wrappedHeight(
				font,
				Component.translatable(TransmitterInput.INSTANCE.available()
						? "propwash.input.wizard.no_device"
						: "propwash.input.wizard.no_sdl"),
				panelWidth) + 6;
		text += ThemeText.wrappedHeight(
				font,
				MacControllers.noDeviceHint(working, false),
				panelWidth) + 6;
		if (working.keyboardFallback || working.keyboardSelected()) {
			text += ThemeText.wrappedHeight(
					font,
					Component.translatable(
							"propwash.input.wizard.keyboard_hint",
							InputKeys.label(InputKeys.THROTTLE_UP),
							InputKeys.label(InputKeys.ARM)),
					panelWidth);
		}
		return text;
	}

	/**
	 * Looks up the working config's profile for the open device through profileOrCreate(), passing
	 * its guid, name, gamepad default and axis count; null when no device is open.
	 */
	private @Nullable DeviceProfile profile(@Nullable RawInput raw) {
		if (raw == null) {
			return null;
		}
		DeviceInfo device = raw.device();
		return working.profileOrCreate(device.guid(), device.name(), device.gamepadByDefault(), raw.axisCount());
	}

	private Button footer(int slot, Component label, Button.OnPress press) {
		// Three equal buttons: slot 0 at the left edge, slots 1 and 2 right-aligned 4 px apart.
		// With panelWidth 440, w = 420 / 3 = 140, so slot 1 starts at left + 156 and slot 2 at
		// left + 300, leaving a 16 px gap after slot 0.
		int w = (panelWidth - 4 - FOOTER_GROUP_GAP) / 3;
		int x = slot == 0 ? left : left + panelWidth - (3 - slot) * w - ((2 - slot) * 4);
		return addRenderableWidget(Button.builder(label, press).bounds(x, footerY, w, 20).build());
	}

	private void initMode(@Nullable RawInput raw, @Nullable DeviceProfile profile) {
		StickMode mode = working.stickMode();
		// The apply-pad button appears only when the open gamepad's sticks differ from the chosen
		// mode's pad defaults.
		if (padCustomised(raw, profile)) {
			Button apply = footer(0, Component.translatable("propwash.input.wizard.mode.apply_pad", StickModes.name(mode)), b -> applyPadSticks());
			apply.setTooltip(Tooltip.create(Component.translatable("propwash.input.wizard.mode.apply_pad.tooltip", StickModes.name(mode))));
		}
		footer(1, CommonComponents.GUI_CANCEL, b -> onClose());
		footer(2, Component.translatable("propwash.input.wizard.next"), b -> goTo(Page.DEVICE));
	}

	/** A gamepad whose sticks differ from the chosen mode's default pad layout. */
	private boolean padCustomised(@Nullable RawInput raw, @Nullable DeviceProfile profile) {
		return raw != null && profile != null && raw.usesGamepadLayout(profile)
				&& !ProfileDefaults.padSticksMatch(profile, working.stickMode());
	}

	/** Applies the chosen mode's default pad stick layout to the open device. */
	private void applyPadSticks() {
		// Looks the device up at press time, since it may have changed since the button was built.
		RawInput raw = TransmitterInput.INSTANCE.raw();
		DeviceProfile profile = profile(raw);
		if (raw == null || profile == null) {
			return;
		}
		StickMode mode = working.stickMode();
		// Rewrites the open profile's stick mapping; the rebuild then drops the apply button
		// because the sticks now match.
		ProfileDefaults.applyPadSticks(profile, mode);
		previewMapper.reset();
		setStatus(Component.translatable("propwash.input.wizard.mode.pad_applied", StickModes.name(mode)), -10762149);
		rebuildWidgets();
	}

	/** The mode step's detail line: radio wording, or the pad mapping for gamepad layouts. */
	private Component modeNote(@Nullable RawInput raw, @Nullable DeviceProfile profile) {
		if (raw == null || profile == null || !raw.usesGamepadLayout(profile)) {
			return Component.translatable("propwash.input.wizard.mode.radio");
		}
		return Component.translatable(padCustomised(raw, profile)
				? "propwash.input.wizard.mode.gamepad_custom"
				: "propwash.input.wizard.mode.gamepad");
	}

	/** The mode step: intro, selectable layout cards, and the chosen layout in prose. */
	private void drawMode(GuiGraphicsExtractor g, @Nullable RawInput raw, @Nullable DeviceProfile profile, int mouseX, int mouseY) {
		StickMode chosen = working.stickMode();
		int y = contentTop;
		int bottom = footerY - STATUS_SPACE - 2;
		Component intro = Component.translatable("propwash.input.wizard.mode.intro");
		Component line = Component.translatable("propwash.input.stick_mode.line", StickModes.name(chosen), StickModes.layout(chosen));
		Component note = modeNote(raw, profile);
		// Measured before drawing so the cards can be sized to leave room for all three text
		// blocks.
		int textHeight = ThemeText.wrappedHeight(font, intro, panelWidth) + ThemeText.wrappedHeight(font, line, panelWidth) + ThemeText.wrappedHeight(font, note, panelWidth);
		y += InputGui.wrapped(g, font, intro, left, y, panelWidth, -17664) + 6;
		StickMode[] modes = StickMode.values();
		int gap = 6;
		// Four columns when each card can be at least 64 wide, else two: panelWidth 440 gives (440
		// - 18) / 4 = 105, panelWidth 200 gives 45 and so two columns.
		int columns = (panelWidth - 3 * gap) / 4 >= 64 ? 4 : 2;
		int rows = modes.length / columns;
		int cardWidth = (panelWidth - (columns - 1) * gap) / columns;
		// The 16 covers the 6, 4 and 6 px gaps around the text blocks; inter-row gaps come off
		// before dividing by rows.
		int room = bottom - y - textHeight - 16 - (rows - 1) * gap;
		// Card height follows the room and the diagram's preferred height for the card width, held
		// within 58 to 104.
		int cardHeight = Math.clamp(Math.min(room / rows, StickModeDiagram.cardHeight(cardWidth)), 58, 104);
		modeCards.clear();
		for (int i = 0; i < modes.length; i++) {
			int x0 = left + (i % columns) * (cardWidth + gap);
			int y0 = y + (i / columns) * (cardHeight + gap);
			int x1 = x0 + cardWidth;
			int y1 = y0 + cardHeight;
			boolean hovered = mouseX >= x0 && mouseX < x1 && mouseY >= y0 && mouseY < y1;
			StickModeDiagram.extractCard(g, font, modes[i], x0, y0, x1, y1, modes[i] == chosen, hovered);
			modeCards.put(modes[i], new int[] {x0, y0, x1, y1});
		}
		y += rows * cardHeight + (rows - 1) * gap + 6;
		y += InputGui.wrapped(g, font, line, left, y, panelWidth, -17664) + 4;
		y += InputGui.wrapped(g, font, note, left, y, panelWidth, -5197648) + 6;
		// The tour demo is drawn only when at least 56 px remain above the status line.
		if (footerY - STATUS_SPACE - y >= 56) {
			demo.show(RemoteDemo.Motion.TOUR);
			extractBottomDemo(g, y);
		}
	}

	/** Clicking a card picks its mode. */
	private boolean clickMode(double mouseX, double mouseY) {
		// A hit on the already chosen card still returns true, so the click is consumed without
		// rebuilding.
		for (var entry : modeCards.entrySet()) {
			int[] r = entry.getValue();
			if (mouseX >= r[0] && mouseX < r[2] && mouseY >= r[1] && mouseY < r[3]) {
				if (entry.getKey() != working.stickMode()) {
					chooseMode(entry.getKey());
				}
				return true;
			}
		}
		return false;
	}

	/** Keyboard selection of a mode card. */
	private boolean keyMode(int key) {
		StickMode current = working.stickMode();
		StickMode next = null;
		// Keys 30 to 33 pick modes 1 to 4 directly; 80 steps one mode down and 79 one up, stopping
		// at 1 and 4.
		if (key >= 30 && key <= 33) {
			next = StickMode.byNumber(key - 30 + 1);
		} else if (key == 80) {
			next = StickMode.byNumber(Math.max(1, current.number() - 1));
		} else if (key == 79) {
			next = StickMode.byNumber(Math.min(4, current.number() + 1));
		}
		if (next == null) {
			return false;
		}
		if (next != current) {
			chooseMode(next);
		}
		return true;
	}

	private void initDevice(@Nullable RawInput raw, @Nullable DeviceProfile profile) {
		int y = contentTop;
		// The first entry is the automatic choice, so current falls back to it when no entry
		// matches the selected guid.
		List<DeviceChoice> choices = deviceChoices();
		DeviceChoice current = choices.getFirst();
		for (DeviceChoice choice : choices) {
			if (choice.guid().equals(working.selectedGuid)) {
				current = choice;
			}
		}
		// DeviceChoice equality is by guid, so the matched entry is found among the values
		// whatever its label.
		addRenderableWidget(CycleButton.builder(DeviceChoice::label, current)
				.withValues(choices)
				.withTooltip(v -> Tooltip.create(Component.translatable("propwash.input.device.tooltip")))
				.create(left, y, panelWidth, 20, Component.translatable("propwash.input.device"), (button, v) -> selectDevice(v.guid())));
		y += 24;
		if (raw != null && profile != null) {
			int half = (panelWidth - 4) / 2;
			CycleButton<Boolean> layout = CycleButton
					.booleanBuilder(Component.translatable("propwash.input.layout.gamepad"), Component.translatable("propwash.input.layout.joystick"), raw.usesGamepadLayout(profile))
					.withTooltip(v -> Tooltip.create(Component.translatable("propwash.input.layout.tooltip")))
					.create(left, y, half, 20, Component.translatable("propwash.input.layout"), (button, v) -> setLayout(v));
			// The layout toggle is shown for every open device but can only be changed on
			// gamepad-capable ones.
			layout.active = raw.gamepadCapable();
			addRenderableWidget(layout);
			addRenderableWidget(CycleButton.builder(m -> Component.translatable(m.translationKey()), profile.throttleMode)
					.withValues(ThrottleMode.values())
					.withTooltip(m -> Tooltip.create(Component.translatable(m.descriptionKey())))
					.create(left + half + 4, y, half, 20, Component.translatable("propwash.input.throttle_mode"), (button, v) -> {
						// The rebuild after changing throttle mode updates the rate slider's
						// active flag, which depends on the mode.
						profile.throttleMode = v;
						previewMapper.reset();
						rebuildWidgets();
					}));
			y += 24;
			// Deadband runs 0 to 0.30 in steps of 0.005 and is labelled as a percentage with one
			// decimal: 0.05 shows 5.0.
			addRenderableWidget(new StepSlider(
					left,
					y,
					half,
					20,
					0,
					0.30f,
					0.005f,
					profile.deadband,
					v -> Component.translatable("propwash.input.deadband", Numbers.fixed(v * 100, 1)),
					v -> profile.deadband = (float) v).percent());
			// Throttle rate runs 0.1 to 3 in steps of 0.05, labelled as a whole percentage: 1.25
			// shows 125.
			StepSlider rate = addRenderableWidget(new StepSlider(
					left + half + 4,
					y,
					half,
					20,
					0.1f,
					3,
					0.05f,
					profile.throttleRate,
					v -> Component.translatable("propwash.input.throttle_rate", Math.round(v * 100)),
					v -> profile.throttleRate = (float) v).display(100, 0));
			// The rate only matters for incremental throttle, so the slider is disabled in other
			// modes.
			rate.active = profile.throttleMode == ThrottleMode.INCREMENTAL;
		}
		// Within the confirm window the button carries the confirmation caption; tick() rebuilds
		// when the window runs out to restore it.
		boolean confirming = Util.getMillis() < resetConfirmUntil;
		Button reset = footer(0, Component.translatable(confirming
				? "propwash.input.wizard.reset_confirm"
				: "propwash.input.wizard.reset"), b -> resetProfile());
		// Reset needs an open device with a profile.
		reset.active = profile != null;
		reset.setTooltip(Tooltip.create(Component.translatable("propwash.input.wizard.reset.tooltip")));
		footer(1, CommonComponents.GUI_CANCEL, b -> onClose());
		// With mouse and keyboard selected and no device open, Next leads to the mouse setup
		// screen instead of the channel step.
		boolean mouse = working.mouseSelected() && raw == null;
		Button next = footer(2, Component.translatable("propwash.input.wizard.next"), b -> {
			// Rechecks at press time, because a device may have opened since the widgets were
			// built.
			if (working.mouseSelected() && TransmitterInput.INSTANCE.raw() == null) {
				openMouseStep();
			} else {
				goTo(Page.CHANNELS);
			}
		});
		next.active = profile != null || mouse;
	}

	private void initChannels(@Nullable DeviceProfile profile) {
		footer(0, Component.translatable("propwash.input.wizard.back"), b -> goTo(Page.DEVICE));
		// The down and up answer buttons exist only while the throttle detector asks its question;
		// their top comes from confirmButtonsTop(), which shares throttleFeedbackTop() with
		// drawing.
		if (confirming && profile != null && channelIndex < CHANNELS.length) {
			int half = columnWidth();
			int y = confirmButtonsTop(CHANNELS[channelIndex], half);
			// Each answer button takes half the left column minus a 4 px gap; "down" sits at the
			// left edge and "up" is right-aligned in the column.
			int w = (half - 4) / 2;
			Tooltip why = Tooltip.create(Component.translatable("propwash.input.wizard.throttle.confirm.tooltip"));
			Button down = addRenderableWidget(Button.builder(Component.translatable(
					"propwash.input.wizard.throttle.confirm_down"), b -> confirmThrottle(true)).bounds(left, y, w, CONFIRM_BUTTON_HEIGHT).build());
			down.setTooltip(why);
			Button up = addRenderableWidget(Button.builder(Component.translatable(
					"propwash.input.wizard.throttle.confirm_up"), b -> confirmThrottle(false)).bounds(left + half - w, y, w, CONFIRM_BUTTON_HEIGHT).build());
			up.setTooltip(why);
		}
		// While channels remain the middle button skips one; on the check page it restarts
		// detection, since goTo(CHANNELS) clears all results and claims.
		if (channelIndex < CHANNELS.length) {
			Button skip = footer(1, Component.translatable("propwash.input.wizard.skip_channel"), b -> skipChannel());
			skip.active = profile != null;
			skip.setTooltip(Tooltip.create(Component.translatable("propwash.input.wizard.skip_channel.tooltip")));
		} else {
			Button again = footer(1, Component.translatable("propwash.input.wizard.restart_channels"), b -> goTo(Page.CHANNELS));
			again.setTooltip(Tooltip.create(Component.translatable("propwash.input.wizard.restart_channels.tooltip")));
			if (profile != null) {
				initCheckToggles(profile);
			}
		}
		footer(2, Component.translatable("propwash.input.wizard.to_calibration"), b -> goTo(Page.CALIBRATE));
	}

	private int columnWidth() {
		// Each of the two channel-page columns, after the 10 px gap between them.
		return (panelWidth - COLUMN_GAP) / 2;
	}

	/** Where the feedback line starts in the left column: below the prompt, the throttle's
	 * travel bar and the progress bar. Drawing and the confirm buttons must agree on it. */
	private int throttleFeedbackTop(StickChannel channel, int width) {
		// Mirrors drawChannels(): prompt plus 4, the throttle's travel and end-label rows, then
		// the 9 px progress bar. A prompt 18 px tall puts the feedback 53 px below contentTop for
		// the throttle and 31 px for other channels.
		int y = contentTop + ThemeText.wrappedHeight(font, channelPrompt(channel), width) + 4;
		if (channel == StickChannel.THROTTLE) {
			y += TRAVEL_ROW + END_LABEL_ROW;
		}
		return y + 9; // the progress bar
	}

	private int confirmButtonsTop(StickChannel channel, int width) {
		// The buttons sit 3 px below the confirmation question's wrapped text.
		return throttleFeedbackTop(channel, width)
				+ ThemeText.wrappedHeight(font, Component.translatable("propwash.input.wizard.throttle.confirm"), width) + 3;
	}

	private int checkToggleWidth() {
		int text = Math.max(
				font.width(Component.translatable("propwash.input.invert.short_on")),
				font.width(Component.translatable("propwash.input.invert.short_off")));
		// The widest of the two captions plus room for the button's padding and value.
		return text + 18 + 14;
	}

	/** Where the check column's rows begin, below its description. */
	private int checkRowsTop() {
		return contentTop
				+ ThemeText.wrappedHeight(font, Component.translatable("propwash.input.wizard.check"), columnWidth()) + 4;
	}

	/** One invert toggle per channel row on the check page. */
	private void initCheckToggles(DeviceProfile profile) {
		int toggleWidth = checkToggleWidth();
		// Toggles are right-aligned in the left column on the same rows as the check page's micros
		// bars, which drawChannels() shortens to leave room for them.
		int x = left + columnWidth() - toggleWidth;
		int y = checkRowsTop();
		for (StickChannel channel : CHANNELS) {
			ChannelMapping mapping = profile.channel(channel);
			Component name = Component.translatable(channel.translationKey());
			CycleButton<Boolean> toggle = addRenderableWidget(CycleButton
					.booleanBuilder(
							Component.translatable("propwash.input.invert.short_on"),
							Component.translatable("propwash.input.invert.short_off"),
							mapping.invert)
					.displayOnlyValue()
					.withTooltip(v -> Tooltip.create(Component.translatable("propwash.input.invert.tooltip", name)))
					.create(x, y + 1, toggleWidth, 14, Component.translatable("propwash.input.invert"), (button, v) -> {
						// Writes through profile.channel() rather than the mapping captured at
						// build time, then resets the preview so the bar shows the new direction.
						profile.channel(channel).invert = v;
						previewMapper.reset();
						setStatus(Component.translatable(
								v ? "propwash.input.wizard.inverted_on" : "propwash.input.wizard.inverted_off", name), -10762149);
					}));
			// A channel without an axis has nothing to invert.
			toggle.active = mapping.assigned();
			y += CHECK_ROW;
		}
	}

	/** The throttle's calibrated centre, as microseconds along its travel. */
	static int throttleCenterMicros(ChannelMapping mapping) {
		float span = mapping.max - mapping.min;
		// A span of 0.05 or less is treated as uncalibrated and uses the midpoint. With min -1,
		// max 1 and centre -0.5 the fraction is 0.25, or 0.75 when inverted, before conversion to
		// microseconds.
		float fraction = span > 0.05f ? (mapping.center - mapping.min) / span : 0.5f;
		if (mapping.invert) {
			fraction = 1 - fraction;
		}
		return ChannelMath.throttleMicros(fraction);
	}

	/** The switch functions the wizard offers: Mode 3D only when unlocked, and without the
	 * turtle row when the rows would not fit. */
	private SwitchFunction[] functions() {
		// Reads the live config's unlock flag rather than the working copy's.
		SwitchFunction[] all = InputConfig.get().mode3dUnlocked ? ALL_FUNCTIONS : FUNCTIONS_WITHOUT_3D;
		// Keeps every row when 12 px each fits between contentTop and footerY - 26: ten functions
		// need 120 px, otherwise the turtle row is dropped.
		if (all.length * SWITCH_ROW_MIN <= footerY - 26 - contentTop) {
			return all;
		}
		return Arrays.stream(all).filter(f -> f != SwitchFunction.TURTLE).toArray(SwitchFunction[]::new);
	}

	private void initCalibrate(@Nullable DeviceProfile profile) {
		footer(0, Component.translatable("propwash.input.wizard.back"), b -> goTo(Page.CHANNELS));
		// CENTER and EXTREMES let the user skip calibration; REVIEW offers to start over from
		// CENTER without leaving the page.
		switch (calibration) {
			case CENTER -> {
				footer(1, Component.translatable("propwash.input.wizard.skip"), b -> goTo(Page.SWITCHES));
				Button capture = footer(2, Component.translatable("propwash.input.wizard.capture_center"), b -> captureCenter());
				capture.active = profile != null;
			}
			case EXTREMES -> {
				footer(1, Component.translatable("propwash.input.wizard.skip"), b -> goTo(Page.SWITCHES));
				footer(2, Component.translatable("propwash.input.wizard.apply_calibration"), b -> applyCalibration());
			}
			case REVIEW -> {
				footer(1, Component.translatable("propwash.input.wizard.again"), b -> {
					calibration = Calibration.CENTER;
					// Dropping the recorder returns the bars to the plain live view until the
					// centre is captured again.
					recorder = null;
					rebuildWidgets();
				});
				footer(2, Component.translatable("propwash.input.wizard.next"), b -> goTo(Page.SWITCHES));
			}
		}
	}

	private void initSwitches(@Nullable RawInput raw, @Nullable DeviceProfile profile) {
		// A question about the missing arm binding lapses once arm is bound or the profile is
		// gone.
		if (confirmNoArm && (profile == null || profile.binding(SwitchFunction.ARM).bound())) {
			confirmNoArm = false; // an arm binding settles the question
		}
		// While asking, the rows are hidden and the footer offers back, cancel and finish without
		// arm.
		if (confirmNoArm) {
			footer(0, Component.translatable("propwash.input.wizard.back"), b -> {
				confirmNoArm = false;
				rebuildWidgets();
			});
			footer(1, CommonComponents.GUI_CANCEL, b -> onClose());
			footer(2, Component.translatable("propwash.input.wizard.finish_no_arm"), b -> finish());
			return;
		}
		// Row geometry is shared with drawSwitches() and hoveredAssign() so the buttons, the drawn
		// text and hover tests agree.
		int rowHeight = switchRowHeight();
		int right = switchRowsRight();
		SwitchFunction[] functions = functions();
		for (int i = 0; i < functions.length; i++) {
			SwitchFunction function = functions[i];
			int rowY = contentTop + i * rowHeight;
			boolean isListening = listening == function;
			// The assign button sits left of the 20 px clear button with a 2 px gap; rows are
			// rowHeight - 2 tall, leaving a 2 px gap between rows.
			Button assign = addRenderableWidget(Button.builder(
					Component.translatable(
							isListening ? "propwash.input.modes.listening_short" : "propwash.input.wizard.assign"),
					b -> toggleListening(function))
					.bounds(right - assignWidth() - 22, rowY, assignWidth(), rowHeight - 2)
					.build());
			// Only one capture at a time: while a function is listening every other row's assign
			// button is disabled, and its own becomes the stop button.
			assign.active = profile != null && (listening == null || isListening);
			Button clear = addRenderableWidget(Button.builder(Component.literal("×"), b -> {
				if (profile != null) {
					profile.setBinding(function, SwitchAssignment.none());
					rebuildWidgets();
				}
			}).bounds(right - 20, rowY, 20, rowHeight - 2).build());
			clear.setTooltip(Tooltip.create(Component.translatable("propwash.input.modes.clear")));
			// Clearing is offered only for bound rows and not during a capture.
			clear.active = profile != null && listening == null && profile.binding(function).bound();
			// The invert toggle appears only for bound rows that are not listening; invertX() and
			// invertWidth() place it.
			if (profile != null && !isListening && profile.binding(function).bound()) {
				SwitchAssignment binding = profile.binding(function);
				CycleButton<Boolean> invert = addRenderableWidget(InputGui.invertToggle(
						invertX(), rowY, invertWidth(), rowHeight - 2, function, binding, v -> {
					binding.invert = v;
					setStatus(Component.translatable(
							v ? "propwash.input.wizard.inverted_on" : "propwash.input.wizard.inverted_off",
							Component.translatable(function.translationKey())), -10762149);
				}));
				invert.active = listening == null;
			}
		}
		footer(0, Component.translatable("propwash.input.wizard.back"), b -> goTo(Page.CALIBRATE));
		footer(1, CommonComponents.GUI_CANCEL, b -> onClose());
		Button finish = footer(2, Component.translatable("propwash.input.wizard.finish"), b -> finishSwitches(profile));
		// Finishing is blocked while a switch is being captured.
		finish.active = listening == null;
	}

	/** The switch rows' right edge. */
	private int switchRowsRight() {
		return left + panelWidth;
	}

	private int widestSwitchName() {
		int widest = 0;
		for (SwitchFunction function : functions()) {
			widest = Math.max(widest, font.width(Component.translatable(function.translationKey())));
		}
		return widest;
	}

	/** The assign button's natural text width — the listening caption or the label, whichever is longer. */
	private int assignText() {
		return Math.max(
				font.width(Component.translatable("propwash.input.wizard.assign")),
				font.width(Component.translatable("propwash.input.modes.listening_short")));
	}

	private boolean switchCramped() {
		// Estimates the row with the uncramped assign and invert widths. Cramped when the binding
		// column would be under 74 px, or the name column would show less than 70% of the widest
		// name. Example: panel 300, widest name 80, invert 53, assign 62 gives a binding of 300 -
		// 62 - 22 - 8 - 53 - 6 - 99 = 50, so cramped.
		int widest = widestSwitchName();
		int name = Math.min(widest + 11 + 8, Math.round(panelWidth * 0.36f));
		int invert = 23 + font.width(Component.translatable("propwash.input.modes.header_invert"));
		int binding = panelWidth - Math.min(64, assignText() + 12) - 22 - 8 - invert - 6 - name;
		return binding < SWITCH_BINDING_ROOM || name - 19 < widest * 7 / 10;
	}

	/** The switch name column's width, widened when the rows are cramped. */
	private int switchNameWidth() {
		int widest = widestSwitchName();
		// Normally at most 36% of the panel; when cramped it may grow into the room left after the
		// narrowed assign and invert widths and a 74 px binding, up to three quarters of the
		// widest name plus 19.
		int share = Math.round(panelWidth * 0.36f);
		if (switchCramped()) {
			int room = panelWidth - assignWidth() - 22 - 8 - invertWidth() - 6 - SWITCH_BINDING_ROOM;
			share = Math.max(share, Math.min(room, widest * 3 / 4 + 19));
		}
		// Never wider than the widest name plus 19 px for the LED and gaps.
		return Math.min(widest + 11 + 8, share);
	}

	private void finishSwitches(@Nullable DeviceProfile profile) {
		// Without a profile there is nothing to check and the wizard finishes directly.
		if (profile != null && !profile.binding(SwitchFunction.ARM).bound()) {
			confirmNoArm = true;
			statusUntil = 0; // the status line yields to the question
			rebuildWidgets();
			return;
		}
		finish();
	}

	/** The invert toggle's width; narrow when the rows are cramped. */
	private int invertWidth() {
		// Cramped rows get a bare 20 px toggle, and drawSwitches() then omits the invert label
		// beside it.
		if (switchCramped()) {
			return 20;
		}
		return 23 + font.width(Component.translatable("propwash.input.modes.header_invert"));
	}

	private int invertX() {
		// Measured from the right edge: assign button, the 20 px clear button with its 2 px gap,
		// an 8 px gap, then the toggle.
		return switchRowsRight() - assignWidth() - 22 - 8 - invertWidth();
	}

	/** The assign button's fitted width — drawing and hover hit-testing must agree. */
	private int assignWidth() {
		int text = assignText();
		// Padding shrinks from 12 to 6 when cramped; the button never exceeds 64 px.
		return switchCramped() ? Math.min(64, text + 6) : Math.min(64, text + 12);
	}

	/** Rows leave room for the demo below them when they can; otherwise they fill the height. */
	private int switchRowHeight() {
		// Example: 250 px for 10 rows leaves 250 - 140 = 110 ≥ 76, so rows get (250 - 76) / 10 =
		// 17; with 150 px only 10 remain, so rows share everything: 15 px.
		int available = footerY - 26 - contentTop;
		int count = functions().length;
		if (available - count * SWITCH_ROW_WITH_DEMO >= IDLE_DEMO_MIN) {
			return Math.clamp((available - IDLE_DEMO_MIN) / count, SWITCH_ROW_WITH_DEMO, SWITCH_ROW_MAX);
		}
		return Math.clamp(available / count, SWITCH_ROW_MIN, SWITCH_ROW_MAX);
	}

	/** Auto-selection, keyboard and mouse, then each connected device, plus a missing selected one. */
	private List<DeviceChoice> deviceChoices() {
		// Three fixed choices come first, then each connected device once per guid.
		List<DeviceChoice> list = new ArrayList<>();
		list.add(new DeviceChoice("", Component.translatable("propwash.input.device.auto")));
		list.add(new DeviceChoice("keyboard", Component.translatable("propwash.input.keyboard")));
		list.add(new DeviceChoice("mouse", Component.translatable("propwash.input.mouse_keyboard")));
		String selected = working.selectedGuid;
		// An automatic or keyboard selection counts as found; a selected guid that no connected
		// device matches is appended as a missing entry so the button can still show it.
		boolean found = selected.isEmpty() || working.keyboardSelected();
		Set<String> seen = new HashSet<>();
		for (DeviceInfo device : TransmitterInput.INSTANCE.devices()) {
			if (seen.add(device.guid())) {
				list.add(new DeviceChoice(device.guid(), InputLabels.deviceLabel(device)));
			}
			found |= device.guid().equals(selected);
		}
		if (!found) {
			DeviceProfile p = working.profile(selected);
			// The missing entry is labelled with its profile's name when the working config holds
			// one, else with the raw guid.
			list.add(new DeviceChoice(selected,
					Component.translatable("propwash.input.device.missing", p != null ? InputLabels.profileName(p, selected) : selected)));
		}
		return list;
	}

	private String signature() {
		// Each device's id and guid, then the open device's guid after a bar; a connect,
		// disconnect, reorder or different open device changes the string.
		StringBuilder sb = new StringBuilder();
		for (DeviceInfo device : TransmitterInput.INSTANCE.devices()) {
			sb.append(device.id()).append(':').append(device.guid()).append(';');
		}
		DeviceInfo open = TransmitterInput.INSTANCE.openDevice();
		sb.append('|').append(open == null ? "" : open.guid());
		return sb.toString();
	}

	private void selectDevice(String guid) {
		// Updates both the saved selection and the previewed device.
		boolean mouseBefore = working.mouseSelected();
		working.selectedGuid = guid;
		previewGuid = guid;
		TransmitterInput.INSTANCE.requestPreview(guid);
		// Switching to or from mouse changes the device page's layout.
		if (mouseBefore != working.mouseSelected()) {
			rebuildWidgets();
		}
	}

	/** Steps aside for the mouse-keyboard setup screen instead of cancelling. */
	public void openMouseStep() {
		// Set before switching screens so the removed() call that follows does not count as a
		// cancel.
		steppingAside = true;
		minecraft.gui.setScreen(new MouseSetupScreen(this, working));
	}

	/** The mouse setup screen's Done finishes this wizard too. */
	void finishFromMouse() {
		// Marks setup done and hands the working copy on exactly as the wizard's own finish does.
		finish();
	}

	/** The mouse-keyboard page's intro, naming the bound keys. */
	static Component mouseIntro() {
		return Component.translatable(
				"propwash.input.mouse.wizard.intro",
				InputKeys.label(InputKeys.THROTTLE_UP),
				InputKeys.label(InputKeys.THROTTLE_DOWN),
				InputKeys.label(InputKeys.YAW_LEFT),
				InputKeys.label(InputKeys.YAW_RIGHT),
				InputKeys.label(InputKeys.ARM));
	}

	private void setLayout(boolean gamepadLayout) {
		// Looks the device up at toggle time; with none open the toggle has no effect.
		RawInput raw = TransmitterInput.INSTANCE.raw();
		DeviceProfile profile = profile(raw);
		if (raw == null || profile == null) {
			return;
		}
		// Replaces the whole profile with defaults for the chosen layout: pad defaults for the
		// current stick mode, or radio defaults for the device's axis count, so earlier channel
		// and switch mappings are discarded.
		DeviceProfile fresh = gamepadLayout
				? ProfileDefaults.gamepad(profile.name, working.stickMode())
				: ProfileDefaults.radio(profile.name, raw.axisCount());
		working.profiles.put(raw.device().guid(), fresh);
		previewMapper.reset();
		previewSwitches.reset();
		setStatus(Component.translatable("propwash.input.wizard.layout_reset"), -1007568);
		rebuildWidgets();
	}

	/** Two presses: the first turns the button into a confirmation, the second resets the
	 * profile to defaults while keeping its commands. */
	private void resetProfile() {
		RawInput raw = TransmitterInput.INSTANCE.raw();
		DeviceProfile profile = profile(raw);
		if (raw == null || profile == null) {
			return;
		}
		long now = Util.getMillis();
		// The first press, or any press after the window lapsed, only arms the confirmation: a
		// press at time t arms it until t + 3000, and a second press before then resets.
		if (now >= resetConfirmUntil) {
			resetConfirmUntil = now + CONFIRM_MILLIS;
			rebuildWidgets();
			return;
		}
		resetConfirmUntil = 0;
		// Defaults follow the device's gamepad capability, axis count and current stick mode;
		// keepCommandsFrom() then carries the commands over from the old profile.
		DeviceProfile fresh = ProfileDefaults.reset(profile, raw.gamepadCapable(), raw.axisCount(), working.stickMode());
		fresh.keepCommandsFrom(profile);
		working.profiles.put(raw.device().guid(), fresh);
		previewMapper.reset();
		previewSwitches.reset();
		setStatus(Component.translatable("propwash.input.wizard.reset_done"), -10762149);
		rebuildWidgets();
	}

	/** Jumps to any page, resetting its state as the wizard's own navigation does. */
	public void showPage(Page next) {
		goTo(next);
	}

	private void goTo(Page next) {
		// Every page change clears the no-arm question, the scroll offset and any switch capture;
		// channel and calibration state are reset only when entering their pages.
		page = next;
		confirmNoArm = false;
		deviceArea.reset();
		listening = null;
		switchDetector = null;
		switch (next) {
			case CHANNELS -> {
				// Entering the channel page, even from its own check page, restarts at the first
				// channel with no claimed axes or results.
				channelIndex = 0;
				channelResults.clear();
				claimedAxes = new boolean[0];
				detector = null;
				confirming = false;
			}
			case CALIBRATE -> {
				calibration = Calibration.CENTER;
				recorder = null;
			}
			default -> {}
		}
		rebuildWidgets();
	}

	private void restartPage() {
		// Only the three detection pages hold state that a device change invalidates; the mode and
		// device pages are left alone.
		if (page == Page.CHANNELS || page == Page.CALIBRATE || page == Page.SWITCHES) {
			goTo(page);
		}
	}

	private void skipChannel() {
		RawInput raw = TransmitterInput.INSTANCE.raw();
		DeviceProfile profile = profile(raw);
		// Does nothing without a profile or once every channel is done.
		if (profile == null || channelIndex >= CHANNELS.length) {
			return;
		}
		StickChannel channel = CHANNELS[channelIndex];
		ChannelMapping mapping = profile.channel(channel);
		// Keeps the stored mapping and claims its axis so later channels cannot be detected on it;
		// an unassigned (negative) axis is ignored by claim().
		claim(mapping.axis);
		channelResults.put(channel, Component.translatable("propwash.input.wizard.kept"));
		advanceChannel();
	}

	private void claim(int axis) {
		// Negative axes mean unassigned and claim nothing.
		if (axis < 0) {
			return;
		}
		if (axis >= claimedAxes.length) {
			// Grows the array to fit: claiming axis 5 with length 4 copies it to length 6, the new
			// slots unclaimed.
			claimedAxes = Arrays.copyOf(claimedAxes, axis + 1);
		}
		claimedAxes[axis] = true;
	}

	private void advanceChannel() {
		// Clearing the detector makes updateDetection() create the next channel's detector on the
		// following frame.
		channelIndex++;
		detector = null;
		confirming = false;
		previewMapper.reset();
		rebuildWidgets(); // the throttle's confirmation buttons must go with the phase
	}

	private void accept(RawInput raw, DeviceProfile profile, StickDetector.Detection detection, boolean confirmed) {
		StickChannel channel = CHANNELS[channelIndex];
		// Switches on an axis that just became a stick are moved off it.
		int[] sticksBefore = profile.stickAxes();
		// The detection is turned into a mapping based on the channel's current one, and the
		// switches are then moved using the stick axes snapshot taken before this change.
		profile.setChannel(channel, detection.toMapping(profile.channel(channel)));
		profile.moveSwitchesOffSticks(sticksBefore);
		// The detected axis becomes unavailable to the remaining channels.
		claim(detection.axis());
		Component axisLabel = InputLabels.axis(detection.axis(), raw.usesGamepadLayout(profile));
		Component result = detection.invert()
				? Component.translatable("propwash.input.wizard.assigned_inverted", axisLabel) : axisLabel;
		channelResults.put(channel, result);
		// A throttle accepted through the confirm buttons gets its own wording; other detections
		// name the channel and its result.
		Component status = confirmed
				? Component.translatable("propwash.input.wizard.throttle.confirmed", result)
				: Component.translatable("propwash.input.wizard.channel_done",
						Component.translatable(channel.translationKey()), result);
		setStatus(status, -10762149);
		advanceChannel();
	}

	/** Answers the throttle detector's question: is the held end the down end? */
	private void confirmThrottle(boolean heldEndIsDown) {
		RawInput raw = TransmitterInput.INSTANCE.raw();
		DeviceProfile profile = profile(raw);
		// Only a throttle detector can be answered; any other detector, or no device, makes the
		// call a no-op.
		if (raw == null || profile == null || !(detector instanceof ThrottleDetector throttle)) {
			return;
		}
		StickDetector.Detection detection = throttle.confirm(heldEndIsDown);
		// confirm() may return null, leaving the step waiting.
		if (detection != null) {
			accept(raw, profile, detection, true);
		}
	}

	/** Answers the throttle confirmation; true if the channel step advanced. */
	public boolean answerThrottle(boolean heldEndIsDown) {
		// Reports success by whether channelIndex moved, since confirmThrottle() itself returns
		// nothing.
		int before = channelIndex;
		confirmThrottle(heldEndIsDown);
		return channelIndex != before;
	}

	private void captureCenter() {
		RawInput raw = TransmitterInput.INSTANCE.raw();
		DeviceProfile profile = profile(raw);
		if (raw == null || profile == null) {
			return;
		}
		// The recorder is sized to the profile's axis array at capture time, and the current
		// readings become the centre.
		float[] axes = raw.axes(profile);
		CalibrationRecorder rec = new CalibrationRecorder(axes.length);
		rec.captureCenter(axes);
		recorder = rec;
		// In EXTREMES, updateDetection() feeds the recorder every frame until the user applies.
		calibration = Calibration.EXTREMES;
		rebuildWidgets();
	}

	private void applyCalibration() {
		RawInput raw = TransmitterInput.INSTANCE.raw();
		DeviceProfile profile = profile(raw);
		CalibrationRecorder rec = recorder;
		if (raw == null || profile == null || rec == null) {
			return;
		}
		List<Component> missing = new ArrayList<>();
		// Only assigned channels are calibrated; a channel whose recorded range is rejected by
		// apply() is named in the warning.
		for (StickChannel channel : CHANNELS) {
			ChannelMapping mapping = profile.channel(channel);
			if (mapping.assigned() && !rec.apply(mapping, channel.centered())) {
				missing.add(Component.translatable(channel.translationKey()));
			}
		}
		// Both outcomes move on to REVIEW; an incomplete calibration only changes the status
		// message and its colour.
		if (missing.isEmpty()) {
			setStatus(Component.translatable("propwash.input.wizard.calibrated"), -10762149);
		} else {
			setStatus(Component.translatable("propwash.input.wizard.not_moved", join(missing)), -1007568);
		}
		previewMapper.reset();
		calibration = Calibration.REVIEW;
		rebuildWidgets();
	}

	private void toggleListening(SwitchFunction function) {
		// Pressing the listening row again, or Escape, stops the capture without binding.
		if (listening == function) {
			listening = null;
			switchDetector = null;
			rebuildWidgets();
			return;
		}
		RawInput raw = TransmitterInput.INSTANCE.raw();
		DeviceProfile profile = profile(raw);
		if (raw == null || profile == null) {
			return;
		}
		float[] axes = raw.axes(profile);
		// The detector takes the current axes and buttons as its starting point, so a capture
		// begins from the inputs' present positions.
		listening = function;
		// Axes already mapped by the profile are passed to the detector.
		switchDetector = new SwitchDetector(axes, raw.buttons(profile), profile.mappedAxes(axes.length));
		rebuildWidgets();
	}

	private void finish() {
		// Setup is marked done for the device that was open at the last init or tick; with none
		// open nothing is marked.
		if (!activeGuid.isEmpty()) {
			working.markSetupDone(activeGuid);
		}
		// Set before onDone and before leaving, so the removed() call from setScreen() does not
		// also run onCancel.
		finished = true;
		onDone.accept(working);
		minecraft.gui.setScreen(parent);
	}

	/** Closing without finishing counts as cancelling, unless the mouse step took over. */
	public void removed() {
		// Both finish() and the mouse step's hand-over suppress the cancel; the flag is then set
		// so a second removal cannot cancel twice.
		if (!finished && !steppingAside) {
			finished = true;
			onCancel.run();
		}
	}

	private void setStatus(Component message, int color) {
		status = message;
		statusColor = color;
		// A message set at time t shows until t + 4000.
		statusUntil = Util.getMillis() + STATUS_MILLIS;
	}

	private static Component join(List<Component> parts) {
		MutableComponent out = Component.empty();
		// Joins the names with ", ": A, B and C become "A, B, C"; an empty list gives an empty
		// component.
		for (int i = 0; i < parts.size(); i++) {
			if (i > 0) {
				out.append(", ");
			}
			out.append(parts.get(i));
		}
		return out;
	}

	public static void applyButtonDefaults(SwitchFunction function, SwitchAssignment binding, boolean gamepadLayout) {
		// Only button sources on a gamepad layout for functions that latch on gamepads change:
		// they become toggles, not inverted, and only ANGLE starts switched on. Other bindings are
		// left exactly as detected.
		if (binding.source == SwitchSource.BUTTON && gamepadLayout && function.latchesOnGamepad()) {
			binding.toggle = true;
			binding.invert = false;
			binding.startOn = function == SwitchFunction.ANGLE;
		}
	}

	@Override
	public void tick() {
		// Re-requested every tick so the previewed device stays open for the wizard.
		TransmitterInput.INSTANCE.requestPreview(previewGuid);
		RawInput raw = TransmitterInput.INSTANCE.raw();
		String guid = raw == null ? "" : raw.device().guid();
		// A different open device, or none, invalidates the preview state and any detection in
		// progress.
		if (!guid.equals(activeGuid)) {
			// Losing the device beyond the first two pages jumps to the device page with a
			// warning; since page is set directly, restartPage() below leaves it as it is.
			if (raw == null && page != Page.DEVICE && page != Page.MODE) {
				setStatus(Component.translatable("propwash.input.wizard.device_lost"), -891298);
				page = Page.DEVICE;
				confirmNoArm = false;
			}
			previewMapper.reset();
			previewSwitches.reset();
			// When the same kind of page is still showing, its detection restarts from the
			// beginning for the new device.
			restartPage();
			rebuildWidgets();
		} else if (!signature().equals(deviceSignature)) {
			rebuildWidgets();
		}
		// Runs once when the reset confirmation lapses, then the window is cleared so it does not
		// repeat.
		if (resetConfirmUntil != 0L && Util.getMillis() >= resetConfirmUntil) {
			resetConfirmUntil = 0L;
			rebuildWidgets(); // the reset button's caption returns to normal
		}
	}

	@Override
	public boolean keyPressed(KeyEvent event) {
		// Escape during a capture stops the capture instead of closing the wizard.
		if (event.isEscape() && listening != null) {
			toggleListening(listening);
			return true;
		}
		// Escape drops a half-typed value instead of closing the screen.
		if (event.isEscape() && NumberInput.cancelEditing(getFocused())) {
			return true;
		}
		// The mode page consumes its mode keys before the default handling.
		if (page == Page.MODE && keyMode(event.key())) {
			return true;
		}
		// The device scroll area gets keys only when it was drawn this frame and the widgets did
		// not take them.
		return super.keyPressed(event) || deviceAreaShown && deviceArea.key(event.key());
	}

	@Override
	public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
		// A click elsewhere ends any number field being edited before the click is handled.
		NumberInput.releaseOnClickAway(this, event.x(), event.y());
		if (deviceAreaShown && event.button() == 1 && deviceArea.mouseClicked(event.x(), event.y())) {
			return true;
		}
		// The header's first step label leads back to the mode page.
		if (event.button() == 1
				&& page != Page.MODE
				&& listening == null
				&& modeStepBounds.length == 4
				&& event.x() >= modeStepBounds[0]
				&& event.x() < modeStepBounds[2]
				&& event.y() >= modeStepBounds[1]
				&& event.y() < modeStepBounds[3]) {
			// The bounds come from the header as drawSteps() last drew it; capture mode and the
			// mode page itself disable the link.
			goTo(Page.MODE);
			return true;
		}
		// A click on a mode card is consumed even when it picks the mode already chosen.
		if (page == Page.MODE && event.button() == 1 && clickMode(event.x(), event.y())) {
			return true;
		}
		return super.mouseClicked(event, doubleClick);
	}

	@Override
	public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) {
		// The scroll area is offered every drag first, before the widgets.
		return deviceArea.mouseDragged(event.y()) || super.mouseDragged(event, dragX, dragY);
	}

	@Override
	public boolean mouseReleased(MouseButtonEvent event) {
		// The scroll area hears every release, wherever it happens, before the widgets do.
		deviceArea.mouseReleased();
		return super.mouseReleased(event);
	}

	@Override
	public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
		return deviceAreaShown && deviceArea.wheel(mouseX, mouseY, scrollY)
				|| super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
	}

	@Override
	public void onClose() {
		// Leaving without finish() lets removed() run the cancel callback.
		minecraft.gui.setScreen(parent);
	}

	/** The themed backdrop instead of the default background. */
	@Override
	public void extractBackground(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
		ThemeDraw.backdrop(g, width, height);
	}

	@Override
	public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
		long nanos = Util.getNanos();
		// Seconds since the last frame, zero on the first frame and capped at 0.1: a 250 ms stall
		// counts as 0.1.
		float dt = physicsFrameNanos == 0L ? 0f : Math.min(0.1f, (nanos - physicsFrameNanos) / 1_000_000_000f);
		physicsFrameNanos = nanos;
		RawInput raw = TransmitterInput.INSTANCE.raw();
		DeviceProfile profile = profile(raw);
		if (raw != null && profile != null) {
			float[] axes = raw.axes(profile);
			boolean[] buttons = raw.buttons(profile);
			previewSticks = previewMapper.map(profile, axes, dt);
			previewBits = previewSwitches.evaluate(profile, axes, buttons);
			// Detection may change the profile or rebuild the widgets, so the device and profile
			// are looked up again before drawing.
			updateDetection(raw, profile, axes, buttons, nanos);
			raw = TransmitterInput.INSTANCE.raw();
			profile = profile(raw);
		}
		ThemeStats.frame(this);
		// Cleared each frame; drawDevice() sets it only when the live view is drawn, which gates
		// the scroll area's input.
		deviceAreaShown = false;
		// Starts a new demo frame before any page calls demo.show() or draws it.
		demo.beginFrame();
		int wx0 = left - 8;
		int wx1 = left + panelWidth + 8;
		int wy0 = windowTop;
		int wy1 = windowBottom;
		ThemeDraw.window(g, wx0, wy0, wx1, wy1);
		ThemeDraw.headerBar(g, wx0, wy0, wx1, contentTop - 6 - wy0);
		ThemeDraw.footerBar(g, wx0, footerY - 4, wx1, wy1);
		int titleX = ThemeDraw.brand(g, font, wx0 + 8, wy0 + 6) + 10;
		ThemeDraw.verticalSeparator(g, titleX - 5, wy0 + 3, wy0 + 16);
		ThemeText.text(g, font, title, titleX, wy0 + 6, -1513240);
		drawSteps(g, wx0 + 8, mouseX, mouseY);
		switch (page) {
			case MODE -> drawMode(g, raw, profile, mouseX, mouseY);
			case DEVICE -> drawDevice(g, raw, profile, mouseX, mouseY);
			case CHANNELS -> drawChannels(g, raw, profile, nanos);
			case CALIBRATE -> drawCalibrate(g, raw, profile);
			case SWITCHES -> drawSwitches(g, raw, profile, mouseX, mouseY);
		}
		// The status line sits 16 px above the footer buttons, centred and fitted to the panel
		// width.
		if (Util.getMillis() < statusUntil) {
			ThemeText.fittedCentered(g, font, status, width / 2, footerY - 16, panelWidth, statusColor);
		}
		// Widgets draw after the page content; the switch card follows so it lies above them.
		super.extractRenderState(g, mouseX, mouseY, partialTick);
		if (page == Page.SWITCHES && raw != null && profile != null && !confirmNoArm) {
			drawSwitchCard(g, raw, profile, mouseX, mouseY);
		}
		ThemeDraw.windowBorder(g, wx0, wy0, wx1, wy1);
	}

	/** Feeds the current step's detector with this frame's input. */
	private void updateDetection(RawInput raw, DeviceProfile profile, float[] axes, boolean[] buttons, long nanos) {
		switch (page) {
			case CHANNELS -> {
				// Nothing is detected on the check page.
				if (channelIndex >= CHANNELS.length) {
					return;
				}
				StickDetector current = detector;
				if (current == null) {
					// The claim array is widened to the axis count so the detector can index every
					// axis.
					if (claimedAxes.length < axes.length) {
						claimedAxes = Arrays.copyOf(claimedAxes, axes.length);
					}
					StickChannel channel = CHANNELS[channelIndex];
					detector = StickDetector.forChannel(channel, axes, claimedAxes, profile.channel(channel));
					// A new detector starts on this frame's axes and is first updated on the next
					// frame.
					return;
				}
				StickDetector.Detection detection = current.update(axes, nanos);
				if (detection != null) {
					accept(raw, profile, detection, false);
				} else {
					// Entering or leaving the confirm stage adds or removes the throttle's answer
					// buttons, so widgets are rebuilt only when the stage flips.
					boolean asking = current.stage() == DetectionStage.CONFIRM;
					if (asking != confirming) {
						confirming = asking;
						rebuildWidgets();
					}
				}
			}
			case CALIBRATE -> {
				CalibrationRecorder rec = recorder;
				// Extremes are recorded only between capturing the centre and applying.
				if (rec != null && calibration == Calibration.EXTREMES) {
					rec.observe(axes);
				}
			}
			case SWITCHES -> {
				SwitchDetector current = switchDetector;
				SwitchFunction function = listening;
				if (current == null || function == null) {
					return;
				}
				SwitchAssignment binding = current.update(axes, buttons, nanos);
				if (binding != null) {
					// Gamepad latch defaults are applied before binding; the capture then ends and
					// the preview evaluator is reset so the new binding takes effect cleanly.
					applyButtonDefaults(function, binding, raw.usesGamepadLayout(profile));
					profile.setBinding(function, binding);
					setStatus(Component.translatable(
							"propwash.input.wizard.switch_done",
							Component.translatable(function.translationKey()),
							InputLabels.bindingFor(binding, profile, raw)), -10762149);
					listening = null;
					switchDetector = null;
					previewSwitches.reset();
					rebuildWidgets();
				}
			}
			default -> {}
		}
	}

	/** The step row in the header; when it is too wide, all but the current step shrink to
	 * numbers. The first step doubles as a link back to the mode page. */
	private void drawSteps(GuiGraphicsExtractor g, int left, int mouseX, int mouseY) {
		List<Component> labels = new ArrayList<>();
		List<Integer> colors = new ArrayList<>();
		// With mouse and keyboard selected on the first two pages, three steps are shown, the
		// third being the mouse setup screen.
		if (page.ordinal() <= Page.DEVICE.ordinal() && working.mouseSelected()) {
			// With mouse and keyboard, the third step is the mouse setup screen.
			labels.add(Page.MODE.label(1));
			// Colours mark the current step, steps already passed and steps still ahead.
			colors.add(page == Page.MODE ? -17664 : -10762149);
			labels.add(Page.DEVICE.label(2));
			colors.add(page == Page.DEVICE ? -17664 : -6908266);
			labels.add(Component.translatable("propwash.input.mouse.wizard.step", 3));
			colors.add(-6908266);
		} else {
			Page[] pages = Page.values();
			for (int i = 0; i < pages.length; i++) {
				labels.add(pages[i].label(i + 1));
				colors.add(pages[i] == page
						? -17664
						: pages[i].ordinal() < page.ordinal() ? -10762149 : -6908266);
			}
		}
		Component separator = Component.literal("  ›  ");
		int total = 0;
		for (int i = 0; i < labels.size(); i++) {
			total += font.width(labels.get(i)) + (i > 0 ? font.width(separator) : 0);
		}
		// When the full labels are wider than the panel, every label but the current one becomes
		// its number and the separators shrink.
		boolean compact = total > panelWidth;
		// Index of the current label in the row, which equals the page's ordinal for every page.
		int current = page == Page.MODE ? 0 : page == Page.DEVICE ? 1 : page.ordinal();
		int x = left;
		int y = windowTop + 19;
		// Reset each frame and refilled by the first label, so the click test always uses the
		// current layout.
		modeStepBounds = new int[0];
		for (int i = 0; i < labels.size(); i++) {
			if (i > 0) {
				Component sep = compact ? Component.literal(" › ") : separator;
				g.text(font, sep, x, y, -6908266, false);
				x += font.width(sep);
			}
			Component label = compact && i != current ? Component.literal(String.valueOf(i + 1)) : labels.get(i);
			int width = font.width(label);
			// The first label is a link only off the mode page and outside a capture; it then gets
			// an underline and a tooltip on hover.
			boolean back = i == 0 && page != Page.MODE && listening == null;
			boolean hovered = back && mouseX >= x - 2 && mouseX < x + width + 2 && mouseY >= y - 2 && mouseY < y + 10;
			g.text(font, label, x, y, hovered ? -17664 : colors.get(i), false);
			if (back) {
				g.fill(x, y + 9, x + width, y + 10, hovered ? -17664 : -6908266);
			}
			if (i == 0) {
				// The first label's bounds, padded 2 px, are recorded even on the mode page;
				// mouseClicked() excludes that page itself.
				modeStepBounds = new int[] {x - 2, y - 2, x + width + 2, y + 10};
			}
			if (hovered) {
				ThemeText.tooltip(
						g, font,
						Component.translatable(
								"propwash.input.wizard.mode.change",
								StickModes.name(working.stickMode())), mouseX, mouseY);
			}
			x += width;
		}
	}

	/** The device page: the device's live axes, channels and buttons in a scroll area, or the
	 * no-device hints and the mouse intro. */
	private void drawDevice(GuiGraphicsExtractor g, @Nullable RawInput raw, @Nullable DeviceProfile profile, int mouseX, int mouseY) {
		int y = contentTop + (profile != null ? 74 : DEVICE_ROW);
		// This branch draws the same paragraphs noDeviceTextHeight() measures, starting one device
		// row below contentTop.
		if (raw == null || profile == null) {
			if (working.mouseSelected()) {
				InputGui.wrapped(g, font, mouseIntro(), left, y, panelWidth, -17664);
				return;
			}
			y += InputGui.wrapped(g, font, Component.translatable(
					TransmitterInput.INSTANCE.available() ? "propwash.input.wizard.no_device" : "propwash.input.wizard.no_sdl"), left, y, panelWidth, -1007568) + 6;
			y += InputGui.wrapped(g, font, MacControllers.noDeviceHint(working, false), left, y, panelWidth, -5197648) + 6;
			if (working.keyboardFallback || working.keyboardSelected()) {
				InputGui.wrapped(g, font, Component.translatable(
						"propwash.input.wizard.keyboard_hint",
						InputKeys.label(InputKeys.THROTTLE_UP),
						InputKeys.label(InputKeys.ARM)), left, y, panelWidth, -5197648);
			}
			return;
		}
		int viewTop = contentTop + DEVICE_LIVE_TOP;
		// The view's bottom rises by the status space while a status message shows, so the message
		// stays uncovered.
		deviceArea.view(left, viewTop, left + panelWidth + 5, footerY - (Util.getMillis() < statusUntil ? STATUS_SPACE : 6));
		deviceAreaShown = true;
		deviceArea.begin(g);
		int hoverY = deviceArea.hoverY(mouseX, mouseY);
		y = viewTop + 2;
		DeviceInfo device = raw.device();
		y += InputGui.wrapped(g, font, Component.translatable(
				"propwash.input.wizard.device_info", device.guid(), raw.axisCount(), raw.buttonCount(), raw.hatCount(), device.usbId()), left, y, panelWidth, -5197648) + 3;
		// A completed setup is shown as done; otherwise the line states which defaults the profile
		// was filled with.
		boolean done = working.setupStatus(device.guid()) == SetupStatus.COMPLETED;
		y += InputGui.wrapped(g, font, setupLine(done, raw.usesGamepadLayout(profile), working.stickMode()), left, y, panelWidth, done ? -10762149 : -17664) + 4;
		boolean pad = raw.usesGamepadLayout(profile);
		float[] axes = raw.axes(profile);
		boolean[] buttons = raw.buttons(profile);
		int half = (panelWidth - 10) / 2;
		int right = left + half + 10;
		Component channels = Component.translatable("propwash.input.wizard.channels");
		g.text(font, Component.translatable("propwash.input.wizard.raw_axes"), left, y, -1513240, false);
		g.text(font, channels, right, y, -1513240, false);
		// Recognised EdgeTX or OpenTX radios get a badge at the right edge of the channels title.
		if (device.edgeTxOrOpenTx()) {
			Component badge = InputLabels.badge();
			int badgeWidth = font.width(badge);
			// The badge moves down a line when it would overlap the channels title.
			if (font.width(channels) + 6 + badgeWidth > half) {
				y += 10;
			}
			g.text(font, badge, left + panelWidth - badgeWidth, y, -17664, false);
		}
		y += 11;
		// Both columns scroll as one; the taller one sets the content height.
		int leftBottom = y + InputGui.axisGrid(
				g, font, left, y, half, axes, -1, new boolean[0], i -> axisLabel(profile, i, pad));
		int rightBottom = y + InputGui.stickBars(g, font, right, y, half, previewSticks);
		if (buttons.length > 0) {
			rightBottom += 4;
			g.text(font, Component.translatable("propwash.input.wizard.buttons"), right, rightBottom, -1513240, false);
			rightBottom += 11;
			rightBottom += InputGui.buttonGrid(g, font, right, rightBottom, half, buttons, mouseX, hoverY, i -> InputLabels.button(i, pad, raw.buttonCount()), -1);
		}
		// The content height passed to the scroll area covers the taller column plus 2 px.
		deviceArea.end(g, Math.max(leftBottom, rightBottom) + 2);
	}

	/** The setup status line for the current stick mode. */
	public static Component setupLine(boolean done, boolean gamepadLayout) {
		// Uses the stick mode currently in effect rather than a wizard's working choice.
		return setupLine(done, gamepadLayout, StickModes.current());
	}

	/** The setup status line: done, or which layout the profile was prefilled with. */
	public static Component setupLine(boolean done, boolean gamepadLayout, StickMode mode) {
		if (done) {
			return Component.translatable("propwash.input.wizard.setup_done");
		}
		return gamepadLayout
				? Component.translatable("propwash.input.wizard.prefill_gamepad", StickModes.name(mode), StickModes.layout(mode))
				: Component.translatable("propwash.input.wizard.prefill_radio");
	}

	/** The raw-axis label, naming the channel mapped to it if any. */
	static Component axisLabel(DeviceProfile profile, int index, boolean pad) {
		Component label = InputLabels.axisShort(index, pad);
		// The first channel in CHANNELS order mapped to this axis names it; unmapped axes keep the
		// bare label.
		for (StickChannel channel : CHANNELS) {
			if (profile.channel(channel).axis == index) {
				return Component.translatable("propwash.input.axis_mapped", label, Component.translatable(channel.translationKey()));
			}
		}
		return label;
	}

	/** The channel step: the current prompt, detection progress and assignments so far on the
	 * left, the demo and raw axes on the right; afterwards, the check rows. */
	private void drawChannels(GuiGraphicsExtractor g, @Nullable RawInput raw, @Nullable DeviceProfile profile, long nanos) {
		// Without a device the page shows only a warning and no detection runs.
		if (raw == null || profile == null) {
			InputGui.wrapped(g, font, Component.translatable("propwash.input.wizard.no_device"), left, contentTop, panelWidth, -1007568);
			return;
		}
		boolean pad = raw.usesGamepadLayout(profile);
		float[] axes = raw.axes(profile);
		int half = columnWidth();
		int y = contentTop;
		StickDetector current = detector;
		if (channelIndex < CHANNELS.length) {
			StickChannel channel = CHANNELS[channelIndex];
			// The demo shows the motion asked of the current channel.
			demo.show(RemoteDemo.forChannel(channel));
			y += InputGui.wrapped(g, font, channelPrompt(channel), left, y, half, -17664) + 4;
			if (channel == StickChannel.THROTTLE) {
				y = drawThrottleTravel(g, current instanceof ThrottleDetector throttle ? throttle : null, axes, pad, y, half);
			}
			// The bar fills with the detector's progress: half 200 and progress 0.5 give a 99 px
			// fill; it changes colour while confirming.
			float progress = current == null ? 0f : current.progress(nanos);
			InputGui.track(g, left, y, left + half, y + 5, false);
			g.fill(left + 1, y + 1, left + 1 + Math.round((half - 2) * progress), y + 4,
					confirming ? -1007568 : -10762149);
			y += 9;
			Feedback feedback = feedback(channel, current);
			if (feedback != null) {
				InputGui.wrapped(g, font, feedback.text(), left, y, half, feedback.color());
			}
			// Space for the tallest possible feedback text is reserved so the rows below do not
			// jump as the stage changes.
			y += feedbackHeight(channel, half) + 4;
			// While the answer buttons show, the rows below start under them.
			if (confirming) {
				y = Math.max(y, confirmButtonsTop(channel, half) + CONFIRM_BUTTON_HEIGHT + 4);
			}
			y = drawChannelList(g, profile, pad, y, false) + 4;
			y = hintIfRoom(g, Component.translatable("propwash.input.wizard.channels_hint"), y, half, -5197648);
			hintIfRoom(g, Component.translatable("propwash.input.wizard.channels_prefilled"), y, half, -6908266);
		} else {
			demo.show(RemoteDemo.Motion.CHECK);
			InputGui.wrapped(g, font, Component.translatable("propwash.input.wizard.check"), left, y, half, -17664);
			y = checkRowsTop();
			int labelWidth = InputGui.stickLabelWidth(font);
			// Each bar leaves room for its row's invert toggle.
			int barWidth = half - checkToggleWidth() - 6;
			// The bar of the channel the demo currently animates is highlighted.
			StickChannel shown = demo.lastFrame().channel();
			for (StickChannel channel : CHANNELS) {
				InputGui.microsBar(
						g, font, left, y + 3, barWidth,
						Component.translatable(channel.translationKey()),
						labelWidth, InputGui.stickMicros(previewSticks, channel), InputGui.channelColor(channel),
						channel == shown);
				y += CHECK_ROW;
			}
			y += 6;
			drawChannelList(g, profile, pad, y, true);
		}
		int right = left + half + COLUMN_GAP;
		int bottom = footerY - STATUS_SPACE;
		// The right column holds the demo and the raw axes. Example with 6 axes, 250 px of room
		// and a 215 px column: the cap is 215, so the demo is min(215, 250 - 77 - 6) = 167. With
		// 150 px of room only 67 would remain, so the demo takes min(215, 150 - 55 - 6) = 89 and
		// the axes list is cut to four rows' worth.
		int axesRows = Math.max(1, axes.length);
		int axesNeeded = 11 + axesRows * 11;
		int compact = 11 + Math.min(axesRows, 4) * 11;
		int room = bottom - contentTop;
		int maxHeight = Math.max(DEMO_MAX_HEIGHT, Math.min(DEMO_TALL_HEIGHT, half));
		int demoHeight = Math.min(maxHeight, room - axesNeeded - 6);
		if (demoHeight < 86) {
			demoHeight = Math.min(maxHeight, room - compact - 6);
		}
		int axesTop = contentTop;
		// A demo too small to draw is dropped and the axes start at the top.
		if (RemoteDemoView.fits(half, demoHeight)) {
			demo.extract(g, font, right, contentTop, right + half, contentTop + demoHeight);
			axesTop = contentTop + demoHeight + DEMO_GAP;
		}
		g.text(font, Component.translatable("propwash.input.wizard.raw_axes"), right, axesTop, -1513240, false);
		// Highlights the axis the detector is currently following.
		int highlight = current != null && channelIndex < CHANNELS.length ? current.leadingAxis() : -1;
		InputGui.axisBars(
				g, font, right, axesTop + 11, half, bottom - axesTop - 11, axes, highlight,
				claimedAxes, i -> InputLabels.axisShort(i, pad));
	}

	/** A hint that is dropped rather than drawn over the status line. */
	private int hintIfRoom(GuiGraphicsExtractor g, Component text, int y, int width, int color) {
		// Returns y unchanged when the wrapped text would reach the status line, so the caller's
		// layout goes on as if nothing was drawn.
		if (y + ThemeText.wrappedHeight(font, text, width) > footerY - STATUS_SPACE) {
			return y;
		}
		return y + InputGui.wrapped(g, font, text, left, y, width, color) + 4;
	}

	private int drawChannelList(GuiGraphicsExtractor g, DeviceProfile profile, boolean pad, int y, boolean fromProfile) {
		for (int i = 0; i < CHANNELS.length; i++) {
			StickChannel channel = CHANNELS[i];
			Component result = channelResults.get(channel);
			ChannelMapping mapping = profile.channel(channel);
			Component value;
			int color;
			// On the check page each row shows the profile's mapping, coloured by whether this
			// pass detected it.
			if (fromProfile) {
				Component axis = mapping.assigned()
						? InputLabels.axis(mapping.axis, pad) : Component.translatable("propwash.input.binding.none");
				value = mapping.assigned() && mapping.invert
						? Component.translatable("propwash.input.wizard.assigned_inverted", axis) : axis;
				color = result != null ? -10762149 : -5197648;
			} else if (result != null) {
				value = result;
				color = -10762149;
			} else if (i == channelIndex) {
				value = Component.translatable("propwash.input.wizard.waiting");
				color = -17664;
			} else {
				value = mapping.assigned() ? InputLabels.axis(mapping.axis, pad) : Component.translatable("propwash.input.binding.none");
				color = -6908266;
			}
			g.text(font, Component.translatable("propwash.input.wizard.channel_line", Component.translatable(channel.translationKey()), value), left, y, color, false);
			y += 11;
		}
		return y;
	}

	/** The throttle's travel bar: the observed range, the live value, and either the end
	 * labels or the travel percentage below it. */
	private int drawThrottleTravel(GuiGraphicsExtractor g, @Nullable ThrottleDetector throttle, float[] axes, boolean pad, int y, int half) {
		// Follows the detector's candidate axis when it has one, else its leading axis; without a
		// detector nothing is known.
		int axis = throttle == null ? -1 : throttle.candidate() >= 0 ? throttle.candidate() : throttle.leadingAxis();
		boolean known = axis >= 0 && axis < axes.length;
		Component label = known ? InputLabels.axisShort(axis, pad) : Component.translatable("propwash.input.axis_none_short");
		// Sized by the widest axis label, so the bar does not shift when the axis changes.
		int labelWidth = font.width(label);
		// The bar starts after the widest axis label plus 6 px, so it keeps its place as the
		// followed axis changes.
		for (int i = 0; i < axes.length; i++) {
			labelWidth = Math.max(labelWidth, font.width(InputLabels.axisShort(i, pad)));
		}
		labelWidth += 6;
		int x0 = left + labelWidth;
		int x1 = left + half;
		g.text(font, label, left, y + 1, known ? -17664 : -6908266, false);
		int barTop = y;
		int barBottom = y + 9;
		InputGui.track(g, x0, barTop, x1, barBottom, known);
		// A faint tick marks the middle of the bar.
		g.verticalLine((x0 + x1) / 2, barTop, barBottom - 1, 1728053247);
		if (known) {
			DetectionStage stage = throttle.stage();
			// Once the detector holds or confirms, both ends are labelled; before that the travel
			// percentage shows, coloured by whether one end has been reached.
			boolean ends = stage == DetectionStage.HOLDING || stage == DetectionStage.CONFIRM;
			boolean enough = stage == DetectionStage.ONE_END || ends;
			int lo = InputGui.markerX(x0, x1, throttle.min(axis));
			int hi = InputGui.markerX(x0, x1, throttle.max(axis)) + 1;
			// The observed range is at least 1 px wide, so a barely moved axis still shows.
			g.fill(lo, barTop + 1, Math.max(lo + 1, hi), barBottom - 1, Palette.withAlpha(enough ? -10762149 : -1007568, 128));
			int vx = InputGui.markerX(x0, x1, axes[axis]);
			g.fill(vx, barTop - 1, vx + 2, barBottom + 1, InputGui.channelColor(StickChannel.THROTTLE));
			if (ends) {
				endLabel(g, Component.translatable("propwash.input.wizard.throttle.end_down"),
						InputGui.markerX(x0, x1, throttle.downEnd()), x0, x1, barTop + TRAVEL_ROW, -17664);
				endLabel(g, Component.translatable("propwash.input.wizard.throttle.end_up"),
						InputGui.markerX(x0, x1, throttle.upEnd()), x0, x1, barTop + TRAVEL_ROW, -5197648);
			} else {
				int percent = Math.round(throttle.travel(axis) * 100f);
				g.text(font, Component.translatable(enough ? "propwash.input.wizard.travel_ok" : "propwash.input.wizard.travel", percent),
						x0, barTop + TRAVEL_ROW, enough ? -10762149 : -1007568, false);
			}
		}
		return y + TRAVEL_ROW + END_LABEL_ROW;
	}

	/** An end caption centred under its tick, clamped to the bar. */
	private void endLabel(GuiGraphicsExtractor g, Component text, int x, int x0, int x1, int y, int color) {
		int width = font.width(text);
		// Centres the caption on its tick but keeps it within the bar: on a bar from 100 to 300, a
		// 40 px caption at tick 110 starts at 100, at tick 295 it starts at 260.
		int tx = Math.clamp(x - width / 2, x0, Math.max(x0, x1 - width));
		g.text(font, text, tx, y, color, false);
	}

	private int feedbackHeight(StickChannel channel, int width) {
		// The tallest of every feedback text the channel can show, so the reserved space covers
		// any stage.
		int height = 0;
		for (Component text : feedbackTexts(channel)) {
			height = Math.max(height, ThemeText.wrappedHeight(font, text, width));
		}
		return height;
	}

	private static List<Component> feedbackTexts(StickChannel channel) {
		if (channel == StickChannel.THROTTLE) {
			return List.of(
					Component.translatable("propwash.input.wizard.throttle.waiting"),
					Component.translatable("propwash.input.wizard.throttle.too_small", 100),
					Component.translatable("propwash.input.wizard.ambiguous"),
					Component.translatable("propwash.input.wizard.throttle.one_end"),
					Component.translatable("propwash.input.wizard.throttle.stuck"),
					Component.translatable("propwash.input.wizard.throttle.holding"),
					Component.translatable("propwash.input.wizard.throttle.confirm"));
		}
		return List.of(
				Component.translatable("propwash.input.wizard.too_small"),
				Component.translatable("propwash.input.wizard.ambiguous"));
	}

	/** The feedback line under the progress bar, if the detector's stage has one. */
	static @Nullable Feedback feedback(StickChannel channel, @Nullable StickDetector detector) {
		// Before the detector exists only the throttle shows its waiting text.
		if (detector == null) {
			return channel == StickChannel.THROTTLE
					? new Feedback(Component.translatable("propwash.input.wizard.throttle.waiting"), -5197648)
					: null;
		}
		DetectionStage stage = detector.stage();
		// The throttle detector has a line for every stage it can report; stuck() turns the
		// one-end line into a warning.
		if (detector instanceof ThrottleDetector throttle) {
			return switch (stage) {
				case WAITING -> new Feedback(Component.translatable("propwash.input.wizard.throttle.waiting"), -5197648);
				case TOO_SMALL -> new Feedback(Component.translatable("propwash.input.wizard.throttle.too_small",
						Math.round(throttle.travel(throttle.leadingAxis()) * 100f)), -1007568);
				case AMBIGUOUS -> new Feedback(Component.translatable("propwash.input.wizard.ambiguous"), -1007568);
				case ONE_END -> throttle.stuck()
						? new Feedback(Component.translatable("propwash.input.wizard.throttle.stuck"), -1007568)
						: new Feedback(Component.translatable("propwash.input.wizard.throttle.one_end"), -17664);
				case HOLDING -> new Feedback(Component.translatable("propwash.input.wizard.throttle.holding"), -17664);
				case CONFIRM -> new Feedback(Component.translatable("propwash.input.wizard.throttle.confirm"), -1007568);
			};
		}
		// Other channels only report too little travel or an ambiguous axis; their other stages
		// show nothing.
		return switch (stage) {
			case TOO_SMALL -> new Feedback(Component.translatable("propwash.input.wizard.too_small"), -1007568);
			case AMBIGUOUS -> new Feedback(Component.translatable("propwash.input.wizard.ambiguous"), -1007568);
			default -> null;
		};
	}

	/** The calibration step: instructions, per-channel travel bars with the recorded range,
	 * and the demo beside or below them. */
	private void drawCalibrate(GuiGraphicsExtractor g, @Nullable RawInput raw, @Nullable DeviceProfile profile) {
		// Without a device the page shows only a warning.
		if (raw == null || profile == null) {
			InputGui.wrapped(g, font, Component.translatable("propwash.input.wizard.no_device"), left, contentTop, panelWidth, -1007568);
			return;
		}
		int y = contentTop;
		boolean threeD = InputConfig.get().mode3dUnlocked;
		// The centre phase has a separate motion when 3D mode is unlocked.
		demo.show(switch (calibration) {
			case CENTER -> threeD ? RemoteDemo.Motion.CENTER_3D : RemoteDemo.Motion.CENTER;
			case EXTREMES -> RemoteDemo.Motion.EXTREMES;
			case REVIEW -> RemoteDemo.Motion.REVIEW;
		});
		// The text column narrows by the side demo's width and gap when the side demo fits;
		// otherwise the demo goes below the content.
		int demoWidth = sideDemoWidth(220);
		int width = demoWidth > 0 ? panelWidth - demoWidth - COLUMN_GAP : panelWidth;
		if (demoWidth > 0) {
			extractSideDemo(g, demoWidth);
		}
		String key = switch (calibration) {
			case CENTER -> "propwash.input.wizard.calibrate_center";
			case EXTREMES -> "propwash.input.wizard.calibrate_extremes";
			case REVIEW -> "propwash.input.wizard.calibrate_review";
		};
		y += InputGui.wrapped(g, font, Component.translatable(key), left, y, width, -17664) + 8;
		if (threeD && calibration == Calibration.CENTER) {
			y += InputGui.wrapped(g, font, Component.translatable(
					"propwash.input.wizard.calibrate_center_3d"), left, y, width, -1007568) + 6;
		}
		if (calibration == Calibration.REVIEW) {
			// In 3D mode the review reports the calibrated throttle centre in microseconds.
			if (threeD) {
				y += InputGui.wrapped(g, font, Component.translatable(
						"propwash.input.wizard.calibrate_review_3d", throttleCenterMicros(profile.throttle)),
						left, y, width, -17664) + 6;
			}
			y += InputGui.stickBars(g, font, left, y, width, previewSticks) + 6;
			if (demoWidth == 0) {
				extractBottomDemo(g, y);
			}
			return;
		}
		float[] axes = raw.axes(profile);
		boolean pad = raw.usesGamepadLayout(profile);
		int labelWidth = InputGui.stickLabelWidth(font);
		CalibrationRecorder rec = recorder;
		for (StickChannel channel : CHANNELS) {
			ChannelMapping mapping = profile.channel(channel);
			Component label = Component.translatable(channel.translationKey());
			// Channels whose axis cannot be read from this frame's axes show "none" instead of a
			// bar.
			if (!mapping.readable(axes)) {
				g.text(font, label, left, y + 1, -6908266, false);
				g.text(font, Component.translatable("propwash.input.binding.none"), left + labelWidth, y + 1, -6908266, false);
				y += 14;
				continue;
			}
			float value = axes[mapping.axis];
			int x0 = left + labelWidth;
			// The bar ends 92 px before the column edge, leaving room for the axis or travel text.
			int x1 = left + width - 92;
			g.text(font, label, left, y + 1, -1513240, false);
			InputGui.track(g, x0, y, x1, y + 9, false);
			// The recorded range and centre appear only after some travel has been seen on the
			// axis.
			if (rec != null && rec.travel(mapping.axis) > 0) {
				// The recorded range and the captured centre.
				int mx0 = InputGui.markerX(x0, x1, rec.min(mapping.axis));
				int mx1 = InputGui.markerX(x0, x1, rec.max(mapping.axis)) + 1;
				g.fill(mx0, y + 1, Math.max(mx0 + 1, mx1), y + 8, Palette.withAlpha(-10762149, 128));
				int cx = InputGui.markerX(x0, x1, rec.center(mapping.axis));
				g.verticalLine(cx, y - 1, y + 9, -17664);
			}
			int vx = InputGui.markerX(x0, x1, value);
			g.fill(vx, y - 1, vx + 2, y + 10, InputGui.channelColor(channel));
			Component info;
			int color;
			// Before the capture the row shows the axis name; afterwards the recorded travel
			// scaled by 50, so 1.6 shows 80, coloured by whether the recorder counts it as moved.
			if (rec == null) {
				info = InputLabels.axisShort(mapping.axis, pad);
				color = -5197648;
			} else if (rec.moved(mapping.axis)) {
				info = Component.translatable("propwash.input.wizard.travel_ok", Math.round(rec.travel(mapping.axis) * 50f));
				color = -10762149;
			} else {
				info = Component.translatable("propwash.input.wizard.travel", Math.round(rec.travel(mapping.axis) * 50f));
				color = -1007568;
			}
			g.text(font, info, x1 + 6, y + 1, color, false);
			y += 14;
		}
		if (demoWidth == 0) {
			extractBottomDemo(g, y + 4);
		}
	}

	/** The side demo's width, or 0 when it would be too narrow or squeeze the text column
	 * under {@code minRest}. */
	private int sideDemoWidth(int minRest) {
		// Example: panel 440 gives round(158.4) = 158 and leaves 272 ≥ 220, so 158; panel 300
		// gives 108 but leaves only 182, and panel 250 gives 90 below the minimum, both 0.
		int width = Math.min(DEMO_SIDE_MAX, Math.round(panelWidth * 0.36f));
		if (width < DEMO_SIDE_MIN || panelWidth - width - COLUMN_GAP < minRest) {
			return 0;
		}
		return width;
	}

	/** The demo in a column at the panel's right edge. */
	private void extractSideDemo(GuiGraphicsExtractor g, int width) {
		int x1 = left + panelWidth;
		// The side demo's height is the room down to the status line, capped at 170.
		int height = Math.min(DEMO_MAX_HEIGHT, footerY - STATUS_SPACE - contentTop);
		demo.extract(g, font, x1 - width, contentTop, x1, contentTop + height);
	}

	/** The demo centred below {@code top}, down to the status line. */
	private void extractBottomDemo(GuiGraphicsExtractor g, int top) {
		int bottom = footerY - STATUS_SPACE;
		int height = Math.min(DEMO_MAX_HEIGHT, bottom - top);
		// Width is 4:3 of the height, at least 64 and at most the panel: a 120 px high demo is 160
		// wide, centred.
		int width = Math.min(panelWidth, Math.max(64, height * 4 / 3));
		int x0 = left + (panelWidth - width) / 2;
		demo.extract(g, font, x0, top, x0 + width, top + height);
	}

	private int switchArea() {
		// Space between the last switch row (plus 3 px) and the status line; negative when the
		// rows reach below it.
		return footerY - STATUS_SPACE - (contentTop + functions().length * switchRowHeight() + 3);
	}

	/** The function whose assign button the cursor is over, using the same geometry as the buttons. */
	private @Nullable SwitchFunction hoveredAssign(int mouseX, int mouseY) {
		int rowHeight = switchRowHeight();
		// Uses the same x as the assign button in initSwitches(), and the row's lower 2 px gap
		// counts as outside.
		int x0 = switchRowsRight() - assignWidth() - 22;
		if (mouseX < x0 || mouseX >= x0 + assignWidth()) {
			return null;
		}
		SwitchFunction[] functions = functions();
		for (int i = 0; i < functions.length; i++) {
			int rowY = contentTop + i * rowHeight;
			if (mouseY >= rowY && mouseY < rowY + rowHeight - 2) {
				return functions[i];
			}
		}
		return null;
	}

	/** Which switch the demo shows: the one being captured, else the hovered assign button
	 * when the demo has no room of its own. */
	private @Nullable SwitchFunction switchDemoFunction(int mouseX, int mouseY) {
		// A capture always takes the demo; hovering only chooses it when there is no room below
		// the rows.
		if (listening != null) {
			return listening;
		}
		return switchDemoRoom() ? null : hoveredAssign(mouseX, mouseY);
	}

	/** The finish-without-arm question, placed in the upper third of the content area. */
	private void drawNoArmConfirm(GuiGraphicsExtractor g) {
		Component title = Component.translatable("propwash.input.wizard.finish_no_arm.title");
		Component text = Component.translatable(
				"propwash.input.wizard.finish_no_arm.text",
				InputKeys.label(InputKeys.ARM),
				Component.translatable("propwash.input.wizard.back"),
				Component.translatable("propwash.input.wizard.finish_no_arm"));
		int width = Math.min(panelWidth, NO_ARM_TEXT_WIDTH);
		int height = ThemeText.wrappedHeight(font, title, width) + NO_ARM_GAP + ThemeText.wrappedHeight(font, text, width);
		int room = footerY - STATUS_SPACE - contentTop;
		// The block sits a third of the free space down: 200 px of room and a 50 px block start 50
		// px below contentTop.
		int y = contentTop + Math.max(0, (room - height) / 3);
		y += ThemeText.wrappedCentered(g, font, title, this.width / 2, y, width, -1007568) + NO_ARM_GAP;
		ThemeText.wrappedCentered(g, font, text, this.width / 2, y, width, -1513240);
	}

	/** Whether the switch step asks to finish without an arm binding. */
	public boolean confirmingNoArm() {
		return confirmNoArm;
	}

	private void drawSwitches(GuiGraphicsExtractor g, @Nullable RawInput raw, @Nullable DeviceProfile profile, int mouseX, int mouseY) {
		if (raw == null || profile == null) {
			InputGui.wrapped(g, font, Component.translatable("propwash.input.wizard.no_device"), left, contentTop, panelWidth, -1007568);
			return;
		}
		if (confirmNoArm) {
			drawNoArmConfirm(g);
			return;
		}
		boolean pad = raw.usesGamepadLayout(profile);
		SwitchFunction listeningTo = listening;
		// Without a chosen switch the demo plays the arm-and-mode motion, in its pad form on
		// gamepad layouts.
		SwitchFunction shown = switchDemoFunction(mouseX, mouseY);
		demo.show(shown != null ? RemoteDemo.forSwitch(shown, pad) : new RemoteDemo.Target(
				pad ? RemoteDemo.Motion.PAD_ARM_AND_MODE : RemoteDemo.Motion.ARM_AND_MODE, 0));
		int rowHeight = switchRowHeight();
		int rowsRight = switchRowsRight();
		int rowsWidth = rowsRight - left;
		int invertX = invertX();
		int textX = left + switchNameWidth();
		int textWidth = invertX - 6 - textX;
		Component invertLabel = Component.translatable("propwash.input.modes.header_invert");
		SwitchFunction[] functions = functions();
		boolean armBound = profile.binding(SwitchFunction.ARM).bound();
		int widestName = 0;
		for (SwitchFunction function : functions) {
			widestName = Math.max(widestName, font.width(Component.translatable(function.translationKey())));
		}
		boolean cramped = switchCramped();
		// Tall rows with a narrow binding column stack the name above the binding.
		boolean stacked = rowHeight >= SWITCH_ROW_STACKED && (textWidth < SWITCH_BINDING_MIN || widestName > textX - left - 15);
		int stackedWidth = Math.max(0, invertX - 6 - (left + 11));
		for (int i = 0; i < functions.length; i++) {
			SwitchFunction function = functions[i];
			int rowY = contentTop + i * rowHeight;
			// Text 8 px high is centred in the row minus its 2 px gap; stacked rows centre two 9
			// px lines instead. A 22 px row puts single text 6 px down and the stacked name 1 px
			// down.
			int ty = rowY + (rowHeight - 2 - 8) / 2;
			int nameY = stacked ? rowY + (rowHeight - 2 - 2 * 9) / 2 : ty;
			boolean active = SwitchEvaluator.isSet(previewBits, function);
			// The arm row is always framed, with a stronger fill and outline while unbound.
			if (function == SwitchFunction.ARM) {
				// The arm row is highlighted, more strongly while unbound.
				g.fill(left - 3, rowY - 1, rowsRight + 2, rowY + rowHeight - 1,
						Palette.withAlpha(-17664, armBound ? 16 : 34));
				g.outline(left - 3, rowY - 1, rowsRight - left + 5, rowHeight,
						armBound ? Palette.withAlpha(-17664, 96) : -17664);
			}
			// The LED lights where the preview evaluator has the switch on.
			InputGui.led(g, left, nameY, active);
			ThemeText.fitted(g, font, Component.translatable(function.translationKey()), left + 11, nameY,
					stacked ? stackedWidth : textX - left - 15, function == SwitchFunction.ARM ? -17664 : -1513240);
			Component text;
			int color;
			if (listening == function) {
				text = Component.translatable("propwash.input.modes.listening");
				color = -17664;
			} else {
				SwitchAssignment binding = profile.binding(function);
				text = InputLabels.binding(binding, profile, raw.axes(profile).length, pad, raw.buttonCount(), false);
				// A binding too wide for its column falls back to the shorter form before fitting.
				if (binding.bound() && font.width(text) > (stacked ? stackedWidth : textWidth)) {
					text = compactBinding(binding, profile, raw.axes(profile).length, pad, raw.buttonCount());
				}
				// Unbound rows are dimmed, except arm, which takes the warning colour.
				color = binding.bound() ? -5197648 : function == SwitchFunction.ARM ? -1007568 : -6908266;
				// The invert label beside the toggle is drawn only when the toggle is wide enough
				// to have room for it.
				if (binding.bound() && !cramped) {
					g.text(font, invertLabel, invertX + 20 + 3, ty, binding.invert ? -17664 : -5197648, false);
				}
			}
			if (stacked) {
				ThemeText.fitted(g, font, text, left + 11, nameY + 9, stackedWidth, color);
			} else {
				ThemeText.fitted(g, font, text, textX, ty, Math.max(0, textWidth), color);
			}
		}
		// Below the rows: the demo, the arm guide and the hint, as far as they fit.
		int areaTop = contentTop + functions.length * rowHeight + 3;
		int areaBottom = footerY - STATUS_SPACE;
		Component guide = Component.translatable(armBound
				? "propwash.input.wizard.switches_arm_ok"
				: "propwash.input.wizard.switches_arm");
		int guideColor = armBound ? -5197648 : -17664;
		Component hint = Component.translatable("propwash.input.wizard.switches_hint");
		int textLeft = left;
		int textRight = left + rowsWidth;
		int areaHeight = areaBottom - areaTop;
		// With room below the rows the demo sits at the left of that area: 100 px high on a 440
		// panel gives min(135, 185) = 135 px wide, and the text goes to its right.
		if (areaHeight >= IDLE_DEMO_MIN) {
			int demoWidth = Math.min(Math.round(areaHeight * 1.35f), Math.round(panelWidth * 0.42f));
			demo.extract(g, font, left, areaTop, left + demoWidth, areaBottom);
			textLeft = left + demoWidth + 8;
		}
		int y = areaTop;
		int width = textRight - textLeft;
		switchGuideCut = false;
		if (listeningTo == null && areaHeight < 10) {
			// No room below the rows: the short guide takes the status line when it is free.
			if (Util.getMillis() >= statusUntil) {
				String line = Component.translatable(armBound
						? "propwash.input.wizard.switches_arm_ok_short"
						: "propwash.input.wizard.switches_arm_short").getString();
				switchGuideCut = font.width(line) > panelWidth;
				ThemeText.fittedCentered(g, font, line, this.width / 2, footerY - 16, panelWidth, guideColor);
			}
			return;
		}
		// The listening line below the rows is only drawn with the demo beside it; otherwise the
		// floating card carries it.
		if (listeningTo != null && areaHeight >= IDLE_DEMO_MIN) {
			y = linesIfRoom(g, Component.translatable(
					"propwash.input.wizard.switches_listening",
					Component.translatable(listeningTo.translationKey())), textLeft, y, width, areaBottom, -17664);
		} else if (listeningTo == null) {
			// The full guide falls back to its short form when it does not fit; switchGuideCut
			// records that even the short form overflows.
			if (!fits(guide, width, areaBottom - y)) {
				guide = Component.translatable(armBound
						? "propwash.input.wizard.switches_arm_ok_short"
						: "propwash.input.wizard.switches_arm_short");
				switchGuideCut = !fits(guide, width, areaBottom - y);
				if (switchGuideCut && areaBottom - y >= 10 && TextFit.mode(font.width(guide), width) != TextFit.Mode.CUT) {
					// A single fitted line when the short guide can be fitted without cutting.
					ThemeText.fitted(g, font, guide, textLeft, y, width, guideColor);
					switchGuideCut = false;
					return;
				}
			}
			y = linesIfRoom(g, guide, textLeft, y, width, areaBottom, guideColor);
		}
		// The hint is drawn only when it fits whole.
		if (fits(hint, width, areaBottom - y - 2)) {
			linesIfRoom(g, hint, textLeft, y + 2, width, areaBottom, -6908266);
		}
	}

	/** Whether text, wrapped balanced, fits the given width and height. */
	private boolean fits(Component text, int width, int height) {
		// Ten pixels per balanced line; a zero or negative width never fits.
		return width > 0 && ThemeText.balanced(font, text, width).size() * 10 <= height;
	}

	private static String plain(FormattedCharSequence line) {
		StringBuilder out = new StringBuilder();
		// Collects the code points of a formatted line, dropping its styles, so the text can be
		// trimmed and given an ellipsis.
		line.accept((index, style, codePoint) -> {
			out.appendCodePoint(codePoint);
			return true;
		});
		return out.toString();
	}

	/** A shorter binding label: the short source name, the axis range and the toggle flag. */
	private static Component compactBinding(SwitchAssignment binding, DeviceProfile profile,
			int axisCount, boolean pad, int buttonCount) {
		// Axis sources add their active range in microseconds, and toggles add a marker.
		MutableComponent text = InputLabels.sourceShort(binding, profile, axisCount, pad, buttonCount).copy();
		if (binding.source == SwitchSource.AXIS) {
			text.append(" ").append(Component.translatable(
					"propwash.input.binding.range",
					binding.activeLowMicros(), binding.activeHighMicros()));
		}
		if (binding.toggle) {
			text.append(" ").append(Component.translatable("propwash.input.binding.toggled"));
		}
		return text;
	}

	private int linesIfRoom(GuiGraphicsExtractor g, Component text, int x, int y, int width, int bottom, int color) {
		List<FormattedCharSequence> lines = ThemeText.balanced(font, text, width);
		// At most as many 10 px lines as fit above bottom, at least zero: 25 px of room allows
		// two.
		int max = Math.max(0, (bottom - y) / 10);
		int shown = ThemeText.shownLines(text, lines.size(), max);
		for (int i = 0; i < shown; i++) {
			int lineY = y + i * 10;
			// When lines are dropped, the last shown line gets an ellipsis and is fitted to the
			// width.
			if (i == shown - 1 && shown < lines.size()) {
				ThemeText.fitted(g, font, plain(lines.get(i)).stripTrailing() + "…", x, lineY, width, color);
			} else {
				g.text(font, lines.get(i), x, lineY, color, false);
			}
		}
		return y + shown * 10;
	}

	/** A card with the switch's prompt and the demo, next to the hovered or listening row,
	 * when the area below the rows has no room for the demo. Drawn in a top stratum so the
	 * widgets do not cover it. */
	private void drawSwitchCard(GuiGraphicsExtractor g, RawInput raw, DeviceProfile profile, int mouseX, int mouseY) {
		// The card stands in for the demo only when the area below the rows cannot hold it.
		if (switchDemoRoom()) {
			return;
		}
		SwitchFunction function = switchDemoFunction(mouseX, mouseY);
		if (function == null) {
			return;
		}
		SwitchFunction[] functions = functions();
		// A function dropped from the rows, such as turtle when space is short, has no row and
		// gets no card.
		int index = Arrays.asList(functions).indexOf(function);
		if (index < 0) {
			return;
		}
		int rowHeight = switchRowHeight();
		int rowY = contentTop + index * rowHeight;
		// The card's right edge sits 90 px inside the rows' right edge and its width is capped at
		// 210.
		int right = switchRowsRight() - 90;
		int width = Math.min(CARD_MAX_WIDTH, Math.round(panelWidth * 0.46f));
		Component text = listening == function
				? Component.translatable("propwash.input.wizard.switches_listening",
						Component.translatable(function.translationKey()))
				: Component.translatable("propwash.input.wizard.switches_card",
						Component.translatable(function.translationKey()));
		int textHeight = ThemeText.wrappedHeight(font, text, width - 12);
		// Below the row or above it, whichever has more room.
		int below = footerY - STATUS_SPACE - (rowY + rowHeight + 2);
		int above = rowY - 2 - contentTop;
		// The card goes below the row or above it, whichever has more room; with 120 px below and
		// 40 above it goes below and is 120 tall.
		boolean down = below >= above;
		int height = Math.min(CARD_MAX_HEIGHT, down ? below : above);
		// Skipped unless it holds the text plus 70 px for the demo and padding.
		if (height < textHeight + 56 + 14) {
			return;
		}
		int y0 = down ? rowY + rowHeight + 2 : rowY - 2 - height;
		int x0 = right - width;
		// A new stratum puts the card above the widgets drawn before it.
		g.nextStratum();
		ThemeDraw.tooltipFrame(g, x0, y0, right, y0 + height);
		InputGui.wrapped(g, font, text, x0 + 6, y0 + 5, width - 12, -17664);
		demo.extract(g, font, x0 + 4, y0 + textHeight + 9, right - 4, y0 + height - 4);
	}

	/**
	 * Declaration order is the step order; drawSteps() numbers and colours the steps by ordinal.
	 */
	public enum Page {
		MODE,
		DEVICE,
		CHANNELS,
		CALIBRATE,
		SWITCHES;

		Component label(int number) {
			// The key is built from the lower-case name, so CALIBRATE reads
			// "propwash.input.wizard.step.calibrate" with its number.
			return Component.translatable("propwash.input.wizard.step." + name().toLowerCase(Locale.ROOT), number);
		}
	}

	/**
	 * Calibration phases in the order the page walks through them.
	 */
	private enum Calibration {
		CENTER,
		EXTREMES,
		REVIEW
	}

	/**
	 * Two choices are equal when their guids match, whatever their labels, and hash by guid to
	 * agree with that.
	 */
	private record DeviceChoice(String guid, Component label) {
		@Override
		public boolean equals(Object o) {
			return o instanceof DeviceChoice other && other.guid.equals(guid);
		}

		@Override
		public int hashCode() {
			return guid.hashCode();
		}
	}

	/** A feedback line under the channel progress bar, with its color. */
	record Feedback(Component text, int color) {}
}
