/*
 * Each frame, onFrame feeds the player's health, absorption, air and the current time into one
 * shared PilotBodyAlert and plays a UI hurt sound whenever that update reports a hit. extract then
 * reads the same tracker for the flash strength, the current notice and its alpha, and paints the
 * edges and card from them. Leaving the watched view resets the tracker. The counters and
 * lastNotice only record what was played and drawn, for inspection.
 */
package de.synetra.propwash.drone.client;

import de.synetra.propwash.Constants;
import de.synetra.propwash.drone.PilotBodyAlert;
import de.synetra.propwash.ui.client.theme.Palette;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Util;

/// The pilot body's state while the FPV camera is in use, painted over the view: a red edge
/// flash on every hit and a notice card (hit, critical, air) with a bar. Both read the one
/// tracker ([PilotBodyAlert]).
public final class PilotBodyHud {

    public static final Identifier ID = Constants.id("pilot_body");

    /// Steps of the edge flash, fading quadratically from the screen edge inward.
    public static final int EDGE_STEPS = 12;
    /// Share of the shorter screen axis the flash reaches in.
    public static final float EDGE_SHARE = 0.12f;
    /// Peak alpha of the flash.
    public static final float EDGE_ALPHA = 0.7f;
    /**
     * RGB only; edges ORs each step's alpha into the top byte.
     */
    public static final int EDGE_RED = 0xd01e1e;

    /// Volume of the hit sound.
    public static final float HIT_VOLUME = 0.8f;

    /// Distance from the screen bottom to the card's lower edge.
    public static final int BOTTOM_GAP = 46;
    /**
     * Card layout in GUI pixels: PAD is the top padding and right margin, INSET the left text
     * inset, BAR the bar thickness, LINE the title line height that places the bar.
     */
    private static final int PAD = 4;
    private static final int INSET = 7;
    private static final int BAR = 3;
    private static final int LINE = 11;

    /**
     * Card fill color, whose alpha byte fade then scales by the notice alpha.
     */
    private static final int BODY = Palette.withAlpha(0xFF222222, 0xD8);
    private static final int AIR_BLUE = 0xFF4EA1F3;

    /**
     * The one tracker that onFrame writes and extract reads, so both must run against the same
     * instance.
     */
    private static final PilotBodyAlert ALERT = new PilotBodyAlert();
    private static int hitSounds;
    private static int flashFrames;
    private static int noticeFrames;
    private static PilotBodyAlert.Notice lastNotice = PilotBodyAlert.Notice.NONE;

    private PilotBodyHud() {}

    // --- client spine ------------------------------------------------------

