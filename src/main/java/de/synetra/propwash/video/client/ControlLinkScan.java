package de.synetra.propwash.video.client;

import de.synetra.propwash.drone.QuadcopterEntity;
import de.synetra.propwash.drone.client.PilotSession;
import de.synetra.propwash.video.link.ObstructionScan;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Keeps the control-link loss of the piloted drone fresh from the client's loaded blocks. The server-reported
 * {@link VideoState#pathLossDb} is read first; this scan only runs while the server has not reported a value.
 */
public final class ControlLinkScan {
    /**
     * Single client-wide instance. State is rebuilt per drone through reset().
     */
    public static final ControlLinkScan INSTANCE = new ControlLinkScan();

    /** Path cells walked per client tick. */
    private static final int CELL_BUDGET_PER_TICK = 12_000;

    /** Beyond this distance no scan is run. */
    private static final double MAX_SCAN_BLOCKS = 1_200.0;

    private final ObstructionScan scan = new ObstructionScan();
    private final ClientBlockLoss blockLoss = new ClientBlockLoss();
    private @Nullable QuadcopterEntity drone;
    private double lossDb;
    private boolean measured;

    private ControlLinkScan() {}

    /**
     * Loss on the drone's control link in dB: the server-reported path loss when known, otherwise the last finished scan for
     * this drone, zero before that.
     */
    public double videoBandLossDb(@Nullable QuadcopterEntity target) {
        if (target == null) return 0.0;
        var shared = VideoState.INSTANCE.pathLossDb(target);
        if (!Double.isNaN(shared)) return shared;
        // A finished scan only counts for the drone it was made for, so a result from another
        // drone never leaks.
        return measured && drone == target ? lossDb : 0.0;
    }

    void onTick(Minecraft minecraft) {
        var session = PilotSession.INSTANCE;
        var target = session.drone();
        var player = minecraft.player;
        // Once the server reports a value the local scan stops and is cleared. videoBandLossDb
        // then reads the server value.
        if (target == null || player == null || minecraft.level == null || target.level() != minecraft.level
                || !Double.isNaN(VideoState.INSTANCE.pathLossDb(target))) {
            reset();
            return;
        }
        if (target != drone) {
            // A different drone: nothing scanned for this one yet.
            reset(); // drops a previous drone
            drone = target;
        }
        // Binding every tick keeps the medium cache for the same level but refetches chunks, which
        // can load or unload between ticks.
        blockLoss.bind(minecraft.level);
        // A new pass only starts after the previous one finished. Its endpoints stay fixed for the
        // whole pass, so movement shows in the next pass.
        if (scan.complete()) {
            var eye = player.getEyePosition();
            var antenna = VideoState.antenna(target);
            if (eye.distanceTo(antenna) > MAX_SCAN_BLOCKS) {
                // Out of range: nothing is scanned and the loss counts as zero.
                lossDb = 0.0;
                measured = true;
                return;
            }
            scan.start(eye.x, eye.y, eye.z, antenna.x, antenna.y, antenna.z);
        }
        // Returns true only when the pass finished within this tick's budget.
        if (scan.advance(blockLoss, CELL_BUDGET_PER_TICK)) {
            lossDb = scan.lossDb();
            measured = true;
        }
        // else: the pass is spread over the next ticks, the last result keeps holding meanwhile.
    }

    private void reset() {
        scan.clear();
        drone = null;
        measured = false;
        lossDb = 0.0;
    }
}
