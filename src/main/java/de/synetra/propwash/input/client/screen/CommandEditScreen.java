package de.synetra.propwash.input.client.screen;

import de.synetra.propwash.input.SwitchCommand;
import de.synetra.propwash.input.SwitchCommands;
import de.synetra.propwash.input.SwitchFunction;
import de.synetra.propwash.input.client.SwitchCommandRunner;
import de.synetra.propwash.ui.client.theme.Metrics;
import de.synetra.propwash.ui.client.theme.ThemeDraw;
import de.synetra.propwash.ui.client.theme.ThemeStats;
import de.synetra.propwash.ui.client.theme.ThemeText;
import de.synetra.propwash.ui.client.theme.ThemedScreen;
import de.synetra.propwash.ui.client.widget.FlatButton;
import de.synetra.propwash.ui.client.widget.TextField;

import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.chat.Component;

import org.jspecify.annotations.Nullable;

/**
 * Modal editor for one switch function's on/off command pair; on apply, hands the normalized pair to the callback and returns to the parent screen.
 */
public final class CommandEditScreen extends Screen implements ThemedScreen {
    /**
     * Character cap of each text field; the command length limit itself is checked separately.
     */
    public static final int FIELD_MAX_LENGTH = 1024;

    private static final int MAX_WIDTH = 360;
    private static final int HEADER = 24;
    private static final int FOOTER = 24;
    private static final int PAD = 10;
    private static final int FIELD_HEIGHT = 16;
    /** Label-to-field gap. */
    private static final int LABEL_GAP = 3;

    /** Field-to-status gap. */
    private static final int STATUS_GAP = 3;
    /**
     * Vertical breathing room between the four body blocks; shrunk first when the window is clipped on a small screen.
     */
    private static final int BLOCK_GAP = 8;

    private static final int BLOCK_GAP_MIN = 3;
    private static final int PAD_MIN = 4;

    private int blockGap = BLOCK_GAP;
    private int padY = PAD;

    private final @Nullable Screen parent;
    private final SwitchFunction function;
    private final SwitchCommand initial;
    private final Component device;
    private final Component trigger;
    private final Component key;
    private final Consumer<SwitchCommand> onApply;

    private @Nullable EditBox onField;
    private @Nullable EditBox offField;
    private @Nullable FlatButton applyButton;

    /** The current field values; the fields are built with them, and {@link #setTexts} updates them and the fields. */
    private String onText;

    private String offText;
    private int windowLeft;
    private int windowTop;
    private int windowRight;
    private int windowBottom;

    /** Label positions of the two editor blocks, recorded in init for rendering. */
    private int onLabelY;

    private int offLabelY;
    private boolean applied;

    /** Last looked-up command and its result per field, so the command tree isn't queried every frame. */
    private String knownText = "";

    private boolean knownResult = true;
    private String knownOffText = "";
    private boolean knownOffResult = true;

    public CommandEditScreen(
            @Nullable Screen parent,
            SwitchFunction function,
            SwitchCommand initial,
            Component device,
            Component trigger,
            Component key,
            Consumer<SwitchCommand> onApply
    ) {
        super(Component.translatable("propwash.input.command.edit.title", Component.translatable(function.translationKey())));
        this.parent = parent;
        this.function = function;
        this.initial = initial.copy();
        this.device = device;
        this.trigger = trigger;
        this.key = key;
        this.onApply = onApply;
        this.onText = this.initial.on;
        this.offText = this.initial.off;
    }

    public SwitchFunction function() {
        return function;
    }

    /** Replaces both fields' text; null becomes empty. */
    public void setTexts(String on, String off) {
        onText = on == null ? "" : on;
        offText = off == null ? "" : off;
        if (onField != null) onField.setValue(onText);
        if (offField != null) offField.setValue(offText);
        updateApply();
    }

    /**
     * Whether Apply would commit: both normalized commands are within the length limit and carry no illegal character. Empty is allowed; the status line flags it.
     */
    public boolean canApply() {
        return problem(onText) == SwitchCommands.Problem.NONE
                && problem(offText) == SwitchCommands.Problem.NONE;
    }

