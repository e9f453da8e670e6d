package de.synetra.propwash.ui.client.widget;

import de.synetra.propwash.ui.ScrollMath;
import de.synetra.propwash.ui.client.theme.ThemeDraw;

import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.navigation.ScreenRectangle;

/**
 * Geteilte Scroll-Geometrie scrollbarer Bildschirme: ein Sichtbereich ({@link ScreenRectangle}),
 * die Ruhe-Y-Positionen der uebernommenen Widgets, ein Versatz, um den die Widgets verschoben
 * werden, und eine Scrollleiste an der rechten Kante, solange der Inhalt ueber den Bereich reicht.
 *
 * <p>Der Verbraucher ruft {@link #adopt} nach dem Aufbau, {@link #contentBottom} mit der tiefsten
 * Inhaltskante, {@link #wheel}/{@link #mouseClicked}/{@link #mouseDragged}/{@link #mouseReleased}
 * aus der Eingabe und {@link #extractScrollbar} beim Zeichnen.
 */
public final class ContentScroll {
    public static final int BOTTOM_PADDING = 4;

    /** Abstand zum Bereichsrand, wenn ein Widget in Sicht gescrollt wird. */
    private static final int REVEAL_MARGIN = 6;

    /** Greifbare Breite der Scrollleiste an der rechten Kante. */
    private static final int GRAB_WIDTH = 6;

    private final ScreenRectangle view;
    /**
     * Widgets are keyed by identity, not equals, so two equal widgets keep separate rest
     * positions.
     */
    private final Map<AbstractWidget, Integer> bases = new IdentityHashMap<>();
    private int contentHeight;
    private double offset;
    private boolean dragging;
    private boolean resting;

    public ContentScroll(ScreenRectangle view, double offset) {
        this.view = view;
        // A negative start offset is raised to 0. The upper bound is applied in contentBottom and
        // on every move.
        this.offset = Math.max(0.0, offset);
    }

    public ScreenRectangle view() {
        return view;
    }

    public int offset() {
        // Rounded to whole pixels. The field stays a double so that sub-pixel wheel and drag moves
        // add up.
        return (int) Math.round(offset);
    }

    public int maxOffset() {
        return ScrollMath.maxOffset(contentHeight, view.height());
    }

    public boolean scrollable() {
        return maxOffset() > 0;
    }

    /** Es gibt Inhalt oberhalb des Sichtbereichs. */
    public boolean above() {
        return offset() > 0;
    }

    /** Es gibt Inhalt unterhalb des Sichtbereichs. */
    public boolean below() {
        return offset() < maxOffset();
    }

    public int contentHeight() {
        return contentHeight;
    }

    /** Setzt jedes Widget auf seine Ruhe-Y-Koordinate zurueck; weiteres Platzieren ruht bis {@link #adopt}. */
    public void rest() {
        // Repeated calls do nothing until adopt, so the rest positions are not written twice.
        if (resting) {
            return;
        }
        resting = true;
        bases.forEach(AbstractWidget::setY);
    }

    /**
     * Uebernimmt das aktuelle Widget-Set mit seinen Y-Koordinaten als Ruhe-Positionen und
     * verschiebt die Widgets um den Versatz.
     */
    public void adopt(Collection<? extends AbstractWidget> widgets) {
        // resting must be cleared before place, otherwise place would return without moving
        // anything.
        resting = false;
        bases.clear();
        for (AbstractWidget w : widgets) {
            bases.put(w, w.getY());
        }
        place();
    }

    /** Die tiefste Ruhe-Unterkante irgendeines sichtbaren Widgets, {@code view.top()} wenn keines. */
    public int widgetBottom() {
        int bottom = view.top();
        for (Map.Entry<AbstractWidget, Integer> e : bases.entrySet()) {
            AbstractWidget w = e.getKey();
            if (w.visible) {
                bottom = Math.max(bottom, e.getValue() + w.getHeight());
            }
        }
        return bottom;
    }

    /**
     * Nimmt die tiefste Inhaltskante auf, baut daraus die Inhaltshoehe ab der Oberkante des
     * Sichtbereichs und klemmt den Versatz. Ueberragt der Inhalt den Bereich nur um den
     * Innenabstand, wird nicht gescrollt. Aendert das Klemmen den Versatz, werden die Widgets
     * neu platziert.
     */
    public void contentBottom(int bottom) {
        // Height is measured from the view top and includes the padding. For example, top 20 and
        // bottom 200 give 184.
        contentHeight = Math.max(0, bottom + BOTTOM_PADDING - view.top());
        // Content that overflows by no more than the padding shrinks to the view height. For
        // example, with view 180, 183 becomes 180, while 185 stays.
        if (contentHeight <= view.height() + BOTTOM_PADDING) {
            contentHeight = Math.min(contentHeight, view.height());
        }
        double clamped = ScrollMath.clamp(offset, contentHeight, view.height());
        // Widgets are placed again only when clamping actually changed the offset.
        if (clamped != offset) {
            offset = clamped;
            place();
        }
    }

