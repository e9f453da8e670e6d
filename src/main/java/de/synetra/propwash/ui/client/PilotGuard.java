package de.synetra.propwash.ui.client;

import de.synetra.propwash.drone.QuadcopterEntity;
import de.synetra.propwash.drone.client.PilotSession;
import de.synetra.propwash.sim.DisarmReason;
import de.synetra.propwash.sim.DroneSim;
import de.synetra.propwash.sim.Telemetry;
import de.synetra.propwash.ui.ConfiguratorSafety;
import de.synetra.propwash.ui.client.theme.ThemedToast;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

/**
 * Thin adapter between the live session and the pure safety rule
 * ({@link ConfiguratorSafety}): reads armed state and touchdown state
 * from the right source and enforces the lockout's forced disarm.
 *
 * @see ConfiguratorSafety the rule and its reasoning
 */
public final class PilotGuard {

    /**
     * A single token shared by both refusal toasts.
     */
    private static final Object TOAST_TOKEN = new Object();

    private PilotGuard() {
    }

    /**
     * The open decision for the current session. Raw facts only, the
     * verdict is {@link ConfiguratorSafety}'s.
     */
    public static ConfiguratorSafety.Decision evaluate() {
        PilotSession session = PilotSession.INSTANCE;
        boolean piloting = session.isActive();
        DroneSim sim = piloting ? session.sim() : null;
        QuadcopterEntity drone = piloting ? session.drone() : null;

        // State from the local simulation if there is one, else from the entity
        boolean armed;
        boolean grounded;
        if (sim != null) {
            Telemetry t = sim.telemetry();
            armed = t.armed;
            // A sleeping simulation counts as grounded.
            grounded = t.grounded || t.sleeping;
        } else {
            // No local simulation: the entity's state; no drone counts as grounded
            armed = drone != null && drone.isArmed();
            // Without a drone the state counts as disarmed and grounded.
            grounded = drone == null || drone.onGround();
        }

        // The last argument tells the rule whether a local simulation exists that a forced disarm
        // could act on.
        return ConfiguratorSafety.decide(piloting, armed, grounded, sim != null);
    }

    /**
     * Runs the open decision for the current session and performs its
     * side effect: {@link ConfiguratorSafety.Decision#DISARM_THEN_OPEN DISARM_THEN_OPEN}
     * forces the disarm of the local simulation (reason {@link DisarmReason#FORCED}),
     * the refusals show a toast.
     *
     * @return whether the configurator may open
     */
    public static boolean prepareOpen(Minecraft minecraft) {
        ConfiguratorSafety.Decision decision = evaluate();
        switch (decision) {
            case DISARM_THEN_OPEN -> {
                // The sim is read again here. If it is null nothing is disarmed, and opens() alone
                // decides.
                DroneSim sim = PilotSession.INSTANCE.sim();
                if (sim != null) {
                    sim.forceDisarm(DisarmReason.FORCED);
                }
            }
            case REFUSE_ARMED -> notify(minecraft, "propwash.ui.guard.armed");
            case REFUSE_AIRBORNE -> notify(minecraft, "propwash.ui.guard.airborne");
            default -> {
                // No action beyond the opens flag below
            }
        }
        return decision.opens();
    }

    /** Whether the lockout rule concerns us at all — a pilot is present. */
    public static boolean lockoutActive() {
        return PilotSession.INSTANCE.isActive();
    }

    /**
     * Applies the lockout rule ({@link ConfiguratorSafety#lockoutDisarm})
     * to the local simulation and force-disarms it if the rule says so.
     *
     * @return {@code true} if this call just force-disarmed
     */
    public static boolean enforceLockout() {
        PilotSession session = PilotSession.INSTANCE;
        DroneSim sim = session.isActive() ? session.sim() : null;
        if (sim == null) {
            return false; // No local simulation to disarm
        }
        // Piloting and local-sim presence were both just established, so only the armed state
        // varies.
        if (ConfiguratorSafety.lockoutDisarm(true, true, sim.telemetry().armed)) {
            sim.forceDisarm(DisarmReason.FORCED);
            return true;
        }
        return false;
    }

    private static void notify(Minecraft minecraft, String key) {
        // No toast is shown without a player.
        if (minecraft.player == null) {
            return;
        }
        ThemedToast.show(minecraft.gui.toastManager(), TOAST_TOKEN, Component.translatable(key),
                null, 0xFFF0A030, 3000L);
    }
}
