/*
 * Each HUD frame, extract reads the TrainingSession singleton and builds three lists of lines: the
 * lesson header with a phase-dependent instruction or goal and clock, the session's queued
 * messages, and the result banner. The lists are wrapped to the screen width and drawn centred,
 * either as OSD text on a fresh stratum when the pilot is in FPV or as notice panels otherwise.
 * The top block and the messages stack downward from 5% of the height, while the banner sits at a
 * fixed 30%. Afterwards the unwrapped text is stored in lastLines and framesDrawn is advanced, and
 * both are static state written only by extract.
 */
package de.synetra.propwash.guide.client.training;

import de.synetra.propwash.drone.client.PilotSession;
import de.synetra.propwash.guide.client.GuideClient;
import de.synetra.propwash.guide.client.GuideKeys;
import de.synetra.propwash.guide.training.Course;
import de.synetra.propwash.guide.training.Goal;
import de.synetra.propwash.guide.training.Lesson;
import de.synetra.propwash.guide.training.LessonRun;
import de.synetra.propwash.guide.training.Placement;
import de.synetra.propwash.guide.training.StarRule;
import de.synetra.propwash.guide.training.TrainingSample;
import de.synetra.propwash.guide.training.TrainingScale;
import de.synetra.propwash.osd.client.OsdText;
import de.synetra.propwash.race.AssistReasons;
import de.synetra.propwash.race.client.AssistText;
import de.synetra.propwash.trick.TrickType;
import de.synetra.propwash.ui.client.theme.ThemeDraw;
import de.synetra.propwash.ui.client.theme.ThemeText;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;

import org.joml.Matrix3x2fStack;
import org.jspecify.annotations.Nullable;

/**
 * Flight School's HUD: centred blocks of short lines, empty outside a lesson.
 *
 * <p>In FPV the lines are drawn as OSD text in a new stratum; otherwise they are drawn on a notice panel. The top
 * block shows the lesson name and what the pilot must do, the middle block the session's queued messages, and the
 * result banner sits lower with a retry hint while the next attempt is not ready.</p>
 */
public final class TrainingHud {

    /** Filled star. */
    public static final String STAR = "★";
    /** Hollow star, for stars not earned. */
    public static final String EMPTY_STAR = "☆";

    /**
     * PAD_X is the panel's horizontal padding on each side, and three times it is taken off the
     * screen width as the wrapping margin; LINE is the panel line height in GUI pixels before a
     * line's own scale is applied.
     */
    private static final int PAD_X = 8;
    private static final int LINE = 11;
    /** Where the top block starts, as a fraction of the screen height. */
    private static final float TOP = 0.05f;
    /** Where the result banner sits, as a fraction of the screen height. */
    private static final float BANNER = 0.30f;

    /**
     * Colours are ARGB with full alpha; ACCENT also tints the top panel, since draw treats an
     * accent of 0 as the plain NOTICE_BG background.
     */
    private static final int ACCENT = 0xFFFFBB00;
    private static final int TEXT = 0xFFE8E8E8;
    private static final int WARN = 0xFFF0A030;
    private static final int FAINT = 0xFFB0B0B0;
    private static final int OK = 0xFF5BC85B;
    private static final int FAIL = 0xFFF2665E;
    private static final int NOTICE_BG = 0xFF4C4C4C;

    /** One drawn line with its colour and scale. */
    private record Line(String text, int color, float scale) {
    }

    /** Frames the HUD has drawn. */
    private static long framesDrawn;

    /** What the last frame drew, top to bottom. */
    private static List<String> lastLines = List.of();

    private TrainingHud() {
    }

    /** Frames the HUD has drawn—zero until the layer has produced anything at all. */
    public static long framesDrawn() {
        // The count advances only at the end of a frame that reached drawing; the early return for
        // no lesson or an open screen leaves it unchanged.
        return framesDrawn;
    }