    public static void onFrame(Minecraft mc, DeltaTracker deltaTracker) {
        var player = mc.player;
        // Reset so the tracker keeps no reading from an earlier watched view; lastNotice goes back
        // to NONE for inspection.
        if (player == null || !watching()) {
            ALERT.reset();
            lastNotice = PilotBodyAlert.Notice.NONE;
            return;
        }
        // True only on a frame the tracker judges a hit, so the sound plays once per true and is
        // tallied.
        boolean hit = ALERT.update(player.getHealth(), player.getAbsorptionAmount(), player.getMaxHealth(),
                player.getAirSupply(), player.getMaxAirSupply(), Util.getNanos());
        if (hit) {
            mc.getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.PLAYER_HURT, 1, HIT_VOLUME));
            hitSounds++;
        }
    }

    public static void extract(GuiGraphicsExtractor graphics, DeltaTracker deltaTracker) {
        // Nothing is painted until the tracker reports known readings.
        if (!watching() || !ALERT.known()) return;
        long now = Util.getNanos();

        float flash = ALERT.flash(now);
        if (flash > 0f) {
            edges(graphics, flash);
            flashFrames++;
        }

        var notice = ALERT.notice(now);
        lastNotice = notice;
        if (notice == PilotBodyAlert.Notice.NONE) return;
        float alpha = ALERT.noticeAlpha(now);
        // A fully faded card is neither drawn nor counted in noticeFrames.
        if (alpha <= 0f) return;
        card(graphics, Minecraft.getInstance().font, notice, alpha);
        noticeFrames++;
    }

    /// The pilot's own FPV camera or spectating someone else's drone.
    public static boolean watching() {
        return PilotSession.INSTANCE.isFpv() || FpvView.spectating();
    }

    // --- the flash -----------------------------------------------------------

    private static void edges(GuiGraphicsExtractor g, float strength) {
        int w = g.guiWidth();
        int h = g.guiHeight();
        // On a 427x240 GUI, 240*0.12 = 28.8 rounds to 29; very small screens are held to at least
        // 12 pixels.
        int depth = Math.max(12, Math.round(Math.min(w, h) * EDGE_SHARE));
        for (int i = 0; i < EDGE_STEPS; i++) {
            float fade = 1f - (float) i / EDGE_STEPS;
            // At strength 1, step 0 gives round(255*0.7) = 179, step 6 (fade 0.5) gives 45 and
            // step 11 gives 1, so the flash is strongest at the edge.
            int alpha = Math.round(255f * strength * fade * fade * EDGE_ALPHA);
            if (alpha <= 0) continue;
            int color = (alpha << 24) | EDGE_RED;
            // Integer division tiles the depth into consecutive bands without gaps; with depth 29,
            // step 0 spans rows 0 to 2.
            int a = depth * i / EDGE_STEPS;
            int b = depth * (i + 1) / EDGE_STEPS;
            g.fill(0, a, w, b, color);            // top
            g.fill(0, h - b, w, h - a, color);    // bottom
            // The side strips run from b to h - b, so they leave out the rows that this step's top
            // and bottom strips already cover.
            g.fill(a, b, b, h - b, color);        // left
            g.fill(w - b, b, w - a, h - b, color); // right
        }
    }

    // --- the card --------------------------------------------------------

    private static void card(GuiGraphicsExtractor g, Font font, PilotBodyAlert.Notice notice, float alpha) {
        Component title = switch (notice) {
            case CRITICAL -> Component.translatable("propwash.drone.body.critical");
            case AIR -> Component.translatable("propwash.drone.body.air", ALERT.airPercent());
            default -> Component.translatable("propwash.drone.body.hit");
        };
        int accent = notice == PilotBodyAlert.Notice.AIR ? AIR_BLUE : 0xFFF2665E;
        // At least 120 wide, wider when the title plus its left inset and right padding needs
        // more.
        int width = Math.max(120, font.width(title) + INSET + PAD);
        int height = 24;
        int x = (g.guiWidth() - width) / 2;
        int y = g.guiHeight() - BOTTOM_GAP - height;

        g.fill(x, y, x + width, y + height, fade(BODY, alpha));
        g.outline(x - 1, y - 1, width + 2, height + 2, fade(0xFF383838, alpha));
        // Leading accent bar in the notice's color.
        g.fill(x, y, x + 2, y + height, fade(accent, alpha));

        int textX = x + INSET;
        g.text(font, title, textX, y + PAD, fade(notice == PilotBodyAlert.Notice.HIT ? 0xFFE8E8E8 : accent, alpha), false);

        // One pixel below the title line: y + 4 + 11 + 1 = y + 16, so the 3-pixel bar ends at y +
        // 19 inside the 24-high card.
        int barY = y + PAD + LINE + 1;
        int barW = width - INSET - PAD;
        g.fill(textX, barY, textX + barW, barY + BAR, fade(0xFF121212, alpha));
        // AIR shows air, the other notices show health; at 45 percent air on a 120-wide card, barW
        // = 109 and round(109 * 0.45) = 49 pixels fill.
        float share = notice == PilotBodyAlert.Notice.AIR ? ALERT.airPercent() / 100f : ALERT.healthShare();
        // The clamp keeps the filled part inside the track when the share falls outside [0, 1].
        int filled = Math.round(barW * Math.clamp(share, 0f, 1f));
        if (filled > 0) g.fill(textX, barY, textX + filled, barY + BAR, fade(accent, alpha));
    }

    /// Scales the color's alpha byte by `alpha`, clamped to [0, 1].
    private static int fade(int color, float alpha) {
        // For 0xFF383838 at alpha 0.5, 255 * 0.5 = 127.5 rounds to 128, giving 0x80383838.
        int a = Math.round((color >>> 24 & 0xFF) * Math.clamp(alpha, 0f, 1f));
        return a << 24 | color & 0x00FFFFFF;
    }

    // --- tallies ------------------------------------------------------------

    public static PilotBodyAlert alert() {
        return ALERT;
    }

    public static int hitSounds() {
        return hitSounds;
    }

    public static int flashFrames() {
        return flashFrames;
    }

    public static int noticeFrames() {
        return noticeFrames;
    }

    public static PilotBodyAlert.Notice lastNotice() {
        return lastNotice;
    }
}
