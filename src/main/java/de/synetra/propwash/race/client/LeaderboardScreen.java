package de.synetra.propwash.race.client;

import de.synetra.propwash.build.FrameType;
import de.synetra.propwash.build.PartNames;
import de.synetra.propwash.race.CourseData;
import de.synetra.propwash.race.CourseLaps;
import de.synetra.propwash.race.RaceFormat;
import de.synetra.propwash.race.RacePayloads;
import de.synetra.propwash.ui.ChipFlow;
import de.synetra.propwash.ui.TextFit;
import de.synetra.propwash.ui.client.theme.Metrics;
import de.synetra.propwash.ui.client.theme.ThemeDraw;
import de.synetra.propwash.ui.client.theme.ThemeStats;
import de.synetra.propwash.ui.client.theme.ThemeText;
import de.synetra.propwash.ui.client.theme.ThemedScreen;
import de.synetra.propwash.ui.client.widget.FlatButton;
import de.synetra.propwash.ui.client.widget.ScrollArea;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

import org.jspecify.annotations.Nullable;

/**
 * Top times for one course: a header, a course and class selector, ranked
 * rows with a gap-to-best column and class/date columns, a pinned row for
 * your own time when it ranks below the shown top ten, a separate section of
 * assisted runs, and a footer with the lap count and race best.
 */
public final class LeaderboardScreen extends Screen implements ThemedScreen {

    private static final int MAX_WIDTH = 460;
    private static final int HEADER = 24;
    private static final int FOOTER = 24;
    /** Below this much room beside the footer buttons the footer text stacks above them. */
    private static final int FOOTER_TEXT_MIN = 150;
    /** Selector row height for one line of class chips. */
    private static final int SUBHEADER = 22;
    private static final int ROW = 16;
    private static final int TABLE_HEAD = 15;
    private static final int PAD = 8;
    /** Rank column: right-aligned inside, one clear gap before the name. */
    private static final int COL_RANK = 22;
    private static final int COL_TIME = 58;
    private static final int COL_GAP = 54;
    private static final int COL_CLASS = 78;
    private static final int COL_DATE = 62;
    private static final int GOLD = 0xffffc23d;
    private static final int SILVER = 0xffd0d6dc;
    private static final int BRONZE = 0xffd9955a;
    /** Breathing room above the separate assisted-section table. */
    private static final int ASSIST_GAP = 6;
    private static final int EMPTY_MARGIN = 6;
    private static final int EMPTY_GAP = 2;
    private static final int TOOLTIP_WIDTH = 260;
    private static final int COURSE_LABEL_MAX = 150;
    /** Gap between class chips. */
    private static final int CHIP_GAP = 2;
    private static final int CHIP_LINE = 16;
    private static final int CHIP_LINES = 2;
    private static final int NAME_GAP = 6;
    private static final String INFO_SEPARATOR = " · ";

    private static @Nullable LeaderboardScreen active;

    private final @Nullable Screen parent;
    private int courseId;
    /** {@code null} => show every class. */
    private @Nullable String filter;
    private int seenVersion = -1;
    private int seenCourses = -1;
    private int windowLeft;
    private int windowTop;
    private int windowRight;
    private int windowBottom;
    private long frames;
    /** Assisted rows drawn in the last frame. */
    private int assistedDrawn;
    /** Screen y of the first / last rendered assisted row this frame; -1 if none. */
    private int assistedRowY = -1;
    private int lastAssistedRowY = -1;
    /** The footer edit/view button; null while the course is not loaded. */
    private @Nullable FlatButton editButton;
    /** The "+N" expander when the class chips overflow; null on a single page. */
    private @Nullable FlatButton moreButton;
    /** Right edge available to the footer text, left of the buttons. */
    private int footerTextRight;
    private final ScrollArea table = new ScrollArea();
    /** The class selector chips. */
    private final java.util.List<FlatButton> classButtons = new java.util.ArrayList<>();
    /** First visible class of the paginated chip strip; reset on course change. */
    private int chipStart;
    /** The next rebuild shows `filter` even if paged past it (selection change). */
    private boolean revealFilter = true;
    /** Current selector height: grows once the classes wrap onto a second line. */
    private int subHeight = SUBHEADER;

    public LeaderboardScreen(final @Nullable Screen parent, final int courseId) {
        super(Component.translatable("propwash.race.board.title"));
        this.parent = parent;
        this.courseId = courseId;
    }

    /**
     * Opens the board on the course the player is racing, else the course
     * whose start gate is nearest the player in the current dimension, else
     * that dimension's first course.
     */
    public static void open(final @Nullable Screen parent) {
        final Minecraft mc = Minecraft.getInstance();
        mc.gui.setScreen(new LeaderboardScreen(parent, defaultCourse(mc)));
    }

