package de.synetra.propwash.race.client;

import de.synetra.propwash.drone.client.PilotSession;
import de.synetra.propwash.osd.OsdGrid;
import de.synetra.propwash.osd.client.OsdHud;
import de.synetra.propwash.osd.client.OsdText;
import de.synetra.propwash.race.MessageWrap;
import de.synetra.propwash.race.StartLights;
import de.synetra.propwash.ui.client.theme.ThemeDraw;
import de.synetra.propwash.ui.client.theme.ThemeText;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.util.ARGB;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Util;

import org.joml.Matrix3x2fStack;
import org.jspecify.annotations.Nullable;

/**
 * Client-side race messages, countdown banner, lobby prompt and start lights. Each message line
 * carries its own colour. Turned off entirely by the {@code showMessages} race config option.
 */
public final class RaceHud {

    public static final int WHITE = 0xFFFFFF;
    public static final int GREEN = 0x55FF77;
    public static final int RED = 0xFF5555;
    public static final int YELLOW = 0xFFE066;
    public static final int GRAY = 0xBBBBBB;
    public static final int GOLD = 0xFFAA00;

    private static final int MAX_LINES = 4;
    /** Top of the message column in VANILLA mode (GUI px). */
    private static final int TOAST_TOP = 6;
    private static final int TOAST_PAD_X = 7;
    private static final int TOAST_HEIGHT = 16;
    private static final int TOAST_GAP = 3;
    private static final int TOAST_MARGIN_X = 8;
    private static final int TOAST_MIN_WIDTH = 80;
    private static final int TOAST_LINE_GAP = 1;
    /** The OSD row the messages start at. */
    private static final int OSD_ROW = 11;
    /** The OSD row the assisted-run tag sits on, above the race messages. */
    private static final int ASSIST_ROW = 4;
    /** Height of the assisted-run badge. */
    private static final int ASSIST_HEIGHT = 12;
    private static final long MESSAGE_NANOS = 3_000_000_000L;
    /** The message fade window. */
    private static final long FADE_NANOS = 600_000_000L;

    /** Start-light lamp dimensions / spacing, in design (GUI) pixels. */
    private static final int LAMP_SIZE = 14;
    private static final int LAMP_GAP = 5;
    private static final int LAMP_PAD = 5;

    private static final int LAMP_RED = 0xFFE53935;
    private static final int LAMP_GREEN = 0xFF43E06A;
    private static final int LAMP_AMBER = 0xFFFFA726;

    /**
     * until is an absolute Util.getNanos() deadline, not a duration.
     */
    private record Line(Component text, int rgb, long until) {}

    private static final Deque<Line> LINES = new ArrayDeque<>();
    private static @Nullable Component big;
    private static int bigColor = WHITE;
    private static long bigUntil;

    private RaceHud() {}

    public static void message(Component text, int rgb) {
        message(text, rgb, MESSAGE_NANOS);
    }

    public static void message(Component text, int rgb, long durationNanos) {
        // Newest goes to the front, and the oldest lines beyond MAX_LINES are dropped from the
        // back.
        LINES.addFirst(new Line(text, rgb, Util.getNanos() + durationNanos));
        while (LINES.size() > MAX_LINES) {
            LINES.removeLast();
        }
    }

    /** Shows a large centred banner; a later call replaces it. */
    public static void big(Component text, int rgb, long durationNanos) {
        big = text;
        bigColor = rgb;
        bigUntil = Util.getNanos() + durationNanos;
    }

    /**
     * The messages currently on show, newest first. Built fresh per call.
     */
    public static List<Component> recentMessages() {
        List<Component> out = new ArrayList<>();
        for (Line line : LINES) {
            out.add(line.text());
        }
        return out;
    }

    /** Drops every on-screen message and the banner. */
    public static void clear() {
        LINES.clear();
        big = null;
        // Clearing bigUntil too means a banner cannot reappear from a stale deadline.
        bigUntil = 0L;
    }

