/*
 * Builds and draws the mode-switch tab of the input configurator: a table of switch functions
 * split into a flight page and a commands page, with a detail panel under the list for the
 * selected row. Each row shows an LED, the function name and its keyboard key, then either the
 * device source with a live readback or a text describing the function's effect. build measures
 * the layout first (effect rows, then the detail panel via panel()) and places widgets; extract
 * then draws with the same geometry helpers and the cached Panel. On each frame with a device,
 * extractClipped evaluates the axes and buttons into liveBits, liveReadable and liveGuid, which
 * lamps, the hint override and save read afterwards. Learning runs from toggleListening, through
 * updateListening on each frame, until the detector reports a binding; every edit marks the config
 * changed and rebuilds.
 */
package de.synetra.propwash.input.client.screen;

import de.synetra.propwash.drone.client.PilotSession;
import de.synetra.propwash.input.ChannelMath;
import de.synetra.propwash.input.DeviceProfile;
import de.synetra.propwash.input.InputConfig;
import de.synetra.propwash.input.ProfileDefaults;
import de.synetra.propwash.input.RadioSource;
import de.synetra.propwash.input.RadioState;
import de.synetra.propwash.input.StickChannel;
import de.synetra.propwash.input.SwitchAssignment;
import de.synetra.propwash.input.SwitchCommand;
import de.synetra.propwash.input.SwitchCommands;
import de.synetra.propwash.input.SwitchDetector;
import de.synetra.propwash.input.SwitchEvaluator;
import de.synetra.propwash.input.SwitchFunction;
import de.synetra.propwash.input.SwitchSource;
import de.synetra.propwash.input.SwitchSources;
import de.synetra.propwash.input.client.FunctionKeys;
import de.synetra.propwash.input.client.KeyDefaults;
import de.synetra.propwash.input.client.KeyNames;
import de.synetra.propwash.input.client.RawInput;
import de.synetra.propwash.input.client.TransmitterInput;
import de.synetra.propwash.sim.StabMode;
import de.synetra.propwash.ui.FlowWrap;
import de.synetra.propwash.ui.client.ConfiguratorScreen;
import de.synetra.propwash.ui.client.theme.Palette;
import de.synetra.propwash.ui.client.theme.ThemeDraw;
import de.synetra.propwash.ui.client.theme.ThemeText;
import de.synetra.propwash.ui.client.theme.ThemedWidgets;
import de.synetra.propwash.ui.client.widget.FlatButton;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.CycleButton;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Util;

import org.jspecify.annotations.Nullable;

/**
 * Mode switches tab: table-style rows - LED, function name and the keyboard key that
 * commands it - split into a flight page and a commands page. Each row's area shows the
 * assigned source with a live readback, or what the function does when no device is
 * connected. Selecting a row reveals its detail under the list: the current setup
 * (source, range, contact mode) plus a short description of the function.
 */
public final class ModesTab extends InputTab {
    /**
     * Identifier returned by id(); openControls switches to a sibling tab by the same kind of
     * string id.
     */
    public static final String ID = "modes";

    /** Every function, in rendering order. */
    private static final Row[] ALL_ROWS = Row.values();
    /**
     * Rows whose page() is FLIGHT, in enum order. rows() returns this array while the flight page
     * is shown, so the indices from rowAt, rowY and dragRow point into it.
     */
    private static final Row[] FLIGHT_ROWS = Arrays.stream(ALL_ROWS).filter(r -> r.page() == Page.FLIGHT)
            .toArray(Row[]::new);
    /**
     * Rows whose function reports command(). rows() returns this array on the commands page.
     */
    private static final Row[] COMMAND_ROWS = Arrays.stream(ALL_ROWS).filter(r -> r.page() == Page.COMMANDS)
            .toArray(Row[]::new);

    /**
     * Left inset of the row names and the legend text, leaving room for the LED drawn at x + 2.
     */
    private static final int NAME_INSET = 14;
    /** Height of the column header line. */
    private static final int HEADER = 12;
    /** Height of a button or cycle button. */
    private static final int WIDGET = 18;
    /** Gap between neighbouring widgets. */
    private static final int GAP = 2;
    /** Height of the detail panel's title line. */
    private static final int TITLE = 12;
    /** Base height of the detail panel: a title line plus its assignment rows. */
    private static final int DETAIL_HEIGHT = 72;
    /** Row height when the list and the detail panel fit; {@link #TIGHT_ROW} otherwise. */
    private static final int MIN_ROW = 12;
    /**
     * Used by minRow when the list at MIN_ROW plus the detail panel would not fit the tab height;
     * the hint block is not counted in that test.
     */
    private static final int TIGHT_ROW = 11;
    /** Tallest allowed row. */
    private static final int MAX_ROW = 18;
    /** Gap above the hint line. */
    private static final int HINT_GAP = 5;
    /** Keys the dynamic hint line can show; measured with a mode name filled in. */
    private static final String[] HINT_KEYS = {
            "propwash.input.modes.key_override",
            "propwash.input.modes.key_override_3d_on",
            "propwash.input.modes.key_override_3d_off",
            "propwash.input.modes.commands.hint",
            "propwash.input.modes.hint",
            "propwash.input.modes.hint_keyboard"
    };
    /**
     * Width reserved for a row's short source label. barX0 and the button-state text both start
     * this far right of areaX0.
     */
    private static final int SOURCE_LABEL = 46;
    /**
     * Width of each min/max microsecond field in the detail panel; panel() adds it when working
     * out where the contact-mode toggle can start.
     */
    private static final int SPINNER = 46;
    /**
     * Width of the Assign button when it sits beside the source cycle button; panel() subtracts it
     * to size the source button.
     */
    private static final int ASSIGN = 104;
    /**
     * Width of the clear button at the right end of the assign row.
     */
    private static final int CLEAR = 20;
    /**
     * Preferred width of the detail panel's action buttons. descriptionWidth subtracts it, and
     * pairWidth falls back to half the width when two of them do not fit.
     */
    private static final int CONTROLS = 112;
    /**
     * Width of the invert toggle column at the right of each row. areaX1 reserves it only when a
     * device is connected.
     */
    private static final int INVERT_COLUMN = 28;
    /**
     * Horizontal gap between the flight and commands page tabs.
     */
    private static final int PAGE_TAB_GAP = 2;
    /** Row area narrower than this puts the area text under the name. */
    private static final int STACK_BELOW = 110;
    /**
     * 250 ms. save hands the evaluator to TransmitterInput only when the last live readback is
     * younger than this.
     */
    private static final long ADOPT_NANOS = 250_000_000L;

    /** Row height the wrapped effect text needs; 0 when one line fits. */
    private int effectRow;
    /** Cached wrap of the longest dynamic hint line, in the content width it was built for. */
    private int hintLinesWidth = -1;
    /**
     * Line count of the longest dynamic hint at hintLinesWidth; 1 until longestHintLines first
     * measures it.
     */
    private int hintLines = 1;
    /**
     * Line count of the LED legend, measured together with hintLines and cached under the same
     * width key.
     */
    private int legendLines = 1;
    /** The current detail panel, read by {@link #extractDetail} without re-measuring. */
    private @Nullable Panel panel;
    /** How much the detail panel must grow to hold wrapped text. */
    private int detailExtra;
    /** Detail lines shifted down to clear a wrapped description. */
    private int tailShift;
    /** A command summary does not fit beside the buttons of some row, so every panel puts it below. */
    private boolean summaryBelow;

    /**
     * Evaluator for the live test. extractClipped feeds it on each frame; it is reset whenever a
     * binding, its contact mode or the defaults change, and save may hand it over.
     */
    private final SwitchEvaluator evaluator = new SwitchEvaluator();
    /** Range fields of the current detail panel, so {@link #cancelAction} can cancel an open edit. */
    private final List<MicrosField> rangeFields = new ArrayList<>();
    /**
     * Selected row of the page on screen. showPage swaps it with otherSelected, and select
     * switches the page before assigning, so the swap cannot overwrite the new row.
     */
    private Row selected = Row.ARM;
    /** Selection of the page not shown. */
    private Row otherSelected = Row.COMMAND_1;
    /**
     * Page whose rows rows() returns. It starts on FLIGHT, which matches ARM as the initial
     * selection and COMMAND_1 as the other page's selection.
     */
    private Page page = Page.FLIGHT;

    /** Function being learned, or {@code null}. */
    private @Nullable SwitchFunction listening;
    /**
     * Created by toggleListening from the current input and fed by updateListening on each frame;
     * it is set and cleared together with listening.
     */
    private @Nullable SwitchDetector detector;
    /** Range handle being dragged on the bar: row, then which end follows the cursor. */
    private int dragRow = -1;
    /**
     * True when the drag moves the high end of the active window, false for the low end. It is
     * chosen once, when mouseClicked grabs the bar.
     */
    private boolean dragHigh;

    /** Live-test readback so {@link #save} can adopt the test session without re-evaluating. */
    private int liveBits;
    /**
     * Readability bits from SwitchEvaluator.readable for the same frame as liveBits; the hint line
     * and lamp pass both to the pilot session.
     */
    private int liveReadable;
    /**
     * GUID of the device read in the last drawn frame, or null when no device and profile were
     * available. lamp and the hint line check it to decide between device readback and session or
     * keyboard state.
     */
    private @Nullable String liveGuid;

    /** Whether the hint line currently shows a key override. */
    private boolean liveOverride;
    /** {@link Util#getNanos()} when {@link #liveGuid} was last read. */
    private long liveNanos;
    /** x of the min/max range labels; -1 when no range row is shown. Drawn in {@link #extractDetail}. */
    private int minLabelX = -1;
    /**
     * Set together with minLabelX when build adds axis range fields.
     */
    private int maxLabelX = -1;

    @Override
    public String id() {
        return ID;
    }

    @Override
    public Component title() {
        return Component.translatable("propwash.input.tab.modes");
    }

    @Override
    public int order() {
        return 410;
    }

    /** Function of the selected row; {@code null} for the Acro row. */
    public @Nullable SwitchFunction selected() {
        return selected.function;
    }

    /**
     * True only for the virtual Acro row, for which selected() returns null.
     */
    public boolean acroSelected() {
        return selected == Row.ACRO;
    }

    /** Lower-case names of the current page's rows, in table order. */
    public List<String> rowNames() {
        // Built from the enum constant names, so the order and spelling follow Row rather than the
        // translated titles.
        var names = new ArrayList<String>();
        for (var row : rows()) {
            names.add(row.name().toLowerCase(Locale.ROOT));
        }
        return names;
    }

