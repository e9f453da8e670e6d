/*
 * Samples OSD data and paints the radio-mode pilot card from it. onFrame samples a line-of-sight
 * OSD source into one shared sampler, onDisconnect resets it, and extract reads the latest data to
 * paint a fixed-size card at the top-left margin. extract places five rows at fixed y offsets (0,
 * 12, 30, 42, 54) inside the 64-pixel card and passes one blink phase to the rows that flash.
 * Nothing is drawn while the data is inactive or the goggles blackout is active, and
 * renderedFrames counts only the frames that drew.
 */
package de.synetra.propwash.osd.client;

import de.synetra.propwash.Constants;
import de.synetra.propwash.build.PartNames;
import de.synetra.propwash.content.Batteries;
import de.synetra.propwash.drone.client.PilotSession;
import de.synetra.propwash.input.RadioSource;
import de.synetra.propwash.input.RadioState;
import de.synetra.propwash.osd.OsdData;
import de.synetra.propwash.osd.OsdFormat;
import de.synetra.propwash.osd.OsdSampler;
import de.synetra.propwash.sim.HoldMode;
import de.synetra.propwash.ui.client.theme.Palette;
import de.synetra.propwash.ui.client.theme.ThemeText;
import de.synetra.propwash.video.client.GogglesBlackout;

import java.util.Locale;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Util;

/**
 * Radio-mode pilot HUD: a top-left card with the craft name, link quality,
 * pack voltage, battery, arm state, flight mode, flight time, distance and a
 * status line.
 */
public final class RadioHud {
    public static final Identifier ID = Constants.id("radio");

    public static final int WIDTH = 140;
    public static final int HEIGHT = 64;
    public static final int MARGIN = 6;

    private static final int BODY = Palette.withAlpha(0xFF222222, 230);
    private static final int HEADER_BAR = Palette.withAlpha(0xFF2B2B2B, 240);
    private static final int LINK_OFF = 0xFF4C4C4C;
    private static final String KEY = "propwash.osd.radio.";

    /**
     * Written by onFrame and read by extract and active, so the card shows whatever the last
     * sample produced.
     */
    private static final OsdSampler SAMPLER = new OsdSampler(new LosOsdSource());
    private static int renderedFrames;

    private RadioHud() {}

    public static void onFrame(Minecraft minecraft, DeltaTracker deltaTracker) {
        SAMPLER.sample(Util.getNanos());
    }

    public static void onDisconnect(Minecraft minecraft) {
        SAMPLER.reset();
    }

    public static boolean active() {
        return SAMPLER.data().active;
    }

    public static int renderedFrames() {
        return renderedFrames;
    }

    public static void extract(GuiGraphicsExtractor graphics, DeltaTracker deltaTracker) {
        OsdData d = SAMPLER.data();
        if (!d.active || GogglesBlackout.active()) return;

        Minecraft mc = Minecraft.getInstance();
        Font font = mc.font;
        int x = MARGIN, y = MARGIN;

        graphics.fill(x, y, x + WIDTH, y + HEIGHT, BODY);
        // The outline sits one pixel outside the card on every side.
        graphics.outline(x - 1, y - 1, WIDTH + 2, HEIGHT + 2, 0xFF383838);

        // This gives four half-phases per second: blinkSeconds 0.3 gives 1 (off) and 0.6 gives 2
        // (on), so the blink toggles every 0.25 s.
        boolean blinkOn = (long) (d.blinkSeconds * 4.0) % 2L == 0L;

        header(graphics, font, d, x, y);
        battery(graphics, font, d, x, y + 12, blinkOn);
        armed(graphics, font, d, x, y + 30);
        timer(graphics, font, d, mc.player, x, y + 42);
        status(graphics, font, d, x, y + 54, blinkOn);

        renderedFrames++;
    }

