/*
 * Collects add-on HUD elements in a static ordered registry and paints them each frame over the
 * current drone view, whether the player is piloting or spectating. register checks each id and
 * stores the element under it. replacesOsd and extract each build a per-call context from the
 * pilot or spectate session, the OSD data and the on-screen image rectangle, then walk the
 * elements in registration order. Each element call is wrapped so that a RuntimeException skips
 * that element and is logged at most once for the whole class. telemetry converts the OSD snapshot
 * into the FlightTelemetry record that elements read.
 */
package de.synetra.propwash.accessory.client;

import de.synetra.propwash.Constants;
import de.synetra.propwash.api.client.hud.FlightTelemetry;
import de.synetra.propwash.api.client.hud.HudContext;
import de.synetra.propwash.api.client.hud.HudElement;
import de.synetra.propwash.drone.QuadcopterEntity;
import de.synetra.propwash.drone.client.FpvView;
import de.synetra.propwash.drone.client.PilotSession;
import de.synetra.propwash.osd.OsdData;
import de.synetra.propwash.osd.client.LiveOsdSource;
import de.synetra.propwash.osd.client.OsdHud;
import de.synetra.propwash.sim.HoldMode;
import de.synetra.propwash.ui.client.theme.ThemedScreen;
import de.synetra.propwash.video.ImageArea;
import de.synetra.propwash.video.client.FpvImage;
import de.synetra.propwash.video.client.SpectateSession;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.regex.Pattern;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;

import org.jspecify.annotations.Nullable;

/**
 * Client-side add-on HUD service.
 *
 * <p>Elements register by id (namespace required; the {@code propwash:}
 * namespace belongs to the mod) and paint in registration order, each
 * isolated: a throwing element is skipped and warns once.</p>
 */
public final class AddonHud {

    public static final Identifier ID = Constants.id("addon_hud");
    /**
     * Ids must be lowercase namespace:path, with slashes allowed only after the colon; "propwash:"
     * is refused in register.
     */
    private static final Pattern ELEMENT_ID = Pattern.compile("[a-z0-9_.-]+:[a-z0-9_./-]+");

    /**
     * Insertion order is also the paint order.
     */
    private static final Map<String, HudElement> ELEMENTS = new LinkedHashMap<>();
    /** Telemetrie-Puffer für den Sichtflug ohne FPV-Bild. */
    private static final OsdData LOS_DATA = new OsdData();
    /**
     * Fills LOS_DATA when there is no FPV image; both objects are reused every frame rather than
     * reallocated.
     */
    private static final LiveOsdSource LOS_SOURCE = new LiveOsdSource();
    /**
     * Set by register, so replacesOsd and extract can return before building a context when
     * nothing is registered.
     */
    private static volatile boolean any;
    private static int renderedFrames;
    private static boolean failureLogged;

    private AddonHud() {
    }

    /**
     * Throws IllegalArgumentException for a malformed id, an id in the propwash namespace or an id
     * already taken; in each case the map is left unchanged.
     */
    public static synchronized void register(String id, HudElement element) {
        Objects.requireNonNull(id, "id");
        Objects.requireNonNull(element, "element");
        if (!ELEMENT_ID.matcher(id).matches() || id.startsWith("propwash:")) {
            throw new IllegalArgumentException("HUD-Element braucht einen eigenen Namensraum: " + id);
        }
        if (ELEMENTS.putIfAbsent(id, element) != null) {
            throw new IllegalArgumentException("HUD-Element doppelt angemeldet: " + id);
        }
        any = true;
    }

    /** Frames, in denen mindestens ein Element gezeichnet wurde. */
    public static int renderedFrames() {
        return renderedFrames;
    }

    /**
     * Meldet, ob ein aktives Element die eingebaute Anzeige ersetzt.
     */
    public static synchronized boolean replacesOsd() {
        if (!any) {
            return false;
        }
        // This check passes a partial tick of 0, and no element is rendered here.
        Context context = context(Minecraft.getInstance(), 0.0f);
        if (context == null) {
            return false;
        }
        for (HudElement element : ELEMENTS.values()) {
            try {
                // The first active element that asks for replacement decides, and later elements
                // are not consulted.
                if (element.active(context) && element.replacesOsd(context)) {
                    return true;
                }
            } catch (RuntimeException e) {
                logOnce(e);
            }
        }
        return false;
    }

