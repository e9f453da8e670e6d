package de.synetra.propwash.rescue;

// Sequence numbers for home point edits; acks older than the session's last push are ignored.
public final class HomeSync {
    private int seq;
    private int sessionPush;

    public void beginSession() {
        sessionPush = 0;
    }

    public int push() {
        // Wraps from Integer.MAX_VALUE to 1, so seq is never 0 or negative.
        seq = seq == Integer.MAX_VALUE ? 1 : seq + 1;
        sessionPush = seq;
        return seq;
    }

    public boolean accepts(int ack) {
        // After beginSession, any non-negative ack is accepted until the first push.
        return ack >= sessionPush;
    }

    /**
     * A stored point of our own is kept; another's stored point is adopted only when ours is
     * absent.
     */
    public static Start onStart(boolean ownHere, boolean storedHere, boolean storedIsOwn) {
        if (ownHere) {
            return storedIsOwn ? Start.KEEP : Start.PUSH_OWN;
        }
        return storedHere ? Start.ADOPT_STORED : Start.KEEP;
    }

    public enum Start {
        PUSH_OWN,
        ADOPT_STORED,
        KEEP
    }
}
