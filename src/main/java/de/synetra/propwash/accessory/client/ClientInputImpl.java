/*
 * Exposes the piloted drone and its stick positions to add-ons as read-only values, reading
 * PilotSession and RadioState on every call. Outside an active session, drone() is empty and each
 * stick reads StickPositions.IDLE; actions are delegated to AccessoryActionInput.
 */
package de.synetra.propwash.accessory.client;

import de.synetra.propwash.api.client.ClientInput;
import de.synetra.propwash.drone.client.PilotSession;
import de.synetra.propwash.input.RadioState;
import de.synetra.propwash.input.StickPositions;

import java.util.Optional;

import net.minecraft.world.entity.Entity;

/**
 * Read-only {@link ClientInput}: the flown drone and the clamped stick state
 * from {@code RadioState}; outside a session the sticks read idle. Actions
 * come from {@code AccessoryActionInput}.
 */
public final class ClientInputImpl implements ClientInput {

    public static final ClientInputImpl INSTANCE = new ClientInputImpl();

    private ClientInputImpl() {
    }

    @Override
    public boolean flying() {
        // Requires both an active session and a drone, so a session without a drone reports not
        // flying.
        return PilotSession.INSTANCE.isActive() && PilotSession.INSTANCE.drone() != null;
    }

    @Override
    public Optional<Entity> drone() {
        return Optional.ofNullable(PilotSession.INSTANCE.isActive() ? PilotSession.INSTANCE.drone() : null);
    }

    private static StickPositions sticks() {
        if (!PilotSession.INSTANCE.isActive()) {
            return StickPositions.IDLE;
        }
        StickPositions raw = RadioState.INSTANCE.sticks();
        // A missing radio reading falls back to idle; otherwise the values are clamped before
        // add-ons see them.
        return raw == null ? StickPositions.IDLE : raw.clamped();
    }

    private static double stick(int axis) {
        StickPositions s = sticks();
        return switch (axis) {
            case 0 -> s.roll();
            case 1 -> s.pitch();
            case 2 -> s.yaw();
            // Axis 3 and any other number read throttle; the four public getters pass 0 to 3.
            default -> s.throttle();
        };
    }

    @Override
    public double roll() {
        return stick(0);
    }

    @Override
    public double pitch() {
        return stick(1);
    }

    @Override
    public double yaw() {
        return stick(2);
    }

    @Override
    public double throttle() {
        return stick(3);
    }

    @Override
    public boolean action(int number) {
        return AccessoryActionInput.INSTANCE.held(number);
    }
}
