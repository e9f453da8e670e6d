package de.synetra.propwash.guide.client.training;

import de.synetra.propwash.build.DroneBuild;
import de.synetra.propwash.core.CoreComponents;
import de.synetra.propwash.drone.QuadcopterEntity;
import de.synetra.propwash.drone.client.PilotSession;
import de.synetra.propwash.guide.client.GuideKeys;
import de.synetra.propwash.guide.client.GuideOpener;
import de.synetra.propwash.guide.client.render.SceneAssets;
import de.synetra.propwash.guide.training.Chapter;
import de.synetra.propwash.guide.training.Curriculum;
import de.synetra.propwash.guide.training.Lesson;
import de.synetra.propwash.guide.training.StarRule;
import de.synetra.propwash.guide.training.TrainingProgress;
import de.synetra.propwash.guide.training.TrainingScale;
import de.synetra.propwash.input.InputConfig;
import de.synetra.propwash.ui.ChromeLayout;
import de.synetra.propwash.ui.client.theme.Metrics;
import de.synetra.propwash.ui.client.theme.ThemeDraw;
import de.synetra.propwash.ui.client.theme.ThemeStats;
import de.synetra.propwash.ui.client.theme.ThemeText;
import de.synetra.propwash.ui.client.theme.ThemedScreen;
import de.synetra.propwash.ui.client.widget.FlatButton;
import de.synetra.propwash.ui.client.widget.ScrollArea;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

/**
 * The training academy: three panels — chapter index, lesson index, and
 * the lesson dossier (goal, tip, the scale-adjusted star targets, the
 * pilot's own record on that scale, and the Fly button).
 */
public final class TrainingScreen extends Screen implements ThemedScreen {

    private static final int MAX_WIDTH = 600;
    private static final int MAX_HEIGHT = 380;
    private static final int HEADER = 24;
    private static final int FOOTER = 24;
    private static final int SUBHEADER = 20;
    private static final int CHAPTER_ROW = 30;
    private static final int LESSON_ROW = 22;
    private static final int ICON = 16;

    /** Below this inner width the chapter and lesson lists fold into one
     *  scrolling column. */
    private static final int NARROW_WIDTH = 520;

    /** The screen currently open, or null when closed. */
    private static @Nullable TrainingScreen active;

    private final @Nullable Screen parent;
    private Lesson selected;
    private Chapter chapter;

    private int windowLeft;
    private int windowTop;
    private int windowRight;
    private int windowBottom;
    private int chaptersRight;
    private int lessonsRight;
    private int bodyTop;
    private int bodyBottom;

    private @Nullable FlatButton fly;

    /** Frames rendered since open. */
    private long frames;
    private int footer = FOOTER;
    private int subHeader = SUBHEADER;
    private int tipWidth;
    private int actionTop;
    private boolean narrow;
    private boolean lessonsStacked;
    private boolean starsInAction;

    /** The three panels; each list scrolls inside its viewport. */
    private final ScrollArea chaptersArea = new ScrollArea();
    private final ScrollArea lessonsArea = new ScrollArea();
    private final ScrollArea detailArea = new ScrollArea();

    /** One row of a list — a chapter row when {@code chapter} is set, else a
     *  lesson row. The lines carry the word-wrapped label; hit-testing runs
     *  in content coordinates. */
    private record Entry(@Nullable Chapter chapter, @Nullable Lesson lesson,
                         int x0, int x1, int top, int height, List<FormattedCharSequence> lines) {

        boolean hit(double x, double y) {
            // Both ranges are half-open, and rows are laid out 2 px apart, so no point hits two
            // rows.
            return x >= x0 && x < x1 && y >= top && y < top + height;
        }
    }

    private final List<Entry> chapterEntries = new ArrayList<>();
    private final List<Entry> lessonEntries = new ArrayList<>();

    public TrainingScreen(@Nullable Screen parent) {
        this(parent, null);
    }

    /** @param focus the lesson to open on; when null, the running lesson
     *                (or the next open one once it has stars), otherwise
     *                the first open lesson */
    public TrainingScreen(@Nullable Screen parent, @Nullable Lesson focus) {
        super(Component.translatable("propwash.guide.training.title"));
        this.parent = parent;
        var progress = TrainingStore.progress();
        var start = focus;
        if (start == null) {
            var current = TrainingSession.INSTANCE.lesson();
            if (current != null) {
                // A running lesson that already has stars hands the focus on to the next open
                // lesson, or keeps itself when none follows; a running lesson that is locked or
                // starless stays focused as it is.
                start = Curriculum.unlocked(current, progress) && progress.stars(current.id()) > 0
                        ? orElse(Curriculum.nextOpen(current, progress), current)
                        : current;
            }
        }
        if (start == null) {
            // Curriculum.lessons() must not be empty: getFirst() throws on an empty list when no
            // lesson is open.
            start = orElse(Curriculum.firstOpen(progress), Curriculum.lessons().getFirst());
        }
        this.selected = start;
        // A lesson whose chapter id does not resolve falls back to the first chapter, so chapter
        // is never null after construction.
        this.chapter = orElse(Curriculum.chapter(start.chapter()), Curriculum.chapters().getFirst());
    }