    /** Selects the row of {@code function}, switching page if needed. */
    public void select(SwitchFunction function) {
        // Row.of falls back to ARM for a function without a row, so such a function selects Arm on
        // the flight page.
        select(Row.of(function));
    }

    /** Selects the virtual Acro row, which has no switch function. */
    public void selectAcro() {
        select(Row.ACRO);
    }

    public boolean commandsShown() {
        return page == Page.COMMANDS;
    }

    public void showCommands(boolean commands) {
        showPage(commands ? Page.COMMANDS : Page.FLIGHT);
    }

    /**
     * Switching pages ends learn mode and any bar drag, swaps the two saved selections, and
     * rebuilds the widgets for the new page.
     */
    private void showPage(Page next) {
        if (page == next) {
            return;
        }
        // Learning belongs to a row of the page being left, so it ends here without the extra
        // rebuild that stopListening would trigger.
        if (listening != null) {
            listening = null;
            detector = null;
        }
        dragRow = -1;
        page = next;
        // Each page keeps its own selection.
        Row previous = selected;
        selected = otherSelected;
        otherSelected = previous;
        rebuild();
    }

    /**
     * Switches the page first so the selection swap in showPage happens before the new row is
     * assigned.
     */
    private void select(Row row) {
        if (row.page() != page) {
            showPage(row.page());
        }
        // Learning for a different function stops, but selecting the row that is being learned
        // keeps listening.
        if (listening != null && listening != row.function) {
            stopListening();
        }
        // Rebuild only on a real change; when stopListening ran, it has already rebuilt.
        if (selected != row) {
            selected = row;
            rebuild();
        }
    }

    private Row[] rows() {
        return page == Page.COMMANDS ? COMMAND_ROWS : FLIGHT_ROWS;
    }

    private int listTop() {
        // Rows start below the header line, whose left part also holds the 11-pixel page tabs.
        return y + HEADER;
    }

    private int detailHeight() {
        // Base panel height plus whatever measureDetail found the tallest row of the current page
        // needs.
        return DETAIL_HEIGHT + detailExtra;
    }

    /** Wrap width of a description line: the content width minus the controls column. */
    private int descriptionWidth() {
        // For example, a width of 300 gives 300 - 112 - 6 = 182 pixels; the result never drops
        // below 20.
        return Math.max(20, width - CONTROLS - 6);
    }

    /**
     * Wraps the selected row's description beside the button stack of the panel without a device,
     * then at full width (at least 20) below it.
     */
    private List<String> descriptionLines(Font font, Row row) {
        // Flight rows other than 3D have one button (open controls). Command rows and 3D have two:
        // edit or the unlock toggle next to open controls.
        int buttons = page != Page.COMMANDS && row != Row.MODE_3D ? 1 : 2;
        // The stack is 18 pixels tall for one button and 18 + 2 + 18 = 38 for two; FlowWrap
        // converts that height into the number of lines that wrap beside it.
        int beside = FlowWrap.linesBeside(buttons * WIDGET + (buttons - 1) * GAP, 2, 10);
        return FlowWrap.lines(row.description().getString(), font::width, descriptionWidth(), beside,
                Math.max(20, width));
    }

    /**
     * Pixels of description the fixed layout without a device holds before the text below it has
     * to move down: 58 for keyboard flight rows, 40 otherwise.
     */
    private static int descriptionRoom(boolean keyboard, boolean command) {
        return keyboard && !command ? 58 : 40;
    }

    private static Component noDeviceWarning() {
        return Component.translatable("propwash.input.modes.no_device_short");
    }

    /** Measures how far the detail panel must grow for the rows of the current page. */
    private void measureDetail(Font font, @Nullable RawInput raw, @Nullable DeviceProfile profile) {
        // Cleared first: panel(), called in the second loop, reads summaryBelow and must only see
        // true when a row of this page needs it.
        detailExtra = 0;
        tailShift = 0;
        summaryBelow = false;
        // Keyboard means a device is present or the radio source is the keyboard; only when
        // neither holds is the no-device warning shown.
        boolean keyboard = raw != null || RadioState.INSTANCE.source() == RadioSource.KEYBOARD;
        boolean device = raw != null && profile != null;
        // between is the room for a command summary between two side-by-side buttons, with 6
        // pixels on each side; it is 0 when the buttons must stack.
        int pair = pairWidth(font, true);
        int between = pair < 0 ? 0 : width - 2 * pair - 12;
        int shift = 0;
        for (var row : rows()) {
            var function = row.function;
            boolean command = function != null && function.command();
            if (device && function != null) {
                // A single overflowing summary sets the flag for the whole page, and panel() then
                // places every command row's summary below its buttons.
                if (command && font.width(commandSummary(profile.command(function))) > between) {
                    summaryBelow = true;
                }
            } else {
                // Rows without device controls show their description. shift is how far the
                // longest description overruns its room; for example, 6 lines on a keyboard flight
                // row give 60 - 58 = 2 pixels.
                int lines = descriptionLines(font, row).size();
                shift = Math.max(shift, lines * 10 - descriptionRoom(keyboard, command));
            }
        }
        int extra = shift;
        // Each extra line of the wrapped no-device warning adds 10 pixels.
        if (!keyboard) {
            extra += (font.split(noDeviceWarning(), Math.max(20, width)).size() - 1) * 10;
        }
        // With a device, the tallest laid-out panel among the page's rows sets the growth, so the
        // panel height does not depend on which row is selected.
        if (device) {
            for (var row : rows()) {
                if (row.function != null) {
                    extra = Math.max(extra, panel(font, raw, profile, row).height() - DETAIL_HEIGHT);
                }
            }
        }
        // tailShift keeps only the description overrun, which extractDetail uses to move the text
        // below the description; detailExtra may be larger.
        tailShift = shift;
        detailExtra = extra;
    }

    /**
     * Width a labelled cycle button needs: its label, its widest value and fixed padding of 4 + 2
     * + 18 + 8 pixels.
     */
    private static int labeledNeed(Font font, Component label, int valueWidth) {
        return font.width(label) + 4 + 2 + valueWidth + 18 + 8;
    }

    /**
     * Like labeledNeed for an on/off toggle: the wider of the on and off texts is the value, with
     * 4 + 2 + 20 + 5 pixels of padding.
     */
    private static int toggleNeed(Font font, Component label) {
        return font.width(label) + 4 + 2 + 20 + 5
                + Math.max(font.width(ThemedWidgets.onOff(true)), font.width(ThemedWidgets.onOff(false)));
    }

    /** Width of each of two side-by-side buttons, or -1 when they must stack. */
    private int pairWidth(Font font, boolean command) {
        // At 2 * 112 + 2 = 226 pixels or more, each button keeps the full CONTROLS width.
        if (2 * CONTROLS + GAP <= width) {
            return CONTROLS;
        }
        // Otherwise the width is split in half, kept only if both button texts fit. For example, a
        // width of 200 gives a half of 99, used when neither button needs more than 99.
        int half = (width - GAP) / 2;
        int controls = font.width(Component.translatable("propwash.input.modes.open_controls")) + 8;
        // The second button is the command edit button on the commands page and the 3D unlock
        // toggle otherwise.
        int other = command ? font.width(Component.translatable("propwash.input.command.edit")) + 8
                : toggleNeed(font, Component.translatable("propwash.input.modes.mode_3d.unlock"));
        return half >= Math.max(controls, other) ? half : -1;
    }

    /** Every status the detail title line can show for {@code function}, to reserve room for the widest. */
    private static List<Component> statusCandidates(SwitchFunction function) {
        List<Component> out = new ArrayList<>();
        if (function == SwitchFunction.MODE_3D) {
            out.add(Component.translatable("propwash.input.modes.mode_3d.locked"));
        }
        out.add(Component.translatable("propwash.input.modes.listening"));
        for (var channel : StickChannel.values()) {
            out.add(Component.translatable("propwash.input.modes.on_stick",
                    Component.translatable(channel.translationKey())));
        }
        // The live status is measured with the four-digit value 2100 so the reserved width covers
        // the widest readback.
        out.add(Component.translatable("propwash.input.modes.live_active", 2100));
        out.add(Component.translatable("propwash.input.modes.state_active"));
        out.add(Component.translatable("propwash.input.modes.state_inactive"));
        out.add(Component.translatable("propwash.input.modes.unreadable"));
        return out;
    }

