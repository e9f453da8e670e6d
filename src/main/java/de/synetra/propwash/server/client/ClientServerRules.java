package de.synetra.propwash.server.client;

import de.synetra.propwash.server.RangeStatusS2C;
import de.synetra.propwash.server.ServerRulesS2C;

import org.jspecify.annotations.Nullable;

/**
 * Fly-policy mirror, fed by the server's payloads. Everything fails open
 * before the first payload arrives.
 */
public final class ClientServerRules {
    public static final ClientServerRules INSTANCE = new ClientServerRules();

    private @Nullable ServerRulesS2C rules;
    private RangeStatusS2C status = RangeStatusS2C.IDLE;
    private int updates;

    private ClientServerRules() {}

    public boolean known() {
        return rules != null;
    }

    public @Nullable ServerRulesS2C rules() {
        return rules;
    }

    public boolean mayPilot() {
        // Fails open: piloting is allowed until the first rules payload arrives.
        return rules == null || rules.mayPilot();
    }

    public boolean spectating() {
        // Also true before any rules arrive. Unlimited range, in contrast, defaults to false.
        return rules == null || rules.spectating();
    }

    public boolean unlimitedRange() {
        return rules != null && rules.unlimitedRange();
    }

    /**
     * The remote-control distance limit, blocks: the live status figure while
     * piloting, otherwise the rules' limit unless the range is unlimited.
     * Unlimited is {@link Double#POSITIVE_INFINITY}, so callers just compare.
     */
    public double maxPilotDistance() {
        // While piloting, the live status figure wins, even over rules that say the range is
        // unlimited.
        if (status.piloting()) {
            return status.maxDistance();
        }
        if (rules != null && !rules.unlimitedRange()) {
            return rules.maxPilotDistance();
        }
        return Double.POSITIVE_INFINITY;
    }

    /** Server speed ceiling; unlimited is {@link Double#POSITIVE_INFINITY}. */
    public double maxDroneSpeed() {
        // A ceiling of zero or less means no ceiling. A rules value of 0 gives infinity.
        return rules != null && rules.maxDroneSpeed() > 0.0
                ? rules.maxDroneSpeed()
                : Double.POSITIVE_INFINITY;
    }

    /** The server's latest range status. */
    public RangeStatusS2C rangeStatus() {
        return status;
    }

    /** Whether the latest range status marks the view as anchored. */
    public boolean viewAnchored() {
        return status.anchored();
    }

    public int updates() {
        return updates;
    }

    void accept(ServerRulesS2C value) {
        rules = value;
        updates++;
    }

    void accept(RangeStatusS2C value) {
        status = value;
        updates++;
    }

    /**
     * known() turns false again, but updates keeps counting across sessions.
     */
    void clear() {
        rules = null;
        status = RangeStatusS2C.IDLE;
    }
}