    private static <T> T orElse(@Nullable T value, T fallback) {
        return value == null ? fallback : value;
    }

    /** The academy currently open; null when closed. */
    public static @Nullable TrainingScreen active() {
        return active;
    }

    /** Frames since the academy opened. */
    public long frames() {
        return frames;
    }

    /** The lesson the index has selected. */
    public Lesson selected() {
        return selected;
    }

    /** The chapter currently open. */
    public Chapter chapter() {
        return chapter;
    }

    /** Where a chapter's row sits on screen, scrolled into reach — null
     *  when it is not listed. */
    public @Nullable ScreenRectangle showRow(Chapter wanted) {
        for (var entry : chapterEntries) {
            if (entry.chapter() == wanted) {
                return shown(chaptersArea, entry);
            }
        }
        return null;
    }

    /** Where a lesson's row sits on screen, in the chapter column or the
     *  lesson list, scrolled into reach — null when it is not listed. */
    public @Nullable ScreenRectangle showRow(Lesson wanted) {
        for (var entry : chapterEntries) {
            if (entry.lesson() == wanted) {
                return shown(chaptersArea, entry);
            }
        }
        for (var entry : lessonEntries) {
            if (entry.lesson() == wanted) {
                return shown(lessonsArea, entry);
            }
        }
        return null;
    }

    /** Scrolls {@code entry} into reach and reports where it sits. */
    private ScreenRectangle shown(ScrollArea area, Entry entry) {
        area.reveal(entry.top(), entry.height());
        // The row's y is shifted by the scroll offset, but x is not, because the panels only
        // scroll vertically. reveal() runs first because it may change offset().
        return new ScreenRectangle(entry.x0(), entry.top() - area.offset(),
                entry.x1() - entry.x0(), entry.height());
    }

    /** Selects a lesson and opens its chapter. */
    public void select(Lesson lesson) {
        selected = lesson;
        chapter = orElse(Curriculum.chapter(lesson.chapter()), chapter);
        // rebuildWidgets() re-runs init(), which recomputes the layout, the Fly/Stop buttons and
        // all row entries for the new chapter.
        rebuildWidgets(); // the detail panel and its Fly button follow
    }

