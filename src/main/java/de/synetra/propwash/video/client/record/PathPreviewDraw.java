package de.synetra.propwash.video.client.record;

import de.synetra.propwash.ui.client.widget.LineBatch;
import de.synetra.propwash.video.record.path.PathPreview;

import net.minecraft.client.gui.GuiGraphicsExtractor;

/**
 * Zeichnung der Pfad-Vorschau aus einer {@link PathPreview}: aufgezeichneter und
 * gespeicherter Pfad, Keyframe-Punkte, Richtungsstriche, die größte Abweichung und
 * eine Marke.
 *
 * <p>
 * Gerechnet wird in Blatt-Einheiten mit v nach UNTEN: in der Draufsicht u = Karten-x
 * und v = Karten-z, in der Seitenansicht u = waagerechter Flugweg und v = -Höhe.
 * {@link Frame} bildet das Blatt auf den Bildschirm ab.
 */
public final class PathPreviewDraw {
    /**
     * Aufgezeichneter Pfad und sein Ring an der Marke.
     */
    public static final int ACTUAL = 0xD0E8E8E8;
    /**
     * Richtungsstrich der Wahrheit.
     */
    public static final int ACTUAL_STROKE = 0x90E8E8E8;
    /**
     * Gespeicherter Pfad und sein Ring an der Marke.
     */
    public static final int SAVED = 0xFFFFBB00;
    /**
     * Richtungsstrich des gespeicherten Pfads.
     */
    public static final int SAVED_STROKE = 0xC0FFBB00;
    /**
     * Keyframe-Punkte.
     */
    public static final int KEYFRAME = 0xFFFFE08A;
    /**
     * Linie und Ring an der größten Abweichung.
     */
    public static final int WORST = 0xFFF2665E;
    /**
     * Verbindungslinie der Marke zwischen Wahrheit und gespeichertem Pfad.
     */
    public static final int MARK = 0xFF4EA1F3;
    /**
     * Jeder zehnte Tick bekommt einen Richtungsstrich.
     */
    public static final int STROKE_TICKS = 10;

    /**
     * Kürzere Abschnitte (Bildschirm-Pixel) werden übersprungen.
     */
    private static final double MIN_STEP_PIXELS = 0.9;
    /**
     * Mindestabstand der Keyframe-Punkte in Pixeln, zugleich ihr Rand am Zeichenbereich.
     */
    private static final double KEYFRAME_SPACING = 4.0;
    /**
     * Länge der Richtungsstriche in Pixeln.
     */
    private static final float STROKE_PIXELS = 8f;
    /**
     * Grenzen für den Radius des Abweichungs-Rings, in Pixeln.
     */
    private static final double MIN_RING_PIXELS = 5.0;
    private static final double MAX_RING_PIXELS = 40.0;
    /**
     * Klaffen, deren halbe Bildschirmlänge darunter liegt, bekommen keine Linie.
     */
    private static final double GAP_LINE_PIXELS = 3.0;

    private PathPreviewDraw() {
    }

    /**
     * Ansicht der Vorschau.
     */
    public enum View {
        TOP, SIDE;

        /**
         * Schlüssel der Ansicht.
         */
        public String key() {
            return this == TOP ? "top" : "side";
        }
    }

