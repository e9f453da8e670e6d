/*
 * Shows a centered themed window asking whether to set up a just-connected device, with Set up,
 * Later and Never buttons in the footer. The buttons, Enter with nothing focused, and Escape all
 * go through press, which keeps the first answer and forwards it to the onboarding. init sizes the
 * window from bodyHeight, whose step sizes match the ones extractRenderState draws with. tick
 * closes the window if the device drops before an answer, and removed reports an unanswered close
 * back to the onboarding.
 */
package de.synetra.propwash.input.client.screen;

import de.synetra.propwash.input.SetupPrompts;
import de.synetra.propwash.input.StickMode;
import de.synetra.propwash.input.client.DeviceInfo;
import de.synetra.propwash.input.client.DeviceOnboarding;
import de.synetra.propwash.input.client.StickModes;
import de.synetra.propwash.ui.client.theme.Metrics;
import de.synetra.propwash.ui.client.theme.ThemeDraw;
import de.synetra.propwash.ui.client.theme.ThemeStats;
import de.synetra.propwash.ui.client.theme.ThemeText;
import de.synetra.propwash.ui.client.theme.ThemedScreen;
import de.synetra.propwash.ui.client.widget.FlatButton;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;

import org.jspecify.annotations.Nullable;

/**
 * Modal prompt offering to set up a newly connected input device.
 *
 * <p>Escape counts as {@link de.synetra.propwash.input.SetupPrompts.Answer#LATER}; the prompt closes itself if the device disconnects before an answer.
 */
public final class DeviceSetupScreen extends Screen implements ThemedScreen {
    private static final int MAX_WIDTH = 320;
    private static final int HEADER = 24;
    private static final int FOOTER = 24;
    private static final int PAD = 10;
    /** Question-to-explanation gap. */
    private static final int NAME_GAP = 4;
    /** Explanation-to-hint gap. */
    private static final int PARAGRAPH_GAP = 8;

    private final DeviceInfo device;
    /**
     * Stays null until the first press; tick and removed both read it to tell an answered prompt
     * from an unanswered one.
     */
    private SetupPrompts.@Nullable Answer answer;
    private int windowLeft;
    private int windowTop;
    private int windowRight;
    private int windowBottom;

    /** Frames rendered since the screen opened. */
    private long frames;

    public DeviceSetupScreen(DeviceInfo device) {
        super(DeviceOnboarding.title(device));
        this.device = device;
    }

    public DeviceInfo device() {
        return device;
    }

    public long frames() {
        return frames;
    }

    /** Records the answer and hands it to the onboarding; only the first answer counts. */
    public void press(SetupPrompts.Answer choice) {
        // A second call, such as Escape after Set up, returns here without forwarding anything.
        if (answer != null) return;
        answer = choice;
        DeviceOnboarding.INSTANCE.answer(device, choice, minecraft);
    }

    private Component question() {
        return Component.translatable("propwash.input.setup.question");
    }

    /** For gamepads, names the stick mode and layout that will be pre-filled. */
    private Component explanation() {
        // Gamepads get the current stick mode's name and layout filled into the text; all other
        // devices get the radio wording with no arguments.
        if (device.gamepadByDefault()) {
            StickMode mode = StickModes.current();
            return Component.translatable("propwash.input.setup.prefill_gamepad",
                    StickModes.name(mode), StickModes.layout(mode));
        }
        return Component.translatable("propwash.input.setup.prefill_radio");
    }

    private Component hint() {
        return Component.translatable("propwash.input.setup.hint", DeviceOnboarding.configuratorKey());
    }

    private int textWidth() {
        return windowRight - windowLeft - 2 * PAD;
    }

    /** The body block's full height at the given width; the shared size math reads it. */
    private int bodyHeight(int textWidth) {
        // The 28 is the device block's height in extractRenderState: 12 for the name line plus 16
        // for the tags line before the question starts.
        int h = 28; // the device block
        h += ThemeText.wrappedHeight(font, question(), textWidth) + NAME_GAP;
        h += ThemeText.wrappedHeight(font, explanation(), textWidth) + PARAGRAPH_GAP;
        h += ThemeText.wrappedHeight(font, hint(), textWidth);
        return h;
    }

