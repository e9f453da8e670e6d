package de.synetra.propwash.ui.client.widget;

import de.synetra.propwash.ui.client.theme.ThemeDraw;
import de.synetra.propwash.ui.client.theme.ThemeText;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.function.DoubleSupplier;
import java.util.function.DoubleUnaryOperator;
import java.util.function.Supplier;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.network.chat.Component;

/**
 * Diagramm mit Raster und Nulllinien, das beliebig viele {@link Series Kurven} und
 * {@link Marker Punkte} zeichnet. Kurven mit identischem Pixelverlauf werden als eine Linie
 * gezeichnet. Beim Ueberfahren zeigt es ein Fadenkreuz mit den Werten aller Kurven.
 */
public class GraphPanel extends PanelWidget {
    /** Eine gezeichnete Kurve mit Name, Farbe und Funktion ueber X. */
    public record Series(String name, int color, DoubleUnaryOperator function) {}

    /** Ein Punkt an (x, y) in der angegebenen Farbe. */
    public record Marker(int color, double x, double y) {}

    private final double xMin;
    private final double xMax;
    private final DoubleSupplier yLow;
    private final DoubleSupplier yHigh;
    private final double xGrid;
    private final DoubleSupplier yGrid;
    private final String unit;
    private final Supplier<List<Series>> series;
    private final Supplier<List<Marker>> markers;

    public GraphPanel(
            int x,
            int y,
            int width,
            int height,
            Component title,
            double xMin,
            double xMax,
            double xGrid,
            DoubleSupplier yScale,
            DoubleSupplier yGrid,
            String unit,
            Supplier<List<Series>> series,
            Supplier<List<Marker>> markers
    ) {
        // Symmetric range: low is -scale and high is scale. Both are read again on every draw.
        this(x, y, width, height, title, xMin, xMax, xGrid, () -> -yScale.getAsDouble(), yScale, yGrid,
                unit, series, markers);
    }

    public GraphPanel(
            int x,
            int y,
            int width,
            int height,
            Component title,
            double xMin,
            double xMax,
            double xGrid,
            DoubleSupplier yLow,
            DoubleSupplier yHigh,
            DoubleSupplier yGrid,
            String unit,
            Supplier<List<Series>> series,
            Supplier<List<Marker>> markers
    ) {
        super(x, y, width, height, title);
        this.xMin = xMin;
        this.xMax = xMax;
        this.xGrid = xGrid;
        this.yLow = yLow;
        this.yHigh = yHigh;
        this.yGrid = yGrid;
        this.unit = unit;
        this.series = series;
        this.markers = markers;
    }

    /** Bild-X zu X (geklemmt; nicht endliches Verhaeltnis landet am linken Rand). */
    public int xPixel(double x) {
        // If xMin equals xMax, t is not finite and the point sits on the left edge.
        double t = (x - xMin) / (xMax - xMin);
        t = Double.isFinite(t) ? Math.clamp(t, 0.0, 1.0) : 0.0;
        // For example, with xMin 0, xMax 1, plot width 101 and x 0.5, the result is left + 50.
        return plotLeft() + (int) Math.round(t * (plotWidth() - 1));
    }

    /** X zu Bild-X, geklemmt auf den Wertebereich. */
    public double xAt(int px) {
        // Math.max(1, ...) avoids division by zero when the plot is one pixel wide or less.
        double t = (double) (px - plotLeft()) / Math.max(1, plotWidth() - 1);
        return xMin + Math.clamp(t, 0.0, 1.0) * (xMax - xMin);
    }

    /** Bild-Y zu Y (geklemmt; nicht endliche Werte landen auf der Nulllinie). */
    public int yPixel(double y) {
        double low = yLow.getAsDouble();
        // high is kept at least 1e-9 above low, so the divisor is never zero. A reversed range
        // collapses to that minimum.
        double high = Math.max(low + 1.0E-9, yHigh.getAsDouble());
        // A non-finite y is drawn where zero lies, clamped to the plot.
        double t = Double.isFinite(y) ? (y - low) / (high - low) : (0.0 - low) / (high - low);
        t = Math.clamp(t, 0.0, 1.0);
        // Y grows downward, so t = 1 is the top row. For example, with plot height 101 and t 0.25,
        // the result is top + 75.
        return plotTop() + (int) Math.round((1.0 - t) * (plotHeight() - 1));
    }

