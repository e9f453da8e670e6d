package de.synetra.propwash.video.client.record;

import de.synetra.propwash.content.Numbers;
import de.synetra.propwash.ui.client.theme.ThemeDraw;
import de.synetra.propwash.ui.client.theme.ThemeText;
import de.synetra.propwash.ui.client.widget.LineBatch;
import de.synetra.propwash.ui.client.widget.PanelWidget;
import de.synetra.propwash.video.record.path.PathPreview;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

import org.jspecify.annotations.Nullable;

/**
 * A preview of the flight path: the whole path on the left, a magnified window around the largest simplification
 * gap on the right, and lines of metrics below. Renders from whatever preview is ready now; when there is nothing
 * to show yet it says so in one line. Clicking runs the open action.
 */
public final class PathPreviewWidget extends PanelWidget {
    /** The height of the drawing itself; the text lines below take what is left. */
    public static final int DRAW_HEIGHT = 112;
    /** The most text lines the widget has room for below the drawing. */
    public static final int TEXT_LINES = 6;
    /** The height every caller allots: the drawing, a gap, and the text lines. */
    public static final int HEIGHT = DRAW_HEIGHT + 4 + TEXT_LINES * 10;
    /** Ticks shown either side of the largest gap in the magnifier. */
    public static final int MAGNIFIER_TICKS = 60;
    /** Share of the width given to the whole-path plan; the magnifier takes the rest. */
    private static final double MAIN_SHARE = 0.62;

    private final Supplier<PathPreviewModel> model;
    private final Runnable open;
    private final LineBatch batch = new LineBatch();
    private PathPreviewDraw.View view = PathPreviewDraw.View.TOP;
    private PathPreviewDraw.@Nullable Projection projection;
    private @Nullable PathPreview projected;
    private PathPreviewDraw.@Nullable View projectedView;

    public PathPreviewWidget(final int x, final int y, final int width, final Supplier<PathPreviewModel> model, final Runnable open) {
        super(x, y, width, HEIGHT, Component.translatable("propwash.video.flashback.preview.title"));
        this.model = model;
        this.open = open;
    }

    /** The view the widget shows. */
    public PathPreviewDraw.View view() {
        return this.view;
    }

    /** Sets the view the widget shows. */
    public void view(final PathPreviewDraw.View view) {
        this.view = view;
    }

    /** The projection for the track on show: rebuilt only when the track or the shown view changes. */
    private PathPreviewDraw.@Nullable Projection projection(final @Nullable PathPreview preview) {
        if (preview == null) return null;
        // Compares the preview by identity, so a new result object rebuilds the projection even if
        // it holds the same track. A view change takes effect at the next render, not when set.
        if (this.projection == null || this.projected != preview || this.projectedView != this.view) {
            this.projection = PathPreviewDraw.Projection.of(preview, this.view);
            this.projected = preview;
            this.projectedView = this.view;
        }
        return this.projection;
    }

    @Override
    public void onClick(final MouseButtonEvent event, final boolean doubleClick) {
        this.open.run();
    }

    @Override
    protected void extractWidgetRenderState(final GuiGraphicsExtractor g, final int mouseX, final int mouseY, final float partialTick) {
        final PathPreviewModel current = this.model.get();
        // Ticks the model on every render frame, before its result is read.
        current.tick();

        final int x0 = getX();
        final int y0 = getY();
        final int x1 = x0 + this.width;
        final int y1 = y0 + DRAW_HEIGHT;
        final Font font = font();

        ThemeDraw.framedBox(g, x0, y0, x1, y1, 0xFF121212, isHovered() ? 0xFF4C4C4C : 0xFF383838);
        final PathPreview preview = current.result();
        // Draws the text lines before the early return below, so the source line and any metrics
        // show while the drawing is still computing.
        lines(g, font, current, preview, x0, y1 + 4, this.width, y0 + this.height);

        final PathPreviewDraw.Projection projection = projection(preview);
        // A projection needs at least two ticks to draw a path. The placeholder reads
        // "unavailable" when the model is empty and "computing" otherwise.
        if (preview == null || projection == null || projection.ticks() < 2) {
            final Component text = Component.translatable("propwash.video.flashback.preview." + (current.empty() ? "unavailable" : "computing"));
            // 51 centres a 10-pixel row in the 112-pixel drawing: (112 − 10) / 2.
            ThemeText.text(g, font, text, x0 + (this.width - font.width(text)) / 2, y0 + 51, 0xFFB0B0B0);
            return;
        }

        // For example, a 200-pixel widget splits at x0 + 124, leaving the magnifier about 76
        // pixels.
        final int split = x0 + (int) Math.round(this.width * MAIN_SHARE);
        final int mainX0 = x0 + 1;
        final int mainX1 = split - 1;
        final int magX0 = split + 1;
        final int magX1 = x1 - 1;
        final int innerY0 = y0 + 1;
        final int innerY1 = y1 - 1;
        // Fits the path 12 pixels short of the inner height to leave room for the legend.
        PathPreviewDraw.Frame main = PathPreviewDraw.fit(projection, 0, projection.ticks() - 1, mainX1 - mainX0, innerY1 - innerY0 - 12, 1d);
        // Moves the frame by 6 pixels, converted to path units by dividing by the scale.
        main = main.moved(0d, -6d / main.scale());
        PathPreviewDraw.draw(g, this.batch, projection, main, mainX0, innerY0, mainX1, innerY1,
                0, projection.ticks() - 1, false, true, 0xFFFFFFFF);

        final int worst = PathPreviewDraw.gapIndex(projection);
        final PathPreviewDraw.Frame zoom = PathPreviewDraw.aroundGap(projection, magX1 - magX0, innerY1 - innerY0);
        // The window spans 121 ticks, centred on the largest gap; its ends are not clamped here to
        // the track's first or last tick.
        PathPreviewDraw.draw(g, this.batch, projection, zoom, magX0, innerY0, magX1, innerY1,
                worst - MAGNIFIER_TICKS, worst + MAGNIFIER_TICKS, true, true, 0xFFFFFFFF);
        g.fill(split, innerY0, split + 1, innerY1, 0xFF383838);

        legend(g, font, mainX0 + 4, innerY0 + 3, mainX1 - mainX0 - 8);
        // This is the magnification of the zoom frame over the whole-path frame, rounded and never
        // below 1. For example, 3.4 / 0.5 = 6.8 shows ×7. The 1e-6 floor avoids dividing by a zero
        // scale.
        final long factor = Math.max(1L, Math.round(zoom.scale() / Math.max(1e-6, main.scale())));
        final Component label = Component.translatable("propwash.video.flashback.preview.magnifier", Numbers.of(factor, 0));
        final int room = magX1 - magX0 - 8;
        final Component shortLabel = Component.literal("×").append(Numbers.of(factor, 0));
        // Prefers the full label, then the bare "×N", and draws nothing when neither fits the
        // magnifier width.
        final Component shown = font.width(label) <= room ? label : font.width(shortLabel) <= room ? shortLabel : null;
        if (shown != null) ThemeText.text(g, font, shown, magX0 + 4, innerY0 + 3, 0xFFB0B0B0);
        // The ellipsis sits in the lower right corner of the drawing while the model is busy.
        if (current.busy()) ThemeText.text(g, font, Component.literal("…"), x1 - 6 - font.width("…"), y1 - 3 - 10, 0xFF969696);
    }