    /** Lays out the detail panel of {@code row}; every y is relative to the panel top. */
    private Panel panel(Font font, RawInput raw, DeviceProfile profile, Row row) {
        var function = Objects.requireNonNull(row.function);
        // The local width is floored at 20 for text wrapping, while this.width is used for widget
        // sizes and the fit tests.
        int width = Math.max(20, this.width);
        var binding = profile.binding(function);
        boolean pad = raw.usesGamepadLayout(profile);
        int axisCount = raw.axes(profile).length;
        // 3D stays locked until the working config unlocks it. A locked row shows the unlock-first
        // hint and gets no range or contact-mode controls.
        boolean locked = function == SwitchFunction.MODE_3D && !working().mode3dUnlocked;
        boolean listeningNow = listening == function;
        boolean command = function.command();
        int statusLines = 0;
        int statusWidth = 0;
        var candidates = statusCandidates(function);
        for (var candidate : candidates) {
            statusWidth = Math.max(statusWidth, font.width(candidate));
        }
        // Status text wraps under the title only when the function name, an 8-pixel gap and the
        // widest candidate overflow the width. The most lines any candidate needs is then
        // reserved.
        if (font.width(Component.translatable(function.translationKey())) + 8 + statusWidth > width) {
            for (var candidate : candidates) {
                statusLines = Math.max(statusLines, font.split(candidate, width).size());
            }
        }
        // With no wrapped status, the first widget row starts right under the 12-pixel title.
        int y = TITLE + (statusLines > 0 ? statusLines * 10 + 2 : 0);
        int row1 = y;
        int choiceWidth = 0;
        // The widest label among all source choices decides whether the source button leaves room
        // for Assign beside it.
        for (var choice : SwitchSources.choices(profile, axisCount, raw.buttons(profile).length, binding)) {
            choiceWidth = Math.max(choiceWidth,
                    font.width(InputLabels.source(choice, profile, axisCount, pad, raw.buttonCount())));
        }
        // Source button width beside Assign and clear: width - 104 - 20 - 4, at least 60. For
        // example, a width of 300 gives 172.
        int sourceWidth = Math.max(60, this.width - ASSIGN - CLEAR - 4);
        // Assign moves to its own row only when the source button is too narrow for its label and
        // widest value, and the full width would be wider.
        boolean assignBelow = sourceWidth
                < labeledNeed(font, Component.translatable("propwash.input.modes.source"), choiceWidth)
                && this.width > sourceWidth;
        if (assignBelow) {
            sourceWidth = this.width;
            // The source button now spans the width on row1, so the assign row moves down one
            // widget step.
            y += WIDGET + GAP;
        }
        int assignY = y;
        y += WIDGET + GAP;
        int row2 = y;
        int hintLines = 0;
        if (locked) {
            hintLines = font.split(Component.translatable("propwash.input.modes.mode_3d.unlock_first"), width).size();
        } else if (!binding.bound() && !listeningNow) {
            hintLines = font.split(Component.translatable("propwash.input.modes.unbound_hint"), width).size();
        }
        // The second row holds the range fields or a wrapped hint. A hint takes 8 pixels plus 10
        // per line, and the row is at least one widget tall.
        y += Math.max(WIDGET, hintLines == 0 ? 0 : 8 + hintLines * 10) + GAP;
        int toggleX = -1;
        int toggleY = row2;
        // The contact-mode toggle exists only for bound functions that support toggling, and not
        // while learning or locked.
        if (binding.bound() && !listeningNow && !locked && function.supportsToggle()) {
            toggleX = 0;
            // For an axis, the toggle starts after the min label, its field, the max label and its
            // field, with their spacing.
            if (binding.source == SwitchSource.AXIS) {
                toggleX = font.width(Component.translatable("propwash.input.modes.min")) + 4 + SPINNER + 6
                        + font.width(Component.translatable("propwash.input.modes.max")) + 4 + SPINNER + 8;
            }
            int need = labeledNeed(font, Component.translatable("propwash.input.binding.mode"),
                    Math.max(font.width(Component.translatable("propwash.input.binding.mode.toggle")),
                            font.width(Component.translatable("propwash.input.binding.mode.hold"))));
            // If less than max(40, min(need, width)) is left beside the range fields, the toggle
            // moves to its own row at x 0.
            if (toggleX > 0 && this.width - toggleX < Math.max(40, Math.min(need, this.width))) {
                toggleX = 0;
                toggleY = y;
                y += WIDGET + GAP;
            }
        }
        // Command rows and 3D get two buttons; other rows get only open controls.
        int buttons = !command && function != SwitchFunction.MODE_3D ? 1 : 2;
        int buttonWidth = buttons == 2 ? pairWidth(font, command) : Math.min(CONTROLS, this.width);
        // A -1 from pairWidth means the buttons stack, each at the full width.
        boolean stacked = buttonWidth < 0;
        if (stacked) {
            buttonWidth = this.width;
        }
        int keyLines = 0;
        int keyY = y + 5;
        // Room left of the buttons: width minus the buttons, their gap and 6 pixels. It is 0 when
        // stacked, which makes any non-empty key line take the wrapped form.
        int keyWidth = stacked ? 0 : this.width - buttons * buttonWidth - (buttons - 1) * GAP - 6;
        if (!command) {
            Component keyLine = Component.translatable("propwash.input.modes.key_line",
                    FunctionKeys.keyLabel(function), FunctionKeys.actionLabel(function));
            // A key line that overflows wraps at full width on its own lines above the buttons and
            // pushes them down; otherwise it is centred beside them at y + 5.
            if (font.width(keyLine) > keyWidth) {
                keyLines = font.split(keyLine, width).size();
                keyWidth = width;
                keyY = y + 1;
                y += keyLines * 10 + 3;
            }
        }
        int row3 = y;
        // The button area is two stacked widgets (18 + 2 + 18 + 2 = 40) or a single row with its
        // gap (20).
        y += stacked ? 40 : 20;
        int summaryLines = 0;
        int summaryY = row3 + 5;
        // A command summary goes below the buttons when the page needs that, when the buttons
        // stack, or when it overflows the room between two buttons.
        if (command && (summaryBelow || stacked
                || font.width(commandSummary(profile.command(function))) > this.width - 2 * buttonWidth - 12)) {
            summaryLines = font.split(commandSummary(profile.command(function)), width).size();
            summaryY = y + 1;
            y += summaryLines * 10 + 3;
        }
        return new Panel(statusLines, sourceWidth, assignBelow, row1, assignY, row2, hintLines, toggleX, toggleY,
                keyLines, keyY, keyWidth, row3, buttonWidth, stacked, summaryLines, summaryY, y);
    }

    private int hintBlock() {
        // Gap, hint lines and legend lines at 10 pixels each, plus 3 pixels. For example, one hint
        // line and one legend line give 5 + 20 + 3 = 28.
        return HINT_GAP + (longestHintLines() + legendLines) * 10 + 3;
    }

    private boolean hintsBelow() {
        // Hints move below the detail panel when the list at MIN_ROW, the gap, the panel and the
        // hint block together exceed the tab height.
        return height < HEADER + rows().length * MIN_ROW + GAP + detailHeight() + hintBlock();
    }

    private int hintSpace() {
        // Space the hints take between the list and the panel; 0 when they sit below the panel.
        return hintsBelow() ? 0 : hintBlock();
    }

    /** How many lines the longest dynamic hint occupies; also measures the legend. */
    private int longestHintLines() {
        int width = Math.max(40, this.width);
        // Cached per width, so the layout helpers called on each frame do not split every hint
        // again.
        if (width == hintLinesWidth) {
            return hintLines;
        }
        var font = host.font();
        int lines = 1;
        for (String key : HINT_KEYS) {
            // Each hint gets the Horizon mode name as its argument, so keys with a placeholder are
            // measured with real text.
            lines = Math.max(lines,
                    font.split(Component.translatable(key, PilotSession.modeName(StabMode.HORIZON)), width).size());
        }
        hintLinesWidth = width;
        hintLines = lines;
        // The legend wraps at the width right of the name inset, which is narrower than the hint
        // width.
        legendLines = Math.max(1,
                font.split(Component.translatable("propwash.input.modes.legend.led"),
                        Math.max(20, this.width - NAME_INSET)).size());
        return lines;
    }

    private int minRow() {
        // MIN_ROW when the list and the panel fit the height without the hint block, TIGHT_ROW
        // otherwise.
        return height >= HEADER + rows().length * MIN_ROW + GAP + detailHeight() ? MIN_ROW : TIGHT_ROW;
    }

    private int pinnedDetailTop() {
        // The panel sits at the tab bottom but never above the list at its minimum row height plus
        // the hints. For example, list top 112, 8 rows of 12, gap 2 and a 28-pixel hint block give
        // 238 as the floor.
        return Math.max(listTop() + rows().length * Math.max(minRow(), effectRow) + GAP + hintSpace(),
                y + height - detailHeight());
    }

    /**
     * Sets effectRow for the rows of the current page. It must run before rowHeight, which reads
     * effectRow, is used.
     */
    private void measureEffects(Font font, boolean device) {
        effectRow = 0;
        // Effect text wraps in the row area. With a device, only rows without a function (Acro)
        // show effect text, so only they are measured.
        int width = Math.max(20, areaX1(device) - areaX0(font));
        int lines = 1;
        for (var row : rows()) {
            if (!device || row.function == null) {
                lines = Math.max(lines, font.split(row.effect(device), width).size());
            }
        }
        // When the area sits under the name, a row holds the name line plus the effect lines. For
        // example, 2 effect lines give (1 + 2) * 10 + 3 = 33.
        if (stacked(font)) {
            effectRow = (1 + lines) * 10 + 3;
        } else if (lines > 1) {
            effectRow = lines * 10 + 3;
        }
    }

    private int detailTop() {
        // Below a short list, the panel follows the rows instead of sitting at the tab bottom.
        return Math.min(pinnedDetailTop(), listTop() + rows().length * rowHeight() + GAP + hintSpace());
    }

    private int rowHeight() {
        // Rows spread to fill the space above the pinned panel, capped at 18 and never below
        // minRow or effectRow. For example, 90 pixels for 6 rows gives 15.
        int fit = (pinnedDetailTop() - GAP - hintSpace() - listTop()) / rows().length;
        return Math.max(Math.max(minRow(), effectRow), Math.min(MAX_ROW, fit));
    }

    private int rowY(int index) {
        return listTop() + index * rowHeight();
    }

    /** Whether the row area moves below the name because it is too narrow beside it. */
    private boolean stacked(Font font) {
        // Stacks when less than 110 pixels remain after gap, invert column, inset, names and keys.
        // For example, a width of 320 with 90-pixel names and 40-pixel keys leaves 320 - 2 - 28 -
        // 14 - 90 - 40 = 146, so no stacking.
        return width - GAP - INVERT_COLUMN - NAME_INSET - naturalNameWidth(font) - keyWidth(font) < STACK_BELOW;
    }

    private int nameWidth(Font font) {
        // Stacked names use the whole room left of the key column, since the area text moves to
        // its own line.
        return stacked(font) ? width - NAME_INSET - keyWidth(font) : naturalNameWidth(font);
    }

    private int areaTextY(Font font, int rowY, int ty) {
        // Stacked area text goes one 10-pixel line below the name line at rowY + 2.
        return stacked(font) ? rowY + 2 + 10 : ty;
    }

    private int naturalNameWidth(Font font) {
        int width = 0;
        // Measured over the rows of both pages, so the key column keeps its place when the page
        // changes.
        for (var row : ALL_ROWS) {
            width = Math.max(width, font.width(row.title()));
        }
        // Widest title plus 12, capped at 45% of the width or 60, whichever is larger.
        return Math.min(width + 12, Math.max(60, this.width * 9 / 20));
    }

    private int keyX(Font font) {
        return x + NAME_INSET + nameWidth(font);
    }

    private int keyWidth(Font font) {
        int width = font.width(Component.translatable("propwash.input.modes.header_key"));
        for (var row : ALL_ROWS) {
            width = Math.max(width, font.width(row.keyLabel()));
        }
        // Widest of the header and every row's key label, plus 14, clamped to 28..80.
        return Math.max(28, Math.min(80, width + 14));
    }

    private int areaX0(Font font) {
        return stacked(font) ? x + NAME_INSET : keyX(font) + keyWidth(font);
    }

    private int areaX1(boolean device) {
        // Right end of the row area; the invert column is cut off only when a device is connected.
        return x + width - GAP - (device ? INVERT_COLUMN : 0);
    }

    private int invertX() {
        // Starts 4 pixels into the invert column, matching the start of the header text.
        return x + width - INVERT_COLUMN + 4;
    }

