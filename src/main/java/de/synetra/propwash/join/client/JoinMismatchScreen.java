/*
 * Shows a themed window explaining why joining a server failed, built from a JoinReport, the
 * server's disconnect message and the ours flag. init sizes the window horizontally, has
 * buildBlocks wrap all text into a list of Block records whose summed height fixes the window
 * height, then places the footer buttons. Each frame, extractRenderState draws the visible blocks
 * offset by the scroll value, and cards refill the links list with their clipped hit areas. The
 * mouse and key handlers only change scroll or draggingBar, or read links from the previous frame.
 * The copy button stamps copiedAt, and tick relabels the button for two seconds after that.
 */
package de.synetra.propwash.join.client;

import de.synetra.propwash.join.JoinReport;
import de.synetra.propwash.join.JoinText;
import de.synetra.propwash.join.SafeText;
import de.synetra.propwash.ui.ScrollMath;
import de.synetra.propwash.ui.client.theme.Metrics;
import de.synetra.propwash.ui.client.theme.ThemeDraw;
import de.synetra.propwash.ui.client.theme.ThemeStats;
import de.synetra.propwash.ui.client.theme.ThemeText;
import de.synetra.propwash.ui.client.theme.ThemedScreen;
import de.synetra.propwash.ui.client.widget.FlatButton;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.gui.screens.ConfirmLinkScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Util;

import org.jspecify.annotations.Nullable;

/**
 * The mismatch screen: a headline, a short intro, optionally the server's original message, then
 * <em>mod cards</em> – first what to do, then what merely differs. Every text is width-wrapped and the
 * content scrolls with mouse wheel, keyboard or the scrollbar; the status badge sits right-aligned.
 */
public final class JoinMismatchScreen extends Screen implements ThemedScreen {
    /**
     * Prefix for every translation key used here; each lookup also carries an English fallback, so
     * the screen reads sensibly without a language file.
     */
    private static final String KEY = "propwash.join.screen.";
    /**
     * Upper bound for the window width; init also keeps 8 px free on each side of the screen,
     * whichever limit is smaller wins.
     */
    private static final int MAX_WIDTH = 440;
    /**
     * Fixed header height; together with FOOTER it is excluded from the scrolling body between
     * bodyTop() and bodyBottom().
     */
    private static final int HEADER = 24;
    private static final int FOOTER = 24;
    private static final int PAD = 10;
    private static final int CARD_PAD = 6;
    private static final int CARD_GAP = 6;
    private static final int SECTION_GAP = 8;
    /**
     * Server messages longer than this many wrapped lines are truncated and get an extra ellipsis
     * line.
     */
    private static final int MAX_REASON_LINES = 6;
    /**
     * Per-section card cap applied by limit(); surplus cards are dropped without any marker.
     */
    private static final int MAX_CARDS = 40;
    /**
     * How long the copy button shows its confirmation label after copyDetails(), compared in
     * tick() against Util.getMillis().
     */
    private static final int COPIED_MILLIS = 2000;

    /**
     * Screen restored by onClose(), both from the back button and from Escape.
     */
    private final Screen parent;
    private final JoinReport report;
    private final Component reason;
    /**
     * When true the server message is never shown and the intro is asked for its first variant.
     */
    private final boolean ours;
    /**
     * Content in display order, cleared and rebuilt on every init() because wrapping depends on
     * the current width.
     */
    private final List<Block> blocks = new ArrayList<>();
    /**
     * Link hit areas collected during the last frame's drawing; mouseClicked and linkAreas read
     * this list, so it is empty before the first frame.
     */
    private final List<LinkHit> links = new ArrayList<>();
    private int windowLeft;
    private int windowTop;
    private int windowRight;
    private int windowBottom;
    /**
     * Sum of every block's height plus its gapBefore, without the PAD above and below the content.
     */
    private int contentHeight;
    /**
     * Pixels scrolled from the top, kept between 0 and maxScroll() by every writer.
     */
    private double scroll;
    // scrollbar width; clicks also count in a gutter of the same width left of it
    private static final int BAR_GRAB = 3;
    private boolean draggingBar;
    /**
     * Zero means nothing was copied yet, which tick() treats as "show the normal label".
     */
    private long copiedAt;
    /**
     * Stays null until init() has created the copy widget, hence the check in tick().
     */
    @Nullable
    private FlatButton copyButton;