    /** The course the board opens on. */
    public static int defaultCourse(final Minecraft mc) {
        final int flying = ClientRaceTracker.INSTANCE.courseId();
        // The raced course is used only while its data is known on the client. Otherwise the
        // nearest course is used.
        if (flying != 0 && ClientCourses.get(flying) != null) return flying;
        final List<CourseData> courses = courses(mc);
        if (courses.isEmpty()) return 0;
        if (mc.player == null) return courses.getFirst().id();
        CourseData best = courses.getFirst();
        // Squared distances keep the same order as real distances, so no square root is needed. On
        // equal distances the earlier course wins.
        double bestDistance = Double.MAX_VALUE;
        for (final CourseData course : courses) {
            // courses() drops courses without gates, so getFirst cannot fail here.
            final CourseData.Gate start = course.gates().getFirst();
            final double distance = mc.player.distanceToSqr(start.x(), start.y(), start.z());
            if (distance < bestDistance) { bestDistance = distance; best = course; }
        }
        return best.id();
    }

    /**
     * The boardable courses for the client's current dimension — what the
     * arrows and the fallback both walk. Courses without gates or in another
     * dimension are skipped.
     */
    static List<CourseData> courses(final Minecraft mc) {
        final String dimension = mc.level == null
                ? null : mc.level.dimension().identifier().toString();
        final List<CourseData> out = new ArrayList<>();
        for (final CourseData course : ClientCourses.all()) {
            if (course.gates().isEmpty()) continue;
            if (dimension != null && !course.dimension().equals(dimension)) continue;
            out.add(course);
        }
        return out;
    }

    /** The open board, or {@code null}. */
    public static @Nullable LeaderboardScreen active() {
        return active;
    }

    public int courseId() {
        return courseId;
    }

    /** The selected class key, or {@code null} for "all". */
    public @Nullable String filter() {
        return filter;
    }

    /** Frames rendered. */
    public long frames() {
        return frames;
    }

    /** The rows the board renders for the current (course, filter). */
    public List<RacePayloads.BoardRow> shownRows() {
        final RacePayloads.LeaderboardS2C board = ClientLeaderboards.get(courseId);
        if (board == null) return List.of();
        final List<RacePayloads.BoardRow> ranking = ClientLeaderboards.ranking(board, filter);
        // Top ten only, matching the row limit the table draws. This is a view of the ranking, not
        // a copy.
        return ranking.subList(0, Math.min(10, ranking.size()));
    }

    /** The unofficial assisted rows the board renders for (course, filter). */
    public List<RacePayloads.BoardRow> shownAssistedRows() {
        final RacePayloads.LeaderboardS2C board = ClientLeaderboards.get(courseId);
        if (board == null) return List.of();
        final List<RacePayloads.BoardRow> ranking = ClientLeaderboards.assistedRanking(board, filter);
        // At most five, matching the assisted rows the table draws.
        return ranking.subList(0, Math.min(5, ranking.size()));
    }

    /** Mirror of the frame's rendered assisted rows (0 when there are none). */
    public int assistedRowsDrawn() {
        return assistedDrawn;
    }

    /** Screen y of the first / last rendered assisted row. */
    public int firstAssistedRowY() {
        return assistedRowY;
    }

    public int lastAssistedRowY() {
        return lastAssistedRowY;
    }

    /** Horizontal centre of the window. */
    public int tableCenterX() {
        return (windowLeft + windowRight) / 2;
    }

    /** The scrolling table region. */
    public ScrollArea table() {
        return table;
    }

    /**
     * The live class chips, in order. Snapshot: the selector repaginates (and
     * rebuilds these widgets) on a filter change or a board reload.
     */
    public List<FlatButton> classButtons() {
        // A copy, so later rebuilds do not change a list the caller already holds.
        return java.util.List.copyOf(classButtons);
    }

    /** The "+N" expander while the class chips overflow the bar, else {@code null}. */
    public @Nullable FlatButton moreButton() {
        return moreButton;
    }

    /**
     * The extra height the assisted section claims: a gap, a header row and
     * up to five rows (0 when no rows qualify).
     */
    private int assistedExtraHeight() {
        final RacePayloads.LeaderboardS2C board = ClientLeaderboards.get(courseId);
        if (board == null) return 0;
        final int count = Math.min(5,
                ClientLeaderboards.assistedRanking(board, null).size());
        // This counts assisted rows across every class, not the current filter, so changing the
        // filter does not change the sheet's height. Example: 3 rows reserve 6 + 16 * 3 + 16 = 70
        // px.
        return count == 0 ? 0 : ASSIST_GAP + ROW * count + ROW;
    }

    /** Class filter: from the chip strip — and reveal its page. */
    public void selectFilter(final @Nullable String frame) {
        filter = frame;
        revealFilter = true;
        // Scrolling is reset so the narrowed list starts at the top.
        table.reset();
        rebuildWidgets();
    }

    /** Switches course; the class filter resets. */
    public void selectCourse(final int courseId) {
        this.courseId = courseId;
        this.filter = null;
        // A new course starts its chip strip on the first page.
        this.chipStart = 0;
        table.reset();
        // The new course's board is requested here. Until it arrives the table shows its loading
        // text.
        ClientLeaderboards.request(courseId);
        rebuildWidgets();
    }

    /** Next/previous boardable course for the current dimension, wrapping. */
    private void step(final int direction) {
        final List<CourseData> list = courses(minecraft);
        if (list.isEmpty()) return;
        int index = 0;
        for (int i = 0; i < list.size(); i++) {
            // If the current course is not in the list, index stays 0 and the step starts from the
            // first course.
            if (list.get(i).id() == courseId) index = i;
        }
        // floorMod wraps in both directions. With 4 courses, stepping -1 from index 0 gives 3.
        index = Math.floorMod(index + direction, list.size());
        selectCourse(list.get(index).id());
    }