    /** Zeichnet alle aktiven Elemente in den HUD-Pass. */
    public static synchronized void extract(GuiGraphicsExtractor graphics, DeltaTracker deltaTracker) {
        if (!any) {
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        // Über einem eigenen Screen bleibt das Add-on-HUD aus.
        if (minecraft.gui.screen() instanceof ThemedScreen) {
            return;
        }
        Context context = context(minecraft, deltaTracker.getGameTimeDeltaPartialTick(false));
        if (context == null) {
            return;
        }
        boolean drew = false;
        for (HudElement element : ELEMENTS.values()) {
            try {
                if (!element.active(context)) {
                    continue;
                }
                graphics.nextStratum();
                element.render(graphics, context);
                drew = true;
            } catch (RuntimeException e) {
                logOnce(e);
            }
        }
        // A frame is counted only if at least one element's render returned without throwing.
        if (drew) {
            renderedFrames++;
        }
    }

    private static @Nullable Context context(Minecraft minecraft, float partialTick) {
        PilotSession session = PilotSession.INSTANCE;
        boolean fpv = session.isFpv();
        boolean los = session.isLineOfSight();
        // Spectating counts only while no pilot session is active, so a flown drone always takes
        // precedence over the spectated one.
        boolean spectating = !session.isActive() && FpvView.spectating();
        QuadcopterEntity drone = session.isActive()
                ? session.drone()
                : spectating ? SpectateSession.INSTANCE.drone() : null;
        if (drone == null) {
            return null;
        }
        // Mit FPV-Bild die Daten des OSD-Samplers, sonst eine eigene Live-Abfrage.
        OsdData data;
        // Line-of-sight flight resets LOS_DATA before refilling it from LOS_SOURCE, so no field
        // carries over from the previous frame.
        if (fpv || spectating) {
            data = OsdHud.sampler().data();
        } else {
            LOS_DATA.reset();
            LOS_SOURCE.fill(LOS_DATA);
            data = LOS_DATA;
        }
        int width = minecraft.getWindow().getGuiScaledWidth();
        int height = minecraft.getWindow().getGuiScaledHeight();
        int x0 = 0;
        int y0 = 0;
        int x1 = width;
        int y1 = height;
        // Without an FPV image, or when the image is full, the rectangle stays the whole
        // GUI-scaled window.
        if (fpv || spectating) {
            ImageArea area = FpvImage.area();
            if (!area.full()) {
                // Bildbereich von Pixeln in GUI-Koordinaten umrechnen.
                float scale = FpvImage.guiScale();
                // Example: an image at pixel x 200 with width 1280 under GUI scale 2 gives imageX0
                // 100 and imageX1 740.
                x0 = Math.round(area.x() / scale);
                y0 = Math.round(area.y() / scale);
                x1 = Math.round((area.x() + area.width()) / scale);
                y1 = Math.round((area.y() + area.height()) / scale);
            }
        }
        return new Context(drone, fpv, los, spectating, x0, y0, x1, y1, partialTick, telemetry(data), minecraft.font);
    }

    /**
     * Maps an {@code OsdData} snapshot onto the stable telemetry shape — one
     * conversion per frame, shared by every active element. The mode string is
     * resolved here so elements never derive it themselves.
     */
    static FlightTelemetry telemetry(OsdData data) {
        // The mode is rescue first, then any hold mode other than OFF, then the flight mode name,
        // or "ACRO" when no mode is set; for instance, rescue off, hold OFF and mode null yields
        // "ACRO".
        String mode = data.rescueActive ? "RESCUE"
                : data.holdMode == HoldMode.OFF ? data.mode == null ? "ACRO" : data.mode.name()
                : data.holdMode.name();
        // Pitch is negated, so elements receive the opposite sign of pitchDeg; the other fields
        // pass through as they are, and a null assist label becomes an empty Optional.
        return new FlightTelemetry(data.armed, mode, Optional.ofNullable(data.assistLabel),
                data.x, data.y, data.z, data.speed, data.verticalSpeed, data.compassDeg,
                -data.pitchDeg, data.rollDeg, data.throttle, data.packVoltage, data.cellVoltage,
                data.chargeFraction, data.hasHome, data.homeX, data.homeY, data.homeZ,
                data.gpsFix, data.gpsSatellites, data.linkStrength, data.videoSignal, data.flightSeconds,
                data.stickRoll, data.stickPitch, data.stickYaw, data.stickThrottle);
    }

    /**
     * failureLogged is never reset, so after the first failure, later failures from any element go
     * unlogged.
     */
    private static void logOnce(RuntimeException e) {
        if (!failureLogged) {
            failureLogged = true;
            Constants.LOG.warn("HUD-Element eines Add-ons fehlgeschlagen", e);
        }
    }

    /**
     * The record accessors implement HudContext; imageX0 to imageY1 are the GUI coordinates of the
     * drone image, or of the whole window.
     */
    private record Context(Entity drone, boolean fpv, boolean lineOfSight, boolean spectating,
            int imageX0, int imageY0, int imageX1, int imageY1, float partialTick,
            FlightTelemetry telemetry, Font font) implements HudContext {
    }
}