    private int plotLeft() {
        // The plot is inset by the 1 px frame on every side.
        return getX() + 1;
    }

    private int plotTop() {
        return getY() + 1;
    }

    private int plotWidth() {
        return width - 2;
    }

    private int plotHeight() {
        return height - 2;
    }

    // display only - clicks do nothing
    @Override
    public void onClick(MouseButtonEvent event, boolean doubleClick) {
    }

    /** Klick bleibt stumm. */
    @Override
    public void playDownSound(SoundManager soundManager) {
    }

    @Override
    protected void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        int x0 = getX();
        int y0 = getY();
        int x1 = x0 + width;
        int y1 = y0 + height;
        ThemeDraw.framedBox(graphics, x0, y0, x1, y1, -15592942, -13092808);

        // grid lines strictly inside the plot
        double low = yLow.getAsDouble();
        double high = yHigh.getAsDouble();
        double grid = yGrid.getAsDouble();
        if (grid > 0 && high > low) {
            // Starts at the first grid multiple at or above low. The 1e-9 tolerance still reaches
            // a multiple at high despite floating-point sums.
            for (double v = Math.ceil(low / grid) * grid; v <= high + 1e-9; v += grid) {
                // Zero gets the bolder line below, and the borders are drawn by the frame.
                if (Math.abs(v) < 1e-9 || Math.abs(v - low) < 1e-9 || Math.abs(v - high) < 1e-9) {
                    continue; // zero is the bolder line; skip the borders
                }
                int yp = yPixel(v);
                graphics.fill(plotLeft(), yp, plotLeft() + plotWidth(), yp + 1, -14408668);
            }
        }
        if (xGrid > 0) {
            // Only interior lines are drawn, starting one step after xMin and stopping short of
            // xMax.
            for (double v = xMin + xGrid; v < xMax - 1e-9; v += xGrid) {
                int xp = xPixel(v);
                graphics.fill(xp, plotTop(), xp + 1, plotTop() + plotHeight(), -14408668);
            }
        }
        // The zero line appears only when zero lies strictly inside the range.
        if (low < 0 && high > 0) {
            int zeroY = yPixel(0);
            graphics.fill(plotLeft(), zeroY, plotLeft() + plotWidth(), zeroY + 1, -11776948);
        }
        if (xMin < 0 && xMax > 0) {
            int zeroX = xPixel(0);
            graphics.fill(zeroX, plotTop(), zeroX + 1, plotTop() + plotHeight(), -11776948);
        }

        List<Series> all = series.get();
        extractCurves(graphics, all);

        axisLabel(graphics, axisText(high, unit), x0 + 3, y0 + 3);
        // The chip is 11 px tall, so 3 + 10 + 1 places it 3 px above the bottom edge.
        axisLabel(graphics, axisText(low, unit), x0 + 3, y1 - 3 - 10 - 1);

        // markers as small squares with a dark border
        for (Marker m : markers.get()) {
            int mx = xPixel(m.x());
            int my = yPixel(m.y());
            graphics.fill(mx - 2, my - 2, mx + 3, my + 3, -16053493);
            graphics.fill(mx - 1, my - 1, mx + 2, my + 2, m.color());
        }

