package de.synetra.propwash.video.client.record;

import de.synetra.propwash.content.Numbers;
import de.synetra.propwash.ui.client.config.StepSlider;
import de.synetra.propwash.ui.client.theme.Metrics;
import de.synetra.propwash.ui.client.theme.ThemeDraw;
import de.synetra.propwash.ui.client.theme.ThemeStats;
import de.synetra.propwash.ui.client.theme.ThemeText;
import de.synetra.propwash.ui.client.theme.ThemedScreen;
import de.synetra.propwash.ui.client.widget.FlatButton;
import de.synetra.propwash.ui.client.widget.LineBatch;
import de.synetra.propwash.video.record.path.PathPreview;
import de.synetra.propwash.video.record.path.Simplification;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Function;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.CycleButton;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

import org.jspecify.annotations.Nullable;

/**
 * Interactive flight-path preview with plan view, error graph and stats for the Flashback export.
 *
 * <p>Layout: on a wide window, plan view and distance/angle graph sit side by side (view left, graph right top, stats
 * right bottom); on a narrow window they stack (view on top, graph and stats below). The time slider positions the
 * marker on the graph and in the view.</p>
 */
public final class PathPreviewScreen extends Screen implements ThemedScreen {
    /**
     * Prefix of this screen's translation keys; every label and message key here is built by
     * appending to it.
     */
    private static final String KEY = "propwash.video.flashback.preview.";
    private static final String TAB = "propwash.video.record.tab.";

    private static final int MAX_WIDTH = 680;
    private static final int MAX_HEIGHT = 460;
    /** graph height cap in the stacked layout */
    private static final int GRAPH_HEIGHT = 58;
    private static final int MIN_VIEW = 24;
    private static final int MIN_GRAPH = 26;
    /** text lines reserved below the graph in the stacked layout */
    private static final int TEXT_LINES = 4;
    /** vertical room reserved above the flight in the plan view for a one-row color key */
    private static final int LEGEND_ROOM = 14;
    /** from this content width, plan view and graph go next to each other instead of one above the other */
    private static final int SIDE_PANEL_MIN_WIDTH = 460;
    private static final int SIDE_GRAPH_HEIGHT = 90;

    /**
     * Factor per scroll notch: one notch in zooms 1.25x, one notch out zooms 1/1.25x, so a notch
     * in and a notch out cancel.
     */
    private static final double ZOOM_STEP = 1.25;

    private final @Nullable Screen parent;
    private final PathPreviewModel model;
    private final BiConsumer<Double, Boolean> onSettings;
    private final @Nullable Function<PathPreview, Component> apply;

    /** batched lines and rings for the view, the legend and the graph */
    private final LineBatch batch = new LineBatch();

    private PathPreviewDraw.View view = PathPreviewDraw.View.TOP;
    private PathPreviewDraw.@Nullable Projection projection;
    private @Nullable PathPreview projected;
    private PathPreviewDraw.@Nullable View projectedView;

    private PathPreviewDraw.@Nullable Frame frame;
    /** auto-fit whole flight until the first user interaction, resets on view switch and new flight */
    private boolean autoFit = true;
    /** right-drag panning in the plan view */
    private boolean dragging;
    /** marker tick along the graph, -1 without marker, set by the time slider and right-click on the graph */
    private int mark = -1;
    private @Nullable Component message;
    private int messageColor = -5197648;

    /** areas of the last layout pass */
    private int windowLeft;
    private int windowTop;
    private int windowRight;
    private int windowBottom;
    private int viewTop;
    private int viewBottom;
    private int viewLeft;
    private int viewRight;
    private int graphTop;
    private int graphBottom;
    private int graphLeft;
    private int graphRight;
    private int textTop;
    private int textBottom;
    private int textLeft;
    private int textRight;

    private @Nullable StepSlider timeSlider;

    public PathPreviewScreen(@Nullable Screen parent, PathPreviewModel model, BiConsumer<Double, Boolean> onSettings,
            @Nullable Function<PathPreview, Component> apply) {
        super(Component.translatable(KEY + "title"));
        this.parent = parent;
        this.model = model;
        this.onSettings = onSettings;
        this.apply = apply;
    }