    /** What the last frame drew, top to bottom—empty outside a lesson. */
    public static List<String> lastLines() {
        // The list is an immutable copy of the unwrapped text in the order top block, banner,
        // messages, which is not the order the blocks appear on screen.
        return lastLines;
    }

    /** The stars as filled and hollow glyphs, clamped to 0..3. */
    public static String stars(int stars) {
        // Out-of-range counts are clamped first, so stars(5) gives three filled stars, stars(2)
        // two filled and one hollow, and stars(-1) three hollow.
        int clamped = Math.clamp(stars, 0, 3);
        return STAR.repeat(clamped) + EMPTY_STAR.repeat(3 - clamped);
    }

    /**
     * The HUD layer callback: it gathers all text as Line values first, and draws only once the
     * full content is known.
     */
    public static void extract(GuiGraphicsExtractor graphics, DeltaTracker deltaTracker) {
        Minecraft minecraft = Minecraft.getInstance();
        TrainingSession session = TrainingSession.INSTANCE;
        Lesson lesson = session.lesson();
        // Clearing lastLines here lets readers see that nothing is on screen while a lesson is
        // absent or a training or flight school screen covers the HUD.
        if (lesson == null || minecraft.player == null
                || minecraft.gui.screen() instanceof TrainingScreen
                || GuideClient.flightSchoolOpen()) {
            // Nothing is drawn without a lesson or while a training or flight school screen is open.
            lastLines = List.of();
            return;
        }

        // FPV selects OSD rendering for every block, including both the wrap scale and the layout.
        boolean osd = PilotSession.INSTANCE.isFpv();

        List<Line> top = new ArrayList<>();
        // The header is upper-cased with Locale.ROOT, so the result does not change with the
        // default locale's case rules.
        top.add(new Line(Component.translatable("propwash.guide.training.hud.lesson",
                        lesson.code(), Component.translatable(lesson.titleKey()))
                .getString().toUpperCase(Locale.ROOT), ACCENT, 1.0f));

        LessonRun run = session.run();
        Course course = session.course();

        // In the ACTIVE phase, lines are added only when both a run and a course exist; any other
        // phase leaves the header alone.
        switch (session.phase()) {
            case WAITING -> top.add(new Line(
                    Component.translatable("propwash.guide.training.hud.waiting").getString(), TEXT, 1.0f));
            case AIRBORNE -> top.add(new Line(
                    Component.translatable("propwash.guide.training.hud.land_first").getString(), TEXT, 1.0f));
            case BLOCKED -> top.add(new Line(blocked(session.placement()), WARN, 1.0f));
            case ACTIVE -> {
                if (run != null && course != null) {
                    running(top, lesson, run, session.sample(), session.scale());
                }
            }
            default -> { /* nothing */ }
        }

        // The banner is built whatever the phase and is an empty list when the session has no
        // banner.
        List<Line> banner = banner(session.banner(), lesson, run);
        List<Line> messages = new ArrayList<>();
        for (TrainingSession.Message message : session.messages()) {
            messages.add(new Line(message.text().getString(), message.color(), 1.0f));
        }

        if (osd) {
            // The stratum switch happens once, before any block is drawn, so all OSD text of this
            // frame lands in the new layer.
            graphics.nextStratum();
        }

        int centerX = graphics.guiWidth() / 2;
        float y = graphics.guiHeight() * TOP;
        // The messages start 4 px below where the top block ended and get accent 0, the plain
        // background; draw returns y unchanged for an empty list.
        float next = draw(graphics, minecraft.font, top, centerX, y, osd, ACCENT);
        draw(graphics, minecraft.font, messages, centerX, next + 4f, osd, 0);
        // The banner ignores where the messages ended and is tinted with its first line's colour,
        // OK for success or FAIL for failure.
        if (!banner.isEmpty()) {
            draw(graphics, minecraft.font, banner, centerX, graphics.guiHeight() * BANNER, osd,
                    banner.getFirst().color());
        }

        // The recorded text is taken before wrapping, so a wrapped line still counts as one entry.
        List<String> all = new ArrayList<>();
        for (Line line : top) {
            all.add(line.text());
        }
        for (Line line : banner) {
            all.add(line.text());
        }
        for (Line line : messages) {
            all.add(line.text());
        }
        lastLines = List.copyOf(all);
        framesDrawn++;
    }