    /** Classes on the board: known frame types in their order, then the rest. */
    private List<String> filters() {
        final java.util.ArrayList<String> out = new java.util.ArrayList<>();
        final RacePayloads.LeaderboardS2C board = ClientLeaderboards.get(courseId);
        if (board == null) return out;
        final java.util.List<String> present = ClientLeaderboards.classes(board);
        for (final FrameType frame : FrameType.values()) {
            if (present.contains(frame.key())) out.add(frame.key());
        }
        for (final String frame : present) {
            if (!out.contains(frame)) out.add(frame);
        }
        return out;
    }

    /**
     * A class as its pilot reads it: an empty key is "unknown class", a
     * namespaced key resolves to the frame's short name, anything else goes
     * through its class translation.
     */
    static Component className(final String frame) {
        if (frame.isEmpty()) return Component.translatable("propwash.race.class.unknown");
        // A key containing ':' is treated as a namespaced frame key.
        if (frame.indexOf(':') >= 0) return PartNames.frameShortByKey(frame);
        return Component.translatable("propwash.race.class." + frame);
    }

    @Override
    protected void init() {
        active = this;
        // Request a board when none is cached, on the first init (seenVersion starts at -1), or
        // when the course data changed since the last build. Recording both versions afterwards
        // stops tick from rebuilding again for the same data.
        if (ClientLeaderboards.get(courseId) == null
                || seenVersion < 0 || seenCourses != ClientCourses.version()) {
            ClientLeaderboards.request(courseId);
        }
        seenVersion = ClientLeaderboards.version();
        seenCourses = ClientCourses.version();
        // Leaves at least 8 px on each side, and never exceeds MAX_WIDTH.
        final int w = Math.min(width - 16, MAX_WIDTH);
        windowLeft = (width - w) / 2;
        windowRight = windowLeft + w;
        final int x = windowLeft + PAD;

        // Lay the selector first so its line count sizes the whole sheet — the
        // window stays centred and the table gets the leftover height.
        final int arrow = 14;
        final int labelWidth = courseLabelWidth();
        final java.util.List<String> filters = filters();
        // A selected class that no longer appears on the board falls back to "all".
        if (filter != null && !filters.contains(filter)) filter = null;
        final Component all = Component.translatable("propwash.race.board.all");
        final int allWidth = font.width(all) + 12;
        // Chips start after the ‹ arrow, the course label, the › arrow and a 6 px gap.
        final int chipX0 = x + arrow + labelWidth + arrow + 6;
        // Repaginate before sizing: a filter-driven jump pages to the selection.
        final int[] widths = new int[filters.size()];
        for (int i = 0; i < widths.length; i++) {
            widths[i] = font.width(className(filters.get(i))) + 12;
        }
        final int moreWidth = font.width("+" + filters.size()) + 10;
        // revealFilter is consumed here, so only a selection change pages to the selected class. A
        // "+N" page turn or a data-driven rebuild keeps chipStart as it is.
        final int wanted = revealFilter && filter != null ? filters.indexOf(filter) : -1;
        revealFilter = false;
        final ChipFlow.Page page = ChipFlow.pageShowing(widths, wanted, chipStart,
                chipX0 + allWidth + CHIP_GAP, x, windowRight - PAD, CHIP_GAP, CHIP_LINES,
                moreWidth);
        chipStart = page.first();
        final int chipLines = page.lines();
        // One chip line gives 22 and a second line gives 38. The window height below depends on
        // this, so paginate before sizing.
        subHeight = SUBHEADER + (chipLines - 1) * CHIP_LINE;
        // With one chip line the full height is 24 + 22 + 15 + 12 * 16 + 16 + 24 = 293 plus the
        // assisted block. It is capped at the screen height minus 12, and the table scrolls in
        // whatever is left.
        final int h = Math.min(height - 12,
                HEADER + subHeight + TABLE_HEAD + ROW * 12 + 16 + FOOTER
                        + assistedExtraHeight());
        windowTop = (height - h) / 2;
        windowBottom = windowTop + h;

        final int subY = windowTop + HEADER + 4;
        final java.util.List<CourseData> courses = courses(minecraft);
        // With one course or none, both arrows are shown but inactive.
        final boolean switchable = courses.size() > 1;
        final FlatButton prev = new FlatButton(x, subY, arrow, arrow,
                Component.literal("‹"), FlatButton.Style.NORMAL, () -> step(-1));
        prev.active = switchable;
        addRenderableWidget(prev);
        final FlatButton next = new FlatButton(x + arrow + labelWidth, subY, arrow, arrow,
                Component.literal("›"), FlatButton.Style.NORMAL, () -> step(1));
        next.active = switchable;
        addRenderableWidget(next);
        // Class selector — one page of segments beside the arrows: the
        // selected class deepens, the rest wash in. More classes → page or
        // wrap, never scroll silently.
        addRenderableWidget(new FlatButton(chipX0, subY, allWidth, arrow,
                all, FlatButton.Style.TAB, () -> filter == null, () -> selectFilter(null)));
        // init re-runs on each rebuild, so the chip list is cleared to match only the widgets just
        // added.
        classButtons.clear();
        for (final ChipFlow.Slot slot : page.slots()) {
            final String frame = filters.get(slot.index());
            classButtons.add(addRenderableWidget(new FlatButton(slot.x(),
                    subY + slot.line() * CHIP_LINE, slot.width(), arrow,
                    className(frame), FlatButton.Style.TAB,
                    () -> Objects.equals(filter, frame),
                    () -> selectFilter(frame))));
        }
        // Cleared on every build, so a selector that no longer overflows exposes no stale
        // expander.
        moreButton = null;
        if (page.paged()) {
            final int nextStart = page.next();
            final FlatButton more = new FlatButton(page.moreX(),
                    subY + page.moreLine() * CHIP_LINE, moreWidth, arrow,
                    Component.literal("+" + page.hidden()), FlatButton.Style.NORMAL,
                    () -> showClasses(nextStart));
            more.setTooltip(Tooltip.create(Component.translatable("propwash.race.board.more_classes")));
            moreButton = addRenderableWidget(more);
        }

        // Centres the 14 px buttons in the 24 px footer: windowBottom - 24 + 12 - 7.
        final int buttonY = windowBottom - FOOTER + FOOTER / 2 - 7;
        final Component close = Component.translatable("propwash.race.board.close");
        final int closeWidth = Math.max(70, font.width(close) + 16);
        addRenderableWidget(new FlatButton(windowRight - PAD - closeWidth, buttonY,
                closeWidth, arrow, close, FlatButton.Style.PRIMARY, this::onClose));
        final Component refresh = Component.translatable("propwash.race.board.refresh");
        final int refreshWidth = font.width(refresh) + 16;
        addRenderableWidget(new FlatButton(windowRight - PAD - closeWidth - 6 - refreshWidth,
                buttonY, refreshWidth, arrow, refresh, FlatButton.Style.NORMAL,
                () -> ClientLeaderboards.request(courseId)));
        // Footer info never runs under the button: what is left of this width
        // is the text's own column. When it gets too small the footer restacks
        // (footerTop adjusts in extractRenderState) — never overlaps.
        footerTextRight = windowRight - PAD - closeWidth - 6 - refreshWidth - 6;

        // "Edit course" beside Close/Refresh. Hidden while the course has not
        // loaded, so a stale id never offers a dead button.
        final CourseData course = ClientCourses.get(courseId);
        if (course != null) {
            // A course you can't edit reads as "View course", so the footer
            // never lies about what the button does.
            final boolean editable = CourseEditScreen.canEdit(minecraft, course);
            final Component edit = Component.translatable(editable
                    ? "propwash.race.board.edit" : "propwash.race.board.view");
            final int editWidth = font.width(edit) + 16;
            final FlatButton editButton = new FlatButton(
                    windowRight - PAD - closeWidth - 6 - refreshWidth - 6 - editWidth,
                    buttonY, editWidth, arrow, edit, FlatButton.Style.NORMAL, this::editCourse);
            editButton.setTooltip(Tooltip.create(
                    Component.translatable("propwash.race.board.edit.tooltip")));
            this.editButton = addRenderableWidget(editButton);
            // With the edit button present, the footer text must end left of that button instead.
            footerTextRight = editButton.getX() - 6;
        } else {
            editButton = null;
        }
    }