    /**
     * The start-light lamps — red while counting down (amber after a false start), green for a
     * second once the race is live. Only drawn while a start is pending or just gone.
     */
    private static void extractLights(GuiGraphicsExtractor graphics, int centerX, int top) {
        ClientRaceTracker client = ClientRaceTracker.INSTANCE;
        long remaining = client.tracker().countdownRemainingNanos(client.now());
        long total = client.countdownTotalNanos();
        // A negative remaining time means no countdown; zero still counts as running.
        boolean countdown = remaining >= 0;
        // Green shows only for the first second after the start, and only while racing.
        boolean go = !countdown && client.tracker().racing() && client.sinceGoNanos() < 1_000_000_000L;
        if (!countdown && !go) {
            return;
        }
        int lamps = StartLights.lamps(total);
        // On green every lamp is lit. During the countdown StartLights decides how many are lit.
        int lit = countdown ? StartLights.lit(total, remaining) : lamps;
        int color = go ? LAMP_GREEN : (client.tracker().falseStarted() ? LAMP_AMBER : LAMP_RED);

        // For example, 5 lamps give 5 * 14 + 4 * 5 + 2 * 5 = 100 px.
        int width = lamps * LAMP_SIZE + (lamps - 1) * LAMP_GAP + 2 * LAMP_PAD;
        int left = centerX - width / 2;
        ThemeDraw.framedBox(graphics, left, top,
                left + width, top + LAMP_SIZE + 2 * LAMP_PAD, 0xFF1A1A1A, 0xFF4C4C4C);
        for (int i = 0; i < lamps; i++) {
            int x = left + LAMP_PAD + i * (LAMP_SIZE + LAMP_GAP);
            // Unlit lamps get colour 0.
            ThemeDraw.lamp(graphics, x, top + LAMP_PAD, LAMP_SIZE, LAMP_SIZE, i < lit ? color : 0);
        }
    }

    /**
     * The pre-race <em>lobby</em> prompt — course, the names gathered so far and a ticking window.
     * OSD mode draws it as plain OSD text; VANILLA mode as a small centred plate. Only shown while
     * gathering pilots, before the countdown starts.
     */
    private static void extractLobby(GuiGraphicsExtractor graphics, Font font, int centerX, boolean osd) {
        ClientRaceTracker client = ClientRaceTracker.INSTANCE;
        List<String> pilots = client.lobbyPilots();
        // The lobby prompt shows only with at least one pilot gathered, no countdown active and no
        // race running.
        if (pilots.isEmpty() || client.countdownActive() || client.tracker().racing()) {
            return;
        }
        // Rounds up to whole seconds, so 4.2 s left shows 5, and anything from 1 ns to 1 s shows
        // 1.
        long seconds = (client.lobbyRemainingNanos() + 999_999_999L) / 1_000_000_000L;
        Component head = client.lobbyMember()
                ? Component.translatable("propwash.race.lobby.waiting",
                client.lobbyCourse(), pilots.size(), seconds)
                : Component.translatable("propwash.race.lobby.open", client.lobbyCourse(), pilots.size());
        Component names = Component.literal(String.join(", ", pilots));
        int y = (int) (graphics.guiHeight() * 0.72f);
        if (osd) {
            float scale = OsdText.scale(graphics, 1.0f);
            OsdText.drawCentered(graphics, font, head.getString(), centerX, y, scale, ARGB.opaque(YELLOW));
            OsdText.drawCentered(graphics, font, names.getString(), centerX,
                    y + OsdText.height(scale) + 3 * scale, scale, ARGB.opaque(GRAY));
            return;
        }
        // The plate is sized to the wider of the heading and the name list.
        int half = Math.max(font.width(head), font.width(names)) / 2 + TOAST_PAD_X;
        ThemeDraw.notice(graphics, centerX - half, y - 3,
                centerX + half, y + font.lineHeight * 2 + 6, ARGB.opaque(YELLOW), 1.0f);
        ThemeText.textCentered(graphics, font, head, centerX + 1, y + 1, ARGB.opaque(YELLOW));
        ThemeText.textCentered(graphics, font, names, centerX + 1, y + font.lineHeight + 3, 0xFFB0B0B0);
    }