    /** The text lines below the drawing: metrics, cap and fit when a preview exists, then the source line. */
    private void lines(final GuiGraphicsExtractor g, final Font font, final PathPreviewModel current, final @Nullable PathPreview preview, final int x,
                       final int y, final int width, final int bottom) {
        final List<Component> texts = new ArrayList<>();
        final List<Integer> colors = new ArrayList<>();
        if (preview != null) {
            texts.add(SimplificationText.metrics(preview));
            colors.add(0xFFE8E8E8);
            final Component cap = SimplificationText.cap(preview);
            if (cap != null) {
                texts.add(cap);
                // A capped build gets the brighter amber. An uncapped one with a cap line gets the
                // darker orange.
                colors.add(preview.built().capped() ? 0xFFFFBB00 : 0xFFF0A030);
            }
            texts.add(SimplificationText.fits(preview, current.limit()));
            colors.add(0xFFB0B0B0);
        }
        // The source line comes last, so it is the first to be dropped when the rows run out of
        // height.
        texts.add(current.sourceLine());
        colors.add(0xFF969696);
        int line = y;
        for (int i = 0; i < texts.size(); i++) {
            // Wraps each text to the widget width, never narrower than 20 pixels.
            for (final FormattedCharSequence row : font.split(texts.get(i), Math.max(20, width))) {
                // Stops at the first row that would end more than one pixel past the bottom, so
                // later texts are dropped whole.
                if (line + 10 > bottom + 1) return;
                ThemeText.text(g, font, row, x, line, colors.get(i));
                line += 10;
            }
        }
    }

    /**
     * Key for the two plotted lines, actual and saved. Stacks the two entries when they cannot share a row.
     */
    private void legend(final GuiGraphicsExtractor g, final Font font, final int x, final int y, final int room) {
        final Component actual = Component.translatable("propwash.video.flashback.preview.actual");
        final Component saved = Component.translatable("propwash.video.flashback.preview.saved");
        // 13 is the 10-pixel swatch plus a 3-pixel gap before the label.
        final int first = 13 + font.width(actual);
        final int second = 13 + font.width(saved);
        // The entries stack when both, with the 8-pixel gap between them, would exceed the room.
        final boolean stacked = first + 8 + second > room;
        final int width = stacked ? Math.max(first, second) : first + 8 + second;
        final int height = stacked ? 20 : 10;
        // The backdrop never extends past the room, even when the unclipped entries would.
        g.fill(x - 3, y - 2, x + Math.min(width, room) + 3, y + height, 0xC0121212);
        int lineY = y + 5 - 1;
        g.fill(x, lineY, x + 10, lineY + 1, 0xD0E8E8E8);
        ThemeText.text(g, font, ThemeText.fit(font, actual, Math.max(10, room - 13)), x + 13, y, 0xFFB0B0B0);
        final int x2 = stacked ? x : x + first + 8;
        final int y2 = stacked ? y + 10 : y;
        lineY = y2 + 5 - 1;
        // The saved swatch is 2 pixels thick and the actual one 1, which tells them apart beyond
        // colour.
        g.fill(x2, lineY, x2 + 10, lineY + 2, 0xFFFFBB00);
        ThemeText.text(g, font, ThemeText.fit(font, saved, Math.max(10, room - 13)), x2 + 13, y2, 0xFFB0B0B0);
    }

    @Override
    protected void updateWidgetNarration(final NarrationElementOutput output) {
        output.add(NarratedElementType.TITLE, getMessage());
    }
}