    private int barX0(Font font) {
        return areaX0(font) + SOURCE_LABEL;
    }

    /**
     * Maps a mouse position to an index into rows(), or -1 outside the list's columns, above the
     * list, or past its last row.
     */
    private int rowAt(double mouseX, double mouseY) {
        if (mouseX < x || mouseX >= x + width || mouseY < listTop()) {
            return -1;
        }
        // Integer division by the current row height; for example, 30 pixels below the list top
        // with 12-pixel rows is row 2.
        int row = (int) ((mouseY - listTop()) / rowHeight());
        return row >= 0 && row < rows().length ? row : -1;
    }

    @Override
    protected void build() {
        rememberSignature();
        // Range labels are drawn only when this build adds range fields, which sets these again.
        minLabelX = -1;
        maxLabelX = -1;
        // Fields from the previous build are no longer on screen, so cancelAction must not find
        // them.
        rangeFields.clear();
        var raw = raw();
        var profile = profile(raw);
        var font = host.font();
        measureEffects(font, raw != null && profile != null);
        measureDetail(font, raw, profile);
        int right = x + width;
        int top = detailTop();
        boolean detailControls = raw != null && profile != null && selected.function != null;
        // The panel is laid out only with a device and a real function; Acro and the keyboard case
        // use the fixed rows below.
        var panel = detailControls ? panel(font, raw, profile, selected) : null;
        this.panel = panel;
        // Without a panel, the fixed rows are the title, then steps of one widget plus gap.
        int row1 = top + (panel != null ? panel.row1() : TITLE);
        int row2 = panel != null ? top + panel.row2() : row1 + WIDGET + GAP;
        int row3 = panel != null ? top + panel.row3() : row2 + WIDGET + GAP;
        int pair = panel != null ? panel.buttonWidth() : CONTROLS;
        boolean stacked = panel != null && panel.stacked();
        // When stacked, the second button goes one widget step below row3.
        int second = stacked ? row3 + WIDGET + GAP : row3;
        boolean commandPage = page == Page.COMMANDS;
        buildPageTabs(font);
        // Open controls sits at the right: on the second button row with device controls,
        // otherwise on row2 for the commands page or row1 for the flight page.
        host.addWidget(Button.builder(Component.translatable("propwash.input.modes.open_controls"),
                        b -> openControls())
                .bounds(right - pair, detailControls ? second : commandPage ? row2 : row1, pair, WIDGET)
                .tooltip(Tooltip.create(Component.translatable("propwash.input.modes.open_controls.tooltip")))
                .build());
        // Edit is the left button of the pair with device controls, otherwise it sits at the right
        // of row1; it is disabled while learning.
        if (commandPage && selected.function != null) {
            var edited = selected.function;
            host.addWidget(Button.builder(Component.translatable("propwash.input.command.edit"),
                            b -> editCommand(edited))
                    .bounds(detailControls ? x : right - CONTROLS, detailControls ? row3 : row1, pair, WIDGET)
                    .tooltip(Tooltip.create(Component.translatable("propwash.input.command.edit.tooltip")))
                    .build()).active = listening == null;
        }
        boolean unlocked = working().mode3dUnlocked;
        // The unlock toggle writes the working config and rebuilds, because the lock decides which
        // detail widgets exist.
        if (selected == Row.MODE_3D) {
            host.addWidget(CycleButton.onOffBuilder(unlocked)
                    .withTooltip(v -> Tooltip.create(Component.translatable("propwash.input.modes.mode_3d.unlock.tooltip")))
                    .create(!detailControls ? right - CONTROLS : stacked ? x : right - 2 * pair - GAP,
                            detailControls ? row3 : row2, pair, WIDGET,
                            Component.translatable("propwash.input.modes.mode_3d.unlock"),
                            (b, v) -> {
                                working().mode3dUnlocked = v;
                                markChanged();
                                rebuild();
                            }));
        }
        // Invert toggles are built for every row of the page, not only the selected one.
        if (raw != null && profile != null) {
            buildInvertToggles(profile);
        }
        var function = selected.function;
        // Everything below builds the detail controls for a device binding of the selected
        // function.
        if (raw == null || profile == null || function == null || panel == null) {
            return;
        }
        var binding = profile.binding(function);
        boolean pad = raw.usesGamepadLayout(profile);
        int axisCount = raw.axes(profile).length;
        int buttonSlots = raw.buttons(profile).length;
        boolean listeningHere = listening == function;
        int sourceWidth = panel.sourceWidth();
        int assignRow = top + panel.assignY();
        var choices = SwitchSources.choices(profile, axisCount, buttonSlots, binding);
        // The source cycles over the choices SwitchSources offers for the device's axes and
        // buttons; a change goes through chooseSource.
        CycleButton<SwitchSources.Choice> source = CycleButton.builder(
                        (SwitchSources.Choice c) -> InputLabels.source(c, profile, axisCount, pad, raw.buttonCount()),
                        SwitchSources.of(binding))
                .withValues(choices)
                .withTooltip(v -> ThemeText.tip(sourceTooltip(profile, v, pad)))
                .create(x, row1, sourceWidth, WIDGET, Component.translatable("propwash.input.modes.source"),
                        (b, v) -> chooseSource(function, v));
        boolean locked = function == SwitchFunction.MODE_3D && !unlocked;
        // Source edits are disabled while any function is learning or while 3D is locked.
        source.active = listening == null && !locked;
        host.addWidget(source);
        // When moved below, Assign spans from x to the clear button; otherwise it follows the
        // source button.
        int assignX = panel.assignBelow() ? x : x + sourceWidth + GAP;
        var assignButton = host.addWidget(Button.builder(
                        Component.translatable(listeningHere ? "propwash.input.modes.listening_short" : "propwash.input.modes.assign"),
                        b -> toggleListening(function))
                .bounds(assignX, assignRow, panel.assignBelow() ? right - CLEAR - GAP - assignX : ASSIGN, WIDGET)
                .tooltip(Tooltip.create(Component.translatable("propwash.input.modes.assign.tooltip")))
                .build());
        // Assign stays active for the row being learned, so a second click stops learning through
        // toggleListening.
        assignButton.active = (listening == null || listeningHere) && !locked;
        var clearButton = host.addWidget(Button.builder(Component.literal("×"),
                        b -> chooseSource(function, SwitchSources.Choice.NONE))
                .bounds(right - CLEAR, assignRow, CLEAR, WIDGET)
                .tooltip(Tooltip.create(Component.translatable("propwash.input.modes.clear")))
                .build());
        // Clear applies the NONE choice and is enabled only for a bound source outside learning
        // and lock.
        clearButton.active = listening == null && binding.bound() && !locked;
        // Range and contact-mode controls exist only for a bound, unlocked source outside
        // learning, matching the conditions panel() measured.
        if (binding.bound() && !listeningHere && !locked) {
            // Active-window fields on the second row: an axis shows low and high.
            int cx = x;
            // Axis sources get min and max fields after their labels; extractDetail draws those
            // labels at minLabelX and maxLabelX.
            if (binding.source == SwitchSource.AXIS) {
                minLabelX = cx;
                cx += font.width(Component.translatable("propwash.input.modes.min")) + 4;
                host.addWidget(rangeField(cx, row2, binding, false));
                cx += SPINNER + 6;
                maxLabelX = cx;
                cx += font.width(Component.translatable("propwash.input.modes.max")) + 4;
                host.addWidget(rangeField(cx, row2, binding, true));
            }
            // Inside this branch, toggleX is -1 only when the function does not support toggling.
            if (panel.toggleX() < 0) {
                return;
            }
            int toggleX = x + panel.toggleX();
            host.addWidget(CycleButton.booleanBuilder(
                            Component.translatable("propwash.input.binding.mode.toggle"),
                            Component.translatable("propwash.input.binding.mode.hold"), binding.toggle)
                    .withTooltip(v -> Tooltip.create(Component.translatable("propwash.input.binding.mode.tooltip")))
                    .create(toggleX, top + panel.toggleY(), right - toggleX, WIDGET,
                            Component.translatable("propwash.input.binding.mode"),
                            (b, v) -> {
                                // Changing toggle/hold resets the evaluator before the next live
                                // read, then rebuilds.
                                binding.toggle = v;
                                evaluator.reset();
                                markChanged();
                                rebuild();
                            }));
        }
    }

    private void buildPageTabs(Font font) {
        Component flight = Component.translatable("propwash.input.modes.page.flight");
        Component commands = Component.translatable("propwash.input.modes.page.commands");
        // The tabs must fit left of the key column; the room is floored at 40 pixels.
        int available = Math.max(40, keyX(font) - 4 - x);
        int flightWidth = font.width(flight) + 12;
        int commandsWidth = font.width(commands) + 12;
        int total = flightWidth + PAGE_TAB_GAP + commandsWidth;
        if (total > available) {
            // Shrink both tabs proportionally to the room left of the key column.
            flightWidth = Math.max(16, flightWidth * (available - PAGE_TAB_GAP) / (total - PAGE_TAB_GAP));
            commandsWidth = Math.max(16, available - PAGE_TAB_GAP - flightWidth);
        }
        // The tabs are 11 pixels tall inside the 12-pixel header, and their suppliers read page
        // when they are drawn.
        var flightTab = new FlatButton(x, y, flightWidth, 11, flight, FlatButton.Style.TAB,
                () -> page == Page.FLIGHT, () -> showPage(Page.FLIGHT));
        flightTab.setTooltip(Tooltip.create(Component.translatable("propwash.input.modes.page.flight.tooltip")));
        host.addWidget(flightTab);
        var commandsTab = new FlatButton(x + flightWidth + PAGE_TAB_GAP, y, commandsWidth, 11, commands,
                FlatButton.Style.TAB, () -> page == Page.COMMANDS, () -> showPage(Page.COMMANDS));
        commandsTab.setTooltip(Tooltip.create(Component.translatable("propwash.input.modes.page.commands.tooltip")));
        host.addWidget(commandsTab);
    }