    /**
     * Die Kurven einer {@link PathPreview} in Blatt-Koordinaten, als (u, v)-Paare.
     *
     * @param truth        Wahrheit, ein Paar je Tick
     * @param actual       aufgezeichneter Pfad, ein Paar je Teilschritt
     * @param saved        gespeicherter Pfad, ein Paar je Teilschritt
     * @param along        waagerechter Flugweg je Tick — nur in der Seitenansicht gefüllt
     * @param truthHeading Vorwärts-Richtung der Wahrheit, ein Paar je Tick
     * @param savedHeading Vorwärts-Richtung des gespeicherten Pfads, ein Paar je Tick
     */
    public record Projection(PathPreview preview, View view, double[] truth, double[] actual, double[] saved,
                             double[] along, double[] truthHeading, double[] savedHeading) {

        /**
         * Projiziert die Abtastung in die Ansicht; für die Seitenansicht wird der
         * Flugweg nachgerechnet.
         */
        public static Projection of(PathPreview preview, View view) {
            int ticks = preview.ticks();
            // Each raw array holds x, y, z triples, so the sample count is the saved length
            // divided by 3. The actual curve is read with the same count.
            int samples = preview.saved().length / 3;
            double[] truth = new double[ticks * 2];
            double[] actual = new double[samples * 2];
            double[] saved = new double[samples * 2];
            double[] truthHeading = new double[ticks * 2];
            double[] savedHeading = new double[ticks * 2];
            double[] rawTruth = preview.truth();
            double[] rawActual = preview.actual();
            double[] rawSaved = preview.saved();
            double[] truthFwd = preview.truthForward();
            double[] savedFwd = preview.savedForward();
            if (view == View.TOP) {
                for (int tick = 0; tick < ticks; tick++) {
                    // The top view keeps x and z and drops the height (index 1).
                    truth[tick * 2] = rawTruth[tick * 3];
                    truth[tick * 2 + 1] = rawTruth[tick * 3 + 2];
                    truthHeading[tick * 2] = truthFwd[tick * 3];
                    truthHeading[tick * 2 + 1] = truthFwd[tick * 3 + 2];
                    savedHeading[tick * 2] = savedFwd[tick * 3];
                    savedHeading[tick * 2 + 1] = savedFwd[tick * 3 + 2];
                }
                for (int step = 0; step < samples; step++) {
                    actual[step * 2] = rawActual[step * 3];
                    actual[step * 2 + 1] = rawActual[step * 3 + 2];
                    saved[step * 2] = rawSaved[step * 3];
                    saved[step * 2 + 1] = rawSaved[step * 3 + 2];
                }
                // The top view leaves along empty. gapPoints reads along only in the side view.
                return new Projection(preview, view, truth, actual, saved, new double[0], truthHeading, savedHeading);
            }

            // Keeps at least one entry, so gapPoints has a valid last index even with zero ticks.
            double[] along = new double[Math.max(1, ticks)];
            double headX = 0.0;
            // The heading starts at +z and is only replaced by real movement. If the flight never
            // moves horizontally, the headings are projected onto +z.
            double headZ = 1.0;
            for (int tick = 0; tick < ticks; tick++) {
                if (tick > 0) {
                    double dx = rawTruth[tick * 3] - rawTruth[(tick - 1) * 3];
                    double dz = rawTruth[tick * 3 + 2] - rawTruth[(tick - 1) * 3 + 2];
                    along[tick] = along[tick - 1] + Math.sqrt(dx * dx + dz * dz);
                }
                // Flugrichtung in der Waagerechten; bei Stillstand bleibt die letzte
                if (tick + 1 < ticks) {
                    double dx = rawTruth[(tick + 1) * 3] - rawTruth[tick * 3];
                    double dz = rawTruth[(tick + 1) * 3 + 2] - rawTruth[tick * 3 + 2];
                    double len = Math.sqrt(dx * dx + dz * dz);
                    // Steps of 1e-4 or less keep the old heading instead of dividing by a
                    // near-zero length.
                    if (len > 1.0e-4) {
                        headX = dx / len;
                        headZ = dz / len;
                    }
                }
                truth[tick * 2] = along[tick];
                // Height is negated because v points down, so a climb rises on screen.
                truth[tick * 2 + 1] = -rawTruth[tick * 3 + 1];
                // The horizontal forward vector is projected onto the flight direction (a dot
                // product) and becomes u. The vertical part becomes v.
                truthHeading[tick * 2] = truthFwd[tick * 3] * headX + truthFwd[tick * 3 + 2] * headZ;
                truthHeading[tick * 2 + 1] = -truthFwd[tick * 3 + 1];
                savedHeading[tick * 2] = savedFwd[tick * 3] * headX + savedFwd[tick * 3 + 2] * headZ;
                savedHeading[tick * 2 + 1] = -savedFwd[tick * 3 + 1];
            }
            int sub = preview.substeps();
            for (int step = 0; step < samples; step++) {
                int tick = Math.min(ticks - 1, step / sub);
                // Teilschritte zwischen zwei Ticks linear auf dem Flugweg verteilen
                int nextTick = Math.min(ticks - 1, tick + 1);
                // Example: with sub = 4, step 6 gives tick 1 and frac 0.5, so u lies halfway
                // between along[1] and along[2].
                double frac = (double) (step % sub) / sub;
                saved[step * 2] = along[tick] + (along[nextTick] - along[tick]) * frac;
                saved[step * 2 + 1] = -rawSaved[step * 3 + 1];
                // In the side view, actual and saved share the same u. Only their heights differ.
                actual[step * 2] = saved[step * 2];
                actual[step * 2 + 1] = -rawActual[step * 3 + 1];
            }
            return new Projection(preview, view, truth, actual, saved, along, truthHeading, savedHeading);
        }

        /**
         * Ticks der Wahrheit.
         */
        public int ticks() {
            return truth.length / 2;
        }

        /**
         * Die Klaffe der Ansicht.
         */
        public PathPreview.Gap gap() {
            return view == View.TOP ? preview.topGap() : preview.sideGap();
        }

        /**
         * Klaffe {@code gap} als Blatt-Punktpaar (a.u, a.v, b.u, b.v). In der
         * Seitenansicht liegen beide Punkte auf dem Flugweg zur Zeit der Klaffe.
         */
        public double[] gapPoints(PathPreview.Gap gap) {
            if (view == View.TOP) {
                return new double[]{gap.ax(), gap.az(), gap.bx(), gap.bz()};
            }
            int last = along.length - 1;
            // Example: time 3.25 with index 3 gives fr 0.25 and u = along[3] + 0.25·(along[4] −
            // along[3]). The index is clamped and fr is kept within 0..1.
            int idx = Math.max(0, Math.min(last, gap.index()));
            int nextIdx = Math.min(last, idx + 1);
            double fr = Math.max(0.0, Math.min(1.0, gap.time() - idx));
            double u = along[idx] + (along[nextIdx] - along[idx]) * fr;
            // Both points share u, so the gap shows as a vertical segment.
            return new double[]{u, -gap.ay(), u, -gap.by()};
        }
    }

