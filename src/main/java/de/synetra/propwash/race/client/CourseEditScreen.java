package de.synetra.propwash.race.client;

import de.synetra.propwash.network.client.ClientNet;
import de.synetra.propwash.race.CourseAccess;
import de.synetra.propwash.race.CourseData;
import de.synetra.propwash.race.CourseEdits;
import de.synetra.propwash.race.CourseElement;
import de.synetra.propwash.race.CourseLaps;
import de.synetra.propwash.race.CourseNames;
import de.synetra.propwash.race.CourseOrder;
import de.synetra.propwash.race.GateMounting;
import de.synetra.propwash.race.RacePayloads;
import de.synetra.propwash.ui.TextFit;
import de.synetra.propwash.ui.client.theme.Metrics;
import de.synetra.propwash.ui.client.theme.ThemeDraw;
import de.synetra.propwash.ui.client.theme.ThemeStats;
import de.synetra.propwash.ui.client.theme.ThemeText;
import de.synetra.propwash.ui.client.theme.ThemedScreen;
import de.synetra.propwash.ui.client.theme.WidgetState;
import de.synetra.propwash.ui.client.widget.FlatButton;
import de.synetra.propwash.ui.client.widget.RowScroll;
import de.synetra.propwash.ui.client.widget.TextField;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.server.permissions.Permissions;

import org.jspecify.annotations.Nullable;

/**
 * Edit screen for a recorded course — rename it, set how many laps it runs by default, reorder or
 * remove its gates, pick the start gate, bind the track tool or delete the course.
 *
 * <p>Every {@linkplain de.synetra.propwash.race.CourseEdits edit} is sent to the server, which
 * checks it; the screen rebuilds whenever the client's course list changes.
 *
 * <p>Renaming waits for the field to go quiet (~0.8 s) or for Enter rather than firing on every
 * keystroke; laps changes wait briefly so a run of clicks goes out once; moving a gate, setting
 * the start and removing a row send at once. Deleting waits for a second click.
 *
 * <p>The gate rows scroll: a {@link RowScroll scrollbar}, the wheel and the keys move them. The
 * window sizes from the gate count up to a cap rather than always to the cap.
 *
 * <p>The screen does not pause the game.
 */
public final class CourseEditScreen extends Screen implements ThemedScreen {
    private static final String KEY = "propwash.race.course_edit.";

    /** Cap the window width so it stays readable on an ultrawide monitor. */
    private static final int MAX_WIDTH = 440;
    private static final int HEADER = 24;
    private static final int FOOTER = 24;
    /** Content edges inside the window, and the gap between stacked rows. */
    private static final int PAD = 8;
    /** Height of each form row. */
    private static final int FORM_ROW = 18;
    /** One gate line, sized to the 14 px button it holds. */
    private static final int ROW = 16;
    private static final int LIST_HEAD = 14;
    /** Minimum lines reserved for the help text under the list. */
    private static final int HINT_LINES = 3;
    /** Fewest gate rows the window makes room for. */
    private static final int MIN_ROWS = 3;
    /** Caps the window on a short screen; a longer list scrolls inside it instead. */
    private static final int MAX_ROWS = 12;
    private static final int SMALL = 14;
    /** Where the form column starts — labels sit in the gap left of it. */
    private static final int LABEL = 52;
    /** Width of the laps value between the minus and plus buttons. */
    private static final int LAPS_VALUE = 132;
    private static final int LAPS_HINT_LEFT = 220;
    /** Rename waits this long (16 ticks ~ 0.8 s) after the last keystroke before firing. */
    private static final int NAME_IDLE_TICKS = 16;
    /** Quiet ticks before a laps change is sent, so a run of clicks goes out as one packet. */
    private static final int LAPS_IDLE_TICKS = 6;
    /** Keep the just-sent value on screen at most this long if its report does not arrive. */
    private static final int LAPS_REPLY_TICKS = 40;
    /** How long the delete button stays armed before it disarms again. */
    private static final int CONFIRM_TICKS = 80;

    /** No laps change pending. */
    private static final int NO_LAPS = -2;

    /**
     * Screen returned to on close; null closes to the game.
     */
    private final @Nullable Screen parent;
    private final int courseId;

    private @Nullable TextField nameField;
    /** Mirrors the field so a rebuild can restore the typed text. */
    private String nameText = "";
    private boolean nameDirty;
    private int nameIdle;
    /**
     * The laps count being held. Starting at {@link #NO_LAPS} lets a just-opened screen show the
     * course's own value.
     */
    private int pendingLaps = NO_LAPS;
    /** Ticks since the held laps value last changed or was sent. */
    private int lapsIdle;
    /** True once that value has gone out, so the window can wait for it to come back. */
    private boolean lapsSent;
    private int firstRow;
    /** How many gate rows fit — fewer than {@link #MAX_ROWS} when the current list needs fewer. */
    private int visibleRows = MIN_ROWS;
    /** Height of the wrapped laps hint, so a long translation grows the window instead of cutting. */
    private int lapsHintHeight;
    /** Counts down once delete has been armed; reaching zero disarms it. */
    private int confirmDelete;
    /** {@link ClientCourses#version()} at the last sync, to rebuild the rows once the list changed. */
    private int seenVersion = -1;
    private int windowLeft;
    private int windowTop;
    private int windowRight;
    private int windowBottom;
    /** Top of the gate list, where the form's height puts it. */
    private int listTop;
    private long frames;
    /** The sliding bar beside the rows once the list cannot show them all. */
    private final RowScroll gateScroll = new RowScroll();