    /** Opens the command editor for {@code function} on the connected device, or on the keyboard. */
    public void editCommand(SwitchFunction function) {
        // Functions that are not commands have nothing to edit.
        if (!function.command()) {
            return;
        }
        var raw = raw();
        var profile = profile(raw);
        // The GUID is captured now, and the edit callback looks the profile up again by it; an
        // empty GUID means the keyboard.
        String guid = raw == null ? "" : raw.device().guid();
        // The current command comes from the device profile when there is one, otherwise from the
        // keyboard's command map.
        SwitchCommand current = profile != null ? profile.command(function)
                : SwitchCommands.get(working().keyboard.commands, function);
        Component source;
        if (raw != null && profile != null) {
            var binding = profile.binding(function);
            source = binding.bound() ? InputLabels.bindingFor(binding, profile, raw)
                    : Component.translatable("propwash.input.binding.none");
        } else {
            source = Component.translatable("propwash.input.command.edit.keyboard");
        }
        Component device = raw != null ? InputLabels.deviceTitle(raw.device())
                : Component.translatable("propwash.input.keyboard");
        // The edit screen gets the current command with device, source and key labels, and reports
        // the result through applyCommand.
        host.minecraft().gui.setScreen(new CommandEditScreen(host.screen(), function, current, device, source,
                FunctionKeys.keyLabel(function), edited -> applyCommand(guid, function, edited)));
    }

    private void applyCommand(String guid, SwitchFunction function, SwitchCommand edited) {
        // An empty GUID, or a lookup that returns null, writes to the keyboard commands instead of
        // a device profile.
        DeviceProfile target = guid.isEmpty() ? null : working().profile(guid);
        if (target != null) {
            target.setCommand(function, edited);
        } else {
            SwitchCommands.put(working().keyboard.commands, function, edited);
        }
        markChanged();
        rebuildLater();
    }

    private void buildInvertToggles(DeviceProfile profile) {
        boolean stacked = stacked(host.font());
        // Stacked rows give the toggle the area line: the row height minus the 10-pixel name line
        // and 3 pixels, moved down 11.
        int height = stacked ? rowHeight() - 10 - 3 : rowHeight() - 1;
        int shift = stacked ? 11 : 0;
        Row[] rows = rows();
        for (int i = 0; i < rows.length; i++) {
            var row = rows[i];
            var function = row.function;
            // The row being learned gets no toggle; the toggles of other rows are disabled while
            // learning.
            if (function != null && listening != function) {
                var binding = profile.binding(function);
                if (binding.bound()) {
                    CycleButton<Boolean> toggle = InputGui.invertToggle(invertX(), rowY(i) + shift, 20, height,
                            function, binding, v -> setInverted(row, binding, v));
                    toggle.active = listening == null;
                    host.addWidget(toggle);
                }
            }
        }
    }

    private void setInverted(Row row, SwitchAssignment binding, boolean inverted) {
        binding.invert = inverted;
        markChanged();
        // select rebuilds only when the selection changes, so inverting another row also shows its
        // detail.
        select(row);
    }

    /**
     * A microsecond field for one end of the active window; it reads the value from the binding
     * through a supplier and writes through setRange.
     */
    private MicrosField rangeField(int x, int y, SwitchAssignment binding, boolean high) {
        var field = new MicrosField(x, y, SPINNER, WIDGET,
                Component.translatable(high ? "propwash.input.modes.max" : "propwash.input.modes.min"),
                () -> high ? binding.activeHighMicros() : binding.activeLowMicros(), v -> setRange(binding, high, v),
                25, 900, 2100);
        rangeFields.add(field);
        return field;
    }

    private Component sourceTooltip(DeviceProfile profile, SwitchSources.Choice choice, boolean pad) {
        // An axis choice that a stick already uses gets a tooltip naming that stick; every other
        // choice gets the generic tooltip.
        StickChannel stick = choice.source() == SwitchSource.AXIS ? profile.stickOnAxis(choice.index()) : null;
        if (stick == null) {
            return Component.translatable("propwash.input.modes.source.tooltip");
        }
        return Component.translatable("propwash.input.modes.on_stick.tooltip",
                InputLabels.axis(choice.index(), pad), Component.translatable(stick.translationKey()));
    }

    /**
     * No rebuild here: the field reads the value back from the binding through its supplier.
     */
    private void setRange(SwitchAssignment binding, boolean high, int micros) {
        if (high) {
            binding.setActiveHighMicros(micros);
        } else {
            binding.setActiveLowMicros(micros);
        }
        markChanged();
    }

    private void chooseSource(SwitchFunction function, SwitchSources.Choice choice) {
        var raw = raw();
        var profile = profile(raw);
        // Without a device and a profile there is nothing to bind into.
        if (raw == null || profile == null) {
            return;
        }
        // SwitchSources.apply builds the new assignment from the old one, the choice and the
        // gamepad layout; the clear button passes NONE.
        profile.setBinding(function,
                SwitchSources.apply(profile.binding(function), choice, function, raw.usesGamepadLayout(profile)));
        evaluator.reset();
        markChanged();
        rebuild();
    }

    /** Jumps to the key bindings tab. */
    private void openControls() {
        // Does nothing unless the host screen is the configurator.
        if (host.screen() instanceof ConfiguratorScreen configurator) {
            configurator.selectTab("keys");
        }
    }

    private void toggleListening(SwitchFunction function) {
        // A second call for the same function ends learning.
        if (listening == function) {
            stopListening();
            return;
        }
        var raw = raw();
        var profile = profile(raw);
        if (raw == null || profile == null) {
            return;
        }
        float[] axes = raw.axes(profile);
        // Learning binds the row the user just picked.
        selected = Row.of(function);
        listening = function;
        // The detector starts from the current axes and buttons and is told how many axes are
        // mapped for this device.
        detector = new SwitchDetector(axes, raw.buttons(profile), profile.mappedAxes(axes.length));
        // Capture is requested here and again on each tick while listening.
        TransmitterInput.INSTANCE.requestCapture();
        rebuild();
    }

    @Override
    public void save() {
        super.save();
        // The live test already evaluated the input; hand its state over while it is fresh.
        var guid = liveGuid;
        // Only a readback younger than 250 ms is handed over; an older one is left out.
        if (guid != null && Util.getNanos() - liveNanos < ADOPT_NANOS) {
            TransmitterInput.INSTANCE.adoptSwitches(guid, evaluator);
        }
    }

    @Override
    public void tick() {
        if (listening != null) {
            // Renewed each tick so capture holds for as long as listening lasts.
            TransmitterInput.INSTANCE.requestCapture();
        }
        super.tick();
    }

    private void stopListening() {
        listening = null;
        detector = null;
        rebuild();
    }

    @Override
    public void extract(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        // Content can reach past the tab height when the hints sit below the panel, so the bottom
        // is reported and the scissor grows to include it.
        int bottom = detailTop() + detailHeight() + (hintsBelow() ? hintBlock() : 0);
        reportBottom(bottom);
        g.enableScissor(x, y, x + width, Math.max(y + height, bottom));
        try {
            extractClipped(g, mouseX, mouseY);
        } finally {
            g.disableScissor();
        }
    }