    public JoinMismatchScreen(Screen parent, JoinReport report, Component reason, boolean ours) {
        super(JoinText.title());
        this.parent = parent;
        this.report = report;
        this.reason = reason;
        this.ours = ours;
    }

    public JoinReport report() {
        return report;
    }

    public String detailsText() {
        return JoinText.details(report, reason);
    }

    /** Number of clickable link lines in the overview. */
    public int linkCount() {
        // Counts cards that carry a homepage link among the blocks actually built, so cards
        // dropped by the 40-card cap are not counted.
        int count = 0;
        for (Block block : blocks) {
            if (block instanceof Card card && card.link() != null) {
                count++;
            }
        }
        return count;
    }

    /** The copy button's action: puts the details text on the clipboard. */
    public boolean copyDetails() {
        // Records the copy time after writing the clipboard so the next ticks switch the button
        // label to the confirmation text.
        minecraft.keyboardHandler.setClipboard(detailsText());
        copiedAt = Util.getMillis();
        return true;
    }

    private int textWidth() {
        // Width available for text inside the window: both paddings, the scrollbar and two more
        // pixels are subtracted, e.g. a 440 px window leaves 440 - 20 - 3 - 2 = 415 px.
        return windowRight - windowLeft - 2 * PAD - BAR_GRAB - 2;
    }

    @Override
    protected void init() {
        // Example: a 1000 px wide screen gives w = 440 and windowLeft = 280; a 300 px screen gives
        // w = 284 and windowLeft = 8.
        int w = Math.min(width - 16, MAX_WIDTH);
        windowLeft = (width - w) / 2;
        windowRight = windowLeft + w;

        // Must run after the horizontal bounds are set, because textWidth() reads them, and before
        // the height is computed, because that needs contentHeight.
        buildBlocks();

        int body = contentHeight + 2 * PAD;
        // The window grows to fit the content but stays 4 px from the top and bottom; e.g.
        // contentHeight 200 gives 24 + 220 + 24 = 268 px unless the screen is shorter than 276 px.
        int h = Math.min(height - 8, HEADER + body + FOOTER);
        windowTop = (height - h) / 2;
        windowBottom = windowTop + h;
        // Scroll survives a re-init such as a resize, so it is clamped again to the new, possibly
        // smaller limit.
        scroll = Math.clamp(scroll, 0.0, maxScroll());

        // Buttons are 14 px tall and start 5 px into the 24 px footer, leaving 5 px below them.
        int buttonY = windowBottom - FOOTER + 5;
        Component back = Component.translatableWithFallback(KEY + "back", "Back to server list");
        Component copy = Component.translatableWithFallback(KEY + "copy", "Copy details");
        // Buttons are at least 80 px wide, otherwise 8 px padding on each side of the label.
        int backWidth = Math.max(80, font.width(back) + 16);
        int copyWidth = Math.max(80, font.width(copy) + 16);
        // Back sits right-aligned 6 px from the window edge, copy left-aligned 6 px in.
        addRenderableWidget(new FlatButton(windowRight - 6 - backWidth, buttonY, backWidth, 14, back,
                FlatButton.Style.PRIMARY, this::onClose));
        FlatButton copyWidget = new FlatButton(windowLeft + 6, buttonY, copyWidth, 14, copy,
                FlatButton.Style.NORMAL, this::copyDetails);
        copyWidget.setTooltip(Tooltip.create(Component.translatableWithFallback(KEY + "copy.tooltip",
                "Copies this overview as text – for the server owner or a bug report.")));
        // Reference kept so tick() can swap the label without searching the widget list.
        copyButton = addRenderableWidget(copyWidget);
    }