    /**
     * The pair with both commands normalized.
     */
    public SwitchCommand result() {
        return new SwitchCommand(SwitchCommands.normalize(onText), SwitchCommands.normalize(offText));
    }

    /** Commits the pair upstream and closes. Returns whether it did (not while invalid). */
    public boolean apply() {
        if (!canApply()) return false;
        // Set before the callback runs, so applied() already reads true inside it.
        applied = true;
        onApply.accept(result());
        minecraft.gui.setScreen(parent);
        return true;
    }

    public boolean applied() {
        return applied;
    }

    private static SwitchCommands.Problem problem(String raw) {
        return SwitchCommands.problem(SwitchCommands.normalize(raw));
    }

    /** Usable text width inside the window. */
    private int textWidth() {
        return windowRight - windowLeft - 2 * PAD;
    }

    private Component sourceLine() {
        return Component.translatable("propwash.input.command.edit.source", device, trigger, key);
    }

    private Component rules() {
        // The 256 shown here must agree with the limits in the too-long and ok status lines.
        return Component.translatable("propwash.input.command.edit.rules", 256);
    }

    /** The body's full wrapped height at the given width; the window sizing and the block-gap shrink both read it here so they can't drift apart. */
    private int bodyHeight(int textWidth) {
        int h = ThemeText.wrappedHeight(font, sourceLine(), textWidth) + blockGap;
        // One block is an 8-pixel label line, the field, an 8-pixel status line and the gaps. The
        // factor 2 is for the on and off editors.
        h += 2 * (8 + LABEL_GAP + FIELD_HEIGHT + STATUS_GAP + 8 + blockGap);
        h += ThemeText.wrappedHeight(font, rules(), textWidth);
        return h;
    }

    @Override
    protected void init() {
        int w = Math.min(this.width - 16, MAX_WIDTH);
        windowLeft = (this.width - w) / 2;
        windowRight = windowLeft + w;
        // Reset on every init, so a shrink made for a small window doesn't stay after a resize to
        // a larger one.
        blockGap = BLOCK_GAP;
        padY = PAD;
        // Shrink the inter-block gaps first, then the padding, only when the window would be clipped.
        int over = HEADER + 2 * PAD + bodyHeight(textWidth()) + FOOTER - (this.height - 8);
        if (over > 0) {
            // Each gap step saves 3 pixels, because bodyHeight counts blockGap three times, so
            // (over + 2) / 3 rounds the step count up. For example, over = 10 takes blockGap from
            // 8 to 4 and saves 12; over = 20 stops at the floor of 3 and leaves 5.
            blockGap = Math.max(BLOCK_GAP_MIN, BLOCK_GAP - (over + 2) / 3);
            over -= 3 * (BLOCK_GAP - blockGap);
        }
        if (over > 0) {
            // Vertical padding is counted twice, so each step saves 2 pixels. The leftover 5 from
            // the example takes padY from 10 to 7. Anything still over is clipped by the min on
            // window height and by the body scissor.
            padY = Math.max(PAD_MIN, PAD - (over + 1) / 2);
        }
        // Recomputed because bodyHeight reads the now-shrunk blockGap field.
        int h = Math.min(this.height - 8, HEADER + 2 * padY + bodyHeight(textWidth()) + FOOTER);
        windowTop = (this.height - h) / 2;
        windowBottom = windowTop + h;

        int x = windowLeft + PAD;
        // This walk must match bodyHeight and extractBlock step for step, or the fields drift away
        // from their labels and status lines.
        int y = windowTop + HEADER + padY + ThemeText.wrappedHeight(font, sourceLine(), textWidth()) + blockGap;
        onLabelY = y;
        onField = field(x, y + 8 + LABEL_GAP, "propwash.input.command.edit.on", "propwash.input.command.edit.on.hint", onText, v -> {
            onText = v;
            updateApply();
        });
        // The same per-block step that bodyHeight adds.
        y += 8 + LABEL_GAP + FIELD_HEIGHT + STATUS_GAP + 8 + blockGap;
        offLabelY = y;
        offField = field(x, y + 8 + LABEL_GAP, "propwash.input.command.edit.off", "propwash.input.command.edit.off.hint", offText, v -> {
            offText = v;
            updateApply();
        });

        // Centres the 14-pixel buttons in the footer: (24 - 14) / 2 = 5.
        int buttonY = windowBottom - FOOTER + (FOOTER - 14) / 2;
        Component apply = Component.translatable("propwash.input.command.edit.apply");
        Component cancel = Component.translatable("propwash.input.command.edit.cancel");
        Component clear = Component.translatable("propwash.input.command.edit.clear");
        int applyWidth = Math.max(72, font.width(apply) + 16);
        int cancelWidth = Math.max(56, font.width(cancel) + 16);
        int clearWidth = Math.max(56, font.width(clear) + 16);

        // Right-aligned 6 pixels from the window edge (PAD - 4), mirroring Clear's inset on the
        // left.
        int bx = windowRight - PAD + 4 - applyWidth;
        applyButton = addRenderableWidget(new FlatButton(bx, buttonY, applyWidth, 14, apply,
                FlatButton.Style.PRIMARY, this::apply));
        bx -= 6 + cancelWidth;
        addRenderableWidget(new FlatButton(bx, buttonY, cancelWidth, 14, cancel,
                FlatButton.Style.NORMAL, this::onClose));

        FlatButton clearButton = new FlatButton(windowLeft + PAD - 4, buttonY, clearWidth, 14, clear,
                FlatButton.Style.NORMAL, () -> setTexts("", ""));
        clearButton.setTooltip(Tooltip.create(Component.translatable("propwash.input.command.edit.clear.tooltip")));
        addRenderableWidget(clearButton);

        setInitialFocus(onField);
        // Sets Apply's initial enabled state, now that the button exists.
        updateApply();
    }