    private void extractClipped(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        var font = host.font();
        var raw = raw();
        var profile = profile(raw);
        boolean device = raw != null && profile != null;
        // Empty arrays and -1 when there is no device; the row loop then uses effect text rather
        // than reading them.
        float[] axes = device ? raw.axes(profile) : new float[0];
        boolean[] buttons = device ? raw.buttons(profile) : new boolean[0];
        boolean pad = device && raw.usesGamepadLayout(profile);
        int buttonCount = device ? raw.buttonCount() : -1;
        // Refreshed on each frame, and null without a device, so lamps fall back to session and
        // keyboard state.
        liveGuid = device ? raw.device().guid() : null;
        if (device) {
            // Order: follow the transmitter's switch state, evaluate bits and readability, stamp
            // the time for save, then feed learn mode with the same frame's input.
            TransmitterInput.INSTANCE.followSwitches(evaluator, raw.device().guid(), profile);
            liveBits = evaluator.evaluate(profile, axes, buttons);
            liveReadable = SwitchEvaluator.readable(profile, axes, buttons);
            liveNanos = Util.getNanos();
            updateListening(profile, axes, buttons, pad);
        }
        int keyX = keyX(font);
        int keyWidth = keyWidth(font);
        int areaX0 = areaX0(font);
        int areaX1 = areaX1(device);

        g.fill(x, y, x + width, y + HEADER - 1, -13948117);
        ThemeDraw.separator(g, x, x + width, y + HEADER - 1);
        g.text(font, Component.translatable("propwash.input.modes.header_key"),
                keyX, y + 2, -5197648, false);
        boolean stacked = stacked(font);
        if (!stacked) {
            // The area header is skipped when stacked, since the area text sits under the names.
            g.text(font, Component.translatable(device
                            ? "propwash.input.modes.header_range" : "propwash.input.modes.header_action"),
                    areaX0, y + 2, -5197648, false);
        }
        if (device) {
            int invertX = invertX();
            ThemeText.fitted(g, font, Component.translatable("propwash.input.modes.header_invert").getString(),
                    invertX, y + 2, x + width - invertX, -5197648);
            // The invert tooltip covers the whole header cell, from 4 pixels left of the column to
            // the right edge.
            if (mouseX >= invertX - 4 && mouseX < x + width && mouseY >= y && mouseY < y + HEADER) {
                ThemeText.tooltip(g, font, Component.translatable("propwash.input.modes.header_invert.tooltip"),
                        mouseX, mouseY);
            }
        }

        int rowHeight = rowHeight();
        int nameWidth = nameWidth(font);
        Row[] rows = rows();
        for (int i = 0; i < rows.length; i++) {
            var row = rows[i];
            var function = row.function;
            int rowY = rowY(i);
            // Beside the name, text is centred vertically in the row; for example, a row height of
            // 18 gives rowY + (18 - 1 - 8) / 2 = rowY + 4.
            int nameTy = stacked ? rowY + 2 : rowY + (rowHeight - 1 - 8) / 2;
            int ty = areaTextY(font, rowY, nameTy);
            // The lamp is computed once per row and decides the active tint, the LED and the name
            // colour.
            boolean active = lamp(row);
            if (row == selected) {
                g.fill(x, rowY, x + width, rowY + rowHeight - 1, 520093695);
                g.verticalLine(x, rowY, rowY + rowHeight - 2, -17664);
            }
            if (active) {
                // The active tint stops before the area when not stacked and spans the row when
                // stacked.
                g.fill(x + 1, rowY, stacked ? x + width - 1 : areaX0 - 3, rowY + rowHeight - 1,
                        Palette.withAlpha(-10762149, 40));
            }
            InputGui.led(g, x + 2, nameTy, active);
            int nameColor = !active && row != selected ? -5197648 : -1513240;
            ThemeText.fitted(g, font, row.title().getString(), x + NAME_INSET, nameTy, nameWidth - 4, nameColor);
            var key = row.keyLabel();
            var mapping = row.mapping();
            // The key is highlighted only when its mapping exists and is bound.
            boolean bound = mapping != null && !mapping.isUnbound();
            ThemeText.fitted(g, font, key.getString(), keyX, nameTy, keyWidth - 6,
                    bound ? -17664 : -6908266);
            if (mouseX >= keyX && mouseX < keyX + keyWidth - 4
                    && mouseY >= rowY && mouseY < rowY + rowHeight) {
                ThemeText.tooltip(g, font, Component.translatable(
                        "propwash.input.modes.key_tooltip", key, row.actionLabel()), mouseX, mouseY);
            }

            // Command rows draw their source and command summary; other device rows show their
            // binding; the rest, including Acro and all keyboard rows, show effect text.
            if (function != null && function.command()) {
                extractCommandRow(g, font, function, profile, device, axes.length, pad, buttonCount, areaX0, areaX1,
                        ty, rowY, rowHeight, mouseX, mouseY);
            } else if (device && function != null) {
                if (listening == function) {
                    g.text(font, Component.translatable("propwash.input.modes.listening"),
                            areaX0, ty, -17664, false);
                } else {
                    var binding = profile.binding(function);
                    // The source label is cut to 42 pixels, which fits inside SOURCE_LABEL.
                    var stickLabel = binding.source == SwitchSource.NONE ? "" : InputGui.fit(font,
                            InputLabels.sourceShort(binding, profile, axes.length, pad, buttonCount).getString(), 42);
                    switch (binding.source) {
                        case AXIS -> {
                            // An axis that a stick also uses is drawn in the conflict colour, with
                            // a tooltip naming the stick while the label is hovered.
                            var conflict = profile.stickConflict(binding);
                            g.text(font, stickLabel, areaX0, ty,
                                    conflict != null ? -1007568 : -1513240, false);
                            if (conflict != null && mouseX >= areaX0 && mouseX < barX0(font)
                                    && mouseY >= rowY && mouseY < rowY + rowHeight) {
                                ThemeText.tooltip(g, font,
                                        Component.translatable("propwash.input.modes.on_stick.tooltip",
                                                InputLabels.axis(binding.index, pad),
                                                Component.translatable(conflict.translationKey())),
                                        mouseX, mouseY);
                            }
                            int barX0 = barX0(font);
                            boolean readable = binding.readable(axes, buttons);
                            // An unreadable axis is drawn at 0 and passed to the bar as
                            // unreadable.
                            float value = readable ? axes[binding.index] : 0f;
                            // The bar is drawn only when more than 20 pixels of room remain.
                            if (barX0 + 20 < areaX1) {
                                InputGui.rangeBar(g, barX0, ty + 1, areaX1, ty + 7,
                                        binding.activeLow(), binding.activeHigh(), value, active, readable);
                                if (mouseX >= barX0 && mouseX < areaX1 && mouseY >= rowY && mouseY < rowY + rowHeight) {
                                    ThemeText.tooltip(g, font, Component.translatable("propwash.input.modes.range_tooltip",
                                                    binding.activeLowMicros(), binding.activeHighMicros(),
                                                    ChannelMath.rangeMicros(value)),
                                            mouseX, mouseY);
                                }
                            }
                        }
                        case BUTTON -> {
                            g.text(font, stickLabel, areaX0, ty, -1513240, false);
                            // The pressed state is read only after readable() passes.
                            boolean contact = binding.readable(axes, buttons) && buttons[binding.index];
                            Component state = Component.translatable(
                                    contact ? "propwash.input.modes.pressed" : "propwash.input.modes.released");
                            if (binding.toggle) {
                                state = state.copy().append(" ").append(Component.translatable("propwash.input.binding.toggled"));
                            }
                            ThemeText.fitted(g, font, state.getString(), areaX0 + SOURCE_LABEL,
                                    ty, areaX1 - areaX0 - SOURCE_LABEL, contact ? -10762149 : -5197648);
                        }
                        case NONE -> g.text(font, Component.translatable("propwash.input.binding.none"),
                                areaX0, ty, -6908266, false);
                    }
                }
            } else {
                List<FormattedCharSequence> effect = font.split(row.effect(device), Math.max(20, areaX1 - areaX0));
                // Multi-line effects beside the name are centred in the row; stacked or one-line
                // effects start at the area text line.
                int effectY = effect.size() > 1 && !stacked
                        ? rowY + (rowHeight - 1 - effect.size() * 10 + 2) / 2 : ty;
                for (var line : effect) {
                    g.text(font, line, areaX0, effectY, -6908266, false);
                    effectY += 10;
                }
            }
        }

        // Hints follow the panel when they sit below it, otherwise the last row.
        int hintY = (hintsBelow() ? detailTop() + detailHeight() : rowY(rows.length)) + HINT_GAP;
        var session = PilotSession.INSTANCE;
        // The captured readback decides which key override the hint line names.
        var guid = liveGuid;
        // With a device, the captured bits decide; without one, the session's own state does. A 3D
        // override is checked only when no mode override applies.
        boolean override = guid != null
                ? session.keyOverridesModeSwitch(guid, liveBits, liveReadable)
                : session.keyOverridesModeSwitch();
        boolean override3d = !override && (guid != null
                ? session.keyOverridesMode3dSwitch(guid, liveBits, liveReadable)
                : session.keyOverridesMode3dSwitch());
        // Kept for keyOverrideShown.
        liveOverride = override || override3d;
        Component hint;
        if (override) {
            hint = Component.translatable("propwash.input.modes.key_override",
                    PilotSession.modeName(session.flightMode()));
        } else if (override3d) {
            hint = Component.translatable(session.mode3dSelected()
                    ? "propwash.input.modes.key_override_3d_on"
                    : "propwash.input.modes.key_override_3d_off");
        } else {
            hint = Component.translatable(page == Page.COMMANDS ? "propwash.input.modes.commands.hint"
                    : device ? "propwash.input.modes.hint" : "propwash.input.modes.hint_keyboard");
        }
        // The override text shows on both pages, but its highlight colour only on the flight page.
        override = page == Page.FLIGHT && (override || override3d);
        // wrapped returns the drawn height, which places the legend under the hint.
        int hintHeight = ThemeText.wrapped(g, font, hint, x, hintY, Math.max(40, width), override ? -17664 : -6908266);
        extractLegend(g, font, hintY + hintHeight);
        extractDetail(g, font, raw, profile, axes, buttons);
    }

    /** A function's command on the device, or on the keyboard when there is no profile. */
    private SwitchCommand commandFor(@Nullable DeviceProfile profile, SwitchFunction function) {
        return profile != null ? profile.command(function) : SwitchCommands.get(working().keyboard.commands, function);
    }

    /** One-line summary of a command's on and off strings. */
    public static Component commandSummary(SwitchCommand command) {
        // Empty gives the none text, on only gives the on string as it is, and off only or both
        // give translated forms.
        if (command.empty()) {
            return Component.translatable("propwash.input.command.none");
        }
        if (!command.hasOff()) {
            return Component.literal(command.on);
        }
        if (!command.hasOn()) {
            return Component.translatable("propwash.input.command.summary.off", command.off);
        }
        return Component.translatable("propwash.input.command.summary.on_off", command.on, command.off);
    }

    /** Tooltip: the function, then its on and off strings. */
    public static List<Component> commandTooltip(SwitchFunction function, SwitchCommand command) {
        Component none = Component.translatable("propwash.input.key.unbound");
        return List.of(Component.translatable(function.translationKey()),
                Component.translatable("propwash.input.command.tooltip.on",
                        command.hasOn() ? Component.literal(command.on) : none),
                Component.translatable("propwash.input.command.tooltip.off",
                        command.hasOff() ? Component.literal(command.off) : none));
    }

    private void extractCommandRow(GuiGraphicsExtractor g, Font font, SwitchFunction function,
                                   @Nullable DeviceProfile profile, boolean device, int axes,
                                   boolean pad, int buttonCount, int areaX0,
                                   int areaRight, int nameTy, int rowY, int rowHeight,
                                   int mouseX, int mouseY) {
        // Without a profile the command comes from the keyboard map, so keyboard rows still show
        // their summary.
        var cmd = commandFor(profile, function);
        int summaryX = areaX0;
        // Device rows show a source label in the first 42 pixels and move the summary right by
        // SOURCE_LABEL.
        if (device && profile != null) {
            if (listening == function) {
                g.text(font, Component.translatable("propwash.input.modes.listening"),
                        areaX0, nameTy, -17664, false);
                return;
            }
            var binding = profile.binding(function);
            var conflict = profile.stickConflict(binding);
            Component label = binding.bound()
                    ? InputLabels.sourceShort(binding, profile, axes, pad, buttonCount)
                    : Component.translatable("propwash.input.key.unbound");
            int labelColor = !binding.bound() ? -6908266
                    : conflict != null ? -1007568 : -1513240;
            ThemeText.fitted(g, font, label.getString(), areaX0, nameTy, 42, labelColor);
            summaryX = areaX0 + SOURCE_LABEL;
        }
        // The summary is drawn only when more than 12 pixels of room remain.
        if (summaryX + 12 < areaRight) {
            var trigger = commandSummary(cmd);
            // An empty command whose none text does not fit falls back to the short form.
            if (cmd.empty() && font.width(trigger) > areaRight - summaryX) {
                trigger = Component.translatable("propwash.input.command.none_short");
            }
            ThemeText.fitted(g, font, trigger.getString(), summaryX, nameTy,
                    areaRight - summaryX, cmd.empty() ? -6908266 : -5197648);
        }
        // The tooltip covers the whole row area, whether or not a device is present.
        if (mouseX >= areaX0 && mouseX < areaRight && mouseY >= rowY && mouseY < rowY + rowHeight) {
            ThemeText.tooltipLines(g, font, commandTooltip(function, cmd), mouseX, mouseY);
        }
    }

    /** One shared legend explaining what a lit LED means. */
    private void extractLegend(GuiGraphicsExtractor g, Font font, int y) {
        InputGui.led(g, x + 2, y, true);
        int legendTextX = x + NAME_INSET;
        ThemeText.wrapped(g, font, Component.translatable("propwash.input.modes.legend.led"),
                legendTextX, y, Math.max(20, x + width - legendTextX), -6908266);
    }