    private void buildBlocks() {
        blocks.clear();
        // Cards indent their text by CARD_PAD on both sides, so their wrap width is 12 px
        // narrower, e.g. 415 becomes 403.
        int width = textWidth();
        int cardText = width - 2 * CARD_PAD;

        // Operator precedence makes the intro flag ours OR (report blocking AND no server message
        // shown); the paragraph has no gap, so content starts exactly PAD below the header.
        blocks.add(new Paragraph(lines(JoinText.intro(ours || report.blocking() && !reasonShown()), width),
                -5197648));
        if (reasonShown()) {
            // The server message is wrapped to the same inner width as cards because it is drawn
            // inside a framed box with CARD_PAD indent.
            List<FormattedCharSequence> reasonLines = lines(reason, width - 2 * CARD_PAD);
            if (reasonLines.size() > MAX_REASON_LINES) {
                ThemeStats.cut(reason.getString(), MAX_REASON_LINES + " von " + reasonLines.size() + " Zeilen");
                reasonLines = new ArrayList<>(reasonLines.subList(0, MAX_REASON_LINES));
                reasonLines.add(Component.literal("…").getVisualOrderText());
            }
            blocks.add(new Quote(Component.translatableWithFallback(KEY + "reason", "Original message"),
                    reasonLines));
        }

        // Cards are collected into two lists first so each list can become its own section with a
        // heading, in the order actionable, then info.
        List<Card> actionable = new ArrayList<>();
        List<Card> info = new ArrayList<>();
        JoinReport.PropwashLine propwash = report.propwash();
        // The Propwash card, when present, is always the first actionable card and uses the
        // attention colours and no homepage.
        if (propwash != null) {
            actionable.add(card(Component.literal("Propwash FPV"), "propwash", JoinText.propwashStatus(propwash),
                    -891298, -12969448, JoinText.propwashVersions(propwash),
                    JoinText.propwashAction(propwash), -17664, null, "", cardText));
        }
        // Lines returned by report.lines(true) become actionable cards; those from lines(false)
        // are appended to the info list after the unknown groups.
        for (JoinReport.AddonLine line : report.lines(true)) {
            actionable.add(addonCard(line, cardText));
        }
        // Each unknown-parts group becomes one card whose detail lines are joined with middle dots
        // into a single wrapped text.
        for (JoinReport.UnknownParts group : report.unknown()) {
            MutableLines detail = new MutableLines();
            for (Component text : JoinText.unknownLines(group)) {
                detail.add(text);
            }
            // The group's blocking() flag alone decides which section and which colours and status
            // label the card gets.
            if (group.blocking()) {
                actionable.add(card(JoinText.unknownTitle(group), "",
                        Component.translatableWithFallback(KEY + "status.unknown", "Unknown parts"),
                        -891298, -12969448, detail.join(), JoinText.unknownAction(group),
                        -17664, null, "", cardText));
            } else {
                info.add(card(JoinText.unknownTitle(group), "",
                        Component.translatableWithFallback(KEY + "status.inactive", "Inactive here"),
                        -5197648, -13948117, detail.join(), JoinText.unknownAction(group),
                        -6908266, null, "", cardText));
            }
        }
        for (JoinReport.AddonLine line : report.lines(false)) {
            info.add(addonCard(line, cardText));
        }
        // A section heading is added only when its list has cards, so an empty report shows just
        // the intro and the optional quote.
        if (!actionable.isEmpty()) {
            blocks.add(new Section(Component.translatableWithFallback(KEY + "todo", "What to do")));
            blocks.addAll(limit(actionable));
        }
        if (!info.isEmpty()) {
            blocks.add(new Section(Component.translatableWithFallback(KEY + "other",
                    "Also different (Propwash allows this)")));
            blocks.addAll(limit(info));
        }

        // Summing height plus gapBefore here mirrors the y advance in extractRenderState, which
        // keeps maxScroll() consistent with what is drawn.
        int height = 0;
        for (Block block : blocks) {
            height += block.height() + block.gapBefore();
        }
        contentHeight = height;
    }

    private boolean reasonShown() {
        // The message is shown only for reports that are not ours and when it contains something
        // besides whitespace.
        return !ours && !reason.getString().isBlank();
    }

