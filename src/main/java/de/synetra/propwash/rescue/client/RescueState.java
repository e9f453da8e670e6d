/*
 * Gives client code a read-only view of the rescue mode, answering each status query from the
 * RescueController singleton. The one piece of its own state is a per-phase cache of translated
 * labels. While rescue is inactive, the label and stick queries return neutral values instead of
 * the controller's data.
 */
package de.synetra.propwash.rescue.client;

import de.synetra.propwash.input.StickPositions;
import de.synetra.propwash.rescue.RescuePhase;
import de.synetra.propwash.rescue.RescueSupervisor;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

public final class RescueState {

    public static final RescueState INSTANCE = new RescueState();
    /**
     * Filled lazily by phaseLabel, so each phase's translatable Component is built once and then
     * reused on every later call.
     */
    private final Map<RescuePhase, Component> labels = new EnumMap<>(RescuePhase.class);

    private RescueState() {
    }

    public boolean active() {
        return RescueController.INSTANCE.active();
    }

    public Component phaseLabel() {
        // When inactive the phase is never consulted and no cache entry is created.
        if (!active()) {
            return Component.empty();
        }
        return labels.computeIfAbsent(phase(), p -> Component.translatable(p.translationKey()));
    }

    @Nullable
    public Vec3 home() {
        return RescueController.INSTANCE.home();
    }

    public StickPositions commandedSticks() {
        // Outside a rescue the controller's sticks are ignored and IDLE is returned, so stale
        // commanded positions never leak out.
        return active() ? RescueController.INSTANCE.sticks() : StickPositions.IDLE;
    }

    /**
     * Self-levelling is forced for exactly as long as a rescue is active.
     */
    public boolean forceSelfLevel() {
        return active();
    }

    public RescuePhase phase() {
        return RescueController.INSTANCE.phase();
    }

    public boolean wantsDisarm() {
        return RescueController.INSTANCE.wantsDisarm();
    }

    /**
     * True only when the controller reports FAILSAFE as the trigger.
     */
    public boolean failsafe() {
        return RescueController.INSTANCE.trigger() == RescueSupervisor.Trigger.FAILSAFE;
    }

    public double homeDistance() {
        return RescueController.INSTANCE.homeDistance();
    }
}