    /** The panel below the list for the selected function: current setup or its description. */
    private void extractDetail(GuiGraphicsExtractor g, Font font, @Nullable RawInput raw,
                               @Nullable DeviceProfile profile, float[] axes, boolean[] buttons) {
        int top = detailTop();
        int row1 = top + TITLE;
        int row2 = row1 + WIDGET + GAP;
        int row3 = row2 + WIDGET + GAP;
        ThemeDraw.separator(g, x, x + width, top - GAP);
        var selectedRow = selected;
        var function = selectedRow.function;
        // Without device controls, the panel shows the title, the key, the description, and then
        // the keyboard command summary or the no-device warning.
        if (raw == null || profile == null || function == null) {
            g.text(font, selectedRow.title(), x, top + 1, -17664, false);
            var key = Component.translatable("propwash.input.modes.key_short", selectedRow.keyLabel());
            g.text(font, key, x + width - font.width(key), top + 1, -17664, false);
            boolean keyboard = raw != null || RadioState.INSTANCE.source() == RadioSource.KEYBOARD;
            boolean command = function != null && function.command();
            // The description starts on the first row, under the title.
            var descriptionLines = descriptionLines(font, selectedRow);
            // Text after the description goes at row3 + 5 moved down by tailShift, or under the
            // description if that reaches lower; for example, 5 lines end at row1 + 51.
            int below = Math.max(row3 + 5 + tailShift, row1 + descriptionLines.size() * 10 + 1);
            for (int i = 0; i < descriptionLines.size(); i++) {
                g.text(font, descriptionLines.get(i), x, row1 + i * 10, -5197648, false);
            }
            if (command && keyboard) {
                var cmd = commandFor(profile, function);
                ThemeText.fitted(g, font, commandSummary(cmd).getString(), x, below, width,
                        cmd.empty() ? -6908266 : -1513240);
            }
            if (!keyboard) {
                ThemeText.wrapped(g, font, noDeviceWarning(), x, below, Math.max(20, width), -1007568);
            }
            return;
        }

        // Uses the panel measured in build, and lays one out now if build made none.
        var panel = this.panel != null
                ? this.panel
                : panel(font, raw, profile, selectedRow);
        row2 = top + panel.row2();
        g.text(font, Component.translatable(function.translationKey()), x, top + 1, -17664, false);
        if (function.command()) {
            var cmd = profile.command(function);
            int summaryColor = cmd.empty() ? -6908266 : -1513240;
            // A summary marked as wrapped goes below the buttons at full width; otherwise it fits
            // between the two buttons.
            if (panel.summaryLines() > 0) {
                ThemeText.wrapped(g, font, commandSummary(cmd), x, top + panel.summaryY(),
                        Math.max(20, width), summaryColor);
            } else {
                ThemeText.fitted(g, font, commandSummary(cmd).getString(), x + panel.buttonWidth() + 6,
                        top + panel.summaryY(), width - 2 * panel.buttonWidth() - 12, summaryColor);
            }
        } else {
            Component keyLine = Component.translatable("propwash.input.modes.key_line",
                    FunctionKeys.keyLabel(function), FunctionKeys.actionLabel(function));
            if (panel.keyLines() > 0) {
                ThemeText.wrapped(g, font, keyLine, x, top + panel.keyY(), panel.keyWidth(), -5197648);
            } else {
                ThemeText.fitted(g, font, keyLine.getString(), x, top + panel.keyY(), panel.keyWidth(), -5197648);
            }
        }
        var binding = profile.binding(function);
        Component status = null;
        int color = -5197648;
        // The active state comes from the bits evaluated earlier in this frame.
        boolean active = SwitchEvaluator.isSet(liveBits, function);
        var conflict = profile.stickConflict(binding);
        // Status priority: locked, learning, stick conflict, live axis value, live button state,
        // then unreadable. An unbound, unlocked function outside learning gets no status.
        if (function == SwitchFunction.MODE_3D && !working().mode3dUnlocked) {
            status = Component.translatable("propwash.input.modes.mode_3d.locked");
            color = -1007568;
        } else if (listening == function) {
            status = Component.translatable("propwash.input.modes.listening");
            color = -17664;
        } else if (conflict != null) {
            status = Component.translatable("propwash.input.modes.on_stick",
                    Component.translatable(conflict.translationKey()));
            color = -1007568;
        } else if (binding.source == SwitchSource.AXIS && binding.readable(axes, buttons)) {
            status = Component.translatable(active ? "propwash.input.modes.live_active" : "propwash.input.modes.live",
                    ChannelMath.rangeMicros(axes[binding.index]));
            color = active ? -10762149 : -5197648;
        } else if (binding.source == SwitchSource.BUTTON && binding.readable(axes, buttons)) {
            status = Component.translatable(active ? "propwash.input.modes.state_active"
                    : "propwash.input.modes.state_inactive");
            color = active ? -10762149 : -5197648;
        } else if (binding.bound()) {
            status = Component.translatable("propwash.input.modes.unreadable");
            color = -1007568;
        }
        if (status != null) {
            // Right-aligned on the title line, or wrapped below it when the panel is too narrow.
            if (panel.statusLines() > 0) {
                ThemeText.wrapped(g, font, status, x, top + TITLE, Math.max(20, width), color);
            } else {
                int statusWidth = font.width(status);
                g.text(font, status, x + width - statusWidth, top + 1, color, false);
            }
        }
        // The min/max labels are drawn only when build created range fields, at the x it recorded.
        if (minLabelX >= 0) {
            g.text(font, Component.translatable("propwash.input.modes.min"), minLabelX, row2 + 5, -5197648, false);
            g.text(font, Component.translatable("propwash.input.modes.max"), maxLabelX, row2 + 5, -5197648, false);
        }
        // The hint is redrawn from the current state; panel() reserved its lines under the same
        // conditions.
        if (panel.hintLines() > 0) {
            boolean locked = function == SwitchFunction.MODE_3D && !working().mode3dUnlocked;
            if (locked) {
                ThemeText.wrapped(g, font, Component.translatable("propwash.input.modes.mode_3d.unlock_first"),
                        x, row2 + 5, Math.max(20, width), -1007568);
            } else if (!binding.bound() && listening != function) {
                ThemeText.wrapped(g, font, Component.translatable("propwash.input.modes.unbound_hint"),
                        x, row2 + 5, Math.max(20, width), -6908266);
            }
        }
    }

    public boolean lit(SwitchFunction function) {
        return lamp(Row.of(function));
    }

    public boolean acroLit() {
        return lamp(Row.ACRO);
    }

    public boolean keyOverrideShown() {
        return liveOverride;
    }

    /** Lamp of one row; on a live test the captured readback decides. */
    private boolean lamp(Row row) {
        // Same rules as the static lit, but a live device readback decides when one was captured
        // this frame.
        var guid = liveGuid;
        var session = PilotSession.INSTANCE;
        var mode = row.mode();
        // No device read this frame: session and keyboard state decide.
        if (guid == null) {
            return lit(row, false, 0);
        }
        // During a session, mode rows light when the readback would select their mode.
        if (mode != null && session.isActive()) {
            return session.previewFlightMode(guid, liveBits, liveReadable) == mode;
        }
        // 3D uses the session preview with the working unlock flag, or outside a session the
        // evaluated bit, gated by that flag.
        if (row == Row.MODE_3D) {
            boolean unlocked = working().mode3dUnlocked;
            return session.isActive() ? session.previewMode3d(guid, liveBits, liveReadable, unlocked)
                    : unlocked && deviceActive(row, liveBits);
        }
        return deviceActive(row, liveBits);
    }

    /**
     * Finds the flight row for the mode; a mode without a row is never lit.
     */
    public static boolean modeLit(StabMode mode, boolean device, int bits) {
        for (var row : FLIGHT_ROWS) {
            if (row.mode() == mode) {
                return lit(row, device, bits);
            }
        }
        return false;
    }

    public static boolean mode3dLit(boolean device, int bits) {
        return lit(Row.MODE_3D, device, bits);
    }

    /**
     * Session state wins for mode rows, 3D and turtle; otherwise device bits or keyboard state
     * decide.
     */
    private static boolean lit(Row row, boolean device, int bits) {
        var mode = row.mode();
        var session = PilotSession.INSTANCE;
        if (mode != null && session.isActive()) {
            return session.flightMode() == mode;
        }
        if (row == Row.MODE_3D) {
            return session.isActive() ? session.mode3dActive()
                    : device && deviceActive(row, bits) && InputConfig.get().mode3dUnlocked;
        }
        if (row == Row.TURTLE && session.isActive()) {
            return session.turtleSelected();
        }
        return device ? deviceActive(row, bits) : keyboardActive(row);
    }

    /** Keyboard-only lamp, based on the pilot session and the radio state. */
    private static boolean keyboardActive(Row row) {
        var session = PilotSession.INSTANCE;
        return switch (row) {
            case ARM -> session.isActive() && session.armed();
            case ACRO -> session.isActive() && session.flightMode() == StabMode.ACRO;
            case ANGLE -> session.isActive() && session.flightMode() == StabMode.ANGLE;
            case HORIZON -> session.isActive() && session.flightMode() == StabMode.HORIZON;
            case ALT_HOLD -> session.isActive() && session.altHoldRequested();
            case POS_HOLD -> session.isActive() && session.posHoldRequested();
            case TURTLE -> session.isActive() && session.turtleSelected();
            // Rows without a case follow RadioState for their function.
            default -> row.function != null && RadioState.INSTANCE.isActive(row.function);
        };
    }

    /** Whether the evaluated bits hold a row; Acro is on while neither Angle nor Horizon is. */
    private static boolean deviceActive(Row row, int bits) {
        if (row.function != null) {
            return SwitchEvaluator.isSet(bits, row.function);
        }
        // For example, bits with only ARM set light Acro; setting ANGLE or HORIZON turns it off.
        return !SwitchEvaluator.isSet(bits, SwitchFunction.ANGLE)
                && !SwitchEvaluator.isSet(bits, SwitchFunction.HORIZON);
    }