    // Caps the number of cards shown per section.
    private static List<Card> limit(List<Card> cards) {
        // Returns a view over the first 40 cards, not a copy; the caller copies it into blocks
        // right away.
        return cards.size() > MAX_CARDS ? cards.subList(0, MAX_CARDS) : cards;
    }

    private Card addonCard(JoinReport.AddonLine line, int width) {
        // Picks the badge colours in three tiers, and INFO relevance is checked first, so it wins
        // even over install, remove or differing parts.
        JoinReport.Relevance relevance = report.relevance(line);
        int color;
        int background;
        if (relevance == JoinReport.Relevance.INFO) {
            color = -5197648;
            background = -13948117;
        } else if (line.action() == JoinReport.Action.INSTALL || line.action() == JoinReport.Action.REMOVE
                || line.partsDiffer()) {
            color = -891298;
            background = -12969448;
        } else {
            color = -1007568;
            background = -12768238;
        }
        // Action text uses a muted colour for INFO relevance and the attention colour otherwise;
        // addon cards also pass their parts text and homepage.
        return card(Component.literal(line.name()), line.modId(), JoinText.status(line, relevance), color,
                background, JoinText.versions(line), JoinText.action(line, relevance),
                relevance == JoinReport.Relevance.INFO ? -6908266 : -17664,
                JoinText.parts(line), line.homepage(), width);
    }

    private Card card(Component name, String id, Component status, int statusColor, int statusBackground,
            Component versions, Component action, int actionColor, @Nullable Component parts, String homepage,
            int width) {
        // Badge is 4 px wider than the status text on each side.
        int badgeWidth = font.width(status) + 8;
        List<FormattedCharSequence> versionLines = lines(versions, width);
        List<FormattedCharSequence> actionLines = lines(action, width);
        List<FormattedCharSequence> partLines = parts == null ? List.of() : lines(parts, width);
        // The homepage goes through SafeText.url; an empty result means the card gets no link line
        // and no hit area.
        String url = SafeText.url(homepage);
        Component link = url.isEmpty() ? null : Component.literal("↗ " + SafeText.shortUrl(url));
        // Name at most up to the badge – anything leftover wraps into additional lines instead of being cut off.
        int nameRoom = Math.max(20, width - badgeWidth - 6);
        // The id is drawn after the name with a 5 px gap, so it counts its width plus 5 toward the
        // one-line check; e.g. with width 403 and a 50 px badge, nameRoom is 347.
        int idWidth = id.isEmpty() ? 0 : font.width(id) + 5;
        // If name and id together exceed nameRoom the name is split even when it alone would fit,
        // and the id then moves to its own row.
        boolean oneLine = font.width(name) + idWidth <= nameRoom;
        List<FormattedCharSequence> nameLines = oneLine
                ? List.of(name.getVisualOrderText())
                : font.split(name, nameRoom);
        // idBelow is true only for a split name with a non-empty id, which Card.height() counts as
        // one more row.
        return new Card(name, id, status, statusColor, statusBackground, badgeWidth, versionLines, actionLines,
                actionColor, partLines, link, url, nameLines, !oneLine && !id.isEmpty());
    }

    /**
     * Wraps the text to the given width (at least 20 px) with evened-out line lengths
     * ({@link ThemeText#balanced}).
     */
    private List<FormattedCharSequence> lines(Component text, int width) {
        // The 20 px floor keeps wrapping usable on very narrow windows where the computed width
        // could drop to zero or below.
        return ThemeText.balanced(font, text, Math.max(20, width));
    }

    private int bodyTop() {
        return windowTop + HEADER;
    }

    private int bodyBottom() {
        return windowBottom - FOOTER;
    }

