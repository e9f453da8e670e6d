package de.synetra.propwash.drone.client;

import de.synetra.propwash.server.EdgeFence;
import de.synetra.propwash.server.client.ClientGenerationEdge;
import de.synetra.propwash.sim.DroneSim;
import de.synetra.propwash.ui.client.theme.ThemedToast;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

import org.joml.Vector3d;

/**
 * Der Grenzzaun der Drohne: begrenzt die horizontale Geschwindigkeit am Zaun und warnt, wenn er nahe ist.
 */
public final class EdgeGuard {

    /**
     * Singleton; the vectors and array below are shared, so apply() is not reentrant.
     */
    public static final EdgeGuard INSTANCE = new EdgeGuard();

    /** Mindestpause zwischen zwei Hinweisen. */
    private static final long NOTICE_PAUSE_NANOS = 20_000_000_000L;

    /**
     * The toast stays visible for 5 s, while the pause between notices is 20 s.
     */
    private static final long TOAST_MILLIS = 5_000L;

    /** Wiederverwendete Puffer, damit pro Schritt nichts angelegt wird. */
    private final Vector3d position = new Vector3d();
    private final Vector3d velocity = new Vector3d();
    /**
     * Index 0 holds x and index 1 holds z; fence.limit may rewrite them in place.
     */
    private final double[] horizontal = new double[2];

    /**
     * Infinity means no fence is known.
     */
    private double distance = Double.POSITIVE_INFINITY;
    private boolean warning;
    private boolean limiting;
    /**
     * Long.MIN_VALUE means never warned. It is tested explicitly because now minus Long.MIN_VALUE
     * would overflow.
     */
    private long lastWarningNanos = Long.MIN_VALUE;
    private long limitedSlices;

    private EdgeGuard() {
    }

    /** Die Drohne ist im Vorwarnstreifen vor dem Zaun oder wird begrenzt. */
    public boolean warning() {
        return this.warning;
    }

    /** Die Begrenzung greift im Augenblick. */
    public boolean limiting() {
        return this.limiting;
    }

    /** Der Abstand zum Zaun in Blöcken. */
    public double distance() {
        return this.distance;
    }

    /** Die Anzahl der Schritte, in denen die Begrenzung griff. */
    public long limitedSlices() {
        return this.limitedSlices;
    }

    /** Wendet die Grenze auf den Stand der Simulation an. */
    void apply(Minecraft mc, DroneSim sim, long now) {
        var fence = ClientGenerationEdge.INSTANCE.fence();
        // Without a fence, state is cleared but limitedSlices keeps counting across fences.
        if (fence.empty()) {
            this.distance = Double.POSITIVE_INFINITY;
            this.warning = false;
            this.limiting = false;
            return;
        }
        sim.getPosition(this.position);
        sim.getVelocity(this.velocity);
        this.horizontal[0] = this.velocity.x;
        this.horizontal[1] = this.velocity.z;
        this.distance = fence.distance(this.position.x, this.position.z);
        this.limiting = fence.limit(this.position.x, this.position.z, this.horizontal);
        if (this.limiting) {
            // Written back only when limiting, so the vertical velocity is never touched.
            sim.setHorizontalVelocity(this.horizontal[0], this.horizontal[1]);
            this.limitedSlices += 1;
        }
        var wasWarning = this.warning;
        // Warns within 32 blocks of the fence or whenever limiting.
        this.warning = this.limiting || this.distance <= 32.0;
        // A toast appears only on entering the warning state, after the pause, and with a player
        // present.
        if (this.warning && !wasWarning
                && (this.lastWarningNanos == Long.MIN_VALUE || now - this.lastWarningNanos > NOTICE_PAUSE_NANOS)
                && mc.player != null) {
            ThemedToast.show(mc.gui.toastManager(), PilotSession.TOAST_TOKEN,
                    Component.translatable("propwash.drone.edge.notice"), null, 0xFFF0A030, TOAST_MILLIS);
        }
        if (this.warning) {
            // Refreshed on every warning step, so the 20 s pause counts from the end of the last
            // warning, not from the last toast.
            this.lastWarningNanos = now;
        }
    }

    /** Nullt den Zustand. */
    void reset() {
        // limitedSlices and the notice timer stay unchanged, so the pause also holds across a
        // reset.
        this.distance = Double.POSITIVE_INFINITY;
        this.warning = false;
        this.limiting = false;
    }
}