    @Override
    protected void init() {
        active = this;
        int w = Math.min(this.width - 12, MAX_WIDTH);
        int h = Math.min(this.height - 12, MAX_HEIGHT);
        this.windowLeft = (this.width - w) / 2;
        this.windowRight = this.windowLeft + w;
        this.windowTop = (this.height - h) / 2;
        this.windowBottom = this.windowTop + h;

        // The footer tip wraps in the width left of the Close button.
        Component closeLabel = Component.translatable("propwash.guide.training.close");
        int closeWidth = Math.max(70, this.font.width(closeLabel) + 16);
        // The tip gets the window width minus the Close button, a 12 px gap and 16 px of padding.
        // At w = 600 with a 70 px button that leaves 502 px. It never drops below 40.
        this.tipWidth = Math.max(40, w - closeWidth - 12 - 16);
        this.footer = ChromeLayout.footerHeight(
                ThemeDraw.footerLines(this.font, tip(), this.tipWidth));
        Component scenes = Component.translatable("propwash.guide.training.scenes");
        int scenesWidth = this.font.width(scenes) + 14;
        // One line when the subtitle and the scenes button fit side by
        // side; otherwise the sub-header grows and the subtitle wraps.
        boolean stacked = font.width(subTitle()) + 8 + 6 + scenesWidth + 6 > w;
        this.subHeader = stacked ? SUBHEADER + 14 : SUBHEADER;

        this.bodyTop = this.windowTop + HEADER + this.subHeader + 6;
        this.bodyBottom = this.windowBottom - this.footer - 6;
        // Panel proportions follow the live width: a wide window keeps
        // three panels, a narrow one folds chapters and lessons together.
        int inner = w - 12;
        // inner is the window width minus a 6 px margin per side, so folding happens below a
        // window 532 px wide. At w = 600, inner = 588: the chapters get round(158.76) = 159 px and
        // the lessons round(194.04) = 194 px.
        this.narrow = inner < NARROW_WIDTH;
        if (narrow) {
            // Folded: one column that scrolls beside the detail panel.
            this.chaptersRight = this.windowLeft + 6 + Math.round(inner * 0.46f);
            this.lessonsRight = this.chaptersRight;
        } else {
            this.chaptersRight = this.windowLeft + 6 + Math.round(inner * 0.27f);
            this.lessonsRight = this.chaptersRight + 6 + Math.round(inner * 0.33f);
        }

        int right = this.windowRight - 6;
        // Close sits in the footer's right corner, centred in the footer.
        int buttonTop = this.windowBottom - this.footer + (this.footer - 14) / 2;
        this.addRenderableWidget(new FlatButton(right - closeWidth, buttonTop,
                closeWidth, 14,
                closeLabel, FlatButton.Style.NORMAL, this::onClose));
        // The scene index button keeps the sub-header's last line.
        int sceneTop = this.windowTop + HEADER + this.subHeader - 20 + 3 + 1;
        this.addRenderableWidget(new FlatButton(right - scenesWidth, sceneTop,
                scenesWidth, 14,
                scenes, FlatButton.Style.NORMAL,
                () -> GuideOpener.openIndex(this.parent, ItemStack.EMPTY)));

        int detailLeft = this.lessonsRight + 6;
        int detailRight = this.windowRight - 6;
        boolean unlocked = Curriculum.unlocked(this.selected, TrainingStore.progress());
        var running = TrainingSession.INSTANCE.lesson();
        Component flyLabel = Component.translatable(
                running == this.selected ? "propwash.guide.training.fly_again"
                                         : "propwash.guide.training.fly");
        // Inside the panel's padding, so a long label cannot outrun the window.
        int room = detailRight - detailLeft - 8;
        // Fly is at least 80 px wide but never wider than the room inside the panel.
        int flyWidth = Math.min(room, Math.max(80, this.font.width(flyLabel) + 20));
        Component stop = Component.translatable("propwash.guide.training.stop");
        int stopWidth = running != null ? this.font.width(stop) + 16 : 0;
        // The action row sits above the panel's bottom border; a stop
        // button that does not fit beside Fly moves one row up.
        boolean stopBeside = stopWidth == 0 || flyWidth + 6 + stopWidth <= room;
        int actionY = this.bodyBottom - 14 - 2;
        // When Stop cannot sit beside Fly it goes one row up: 14 px of button plus a 2 px gap.
        int fellTop = stopBeside ? actionY : actionY - 16;
        // The scrolling dossier ends 4 px above the highest button row. The status block in
        // details() is pinned to this line.
        this.actionTop = fellTop - 4;
        // The earned stars share the action line only when they fit
        // beside the buttons.
        this.starsInAction = flyWidth + (stopBeside && stopWidth > 0 ? 6 + stopWidth : 0)
                + (this.font.width(TrainingHud.stars(3)) + 8) <= room;
        this.fly = new FlatButton(
                detailRight - flyWidth, actionY,
                flyWidth, 14,
                flyLabel, FlatButton.Style.PRIMARY, this::fly);
        this.fly.active = unlocked; // shown, not offered, while locked
        this.addRenderableWidget(this.fly);
        if (running != null) {
            // Beside Fly, Stop sits 6 px to its left. Moved up, it is right-aligned and clipped to
            // the room, like Fly.
            int x = stopBeside ? detailRight - flyWidth - 6 - stopWidth
                               : detailRight - Math.min(room, stopWidth);
            int y = fellTop;
            this.addRenderableWidget(new FlatButton(x, y, Math.min(room, stopWidth), 14,
                    stop, FlatButton.Style.DANGER, this::stop));
        }
        // Viewports first, then the rows are laid out against them. The
        // lesson list starts below its wrapped heading.
        this.chaptersArea.view(this.windowLeft + 6, this.bodyTop,
                this.chaptersRight, this.bodyBottom);
        int headingLines = lessonHeading().size();
        // Each heading line takes 10 px, plus an 8 px gap. lessons() paints the heading with the
        // same 10 px step, so the list starts right under it.
        int lessonTop = this.bodyTop + headingLines * 10 + 8;
        if (narrow) {
            // In narrow mode lessonEntries stay empty. The nested lesson rows live in
            // chapterEntries and scroll with chaptersArea.
            this.lessonsArea.view(0, 0, 0, 0); // the list rides the one column
        } else {
            this.lessonsArea.view(this.chaptersRight + 6, lessonTop,
                    this.lessonsRight, this.bodyBottom);
        }
        this.detailArea.view(detailLeft + 1, this.bodyTop + 1,
                detailRight - 1, this.actionTop);
        // Must follow the view() calls, because buildEntries() reads each area's left, top and
        // viewport.
        buildEntries();
    }

    private Component tip() {
        var running = TrainingSession.INSTANCE.lesson();
        return running != null
                ? Component.translatable("propwash.guide.training.active_lesson",
                        running.code(), Component.translatable(running.titleKey()))
                : Component.translatable("propwash.guide.training.tip", GuideKeys.label());
    }

    private Component subTitle() {
        return Component.translatable("propwash.guide.training.subtitle",
                Curriculum.lessons().size(), Curriculum.chapters().size(),
                Curriculum.totalStars(TrainingStore.progress()), Curriculum.maxStars());
    }

    /** The lesson panel's wrapped heading — measured against the panel
     *  width, shared by layout and the paint pass. */
    private List<FormattedCharSequence> lessonHeading() {
        Component heading = Component.translatable(
                "propwash.guide.training.chapter_label", chapter.number())
                .append(" · ").append(Component.translatable(chapter.titleKey()));
        return this.font.split(heading, Math.max(20, this.lessonsRight - this.chaptersRight - 6));
    }

    /** Lays out the panels' rows in content coordinates. In narrow mode
     *  the open chapter's lesson rows nest under it inside the one column. */
    private void buildEntries() {
        // Laid out first at full width. Only when the last row ends below the viewport is the list
        // rebuilt once with a 5 px scrollbar gutter.
        fillChapters(0);
        // A list that outgrows its viewport reserves a gutter for the
        // scrollbar, and the rows reflow around it.
        if (bottomOf(this.chapterEntries) > this.chaptersArea.view().bottom()) {
            fillChapters(5);
        }
        this.lessonEntries.clear();
        if (!this.narrow) {
            // The lesson list reserves its own gutter the same way.
            int x0 = this.lessonsArea.left();
            int x1 = this.lessonsArea.view().right();
            if (lessonRows(this.lessonEntries, x0, x1, this.lessonsArea.top())
                    > this.lessonsArea.view().bottom()) {
                this.lessonEntries.clear();
                lessonRows(this.lessonEntries, x0, x1 - 5, this.lessonsArea.top());
            }
        }
    }