    public CourseEditScreen(@Nullable Screen parent, int courseId) {
        super(Component.translatable(KEY + "title"));
        this.parent = parent;
        this.courseId = courseId;
        CourseData course = ClientCourses.get(courseId);
        this.nameText = course == null ? "" : course.name();
    }

    public static void open(@Nullable Screen parent, int courseId) {
        Minecraft.getInstance().gui.setScreen(new CourseEditScreen(parent, courseId));
    }

    /**
     * How a course is named to a player — the kept name when it has one, its number while it is
     * still unnamed.
     */
    public static Component label(CourseData course) {
        // An unnamed course shows as its number through the shared translation.
        return course.named()
                ? Component.literal(course.name())
                : Component.translatable("propwash.race.course.number", course.id());
    }

    /** {@link #label(CourseData)} when the course record is on hand, and still safe when it is not. */
    public static Component label(int courseId) {
        CourseData course = ClientCourses.get(courseId);
        return course == null
                ? Component.translatable("propwash.race.course.number", courseId)
                : label(course);
    }

    /** A course's identity as it goes into a human sentence — its name, else its number as digits. */
    public static Component ref(int courseId) {
        CourseData course = ClientCourses.get(courseId);
        // Plain digits for an unnamed or unknown course, so sentences read the same either way.
        return Component.literal(course != null && course.named() ? course.name() : Integer.toString(courseId));
    }

    /** Display text for a laps count; 0 means endless. */
    public static Component lapsLabel(int laps) {
        if (laps == 0) {
            return Component.translatable(KEY + "laps.endless");
        }
        return Component.translatable(laps == 1 ? KEY + "laps.one" : KEY + "laps.value", laps);
    }