    /**
     * Abbildung Blatt nach Bildschirm.
     *
     * @param centerU Blatt-u in der Mitte des Zeichenbereichs
     * @param centerV Blatt-v in der Mitte des Zeichenbereichs
     * @param scale   Pixel je Einheit
     */
    public record Frame(double centerU, double centerV, double scale) {

        /**
         * Blatt-u auf Bildschirm-x.
         */
        public double x(double u, double screenCenterX) {
            return screenCenterX + (u - centerU) * scale;
        }

        /**
         * Blatt-v auf Bildschirm-y.
         */
        public double y(double v, double screenCenterY) {
            return screenCenterY + (v - centerV) * scale;
        }

        /**
         * Bildschirm-x auf Blatt-u.
         */
        public double u(double x, double screenCenterX) {
            return centerU + (x - screenCenterX) / scale;
        }

        /**
         * Bildschirm-y auf Blatt-v.
         */
        public double v(double y, double screenCenterY) {
            return centerV + (y - screenCenterY) / scale;
        }

        /**
         * Um den Blatt-Punkt (anchorU|anchorV) gezoomt — er bleibt an seiner
         * Bildschirm-Stelle.
         */
        public Frame zoomed(double factor, double anchorU, double anchorV) {
            // Scale is clamped to 0.001..100000, and k is the factor actually applied after the
            // clamp. Moving the centre toward the anchor by 1/k keeps (anchor − centre)·scale
            // unchanged. Example: centre 0, anchor 10, scale 2, factor 2 gives centre 5 and scale
            // 4, and the anchor stays 20 px right of the screen centre.
            double next = Math.max(0.001, Math.min(100_000.0, scale * factor));
            double k = next / scale;
            return new Frame(anchorU + (centerU - anchorU) / k, anchorV + (centerV - anchorV) / k, next);
        }

        /**
         * Um Blatt-Einheiten verschoben.
         */
        public Frame moved(double du, double dv) {
            return new Frame(centerU + du, centerV + dv, scale);
        }
    }