    private static int bottomOf(List<Entry> entries) {
        // An empty list yields Integer.MIN_VALUE, so it never counts as overflowing.
        return entries.isEmpty() ? Integer.MIN_VALUE
                : entries.getLast().top() + entries.getLast().height();
    }

    /** Lays the chapter rows out against a right edge reduced by
     *  {@code rightInset}, leaving room for a scrollbar. */
    private void fillChapters(int rightInset) {
        this.chapterEntries.clear();
        int x0 = this.chaptersArea.left();
        int x1 = this.chaptersArea.view().right() - rightInset;
        int y = this.chaptersArea.top();
        for (Chapter c : Curriculum.chapters()) {
            // The wrap width runs from where chapterRow() starts the title (6 px padding, icon, 7
            // px gap) to 4 px short of the right edge. It is at least 20 px.
            int wrapWidth = Math.max(20, (x1 - 4) - (x0 + 6 + ICON + 7));
            List<FormattedCharSequence> lines = this.font.split(
                    Component.literal(c.number() + " · ").append(
                            Component.translatable(c.titleKey())), wrapWidth);
            // Rows keep at least the icon's height; wrapped titles grow them.
            int h = Math.max(CHAPTER_ROW, 5 + lines.size() * 10 + 2
                    + ThemeText.smallLineHeight() + 5);
            this.chapterEntries.add(new Entry(c, null, x0, x1, y, h, lines));
            y += h + 2;
            // Only the open chapter expands, and its lessons are appended to chapterEntries right
            // after its own row.
            if (this.narrow && c == this.chapter) {
                // Nested rows live on the one column: slightly indented.
                y = lessonRows(this.chapterEntries, x0 + 8, x1, y);
            }
        }
    }

    private int lessonRows(List<Entry> out, int x0, int x1, int y) {
        Component locked = Component.translatable("propwash.guide.training.locked");
        int starsWidth = Math.max(this.font.width(TrainingHud.stars(3)), this.font.width(locked));
        // Must match textX in lessonRow(). The lesson code's column is sized by the sample "0.0".
        int textX = x0 + 7 + this.font.width("0.0") + 6;
        // The wrap width leaves 8 px of right padding, the wider of the three-star and locked
        // labels, and a 6 px gap.
        int wrapWidth = Math.max(20, (x1 - 8) - starsWidth - 6 - textX);
        // If any title would break a word beside the stars, every row puts
        // its stars on their own line, so all rows keep one look.
        boolean stacked = false;
        for (var lesson : this.chapter.lessons()) {
            stacked |= ThemeText.breaksWord(this.font,
                    Component.translatable(lesson.titleKey()), wrapWidth);
        }
        // This field is read by lessonRow() during paint, so it holds for the whole list. Only the
        // open chapter's lessons are ever laid out, so a single flag fits.
        this.lessonsStacked = stacked;
        if (stacked) {
            wrapWidth = Math.max(20, (x1 - 7) - textX);
        }
        for (var lesson : this.chapter.lessons()) {
            List<FormattedCharSequence> lines = this.font.split(
                    Component.translatable(lesson.titleKey()), wrapWidth);
            // One 10 px line per title line, plus one for the stars when they are stacked, plus 12
            // px of padding, and at least 22. Two stacked lines give 3 × 10 + 12 = 42.
            int h = Math.max(LESSON_ROW, (lines.size() + (stacked ? 1 : 0)) * 10 + 12);
            out.add(new Entry(null, lesson, x0, x1, y, h, lines));
            y += h + 2;
        }
        return y;
    }

    private void fly() {
        if (!Curriculum.unlocked(this.selected, TrainingStore.progress())) {
            // A double-click on a lesson row calls fly() directly, bypassing the button's inactive
            // state, so this check is what keeps a locked lesson from starting.
            return; // the button is inactive anyway
        }
        TrainingSession.INSTANCE.select(this.selected);
        // Closes to the game rather than to the parent screen, so the selected lesson can be flown
        // at once.
        minecraft.gui.setScreen(null);
    }

    private void stop() {
        TrainingSession.INSTANCE.stop();
        // A rebuild drops the Stop button and turns the Fly label back from "fly again".
        rebuildWidgets();
    }

    @Override
    public void onClose() {
        minecraft.gui.setScreen(this.parent);
    }

