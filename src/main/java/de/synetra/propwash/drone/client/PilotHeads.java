package de.synetra.propwash.drone.client;

import de.synetra.propwash.drone.PilotLook;
import de.synetra.propwash.drone.PilotMode;
import de.synetra.propwash.drone.QuadcopterEntity;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.util.Util;
import net.minecraft.world.entity.Entity;

/**
 * Per-pilot weight for bending rendered heads in FPV. An entry lives while a drone reports its
 * pilot, or until its weight has eased back to zero.
 */
public final class PilotHeads {
    /// Ticks without being observed before a head counts as stale.
    private static final int STALE_TICKS = 3;

    private static final Map<UUID, Head> HEADS = new HashMap<>();

    private static long lastNanos;
    private static long clientTicks;

    private PilotHeads() {}

    private static final class Head {
        private boolean fpv;
        // Far in the past, but not so far that subtracting it from the tick count overflows.
        private long seenTick = Long.MIN_VALUE / 2;
        private float weight;
    }

    /// Records the pilot of a loaded drone and whether it is flown in FPV.
    static void onDroneTick(QuadcopterEntity drone) {
        Optional<UUID> pilot = drone.pilot();
        if (pilot.isEmpty()) {
            return;
        }

        Head head = HEADS.computeIfAbsent(pilot.get(), id -> new Head());
        head.fpv = PilotSession.effectiveMode(drone.pilotMode()) == PilotMode.FPV;
        head.seenTick = clientTicks;
    }

    /// Counts client ticks, the stamp `onDroneTick` records.
    static void onClientTick(Minecraft mc) {
        clientTicks++;
    }

    static void onFrame(Minecraft mc, DeltaTracker deltaTracker) {
        long now = Util.getNanos();
        // A lastNanos of zero marks the first frame after start or reset, so it gets dt 0 rather
        // than the whole time since the clock's origin.
        double dt = lastNanos == 0 ? 0.0 : (now - lastNanos) * 1.0e-9;
        lastNanos = now;

        LocalPlayer player = mc.player;
        if (player == null || mc.level == null) {
            // Leaving the world drops every head at once instead of easing them out.
            HEADS.clear();
            return;
        }
        // lastNanos is already updated above, so the paused span is never folded into the next
        // frame's dt.
        if (mc.isPaused()) {
            return;
        }

        UUID local = player.getUUID();
        // The local player's entry is created while flying FPV, even without a drone tick.
        boolean localFpv = PilotSession.INSTANCE.isFpv();
        if (localFpv) {
            HEADS.computeIfAbsent(local, id -> new Head());
        }
        if (HEADS.isEmpty()) {
            return;
        }

        Iterator<Map.Entry<UUID, Head>> entries = HEADS.entrySet().iterator();
        while (entries.hasNext()) {
            Map.Entry<UUID, Head> entry = entries.next();
            Head head = entry.getValue();

            // A drone that is no longer seen stops holding the head down.
            boolean fresh = clientTicks - head.seenTick <= STALE_TICKS;
            // The local player follows the session directly, so its head reacts without waiting
            // for a drone tick and never goes stale while flying.
            boolean fpv = entry.getKey().equals(local) ? localFpv : head.fpv && fresh;

            head.weight = PilotLook.headWeight(head.weight, fpv, dt);
            // Removed only once eased out and no longer reported. A local entry created only by
            // the FPV check keeps the far-past stamp, so it goes as soon as its weight reaches
            // zero.
            if (!fpv && head.weight <= 0.0f && !fresh) {
                entries.remove();
            }
        }
    }

    static void reset() {
        HEADS.clear();
        lastNanos = 0;
    }

    public static void apply(Entity entity, LivingEntityRenderState state) {
        // Called per rendered entity, so the common case with no pilots returns before any lookup.
        if (HEADS.isEmpty()) {
            return;
        }
        Head head = HEADS.get(entity.getUUID());
        if (head == null || head.weight <= 0.0f) {
            return;
        }

        state.xRot = PilotLook.headPitch(state.xRot, head.weight, state.isUpsideDown);
    }

    public static float weight(UUID player) {
        Head head = HEADS.get(player);
        return head == null ? 0.0f : head.weight;
    }
}