    public PathPreviewModel model() {
        return model;
    }

    public PathPreviewDraw.View view() {
        return view;
    }

    /**
     * Rebuilds the widgets so the view cycle button, which takes its start value from this field,
     * shows the new view. It also turns auto-fit back on.
     */
    public void view(PathPreviewDraw.View view) {
        this.view = view;
        autoFit = true;
        rebuildWidgets();
    }

    /** sets the time marker tick along the graph */
    public void mark(int index) {
        this.mark = index;
    }

    /** zooms to the worst gap of the current view and puts the time marker there */
    public void zoomOnWorst() {
        var result = model.result();
        var proj = projection(result);
        if (result == null || proj == null) {
            return;
        }
        autoFit = false;
        frame = PathPreviewDraw.aroundGap(proj, viewRight - viewLeft - 2, viewBottom - viewTop - 2);
        mark = PathPreviewDraw.gapIndex(proj);
        if (timeSlider != null) {
            timeSlider.setCurrent(mark / 20.0);
        }
    }

    /** position of the worst-gap ring on the graph, -1 without a projected result */
    double graphRingTime() {
        var result = model.result();
        var proj = projection(result);
        return proj == null ? -1 : PathPreviewDraw.gapTime(proj);
    }

    /** inline message of the apply button */
    public @Nullable Component message() {
        return message;
    }

    /** diagnostic description of the screen size and the view and graph areas */
    String layout() {
        return width + "x" + height + ", Ansicht " + viewLeft + "–" + viewRight + " / " + viewTop + "–" + viewBottom
                + ", Graph " + graphLeft + "–" + graphRight;
    }