    @Override
    public void removed() {
        // Clears the slot only if this instance still holds it, so an academy that already
        // registered itself is not cleared by an older one closing.
        if (active == this) {
            active = null;
        }
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // The guide key closes the book before any widget sees it;
        // otherwise widgets first, then keyboard scrolling.
        if (GuideKeys.matchesKey(event.key())) {
            onClose();
            return true;
        }
        // Key scrolling is offered to the detail, lesson and chapter panels in that order; the
        // first that takes the key stops the chain.
        return super.keyPressed(event)
                || this.detailArea.key(event.key())
                || this.lessonsArea.key(event.key())
                || this.chaptersArea.key(event.key());
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        if (super.mouseClicked(event, doubleClick)) {
            return true;
        }
        if (event.button() != 1) {
            return false;
        }
        double mx = event.x();
        double my = event.y();
        // A click on a scrollbar must never select the row under it —
        // the panels claim their bars first.
        if (this.chaptersArea.mouseClicked(mx, my)
                || this.lessonsArea.mouseClicked(mx, my)
                || this.detailArea.mouseClicked(mx, my)) {
            return true;
        }
        // In narrow mode the nested lesson rows are found here, among the chapter entries.
        Entry entry = entryAt(this.chaptersArea, this.chapterEntries, mx, my);
        if (entry == null) {
            entry = entryAt(this.lessonsArea, this.lessonEntries, mx, my);
        }
        if (entry == null) {
            return false;
        }
        if (entry.chapter() != null) {
            Chapter clicked = entry.chapter();
            if (clicked != this.chapter) {
                this.chapter = clicked;
                // Pick the first open lesson without stars, else the last
                // open one, else the chapter's first lesson.
                var progress = TrainingStore.progress();
                // The walk keeps the latest open lesson and stops at the first open one without
                // stars. If no lesson is open, the chapter's first lesson stays picked.
                Lesson pick = clicked.lessons().getFirst();
                for (var lesson : clicked.lessons()) {
                    if (Curriculum.unlocked(lesson, progress)) {
                        pick = lesson;
                        if (progress.stars(lesson.id()) <= 0) {
                            break;
                        }
                    }
                }
                this.selected = pick;
                // A fresh panel starts at its top.
                this.lessonsArea.reset();
                this.detailArea.reset();
                rebuildWidgets();
                return true;
            }
            // Clicking the chapter that is already open consumes the click without changing
            // anything.
            return true;
        }
        Lesson clicked = entry.lesson();
        // The first click of a double-click selects the lesson; the second lands on the
        // now-selected row and flies it.
        if (clicked != null && clicked != this.selected) {
            this.selected = clicked;
            this.detailArea.reset(); // a new dossier starts at its top
            rebuildWidgets();
        } else if (doubleClick) {
            fly();
        }
        return true;
    }

    /** The row under a click in one panel's scrolled content, or null. */
    private @Nullable Entry entryAt(ScrollArea area, List<Entry> entries, double mx, double my) {
        if (!area.contains(mx, my)) {
            return null;
        }
        // Only y is converted to content coordinates; x is compared as is.
        int y = area.contentY(my);
        for (Entry entry : entries) {
            if (entry.hit(mx, y)) {
                return entry;
            }
        }
        return null;
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // The wheel over a panel scrolls that panel; anything else goes
        // to vanilla.
        return this.chaptersArea.wheel(mouseX, mouseY, scrollY)
                || this.lessonsArea.wheel(mouseX, mouseY, scrollY)
                || this.detailArea.wheel(mouseX, mouseY, scrollY)
                || super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dx, double dy) {
        return this.chaptersArea.mouseDragged(event.y())
                || this.lessonsArea.mouseDragged(event.y())
                || this.detailArea.mouseDragged(event.y())
                || super.mouseDragged(event, dx, dy);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        // All three panels are released, not just the one that was dragged, so no scrollbar stays
        // grabbed.
        this.chaptersArea.mouseReleased();
        this.lessonsArea.mouseReleased();
        this.detailArea.mouseReleased();
        return super.mouseReleased(event);
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        ThemeDraw.backdrop(graphics, this.width, this.height);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        ThemeStats.frame(this);
        this.frames += 1;
        var progress = TrainingStore.progress();

        ThemeDraw.window(graphics, this.windowLeft, this.windowTop, this.windowRight, this.windowBottom);
        ThemeDraw.headerBar(graphics, this.windowLeft, this.windowTop, this.windowRight, HEADER);
        int textY = Metrics.textY(this.windowTop, HEADER - 1);
        int x = ThemeDraw.brand(graphics, this.font, this.windowLeft + 8, textY) + 10;
        ThemeDraw.verticalSeparator(graphics, x - 5, this.windowTop + 5, this.windowTop + HEADER - 6);
        Component titleLabel = Component.translatable("propwash.guide.title");
        ThemeText.text(graphics, this.font, titleLabel,
                x, textY, 0xFFB0B0B0);
        x += this.font.width(titleLabel) + 10;
        ThemeDraw.verticalSeparator(graphics, x - 5, this.windowTop + 5, this.windowTop + HEADER - 6);
        ThemeText.text(graphics, this.font, this.title,
                x, textY, 0xFFE8E8E8);

        int subTop = this.windowTop + HEADER;
        ThemeDraw.subHeaderBar(graphics, this.windowLeft, subTop, this.windowRight, this.subHeader);
        // A stacked sub-header lets the subtitle span the window. On one line it leaves 120 px for
        // the scenes button.
        boolean wrapSub = this.subHeader > SUBHEADER;
        ThemeText.fitted(graphics, this.font, subTitle(),
                this.windowLeft + 8,
                wrapSub ? subTop + 4 : Metrics.textY(subTop, SUBHEADER),
                wrapSub ? this.windowRight - this.windowLeft - 16
                        : this.windowRight - this.windowLeft - 120,
                0xFFB0B0B0);

        chapters(graphics, progress, mouseX, mouseY);
        lessons(graphics, progress, mouseX, mouseY);
        details(graphics, progress);

        int footerTop = this.windowBottom - this.footer;
        ThemeDraw.footerBar(graphics, this.windowLeft, footerTop, this.windowRight, this.windowBottom);
        ThemeDraw.footerText(graphics, this.font, tip(),
                this.windowLeft + 8, footerTop, this.footer, this.tipWidth,
                TrainingSession.INSTANCE.lesson() != null ? 0xFFFFBB00 : 0xFF969696);

        // Widgets paint after the panels so the buttons sit on top; the window border paints last,
        // over everything.
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        ThemeDraw.windowBorder(graphics, this.windowLeft, this.windowTop, this.windowRight, this.windowBottom);
    }

