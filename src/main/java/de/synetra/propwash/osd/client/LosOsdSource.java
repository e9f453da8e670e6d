package de.synetra.propwash.osd.client;

import de.synetra.propwash.drone.client.PilotSession;

/**
 * The Line-of-Sight OSD: the {@link LiveOsdSource} sampling, active while the pilot flies line of
 * sight.
 */
public final class LosOsdSource extends LiveOsdSource {
    /**
     * The same sampling as the FPV source. Only the condition for showing differs.
     */
    @Override
    public boolean active() {
        return PilotSession.INSTANCE.isLineOfSight();
    }
}