    private void updateListening(DeviceProfile profile, float[] axes, boolean[] buttons, boolean pad) {
        // Copied to locals so the null checks and the later uses see the same objects.
        var currentDetector = detector;
        var function = listening;
        if (currentDetector == null || function == null) {
            return;
        }
        // update returns null until the detector reports a source.
        var result = currentDetector.update(axes, buttons, Util.getNanos());
        if (result == null) {
            return;
        }
        // Button defaults are applied to the detected assignment before it is stored.
        ReceiverWizardScreen.applyButtonDefaults(function, result, pad);
        profile.setBinding(function, result);
        selected = Row.of(function);
        listening = null;
        detector = null;
        evaluator.reset();
        markChanged();
        // The rebuild is deferred because this runs from extractClipped, in the middle of drawing.
        rebuildLater();
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // Only button 1 is handled; other buttons report false.
        if (event.button() == 1) {
            int rowIndex = rowAt(event.x(), event.y());
            if (rowIndex < 0) {
                return false;
            }
            var row = rows()[rowIndex];
            var rowFunction = row.function;
            // A double click on a command row opens the editor, unless learning.
            if (rowFunction != null && rowFunction.command() && doubleClick && listening == null) {
                select(row);
                editCommand(rowFunction);
                return true;
            }
            var raw = raw();
            var profile = profile(raw);
            if (raw != null && profile != null && rowFunction != null && !rowFunction.command() && listening == null) {
                var binding = profile.binding(rowFunction);
                var font = host.font();
                int sx0 = barX0(font);
                int barRight = areaX1(true);
                // The hit zone reaches 3 pixels past each end of the bar.
                if (binding.source == SwitchSource.AXIS && sx0 + 20 < barRight
                        && event.x() >= sx0 - 3 && event.x() <= barRight + 3) {
                    // Grab the nearer handle: a click first, the drag from then on.
                    float value = InputGui.rangeValueAt(event.x(), sx0, barRight);
                    float low = binding.activeLow();
                    float high = binding.activeHigh();
                    dragRow = rowIndex;
                    // The nearer handle wins. When both ends are equal, a click right of them
                    // grabs high; for example, low = high = 0.2 and a value of 0.5 picks high.
                    dragHigh = Math.abs(value - high) < Math.abs(value - low) || low == high && value > high;
                    applyDrag(binding, value);
                }
            }
            // The click also selects the row, whether it landed on the bar or elsewhere.
            select(row);
            return true;
        }
        return false;
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) {
        if (dragRow < 0) {
            return false;
        }
        var raw = raw();
        var profile = profile(raw);
        Row[] rows = rows();
        // The drag ends when the device, the page row or the axis binding is gone, for example
        // after a page switch or a source change.
        var function = raw == null || profile == null || dragRow >= rows.length ? null
                : rows[dragRow].function;
        var binding = function == null ? null : profile.binding(function);
        if (binding == null || binding.source != SwitchSource.AXIS) {
            dragRow = -1;
            return false;
        }
        // Keeps moving the handle chosen on click, however close the cursor comes to the other
        // end.
        applyDrag(binding, InputGui.rangeValueAt(event.x(), barX0(host.font()), areaX1(true)));
        return true;
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        if (dragRow < 0) {
            return false;
        }
        // Ends the drag and consumes the release only when a drag was running.
        dragRow = -1;
        return true;
    }

    private void applyDrag(SwitchAssignment binding, float value) {
        if (dragHigh) {
            binding.setActiveHigh(value);
        } else {
            binding.setActiveLow(value);
        }
        markChanged();
    }

    /**
     * Backs out of whatever is in progress - an open range field edit, a row's learn mode - and
     * reports whether anything was handled.
     */
    @Override
    public boolean cancelAction() {
        // One step per call: an open field edit is cancelled first, then learning.
        for (var field : rangeFields) {
            if (field.isEditing()) {
                field.cancelEdit();
                return true;
            }
        }
        if (listening != null) {
            stopListening();
            return true;
        }
        return false;
    }

    @Override
    public void resetDefaults() {
        var raw = raw();
        var profile = profile(raw);
        // On the commands page only commands are reset, which also works without a device, on the
        // keyboard commands.
        if (page == Page.COMMANDS) {
            resetCommands(profile);
            return;
        }
        if (raw == null || profile == null) {
            return;
        }
        // Copy taken before the reset so the commands can be restored from it afterwards.
        var saved = profile.copy();
        // Defaults follow the device's gamepad capability, axis count and the working stick mode;
        // only their switch assignments are copied in.
        var defaults = ProfileDefaults.reset(profile, raw.gamepadCapable(), raw.axisCount(), working().stickMode());
        profile.copySwitchesFrom(defaults);
        // Mode switches are moved off the stick axes.
        profile.moveSwitchesOffSticks(defaults.stickAxes());
        // Commands are reset on their own page.
        profile.keepCommandsFrom(saved);
        listening = null;
        detector = null;
        evaluator.reset();
        markChanged();
        rebuild();
    }

    /** Clears the device's command bindings and commands, or the keyboard's commands. */
    private void resetCommands(@Nullable DeviceProfile profile) {
        if (profile != null) {
            // Setting null clears both the binding and the command of each command function.
            for (var function : SwitchFunction.commands()) {
                profile.setBinding(function, null);
                profile.setCommand(function, null);
            }
        } else {
            working().keyboard.commands.clear();
        }
        listening = null;
        detector = null;
        evaluator.reset();
        markChanged();
        rebuild();
    }

    /** Measured layout of the detail panel; every y is relative to the panel top. */
    private record Panel(int statusLines, int sourceWidth, boolean assignBelow, int row1, int assignY, int row2,
                         int hintLines, int toggleX, int toggleY, int keyLines, int keyY, int keyWidth, int row3,
                         int buttonWidth, boolean stacked, int summaryLines, int summaryY, int height) {
    }

    /**
     * Which half of the rows the table shows; each half keeps its own selection.
     */
    private enum Page {
        FLIGHT,
        COMMANDS
    }

    /**
     * Table rows in display order. Each pairs a switch function (null for Acro) with its keyboard
     * default entry; the page, mode and translation keys are derived from these.
     */
    private enum Row {
        ARM(SwitchFunction.ARM, KeyDefaults.ARM),
        ACRO(null, KeyDefaults.MODE_ACRO),
        ANGLE(SwitchFunction.ANGLE, KeyDefaults.MODE_ANGLE),
        HORIZON(SwitchFunction.HORIZON, KeyDefaults.MODE_HORIZON),
        MODE_3D(SwitchFunction.MODE_3D, KeyDefaults.MODE_3D),
        ALT_HOLD(SwitchFunction.ALT_HOLD, KeyDefaults.ALT_HOLD),
        POS_HOLD(SwitchFunction.POS_HOLD, KeyDefaults.POS_HOLD),
        RESCUE(SwitchFunction.RESCUE, KeyDefaults.RESCUE),
        FLIP_OVER(SwitchFunction.FLIP_OVER, KeyDefaults.FLIP_UPRIGHT),
        TURTLE(SwitchFunction.TURTLE, KeyDefaults.TURTLE),
        SET_HOME(SwitchFunction.SET_HOME, KeyDefaults.SET_HOME),
        BEEPER(SwitchFunction.BEEPER, KeyDefaults.BEEPER),
        RESET(SwitchFunction.RESET, KeyDefaults.RESET),
        RECORD(SwitchFunction.RECORD, KeyDefaults.ACTION_CAM_RECORD),
        LEDS_OFF(SwitchFunction.LEDS_OFF, KeyDefaults.LEDS),
        CARGO_DROP(SwitchFunction.CARGO_DROP, KeyDefaults.CARGO_DROP),
        BLACKBOX(SwitchFunction.BLACKBOX, KeyDefaults.BLACKBOX),
        VTX_POWER(SwitchFunction.VTX_POWER, KeyDefaults.VTX_POWER),
        ACCESSORY_1(SwitchFunction.ACCESSORY_1, KeyDefaults.ACCESSORY_1),
        ACCESSORY_2(SwitchFunction.ACCESSORY_2, KeyDefaults.ACCESSORY_2),
        ACCESSORY_3(SwitchFunction.ACCESSORY_3, KeyDefaults.ACCESSORY_3),
        ACCESSORY_4(SwitchFunction.ACCESSORY_4, KeyDefaults.ACCESSORY_4),
        COMMAND_1(SwitchFunction.COMMAND_1, KeyDefaults.COMMANDS.get(0)),
        COMMAND_2(SwitchFunction.COMMAND_2, KeyDefaults.COMMANDS.get(1)),
        COMMAND_3(SwitchFunction.COMMAND_3, KeyDefaults.COMMANDS.get(2)),
        COMMAND_4(SwitchFunction.COMMAND_4, KeyDefaults.COMMANDS.get(3)),
        COMMAND_5(SwitchFunction.COMMAND_5, KeyDefaults.COMMANDS.get(4)),
        COMMAND_6(SwitchFunction.COMMAND_6, KeyDefaults.COMMANDS.get(5)),
        COMMAND_7(SwitchFunction.COMMAND_7, KeyDefaults.COMMANDS.get(6)),
        COMMAND_8(SwitchFunction.COMMAND_8, KeyDefaults.COMMANDS.get(7));

        /** The physical switch, or {@code null} for the virtual Acro row. */
        private final @Nullable SwitchFunction function;
        private final KeyDefaults.Entry key;

        Row(@Nullable SwitchFunction function, KeyDefaults.Entry key) {
            this.function = function;
            this.key = key;
        }

        /**
         * Linear search; a function without a row maps to ARM.
         */
        static Row of(SwitchFunction function) {
            for (var row : values()) {
                if (row.function == function) {
                    return row;
                }
            }
            return ARM;
        }

        private String id() {
            // Translation key suffix: all command rows share command, others use their lower-case
            // name.
            return function != null && function.command() ? "command" : name().toLowerCase(Locale.ROOT);
        }

        Page page() {
            return function != null && function.command() ? Page.COMMANDS : Page.FLIGHT;
        }

        /** The flight mode this row selects; {@code null} for every non-mode switch. */
        @Nullable StabMode mode() {
            return switch (this) {
                case ACRO -> StabMode.ACRO;
                case ANGLE -> StabMode.ANGLE;
                case HORIZON -> StabMode.HORIZON;
                default -> null;
            };
        }

        Component title() {
            return Component.translatable(function != null
                    ? function.translationKey() : "propwash.input.switch.acro");
        }

        Component effect(boolean device) {
            // With a device, the Acro row gets its own text, because Acro has no switch of its
            // own.
            return device && function == null
                    ? Component.translatable("propwash.input.modes.acro_device")
                    : Component.translatable("propwash.input.modes.effect." + id());
        }

        Component description() {
            return Component.translatable("propwash.input.modes.desc." + id());
        }

        @Nullable KeyMapping mapping() {
            // Looked up by the entry's mapping name; null when no mapping is found.
            return KeyMapping.get(key.mappingName());
        }

        Component keyLabel() {
            var mapping = mapping();
            // Unbound or missing mappings show the unbound text.
            return mapping != null && !mapping.isUnbound()
                    ? KeyNames.of(mapping) : Component.translatable("propwash.input.key.unbound");
        }

        Component actionLabel() {
            // The mapping name is also used as the translation key for the action label.
            return Component.translatable(key.mappingName());
        }
    }
}
