package de.synetra.propwash.zone.client;

import de.synetra.propwash.drone.client.PilotSession;
import de.synetra.propwash.osd.OsdGrid;
import de.synetra.propwash.osd.client.OsdHud;
import de.synetra.propwash.osd.client.OsdText;
import de.synetra.propwash.race.MessageWrap;
import de.synetra.propwash.ui.client.theme.ThemeDraw;
import de.synetra.propwash.zone.Zone;
import de.synetra.propwash.zone.ZoneText;

import java.util.List;
import java.util.Locale;
import java.util.Objects;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.util.ARGB;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Util;

import org.jspecify.annotations.Nullable;

/**
 * Shows a short notice while piloting when the drone enters or leaves a zone: on an OSD row in FPV, otherwise as a
 * card on the screen.
 */
public final class ZoneHud {
    /** How long a notice stays up. */
    public static final long SHOW_NANOS = 3_500_000_000L;
    /** Fade-out time at the end of a notice. */
    public static final long FADE_NANOS = 700_000_000L;

    /** The OSD row the notice is drawn on in FPV. */
    public static final int OSD_ROW = 5;

    /** One enter/leave notice; {@code until} is its expiry in nanos. */
    public record Notice(Component title, Component detail, int rgb, long until) {}

    private ZoneHud() {}

    /**
     * A running count of notices shown; every call to show adds one.
     */
    public static int shown() { return shown; }

    private static @Nullable Notice notice;
    private static int shown;
    /**
     * -1 means there is no reading yet; 0 means the drone is in no zone, matching the id used at
     * tick.
     */
    private static int lastTop = -1;
    private static String lastName = "";

    /** The live notice, or null once it has aged out. */
    public static @Nullable Notice notice() {
        Notice current = notice;
        return current != null && current.until > Util.getNanos() ? current : null;
    }

    /**
     * Forgets the notice and the last seen zone.
     */
    static void clear() {
        notice = null;
        lastTop = -1;
        lastName = "";
    }

    /**
     * Shows a notice whenever the top zone around the piloted drone changes.
     */
    static void tick(Minecraft mc) {
        PilotSession pilot = PilotSession.INSTANCE;
        if (!pilot.isActive() || pilot.sim() == null) {
            // Resetting to no reading means the next pilot session's first reading does not
            // produce a leave notice.
            lastTop = -1;
            lastName = "";
            return;
        }
        Zone top = pilot.zoneResolution().top();
        int id = top == null ? 0 : top.id();
        if (id == lastTop) {
            // With the same id, only the stored name is refreshed and no notice is shown.
            if (top != null) { lastName = top.name(); } // follow renames
            return;
        }
        boolean first = lastTop == -1;
        lastTop = id;
        if (top != null) {
            show(entered(top));
        } else if (!first) { // the first reading starts from nowhere, so it isn't an exit
            // The leave notice uses the last name seen. Its expiry of 0 is replaced by show.
            show(new Notice(Component.translatable("propwash.zone.hud.left", lastName),
                    Component.translatable("propwash.zone.hud.world"), 0xD8D8D8, 0));
        }
        lastName = top == null ? "" : top.name();
    }

    /** The notice for entering a zone. */
    public static Notice entered(Zone zone) {
        Component kind = ZoneText.kind(zone);
        Component detail = zone.overrides().isEmpty()
                ? kind
                : Component.translatable("propwash.zone.hud.detail", ZoneText.overrides(zone), kind);
        return new Notice(Component.translatable("propwash.zone.hud.entered", zone.name()), detail,
                ZoneRenderer.color(zone), 0);
    }

    /**
     * Shows the notice for {@link #SHOW_NANOS} from now.
     */
    public static void show(Notice next) {
        // Any current notice is replaced outright and its timer restarts.
        notice = new Notice(next.title, next.detail, next.rgb, Util.getNanos() + SHOW_NANOS);
        shown++;
    }