    private void chapters(GuiGraphicsExtractor graphics, TrainingProgress progress, int mouseX, int mouseY) {
        var area = this.chaptersArea;
        // Integer.MIN_VALUE marks a mouse outside this panel; any other value is a content y for
        // the hit test.
        int hov = area.hoverY(mouseX, mouseY);
        int contentBottom = area.top();
        area.begin(graphics);
        for (var entry : this.chapterEntries) {
            boolean hover = hov != Integer.MIN_VALUE && entry.hit(mouseX, hov);
            if (entry.chapter() != null) {
                chapterRow(graphics, progress, entry, hover);
            } else {
                lessonRow(graphics, progress, entry, hover);
            }
            // The last row's bottom sets the scroll extent. With no rows the extent is the area's
            // top.
            contentBottom = entry.top() + entry.height();
        }
        area.end(graphics, contentBottom);
    }

    private void chapterRow(GuiGraphicsExtractor graphics, TrainingProgress progress,
                            Entry entry, boolean hover) {
        Chapter c = entry.chapter();
        if (c == null) return;
        int x0 = entry.x0();
        int x1 = entry.x1();
        int top = entry.top();
        int bottom = top + entry.height();
        boolean open = Curriculum.chapterUnlocked(c, progress);
        ThemeDraw.framedBox(graphics, x0, top, x1, bottom, 0xFF222222, 0xFF383838);
        ThemeDraw.selection(graphics, x0 + 1, top + 1, x1 - 1, bottom - 1,
                c == this.chapter, hover);
        // The chapter's icon on a framed tile; the title starts right of it.
        int iconX = x0 + 6;
        int iconY = top + 7;
        ThemeDraw.iconTile(graphics, iconX - 2, iconY - 2, iconX + ICON + 2, iconY + ICON + 2);
        graphics.item(SceneAssets.item(c.icon()), iconX, iconY);
        int tx = iconX + ICON + 7;
        int titleColor = !open ? 0xFF5E5E5E : c == this.chapter ? 0xFFFFBB00 : 0xFFE8E8E8;
        int y = top + 5;
        for (FormattedCharSequence line : entry.lines()) {
            ThemeText.text(graphics, this.font, line, tx, y, titleColor);
            y += 10;
        }
        String stars = open
                ? "★ " + Curriculum.chapterStars(c, progress) + "/" + c.maxStars()
                : Component.translatable("propwash.guide.training.locked").getString();
        ThemeText.small(graphics, this.font, stars,
                tx, y + 2, open ? 0xFFB0B0B0 : 0xFF5E5E5E);
        if (open && Curriculum.chapterComplete(c, progress)) {
            ThemeDraw.lamp(graphics, x1 - 10, top + 5, 5, 5, 0xFF5BC85B);
        }
    }

    private void lessons(GuiGraphicsExtractor graphics, TrainingProgress progress, int mouseX, int mouseY) {
        if (this.narrow) {
            return; // the list rides the one column with the chapters
        }
        int x0 = this.chaptersRight + 6;

        // The heading wraps to the panel; the list starts below it.
        int y = this.bodyTop;
        for (FormattedCharSequence line : lessonHeading()) {
            ThemeText.text(graphics, this.font, line, x0, y, 0xFFFFBB00);
            y += 10;
        }

        var area = this.lessonsArea;
        int hov = area.hoverY(mouseX, mouseY);
        int contentBottom = area.top();
        area.begin(graphics);
        for (var entry : this.lessonEntries) {
            lessonRow(graphics, progress, entry, hov != Integer.MIN_VALUE && entry.hit(mouseX, hov));
            contentBottom = entry.top() + entry.height();
        }
        area.end(graphics, contentBottom);
    }

