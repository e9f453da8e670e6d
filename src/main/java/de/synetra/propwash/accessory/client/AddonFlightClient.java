package de.synetra.propwash.accessory.client;

import de.synetra.propwash.Constants;
import de.synetra.propwash.accessory.AccessoryPayload;
import de.synetra.propwash.accessory.DroneQueries;
import de.synetra.propwash.accessory.FlightHooks;
import de.synetra.propwash.api.drone.ObstacleScan;
import de.synetra.propwash.api.flight.FlightAssist;
import de.synetra.propwash.api.flight.SensorDirection;
import de.synetra.propwash.build.DroneBuild;
import de.synetra.propwash.drone.QuadcopterEntity;
import de.synetra.propwash.rescue.client.RescueController;
import de.synetra.propwash.sim.DroneSim;
import de.synetra.propwash.sim.PilotInput;
import de.synetra.propwash.ui.client.theme.ThemedToast;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

import org.jspecify.annotations.Nullable;

/**
 * Client-side flight seam.
 *
 * <p>{@code beforeFrame} stamps the held add-on action bits, attaches force
 * contributors and the assist when the sim or the unladen build changed, feeds
 * obstacle distances into the sim while an assist is set, and executes
 * return-home requests.</p>
 */
public final class AddonFlightClient {

    /** Anzeigedauer des Fehler-Toasts. */
    private static final long TOAST_MILLIS = 4_000L;
    /**
     * The same token object is passed on every failure toast.
     */
    private static final Object TOAST = new Object();

    public static final AddonFlightClient INSTANCE = new AddonFlightClient();

    private @Nullable DroneSim attachedSim;
    private @Nullable DroneBuild attachedBuild;
    private @Nullable FlightAssist assist;
    private @Nullable String assistId;
    private @Nullable ObstacleScan lastScan;
    private int returnHomeRequests;

    private AddonFlightClient() {
    }

    /** Prepares add-on input, assist and sensors ahead of the sim step. */
    public void beforeFrame(Minecraft minecraft, QuadcopterEntity drone, DroneSim sim, PilotInput input,
            DroneBuild flown) {
        // This is stamped before the early return, so held action bits reach the sim even when no
        // flight hooks exist.
        input.actions = AccessoryActionInput.INSTANCE.bits();
        if (!FlightHooks.INSTANCE.any()) {
            return;
        }
        RuntimeException failure = sim.consumeExtensionFailure();
        if (failure != null) {
            Constants.LOG.warn("Add-on-Erweiterung im Flugmodell abgeschaltet", failure);
            // If the sim dropped the assist, it is forgotten here as well. It is only picked again
            // after a sim or unladen-build change.
            if (sim.assist() == null && !RescueController.INSTANCE.active()) {
                assist = null;
                assistId = null;
            }
            if (minecraft.player != null) {
                ThemedToast.show(minecraft.gui.toastManager(), TOAST,
                        Component.translatable("propwash.accessory.assist.failed"), null, -1007568,
                        TOAST_MILLIS);
            }
        }
        // Only the unladen build is compared, so a payload-only change does not re-pick the assist
        // or re-attach forces.
        DroneBuild base = AccessoryPayload.unladen(flown);
        if (sim != attachedSim || !base.equals(attachedBuild)) {
            attachedSim = sim;
            attachedBuild = base;
            FlightHooks.PickedAssist picked = FlightHooks.INSTANCE.pickAssist(flown);
            assist = picked == null ? null : picked.assist();
            assistId = picked == null ? null : picked.id();
            // The sim's old assist is dropped before forces are attached; the wanted assist is set
            // again below on every frame.
            sim.setAssist(null);
            FlightHooks.INSTANCE.attachForces(sim, flown);
        }
        // Während einer Rettung bleibt das Assist abgeschaltet.
        boolean rescue = RescueController.INSTANCE.active();
        // The picked assist is kept during a rescue, so it comes back once the rescue ends.
        FlightAssist wanted = rescue ? null : assist;
        sim.setAssist(wanted);
        if (wanted != null) {
            double range = sim.assistSensorRange();
            // With no sensor range nothing is scanned, and the sim keeps its previous distances.
            if (range > 0.0) {
                ObstacleScan scan = DroneQueries.INSTANCE.scan(drone, range);
                lastScan = scan;
                for (SensorDirection direction : SensorDirection.values()) {
                    double distance = scan.distance(direction);
                    // Readings at or beyond the range count as clear. With range 8, 8.0 becomes
                    // infinity and 7.5 stays 7.5.
                    sim.setObstacleDistance(direction, distance >= range ? Double.POSITIVE_INFINITY : distance);
                }
            }
            // requestToggle toggles, so it is only called while no rescue runs, otherwise it would
            // end one.
            if (sim.consumeReturnHomeRequest() && !RescueController.INSTANCE.active()) {
                returnHomeRequests++;
                RescueController.INSTANCE.requestToggle();
            }
        }
    }

    /** The running add-on assist, or {@code null}. */
    public @Nullable FlightAssist assist() {
        return assist;
    }

    /** Id of the assist currently steering this sim, or {@code null}. */
    public @Nullable String engagedAssist(@Nullable DroneSim sim) {
        // Reports an id only for the attached sim, while it still holds this same assist instance
        // and reports it engaged.
        return sim != null && sim == attachedSim && assistId != null && sim.assist() == assist
                && sim.assistEngaged() ? assistId : null;
    }

    /** The most recent scan handed to the sim, or {@code null}. */
    public @Nullable ObstacleScan lastScan() {
        return lastScan;
    }

    /** Return-home requests seen so far. */
    public int returnHomeRequests() {
        return returnHomeRequests;
    }

    /** Session ended: drop add-on state. */
    public void end() {
        // returnHomeRequests is not reset and keeps counting across sessions.
        attachedSim = null;
        attachedBuild = null;
        assist = null;
        assistId = null;
        lastScan = null;
    }
}