    private EditBox field(int x, int y, String labelKey, String hintKey, String value, Consumer<String> responder) {
        TextField box = new TextField(font, x, y, textWidth(), FIELD_HEIGHT, Component.translatable(labelKey));
        box.setMaxLength(FIELD_MAX_LENGTH);
        box.hint(Component.translatable(hintKey));
        // The value is set before the responder is attached, so filling the field during init
        // doesn't call back into the screen while applyButton is still null.
        box.setValue(value);
        box.setResponder(responder);
        return addRenderableWidget(box);
    }

    private void updateApply() {
        if (applyButton != null) applyButton.active = canApply();
    }

    /**
     * Readiness of one field: too long, illegal character, empty, unknown command, or ok. A command is only reported unknown when a connection's command tree lacks it; without a connection it counts as known.
     */
    public Status status(boolean on) {
        String raw = on ? onText : offText;
        String normalized = SwitchCommands.normalize(raw);
        SwitchCommands.Problem problem = SwitchCommands.problem(normalized);
        if (problem == SwitchCommands.Problem.TOO_LONG) {
            return new Status(Component.translatable("propwash.input.command.edit.too_long",
                    normalized.length(), 256), 0xFFF2665E);
        }
        if (problem == SwitchCommands.Problem.ILLEGAL_CHARACTER) {
            return new Status(Component.translatable("propwash.input.command.edit.illegal"), 0xFFF2665E);
        }
        // Empty is checked only after the hard problems because it doesn't block Apply; it only
        // gets a status line.
        if (normalized.isEmpty()) {
            return new Status(Component.translatable(on ? "propwash.input.command.edit.on.empty" : "propwash.input.command.edit.off.empty"), 0xFF969696);
        }
        // Only reached for a non-empty command with no length or character problem.
        if (!known(on, normalized)) {
            return new Status(Component.translatable("propwash.input.command.edit.unknown"), 0xFFF0A030);
        }
        return new Status(Component.translatable("propwash.input.command.edit.ok", normalized.length(), 256), 0xFF969696);
    }