    /**
     * Spannt über den Wahrheits-Punkten von {@code from..to} auf, mit 12 Pixeln Rand
     * und mindestens {@code minHalfSpan} Einheiten je Seite.
     */
    public static Frame fit(Projection p, int from, int to, int width, int height, double minHalfSpan) {
        int ticks = p.ticks();
        // With no ticks there is nothing to fit, so the identity frame is returned.
        if (ticks == 0) {
            return new Frame(0, 0, 1);
        }
        int lo = Math.max(0, from);
        int hi = Math.min(ticks - 1, to);
        double minU = Double.POSITIVE_INFINITY;
        double maxU = Double.NEGATIVE_INFINITY;
        double minV = Double.POSITIVE_INFINITY;
        double maxV = Double.NEGATIVE_INFINITY;
        for (int tick = lo; tick <= hi; tick++) {
            double u = p.truth()[tick * 2];
            double v = p.truth()[tick * 2 + 1];
            minU = Math.min(minU, u);
            maxU = Math.max(maxU, u);
            minV = Math.min(minV, v);
            maxV = Math.max(maxV, v);
        }
        // minHalfSpan keeps a span of zero width (for example a purely vertical flight) from
        // making the scale infinite.
        double halfU = Math.max(minHalfSpan, (maxU - minU) * 0.5);
        double halfV = Math.max(minHalfSpan, (maxV - minV) * 0.5);
        // Each axis gives its own pixels per unit after the 12 px margin (at least 1 px). The
        // smaller one wins so both axes fit. Example: width 212 with halfU 50 gives 200 / 100 = 2
        // px per unit.
        double scale = Math.min(Math.max(1, width - 12) / (2.0 * halfU),
                Math.max(1, height - 12) / (2.0 * halfV));
        return new Frame((minU + maxU) * 0.5, (minV + maxV) * 0.5, scale);
    }

    /**
     * Um einen Wahrheits-Punkt herum, {@code halfSpan} Einheiten bis zur engeren Seite.
     */
    public static Frame around(Projection p, int tick, double halfSpan, int width, int height) {
        int t = Math.max(0, Math.min(p.ticks() - 1, tick));
        // halfSpan is fitted to the narrower side of the area. The 0.001 floor keeps the division
        // finite.
        double scale = Math.min(width, height) / (2.0 * Math.max(0.001, halfSpan));
        return new Frame(p.truth()[t * 2], p.truth()[t * 2 + 1], scale);
    }

    /**
     * Lupe auf die Klaffe der Ansicht; ohne sichtbare Klaffe um den schlechtesten Tick.
     */
    public static Frame aroundGap(Projection p, int width, int height) {
        PathPreview.Gap gap = p.gap();
        double half = magnifierHalfSpan(gap);
        if (!gap.visible()) {
            return around(p, p.preview().worstIndex(), half, width, height);
        }
        double[] endpoints = p.gapPoints(gap);
        double scale = Math.min(width, height) / (2.0 * Math.max(0.001, half));
        // Centred on the midpoint of the two gap endpoints.
        return new Frame((endpoints[0] + endpoints[2]) * 0.5, (endpoints[1] + endpoints[3]) * 0.5, scale);
    }

    /**
     * Tick, auf den die Lupe fährt; ohne sichtbare Klaffe der schlechteste Tick.
     */
    public static int gapIndex(Projection p) {
        PathPreview.Gap gap = p.gap();
        // The fractional gap time is rounded to the nearest tick and kept within 0..ticks−1.
        return gap.visible() ? Math.max(0, Math.min(p.ticks() - 1, (int) Math.round(gap.time())))
                : p.preview().worstIndex();
    }

    /**
     * Gebrochener Tick der Klaffe; -1 ohne sichtbare Klaffe oder mit weniger als zwei Ticks.
     */
    public static double gapTime(Projection p) {
        PathPreview.Gap gap = p.gap();
        return gap.visible() && p.ticks() >= 2 ? Math.max(0, Math.min(p.ticks() - 1, gap.time())) : -1.0;
    }

    /**
     * Halbspanne der Lupe um ihren Zielpunkt (Einheiten).
     */
    public static double magnifierHalfSpan(PathPreview.Gap gap) {
        // Example: a gap of 1 unit gives a half span of 1.8, so the gap fills about 28 % of the
        // narrower side. 0.04 is the smallest half span.
        return Math.max(0.04, gap.distance() * 1.8);
    }

