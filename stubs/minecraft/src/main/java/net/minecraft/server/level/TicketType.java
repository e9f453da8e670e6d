// Stand-in for the game (Minecraft), written from the mod's calls: plain level, block and world data, no terrain generator.
package net.minecraft.server.level;

/** A kind of chunk ticket: how long it lasts (0 = until removed) and what it does. Compared by identity. */
public final class TicketType {
    public static final long NO_TIMEOUT = 0L;
    public static final int FLAG_PERSIST = 1;
    public static final int FLAG_LOADING = 2;
    public static final int FLAG_SIMULATION = 4;
    public static final int FLAG_KEEP_DIMENSION_ACTIVE = 8;
    public static final int FLAG_CAN_EXPIRE_IF_UNLOADED = 16;

    public static final TicketType PLAYER_SPAWN = new TicketType(20L, FLAG_LOADING);
    public static final TicketType FORCED = new TicketType(NO_TIMEOUT, FLAG_PERSIST | FLAG_LOADING | FLAG_SIMULATION | FLAG_KEEP_DIMENSION_ACTIVE);
    public static final TicketType UNKNOWN = new TicketType(1L, FLAG_CAN_EXPIRE_IF_UNLOADED | FLAG_LOADING);

    private final long timeout;
    private final int flags;

    public TicketType(long timeout, int flags) {
        this.timeout = timeout;
        this.flags = flags;
    }

    public long timeout() {
        return timeout;
    }

    public int flags() {
        return flags;
    }

    public boolean hasTimeout() {
        return timeout != NO_TIMEOUT;
    }

    public boolean persist() {
        return (flags & FLAG_PERSIST) != 0;
    }

    public boolean doesLoad() {
        return (flags & FLAG_LOADING) != 0;
    }

    @Override
    public String toString() {
        return "TicketType[timeout=" + timeout + ", flags=" + flags + "]";
    }
}