    private boolean known(boolean on, String normalized) {
        // Only the latest text of each field is remembered. The cache saves the per-frame lookup
        // while the text is unchanged; any edit queries again.
        if (normalized.equals(on ? knownText : knownOffText)) return on ? knownResult : knownOffResult;
        // minecraft may not be set yet if status is asked before the screen is shown.
        ClientPacketListener connection = minecraft == null ? null : minecraft.getConnection();
        // With no connection there is no command tree to check against, so the command counts as
        // known. The lookup uses the command's body, not the raw text.
        boolean known = connection == null || SwitchCommandRunner.known(connection, SwitchCommands.body(normalized));
        if (on) {
            knownText = normalized;
            knownResult = known;
        } else {
            knownOffText = normalized;
            knownOffResult = known;
        }
        return known;
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // Enter applies only when nothing or a text field has focus, so a focused button still
        // handles Enter itself. The key is consumed even when apply refuses.
        if (event.isConfirmation() && (getFocused() == null || getFocused() instanceof EditBox)) {
            apply();
            return true;
        }
        return super.keyPressed(event);
    }

    @Override
    public void onClose() {
        // Leaves without calling onApply, so the draft is discarded.
        minecraft.gui.setScreen(parent);
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor g, int mouseX, int mouseY, float a) {
        ThemeDraw.backdrop(g, width, height);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float a) {
        ThemeStats.frame(this);
        ThemeDraw.window(g, windowLeft, windowTop, windowRight, windowBottom);

        // Header bar: brand, separator, then the title.
        ThemeDraw.headerBar(g, windowLeft, windowTop, windowRight, HEADER);
        int textY = Metrics.textY(windowTop, HEADER - 1);
        int titleX = ThemeDraw.brand(g, font, windowLeft + 8, textY) + 10;
        ThemeDraw.verticalSeparator(g, titleX - 5, windowTop + 5, windowTop + HEADER - 6);
        ThemeText.fitted(g, font, title, titleX, textY, windowRight - titleX - 8, 0xFFE8E8E8);

        // Body, clipped between header and footer; the source and rules lines are wrapped.
        int x = windowLeft + PAD;
        int width = textWidth();
        int footerTop = windowBottom - FOOTER;
        // Clips the body so a clamped window can't draw text over the header or footer bars.
        g.enableScissor(windowLeft, windowTop + HEADER, windowRight, footerTop);
        ThemeText.wrapped(g, font, sourceLine(), x, windowTop + HEADER + padY, width, 0xFFB0B0B0);

        // Each editor: label, the field (drawn by the widget pass below), then its status line.
        extractBlock(g, x, onLabelY, width, true);
        int afterOff = extractBlock(g, x, offLabelY, width, false);

        // Placed blockGap below the off status line, as bodyHeight counts it.
        ThemeText.wrapped(g, font, rules(), x, afterOff + blockGap, width, 0xFF969696);
        g.disableScissor();

        ThemeDraw.footerBar(g, windowLeft, footerTop, windowRight, windowBottom);
        // Widgets, the edit fields included, are drawn here after the footer bar, so the buttons
        // sit on top of it.
        super.extractRenderState(g, mouseX, mouseY, a);

        ThemeDraw.windowBorder(g, windowLeft, windowTop, windowRight, windowBottom);
    }

    private int extractBlock(GuiGraphicsExtractor g, int x, int y, int width, boolean on) {
        Component label = Component.translatable(on ? "propwash.input.command.edit.on" : "propwash.input.command.edit.off");
        ThemeText.fitted(g, font, label, x, y, width, 0xFFE8E8E8);
        int statusY = y + 8 + LABEL_GAP + FIELD_HEIGHT + STATUS_GAP;
        Status status = status(on);
        ThemeText.fitted(g, font, status.text(), x, statusY, width, status.color());
        return statusY + 8;
    }

    /** The live readiness of one field: its status line and that line's colour. */
    public record Status(Component text, int color) {
    }
}