    private void lessonRow(GuiGraphicsExtractor graphics, TrainingProgress progress,
                           Entry entry, boolean hover) {
        Lesson lesson = entry.lesson();
        if (lesson == null) return;
        int x0 = entry.x0();
        int x1 = entry.x1();
        int top = entry.top();
        int bottom = top + entry.height();
        boolean open = Curriculum.unlocked(lesson, progress);
        ThemeDraw.framedBox(graphics, x0, top, x1, bottom, 0xFF222222, 0xFF383838);
        ThemeDraw.selection(graphics, x0 + 1, top + 1, x1 - 1, bottom - 1,
                lesson == this.selected, hover);

        int rowTotal = entry.lines().size() + (this.lessonsStacked ? 1 : 0);
        // Centres the text block: the title lines, plus the star line when stacked, at 10 px each.
        // A 22 px row with one line starts at (22 - 10 + 2) / 2 = 7.
        int rowY = top + (entry.height() - rowTotal * 10 + 2) / 2;
        ThemeText.text(graphics, this.font, lesson.code(),
                x0 + 7, rowY, open ? 0xFFB0B0B0 : 0xFF5E5E5E);
        int textX = x0 + 7 + this.font.width("0.0") + 6;
        int titleColor = !open ? 0xFF5E5E5E : lesson == this.selected ? 0xFFFFBB00 : 0xFFE8E8E8;
        int y = rowY;
        for (FormattedCharSequence line : entry.lines()) {
            ThemeText.text(graphics, this.font, line, textX, y, titleColor);
            y += 10;
        }

        int stars = progress.stars(lesson.id());
        ThemeText.textRight(graphics, this.font,
                open ? TrainingHud.stars(stars) : Component.translatable("propwash.guide.training.locked").getString(),
                x1 - 7, this.lessonsStacked ? y : rowY,
                !open ? 0xFF5E5E5E : stars > 0 ? 0xFFFFBB00 : 0xFF969696);
        // The running lesson keeps a live marker in the list.
        if (lesson == TrainingSession.INSTANCE.lesson()) {
            graphics.fill(x1 - 2, top + 3, x1, bottom - 3, 0xFF5BC85B);
        }
    }

    private void details(GuiGraphicsExtractor graphics, TrainingProgress progress) {
        int x0 = this.lessonsRight + 6;
        int x1 = this.windowRight - 6;
        int width = x1 - x0;
        Lesson lesson = this.selected;
        ThemeDraw.panel(graphics, x0, this.bodyTop, x1, this.bodyBottom);

        int left = x0 + 7;
        int textWidth = Math.max(20, width - 14);
        int y = this.bodyTop + 6;
        // Everything painted between begin() and end() scrolls. The action row and the stars in it
        // are drawn after end() and stay fixed.
        this.detailArea.begin(graphics); // everything above the actions scrolls
        Component heading = Component.translatable(
                "propwash.guide.training.lesson_label", lesson.code())
                .append(" · ").append(Component.translatable(lesson.titleKey()))
                .withStyle(ChatFormatting.BOLD);
        y += ThemeText.wrapped(graphics, this.font, heading, left, y, textWidth, 0xFFE8E8E8) + 4;

        y += ThemeText.wrapped(graphics, this.font,
                Component.translatable(lesson.descriptionKey()),
                left, y, textWidth, 0xFFB0B0B0) + 5;

        // With mouse input selected the tip uses the lesson's mouse
        // wording — the first key the language has; without one it falls
        // back to the generic tip.
        String mouseTip = "";
        if (InputConfig.get().mouseSelected()) {
            for (String key : lesson.mouseTipKeys(InputConfig.get().invertPitch)) {
                if (Language.getInstance().has(key)) {
                    mouseTip = key;
                    break;
                }
            }
        }
        // An empty key means no mouse wording was found, and the generic tip key is used.
        boolean mouse = !mouseTip.isEmpty();
        ThemeText.text(graphics, this.font, Component.translatable(
                mouse ? "propwash.guide.training.tip_label_mouse"
                      : "propwash.guide.training.tip_label")
                .withStyle(ChatFormatting.BOLD),
                left, y, 0xFFFFBB00);
        y += 10;
        y += ThemeText.wrapped(graphics, this.font,
                Component.translatable(mouse ? mouseTip : lesson.tipKey()),
                left, y, textWidth, 0xFFB0B0B0) + 5;

        // The star ladder on this drone's scale.
        TrainingScale scale = scale();
        var rule = lesson.stars();
        boolean distanceLesson = rule.metric() == StarRule.Metric.PAD_DISTANCE;
        // Index 3 - stars maps three stars to slot 0 and one star to slot 2. A distance lesson has
        // no one-star target, so that slot is empty.
        String[] rungs = distanceLesson
                ? new String[]{ TrainingHud.decimal(rule.threeFor(scale)),
                                TrainingHud.decimal(rule.twoFor(scale)), "" }
                : new String[]{ TrainingSession.time(rule.threeFor(scale)),
                                TrainingSession.time(rule.twoFor(scale)),
                                TrainingSession.time(lesson.timeLimit() * scale.time()) };
        // The rungs wrap to the panel beside their stars.
        int starsWidth = this.font.width("\u2605".repeat(3)) + 6;
        for (int stars = 3; stars >= 1; stars--) {
            ThemeText.text(graphics, this.font, "\u2605".repeat(stars), left, y, 0xFFFFBB00);
            Component rung = Component.translatable(
                    "propwash.guide.training.stars." + (distanceLesson ? "distance" : "time") + stars,
                    rungs[3 - stars]);
            y += ThemeText.wrapped(graphics, this.font, rung,
                    left + starsWidth, y, Math.max(20, textWidth - starsWidth), 0xFFE8E8E8);
        }
        y += 3;

        // The note appears only off the full scale. Locale.ROOT keeps '.' as the decimal mark
        // whatever the user's locale.
        if (scale != TrainingScale.FULL) {
            y += ThemeText.wrapped(graphics, this.font, Component.translatable(
                    "propwash.guide.training.scale_note",
                    String.format(Locale.ROOT, "%.1f", scale.geometry()),
                    String.format(Locale.ROOT, "%.2f", scale.time())),
                    left, y, textWidth, 0xFF969696) + 3;
        }

        TrainingProgress.LessonRecord record = progress.get(lesson.id());
        TrainingProgress.Best best = progress.best(lesson.id(), scale);
        List<Component> stats = new ArrayList<>();
        // A best with a negative time is not shown.
        if (best != null && best.time >= 0.0) {
            stats.add(rule.metric() == StarRule.Metric.PAD_DISTANCE
                    ? Component.translatable("propwash.guide.training.best_distance",
                            TrainingHud.decimal(best.metric))
                    : Component.translatable("propwash.guide.training.best_time",
                            TrainingSession.time(best.time)));
        }
        if (record != null && record.attempts > 0) {
            stats.add(Component.translatable("propwash.guide.training.attempts",
                    record.attempts, record.completions));
        } else if (best == null) {
            stats.add(Component.translatable("propwash.guide.training.not_flown"));
        }
        for (Component stat : stats) {
            y += ThemeText.wrapped(graphics, this.font, stat, left, y, textWidth, 0xFF969696);
        }

        // The status block ends just above the action line, or follows the
        // content when that runs longer; the detail panel then scrolls.
        Component status;
        int statusColor;
        if (!Curriculum.unlocked(lesson, progress)) {
            status = lockReason(lesson, progress);
            statusColor = 0xFFF0A030;
        } else {
            status = Component.translatable("propwash.guide.training.how");
            statusColor = 0xFF969696;
        }
        int statusHeight = ThemeText.wrappedHeight(this.font, status, textWidth);
        // The status is pinned 4 px above the action line, but it never climbs above the content:
        // at actionTop 300 with a 20 px status it sits at 276 unless y + 4 is lower.
        int statusTop = Math.max(y + 4, this.actionTop - statusHeight - 4);
        ThemeText.wrapped(graphics, this.font, status, left, statusTop, textWidth, statusColor);
        y = statusTop + statusHeight + 2;
        // Ending at the status bottom lets a long dossier scroll far enough to show it.
        this.detailArea.end(graphics, y);

        if (this.starsInAction) {
            int stars = progress.stars(lesson.id());
            // Drawn at the buttons' y (bodyBottom - 16) on the panel's left edge, outside the
            // scrolled area.
            ThemeText.text(graphics, this.font, TrainingHud.stars(stars),
                    x0 + 7, this.bodyBottom - 14 - 2, stars > 0 ? 0xFFFFBB00 : 0xFF969696);
        }
    }

