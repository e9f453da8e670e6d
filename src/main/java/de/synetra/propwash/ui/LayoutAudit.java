package de.synetra.propwash.ui;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.jspecify.annotations.Nullable;

/**
 * Prüft mitgeschriebene Text- und Widget-Boxen eines Bildschirms auf Layoutfehler:
 * Text außerhalb des Bildschirms, abgeschnittener oder verdeckter Text, Überschneidungen,
 * zu große Tooltips und Scrollleisten ohne Inhalt.
 */
public final class LayoutAudit {
    /** Höchste Clip-Höhe, bei der seitlich abgeschnittener Text als Lauflicht gilt. */
    public static final int MARQUEE_HEIGHT = 14;
    /** Spielraum, um den sichtbarer Text über den Bildschirm hinausragen darf. */
    public static final int SLACK = 1;
    public static final int SIDE_SLACK = 2;
    /**
     * Minimum height of an intersection before collides() counts it.
     */
    private static final int OVERLAP_MIN = 2;
    /**
     * Minimum width of an intersection before collides() counts it.
     */
    private static final int OVERLAP_MIN_WIDTH = 3;
    /** Höchster Versatz, bei dem zwei gleiche Texte als dieselbe Zeile gelten. */
    private static final int TWIN_OFFSET = 2;
    private static final int COVER_MIN_WIDTH = 4;
    private static final int COVER_MIN_HEIGHT = 2;
    /**
     * A cover must be at least 8 pixels wide and high; narrower areas never report COVERED.
     */
    private static final int COVER_MIN_SIZE = 8;

    private LayoutAudit() {}

    public enum Kind {
        /** Text oder Widget liegt außerhalb des Bildschirms. */
        OFFSCREEN,
        /** Text wird von seinem Clip-Bereich teilweise abgeschnitten. */
        CLIPPED,
        /** Text liegt ganz außerhalb seines Clip-Bereichs. */
        HIDDEN,
        /** Seitlich abgeschnittener Text in einem einzeiligen Clip-Bereich. */
        MARQUEE,
        /** Zwei Texte auf derselben Ebene überschneiden sich. */
        TEXT_OVERLAP,
        /** Zwei Widgets überschneiden sich, ohne dass eines das andere enthält. */
        WIDGET_OVERLAP,
        /** Ein Text ragt in ein Widget, das ihn nicht enthält. */
        TEXT_ON_WIDGET,
        /** Ein Text wurde gekürzt angezeigt. */
        CUT,
        /** Ein Text wird von einer später gezeichneten Fläche verdeckt. */
        COVERED,
        /** Tooltip ragt über den Bildschirmrand. */
        TOOLTIP,
        /** Scrollleiste, die nichts zu scrollen hat. */
        SCROLLBAR
    }

    /** Halboffener Bereich: {@code right}/{@code bottom} zählen nicht mehr dazu. */
    public record Box(int left, int top, int right, int bottom) {
        /**
         * Turns a size into exclusive right/bottom: of(10, 20, 30, 5) is Box(10, 20, 40, 25); a
         * negative size gives an empty box.
         */
        public static Box of(int x, int y, int width, int height) {
            return new Box(x, y, x + width, y + height);
        }

        public int width() {
            return right - left;
        }

        public int height() {
            return bottom - top;
        }

        /**
         * Zero or negative width or height counts as empty.
         */
        public boolean empty() {
            return right <= left || bottom <= top;
        }

        /**
         * Slack widens this box on every side; with slack 1 the other box may overhang by one
         * pixel.
         */
        public boolean contains(Box other, int slack) {
            return other.left >= left - slack && other.top >= top - slack
                    && other.right <= right + slack && other.bottom <= bottom + slack;
        }

        public boolean containsPoint(int x, int y) {
            return x >= left && x < right && y >= top && y < bottom;
        }

        /**
         * Null rather than an empty box; boxes that only touch share no pixel, e.g. (0,0,10,10)
         * and (10,0,20,10).
         */
        public @Nullable Box intersection(Box other) {
            Box box = new Box(
                    Math.max(left, other.left),
                    Math.max(top, other.top),
                    Math.min(right, other.right),
                    Math.min(bottom, other.bottom)
            );
            return box.empty() ? null : box;
        }