    private double maxScroll() {
        // Example: contentHeight 500 and a 300 px body give 500 + 20 - 300 = 220 px of scroll;
        // content shorter than the body gives 0 and disables scrolling.
        return Math.max(0, contentHeight + 2 * PAD - (bodyBottom() - bodyTop()));
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // When nothing can scroll, the wheel event goes to the default handling instead of being
        // consumed.
        if (maxScroll() > 0) {
            // Each wheel step moves 30 px; a positive scrollY scrolls toward the top.
            scroll = Math.clamp(scroll - scrollY * 3.0 * 10.0, 0.0, maxScroll());
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    // ---- navigation: keyboard, links, scrollbar --------------------------------------------

    /** Hit areas of the links drawn in the last frame. */
    public List<ScreenRectangle> linkAreas() {
        // Converts the stored corner pairs into x, y, width, height rectangles, reflecting only
        // the links drawn in the last frame.
        List<ScreenRectangle> out = new ArrayList<>();
        for (LinkHit hit : links) {
            out.add(new ScreenRectangle(hit.x0(), hit.y0(), hit.x1() - hit.x0(), hit.y1() - hit.y0()));
        }
        return out;
    }

    public double scrollOffset() {
        return scroll;
    }

    public double scrollLimit() {
        return maxScroll();
    }

    /** The scrollbar rectangle. */
    public ScreenRectangle scrollBarArea() {
        // Same x as the bar drawn in extractRenderState: 5 px for half the padding plus 3 px bar
        // width in from the right edge, inset 2 px at top and bottom.
        int left = windowRight - PAD / 2 - BAR_GRAB;
        return new ScreenRectangle(left, bodyTop() + 2, BAR_GRAB, scrollView() - 4);
    }

    private int scrollContent() {
        return contentHeight + 2 * PAD;
    }

    private int scrollView() {
        return bodyBottom() - bodyTop();
    }

    private void dragTo(double mouseY) {
        // The mouse position is measured from the top of the bar track, which starts 2 px below
        // the body top and is 4 px shorter than the body.
        scroll = Math.clamp(ScrollMath.dragOffset(mouseY - (bodyTop() + 2), scrollContent(),
                scrollView() - 4), 0.0, maxScroll());
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        if (maxScroll() > 0) {
            // The old value lets the handler claim the key only if scrolling actually moved; at
            // either end the key falls through to super, so it can still act there.
            double before = scroll;
            int key = event.key();
            // Page Down/Page Up page down/up, End/Home jump to end/start
            if (key == 78) {
                // Paging goes through ScrollMath with content and view heights; the clamp below
                // bounds every branch.
                scroll = ScrollMath.page(scroll, 1, scrollContent(), scrollView());
            } else if (key == 75) {
                scroll = ScrollMath.page(scroll, -1, scrollContent(), scrollView());
            } else if (key == 77) {
                scroll = maxScroll();
            } else if (key == 74) {
                scroll = 0;
            } else if (event.isDown() && !(getFocused() instanceof AbstractWidget)) {
                // the content scrolls, like over the wheel, instead of ever moving focus
                scroll = ScrollMath.wheel(scroll, -1.0, scrollContent(), scrollView());
            } else if (event.isUp() && !(getFocused() instanceof AbstractWidget)) {
                scroll = ScrollMath.wheel(scroll, 1.0, scrollContent(), scrollView());
            }
            // Shared clamp for all branches, because Home/End, paging and line steps can overshoot
            // after a resize or at the ends.
            scroll = Math.clamp(scroll, 0.0, maxScroll());
            if (scroll != before) {
                return true;
            }
        }
        return super.keyPressed(event);
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dx, double dy) {
        // Once a bar grab started in mouseClicked, every drag event repositions the content
        // directly from the pointer's y.
        if (draggingBar) {
            dragTo(event.y());
            return true;
        }
        return super.mouseDragged(event, dx, dy);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        // Any button release ends a bar drag, so a missed release event cannot leave dragging
        // stuck beyond the next one.
        draggingBar = false;
        return super.mouseReleased(event);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // The grab zone runs from 11 px left of the window edge to the edge, covering the bar and
        // the gutter, and only within the body's height.
        if (event.button() == 1 && maxScroll() > 0
                && event.x() >= windowRight - PAD / 2 - BAR_GRAB - 3 && event.x() < windowRight
                && event.y() >= bodyTop() && event.y() < bodyBottom()) {
            draggingBar = true;
            dragTo(event.y());
            return true;
        }
        // Link areas come from the previous frame, so a click hits what the user last saw; the
        // first matching area wins.
        if (event.button() == 1) {
            for (LinkHit hit : links) {
                if (event.x() >= hit.x0() && event.x() < hit.x1()
                        && event.y() >= hit.y0() && event.y() < hit.y1()) {
                    openLink(hit.url());
                    return true;
                }
            }
        }
        return super.mouseClicked(event, doubleClick);
    }

    public boolean openLink(String url) {
        // The URL is checked again here because openLink is public and may receive values that
        // never went through card().
        String safe = SafeText.url(url);
        if (safe.isEmpty()) {
            return false;
        }
        // Opening goes through the confirmation screen with this screen as the return target.
        ConfirmLinkScreen.confirmLinkNow(this, URI.create(safe), false);
        return true;
    }

    @Override
    public void tick() {
        if (copyButton != null) {
            // The confirmation label shows for the first 2000 ms after copying; the label is reset
            // on every tick, not only on change.
            boolean copied = copiedAt > 0 && Util.getMillis() - copiedAt < COPIED_MILLIS;
            copyButton.setMessage(copied ? Component.translatableWithFallback(KEY + "copied", "Copied")
                    : Component.translatableWithFallback(KEY + "copy", "Copy details"));
        }
    }

    @Override
    public void onClose() {
        minecraft.gui.setScreen(parent);
    }

    @Override
    public boolean shouldCloseOnEsc() {
        return true;
    }

    @Override
    public Component getNarrationMessage() {
        // Narration reads the title followed by the same full text the copy button puts on the
        // clipboard.
        return Component.literal(title.getString() + ". " + detailsText());
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor g, int mouseX, int mouseY, float a) {
        ThemeDraw.backdrop(g, width, height);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float a) {
        // ThemeStats.frame receives this screen at the start of each frame, before anything is
        // drawn.
        ThemeStats.frame(this);
        ThemeDraw.window(g, windowLeft, windowTop, windowRight, windowBottom);
        ThemeDraw.headerBar(g, windowLeft, windowTop, windowRight, HEADER);
        int textY = Metrics.textY(windowTop, HEADER - 1);
        int titleX = ThemeDraw.brand(g, font, windowLeft + 8, textY) + 10;
        ThemeDraw.verticalSeparator(g, titleX - 5, windowTop + 5, windowTop + HEADER - 6);
        ThemeText.fitted(g, font, title, titleX, textY, windowRight - titleX - 8, -1513240);

        int top = bodyTop();
        int bottom = bodyBottom();
        int x = windowLeft + PAD;
        int right = x + textWidth();
        // Cleared before drawing because cards re-add their link areas while they draw; skipped or
        // clipped cards leave none behind.
        links.clear();
        // Scissor clips partly scrolled blocks to the body so nothing is drawn over the header or
        // footer.
        g.enableScissor(windowLeft, top, windowRight, bottom);
        // Scroll is a double for smooth wheel steps, so it is rounded to whole pixels for
        // placement.
        int y = top + PAD - (int) Math.round(scroll);
        for (Block block : blocks) {
            y += block.gapBefore();
            // Blocks fully above or below the body are skipped, but y still advances by their
            // height so the layout matches contentHeight.
            if (y + block.height() >= top && y <= bottom) {
                block.draw(this, g, x, y, right, mouseX, mouseY, top, bottom);
            }
            y += block.height();
        }
        g.disableScissor();

        // The scrollbar is drawn only when there is overflow, with the same content height
        // (contentHeight + 2 * PAD) and track as dragTo uses.
        if (maxScroll() > 0) {
            ThemeDraw.scrollbar(g, windowRight - PAD / 2 - BAR_GRAB, top + 2, bottom - top - 4,
                    contentHeight + 2 * PAD, scroll, draggingBar);
        }
        ThemeDraw.footerBar(g, windowLeft, bottom, windowRight, windowBottom);
        // super draws the buttons after the footer bar so they lie on top of it; the window border
        // comes last and overlays everything.
        super.extractRenderState(g, mouseX, mouseY, a);
        ThemeDraw.windowBorder(g, windowLeft, windowTop, windowRight, windowBottom);
    }

    private static void drawLines(GuiGraphicsExtractor g, Font font, List<FormattedCharSequence> lines, int x, int y,
            int color) {
        // Every text line takes 10 px, the same row height that all block height() methods assume.
        int row = y;
        for (FormattedCharSequence line : lines) {
            g.text(font, line, x, row, color, false);
            row += 10;
        }
    }

    /** A content block – own height, own rendering, measured per screen width at build time. */
    private sealed interface Block permits Paragraph, Quote, Section, Card {
        /**
         * Pixel height of the block without its gap; it must match what draw() advances, or
         * scrolling limits and culling go wrong.
         */
        int height();

        int gapBefore();

        void draw(JoinMismatchScreen screen, GuiGraphicsExtractor g, int x, int y, int right, int mouseX, int mouseY,
                int clipTop, int clipBottom);
    }

    private record Paragraph(List<FormattedCharSequence> lines, int color) implements Block {
        @Override
        public int height() {
            // Plain wrapped lines, 10 px each, with no frame or padding.
            return lines.size() * 10;
        }

        @Override
        public int gapBefore() {
            return 0;
        }

        @Override
        public void draw(JoinMismatchScreen screen, GuiGraphicsExtractor g, int x, int y, int right, int mouseX,
                int mouseY, int clipTop, int clipBottom) {
            drawLines(g, screen.font, lines, x, y, color);
        }
    }

    private record Quote(Component label, List<FormattedCharSequence> lines) implements Block {
        @Override
        public int height() {
            // 22 px covers the CARD_PAD above, the label row and the padding below, plus 10 px per
            // quoted line.
            return 22 + lines.size() * 10;
        }

        @Override
        public int gapBefore() {
            return SECTION_GAP;
        }

        @Override
        public void draw(JoinMismatchScreen screen, GuiGraphicsExtractor g, int x, int y, int right, int mouseX,
                int mouseY, int clipTop, int clipBottom) {
            ThemeDraw.framedBox(g, x, y, right, y + height(), -15592942, -13092808);
            ThemeText.text(g, screen.font, label, x + CARD_PAD, y + CARD_PAD, -6908266);
            drawLines(g, screen.font, lines, x + CARD_PAD, y + CARD_PAD + 10,
                    -5197648);
        }
    }

    private record Section(Component title) implements Block {
        @Override
        public int height() {
            // A section heading is a fixed 14 px tall and sits 8 px below the previous block.
            return 14;
        }

        @Override
        public int gapBefore() {
            return SECTION_GAP;
        }

        @Override
        public void draw(JoinMismatchScreen screen, GuiGraphicsExtractor g, int x, int y, int right, int mouseX,
                int mouseY, int clipTop, int clipBottom) {
            ThemeDraw.sectionTitle(g, screen.font, title, x, y, right - x);
        }
    }

    private record Card(Component name, String id, Component status, int statusColor, int statusBackground,
            int badgeWidth, List<FormattedCharSequence> versions, List<FormattedCharSequence> action,
            int actionColor, List<FormattedCharSequence> parts, @Nullable Component link, String url,
            List<FormattedCharSequence> nameLines, boolean idBelow) implements Block {
        @Override
        public int height() {
            // One row each for the name lines, an id row when it wraps below, every version,
            // action and parts line, and the link.
            int rows = nameLines.size() + (idBelow ? 1 : 0) + versions.size() + action.size() + parts.size()
                    + (link == null ? 0 : 1);
            // Example: one name line, one version line, one action line and a link give 4 rows: 12
            // + 40 + 2 = 54 px, plus the 6 px gap before.
            return 2 * CARD_PAD + rows * 10 + 2;
        }

        @Override
        public int gapBefore() {
            return CARD_GAP;
        }

        @Override
        public void draw(JoinMismatchScreen screen, GuiGraphicsExtractor g, int x, int y, int right, int mouseX,
                int mouseY, int clipTop, int clipBottom) {
            // The frame uses height() so the drawn box always matches the space reserved in the
            // layout.
            ThemeDraw.framedBox(g, x, y, right, y + height(), -14540254, -13092808);
            int tx = x + CARD_PAD;
            int row = y + CARD_PAD;
            // badge first – the name takes only the remaining width, longer names wrap instead of overlapping
            int badgeX = right - CARD_PAD - badgeWidth;
            // The badge extends 2 px above and below the first text row.
            ThemeDraw.badge(g, screen.font, status, badgeX, row - 2,
                    row + 8 + 2, statusBackground, statusColor);
            // The single-line path draws name and id side by side; card() chose oneLine for this
            // layout at build time.
            if (nameLines.size() == 1 && !idBelow) {
                int room = badgeX - tx - 6;
                // The id gets at most half the free room; e.g. room 300 and a 60 px id give idRoom
                // = min(65, 150) = 65, leaving 235 px for the name.
                int idRoom = id.isEmpty() ? 0 : Math.min(screen.font.width(id) + 5, room / 2);
                ThemeText.fitted(g, screen.font, name, tx, row, room - idRoom, -1513240);
                // The id starts 5 px after the width the name actually used and is skipped when it
                // would start within 6 px of the badge.
                int idX = tx + ThemeText.fittedWidth(screen.font, name, room - idRoom) + 5;
                if (!id.isEmpty() && idX < badgeX - 6) {
                    ThemeText.fitted(g, screen.font, id, idX, row, badgeX - 6 - idX, -6908266);
                }
                row += 10;
            } else {
                drawLines(g, screen.font, nameLines, tx, row, -1513240);
                row += nameLines.size() * 10;
                if (idBelow) {
                    ThemeText.fitted(g, screen.font, id, tx, row, right - CARD_PAD - tx, -6908266);
                    row += 10;
                }
            }
            // This 2 px spacing below the name block is the extra 2 px in height().
            row += 2;
            drawLines(g, screen.font, versions, tx, row, -5197648);
            row += versions.size() * 10;
            drawLines(g, screen.font, action, tx, row, actionColor);
            row += action.size() * 10;
            drawLines(g, screen.font, parts, tx, row, -6908266);
            row += parts.size() * 10;
            // Hover underlines the link only while the pointer is also inside the visible body, so
            // hidden parts never react.
            if (link != null) {
                int w = screen.font.width(link);
                // The hover and hit area span 1 px above and below the 8 px text height, 10 px per
                // link row.
                boolean hover = mouseX >= tx && mouseX < tx + w
                        && mouseY >= row - 1
                        && mouseY < row + 8 + 1
                        && mouseY >= clipTop && mouseY < clipBottom;
                Component shown = hover
                        ? link.copy().withStyle(Style.EMPTY.withUnderlined(true))
                        : link;
                ThemeText.text(g, screen.font, shown, tx, row, -11623949);
                // The hit area is clipped to the body; a link scrolled entirely outside adds
                // nothing, so it cannot be clicked.
                int y0 = Math.max(row - 1, clipTop);
                int y1 = Math.min(row + 8 + 1, clipBottom);
                if (y1 > y0) {
                    screen.links.add(new LinkHit(tx, y0, tx + w, y1, url));
                }
            }
        }
    }

    /**
     * Click target in screen coordinates with exclusive right and bottom edges, as tested in
     * mouseClicked.
     */
    private record LinkHit(int x0, int y0, int x1, int y1, String url) {
    }

    /** Collects components and joins them with a middle dot. */
    private static final class MutableLines {
        private final List<Component> parts = new ArrayList<>();

        void add(Component part) {
            parts.add(part);
        }

        /**
         * Example: parts a, b and c give "a · b · c"; no parts yield an empty component.
         */
        Component join() {
            MutableComponent out = Component.empty();
            for (int i = 0; i < parts.size(); i++) {
                if (i > 0) {
                    out.append(" · ");
                }
                out.append(parts.get(i));
            }
            return out;
        }
    }
}