    /**
     * A missing result falls back to the land-first hint; NO_GROUND and NOT_LOADED get their own
     * text, and any other status names what blocks the spot.
     */
    private static String blocked(Placement.@Nullable Result result) {
        if (result == null) {
            // No placement result yet; fall back to the generic hint.
            return Component.translatable("propwash.guide.training.hud.land_first").getString();
        }
        return switch (result.status()) {
            case NO_GROUND -> Component.translatable("propwash.guide.training.hud.no_ground").getString();
            case NOT_LOADED -> Component.translatable("propwash.guide.training.hud.not_loaded").getString();
            default -> Component.translatable("propwash.guide.training.hud.blocked",
                    result.blocked()).getString();
        };
    }

    /**
     * READY shows the ready prompt plus the star targets, RUNNING shows the goal, clock and assist
     * state, and every other run state adds nothing.
     */
    private static void running(List<Line> lines, Lesson lesson, LessonRun run, TrainingSample sample,
            TrainingScale scale) {
        StarRule rule = lesson.stars();

        if (run.state() == LessonRun.State.READY) {
            lines.add(new Line(
                    Component.translatable("propwash.guide.training.hud.ready").getString(), TEXT, 1.0f));
            lines.add(new Line(targets(rule, scale, run.timeLimit()), FAINT, 1.0f));
            return;
        }

        if (run.state() != LessonRun.State.RUNNING) {
            return;
        }

        // The goal line goes above the clock.
        Goal goal = run.goal();
        if (goal != null) {
            lines.add(new Line(goalText(goal, run, sample).getString(), TEXT, 1.0f));
        }

        double elapsed = run.elapsed();
        String clock = TrainingSession.time(elapsed);
        String next;
        // For a TIME metric with threeFor 30 s and twoFor 45 s, an elapsed time of 32 s gives two
        // stars and the 45 s target, while 50 s gives one star and the time limit.
        if (rule.metric() == StarRule.Metric.TIME) {
            // The next star target the clock can still reach.
            double three = rule.threeFor(scale);
            double two = rule.twoFor(scale);
            if (elapsed <= three) {
                next = stars(3) + " " + TrainingSession.time(three);
            } else if (elapsed <= two) {
                next = stars(2) + " " + TrainingSession.time(two);
            } else {
                next = stars(1) + " " + TrainingSession.time(run.timeLimit());
            }
        } else {
            // For a metric other than TIME, the clock line shows only the time limit.
            next = Component.translatable("propwash.guide.training.hud.limit",
                    TrainingSession.time(run.timeLimit())).getString();
        }
        lines.add(new Line(clock + "   " + next, FAINT, 1.0f));

        if (run.assisted()) {
            lines.add(new Line(Component.translatable("propwash.guide.training.hud.assisted")
                    .getString(), WARN, 1.0f));
            assistReasons(lines);
        }
    }

    /** The assist's named reasons, in the race's wording. */
    private static void assistReasons(List<Line> lines) {
        // The reasons line is added only when at least one assist reason is set, so an assisted
        // run may show only the assisted warning.
        AssistReasons reasons = TrainingSession.INSTANCE.runAssist();
        if (reasons.any()) {
            lines.add(new Line(AssistText.reasons(reasons).getString(), FAINT, 1.0f));
        }
    }