        // hover readout: a crosshair plus the exact function values
        if (isHovered() && mouseX >= plotLeft() && mouseX < plotLeft() + plotWidth()) {
            extractReadout(graphics, all, mouseX);
        }
    }

    // a bordered chip, so the number stays legible over the grid lines
    private void axisLabel(GuiGraphicsExtractor graphics, String text, int x, int y) {
        int w = font().width(text);
        graphics.fill(x, y, x + w + 5, y + 10 + 1, -14540254);
        graphics.outline(x, y, w + 5, 11, -13092808);
        ThemeText.text(graphics, font(), text, x + 3, y + 2, -5197648);
    }

    // Betrag ohne Nachkommastellen, negativ mit typografischem Minus (\u2212); Werte, die auf
    // Null runden, ohne Vorzeichen.
    static String axisText(double value, String unit) {
        String number = String.format(Locale.ROOT, "%.0f", Math.abs(value));
        // The -0.5 cut matches the rounding of "%.0f". For example, -0.4 prints "0" without a
        // sign, and -0.5 prints "−1".
        boolean negative = value <= -0.5;
        return (negative ? "−" : "") + number + unit;
    }

    /** Die Farbe eines Kurvenzuges: bei genau einer Kurve deren eigene, sonst eine gemeinsame Farbe. */
    public static int groupColor(List<Integer> colors) {
        // Merged curves cannot show every colour, so they share one.
        return colors.size() == 1 ? colors.get(0) : -17664;
    }

    // curves sharing every column slot draw as ONE line
    private void extractCurves(GuiGraphicsExtractor graphics, List<Series> all) {
        int width = plotWidth();
        int[][] paths = new int[all.size()][];
        for (int k = 0; k < all.size(); k++) {
            paths[k] = path(all.get(k), width);
        }
        boolean[] drawn = new boolean[all.size()];
        for (int k = 0; k < all.size(); k++) {
            if (drawn[k]) {
                continue;
            }
            List<Integer> colors = new ArrayList<>();
            // Starting at k and marking matches gathers the colours of identical paths in list
            // order.
            for (int other = k; other < all.size(); other++) {
                // Paths must match in every column. A single differing pixel keeps the curves
                // separate.
                if (!drawn[other] && Arrays.equals(paths[k], paths[other])) {
                    drawn[other] = true;
                    colors.add(all.get(other).color());
                }
            }
            extractPath(graphics, paths[k], colors);
        }
    }

    private int[] path(Series s, int width) {
        int left = plotLeft();
        int[] ys = new int[width];
        for (int i = 0; i < width; i++) {
            // Each function is evaluated once per plot column on every frame.
            ys[i] = yPixel(s.function().applyAsDouble(xAt(left + i)));
        }
        return ys;
    }

    /** Zeichnet den Linienzug spaltenweise, jede Spalte verbunden mit der vorigen. */
    private void extractPath(GuiGraphicsExtractor graphics, int[] ys, List<Integer> colors) {
        int left = plotLeft();
        for (int i = 0; i < ys.length; i++) {
            int px = left + i;
            // Each column fills from the previous y to the current one, so steep slopes leave no
            // gaps. The first column joins to itself.
            int from = i == 0 ? ys[i] : ys[i - 1];
            int lo = Math.min(from, ys[i]);
            int hi = Math.max(from, ys[i]);
            graphics.fill(px, lo, px + 1, hi + 1, groupColor(colors));
        }
    }

    private void extractReadout(GuiGraphicsExtractor graphics, List<Series> all, int mouseX) {
        int top = plotTop();
        graphics.fill(mouseX, top, mouseX + 1, top + plotHeight(), 0x66FFFFFF);
        double x = xAt(mouseX);
        int lines = all.size() + 1;
        // x is shown as a percentage, with a sign when the range includes negatives. For example,
        // 0.25 shows as "25%" or "+25%".
        String header = String.format(Locale.ROOT, xMin < 0 ? "%+.0f%%" : "%.0f%%", x * 100.0);
        int boxW = font().width(header);
        String[] rows = new String[all.size()];
        for (int i = 0; i < all.size(); i++) {
            Series s = all.get(i);
            rows[i] = String.format(Locale.ROOT, "%s %.0f%s", s.name(), s.function().applyAsDouble(x), unit);
            boxW = Math.max(boxW, font().width(rows[i]));
        }
        // keep the box on-panel: flip to the left of the cursor near the right edge
        int bx = mouseX + 4 + boxW + 6 > getX() + width ? mouseX - boxW - 8 : mouseX + 4;
        int by = top + 2;
        // One 10 px row for the header and one per series, plus 3 px.
        ThemeDraw.tooltipFrame(graphics, bx, by, bx + boxW + 4, by + lines * 10 + 3);
        ThemeText.text(graphics, font(), header, bx + 2, by + 2, -1513240);
        for (int i = 0; i < rows.length; i++) {
            ThemeText.text(graphics, font(), rows[i], bx + 2, by + 2 + (i + 1) * 10, all.get(i).color());
        }
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {
        output.add(NarratedElementType.TITLE, getMessage());
    }
}
