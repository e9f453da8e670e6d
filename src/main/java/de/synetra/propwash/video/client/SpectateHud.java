package de.synetra.propwash.video.client;

import de.synetra.propwash.Constants;
import de.synetra.propwash.drone.client.FpvView;
import de.synetra.propwash.osd.OsdGrid;
import de.synetra.propwash.osd.client.OsdHud;
import de.synetra.propwash.ui.client.theme.ThemeDraw;
import de.synetra.propwash.ui.client.theme.ThemeText;
import de.synetra.propwash.ui.client.theme.ThemedScreen;
import de.synetra.propwash.video.net.ChannelListS2C;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Util;

import org.jspecify.annotations.Nullable;

/**
 * The spectate banner: which channel is watched and who flies it, or a searching card while no
 * channel is being watched. The banner sits centred on the third OSD row.
 */
public final class SpectateHud {
    public static final Identifier ID = Constants.id("spectate");

    /** How long after watching starts the cycle hint is shown. */
    public static final long HINT_NANOS = 6_000_000_000L;

    /** The OSD row the banner rides. */
    private static final int BANNER_ROW = 3;

    private static final int PAD_X = 8;
    private static final int PAD_Y = 4;
    private static final int PANEL_MARGIN = 12;

    /** Count of drawn frames and the last banner text drawn. */
    private static int renderedFrames;
    /**
     * Empty until the first banner or card is drawn.
     */
    private static String lastBanner = "";

    private SpectateHud() {
    }

    public static int renderedFrames() {
        return renderedFrames;
    }

    public static String lastBanner() {
        return lastBanner;
    }

    /** Draws the banner while a spectate session is active and no themed screen is open. */
    public static void extract(GuiGraphicsExtractor graphics, DeltaTracker deltaTracker) {
        SpectateSession session = SpectateSession.INSTANCE;
        Minecraft minecraft = Minecraft.getInstance();
        // With a themed screen open nothing is drawn and neither counter nor text changes.
        if (!session.active() || minecraft.gui.screen() instanceof ThemedScreen) {
            return;
        }
        Font font = minecraft.font;

        // Draw above everything queued earlier this frame.
        graphics.nextStratum();

        ChannelListS2C.Entry entry = session.targetEntry();
        Component channel = entry != null
                ? SpectateSession.channelName(entry)
                : Component.translatable("propwash.video.channel.unassigned");
        // Only FPV spectating in the WATCHING phase shows the banner; every other active state
        // shows the searching card.
        if (FpvView.spectating() && session.phase() == SpectateSession.Phase.WATCHING) {
            if (!SpectateConfig.get().showBanner) {
                // A hidden banner still counts as a drawn frame but keeps the previous text.
                renderedFrames++;
                return;
            }
            Component banner = entry != null
                    ? Component.translatable("propwash.video.spectate.banner",
                            channel, SpectateSession.pilotName(entry), SpectateSession.droneName(entry))
                    : Component.translatable("propwash.video.spectate.banner_short", channel);
            // The cycle hint shows for the first six seconds of watching.
            Component hint = Util.getNanos() - session.watchingSinceNanos() < HINT_NANOS
                    ? Component.translatable("propwash.video.spectate.hint", SpectateKeys.CYCLE.getTranslatedKeyMessage())
                    : null;
            banner(graphics, font, banner, hint);
            lastBanner = banner.getString();
            renderedFrames++;
        } else {
            // The searching card names the channel being waited for.
            Component searching = Component.translatable("propwash.video.spectate.searching", channel);
            banner(graphics, font, searching, null);
            lastBanner = searching.getString();
            renderedFrames++;
        }
    }

    /** The banner's top edge in GUI coordinates. */
    public static int bannerTop(int guiWidth, int guiHeight) {
        // Rounds the same way as the drawn card, so this matches its top edge.
        return Math.round(OsdHud.grid(guiWidth, guiHeight).cellTop(BANNER_ROW));
    }

    /** The card: one line of caption, with the optional hint below it, centred on the OSD grid
     *  at the banner row. */
    private static void banner(GuiGraphicsExtractor graphics, Font font, Component caption,
            @Nullable Component hint) {
        OsdGrid grid = OsdHud.grid(graphics.guiWidth(), graphics.guiHeight());
        // Never narrower than 80; a grid 300 wide gives 276, leaving 260 for text.
        int maxWidth = Math.max(80, Math.round(grid.width()) - 2 * PANEL_MARGIN);
        String line = ThemeText.fit(font, caption, maxWidth - 2 * PAD_X);
        String hintLine = hint == null ? null : ThemeText.fit(font, hint, maxWidth - 2 * PAD_X);
        int width = font.width(line);
        if (hintLine != null) {
            width = Math.max(width, font.width(hintLine));
        }
        // A 100-wide text gives a half width of 58 and a card 116 wide.
        int half = width / 2 + PAD_X;
        int centerX = (int) (grid.left() + grid.width() / 2.0F);
        int top = Math.round(grid.cellTop(BANNER_ROW));
        // Adds 11 for the hint line below the caption.
        int bottom = top + 2 * PAD_Y + font.lineHeight + (hintLine == null ? 0 : 11);
        ThemeDraw.notice(graphics, centerX - half, top, centerX + half, bottom, -17664, 1.0F);
        // Text sits one unit right and down of the padded edge.
        ThemeText.textCentered(graphics, font, line, centerX + 1, top + PAD_Y + 1, -1513240);
        if (hintLine != null) {
            ThemeText.textCentered(graphics, font, hintLine,
                    centerX + 1, top + PAD_Y + font.lineHeight + 2, -5197648);
        }
    }
}