    /**
     * Zeichnet Kurven, Keyframes, Richtungsstriche, die Klaffe und die Marke in den
     * Bereich (x0|y0)–(x1|y1).
     *
     * @param from/to sichtbare Ticks
     * @param mark    markierter Tick (außerhalb: keiner)
     */
    public static void draw(GuiGraphicsExtractor g, LineBatch lines, Projection p, Frame frame, int x0, int y0,
                            int x1, int y1, int from, int to, boolean showStrokes, boolean showWorst, int mark) {
        int ticks = p.ticks();
        // Returns before enableScissor, so every scissor enable here is matched by the disable at
        // the end.
        if (ticks < 2) {
            return;
        }
        int lo = Math.max(0, from);
        int hi = Math.min(ticks - 1, to);
        double originX = (x0 + x1) * 0.5;
        double originY = (y0 + y1) * 0.5;
        g.enableScissor(x0, y0, x1, y1);
        // The batch is cleared at the start of every draw call.
        lines.clear();

        int sub = p.preview().substeps();
        // Ticks are multiplied by sub to become sample indices.
        polyline(lines, p.actual(), lo * sub, hi * sub, frame, originX, originY, x0, y0, x1, y1, 1, ACTUAL);
        polyline(lines, p.saved(), lo * sub, hi * sub, frame, originX, originY, x0, y0, x1, y1, 1.5f, SAVED);
        double prevX = Double.NaN;
        double prevY = Double.NaN;
        for (int keyframe : p.preview().keyIndices()) {
            if (keyframe < lo || keyframe > hi) {
                continue;
            }
            double x = frame.x(p.truth()[keyframe * 2], originX);
            double y = frame.y(p.truth()[keyframe * 2 + 1], originY);
            if (!inside(x, y, x0, y0, x1, y1, KEYFRAME_SPACING)) {
                continue;
            }
            // Spacing is measured against the last dot drawn, not the last keyframe looked at.
            // This thins out crowded keyframes. A NaN prevX means no dot has been drawn yet.
            if (!Double.isNaN(prevX) && Math.hypot(x - prevX, y - prevY) < KEYFRAME_SPACING) {
                continue;
            }
            lines.dot((float) x, (float) y, 1.6f, KEYFRAME);
            prevX = x;
            prevY = y;
        }

        if (showStrokes) {
            // jeder STROKE_TICKS-te Tick, am Raster ausgerichtet
            int firstStroke = lo - Math.floorMod(lo, STROKE_TICKS);
            for (int tick = firstStroke; tick <= hi; tick += STROKE_TICKS) {
                if (tick < lo) {
                    continue;
                }
                stroke(lines, p.truth(), p.truthHeading(), tick, tick, frame, originX, originY, x0, y0, x1, y1,
                        ACTUAL_STROKE);
                // The saved stroke sits at the sample index tick·sub but takes its direction from
                // the tick.
                stroke(lines, p.saved(), p.savedHeading(), tick * sub, tick, frame, originX, originY, x0, y0, x1,
                        y1, SAVED_STROKE);
            }
        }

        if (showWorst) {
            PathPreview.Gap gap = p.gap();
            int worst = gap.index();
            if (gap.visible() && worst >= lo && worst <= hi) {
                double[] corners = p.gapPoints(gap);
                double ax = frame.x(corners[0], originX);
                double ay = frame.y(corners[1], originY);
                double bx = frame.x(corners[2], originX);
                double by = frame.y(corners[3], originY);
                // Half the on-screen length of the gap.
                double pixels = Math.hypot(bx - ax, by - ay) * 0.5;
                // Only gaps longer than 2·GAP_LINE_PIXELS get a line. The ring is drawn in any
                // case.
                if (pixels > GAP_LINE_PIXELS) {
                    lines.line((float) ax, (float) ay, (float) bx, (float) by, 1, WORST);
                }
                // Ring radius = half length + 4 px, clamped to 5..40. Example: a 20 px gap gives a
                // radius of 14.
                float ring = (float) Math.min(MAX_RING_PIXELS, Math.max(MIN_RING_PIXELS, pixels + 4.0));
                lines.ring((float) ((ax + bx) * 0.5), (float) ((ay + by) * 0.5), ring, 1.2f, WORST);
            }
        }

        if (mark >= lo && mark <= hi) {
            double mx = frame.x(p.truth()[mark * 2], originX);
            double my = frame.y(p.truth()[mark * 2 + 1], originY);
            // mark·sub is clamped to the last saved pair, so the last tick cannot index past the
            // saved samples.
            int keyed = Math.min(p.saved().length / 2 - 1, mark * sub);
            double sx = frame.x(p.saved()[keyed * 2], originX);
            double sy = frame.y(p.saved()[keyed * 2 + 1], originY);
            lines.line((float) mx, (float) my, (float) sx, (float) sy, 1, MARK);
            lines.ring((float) mx, (float) my, 3.5f, 1.2f, ACTUAL);
            lines.ring((float) sx, (float) sy, 3.5f, 1.2f, SAVED);
        }
        lines.submit(g);
        g.disableScissor();
    }

