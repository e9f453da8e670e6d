// Stand-in for the game (Minecraft), written from the mod's calls: plain level, block and world data, no terrain generator.
package net.minecraft.server.level;

/** One chunk ticket: its type, load level and remaining ticks. */
public final class Ticket {
    private final TicketType type;
    private final int ticketLevel;
    private long ticksLeft;

    public Ticket(TicketType type, int ticketLevel) {
        this.type = type;
        this.ticketLevel = ticketLevel;
        this.ticksLeft = type.timeout();
    }

    public TicketType getType() {
        return type;
    }

    public int getTicketLevel() {
        return ticketLevel;
    }

    void resetTicksLeft() {
        this.ticksLeft = type.timeout();
    }

    /** Counts one tick down; true when a timed ticket ran out. */
    boolean decreaseTicksLeft() {
        return type.hasTimeout() && --ticksLeft <= 0;
    }

    @Override
    public String toString() {
        return "Ticket[" + type + " " + ticketLevel + "]";
    }
}
