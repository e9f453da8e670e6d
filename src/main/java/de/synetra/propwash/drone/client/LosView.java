package de.synetra.propwash.drone.client;

import de.synetra.propwash.drone.LosAim;
import de.synetra.propwash.drone.PilotLook;
import de.synetra.propwash.drone.PilotMode;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Util;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;

/// The pilot's look, as the player's look: in modes whose view follows the drone, the
/// player's yaw and pitch are turned toward the drone's CoM each frame.
public final class LosView {

    // Longest frame interval fed to the look filter.
    private static final long MAX_FRAME_NANOS = 100_000_000L;

    private static final Vector3d TARGET = new Vector3d();
    // Time of the previous frame, for the frame interval.
    private static long lastNanos;

    private LosView() {
    }

    public static void onFrame(Minecraft mc, DeltaTracker deltaTracker) {
        long now = Util.getNanos();
        // The first frame feeds a zero interval.
        long frame = lastNanos == 0 ? 0 : now - lastNanos;
        // Updated before the early returns, so frames spent paused or in other modes don't pile
        // into one long interval on resume.
        lastNanos = now;

        var session = PilotSession.INSTANCE;
        var player = mc.player;
        var mode = session.mode();
        if (!PilotLook.viewFollowsDrone(mode) || player == null || mc.isPaused()) {
            return;
        }

        session.comPosition(TARGET);
        var eye = player.getEyePosition();

        // Clamped to 0..0.1 s. A 250 ms hitch feeds 0.1 s; a negative interval feeds 0.
        double dt = Math.max(0, Math.min(MAX_FRAME_NANOS, frame)) * 1e-9;
        var angles = PilotLook.view(mode, player.getYRot(),
                player.getXRot(), TARGET.x - eye.x, TARGET.y - eye.y, TARGET.z - eye.z, dt);
        apply(player, angles.yaw(), angles.pitch());
    }

    /// Turns the look straight onto the point; points within 0.75 blocks of the eye leave it
    /// as it is.
    public static void snapTo(LocalPlayer player, double x, double y, double z) {
        var eye = player.getEyePosition();
        double dx = x - eye.x;
        double dy = y - eye.y;
        double dz = z - eye.z;
        // Dead band on squared distance (0.75 blocks).
        if (dx * dx + dy * dy + dz * dz < 0.5625) return;
        apply(player,
                LosAim.yawTo(dx, dz),
                LosAim.pitchTo(dx, dy, dz));
    }

    /// Writes yaw and pitch, and the previous-tick values too, so interpolation does not
    /// spread the change across partial frames.
    private static void apply(LocalPlayer player, float yaw, float pitch) {
        player.setYRot(yaw);
        player.setXRot(pitch);
        // Without the previous-tick values, partial-tick interpolation would blend the old and new
        // look.
        player.yRotO = yaw;
        player.xRotO = pitch;
        player.setYHeadRot(yaw);
    }
}