    /**
     * Whether the assisted-run tag shows: racing, the running lap was assisted and assisted laps
     * are saved.
     */
    public static boolean showsAssistTag() {
        ClientRaceTracker client = ClientRaceTracker.INSTANCE;
        return client.tracker().racing() && client.lapAssisted() && ClientRaceTracker.savesAssisted();
    }

    public static void extract(GuiGraphicsExtractor graphics, DeltaTracker deltaTracker) {
        Minecraft mc = Minecraft.getInstance();
        // Nothing race-related draws without a player or with showMessages off, including lights
        // and the countdown.
        if (mc.player == null || !RaceConfig.CONFIG.get().showMessages) {
            return;
        }
        long now = Util.getNanos();
        Font font = mc.font;
        boolean osd = PilotSession.INSTANCE.isFpv();
        if (osd) {
            graphics.nextStratum();
        }
        int centerX = graphics.guiWidth() / 2;
        int baseY = (int) (graphics.guiHeight() * 0.28f);

        if (RaceConfig.CONFIG.get().startLights) {
            // The lamps hang just above the banner.
            extractLights(graphics, centerX, baseY - 2 * font.lineHeight - 6 - LAMP_SIZE - 2 * LAMP_PAD - 6);
        }

        extractLobby(graphics, font, centerX, osd);

        // The big banner is the countdown while it runs, else the transient banner.
        Component bigText = null;
        int bigRgb = bigColor;
        // The countdown is read against the tracker's clock (client.now()). Banner and message
        // expiry use Util.getNanos().
        long countdown = ClientRaceTracker.INSTANCE.tracker().countdownRemainingNanos(ClientRaceTracker.INSTANCE.now());
        if (countdown >= 0) {
            long seconds = (countdown + 999_999_999L) / 1_000_000_000L; // ceil to whole seconds
            // With the ceiling, 2.3 s shows "3", and an exact 0 would show "0", so it is clamped
            // to "1".
            bigText = Component.literal(Long.toString(Math.max(1, seconds)));
            bigRgb = ClientRaceTracker.INSTANCE.tracker().falseStarted() ? RED : YELLOW;
        } else if (big != null && now < bigUntil) {
            bigText = big;
        }
        if (bigText != null) {
            if (osd) {
                // Large OSD text without a backing plate.
                float scale = OsdText.scale(graphics, 3.0f);
                OsdText.drawCentered(graphics, font, bigText.getString(), centerX,
                        baseY - OsdText.height(scale) / 2f, scale, ARGB.opaque(bigRgb));
            } else {
                // The text is drawn at 4x scale, so half its drawn width is font.width * 2.
                int half = font.width(bigText) * 2 + TOAST_PAD_X + 3;
                ThemeDraw.notice(graphics, centerX - half, baseY - font.lineHeight * 2 - 6,
                        centerX + half, baseY + font.lineHeight * 2 + 4, ARGB.opaque(bigRgb), 1.0f);
                Matrix3x2fStack pose = graphics.pose();
                pose.pushMatrix();
                pose.translate(centerX, baseY);
                pose.scale(4, 4);
                // In the scaled pose, -lineHeight / 2 centres the glyphs vertically on baseY.
                graphics.centeredText(font, bigText, 0, -font.lineHeight / 2, ARGB.opaque(bigRgb));
                pose.popMatrix();
            }
        }

        // Assisted-run tag then the race message stack. In OSD mode the messages start at an OSD
        // grid row, wrap to the grid width less a cell on each side and draw without plates.
        float osdScale = osd ? OsdText.scale(graphics, 1.0f) : 1.0f;
        float y = osd ? OsdHud.grid(graphics.guiWidth(), graphics.guiHeight()).cellTop(OSD_ROW) : TOAST_TOP;
        if (showsAssistTag()) {
            Component text = Component.translatable("propwash.race.hud.assisted");
            if (osd) {
                OsdText.drawCentered(graphics, font, text.getString(), centerX,
                        OsdHud.grid(graphics.guiWidth(), graphics.guiHeight()).cellTop(ASSIST_ROW), osdScale,
                        ARGB.opaque(YELLOW));
            } else {
                int half = font.width(text) / 2 + 4;
                ThemeDraw.badge(graphics, font, text, centerX - half, (int) y,
                        (int) y + ASSIST_HEIGHT, 0xFFF0A030, 0xFF1A1A1A);
                // Only the plated tag pushes the message column down. In OSD mode the tag has its
                // own grid row and y stays put.
                y += TOAST_HEIGHT - 1;
            }
        }
        Iterator<Line> iterator = LINES.iterator();
        while (iterator.hasNext()) {
            Line line = iterator.next();
            // Expired lines are removed only here, while drawing, so recentMessages() can still
            // return a timed-out line until the next frame runs this loop.
            long left = line.until - now;
            if (left <= 0) {
                iterator.remove();
                continue;
            }
            // Alpha is full until the last 600 ms, then falls linearly: 300 ms left gives 0.5 and
            // 60 ms gives 0.1.
            float alpha = Math.min(1.0f, left / (float) FADE_NANOS);
            if (osd) {
                OsdGrid grid = OsdHud.grid(graphics.guiWidth(), graphics.guiHeight());
                float scale = osdScale;
                for (String part : MessageWrap.wrap(line.text.getString(),
                        grid.width() - 2 * grid.cellWidth(), text -> OsdText.width(font, text, scale))) {
                    OsdText.drawCentered(graphics, font, part, centerX, y, osdScale,
                            ARGB.color(Math.max(16, (int) (255 * alpha)), line.rgb));
                    y += OsdText.height(osdScale) + 4 * osdScale;
                }
                continue;
            }
            // Wrap width never drops below TOAST_MIN_WIDTH, even if the screen is narrower.
            int room = Math.max(TOAST_MIN_WIDTH, graphics.guiWidth() - TOAST_MARGIN_X * 2 - TOAST_PAD_X * 2);
            List<FormattedCharSequence> parts = font.split(line.text, room);
            int widest = 0;
            for (FormattedCharSequence part : parts) {
                widest = Math.max(widest, font.width(part));
            }
            int half = widest / 2 + TOAST_PAD_X;
            int top = (int) y;
            // One line takes TOAST_HEIGHT, and each extra line adds lineHeight + TOAST_LINE_GAP.
            // With 3 lines and a 9 px font, that is 16 + 2 * 10 = 36.
            int height = TOAST_HEIGHT + Math.max(0, parts.size() - 1) * (font.lineHeight + TOAST_LINE_GAP);
            ThemeDraw.notice(graphics, centerX - half, top, centerX + half, top + height, ARGB.opaque(line.rgb), alpha);
            // This centres the first line inside the 16 px slot: (16 - 9) / 2 + 1 = 4 px down with
            // a 9 px font.
            int textY = top + (TOAST_HEIGHT - font.lineHeight) / 2 + 1;
            // Text alpha is floored at 16 of 255, so a fading line never turns fully invisible
            // before it expires.
            int color = ARGB.color(Math.max(16, (int) (255 * alpha)), line.rgb);
            for (FormattedCharSequence part : parts) {
                graphics.centeredText(font, part, centerX + 1, textY, color);
                textY += font.lineHeight + TOAST_LINE_GAP;
            }
            y += height + TOAST_GAP;
        }
    }
}