    @Override
    protected void init() {
        // The window keeps at least an 8 px margin and is capped at 680x460. A 854x480 screen
        // gives w 680 and h 460, with windowLeft 87.
        int w = Math.min(width - 16, MAX_WIDTH);
        int h = Math.min(height - 16, MAX_HEIGHT);
        windowLeft = (width - w) / 2;
        windowRight = windowLeft + w;
        windowTop = (height - h) / 2;
        windowBottom = windowTop + h;

        int left = windowLeft + 6;
        int inner = w - 12;
        int rowY = windowTop + 24 + 6;

        // row 1: simplification slider, plus the limit toggle when there is no apply action
        int sliderWidth = apply == null ? (inner - 6) * 3 / 5 : inner;
        int limitWidth = inner - sliderWidth - 6;
        int rowGap = 6;
        int secondY = rowY + 14 + 4;
        // view switch and worst button share the start of row 2, the worst button fits its label
        int worstWidth = font.width(Component.translatable(KEY + "worst")) + 16;
        int viewWidth = Math.max(60, (inner - rowGap * 2 - worstWidth) / 2);
        // The slider runs from 0 to 100 in whole steps and maps to the model's 0..1 value. A model
        // value of 0.37 starts it at 37.
        StepSlider slide = new StepSlider(left, rowY, sliderWidth, 14, 0.0, 100.0, 1.0,
                Math.round(model.slider() * 100.0),
                raw -> Component.translatable(TAB + "flashback_simplify").append(": ")
                        .append(SimplificationText.value(Simplification.ofSlider(raw / 100.0))),
                raw -> settings(raw / 100.0, model.limit()));
        slide.untyped();
        slide.setTooltip(Tooltip.create(Component.translatable(TAB + "flashback_simplify.tooltip")));
        addRenderableWidget(slide);
        int x = left + sliderWidth + 6;
        if (apply == null) {
            var limit = CycleButton.onOffBuilder(model.limit())
                    .withTooltip(value -> Tooltip.create(Component.translatable(TAB + "flashback_limit.tooltip")))
                    .create(x, rowY, limitWidth, 14,
                            Component.translatable(TAB + "flashback_limit"),
                            (button, value) -> settings(model.slider(), value));
            addRenderableWidget(limit);
        }

        // row 2: view switch and worst button, the time slider takes the rest
        x = left;
        var plane = CycleButton.builder((PathPreviewDraw.View value) -> Component.translatable(KEY + "view." + value.key()), view)
                .withValues(List.of(PathPreviewDraw.View.values()))
                .create(x, secondY, viewWidth, 14, Component.translatable(KEY + "view"),
                        (button, value) -> {
                            // Only the field is switched here. projection() notices the changed
                            // view on the next frame and rebuilds the projection lazily.
                            view = value;
                            autoFit = true;
                        });
        addRenderableWidget(plane);
        x += viewWidth + rowGap;
        int timeX = x + worstWidth + rowGap;
        addRenderableWidget(new FlatButton(x, secondY, worstWidth, 14,
                Component.translatable(KEY + "worst"), FlatButton.Style.NORMAL, this::zoomOnWorst));

        // bottom row: done button and, with an apply action, the apply button left of it
        int footerTop = windowBottom - 24;
        int buttonY = footerTop + (24 - 14) / 2;
        Component closing = Component.translatable(KEY + "done");
        int doneWidth = Math.max(56, font.width(closing) + 16);
        addRenderableWidget(new FlatButton(windowRight - 6 - doneWidth, buttonY, doneWidth, 14,
                closing, FlatButton.Style.NORMAL, this::onClose));
        if (apply != null) {
            Component button = Component.translatable("propwash.video.flashback.rescue.apply");
            int applyWidth = font.width(button) + 16;
            var applyButton = new FlatButton(windowRight - 6 - doneWidth - 6 - applyWidth, buttonY,
                    applyWidth, 14, button, FlatButton.Style.PRIMARY, this::applyNow);
            applyButton.setTooltip(Tooltip.create(Component.translatable("propwash.video.flashback.rescue.apply.tooltip")));
            addRenderableWidget(applyButton);
        }

        // field split: wide = plan view left, graph top right + stats below; narrow = view top, graph
        // and text stacked below. The clamps keep minimum sizes in small windows too.
        int bodyTop = secondY + 14 + 6;
        int bodyBottom = footerTop - 6;
        int right = left + inner;
        viewTop = bodyTop;
        viewLeft = left;
        // Wide layout: the view gets 3/5 of the width. The graph takes a third of the body height,
        // kept between MIN_GRAPH and SIDE_GRAPH_HEIGHT.
        if (inner >= SIDE_PANEL_MIN_WIDTH) {
            viewRight = left + inner * 3 / 5;
            viewBottom = bodyBottom;
            graphLeft = viewRight + 6;
            graphRight = right;
            graphTop = bodyTop;
            graphBottom = bodyTop + Math.max(MIN_GRAPH, Math.min(SIDE_GRAPH_HEIGHT, (bodyBottom - bodyTop) / 3));
            textLeft = graphLeft;
            textRight = right;
            textTop = graphBottom + 6;
            textBottom = bodyBottom;
        } else {
            viewRight = right;
            textLeft = left;
            textRight = right;
            textBottom = bodyBottom;
            // Stacked layout is built bottom-up: four 10 px text rows first, then a graph of 2/9
            // of the rest clamped to 26..58 px, then the view in whatever remains.
            textTop = bodyBottom - TEXT_LINES * 10;
            graphLeft = left;
            graphRight = right;
            graphBottom = textTop - 6;
            graphTop = graphBottom - Math.max(MIN_GRAPH, Math.min(GRAPH_HEIGHT, (graphBottom - bodyTop) * 2 / 9));
            // The view keeps at least MIN_VIEW px of height even when the graph leaves less room.
            viewBottom = Math.max(bodyTop + MIN_VIEW, graphTop - 6);
        }
        // time slider over the flight duration, in steps of one tick
        double duration = Math.max(0.05, durationSeconds());
        var time = new StepSlider(timeX, secondY, left + inner - timeX, 14,
                0.0, duration, 0.05, Math.max(0, mark) / 20.0,
                seconds -> Component.translatable(KEY + "time", SimplificationText.duration(seconds)),
                seconds -> mark = (int) Math.round(seconds * 20.0));
        time.untyped();
        time.setTooltip(Tooltip.create(Component.translatable(KEY + "time.tooltip")));
        timeSlider = addRenderableWidget(time);
        // With no frame yet (first init), the next render must fit the flight.
        autoFit = autoFit || frame == null;
    }