    /**
     * Works out whether the player may edit this course, and if not, why — so the buttons and the
     * hint under the list always agree.
     */
    public static CourseAccess access(Minecraft minecraft, CourseData course) {
        LocalPlayer player = minecraft.player;
        // With no player or level, or a server that cannot receive edit packets, every edit is
        // refused as NO_BUILD.
        if (player == null || minecraft.level == null
                || !ClientNet.canSend(RacePayloads.CourseEditC2S.TYPE)) {
            return CourseAccess.NO_BUILD;
        }
        boolean near = false;
        for (CourseData.Gate gate : course.gates()) {
            // Uses |= rather than stopping early, so every gate is checked; a course with no gates
            // leaves near false.
            near |= CourseAccess.near(player.distanceToSqr(gate.x(), gate.y(), gate.z()), 256.0);
        }
        return CourseAccess.edit(
                build(player),
                sameDimension(minecraft, course),
                course.owner() == null,
                player.getUUID().equals(course.owner()),
                player.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER),
                near);
    }

    /** True while the player may change this course. */
    public static boolean canEdit(Minecraft minecraft, CourseData course) {
        return access(minecraft, course).allowed();
    }

    private static boolean build(LocalPlayer player) {
        return !player.isSpectator() && player.mayBuild();
    }

    /** Whether the player is in the course's dimension. */
    private static boolean sameDimension(Minecraft minecraft, CourseData course) {
        return minecraft.level != null
                && course.dimension().equals(minecraft.level.dimension().identifier().toString());
    }

    /**
     * Deleting is a step above {@link #canEdit editing}. A singleplayer host counts as an operator.
     */
    public static boolean canDelete(Minecraft minecraft, CourseData course) {
        LocalPlayer player = minecraft.player;
        if (player == null || !ClientNet.canSend(RacePayloads.CourseEditC2S.TYPE)) return false;
        // Deleting checks the operator level directly, with the singleplayer host added, rather
        // than going through access().
        boolean operator = player.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER)
                || minecraft.hasSingleplayerServer();
        return CourseAccess.delete(
                build(player),
                sameDimension(minecraft, course),
                player.getUUID().equals(course.owner()),
                operator,
                false).allowed();
    }

    /** Why a course is closed to its player, in the player's words. */
    public static Component denied(CourseAccess access, CourseData course) {
        Component owner = course.ownerName().isEmpty()
                ? Component.translatable("propwash.race.server.unknown_owner")
                : Component.literal(course.ownerName());
        return Component.translatable(
                KEY + "denied." + access.name().toLowerCase(java.util.Locale.ROOT),
                label(course),
                owner,
                256);
    }

    public int courseId() {
        return courseId;
    }

    public @Nullable CourseData course() {
        return ClientCourses.get(courseId);
    }

    /** Counts rendered frames. */
    public long frames() {
        return frames;
    }

    /** How many gate rows the window is showing — never more than {@link #MAX_ROWS}. */
    public int visibleRows() {
        return visibleRows;
    }

    /** The list's first shown row. */
    public int firstRow() {
        return firstRow;
    }

    public boolean editable() {
        CourseData course = course();
        return course != null && canEdit(minecraft, course);
    }

    /** What the laps field reads — the held value if any, else the course's laps resolved against the config. */
    public int shownLaps() {
        if (pendingLaps != NO_LAPS) {
            return pendingLaps;
        }
        CourseData course = course();
        return CourseLaps.resolve(course == null ? -1 : course.laps(), RaceConfig.CONFIG.get().laps);
    }

    /** Whether the shown laps value comes from the player's own setting because the course sets none. */
    private boolean personalLaps() {
        CourseData course = course();
        return pendingLaps == NO_LAPS && course != null && !CourseLaps.set(course.laps());
    }

    private void send(RacePayloads.CourseEditC2S payload) {
        // When the server cannot receive edit packets, the edit is dropped without a word.
        if (ClientNet.canSend(RacePayloads.CourseEditC2S.TYPE)) {
            ClientNet.sendToServer(payload);
        }
    }

    public void rename(String name) {
        // Cleaning the name and clearing dirty happen before sending, so the idle timer cannot
        // send the same rename twice.
        nameText = CourseNames.clean(name);
        nameDirty = false;
        nameIdle = 0;
        send(RacePayloads.CourseEditC2S.rename(courseId, nameText));
    }

    public void stepLaps(int direction) {
        setLaps(CourseLaps.step(shownLaps(), direction));
    }

    /** Hold the value and reset the quiet-period clock — the button never sends per click. */
    public void setLaps(int laps) {
        // Clearing lapsSent lets a change made after a send go out again, instead of being
        // swallowed by the wait for the reply.
        pendingLaps = CourseLaps.clamp(laps);
        lapsIdle = 0;
        lapsSent = false;
    }

    /** Sends the held value once. */
    private void sendLaps() {
        if (pendingLaps == NO_LAPS || lapsSent) {
            return;
        }
        send(new RacePayloads.CourseEditC2S(courseId, CourseEdits.Action.LAPS, pendingLaps, 0));
        // lapsIdle restarts here and from now on counts the wait for the reply.
        lapsSent = true;
        lapsIdle = 0;
    }

    /**
     * Commits whatever is still pending — called whenever the window goes away, so neither a held
     * laps change nor a half-typed name is lost on leaving.
     */
    public void flush() {
        if (nameDirty && nameField != null) {
            rename(nameField.getValue());
        }
        sendLaps();
    }

    public void move(int from, int to) {
        send(new RacePayloads.CourseEditC2S(courseId, CourseEdits.Action.MOVE, from, to));
    }

    public void makeStart(int index) {
        send(new RacePayloads.CourseEditC2S(courseId, CourseEdits.Action.START, index, 0));
        // The new start gate becomes the first row, so scroll back to the top to follow it.
        this.firstRow = 0;
    }

    public void remove(int index) {
        send(new RacePayloads.CourseEditC2S(courseId, CourseEdits.Action.REMOVE, index, 0));
    }

    /**
     * Asks for the track tool to be bound to this course and closes the screen. Flushes first, so
     * a pending rename is not lost.
     */
    public void bindTool() {
        flush();
        send(new RacePayloads.CourseEditC2S(courseId, CourseEdits.Action.BIND_TOOL));
        // Closes outright instead of returning to the parent, so the tool can be used at once.
        minecraft.gui.setScreen(null);
    }

    /** Two clicks, because it cannot be undone — and an armed button disarms by itself. */
    public void delete() {
        if (confirmDelete <= 0) {
            confirmDelete = CONFIRM_TICKS;
            // Rebuilt only to swap the button label to its confirm text.
            rebuildWidgets();
            return;
        }
        // The course is about to go away — a pending rename or laps change would only be an edit
        // for a course that no longer exists.
        nameDirty = false;
        // Clearing both before setScreen(null) matters if leaving calls onClose(), whose flush()
        // would otherwise send edits for the deleted course.
        pendingLaps = NO_LAPS;
        send(new RacePayloads.CourseEditC2S(courseId, CourseEdits.Action.DELETE));
        minecraft.gui.setScreen(null);
    }

    public boolean deleteArmed() {
        return confirmDelete > 0;
    }

    /** One gate line — which part it is, with its size for gates and freeform parts. */
    private Component rowText(CourseData.Gate gate) {
        de.synetra.propwash.race.CourseElement kind = gate.kind();
        Component name = GateMounting.elementName(kind);
        if (kind == de.synetra.propwash.race.CourseElement.GATE) {
            return Component.translatable(KEY + "row.gate", name,
                    blocks(gate.width()), blocks(gate.height()));
        }
        // A freeform row carries its size too.
        if (kind == de.synetra.propwash.race.CourseElement.FREEFORM) {
            return Component.translatable(KEY + "row.gate", name,
                    blocks(gate.width()), blocks(gate.height()));
        }
        return Component.translatable(KEY + "row.element", name, GateMounting.variantName(kind, gate.variant()));
    }

    /** Rounds a size to tenths, dropping the fraction when it is whole. */
    private static String blocks(double value) {
        // Rounds to tenths: 2.96 becomes 3.0 and prints "3"; 2.44 becomes 2.4 and prints "2.4".
        // Locale.ROOT keeps the decimal point regardless of the player's locale.
        double rounded = Math.round(value * 10.0) / 10.0;
        return rounded == Math.rint(rounded) ? Integer.toString((int) rounded)
                : String.format(java.util.Locale.ROOT, "%.1f", rounded);
    }

    private Component hint(@Nullable CourseData course) {
        if (course == null) {
            return Component.empty();
        }
        if (!access(minecraft, course).allowed()) {
            return denied(access(minecraft, course), course);
        }
        return Component.translatable(KEY + "hint.layout");
    }

    // --- layout ----------------------------------------------------------

    /** Where the form column starts inside the window. */
    private int formTop() {
        return windowTop + HEADER + PAD;
    }

    @Override
    protected void init() {
        // Marks the current list as seen, so tick() does not rebuild again for a change this build
        // already shows.
        seenVersion = ClientCourses.version();
        CourseData course = course();
        int gates = course == null ? 0 : course.gates().size();

        // Leaves at least 8 px on each side of a narrow screen.
        int w = Math.min(width - 16, MAX_WIDTH);
        // A laps hint too wide to sit right of the field wraps below it instead; measure both
        // variants so the window does not change height when the hint switches.
        lapsHintHeight = 0;
        int hintLines = 0;
        // Both hint texts are measured and the taller wrap is kept. Switching between endless and
        // counted laps then never changes the window height.
        for (String key : new String[] {KEY + "laps.hint", KEY + "laps.hint.endless"}) {
            Component hint = Component.translatable(key);
            if (font.width(hint) > w - PAD * 2 - LAPS_HINT_LEFT) {
                hintLines = Math.max(hintLines, font.split(hint, Math.max(20, w - PAD * 2 - LABEL)).size());
            }
        }
        if (hintLines > 0) {
            // Ten pixels a line plus 2 px spacing: two wrapped lines reserve 22 px.
            lapsHintHeight = hintLines * 10 + 2;
        }
        int helpLines = Math.max(HINT_LINES, font.split(
                hint(course), Math.max(20, w - PAD * 2)).size());

        // Size to the gates, not to the cap. The height without the rows is computed first, so
        // the rest of the window always fits.
        int fixed = HEADER + PAD + FORM_ROW * 2 + lapsHintHeight + PAD / 2
                + LIST_HEAD + PAD / 2 + helpLines * 10 + PAD + FOOTER;
        // Rows get whatever height is left after the fixed parts, never less than MIN_ROWS.
        // Example with no wrapped laps hint and three help lines: fixed = 24+8+36+0+4+14+4+30+8+24
        // = 152. On a 240 px screen, room = 240-12-152 = 76, which is 4 rows.
        int room = Math.max(MIN_ROWS * ROW, height - 12 - fixed);
        // The row count is the smallest of MAX_ROWS, what fits and the gate count, but never below
        // MIN_ROWS. In the 240 px example with 10 gates it is 4; with 2 gates it is still 3, so a
        // short course keeps space for empty rows.
        this.visibleRows = Math.max(MIN_ROWS, Math.min(Math.min(MAX_ROWS, room / ROW), gates));
        // Clamped to height-4 because MIN_ROWS rows can exceed a very short screen. In the 240 px
        // example, h = min(236, 152+64) = 216.
        int h = Math.min(height - 4, fixed + visibleRows * ROW);
        windowLeft = (width - w) / 2;
        windowRight = windowLeft + w;
        windowTop = (height - h) / 2;
        windowBottom = windowTop + h;

        // firstRow survives rebuilds, so it is re-clamped here after the gate count or visibleRows
        // may have shrunk. With 10 gates and 4 visible rows, it stays between 0 and 6.
        this.firstRow = Math.max(0, Math.min(firstRow, Math.max(0, gates - visibleRows)));
        boolean editable = course != null && canEdit(minecraft, course);

        int left = windowLeft + PAD;
        int right = windowRight - PAD;

        int y = formTop();
        TextField name = new TextField(font, left + LABEL, y + (FORM_ROW - SMALL) / 2 - 1, right - left - LABEL, SMALL + 2,
                Component.translatable(KEY + "name"));
        // The same 32-character limit holds for text restored after a rebuild.
        name.setMaxLength(32);
        // An empty field shows the course number as placeholder, matching how an unnamed course is
        // labelled.
        name.hint(Component.translatable("propwash.race.course.number", courseId));
        // A clean field takes the server's name, so a rename from elsewhere shows up. A dirty
        // field keeps the typed text through a rebuild.
        name.setValue(!nameDirty && course != null ? course.name() : nameText);
        name.setEditable(editable);
        // Only marks the name dirty; tick() sends it once typing pauses, Enter sends it at once.
        name.setResponder(value -> {
            CourseData current = course();
            // Dirty only while the cleaned text differs from the stored name; typing back to the
            // current name cancels the pending rename.
            nameDirty = current != null && !CourseNames.clean(value).equals(current.name());
            nameText = value;
            nameIdle = 0;
        });
        name.setTooltip(Tooltip.create(Component.translatable(KEY + "name.tooltip")));
        this.nameField = addRenderableWidget(name);

        y += FORM_ROW;
        int lapsY = y + (FORM_ROW - SMALL) / 2;
        FlatButton minus = new FlatButton(left + LABEL, lapsY, SMALL, SMALL, Component.literal("\u2212"), FlatButton.Style.NORMAL, () -> stepLaps(-1));
        minus.active = editable;
        minus.setTooltip(Tooltip.create(Component.translatable(KEY + "laps.tooltip")));
        addRenderableWidget(minus);
        FlatButton plus = new FlatButton(left + LABEL + SMALL + LAPS_VALUE, lapsY, SMALL, SMALL, Component.literal("+"), FlatButton.Style.NORMAL, () -> stepLaps(1));
        plus.active = editable;
        plus.setTooltip(Tooltip.create(Component.translatable(KEY + "laps.tooltip")));
        addRenderableWidget(plus);

        y += FORM_ROW + lapsHintHeight + PAD / 2;
        // Adds SMALL for the heading, while the height in fixed counts LIST_HEAD. Both are 14, so
        // changing either alone shifts the rows against the space reserved for them.
        y += SMALL; // the "Gates" heading, drawn in extractRenderState

        // Rows are buttons, fixed at build time — the screen rebuilds when the list changes and on
        // scroll.
        this.listTop = y;
        gateScroll.layout(right - 3, listTop, ROW, gates, visibleRows);
        if (course != null) {
            List<CourseElement> kinds = course.kinds();
            Component startLabel = Component.translatable(KEY + "start");
            int startWidth = font.width(startLabel) + 10;
            // Width of the button strip: up, down, start, remove, with 2 px gaps. extractRows()
            // repeats this sum to find where row text must stop, so the two must change together.
            int buttons = SMALL + 2 + SMALL + 2 + startWidth + 2 + SMALL;
            int bx = right - 6 - buttons;
            int last = Math.min(gates, firstRow + visibleRows);
            for (int i = firstRow; i < last; i++) {
                // Each button's lambda needs its own final copy of the row index.
                int index = i;
                int by = listTop + (i - firstRow) * ROW + 1;
                // Row 0's up target is -1 and the last row's down target is past the end;
                // CourseOrder.canMove decides whether those are active.
                FlatButton up = new FlatButton(bx, by, SMALL, SMALL, Component.literal("\u2191"), FlatButton.Style.NORMAL, () -> move(index, index - 1));
                up.active = editable && CourseOrder.canMove(kinds, index, index - 1);
                up.setTooltip(Tooltip.create(Component.translatable(KEY + "up.tooltip")));
                addRenderableWidget(up);
                FlatButton down = new FlatButton(bx + SMALL + 2, by, SMALL, SMALL, Component.literal("\u2193"), FlatButton.Style.NORMAL, () -> move(index, index + 1));
                down.active = editable && CourseOrder.canMove(kinds, index, index + 1);
                down.setTooltip(Tooltip.create(Component.translatable(KEY + "down.tooltip")));
                addRenderableWidget(down);
                // Row 0 is already the start, so it gets no start button; the remove button stays
                // aligned by its fixed offset.
                if (index > 0) {
                    FlatButton start = new FlatButton(bx + SMALL + 2 + SMALL + 2, by, startWidth, SMALL, startLabel, FlatButton.Style.NORMAL, () -> makeStart(index));
                    start.active = editable && CourseOrder.canStart(kinds, index);
                    // A start button the course order refuses says why instead of merely not pressing.
                    start.setTooltip(Tooltip.create(Component.translatable(
                            !start.active && editable ? KEY + "start.blocked.tooltip" : KEY + "start.tooltip")));
                    addRenderableWidget(start);
                }
                FlatButton remove = new FlatButton(bx + SMALL + 2 + SMALL + 2 + startWidth + 2, by, SMALL, SMALL, Component.literal("\u00d7"), FlatButton.Style.DANGER, () -> remove(index));
                remove.active = editable && CourseOrder.canRemove(kinds, index);
                remove.setTooltip(Tooltip.create(Component.translatable(KEY + "remove.tooltip")));
                addRenderableWidget(remove);
            }
        }

        int buttonY = windowBottom - FOOTER + (FOOTER - SMALL) / 2;
        Component done = Component.translatable(KEY + "done");
        int doneWidth = Math.max(64, font.width(done) + 16);
        addRenderableWidget(new FlatButton(right - doneWidth, buttonY, doneWidth, SMALL, done, FlatButton.Style.PRIMARY, this::onClose));

        Component bind = Component.translatable(KEY + "bind");
        int bindWidth = font.width(bind) + 16;
        FlatButton bindButton = new FlatButton(right - doneWidth - 6 - bindWidth, buttonY, bindWidth, SMALL, bind,
                FlatButton.Style.NORMAL, this::bindTool);
        bindButton.active = editable;
        bindButton.setTooltip(Tooltip.create(Component.translatable(KEY + "bind.tooltip")));
        addRenderableWidget(bindButton);

        Component delete = Component.translatable(confirmDelete > 0 ? KEY + "delete.confirm" : KEY + "delete");
        // Sized for the wider of both labels, so arming does not resize the button.
        int deleteWidth = Math.max(font.width(Component.translatable(KEY + "delete")),
                font.width(Component.translatable(KEY + "delete.confirm"))) + 16;
        FlatButton deleteButton = new FlatButton(left, buttonY, deleteWidth, SMALL, delete,
                FlatButton.Style.DANGER, this::delete);
        // Delete has its own rule and is not tied to editable.
        deleteButton.active = course != null && canDelete(minecraft, course);
        deleteButton.setTooltip(Tooltip.create(Component.translatable(KEY + "delete.tooltip")));
        addRenderableWidget(deleteButton);
    }

    @Override
    public void tick() {
        CourseData course = course();
        // The course is gone from the client list, for example deleted elsewhere or by the delete
        // button.
        if (course == null) {
            // The course was deleted while this was open. There is nothing left to edit, so leave
            // rather than sit on dead buttons. Nothing is sent from here: a rename or a laps change
            // belongs to a course that is gone.
            nameDirty = false;
            pendingLaps = NO_LAPS;
            minecraft.gui.setScreen(null);
            return;
        }
        // The countdown is pre-decremented, so the rebuild that restores the plain delete label
        // runs once, on the tick it reaches zero.
        if (confirmDelete > 0 && --confirmDelete == 0) {
            rebuildWidgets();
        }
        // nameIdle only counts while the name is dirty, and each keystroke resets it in the
        // responder. The rename fires 16 ticks after the last change.
        if (nameDirty && ++nameIdle >= NAME_IDLE_TICKS && nameField != null) {
            rename(nameField.getValue());
        }
        // A held laps value goes through two phases. Until sent, it waits LAPS_IDLE_TICKS quiet
        // ticks (6, so five quick clicks go out as one packet). Once sent, it stays on screen
        // until the course reports the same count or LAPS_REPLY_TICKS (40) pass. Either way it is
        // then dropped, so the server's value shows again.
        if (pendingLaps != NO_LAPS) {
            lapsIdle++;
            if (!lapsSent) {
                if (lapsIdle >= LAPS_IDLE_TICKS) {
                    sendLaps();
                }
            } else if (course.laps() == pendingLaps || lapsIdle >= LAPS_REPLY_TICKS) {
                // Echoed back (or the reply went missing): from here the server's answer is the
                // value, which is what keeps a refused edit from sitting on screen as if it stuck.
                pendingLaps = NO_LAPS;
            }
        }
        // init() stores the version too, so only a change since the last rebuild triggers another
        // one.
        if (seenVersion != ClientCourses.version()) {
            // The course list changed, so the rows under the buttons may have changed too.
            seenVersion = ClientCourses.version();
            // Rebuilding destroys the widget that held focus — without remembering it, the field
            // being typed into would lose the cursor on every list update.
            boolean focused = nameField != null && nameField.isFocused();
            rebuildWidgets();
            if (focused && nameField != null) {
                setFocused(nameField);
            }
        }
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // Enter commits the name at once and drops focus, so later keys go back to scrolling the
        // list.
        if (event.isConfirmation() && nameField != null && nameField.isFocused()) {
            rename(nameField.getValue());
            setFocused(null);
            return true;
        }
        // The focused widgets get the key first, so keys that move the cursor in the name field do
        // not scroll the list.
        return super.keyPressed(event) || scrollGates(gateScroll.key(event.key(), firstRow));
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // The scrollbar gets the first chance at a click. -1 means the click was not on the bar,
        // so the buttons get it instead.
        return scrollGates(gateScroll.grab(event.x(), event.y())) || super.mouseClicked(event, doubleClick);
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dx, double dy) {
        return scrollGates(gateScroll.drag(event.y())) || super.mouseDragged(event, dx, dy);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        // Always released, even when a widget handles the release, so a drag cannot stay grabbed.
        gateScroll.release();
        return super.mouseReleased(event);
    }

    private boolean scrollGates(int row) {
        // -1 is the scrollbar's "not mine"; any other row, even the current one, counts as
        // handled.
        if (row == -1) {
            return false;
        }
        if (row != firstRow) {
            scrollTo(row);
        }
        return true;
    }

    /** The sliding bar beside the gate rows. */
    public RowScroll gateScroll() {
        return gateScroll;
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        CourseData course = course();
        int gates = course == null ? 0 : course.gates().size();
        int max = Math.max(0, gates - visibleRows);
        // Wheel up (positive scrollY) moves one row toward the top, clamped to 0 and
        // gates-visibleRows.
        int next = Math.max(0, Math.min(max, firstRow - (int) Math.signum(scrollY)));
        // Only while the pointer is over the list.
        if (next != firstRow && mouseY >= listTop && mouseY < listTop + visibleRows * ROW) {
            this.firstRow = next;
            rebuildWidgets();
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    /** Scrolls the list to start at a row — clamped, and the rows are rebuilt to follow. */
    public void scrollTo(int row) {
        CourseData course = course();
        int gates = course == null ? 0 : course.gates().size();
        this.firstRow = Math.max(0, Math.min(Math.max(0, gates - visibleRows), row));
        rebuildWidgets();
    }

    @Override
    public void onClose() {
        // Closing is how most edits end — Done or Esc. Commit before leaving, or a rename typed a
        // moment ago is lost without a word.
        flush();
        // parent may be null, which closes to the game.
        minecraft.gui.setScreen(parent);
    }

    /** Does not pause the game. */
    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor g, int mouseX, int mouseY, float a) {
        ThemeDraw.backdrop(g, width, height);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float a) {
        ThemeStats.frame(this);
        frames++;
        CourseData course = course();

        ThemeDraw.window(g, windowLeft, windowTop, windowRight, windowBottom);
        ThemeDraw.headerBar(g, windowLeft, windowTop, windowRight, HEADER);

        int textY = Metrics.textY(windowTop, HEADER - 1);
        int titleX = ThemeDraw.brand(g, font, windowLeft + PAD, textY) + 10;
        ThemeDraw.verticalSeparator(g, titleX - 5, windowTop + 5, windowTop + HEADER - 6);
        ThemeText.text(g, font, title, titleX, textY, 0xFFE8E8E8);

        int left = windowLeft + PAD;
        int right = windowRight - PAD;

        if (course != null) {
            Component owner = course.ownerName().isEmpty()
                    ? Component.translatable("propwash.race.server.unknown_owner")
                    : Component.literal(course.ownerName());
            Component info = Component.translatable(KEY + "info", course.id(), course.gates().size(), owner);
            // Step down to the short form rather than drawing past the window, and drop it
            // altogether when even that will not fit beside the title.
            int infoWidth = windowRight - PAD - (titleX + font.width(title) + 12);
            // Tries the full info, then the short form; if even that would need cutting, nothing
            // is drawn.
            if (TextFit.mode(font.width(info), infoWidth) == TextFit.Mode.CUT) {
                info = Component.translatable(KEY + "info.short", course.id(), course.gates().size());
            }
            if (TextFit.mode(font.width(info), infoWidth) != TextFit.Mode.CUT) {
                ThemeText.fittedRight(g, font, info, windowRight - PAD, textY, infoWidth, 0xFF969696);
            }
        }

        // --- form ---
        int y = formTop();
        ThemeText.text(g, font, Component.translatable(KEY + "name"), left, Metrics.textY(y, FORM_ROW), 0xFFB0B0B0);
        y += FORM_ROW;
        ThemeText.text(g, font, Component.translatable(KEY + "laps"), left, Metrics.textY(y, FORM_ROW), 0xFFB0B0B0);
        Component laps = lapsLabel(shownLaps());
        // Called again below to dim the value, so both uses must see the same state.
        if (personalLaps()) {
            // A course without its own laps count says so where the number lives.
            laps = Component.translatable(KEY + "laps.personal", laps);
        }
        int valueLeft = left + LABEL + SMALL;
        ThemeDraw.field(g, valueLeft + 2, y + (FORM_ROW - SMALL) / 2,
                valueLeft + LAPS_VALUE - 2, y + (FORM_ROW - SMALL) / 2 + SMALL, WidgetState.IDLE);
        ThemeText.textCentered(g, font, ThemeText.fit(font, laps, LAPS_VALUE - 10),
                valueLeft + LAPS_VALUE / 2, Metrics.textY(y, FORM_ROW),
                personalLaps() ? 0xFFB0B0B0 : 0xFFE8E8E8);
        Component lapsHint = Component.translatable(shownLaps() == 0 ? KEY + "laps.hint.endless" : KEY + "laps.hint");
        if (lapsHintHeight > 0) {
            ThemeText.wrapped(g, font, lapsHint, left + LABEL, y + FORM_ROW,
                    Math.max(20, right - left - LABEL), 0xFF969696);
        } else {
            ThemeText.text(g, font, lapsHint, left + LAPS_HINT_LEFT, Metrics.textY(y, FORM_ROW), 0xFF969696);
        }

        // --- gate list ---
        y += FORM_ROW + lapsHintHeight + PAD / 2;
        int gates = course == null ? 0 : course.gates().size();
        ThemeDraw.sectionTitle(g, font, Component.translatable(KEY + "gates", gates), left, y, right - left);

        // The list ends where the window does — a longer course scrolls.
        int listBottom = listTop + visibleRows * ROW;
        if (course != null) {
            extractRows(g, course, left, right, mouseX, mouseY);
        }
        gateScroll.extract(g, firstRow);

        // --- footer hint ---
        ThemeDraw.separator(g, left, right, listBottom + 1);
        // The hint only takes the warning colour when the player is locked out.
        boolean denied = course != null && !access(minecraft, course).allowed();
        ThemeText.wrapped(g, font, hint(course), left, listBottom + PAD / 2 + 1,
                right - left, denied ? 0xFFF0A030 : 0xFF969696);

        int footerTop = windowBottom - FOOTER;
        ThemeDraw.footerBar(g, windowLeft, footerTop, windowRight, windowBottom);

        // Widgets are drawn after the row stripes and text so the buttons sit on top; the border
        // comes last so it covers everything.
        super.extractRenderState(g, mouseX, mouseY, a);
        ThemeDraw.windowBorder(g, windowLeft, windowTop, windowRight, windowBottom);
    }

    private void extractRows(GuiGraphicsExtractor g, CourseData course, int left, int right, int mouseX, int mouseY) {
        List<CourseData.Gate> gates = course.gates();
        if (gates.isEmpty()) {
            ThemeText.text(g, font, Component.translatable(KEY + "hint.empty"), left + 4, listTop + 4, 0xFF969696);
            return;
        }
        // Each row: its number, the start badge on the first, the part's name, and its position
        // when there is room for it.
        Component startLabel = Component.translatable(KEY + "start");
        int buttons = SMALL + 2 + SMALL + 2 + (font.width(startLabel) + 10) + 2 + SMALL;
        int textRight = right - 6 - buttons - 6;
        // The position is only shown when it fits without cutting into the widest name.
        int positionWidth = font.width("-00000 000 -00000");
        int widestName = 0;
        for (CourseData.Gate gate : gates) {
            widestName = Math.max(widestName, font.width(rowText(gate)));
        }
        int badge = font.width(Component.translatable(KEY + "start_badge")) + 7 * 2;
        // Positions are shown only on a wide list where they clear the widest name, plus the start
        // badge.
        boolean showPosition = textRight - left > 250
                && textRight - positionWidth - PAD - (left + 6 + ROW + 4 + badge) >= widestName;
        int last = Math.min(gates.size(), firstRow + visibleRows);
        for (int i = firstRow; i < last; i++) {
            CourseData.Gate gate = gates.get(i);
            int rowTop = listTop + (i - firstRow) * ROW;
            boolean hovered = mouseX >= left && mouseX < right && mouseY >= rowTop && mouseY < rowTop + ROW;
            // Odd rows get a faint stripe; the hover tint stacks on top of it.
            if ((i & 1) == 1) {
                g.fill(left, rowTop, right - 6 + 2, rowTop + ROW, 0x0DFFFFFF);
            }
            if (hovered) {
                g.fill(left, rowTop, right - 6 + 2, rowTop + ROW, 0x10FFFFFF);
            }
            int ty = Metrics.textY(rowTop, ROW);
            // The start row's number is drawn in a highlight colour.
            ThemeText.textRight(g, font, Integer.toString(i + 1), left + 6 + ROW - 4,
                    ty, i == 0 ? 0xFFFFBB00 : 0xFFB0B0B0);
            int x = left + 6 + ROW + 4;
            if (i == 0) {
                x += ThemeDraw.badge(g, font, Component.translatable(KEY + "start_badge"),
                        x, rowTop + 2, rowTop + ROW - 2, 0xFF6B5210, 0xFFE8E8E8) + 6;
            }
            int nameRight = showPosition ? textRight - (positionWidth + PAD) : textRight;
            ThemeText.fitted(g, font, rowText(gate), x, ty, Math.max(20, nameRight - x), 0xFFE8E8E8);
            if (showPosition) {
                // Math.round on doubles gives longs, so coordinates print without decimals.
                String position = Math.round(gate.x()) + " " + Math.round(gate.y()) + " " + Math.round(gate.z());
                ThemeText.textRight(g, font, position, textRight, ty, 0xFF969696);
            }
        }
    }
}
