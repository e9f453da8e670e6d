package de.synetra.propwash.input.client.screen;

import de.synetra.propwash.input.InputConfig;
import de.synetra.propwash.input.MouseAxis;
import de.synetra.propwash.input.MouseDemo;
import de.synetra.propwash.input.MouseMode;
import de.synetra.propwash.input.MouseSettings;
import de.synetra.propwash.input.StickPositions;
import de.synetra.propwash.input.client.TransmitterInput;
import de.synetra.propwash.input.client.screen.remote.MouseDemoView;
import de.synetra.propwash.ui.client.config.StepSlider;
import de.synetra.propwash.ui.client.theme.ThemeDraw;
import de.synetra.propwash.ui.client.theme.ThemeStats;
import de.synetra.propwash.ui.client.theme.ThemeText;
import de.synetra.propwash.ui.client.theme.ThemedScreen;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.CycleButton;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Util;

import org.jspecify.annotations.Nullable;

/**
 * The receiver wizard's mouse step: a looping {@link MouseDemoView} demonstration on
 * the left, the mouse settings and the drag-pad {@link MousePreview} on the right.
 * Back returns to the wizard; Cancel closes the wizard; Finish hands over to the
 * wizard's mouse finish.
 */
public final class MouseSetupScreen extends Screen implements ThemedScreen {

	private static final int HEADER_SPACE = 36;
	private static final int FOOTER_SPACE = 30;
	private static final int FOOTER_GROUP_GAP = 16;
	private static final int COLUMN_GAP = 10;
	private static final int HINT_SPACE = 14;
	/** A drag keeps the live sticks shown this long past release, so a tap or a
	 * paused hand doesn't snap back to the demo. */
	private static final long LIVE_MILLIS = 1500L;

	private final ReceiverWizardScreen wizard;
	private final InputConfig working;
	private final MouseDemoView demo = new MouseDemoView();
	private final MousePreview preview = new MousePreview();
	@Nullable
	private CycleButton<Boolean> invertPitch;
	/**
	 * Zero until the first drag, so the demo is shown from the start.
	 */
	private long liveUntil;

	// Layout, recomputed in init().
	private int left;
	private int panelWidth;
	private int columnWidth;
	private int rightX;
	private int contentTop;
	private int previewTop;
	private int footerY;

	// The window frame bounds, for the shared title treatment and chrome.
	private int windowTop;
	private int windowBottom;

	public MouseSetupScreen(ReceiverWizardScreen wizard, InputConfig working) {
		super(Component.translatable("propwash.input.wizard.title"));
		this.wizard = wizard;
		this.working = working;
	}

	/** The demo column. */
	public MouseDemoView demo() {
		return demo;
	}

	/** The drag-pad column. */
	public MousePreview preview() {
		return preview;
	}

	public InputConfig working() {
		return working;
	}

	/** The invert-pitch toggle, once initialised. */
	@Nullable
	public CycleButton<Boolean> invertPitchButton() {
		return invertPitch;
	}