    private double durationSeconds() {
        var result = model.result();
        if (result != null) {
            // Ticks are samples, so duration counts the gaps between them: 101 ticks at 20 per
            // second give 5.0 s.
            return (result.ticks() - 1) / 20.0;
        }
        return model.frames() == null ? 0 : Math.max(0, model.frames().size() - 1) / 20.0;
    }

    /**
     * Updates the model first, then reports the same values to the owner.
     */
    private void settings(double slider, boolean limit) {
        model.settings(slider, limit);
        onSettings.accept(slider, limit);
    }

    public void applyNow() {
        var action = apply;
        var result = model.result();
        if (action == null) {
            return;
        }
        // Shows "computing" instead of applying while the model is not ready or has no result. The
        // message appears as the first stats line.
        if (!model.ready() || result == null) {
            message = Component.translatable(KEY + "computing");
            messageColor = -5197648;
        } else {
            message = action.apply(result);
            messageColor = -17664;
        }
    }

    private PathPreviewDraw.@Nullable Projection projection(@Nullable PathPreview result) {
        if (result == null) {
            return null;
        }
        // The projection is cached per result object and view, and rebuilt only when either one
        // changes.
        if (projection == null || projected != result || projectedView != view) {
            // A new flight is recognised by a changed tick count, not only by a new result object.
            // A re-simplified result of the same flight keeps the zoom unless the view changed.
            boolean firstOfFlight = projected == null || projected.ticks() != result.ticks();
            projection = PathPreviewDraw.Projection.of(result, view);
            projected = result;
            if (projectedView != view || firstOfFlight) {
                autoFit = true;
            }
            projectedView = view;
            // Only after init has built the slider. A rebuild from inside rendering re-runs init
            // with the new duration.
            if (firstOfFlight && timeSlider != null) {
                // new flight length: rebuild so the time slider covers the new duration
                rebuildWidgets();
            }
        }
        return projection;
    }