    private static void header(GuiGraphicsExtractor g, Font font, OsdData d, int x, int y) {
        g.fill(x, y, x + WIDTH, y + 10, HEADER_BAR);
        g.fill(x, y, x + 2, y + 10, 0xFFFFBB00);
        g.fill(x, y + 10, x + WIDTH, y + 11, 0xFF383838);

        // When the sampled data has no craft name, the piloted drone's name is used instead.
        String name = d.craftName != null && !d.craftName.isEmpty() ? d.craftName : modelName();

        int lq = (int) Math.round(Math.max(0.0, Math.min(1.0, d.linkStrength)) * 100.0);
        String link = "LQ " + lq;
        // There are no bars at 0, otherwise 1 + lq/25 capped at 4; for example lq 10 gives 1, 50
        // gives 3, and 75 or 100 give 4.
        int bars = lq <= 0 ? 0 : Math.min(4, 1 + lq / 25);
        // Four 2 px bars at a 3 px pitch span 11 px, which leaves a 3 px inset from the right
        // edge.
        int barsX = x + WIDTH - 3 - 11;
        for (int i = 0; i < 4; i++) {
            // Bar heights are 2, 4, 6 and 8, each rising from the baseline at y+9.
            int h = 2 + i * 2;
            int color = i < bars ? 0xFFFFBB00 : LINK_OFF;
            g.fill(barsX + i * 3, y + 9 - h, barsX + i * 3 + 2, y + 9, color);
        }
        int linkWidth = font.width(link);
        int linkX = barsX - 3 - linkWidth;
        g.text(font, link, linkX, y + 1, 0xFFB0B0B0, false);
        // The name gets the space from its 5 px inset up to 3 px before the link text.
        ThemeText.fitted(g, font, name, x + 5, y + 1, linkX - x - 8, 0xFFE8E8E8);
    }

    private static String modelName() {
        PilotSession session = PilotSession.INSTANCE;
        if (session.drone() != null) {
            Component custom = session.drone().getCustomName();
            if (custom != null && !custom.getString().isBlank()) return custom.getString();
            // No custom name: fall back to the frame's short model name.
            return PartNames.frameShort(session.drone().build().frame()).getString();
        }
        // The name is empty when no drone is being piloted.
        return "";
    }

    private static void battery(GuiGraphicsExtractor g, Font font, OsdData d, int x, int y, boolean blinkOn) {
        String volts = Double.isFinite(d.packVoltage)
                ? String.format(Locale.ROOT, "%.1fV", d.packVoltage) : "--.-V";
        g.pose().pushMatrix();
        g.pose().translate(x + 3, y + 1);
        // The voltage is drawn at double size, and the push/pop pair keeps this transform from
        // affecting later rows.
        g.pose().scale(2.0f, 2.0f);
        g.text(font, volts, 0, 0, charge(d) < 0.20 ? 0xFFF2665E : 0xFFE8E8E8, false);
        g.pose().popMatrix();

        double charge = charge(d);
        String percent = Component.translatable(
                "propwash.osd.editor.percent", Math.round(charge * 100.0)).getString();
        int right = x + WIDTH - 3;
        g.text(font, percent, right - font.width(percent), y + 1, 0xFFB0B0B0, false);

        int barX = right - 40, barY = y + 11;
        g.fill(barX, barY, barX + 40, barY + 5, 0xFF121212);
        g.outline(barX, barY, 40, 5, LINK_OFF);
        // Below 20% the bar blinks.
        boolean show = charge >= 0.20 || blinkOn;
        // The inner fill is 38 px wide after the 1 px border on each side, so charge 0.5 fills 19
        // px.
        int filled = (int) Math.round((40 - 2) * charge);
        if (show && filled > 0) {
            // The battery bar colour is forced to full opacity.
            int fill = 0xFF000000 | Batteries.barColor((float) charge);
            g.fill(barX + 1, barY + 1, barX + 1 + filled, barY + 4, fill);
        }
    }

    private static double charge(OsdData d) {
        // A NaN or infinite charge counts as 0, which also turns the voltage text red.
        return Double.isFinite(d.chargeFraction) ? Math.max(0.0, Math.min(1.0, d.chargeFraction)) : 0.0;
    }