    /**
     * PAD_DISTANCE targets are shown as two-decimal distances without the limit; any other metric
     * shows the three-star time, the two-star time and the limit as times.
     */
    private static String targets(StarRule rule, TrainingScale scale, double limit) {
        if (rule.metric() == StarRule.Metric.PAD_DISTANCE) {
            return Component.translatable("propwash.guide.training.stars_distance",
                    decimal(rule.threeFor(scale)), decimal(rule.twoFor(scale))).getString();
        }
        return Component.translatable("propwash.guide.training.stars_time",
                TrainingSession.time(rule.threeFor(scale)), TrainingSession.time(rule.twoFor(scale)),
                TrainingSession.time(limit)).getString();
    }

    public static String decimal(double value) {
        // Formatting with Locale.ROOT keeps a dot as the decimal separator, so 1.5 becomes "1.50".
        return String.format(Locale.ROOT, "%.2f", value);
    }

    /** One decimal, clamped at zero. */
    private static String oneDecimal(double value) {
        // The clamp keeps negative values from printing a minus sign: -0.04 becomes "0.0".
        return String.format(Locale.ROOT, "%.1f", Math.max(0.0, value));
    }

    /** What to do next for the given goal, with its progress. */
    public static Component goalText(Goal goal, LessonRun run, TrainingSample sample) {
        // The goal is selected by its record type, and each case fills its translation with
        // progress read from the run.
        return switch (goal) {
            case Goal.Arm arm -> run.armedTime() < arm.seconds()
                    ? Component.translatable("propwash.guide.training.goal.arm",
                    oneDecimal(run.armedTime()), oneDecimal(arm.seconds()))
                    : Component.translatable("propwash.guide.training.goal.arm.disarm");
            case Goal.Hover hover -> Component.translatable(
                    run.inZone() ? "propwash.guide.training.goal.hover" : "propwash.guide.training.goal.hover.outside",
                    oneDecimal(run.zoneTime()), oneDecimal(hover.seconds()));
            case Goal.Heading heading -> {
                // The marker step is shown counting from 1 and is capped at the marker count, so
                // markerStep 3 with three markers shows 3 of 3, not 4.
                int step = Math.min(run.markerStep() + 1, heading.markers().size());
                if (!run.inZone()) {
                    yield Component.translatable("propwash.guide.training.goal.heading.box");
                }
                if (run.holdTime() > 0.0) {
                    yield Component.translatable("propwash.guide.training.goal.heading.hold",
                            step, heading.markers().size());
                }
                // Only the direction to turn is shown, not the angle.
                double error = run.headingError();
                // A negative finite heading error means turn left; a zero, positive or non-finite
                // error shows turn right.
                Component turn = Component.translatable(
                        Double.isFinite(error) && error < 0.0
                                ? "propwash.guide.training.goal.heading.left"
                                : "propwash.guide.training.goal.heading.right");
                yield Component.translatable("propwash.guide.training.goal.heading",
                        step, heading.markers().size()).append(" · ").append(turn);
            }
            // nextRing counts from 0, so 0 shows ring 1, and the display never exceeds the ring
            // count.
            case Goal.Rings rings -> Component.translatable("propwash.guide.training.goal.rings",
                    Math.min(run.nextRing() + 1, rings.count()), rings.count());
            // The lap is clamped to 1..laps, and the ring inside the lap is activeRing minus from
            // plus 1, at least 1: with from 2 and activeRing 4 it shows ring 3.
            case Goal.Laps laps -> run.lapsStarted()
                    ? Component.translatable("propwash.guide.training.goal.laps",
                    Math.max(1, Math.min(run.lap(), laps.laps())), laps.laps(),
                    Math.max(1, run.activeRing() - laps.from() + 1), laps.count())
                    : Component.translatable("propwash.guide.training.goal.laps.start");
            case Goal.Land land -> {
                // Within the pad radius and near the ground: only disarming is left.
                double distance = run.padDistance();
                // Being on the pad needs a finite distance within the pad radius and the drone
                // near the ground; a non-finite distance is shown as 0.0.
                boolean onPad = Double.isFinite(distance)
                        && distance <= run.course().padRadius(land.pad()) && sample.nearGround();
                yield onPad ? Component.translatable("propwash.guide.training.goal.land.disarm")
                        : Component.translatable("propwash.guide.training.goal.land",
                        oneDecimal(Double.isFinite(distance) ? distance : 0.0));
            }
            case Goal.Tricks tricks -> run.inZone()
                    ? Component.translatable("propwash.guide.training.goal.tricks",
                    trickName(tricks.types()), run.trickCount(), tricks.count())
                    : Component.translatable("propwash.guide.training.goal.tricks.outside",
                    run.trickCount(), tricks.count());
            // The greater of the best and the current combo is shown, so progress does not drop
            // when a combo breaks.
            case Goal.Combo combo -> Component.translatable(
                    run.inZone() ? "propwash.guide.training.goal.combo" : "propwash.guide.training.goal.combo.outside",
                    Math.max(run.comboBest(), run.comboNow()), combo.tricks());
        };
    }