        /**
         * Integer division truncates toward zero: 0..5 gives 2, -5..0 gives -2.
         */
        public int centerX() {
            return (left + right) / 2;
        }

        public int centerY() {
            return (top + bottom) / 2;
        }

        public String describe() {
            return left + "," + top + " " + width() + "x" + height();
        }
    }

    /**
     * Ein gezeichneter String.
     *
     * @param full ganzer Text
     * @param clip {@code null} = ungeklemmt; sonst der Clip-Bereich beim Zeichnen
     */
    public record Text(String value, Box full, @Nullable Box clip, int layer) {
        public @Nullable Box visible() {
            return clip == null ? full : clip.intersection(full);
        }

        /** Text ragt oben über den Clip-Bereich hinaus. */
        public boolean above() {
            // One pixel of tolerance: a text starting 1 pixel above the clip top does not count, 2
            // pixels does.
            return clip != null && full.top() < clip.top() - 1;
        }

        public boolean below() {
            return clip != null && full.bottom() > clip.bottom() + 1;
        }

        /**
         * Sideways tolerance is 2 pixels per side, wider than the 1 pixel used at top and bottom.
         */
        public boolean sideways() {
            return clip != null && (full.left() < clip.left() - 2 || full.right() > clip.right() + 2);
        }
    }

    public record Widget(String name, Box box) {
    }

    public record Finding(Kind kind, String subject, String detail) {
        public String describe() {
            return kind + " \"" + subject + "\" " + detail;
        }
    }

    /**
     * Alles, was sich allein aus den Boxen eines Frames beantworten lässt.
     */
    public static List<Finding> statics(Box screen, List<Text> texts, List<Widget> widgets) {
        // Findings are records compared by value, so the set drops exact repeats while keeping
        // report order.
        Set<Finding> out = new LinkedHashSet<>();
        for (Text text : texts) {
            Box clip = text.clip();
            if (clip != null && clip.empty()) {
                // Leerer Clip-Bereich: Es wird nichts gezeichnet.
                continue;
            }
            Box visible = text.visible();
            // Only a non-empty clip that misses the text entirely gives null here; unclipped text
            // always gets its full box.
            if (visible == null) {
                if (!text.above() && !text.below()) {
                    // Vertikal verborgene Texte prüft vertical().
                    out.add(new Finding(Kind.HIDDEN, text.value(),
                            "seitlich außerhalb von " + describe(clip)));
                }
                continue;
            }
            // Only the visible part is tested, with SLACK, so text clipped back inside the screen
            // is not OFFSCREEN.
            if (!screen.contains(visible, SLACK)) {
                out.add(new Finding(Kind.OFFSCREEN, text.value(),
                        "Text " + visible.describe() + " außerhalb des Bildschirms " + screen.describe()));
            }
            if (text.sideways()) {
                // Only a clip at most 14 pixels high, with no overflow at top or bottom, counts as
                // a marquee; a taller clip, or text that also overflows vertically, reports
                // CLIPPED instead.
                boolean marquee = clip != null && clip.height() <= MARQUEE_HEIGHT
                        && !text.above() && !text.below();
                out.add(new Finding(marquee ? Kind.MARQUEE : Kind.CLIPPED, text.value(),
                        "seitlich: Text " + text.full().describe() + " in " + describe(clip)));
            }
        }
        for (Widget widget : widgets) {
            // Widgets get no slack, unlike text.
            if (!screen.contains(widget.box(), 0)) {
                out.add(new Finding(Kind.OFFSCREEN, widget.name(),
                        "Widget " + widget.box().describe() + " außerhalb des Bildschirms " + screen.describe()));
            }
        }

        // Each pair is compared once and the finding is named after the earlier text; different
        // strings with the same box still report.
        for (int i = 0; i < texts.size(); i++) {
            Text a = texts.get(i);
            Box boxA = shown(a);
            if (boxA == null) {
                continue;
            }
            for (int j = i + 1; j < texts.size(); j++) {
                Text b = texts.get(j);
                if (a.layer() != b.layer()) {
                    // Nur Texte derselben Ebene werden verglichen.
                    continue;
                }
                Box boxB = shown(b);
                if (boxB == null || !collides(boxA, boxB)) {
                    continue;
                }
                if (twins(a, b)) {
                    // Dieselbe Zeile zweimal gezeichnet.
                    continue;
                }
                out.add(new Finding(Kind.TEXT_OVERLAP, a.value(),
                        "über \"" + b.value() + "\": " + boxA.describe() + " und " + boxB.describe()));
            }
        }

        for (int i = 0; i < widgets.size(); i++) {
            Widget a = widgets.get(i);
            for (int j = i + 1; j < widgets.size(); j++) {
                Widget b = widgets.get(j);
                if (a.box().intersection(b.box()) == null
                        // Ein Widget, das ganz in einem anderen liegt, zählt nicht als Überschneidung.
                        || a.box().contains(b.box(), 0) || b.box().contains(a.box(), 0)) {
                    continue;
                }
                out.add(new Finding(Kind.WIDGET_OVERLAP, a.name(),
                        "über \"" + b.name() + "\": " + a.box().describe() + " und " + b.box().describe()));
            }
        }

        for (Text text : texts) {
            Box box = shown(text);
            if (box == null) {
                continue;
            }
            for (Widget widget : widgets) {
                // A text may overhang a widget by 2 pixels on each side before it counts, and must
                // overlap it by at least 3x2; each widget it touches adds its own finding.
                if (collides(box, widget.box()) && !widget.box().contains(box, 2)) {
                    out.add(new Finding(Kind.TEXT_ON_WIDGET, text.value(),
                            "ragt in \"" + widget.name() + "\": " + box.describe() + " und " + widget.box().describe()));
                }
            }
        }
        return new ArrayList<>(out);
    }

