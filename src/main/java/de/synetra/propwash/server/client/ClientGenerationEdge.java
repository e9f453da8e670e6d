/*
 * Keeps the client's copy of the server's generation-edge payload. accept stores the payload,
 * takes its mask and rebuilds the fence from that mask, so the fence always matches it, then
 * counts the update. clear puts all three back to their off or none values but leaves the update
 * count as it is.
 */
package de.synetra.propwash.server.client;

import de.synetra.propwash.server.EdgeFence;
import de.synetra.propwash.server.EdgeMask;
import de.synetra.propwash.server.GenerationEdgeS2C;

/**
 * The raw-generation footprint the server has advertised, with its mask and
 * derived fence. Only {@link #clear} resets it.
 */
public final class ClientGenerationEdge {
    public static final ClientGenerationEdge INSTANCE = new ClientGenerationEdge();

    private GenerationEdgeS2C payload = GenerationEdgeS2C.OFF;
    private EdgeMask mask = EdgeMask.NONE;
    private EdgeFence fence = EdgeFence.NONE;
    private int updates;

    private ClientGenerationEdge() {}

    public boolean restricted() { return payload.restricted(); }
    public EdgeMask mask() { return mask; }
    public EdgeFence fence() { return fence; }
    public int updates() { return updates; }

    void accept(GenerationEdgeS2C value) {
        payload = value;
        mask = value.mask();
        fence = EdgeFence.of(mask);
        updates++;
    }

    public void clear() {
        payload = GenerationEdgeS2C.OFF;
        mask = EdgeMask.NONE;
        fence = EdgeFence.NONE;
    }
}