    public static void extract(GuiGraphicsExtractor graphics, DeltaTracker deltaTracker) {
        Notice current = notice();
        Minecraft mc = Minecraft.getInstance();
        if (current == null || mc.player == null || !PilotSession.INSTANCE.isActive()) { return; }

        long left = current.until - Util.getNanos();
        // The envelope stays at 1 until the last 700 ms, then falls linearly. For example, 350 ms
        // left gives 0.5 and an alpha of 128.
        float envelope = Math.min(1f, left / (float) FADE_NANOS);
        // Alpha never drops below 0x10 while the notice is live.
        int alpha = Math.max(0x10, Math.round(envelope * 0xFF));
        Font font = mc.font;
        int center = graphics.guiWidth() / 2;

        if (PilotSession.INSTANCE.isFpv()) {
            // In FPV the notice is drawn as OSD text: the title in the zone color, the detail white.
            OsdGrid grid = OsdHud.grid(graphics.guiWidth(), graphics.guiHeight());
            float scale = OsdText.scale(graphics, 1f);
            float y = grid.cellTop(OSD_ROW);
            // The wrap width leaves one grid cell free on each side.
            float width = grid.width() - 2 * grid.cellWidth(); // one cell free on each side
            // The line pitch is the scaled text height plus 3 scaled units.
            float pitch = OsdText.height(scale) + 3 * scale;
            for (String line : MessageWrap.wrap(current.title.getString().toUpperCase(Locale.ROOT), width,
                    s -> OsdText.width(font, s, scale))) {
                OsdText.drawCentered(graphics, font, line, center, y, scale, ARGB.color(alpha, current.rgb));
                y += pitch;
            }
            for (String line : MessageWrap.wrap(current.detail.getString().toUpperCase(Locale.ROOT), width,
                    s -> OsdText.width(font, s, scale))) {
                OsdText.drawCentered(graphics, font, line, center, y, scale, ARGB.color(alpha, 0xFFFFFF));
                y += pitch;
            }
            return;
        }

        // For example, a gui width of 400 gives 400 - 16 - 16 = 368; below a width of 112 the
        // floor of 80 applies.
        int maxWidth = Math.max(MIN_WIDTH, graphics.guiWidth() - MARGIN_X * 2 - PAD_X * 2);
        List<FormattedCharSequence> title = font.split(current.title, maxWidth);
        List<FormattedCharSequence> detail = font.split(current.detail, maxWidth);
        int inner = 0;
        for (FormattedCharSequence line : title) { inner = Math.max(inner, font.width(line)); }
        for (FormattedCharSequence line : detail) { inner = Math.max(inner, font.width(line)); }
        // The card spans from the centre by half the widest line plus the padding on each side.
        int half = inner / 2 + PAD_X;
        int lines = title.size() + detail.size();
        int top = graphics.guiHeight() / 4;
        // PAD_X also serves as vertical padding, half above and half below. For example, 2 lines
        // of height 9 give a card 18 + 2 + 8 = 28 tall.
        int bottom = top + lines * font.lineHeight + LINE_GAP * Math.max(0, lines - 1) + PAD_X;

        // The card colour is opaque, and the envelope carries the fade.
        ThemeDraw.notice(graphics, center - half, top, center + half, bottom, ARGB.opaque(current.rgb), envelope);

        int y = top + PAD_X / 2;
        for (FormattedCharSequence line : title) {
            graphics.centeredText(font, line, center, y, ARGB.color(alpha, current.rgb));
            y += font.lineHeight + LINE_GAP;
        }
        for (FormattedCharSequence line : detail) {
            graphics.centeredText(font, line, center, y, ARGB.color(alpha, 0xE8E8E8));
            y += font.lineHeight + LINE_GAP;
        }
    }

    /**
     * PAD_X is used both horizontally and vertically on the card.
     */
    private static final int PAD_X = 8;
    private static final int LINE_GAP = 2;
    private static final int MARGIN_X = 8;
    private static final int MIN_WIDTH = 80;
}