    @Override
    public void tick() {
        model.tick();
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // Zooms around the world point under the cursor, so that point stays put while the rest
        // scales.
        if (inView(mouseX, mouseY) && frame != null && scrollY != 0) {
            double cx = (viewLeft + viewRight) * 0.5;
            double cy = (viewTop + viewBottom) * 0.5;
            double u = frame.u(mouseX, cx);
            double v = frame.v(mouseY, cy);
            frame = frame.zoomed(scrollY > 0 ? ZOOM_STEP : 1 / ZOOM_STEP, u, v);
            autoFit = false;
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // Widgets get the click first, so right-clicks reach the view and graph only when no
        // widget took them.
        if (super.mouseClicked(event, doubleClick)) {
            return true;
        }
        // View and graph areas do not overlap, so at most one of the two right-click branches can
        // apply.
        if (event.button() == 3 && inView(event.x(), event.y())) {
            // double click fits the whole flight again
            if (doubleClick) {
                autoFit = true;
            } else {
                dragging = true;
            }
            return true;
        }
        if (event.button() == 3 && inGraph(event.x(), event.y())) {
            markFromGraph(event.x());
            return true;
        }
        return false;
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) {
        // A pan started in the view keeps going even when the cursor leaves the view. Pixel deltas
        // are divided by the scale to get world units, so the flight follows the cursor.
        if (dragging && frame != null) {
            frame = frame.moved(-dragX / frame.scale(), -dragY / frame.scale());
            autoFit = false;
            return true;
        }
        if (event.button() == 3 && inGraph(event.x(), event.y())) {
            markFromGraph(event.x());
            return true;
        }
        return super.mouseDragged(event, dragX, dragY);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        // Releasing any button ends a pan.
        dragging = false;
        return super.mouseReleased(event);
    }

    private void markFromGraph(double mouseX) {
        var result = model.result();
        if (result == null) {
            return;
        }
        // maps the cursor position across the graph onto a tick
        int gx0 = graphLeft;
        int gx1 = graphRight;
        // The cursor is clamped to the graph's width, and the width is floored at 1 to avoid
        // dividing by zero. On a 200 px graph with 401 ticks, 50 px in gives 0.25 * 400 = tick
        // 100, which puts the slider at 5.0 s.
        double fraction = Math.max(0, Math.min(1, (mouseX - gx0) / Math.max(1.0, gx1 - gx0)));
        mark = (int) Math.round(fraction * (result.ticks() - 1));
        if (timeSlider != null) {
            timeSlider.setCurrent(mark / 20.0);
        }
    }

    private boolean inView(double mouseX, double mouseY) {
        return mouseX >= viewLeft && mouseX < viewRight && mouseY >= viewTop && mouseY < viewBottom;
    }

    private boolean inGraph(double mouseX, double mouseY) {
        return mouseX >= graphLeft && mouseX < graphRight && mouseY >= graphTop && mouseY < graphBottom;
    }

    @Override
    public void onClose() {
        Minecraft.getInstance().gui.setScreen(parent);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        ThemeDraw.backdrop(graphics, width, height);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        ThemeStats.frame(this);
        model.tick();
        ThemeDraw.window(graphics, windowLeft, windowTop, windowRight, windowBottom);
        ThemeDraw.headerBar(graphics, windowLeft, windowTop, windowRight, 24);
        int textY = Metrics.textY(windowTop, 23);
        int titleX = ThemeDraw.brand(graphics, font, windowLeft + 8, textY) + 10;
        ThemeDraw.verticalSeparator(graphics, titleX - 5, windowTop + 5, windowTop + 24 - 6);
        ThemeText.fitted(graphics, font, title, titleX, textY, windowRight - titleX - 16, -1513240);

        int left = windowLeft + 6;
        int right = windowRight - 6;
        ThemeDraw.framedBox(graphics, viewLeft, viewTop, viewRight, viewBottom, -15592942, -13092808);
        ThemeDraw.framedBox(graphics, graphLeft, graphTop, graphRight, graphBottom, -15592942, -13092808);

        var result = model.result();
        var proj = projection(result);
        // Fitting over ticks 0..ticks-1 and drawing the graph both need at least two samples.
        if (result != null && proj != null && proj.ticks() >= 2) {
            if (autoFit || frame == null) {
                int drawWidth = viewRight - viewLeft - 2;
                // legend room over the flight in the plan view
                int legend = legendRoom(viewRight - viewLeft - 10);
                int drawHeight = viewBottom - viewTop - 2 - legend;
                PathPreviewDraw.Frame fitted = PathPreviewDraw.fit(proj, 0, proj.ticks() - 1, drawWidth, drawHeight, 1.0);
                // The fit is done on a height reduced by the legend. It is then shifted by half
                // the legend, converted from pixels to world units the same way as right-drag
                // panning, so the flight sits centred below the key.
                frame = fitted.moved(0.0, -legend / 2.0 / fitted.scale());
                autoFit = false;
            }
            // Above a scale of 6, the path is drawn with strokes.
            boolean strokes = frame.scale() > 6.0;
            PathPreviewDraw.draw(graphics, batch, proj, frame, viewLeft + 1, viewTop + 1, viewRight - 1, viewBottom - 1,
                    0, proj.ticks() - 1, strokes, true, mark);
            graph(graphics, result, proj, graphLeft + 1, graphTop + 1, graphRight - 1, graphBottom - 1, mouseX, mouseY);
            // legend above the flight path
            legend(graphics, viewLeft + 4, viewTop + 4, viewRight - viewLeft - 10);

            // interaction hint on a dark strip in the bottom corner of the plan view while hovering
            if (inView(mouseX, mouseY) && !dragging) {
                Component hint = Component.translatable(KEY + "hint");
                String shown = ThemeText.fit(font, hint, Math.max(10, viewRight - viewLeft - 8));
                int hintY = viewBottom - 10 - 2;
                graphics.fill(viewLeft + 1, hintY - 2, viewLeft + 6 + font.width(shown), viewBottom - 1, -1072557550);
                ThemeText.text(graphics, font, shown, viewLeft + 4, hintY, -6908266);
            }
        } else {
            Component status = Component.translatable(KEY + (model.empty() ? "unavailable" : "computing"));
            ThemeText.textCentered(graphics, font, status, (viewLeft + viewRight) / 2, (viewTop + viewBottom) / 2 - 4, -5197648);
        }

        int ty = textTop;
        for (var line : lines(result)) {
            for (var row : font.split(line.text(), Math.max(20, textRight - textLeft))) {
                // Rows that would overrun the text area by more than one pixel are dropped. Later
                // lines stop at their first row too.
                if (ty + 10 > textBottom + 1) {
                    break;
                }
                ThemeText.text(graphics, font, row, textLeft, ty, line.color());
                ty += 10;
            }
        }

        // footer with the flight source line, limited to the space left of the buttons
        int footerTop = windowBottom - 24;
        ThemeDraw.footerBar(graphics, windowLeft, footerTop, windowRight, windowBottom);
        int buttonsLeft = windowRight;
        // The leftmost footer button limits the source line, so the text never runs under the
        // apply or done buttons.
        for (var child : children()) {
            if (child instanceof FlatButton button && button.getY() >= footerTop) {
                buttonsLeft = Math.min(buttonsLeft, button.getX());
            }
        }
        ThemeText.text(graphics, font, ThemeText.fit(font, model.sourceLine(), Math.max(10, buttonsLeft - left - 6)),
                left, Metrics.textY(footerTop, 24), -6908266);

        // Widgets are drawn after the view, graph and text so they stay on top. The window border
        // comes last, over everything.
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        ThemeDraw.windowBorder(graphics, windowLeft, windowTop, windowRight, windowBottom);
    }

    private record Line(Component text, int color) {
    }

    private List<Line> lines(@Nullable PathPreview result) {
        List<Line> lines = new ArrayList<>();
        if (message != null) {
            lines.add(new Line(message, messageColor));
        }
        if (result != null) {
            lines.add(new Line(SimplificationText.metrics(result), -1513240));
            Component cap = SimplificationText.cap(result);
            if (cap != null) {
                // The cap line color depends on whether the built result was capped.
                lines.add(new Line(cap, result.built().capped() ? -17664 : -1007568));
            }
            lines.add(new Line(SimplificationText.fits(result, model.limit()), -5197648));
        }
        return lines;
    }

    /** color key for actual path, saved path, keyframes and the worst gap; wraps into two rows when too wide */
    private void legend(GuiGraphicsExtractor graphics, int x, int y, int room) {
        Component actualLabel = Component.translatable(KEY + "actual");
        Component rewriteLabel = Component.translatable(KEY + "saved");
        Component keyLabel = Component.translatable(KEY + "keyframes");
        Component worstLabel = worstLegend();
        int pieceGap = 8;
        // These widths (13, 10, 11 and the gap of 8) must stay in step with legendRoom().
        // Otherwise the fitted flight and the drawn key disagree on one row versus two.
        int firstRow = 13 + font.width(actualLabel) + pieceGap + 13 + font.width(rewriteLabel);
        int secondRow = 10 + font.width(keyLabel) + pieceGap + 11 + font.width(worstLabel);
        boolean stacked = firstRow + pieceGap + secondRow > room;
        int rowWidth = stacked ? Math.max(firstRow, secondRow) : firstRow + pieceGap + secondRow;
        int rows = stacked ? 20 : 10;
        graphics.fill(x - 3, y - 3, x + rowWidth + 3, y + rows + 1, -1072557550);

        // first row: actual and saved path
        int textYs = y + (10 - 1) / 2;
        graphics.fill(x, textYs, x + 10, textYs + 1, -790042392);
        ThemeText.text(graphics, font, actualLabel, x + 13, y, -5197648);
        int rx = x + 13 + font.width(actualLabel) + pieceGap;
        graphics.fill(rx, textYs, rx + 10, textYs + 2, -17664);
        ThemeText.text(graphics, font, rewriteLabel, rx + 13, y, -5197648);

        // second row, beside or below the first: keyframes and the worst gap of the current view
        int sx = stacked ? x : x + firstRow + pieceGap;
        int sy = stacked ? y + 10 : y;
        int oy = sy + (10 - 1) / 2;
        graphics.fill(sx + 3, oy - 1, sx + 3 + 3, oy - 1 + 3, -8054);
        ThemeText.text(graphics, font, keyLabel, sx + 10, sy, -5197648);
        int wx = sx + 10 + font.width(keyLabel) + pieceGap;
        // The batch is shared with the view and the graph. graph() has already submitted its
        // batch, so clearing here only drops what it already drew and leaves this ring alone.
        batch.clear();
        batch.ring(wx + 4, oy, 3.5F, 1.0F, -891298);
        batch.submit(graphics);
        ThemeText.text(graphics, font, worstLabel, wx + 11, sy, -5197648);
    }

    /** vertical room over the flight path for the color key, two rows when it does not fit in one */
    private int legendRoom(int room) {
        int firstRow = 13 + font.width(Component.translatable(KEY + "actual")) + 8
                + 13 + font.width(Component.translatable(KEY + "saved"));
        int secondRow = 10 + font.width(Component.translatable(KEY + "keyframes")) + 8
                + 11 + font.width(worstLegend());
        boolean stacked = firstRow + 8 + secondRow > room;
        // Two rows need 24 px, one row needs LEGEND_ROOM.
        return stacked ? 24 : LEGEND_ROOM;
    }

    /** legend label for the worst gap of the current view with its distance */
    private Component worstLegend() {
        var result = model.result();
        // Without a result the gap is NONE. The top view reads topGap, and every other view reads
        // sideGap.
        var gap = result == null
                ? PathPreview.Gap.NONE
                : view == PathPreviewDraw.View.TOP ? result.topGap() : result.sideGap();
        return Component.translatable(KEY + "worst." + view.key(), SimplificationText.distance(gap.distance()));
    }

    private void graph(GuiGraphicsExtractor graphics, PathPreview result, PathPreviewDraw.Projection proj,
            int x0, int y0, int x1, int y1, int mouseX, int mouseY) {
        int n = result.ticks();
        if (n < 2) {
            return;
        }
        // scale tops: at least the curve maxima, otherwise 1.5x the tolerance so the tolerance line stays inside
        var used = result.built().used();
        // The tops are scaled so the tolerance line sits at 2/3 of the height unless a curve peaks
        // higher. Small fixed tops apply when simplification is off.
        double posMax = Math.max(result.maxSameTime(), used.off() ? 0.01 : used.position() * 1.5);
        double angMax = Math.max(result.maxAngle(), used.off() ? 0.5 : used.angle() * 1.5);

        Component heading = Component.translatable(KEY + "graph");
        Component positionPart = Component.translatable(KEY + "graph.position").append(" ")
                .append(SimplificationText.distance(result.maxSameTime()));
        Component anglePart = Component.translatable(KEY + "graph.angle").append(" ")
                .append(SimplificationText.degrees(result.maxAngle())).append("°");
        // values move to a second row when they don't fit beside the heading
        int headingWidth = font.width(heading) + 10;
        int valuesWidth = font.width(positionPart) + 10 + font.width(anglePart);
        boolean stacked = headingWidth + valuesWidth > x1 - x0 - 6;
        int rows = stacked ? 2 : 1;

        int top = y0 + rows * 10 + 2;
        int bottom = y1;
        int height = Math.max(4, bottom - top - 1);
        batch.clear();
        if (!used.off()) {
            // This is the y of the position tolerance: the bottom minus its share of posMax.
            float yTolerance = (float) (top + height - used.position() / posMax * height);
            batch.line(x0, yTolerance, x1, yTolerance, 1.0F, 1358936832);
        }
        series(result.positionError(), posMax, x0, x1, top, height, -17664);
        series(result.angleError(), angMax, x0, x1, top, height, -11623949);
        // time marker line
        if (mark >= 0 && mark < n) {
            // n is at least 2 here, so n - 1 is never zero. The marker at the last tick lands on
            // x1.
            float mx = (float) (x0 + (double) mark / (n - 1) * (x1 - x0));
            batch.line(mx, y0, mx, y1, 1.0F, -11623949);
        }
        // ring at the worst gap, on the interpolated position error
        double ringSeconds = PathPreviewDraw.gapTime(proj);
        if (ringSeconds >= 0) {
            var values = result.positionError();
            // The ring value is interpolated linearly between the two neighbouring samples. A
            // value of 12.25 gives values[12] + 0.25 * (values[13] - values[12]). The upper
            // neighbour is clamped to the last sample.
            int i = (int) Math.floor(ringSeconds);
            int ni = Math.min(n - 1, i + 1);
            double position = values[i] + (values[ni] - values[i]) * (ringSeconds - i);
            float ringX = (float) (x0 + ringSeconds / (n - 1) * (x1 - x0));
            // Errors above the scale top are pinned to the top edge, so the ring stays inside the
            // graph.
            batch.ring(ringX, (float) (top + height - Math.min(1, position / posMax) * height), 3.0F, 1.0F, -891298);
        }
        batch.submit(graphics);

        // labels last so they are drawn over the curves
        ThemeText.text(graphics, font, ThemeText.fit(font, heading, Math.max(10, x1 - x0 - 6)),
                x0 + 3, y0 + 2, -5197648);
        int vx = stacked ? x0 + 3 : x0 + 3 + headingWidth;
        int vy = stacked ? y0 + 2 + 10 : y0 + 2;
        ThemeText.text(graphics, font, positionPart, vx, vy, -17664);
        vx += font.width(positionPart) + 10;
        ThemeText.text(graphics, font, anglePart, vx, vy, -11623949);
        // cursor readout plus crosshair line: time, position error and angle at the hovered tick
        if (mouseX >= x0 && mouseX < x1 && mouseY >= y0 && mouseY < y1) {
            // The hovered x is mapped back to a tick and clamped, so the arrays are never read out
            // of range.
            int index = (int) Math.round((mouseX - x0) / (double) Math.max(1, x1 - x0) * (n - 1));
            index = Math.max(0, Math.min(n - 1, index));
            Component readout = SimplificationText.duration(index / 20.0)
                    .copy().append(" · ").append(SimplificationText.distance(result.positionError()[index]))
                    .append(" · ").append(Numbers.of(result.angleError()[index], 1)).append("°");
            graphics.fill(mouseX, y0, mouseX + 1, y1, 0x66FFFFFF);
            int w = font.width(readout) + 6;
            // The readout box flips to the left of the cursor when it would pass the graph's right
            // edge.
            int bx = mouseX + 4 + w > x1 ? mouseX - 4 - w : mouseX + 4;
            ThemeDraw.tooltipFrame(graphics, bx, y1 - 10 - 4, bx + w, y1 - 1);
            ThemeText.text(graphics, font, readout, bx + 3, y1 - 10 - 2, -1513240);
        }
    }

    /** curve bucketed to column peaks so single spikes stay visible on long flights */
    private void series(float[] values, double max, int x0, int x1, int top, int height, int color) {
        int n = values.length;
        int domain = Math.max(1, x1 - x0);
        float px = x0;
        float py = (float) (top + height - Math.min(1, values[0] / max) * height);
        // There is at most one column per pixel. Longer flights share columns, and each column
        // draws its peak. With 1000 ticks over 200 px, column 1 takes the maximum of ticks 5..9.
        int columns = Math.min(n, domain);
        for (int c = 1; c < columns; c++) {
            // The long arithmetic keeps c * n from overflowing int on very long flights.
            int from = (int) ((long) c * n / columns);
            int to = (int) ((long) (c + 1) * n / columns);
            float v = 0;
            // Each bucket reads at least one sample, even when from equals to.
            for (int i = from; i < Math.max(from + 1, to); i++) {
                v = Math.max(v, values[Math.min(n - 1, i)]);
            }
            // Columns are spread so that the last drawn point lands on x1. The first point is the
            // raw first sample, not a peak.
            float x = x0 + c * (domain / (float) Math.max(1, columns - 1));
            float y = (float) (top + height - Math.min(1, v / max) * height);
            batch.line(px, py, x, y, 1.0F, color);
            px = x;
            py = y;
        }
    }
}