    /**
     * Ein Kurvenzug über die Abtast-Indizes {@code from..to}. Abschnitte unter
     * {@link #MIN_STEP_PIXELS} werden übersprungen, der letzte Punkt wird immer erreicht.
     */
    private static void polyline(LineBatch lines, double[] curve, int from, int to, Frame frame, double originX,
                                 double originY, int x0, int y0, int x1, int y1, float width, int argb) {
        int count = curve.length / 2;
        from = Math.max(0, from);
        to = Math.min(count - 1, to);
        // Fewer than two points in range draw nothing.
        if (to <= from) {
            return;
        }
        double px = frame.x(curve[from * 2], originX);
        double py = frame.y(curve[from * 2 + 1], originY);
        for (int tick = from + 1; tick <= to; tick++) {
            double x = frame.x(curve[tick * 2], originX);
            double y = frame.y(curve[tick * 2 + 1], originY);
            // Compares Manhattan distance in pixels. px/py do not move on a skip, so small steps
            // add up until a segment reaches the threshold. The last index is never skipped.
            if (tick < to && Math.abs(x - px) + Math.abs(y - py) < MIN_STEP_PIXELS) {
                continue;
            }
            // Drops segments that lie entirely past one edge, but still moves the start point on.
            // Segments that cross a corner are kept, and the scissor trims them.
            if (!outside(px, py, x, y, x0, y0, x1, y1)) {
                lines.line((float) px, (float) py, (float) x, (float) y, width, argb);
            }
            px = x;
            py = y;
        }
    }

    /**
     * Richtungsstrich an einem Kurven-Punkt.
     *
     * @param curve  die Kurve, an der der Strich ansetzt
     * @param dir    Vorwärts-Richtung, ein Paar je Tick
     * @param point  Index im Kurven-Raster
     * @param tagged Tick der Richtung
     */
    private static void stroke(LineBatch lines, double[] curve, double[] dir, int point, int tagged, Frame frame,
                               double originX, double originY, int x0, int y0, int x1, int y1, int argb) {
        // An index outside either array draws nothing.
        if (point * 2 + 1 >= curve.length || tagged * 2 + 1 >= dir.length) {
            return;
        }
        double x = frame.x(curve[point * 2], originX);
        double y = frame.y(curve[point * 2 + 1], originY);
        // The 8 px margin lets a stroke that starts just outside still reach into the area.
        if (!inside(x, y, x0, y0, x1, y1, STROKE_PIXELS)) {
            return;
        }
        double dx = dir[tagged * 2];
        double dy = dir[tagged * 2 + 1];
        lines.line((float) x, (float) y,
                (float) (x + dx * STROKE_PIXELS), (float) (y + dy * STROKE_PIXELS), 1, argb);
    }

    private static boolean inside(double x, double y, int x0, int y0, int x1, int y1, double margin) {
        return x >= x0 - margin && x <= x1 + margin && y >= y0 - margin && y <= y1 + margin;
    }

    /**
     * Beide Endpunkte liegen auf derselben Seite außerhalb des Bereichs.
     */
    private static boolean outside(double ax, double ay, double bx, double by, int x0, int y0, int x1, int y1) {
        return ax < x0 && bx < x0 || ax > x1 && bx > x1
                || ay < y0 && by < y0 || ay > y1 && by > y1;
    }
}