	@Override
	protected void init() {
		// Keeps 8 px each side, which the window frame uses, since it extends 8 px beyond the
		// panel.
		panelWidth = Math.min(this.width - 16, 440);
		this.left = (this.width - panelWidth) / 2;
		// The window runs nearly edge to edge.
		this.windowTop = 2;
		this.windowBottom = this.height - 2;
		this.contentTop = this.windowTop + HEADER_SPACE;
		// The footer sits above the window's bottom border, not at the screen edge.
		this.footerY = this.windowBottom - FOOTER_SPACE + 6;

		// Left column: the demo. Right column: settings and the drag-pad.
		columnWidth = (panelWidth - COLUMN_GAP) / 2;
		rightX = left + columnWidth + COLUMN_GAP;

		MouseSettings mouse = working.mouse;
		// Settings top-right: mode, X axis, sensitivity, invert pitch.
		int setY = contentTop;
		int colWide = columnWidth;
		addRenderableWidget(CycleButton.builder(
				(MouseMode m) -> Component.translatable(m.translationKey()), mouse.mode)
			.withValues(MouseMode.values())
			.withTooltip(mode -> Tooltip.create(Component.translatable(mode.descriptionKey())))
			.create(rightX, setY, colWide, 14,
				Component.translatable("propwash.input.mouse.mode"),
				(button, value) -> {
					mouse.mode = value;
					changed();
				}));
		setY += 16;
		addRenderableWidget(CycleButton.builder(
				(MouseAxis a) -> Component.translatable(a.translationKey()), mouse.xAxis)
			.withValues(MouseAxis.values())
			.withTooltip(a -> Tooltip.create(Component.translatable("propwash.input.mouse.x_axis.tooltip")))
			.create(rightX, setY, colWide, 14,
				Component.translatable("propwash.input.mouse.x_axis"),
				(button, value) -> {
					mouse.xAxis = value;
					changed();
				}));
		setY += 16;
		StepSlider sensitivity = new StepSlider(rightX, setY, colWide, 14,
			0.1f, 5.0, 0.05f, mouse.sensitivity,
			v -> Component.translatable("propwash.input.mouse.sensitivity", Math.round(v * 100)),
			v -> mouse.sensitivity = (float) v);
		sensitivity.setTooltip(Tooltip.create(Component.translatable("propwash.input.mouse.sensitivity.tooltip")));
		addRenderableWidget(sensitivity);
		setY += 16;
		invertPitch = addRenderableWidget(CycleButton.onOffBuilder(working.invertPitch)
			.withTooltip(v -> Tooltip.create(Component.translatable("propwash.input.invert_pitch.tooltip")))
			.create(rightX, setY, colWide, 14,
				Component.translatable("propwash.input.invert_pitch"),
				(button, value) -> {
					working.invertPitch = value;
					changed();
				}));
		// Button height plus a 6 px gap before the pad.
		setY += 14 + 6;

		// The drag-pad preview sits underneath the settings.
		previewTop = setY;

		// Footer: Back (wizard) | Cancel (close wizard) | Finish.
		int buttonWidth = (panelWidth - 4 - 2 * 8) / 3;
		addRenderableWidget(Button.builder(Component.translatable("propwash.input.wizard.back"),
			b -> onClose())
			.bounds(left, footerY, buttonWidth, 20).build());
		addRenderableWidget(Button.builder(CommonComponents.GUI_CANCEL, b -> wizard.onClose())
			.bounds(left + panelWidth - 2 * buttonWidth - 4, footerY, buttonWidth, 20).build());
		// Finish hands the mouse setup to the wizard.
		Button finish = addRenderableWidget(Button.builder(
			Component.translatable("propwash.input.wizard.finish"),
			b -> wizard.finishFromMouse())
			.bounds(left + panelWidth - buttonWidth, footerY, buttonWidth, 20).build());
		finish.setTooltip(Tooltip.create(Component.translatable("propwash.input.mouse.wizard.finish.tooltip")));
	}

	private void changed() {
		// Any setting change: the sticks restart centred and the demo re-animates
		// from the top so the change is immediately visible.
		preview.reset();
		demo.restart();
	}

	/**
	 * Request the mouse preview input every tick while this screen is open.
	 */
	@Override
	public void tick() {
		TransmitterInput.INSTANCE.requestPreview("mouse");
	}