    /** The scale the star ladder is shown on: the flown drone, otherwise
     *  the build in the pilot's main hand, otherwise the session's scale. */
    private TrainingScale scale() {
        // The flown drone's frame wins, then the build held in the main hand, then the session's
        // scale.
        QuadcopterEntity drone = PilotSession.INSTANCE.drone();
        if (drone != null) {
            return TrainingScale.of(drone.build().frame().wheelbaseMm);
        }
        // minecraft is null until the screen is initialised.
        if (minecraft != null && minecraft.player != null) {
            DroneBuild held = minecraft.player.getMainHandItem()
                    .get(CoreComponents.DRONE_BUILD.get());
            if (held != null) {
                return TrainingScale.of(held.frame().wheelbaseMm);
            }
        }
        return TrainingSession.INSTANCE.scale();
    }

    /** Why a lesson is locked: the chapters still to complete, or the
     *  lesson before it. */
    private Component lockReason(Lesson lesson, TrainingProgress progress) {
        Chapter c = Curriculum.chapter(lesson.chapter());
        if (c != null && !Curriculum.chapterUnlocked(c, progress)) {
            List<String> missing = new ArrayList<>();
            for (String requiredId : c.requires()) {
                Chapter required = Curriculum.chapter(requiredId);
                if (required != null && !Curriculum.chapterComplete(required, progress)) {
                    missing.add(Integer.toString(required.number()));
                }
            }
            // A single missing chapter uses the singular key; otherwise the numbers are joined,
            // for example "2 + 3".
            return missing.size() == 1
                    ? Component.translatable("propwash.guide.training.locked.chapter", missing.getFirst())
                    : Component.translatable("propwash.guide.training.locked.chapters",
                            String.join(" + ", missing));
        }
        // Inside an open chapter the previous lesson holds this one back.
        if (c != null) {
            // Only a lesson with a predecessor names it. The first lesson, or one not found in its
            // chapter, gets the plain locked text.
            int index = c.lessons().indexOf(lesson);
            if (index > 0) {
                var earlier = c.lessons().get(index - 1);
                return Component.translatable("propwash.guide.training.locked.lesson",
                        Component.translatable(earlier.titleKey()));
            }
        }
        return Component.translatable("propwash.guide.training.locked");
    }
}