    /**
     * The "+N" expander: page to the overflow's first class. The filter is
     * untouched.
     */
    private void showClasses(final int start) {
        chipStart = start;
        rebuildWidgets();
    }

    /** Opens the course editor for this course. */
    public void editCourse() {
        if (ClientCourses.get(courseId) != null) {
            minecraft.gui.setScreen(new CourseEditScreen(this, courseId));
        }
    }

    /** The footer's edit button, or {@code null} while the course is not loaded. */
    public @Nullable FlatButton editButton() {
        return editButton;
    }

    /** The course's label as the course editor shows it. */
    private Component courseLabel() {
        return CourseEditScreen.label(courseId);
    }

    private int courseLabelWidth() {
        return Math.max(54, Math.min(COURSE_LABEL_MAX, font.width(courseLabel()) + 10));
    }

    @Override
    public void tick() {
        // Rebuild once new board or course data has arrived.
        if (seenVersion != ClientLeaderboards.version() || seenCourses != ClientCourses.version()) {
            rebuildWidgets();
        }
    }

    @Override
    public void onClose() {
        minecraft.gui.setScreen(parent);
    }

    @Override
    public void removed() {
        // Clear only if this screen is still the active one. Another board may have become active
        // since.
        if (active == this) active = null;
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public boolean keyPressed(final KeyEvent event) { return super.keyPressed(event) || table.key(event.key()); }

    @Override
    public boolean mouseScrolled(final double mouseX, final double mouseY, final double scrollX, final double scrollY) {
        // The wheel goes to the table first, and to widgets only when the table does not take it.
        return table.wheel(mouseX, mouseY, scrollY)
                || super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    @Override
    public boolean mouseClicked(final MouseButtonEvent event, final boolean doubleClick) {
        // Widgets get clicks first, so the table never takes a click meant for a button.
        return super.mouseClicked(event, doubleClick) || table.mouseClicked(event.x(), event.y());
    }

    @Override
    public boolean mouseDragged(final MouseButtonEvent event, final double dx, final double dy) {
        // Table drags come first so a scrollbar drag is not passed to widgets.
        return table.mouseDragged(event.y()) || super.mouseDragged(event, dx, dy);
    }

    @Override
    public boolean mouseReleased(final MouseButtonEvent event) {
        // The table's drag state is always released, even when a widget also handles the release.
        table.mouseReleased();
        return super.mouseReleased(event);
    }

    @Override
    public void extractBackground(final GuiGraphicsExtractor g, final int mouseX, final int mouseY, final float a) {
        ThemeDraw.backdrop(g, width, height);
    }

    @Override
    public void extractRenderState(final GuiGraphicsExtractor g, final int mouseX, final int mouseY, final float a) {
        ThemeStats.frame(this);
        frames++;
        ThemeDraw.window(g, windowLeft, windowTop, windowRight, windowBottom);
        ThemeDraw.headerBar(g, windowLeft, windowTop, windowRight, HEADER);
        final int textY = Metrics.textY(windowTop, 23);
        // A hairline between the brand and the title.
        final int titleX = ThemeDraw.brand(g, font, windowLeft + PAD, textY) + 10;
        ThemeDraw.verticalSeparator(g, titleX - 5, windowTop + 5, windowTop + HEADER - 6);
        ThemeText.text(g, font, title, titleX, textY, 0xffe8e8e8);

        final RacePayloads.LeaderboardS2C board = ClientLeaderboards.get(courseId);
        if (board != null && board.gates() > 0) {
            // Gate count and layout, with the effective lap count once the
            // course itself is known; falls back to the brief form when cut.
            final Component brief =
                    Component.translatable("propwash.race.board.info", board.gates(), board.layout());
            Component info = brief;
            final CourseData shown = ClientCourses.get(courseId);
            if (shown != null) {
                final int laps = CourseLaps.resolve(
                        shown.laps(), RaceConfig.CONFIG.get().laps);
                info = Component.translatable("propwash.race.board.info_laps",
                        CourseEditScreen.lapsLabel(laps), brief);
            }
            final int room = windowRight - PAD - (titleX + font.width(title) + 8);
            // If the lap-count form would be cut, the shorter gate/layout form is shown instead.
            if (TextFit.mode(font.width(info), room) == TextFit.Mode.CUT) info = brief;
            // Width is kept at least 1 when the title leaves no room.
            ThemeText.fittedRight(g, font, info, windowRight - PAD, textY, Math.max(1, room), 0xff969696);
        }

        final int subTop = windowTop + HEADER;
        ThemeDraw.subHeaderBar(g, windowLeft, subTop, windowRight, subHeight);
        // The course's current label centred between the ‹ › pair.
        final int arrow = 14;
        final int labelWidth = courseLabelWidth();
        ThemeText.textCentered(g, font, ThemeText.fit(font, courseLabel(), labelWidth - 6),
                windowLeft + PAD + arrow + labelWidth / 2, Metrics.textY(subTop, SUBHEADER),
                0xffe8e8e8);

        // The footer text stacks when fewer than 150 px remain left of the buttons. The footer bar
        // then grows 20 px upward and the table ends higher.
        final boolean stacked = footerTextRight - windowLeft - PAD < FOOTER_TEXT_MIN;
        final int footerTop = windowBottom - FOOTER - (stacked ? 20 : 0);
        // Reset every frame before the table draws. A frame that renders no assisted rows then
        // reports 0 and -1.
        assistedDrawn = 0;
        assistedRowY = -1;
        lastAssistedRowY = -1;
        extractTable(g, board, subTop + subHeight + 4, footerTop - 4, mouseX, mouseY);
        ThemeDraw.footerBar(g, windowLeft, footerTop, windowRight, windowBottom);

        // Lap count in the footer; with a race best the two share the bar on
        // two lines. Squeezed tighter, the footer stacks above the buttons.
        if (board != null) {
            final Component laps = Component.translatable("propwash.race.board.laps", board.laps());
            final int footerRight = stacked ? windowRight - PAD : footerTextRight;
            // Floored at 20 px so a very narrow window still passes a positive width.
            final int footerWidth = Math.max(20, footerRight - windowLeft - PAD);
            if (board.hasRaceBest()) {
                final Component race = Component.translatable("propwash.race.board.race_best",
                        CourseEditScreen.lapsLabel(board.raceLaps()),
                        RaceFormat.time(board.raceBest()));
                ThemeText.fitted(g, font, laps, windowLeft + PAD, footerTop + 3, footerWidth, 0xff969696);
                ThemeText.fitted(g, font, race, windowLeft + PAD, footerTop + 13, footerWidth, 0xffb0b0b0);
            } else {
                ThemeText.fitted(g, font, laps, windowLeft + PAD,
                        stacked ? footerTop + 8 : Metrics.textY(footerTop, FOOTER), footerWidth, 0xff969696);
            }
        }
        super.extractRenderState(g, mouseX, mouseY, a);
        ThemeDraw.windowBorder(g, windowLeft, windowTop, windowRight, windowBottom);
    }

    private void extractTable(final GuiGraphicsExtractor g, final RacePayloads.@Nullable LeaderboardS2C board,
            final int top, final int bottom, final int mouseX, final int mouseY) {
        final int left = windowLeft + PAD;
        final int edge = windowRight - PAD;
        // Header row, then a thin rule, and the scroll region beneath it; a
        // scrollbar gutter is reserved when the content overflows.
        final int bodyTop = top + TABLE_HEAD;
        final java.util.List<RacePayloads.BoardRow> ranking = board == null
                ? java.util.List.of() : ClientLeaderboards.ranking(board, filter);
        final java.util.List<RacePayloads.BoardRow> assisted = board == null
                ? java.util.List.of() : ClientLeaderboards.assistedRanking(board, filter);
        final int shown = Math.min(10, ranking.size());
        final int assistedShown = Math.min(5, assisted.size());
        // Your own row when it ranks below the shown top ten, pinned under them.
        RacePayloads.BoardRow self = null;
        for (int i = shown; i < ranking.size(); i++) {
            if (ranking.get(i).self()) { self = ranking.get(i); break; }
        }
        // This must match the drawing below row for row, or the scroll range is wrong. The pinned
        // row takes ROW + 4 (its PAD / 2 offset). The assisted block takes ASSIST_GAP (the 3 + 3
        // around its rule), a header row and its rows. Example: 10 finishers, a pinned self row
        // and 3 assisted rows give 160 + 20 + 6 + 64 = 250.
        final int content = shown * ROW + (self == null ? 0 : ROW + 4)
                + (assistedShown == 0 ? 0 : ASSIST_GAP + ROW * (assistedShown + 1))
                // An assisted-only board needs its explanatory row even with
                // no finisher rows to provide shown > 0.
                + (shown == 0 && assistedShown > 0 ? ROW : 0);
        // A 5 px scrollbar gutter is reserved only when the content is taller than the body.
        final int right = content > bottom - bodyTop ? edge - 5 : edge;

        final Columns columns = columns(left, right,
                nameNeed(ranking.subList(0, shown), self, assisted.subList(0, assistedShown)));
        final int headY = top + 2;
        ThemeText.text(g, font, "#", left + 4, headY, 0xff969696);
        ThemeText.text(g, font, Component.translatable("propwash.race.board.col.pilot"), columns.nameX(), headY, 0xff969696);
        ThemeText.textRight(g, font, Component.translatable("propwash.race.board.col.time"), columns.timeRight(), headY, 0xff969696);
        if (columns.gap()) {
            ThemeText.textRight(g, font, Component.translatable("propwash.race.board.col.gap"), columns.gapRight(), headY, 0xff969696);
        }
        if (columns.frame()) {
            ThemeText.text(g, font, Component.translatable("propwash.race.board.col.class"), columns.classX(), headY, 0xff969696);
        }
        if (columns.date()) {
            ThemeText.text(g, font, Component.translatable("propwash.race.board.col.date"), columns.dateX(), headY, 0xff969696);
        }
        ThemeDraw.separator(g, left, edge, top + TABLE_HEAD - 2);
        table.view(left, bodyTop, edge, bottom);

        // With nothing to list, the scroll region is closed with no content height.
        if (board == null || (shown == 0 && assistedShown == 0)) {
            table.begin(g);
            table.end(g, bodyTop);
            // Archived scores change the wording and add the command line
            // naming this course.
            final boolean archived = board != null && board.gates() != 0 && board.archived() > 0;
            final Component empty = board == null ? Component.translatable("propwash.race.board.loading")
                    : board.gates() == 0 ? Component.translatable("propwash.race.board.no_course")
                            : archived ? Component.translatable("propwash.race.board.empty_archived", board.layout())
                                    : Component.translatable("propwash.race.board.empty");
            final int center = (left + edge) / 2;
            final int room = edge - left - 12;
            // Wrapped and centred under the header.
            int emptyY = bodyTop + 8;
            emptyY += ThemeText.wrappedCentered(g, font, empty, center, emptyY,
                    room, 0xffb0b0b0);
            if (archived) {
                ThemeText.wrappedCentered(g, font,
                        Component.translatable("propwash.race.board.empty_archived.command", board.courseId()),
                        center, emptyY + 2, room, 0xffb0b0b0);
            }
            return;
        }
        // Gaps are measured against the top time.
        final long best = shown == 0 ? 0L : ranking.getFirst().nanos();
        // The date pattern comes from the translation, so each language formats dates its own way.
        // Dates show in the system time zone.
        final DateTimeFormatter date = DateTimeFormatter
                .ofPattern(Component.translatable("propwash.race.board.date_pattern").getString())
                .withZone(ZoneId.systemDefault());
        // Hover target through the scroll offset; the cells of dropped
        // columns wait in a tooltip.
        final int hoverY = mouseX >= left && mouseX < right ? table.hoverY(mouseX, mouseY) : Integer.MIN_VALUE;
        RacePayloads.BoardRow hovered = null;
        int hoveredY = 0;
        long hoveredBest = 0L;
        table.begin(g);
        int rowY = bodyTop;
        for (int i = 0; i < shown; i++) {
            final RacePayloads.BoardRow row = ranking.get(i);
            // The rank comes from ClientLeaderboards, not from the loop index, so tied or filtered
            // ranks show as it reports them.
            extractRow(g, row, ClientLeaderboards.rank(row, filter), best, date, left, right, columns, rowY, i, false);
            if (hoverY >= rowY && hoverY < rowY + ROW) {
                hovered = row; hoveredY = rowY; hoveredBest = best;
            }
            rowY += ROW;
        }
        if (self != null) {
            ThemeDraw.separator(g, left, right, rowY + 1);
            // The pinned row sits PAD / 2 below the rule under the top ten.
            rowY += PAD / 2;
            // Index -1 keeps the pinned row unstriped: in Java -1 % 2 is -1, not 1, so the zebra
            // test below never matches it.
            extractRow(g, self, ClientLeaderboards.rank(self, filter), best, date, left, right, columns, rowY, -1, false);
            if (hoverY >= rowY && hoverY < rowY + ROW) {
                hovered = self; hoveredY = rowY; hoveredBest = best;
            }
            rowY += ROW;
        }
        // A separate section — its times may be faster than the finishers
        // shown above, but they did not qualify for the official board.
        if (assistedShown > 0) {
            if (shown == 0) {
                ThemeText.fittedCentered(g, font, Component.translatable("propwash.race.board.assisted_only"),
                        (left + right) / 2, Metrics.textY(rowY, ROW), right - left - 12, 0xffb0b0b0);
                rowY += ROW;
            }
            // Breathing room, then a rule, then the section header — a
            // block that cannot be mistaken for more finishers rows.
            rowY += 3;
            ThemeDraw.separator(g, left, right, rowY);
            rowY += 3;
            ThemeText.text(g, font, Component.translatable("propwash.race.board.assisted_section"),
                    left + 4, Metrics.textY(rowY, ROW), 0xfff0a030);
            rowY += ROW;
            // Assisted gaps are measured against the fastest assisted time, not the official best.
            final long assistBest = assisted.getFirst().nanos();
            for (int i = 0; i < assistedShown; i++) {
                final RacePayloads.BoardRow row = assisted.get(i);
                extractRow(g, row, ClientLeaderboards.rank(row, filter), assistBest, date, left, right, columns, rowY, i, true);
                if (hoverY >= rowY && hoverY < rowY + ROW) {
                    hovered = row; hoveredY = rowY; hoveredBest = assistBest;
                }
                // Stored in screen coordinates: the row's content y minus the scroll offset, so it
                // can be compared with what is visible.
                if (assistedDrawn == 0) assistedRowY = rowY - table.offset();
                lastAssistedRowY = rowY - table.offset();
                assistedDrawn++;
                rowY += ROW;
            }
        }
        // The scroll extent ends at the last drawn row.
        table.end(g, rowY);

        if (hovered != null) {
            final Component tip = rowTooltip(hovered, hoveredBest, columns, date);
            if (tip != null) {
                ThemeText.tooltipBelow(g, font, tip, TOOLTIP_WIDTH,
                        new ScreenRectangle(columns.nameX(), hoveredY - table.offset(),
                                right - columns.nameX(), ROW));
            }
        }
    }

    /** Column layout: optional columns drop until the names fit. */
    private Columns columns(final int left, final int right, final int need) {
        // The date drops first, then the class, then the gap; their values
        // move into the row tooltip.
        boolean date = true;
        boolean frame = true;
        boolean gap = true;
        // The drop order is date, then class, then gap. Each test reuses the flags already
        // cleared, so a later column drops only if the earlier drop still left too little room.
        if (nameRoom(left, right, gap, frame, date) < need) date = false;
        if (nameRoom(left, right, gap, frame, date) < need) frame = false;
        if (nameRoom(left, right, gap, frame, date) < need) gap = false;
        // Columns are laid from the right edge leftwards. With left 100 and right 544 and nothing
        // dropped: dateX 482, classX 404, gapRight 398, timeRight 344, name span 122 to 286. That
        // span is 164 wide, which equals nameRoom for the same flags.
        int cursor = right;
        final int dateX = cursor - COL_DATE;
        if (date) cursor = dateX;
        // classX and dateX are computed even for dropped columns. Only the flags decide what is
        // drawn, so a dropped date leaves classX at right - COL_CLASS.
        final int classX = cursor - COL_CLASS;
        if (frame) cursor = classX;
        final int gapRight = cursor - 6;
        if (gap) cursor -= COL_GAP;
        final int timeRight = cursor - 6;
        cursor -= COL_TIME;
        return new Columns(left + COL_RANK, cursor - 6, timeRight, gapRight, classX, dateX, gap, frame, date);
    }

    private static int nameRoom(final int left, final int right, final boolean gap,
            final boolean frame, final boolean date) {
        return (right - left) - COL_RANK - COL_TIME - 6 - (gap ? COL_GAP : 0)
                - (frame ? COL_CLASS : 0) - (date ? COL_DATE : 0);
    }

    // Width the names need once squeezed; assisted names also carry the badge.
    private int nameNeed(final java.util.List<RacePayloads.BoardRow> ranked,
            final RacePayloads.@Nullable BoardRow self,
            final java.util.List<RacePayloads.BoardRow> assisted) {
        int plain = self == null ? 0 : font.width(self.name());
        for (final RacePayloads.BoardRow row : ranked) {
            plain = Math.max(plain, font.width(row.name()));
        }
        int need = squeezed(plain);
        if (!assisted.isEmpty()) {
            int widest = 0;
            for (final RacePayloads.BoardRow row : assisted) {
                widest = Math.max(widest, font.width(row.name()));
            }
            // The badge width plus the same 4 px gap that extractRow adds after the badge, so an
            // assisted name is measured where it actually starts.
            need = Math.max(need, badgeWidth() + 4 + squeezed(widest));
        }
        return need;
    }

    private static int squeezed(final int width) {
        // Names are sized at 70% of their full width, so a 100 px name asks for 70 px. Wider names
        // get cut by the fitted draw rather than forcing more columns out.
        return (int) Math.ceil(width * 0.7f);
    }

    private int badgeWidth() {
        return font.width(Component.translatable("propwash.race.board.assisted_badge")) + 8;
    }

    /**
     * Whatever the row left unsaid: the gap, class and date when their
     * columns were dropped, and for assisted rows the stored reasons.
     */
    private @Nullable Component rowTooltip(final RacePayloads.BoardRow row, final long best,
            final Columns columns, final DateTimeFormatter date) {
        final MutableComponent hidden = Component.empty();
        boolean any = false;
        // The gap is omitted for a time equal to the best.
        if (!columns.gap() && row.nanos() != best) {
            hidden.append(RaceFormat.delta(row.nanos() - best));
            any = true;
        }
        if (!columns.frame()) {
            hidden.append(any ? INFO_SEPARATOR : "").append(className(row.frame()));
            any = true;
        }
        // A date of 0 or less is treated as unknown and left out.
        if (!columns.date() && row.dateMillis() > 0) {
            hidden.append(any ? INFO_SEPARATOR : "")
                    .append(date.format(Instant.ofEpochMilli(row.dateMillis())));
            any = true;
        }
        // A non-assisted row with nothing hidden gets no tooltip.
        if (!row.assisted()) return any ? hidden : null;
        final MutableComponent tip =
                Component.translatable("propwash.race.board.assisted_tooltip",
                        AssistText.storedReasons(row.reasons()));
        // Assisted reasons come first, and the hidden cells go on a second line.
        return any ? tip.append("\n").append(hidden) : tip;
    }

    private void extractRow(final GuiGraphicsExtractor g, final RacePayloads.BoardRow row, final int rank,
            final long best, final DateTimeFormatter date, final int left, final int right,
            final Columns columns, final int rowY, final int index, final boolean assisted) {
        if (row.self()) {
            ThemeDraw.selection(g, left, rowY, right, rowY + ROW, true, false);
        } else if (index % 2 == 1) {
            g.fill(left, rowY, right, rowY + ROW, 0x0dffffff);
        }
        final int textY = Metrics.textY(rowY, ROW);
        // Assisted rows never wear medal colours.
        final int rankColor = assisted ? 0xffb0b0b0
                : rank == 1 ? GOLD : rank == 2 ? SILVER : rank == 3 ? BRONZE : 0xffb0b0b0;
        // Ranks are right-aligned so the digits line up.
        ThemeText.textRight(g, font, rank > 0 ? Integer.toString(rank) : "–", columns.nameX() - 6, textY, rankColor);
        // The assisted badge leads the name.
        int nameStart = columns.nameX();
        if (assisted) {
            nameStart += ThemeDraw.badge(g, font,
                    Component.translatable("propwash.race.board.assisted_badge"),
                    nameStart, rowY + 1, rowY + ROW - 1, 0xfff0a030, 0xff1a1a1a) + 4;
        }
        ThemeText.fitted(g, font, row.name(), nameStart, textY,
                columns.nameRight() - nameStart, row.self() ? 0xffe8e8e8 : 0xffb0b0b0);
        // The official record time wears gold.
        ThemeText.textRight(g, font, RaceFormat.time(row.nanos()),
                columns.timeRight(), textY, !assisted && rank == 1 ? GOLD : 0xffe8e8e8);
        if (columns.gap()) {
            // Times equal to the best show a blank gap.
            final String gap = row.nanos() == best ? "" : RaceFormat.delta(row.nanos() - best);
            ThemeText.textRight(g, font, gap, columns.gapRight(), textY, 0xff969696);
        }
        if (columns.frame()) {
            ThemeText.fitted(g, font, className(row.frame()), columns.classX(), textY,
                    (columns.date() ? columns.dateX() : right) - columns.classX() - 4, 0xffb0b0b0);
        }
        if (columns.date()) {
            ThemeText.text(g, font, row.dateMillis() <= 0 ? "–"
                    : date.format(Instant.ofEpochMilli(row.dateMillis())),
                    columns.dateX(), textY, 0xff969696);
        }
    }

    private record Columns(int nameX, int nameRight, int timeRight, int gapRight, int classX, int dateX,
            boolean gap, boolean frame, boolean date) {
    }
}