    @Override
    protected void init() {
        // The window keeps 8 pixels of margin on each side and is at most 320 wide; a 200-wide
        // screen gives w = 184 and windowLeft = 8.
        int w = Math.min(this.width - 16, MAX_WIDTH);
        windowLeft = (this.width - w) / 2;
        windowRight = windowLeft + w;
        // The height is capped at the screen height minus 8, so on a short screen the body is cut
        // off by the scissor in extractRenderState.
        int h = Math.min(this.height - 8, HEADER + 2 * PAD + bodyHeight(textWidth()) + FOOTER);
        windowTop = (this.height - h) / 2;
        windowBottom = windowTop + h;

        int buttonY = windowBottom - FOOTER + (FOOTER - 14) / 2;
        Component setup = Component.translatable("propwash.input.setup.button.setup");
        Component later = Component.translatable("propwash.input.setup.button.later");
        Component never = Component.translatable("propwash.input.setup.button.never");
        int setupWidth = Math.max(72, font.width(setup) + 16);
        int laterWidth = Math.max(56, font.width(later) + 16);
        // Clamped to the space Set up and Later leave, so `never` can't overlap `later` on a screen too narrow for all three at their text widths.
        int neverWidth = Math.min(font.width(never) + 16, w - setupWidth - laterWidth - 12 - 12);

        // Set up is rightmost with its right edge 6 pixels inside the window, Later sits 6 pixels
        // to its left, and Never is anchored at the left padding. With w = 184, setupWidth = 72
        // and laterWidth = 56, Never is capped at 184 - 72 - 56 - 24 = 32 wide.
        int x = windowRight - PAD + 4 - setupWidth;
        addRenderableWidget(new FlatButton(x, buttonY, setupWidth, 14, setup,
                FlatButton.Style.PRIMARY, () -> press(SetupPrompts.Answer.SET_UP)));
        x -= 6 + laterWidth;
        addRenderableWidget(new FlatButton(x, buttonY, laterWidth, 14, later,
                FlatButton.Style.NORMAL, () -> press(SetupPrompts.Answer.LATER)));

        addRenderableWidget(new FlatButton(windowLeft + PAD - 4, buttonY, neverWidth, 14, never,
                FlatButton.Style.NORMAL, () -> press(SetupPrompts.Answer.NEVER)));
    }

    @Override
    public void tick() {
        // Close the prompt if its device disconnected before an answer.
        if (answer == null && !DeviceOnboarding.INSTANCE.connected(device.guid())) {
            // There is no parent screen, so closing returns straight to the game.
            minecraft.gui.setScreen(null);
        }
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // Enter only counts as Set up when no widget has focus; otherwise super passes the key on
        // to the focused widget.
        if (event.isConfirmation() && getFocused() == null) {
            press(SetupPrompts.Answer.SET_UP);
            return true;
        }
        return super.keyPressed(event);
    }

    @Override
    public void onClose() {
        // Escape lands here, and because press ignores repeat calls it has no effect once an
        // answer exists.
        press(SetupPrompts.Answer.LATER);
    }

    @Override
    public void removed() {
        // An answered prompt has already reached the onboarding through press, so only a close
        // without any answer is reported here.
        if (answer == null) DeviceOnboarding.INSTANCE.promptClosed(device);
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor g, int mouseX, int mouseY, float a) {
        ThemeDraw.backdrop(g, width, height);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float a) {
        ThemeStats.frame(this);
        // Counted once per render call and exposed through frames().
        frames++;

        ThemeDraw.window(g, windowLeft, windowTop, windowRight, windowBottom);

        // Header bar: brand, separator, then the title.
        ThemeDraw.headerBar(g, windowLeft, windowTop, windowRight, HEADER);
        int textY = Metrics.textY(windowTop, HEADER - 1);
        int titleX = ThemeDraw.brand(g, font, windowLeft + 8, textY) + 10;
        ThemeDraw.verticalSeparator(g, titleX - 5, windowTop + 5, windowTop + HEADER - 6);
        ThemeText.fitted(g, font, title, titleX, textY, windowRight - titleX - 8, 0xFFE8E8E8);

        int x = windowLeft + PAD;
        int width = textWidth();
        int y = windowTop + HEADER + PAD;

        int footerTop = windowBottom - FOOTER;
        g.enableScissor(windowLeft, windowTop + HEADER, windowRight, footerTop);

        // Device block: accent bar, the device name, then its tags.
        g.fill(x, y - 1, x + 2, y + 16 + 4, 0xFFFFBB00);
        int nameX = x + 8;
        ThemeText.fitted(g, font, Component.literal(device.displayName()), nameX, y, width - 8, 0xFFE8E8E8);
        y += 12;
        ThemeText.fitted(g, font, InputLabels.deviceTags(device), nameX, y, width - 8, 0xFFB0B0B0);

        // The question, then the preset explanation, then the hint.
        y += 16;
        // wrapped returns the height it drew, so y advances by the same amounts that bodyHeight
        // adds.
        y += ThemeText.wrapped(g, font, question(), x, y, width, 0xFFE8E8E8) + NAME_GAP;
        y += ThemeText.wrapped(g, font, explanation(), x, y, width, 0xFFB0B0B0) + PARAGRAPH_GAP;
        ThemeText.wrapped(g, font, hint(), x, y, width, 0xFF969696);
        g.disableScissor();

        ThemeDraw.footerBar(g, windowLeft, footerTop, windowRight, windowBottom);
        // The buttons are drawn after the scissor is turned off, so the footer buttons aren't
        // clipped, and the border is drawn last over everything.
        super.extractRenderState(g, mouseX, mouseY, a);

        ThemeDraw.windowBorder(g, windowLeft, windowTop, windowRight, windowBottom);
    }
}