    private static void armed(GuiGraphicsExtractor g, Font font, OsdData d, int x, int y) {
        Component label = Component.translatable(KEY + (d.armed ? "armed" : "disarmed"));
        // The badge is 2 px wider than its label on each side.
        int width = font.width(label) + 4;
        g.fill(x + 2, y, x + 2 + width, y + 10, d.armed ? 0xFF3A1A18 : 0xFF1F3A1F);
        g.text(font, label, x + 4, y + 1, d.armed ? 0xFFF2665E : 0xFF5BC85B, false);

        // Any hold mode other than OFF replaces the flight mode name, and the 3D key prefix
        // applies only when there is no hold; turtle overrides both.
        String modeKey = d.holdMode == HoldMode.OFF ? d.mode.name() : d.holdMode.name();
        String prefix = d.mode3d && d.holdMode == HoldMode.OFF
                ? "propwash.osd.mode_3d." : "propwash.osd.mode.";
        Component mode = d.turtle ? Component.translatable("propwash.osd.mode.turtle")
                : Component.translatable(prefix + modeKey.toLowerCase(Locale.ROOT));
        g.text(font, mode, x + WIDTH - 3 - font.width(mode), y + 1, 0xFFFFBB00, false);
        if (d.mode3d) {
            Component throttle = Component.translatable("propwash.osd.label.throttle").append(" ")
                    .append(OsdFormat.signedPercentText(OsdFormat.signedPercent(d.throttle)));
            // The throttle readout appears only in 3D mode, placed 6 px right of the arm badge.
            g.text(font, throttle, x + 2 + width + 6, y + 1, 0xFFE8E8E8, false);
        }
    }

    private static void timer(GuiGraphicsExtractor g, Font font, OsdData d, LocalPlayer player, int x, int y) {
        // A negative flight time clamps to zero; for example 125.7 s truncates to 125 and shows
        // 02:05.
        long seconds = (long) Math.max(0.0, d.flightSeconds);
        String time = String.format(Locale.ROOT, "%02d:%02d", seconds / 60L, seconds % 60L);
        g.text(font, Component.translatable(KEY + "timer", time), x + 3, y + 1, 0xFFE8E8E8, false);
        if (player != null && d.hasPosition) {
            double dx = d.x - player.getX();
            double dy = d.y - player.getY();
            double dz = d.z - player.getZ();
            // This is the straight-line distance between the player and the sampled craft
            // position, rounded to a whole number.
            long distance = Math.round(Math.sqrt(dx * dx + dy * dy + dz * dz));
            Component text = Component.translatable(KEY + "distance", distance);
            g.text(font, text, x + WIDTH - 3 - font.width(text), y + 1, 0xFFE8E8E8, false);
        }
    }

    private static void status(GuiGraphicsExtractor g, Font font, OsdData d, int x, int y, boolean blinkOn) {
        // With keyboard input or no controller connected, the card says so
        // instead of showing link state.
        boolean keyboard = RadioState.INSTANCE.source() == RadioSource.KEYBOARD
                || !RadioState.INSTANCE.connected();
        Component text;
        // The branch order sets priority: a lost link on a connected controller comes first, then
        // rescue, then the keyboard notice, then altitude, and with none of these the line stays
        // empty.
        if (!keyboard && d.linkStrength <= 0.0) {
            // Returning during the off phase makes the no-link text flash.
            if (!blinkOn) return;
            text = Component.translatable(KEY + "no_link");
        } else if (d.rescueActive) {
            text = Component.translatable(KEY + "rescue", d.rescuePhase);
        } else if (keyboard) {
            text = Component.translatable(KEY + "keyboard");
        } else if (Double.isFinite(d.altitude)) {
            text = Component.translatable(KEY + "height", Math.round(d.altitude));
        } else {
            return;
        }
        // The text is fitted to the card width minus 3 px on each side.
        ThemeText.fitted(g, font, text.getString(), x + 3, y + 1, WIDTH - 6, 0xFFB0B0B0);
    }
}