    /** Platziert jedes uebernommene Widget an {@code basis - versatz}, ausser im Ruhezustand. */
    private void place() {
        if (resting) {
            return;
        }
        int shift = offset();
        bases.forEach((w, basis) -> w.setY(basis - shift));
    }

    /** Bewegt den Versatz (geklemmt) und platziert, wenn er sich gerundet bewegt hat. Liefert, ob er bewegte. */
    private boolean moveTo(double target) {
        double clamped = ScrollMath.clamp(target, contentHeight, view.height());
        // The comparison is in rounded pixels. A change below one pixel updates the offset but
        // skips placing.
        if (Math.round(clamped) == Math.round(offset)) {
            offset = clamped; // unter 1 px: unmerkbar, aber das genaue Ziel behalten
            return false;
        }
        offset = clamped;
        place();
        return true;
    }

    /**
     * Scrollt um die Mausrad-Rasten. Liefert {@code true}, damit der Bildschirm das Radereignis
     * schluckt; ohne Ueberlauf {@code false}, so erreicht das Rad noch andere Elemente.
     */
    public boolean wheel(double notches) {
        if (!scrollable()) {
            return false;
        }
        // Returns true even when the offset is already at an edge and does not move, so the wheel
        // is consumed whenever the view is scrollable.
        moveTo(ScrollMath.wheel(offset, notches, contentHeight, view.height()));
        return true;
    }

    /** Blaettert eine Seite ({@link ScrollMath#page}). Liefert, ob sich der Versatz bewegte. */
    public boolean page(int direction) {
        return scrollable() && moveTo(ScrollMath.page(offset, direction, contentHeight, view.height()));
    }

    /** Springt an den Anfang oder das Ende. Liefert, ob sich der Versatz bewegte. */
    public boolean edge(boolean end) {
        return scrollable() && moveTo(end ? maxOffset() : 0.0);
    }

    /** Scrollt das Widget in Sicht; {@code false}, wenn es nicht uebernommen wurde. */
    public boolean reveal(AbstractWidget widget) {
        Integer basis = bases.get(widget);
        if (basis == null) {
            return false;
        }
        moveTo(ScrollMath.reveal(offset, basis - view.top(), widget.getHeight(), contentHeight, view.height(),
                REVEAL_MARGIN));
        return true;
    }

    /**
     * Beginnt das Ziehen, wenn in die Scrollleiste geklickt wird, und springt zur Klickposition.
     * Ohne Ueberlauf oder ausserhalb der Leiste {@code false}.
     */
    public boolean mouseClicked(double mouseX, double mouseY) {
        // The grab zone is the rightmost 6 px inside the view. The right and bottom edges are
        // exclusive.
        if (!scrollable() || mouseX < view.right() - GRAB_WIDTH || mouseX >= view.right()
                || mouseY < view.top() || mouseY >= view.bottom()) {
            return false;
        }
        dragging = true;
        // A click jumps straight to the clicked position instead of starting from the current
        // thumb.
        moveTo(ScrollMath.dragOffset(mouseY - view.top(), contentHeight, view.height()));
        return true;
    }

    /** Zieht, solange die Taste haelt, auch ausserhalb des Bereichs. */
    public boolean mouseDragged(double mouseY) {
        if (!dragging) {
            return false;
        }
        // There is no bounds check here, so dragging continues above or below the view until
        // release.
        moveTo(ScrollMath.dragOffset(mouseY - view.top(), contentHeight, view.height()));
        return true;
    }

    public void mouseReleased() {
        dragging = false;
    }

    /** Zeichnet die Scrollleiste, wenn der Inhalt scrollbar ist. */
    public void extractScrollbar(GuiGraphicsExtractor graphics) {
        if (!scrollable()) {
            return;
        }
        // The bar is centred 3 px left of the view's right edge, in the middle of the grab zone.
        ThemeDraw.scrollbar(graphics, view.right() - GRAB_WIDTH / 2, view.top(), view.height(),
                contentHeight, offset, dragging);
    }
}