    /**
     * Eine Fläche, die nach den ersten {@code textsBefore} Texten gezeichnet wurde.
     */
    public record Cover(Box box, int textsBefore) {
    }

    /**
     * Texte, die vor einer Fläche gezeichnet und von ihr verdeckt werden, sofern sie
     * danach nicht an derselben Stelle erneut gezeichnet wurden.
     */
    public static List<Finding> covered(List<Text> texts, List<Cover> covers) {
        Set<Finding> out = new LinkedHashSet<>();
        for (Cover cover : covers) {
            if (cover.box().width() < COVER_MIN_SIZE || cover.box().height() < COVER_MIN_SIZE) {
                // Zu klein, um als Fläche zu gelten.
                continue;
            }
            // A count beyond the list is capped, so a cover drawn after all texts checks all of
            // them and none can be redrawn; zero or negative checks nothing.
            int before = Math.min(cover.textsBefore(), texts.size());
            for (int i = 0; i < before; i++) {
                Text text = texts.get(i);
                Box box = shown(text);
                if (box == null) {
                    continue;
                }
                Box common = box.intersection(cover.box());
                // A shared area narrower than 4 or lower than 2 pixels is ignored.
                if (common == null || common.width() < COVER_MIN_WIDTH || common.height() < COVER_MIN_HEIGHT) {
                    continue;
                }
                // Wird derselbe Text nach der Fläche erneut gezeichnet, ist er sichtbar.
                boolean redrawn = false;
                // Only texts drawn after the cover can count as a redraw.
                for (int j = before; j < texts.size() && !redrawn; j++) {
                    redrawn = twins(text, texts.get(j));
                }
                if (redrawn) {
                    continue;
                }
                out.add(new Finding(Kind.COVERED, text.value(),
                        "verdeckt von einer später gezeichneten Fläche " + cover.box().describe()
                                + ": Text " + box.describe()));
            }
        }
        return new ArrayList<>(out);
    }

    /**
     * Oben oder unten abgeschnittene Texte in Clip-Bereichen, die den gegebenen Punkt enthalten.
     *
     * @param atTop    ob der Bereich oben am Anschlag steht
     * @param atBottom ob der Bereich unten am Anschlag steht
     */
    public static List<Finding> vertical(List<Text> texts, int pointX, int pointY,
                                         boolean atTop, boolean atBottom) {
        Set<Finding> out = new LinkedHashSet<>();
        for (Text text : texts) {
            Box clip = text.clip();
            if (clip == null || clip.empty() || !clip.containsPoint(pointX, pointY)) {
                continue;
            }
            // Texts fully outside their clip that overflow top or bottom are skipped by statics(),
            // so HIDDEN for them is reported only here.
            Kind kind = text.visible() == null ? Kind.HIDDEN : Kind.CLIPPED;
            // Top overflow counts only when the area is at its top stop, as given by atTop.
            if (atTop && text.above()) {
                out.add(new Finding(kind, text.value(),
                        "oben: Text " + text.full().describe() + " in " + clip.describe()));
            }
            if (atBottom && text.below()) {
                out.add(new Finding(kind, text.value(),
                        "unten: Text " + text.full().describe() + " in " + clip.describe()));
            }
        }
        return new ArrayList<>(out);
    }

