package de.synetra.propwash.drone;

import de.synetra.propwash.build.AccessoryType;
import de.synetra.propwash.build.ActionCamSpec;
import de.synetra.propwash.drone.net.CameraChargeC2S;
import de.synetra.propwash.network.ServerPayloadContext;
import de.synetra.propwash.video.record.CamPower;

import java.util.Optional;

import net.minecraft.server.level.ServerPlayer;

/**
 * Action-cam charging over USB from the drone battery, server-side part.
 *
 * <p>The fill itself is {@link CamPower#usbCharge}. This class only decides <em>when</em> it runs:
 *
 * <ul>
 *   <li>Only cameras with their own battery ({@link #ownBatteryCamera}).</li>
 *   <li>Only while the drone has a battery and is disarmed.</li>
 *   <li>The drone battery is the source, so the charging drains it.</li>
 * </ul>
 */
public final class CameraCharging {
    /** Server ticks between charge steps. */
    public static final int INTERVAL_TICKS = 10;

    private CameraCharging() {
    }

    /** The own-battery camera part in the drone's video accessory slot, or empty. */
    public static Optional<ActionCamSpec> ownBatteryCamera(QuadcopterEntity drone) {
        return drone.build().accessories().camera()
                .flatMap(AccessoryType::camera)
                .filter(ActionCamSpec::ownBattery);
    }

    /**
     * The pilot's client reports its camera charge. Only the pilot of a drone with an own-battery
     * camera is heard, and only a value below the server's charge is taken over, so a client cannot
     * charge the camera this way.
     */
    static void onCameraCharge(CameraChargeC2S payload, ServerPayloadContext context) {
        ServerPlayer player = context.player();
        // Only entities in the player's own level are found. Removed drones and drones flown by
        // someone else are ignored.
        if (!(player.level().getEntity(payload.entityId()) instanceof QuadcopterEntity drone)
                || drone.isRemoved() || !drone.isFlownBy(player.getUUID())) {
            return;
        }
        // Only a drone that feeds its own camera can be charged through it.
        if (ownBatteryCamera(drone).isEmpty() || !Float.isFinite(payload.charge())) {
            return;
        }
        // Clamp into 0..1 so that an out-of-range report can still only lower the charge. For
        // example, 1.3 becomes 1 and -0.2 becomes 0.
        float reported = Math.max(0f, Math.min(1f, payload.charge()));
        // Take the report only when it is below the server value. A higher value is dropped, so
        // this path never adds charge.
        if (reported < drone.cameraCharge()) {
            drone.setCameraCharge(reported);
        }
    }

    /** One server charge step. */
    static void tick(QuadcopterEntity drone) {
        // The drone battery is the only source, and charging is paused while the drone is armed.
        if (!drone.hasBattery() || drone.isArmed()) {
            return; // no source, or the drone is armed
        }
        Optional<ActionCamSpec> camera = ownBatteryCamera(drone);
        // A full camera is skipped before calling into the fill.
        if (camera.isEmpty() || drone.cameraCharge() >= 1f) {
            return;
        }
        float[] next = CamPower.usbCharge(
                drone.cameraCharge(), drone.batteryCharge(), camera.get(), drone.build().battery(), 0.5);
        // Write only when the camera charge moved, so a step that fills nothing leaves the drone
        // battery untouched as well.
        if (next[0] != drone.cameraCharge()) {
            drone.setCameraCharge(next[0]);
            drone.setBatteryCharge(next[1]);
        }
    }
}