    /** The trick the goal counts; types sharing one base name that base, a mix stays generic. */
    public static Component trickName(Set<TrickType> types) {
        // An empty set means any trick; otherwise the first type's base is the candidate, and a
        // single type with a different base falls back to the generic name.
        if (types.isEmpty()) {
            return Component.translatable("propwash.guide.training.goal.tricks.any");
        }
        TrickType base = types.iterator().next().variantOf();
        for (TrickType type : types) {
            if (type.variantOf() != base) {
                return Component.translatable("propwash.guide.training.goal.tricks.any");
            }
        }
        return Component.translatable(base.translationKey());
    }

    /**
     * Returns an empty list with no banner, so the caller neither draws a panel nor records banner
     * lines.
     */
    private static List<Line> banner(TrainingSession.@Nullable Banner banner, Lesson lesson,
            @Nullable LessonRun run) {
        List<Line> lines = new ArrayList<>();
        if (banner == null) {
            return lines;
        }

        // The success headline is drawn at double scale with the stars, followed by either the
        // distance metric or the time.
        if (banner.success()) {
            lines.add(new Line(Component.translatable("propwash.guide.training.result.success").getString()
                    + "  " + stars(banner.stars()), OK, 2.0f));
            lines.add(new Line(banner.distance()
                    ? Component.translatable("propwash.guide.training.result.distance",
                            decimal(banner.metric())).getString()
                    : Component.translatable("propwash.guide.training.result.time",
                            TrainingSession.time(banner.time())).getString(), TEXT, 1.0f));
            // A new best time takes precedence over the more-stars line, so at most one of the two
            // is shown.
            if (banner.bestTime()) {
                lines.add(new Line(Component.translatable("propwash.guide.training.result.best",
                        TrainingSession.time(banner.previousTime())).getString(), ACCENT, 1.0f));
            } else if (banner.moreStars()) {
                lines.add(new Line(Component.translatable("propwash.guide.training.result.more_stars",
                        banner.stars()).getString(), ACCENT, 1.0f));
            }
            if (banner.assisted()) {
                lines.add(new Line(Component.translatable("propwash.guide.training.result.assisted")
                        .getString(), WARN, 1.0f));
                assistReasons(lines);
            }
        } else {
            lines.add(new Line(Component.translatable("propwash.guide.training.result.failed").getString(),
                    FAIL, 2.0f));
            // The failure line's translation key is built from the failure's own key suffix.
            if (banner.failure() != null) {
                lines.add(new Line(Component.translatable(
                        "propwash.guide.training.failure." + banner.failure().key()).getString(), TEXT, 1.0f));
            }
        }

        // No retry hint once the next attempt is ready.
        boolean ready = run != null && run.state() == LessonRun.State.READY;
        // The retry hint stays until the run is READY again, and the next-lesson hint with the key
        // label is added only after a success.
        if (!ready) {
            String hint = Component.translatable("propwash.guide.training.hud.retry").getString();
            if (banner.success()) {
                hint += " · " + Component.translatable("propwash.guide.training.hud.next", GuideKeys.label()).getString();
            }
            lines.add(new Line(hint, FAINT, 1.0f));
        }
        return lines;
    }