    /** Clip-Bereiche, aus denen Text oben oder unten hinausragt. */
    public static List<Box> scrollRegions(List<Text> texts) {
        Set<Box> out = new LinkedHashSet<>();
        for (Text text : texts) {
            Box clip = text.clip();
            // Many texts share one clip, so each clip is kept once in first-seen order.
            if (clip != null && !clip.empty() && (text.above() || text.below())) {
                out.add(clip);
            }
        }
        return new ArrayList<>(out);
    }

    /** Alle nicht leeren Clip-Bereiche, die Scrollbereiche zuerst. */
    public static List<Box> clipRegions(List<Text> texts) {
        // Seeding with the scroll regions puts them first; adding them again in the loop does not
        // move them.
        Set<Box> out = new LinkedHashSet<>(scrollRegions(texts));
        for (Text text : texts) {
            Box clip = text.clip();
            if (clip != null && !clip.empty()) {
                out.add(clip);
            }
        }
        return new ArrayList<>(out);
    }

    /**
     * Tooltip gegen den Bildschirmrand.
     *
     * @return {@code null}, wenn der Tooltip passt
     */
    public static @Nullable Finding tooltip(Box screen, String firstLine, Box text) {
        boolean wide = !TooltipPlacement.fits(text.left() - screen.left(), text.width(), screen.width());
        boolean tall = !TooltipPlacement.fits(text.top() - screen.top(), text.height(), screen.height());
        if (!wide && !tall) {
            return null;
        }
        // Width is tested before height, so a tooltip both too wide and too tall is reported only
        // as too wide.
        String why = text.width() > TooltipPlacement.room(screen.width())
                ? "ist breiter als der Bildschirm"
                : text.height() > TooltipPlacement.room(screen.height())
                ? "ist höher als der Bildschirm"
                : "ragt aus dem Bildschirm";
        return new Finding(Kind.TOOLTIP, firstLine,
                why + ": Text " + text.describe() + " in " + screen.width() + "x" + screen.height());
    }

    /** Befund für eine Scrollleiste, die nichts zu scrollen hat. */
    public static Finding deadScrollbar(Box track, Box thumb, String why) {
        return new Finding(Kind.SCROLLBAR, "Scrollleiste " + track.describe(),
                why + " (Griff " + thumb.describe() + ")");
    }

    /** Befund für einen Text, der gekürzt angezeigt wurde. */
    public static Finding cut(String full, String shown) {
        return new Finding(Kind.CUT, full, "gekürzt zu \"" + shown + "\"");
    }

    /**
     * Null when the text draws no pixel: empty clip or no overlap with its clip.
     */
    private static @Nullable Box shown(Text text) {
        Box clip = text.clip();
        if (clip != null && clip.empty()) {
            return null;
        }
        return text.visible();
    }

    private static boolean collides(Box a, Box b) {
        Box common = a.intersection(b);
        if (common == null) {
            return false;
        }
        // Kleinere Überschneidungen als 3x2 werden ignoriert.
        return common.width() >= OVERLAP_MIN_WIDTH && common.height() >= OVERLAP_MIN;
    }

    /**
     * Same string and top-left corner within 2 pixels on both axes; width and height are not
     * compared.
     */
    private static boolean twins(Text a, Text b) {
        return a.value().equals(b.value())
                && Math.abs(a.full().left() - b.full().left()) <= TWIN_OFFSET
                && Math.abs(a.full().top() - b.full().top()) <= TWIN_OFFSET;
    }

    private static String describe(@Nullable Box box) {
        return box == null ? "-" : box.describe();
    }
}