	@Override
	public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
		// The drag-pad takes its presses; anything else keeps vanilla dispatch.
		if (preview.mouseClicked(event.x(), event.y(), event.button())) {
			return true;
		}
		return super.mouseClicked(event, doubleClick);
	}

	@Override
	public boolean mouseReleased(MouseButtonEvent event) {
		// Release is global (a drag may end off the pad), so it goes to the preview
		// unconditionally, then to the rest of the screen.
		preview.mouseReleased();
		return super.mouseReleased(event);
	}

	@Override
	public boolean mouseDragged(MouseButtonEvent event, double dx, double dy) {
		// A drag on the pad is the pad's, not a widget drag.
		if (preview.dragging()) {
			return true;
		}
		return super.mouseDragged(event, dx, dy);
	}

	@Override
	public void onClose() {
		// Back returns to the wizard.
		minecraft.gui.setScreen(wizard);
	}

	@Override
	public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
		ThemeDraw.backdrop(graphics, this.width, this.height);
	}

	@Override
	public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
		ThemeStats.frame(this);
		int wx0 = left - 8;
		int wx1 = left + panelWidth + 8;
		ThemeDraw.window(graphics, wx0, windowTop, wx1, windowBottom);
		ThemeDraw.headerBar(graphics, wx0, windowTop, wx1, contentTop - 6 - windowTop);
		ThemeDraw.footerBar(graphics, wx0, footerY - 4, wx1, windowBottom);
		// Brand treatment: logo, separator, title.
		int titleX = ThemeDraw.brand(graphics, this.font, wx0 + 8, windowTop + 6) + 10;
		ThemeDraw.verticalSeparator(graphics, titleX - 5, windowTop + 3, windowTop + 16);
		ThemeText.text(graphics, this.font, this.title, titleX, windowTop + 6, 0xFFE8E8E8);
		// The step indicator under the title; truncation guards a narrow window.
		Component steps = Component.translatable("propwash.input.mouse.wizard.steps");
		ThemeText.fitted(graphics, this.font, steps, wx0 + 8, windowTop + 19, panelWidth, 0xFFFFBB00);

		int bottom = footerY - 4 - HINT_SPACE;
		// The preview gets at least 28 px even when the footer crowds it. Its own floors can still
		// overrun this.
		int previewHeight = Math.max(28, bottom - previewTop);
		// A drag shows the live sticks, held for a moment after release; otherwise
		// both columns show the demo.
		long now = Util.getMillis();
		if (preview.dragging()) {
			// Refreshed every frame while dragging, so the hold starts when the drag stops being
			// painted.
			liveUntil = now + LIVE_MILLIS;
		}
		de.synetra.propwash.input.StickPositions live =
			now < liveUntil ? preview.sticks() : null;
		// The stick mode is set before each extract, so a mode change shows on the same frame.
		demo.mode(working.stickMode());
		demo.extract(graphics, this.font, left, contentTop, left + columnWidth,
			bottom, working.mouse, working.invertPitch, selfLevel(), live);
		// Feed the demo frame to the preview; a live drag wins over the replay.
		MouseDemo.Frame shown = demo.lastFrame();
		// Must be set before preview.extract below, which reads it. Null during the live window
		// makes the pad draw its own engine output.
		preview.show(live == null && shown != null ? shown.sticks() : null);
		// The drag-pad column on the right.
		preview.mode(working.stickMode());
		preview.extract(graphics, this.font, rightX, previewTop, columnWidth,
			previewHeight, working.mouse, working.invertPitch, mouseX, mouseY);
		// Hint above the buttons.
		Component hint = Component.translatable("propwash.input.mouse.wizard.hint");
		ThemeText.fittedCentered(graphics, this.font, hint,
			this.width / 2, footerY - FOOTER_GROUP_GAP, panelWidth, 0xFFB0B0B0);

		// The widgets.
		super.extractRenderState(graphics, mouseX, mouseY, partialTick);
		// The window border goes on top.
		ThemeDraw.windowBorder(graphics, wx0, windowTop, wx1, windowBottom);
	}

	/** Hold mode self-levels; Auto self-levels unless the pad is toggled to acro. */
	private boolean selfLevel() {
		// Mirrors feed, which self-levels exactly when acro is off. Modes other than Auto and Hold
		// never self-level here.
		return working.mouse.mode != MouseMode.AUTO
			? working.mouse.mode == MouseMode.HOLD : !preview.acro();
	}
}