    /** Wraps each line to the screen width minus a margin, at the line's drawn scale. */
    private static List<Line> wrap(GuiGraphicsExtractor graphics, Font font, List<Line> lines, boolean osd) {
        // The room for text is the GUI width minus 24 px, divided by the line's scale: at width
        // 320 and scale 2.0 that is 296 / 2 = 148 font units, and never below 20.
        int room = graphics.guiWidth() - PAD_X * 3;
        List<Line> out = new ArrayList<>();
        for (Line line : lines) {
            float scale = osd ? OsdText.scale(graphics, line.scale()) : line.scale();
            int width = (int) (room / scale);
            width = Math.max(20, width);
            // Lines that fit are kept as they are; longer ones are split by the font's splitter,
            // trimmed, and keep their colour and scale.
            if (font.width(line.text()) <= width) {
                out.add(line);
                continue;
            }
            for (FormattedText part : font.getSplitter().splitLines(line.text(), width, Style.EMPTY)) {
                out.add(new Line(part.getString().strip(), line.color(), line.scale()));
            }
        }
        return out;
    }

    private static float draw(GuiGraphicsExtractor graphics, Font font, List<Line> unwrapped, int centerX, float y,
            boolean osd, int accent) {
        // Returning y unchanged lets the next block start where this one would have.
        if (unwrapped.isEmpty()) {
            return y;
        }

        List<Line> lines = wrap(graphics, font, unwrapped, osd);

        // OSD mode draws no panel; the cursor moves down by each line's scaled height plus a
        // 3-unit gap at OSD scale, and the end cursor is returned.
        if (osd) {
            float cursor = y;
            for (Line line : lines) {
                float scale = OsdText.scale(graphics, line.scale());
                OsdText.drawCentered(graphics, font, line.text(), centerX, cursor, scale, line.color());
                cursor += OsdText.height(scale) + 3f * OsdText.scale(graphics, 1.0f);
            }
            return cursor;
        }

        int width = 0;
        int height = 0;
        for (Line line : lines) {
            width = Math.max(width, Math.round(font.width(line.text()) * line.scale()));
            height += Math.round(LINE * line.scale());
        }
        int half = width / 2 + PAD_X;
        int top = Math.round(y);
        // Six extra pixels are added below the text, and the text starts 4 px below the top.
        int bottom = top + height + 6;
        if (accent != 0) {
            // A non-zero accent tints the panel; otherwise the plain notice background.
            ThemeDraw.notice(graphics, centerX - half, top, centerX + half, bottom, accent | 0xFF000000, 1.0f);
        } else {
            ThemeDraw.notice(graphics, centerX - half, top, centerX + half, bottom, NOTICE_BG, 0.85f);
        }

        int cursor = top + 4;
        for (Line line : lines) {
            // Enlarged lines are drawn through a pushed pose translated to the line's centre and
            // scaled, then popped, so later lines are not affected by the scale.
            if (line.scale() > 1.0f) {
                Matrix3x2fStack pose = graphics.pose();
                pose.pushMatrix();
                pose.translate(centerX + 1, cursor);
                pose.scale(line.scale(), line.scale());
                graphics.centeredText(font, Component.literal(line.text()), 0, 0, line.color());
                pose.popMatrix();
            } else {
                ThemeText.textCentered(graphics, font, line.text(), centerX + 1, cursor, line.color());
            }
            cursor += Math.round(LINE * line.scale());
        }
        // The panel's bottom edge, rather than the text cursor, is returned, so the next block
        // starts below the padding.
        return bottom;
    }
}
