// Stand-in for Minecraft's net.minecraft.server.level.Ticket: not the real class; only the members Skein uses, with plain bodies.
package net.minecraft.server.level;

/** A request to keep a chunk at a ticket level; a ticket with a timeout runs out. */
public class Ticket {
    private final TicketType type;
    private final int ticketLevel;
    private long ticksLeft;

    public Ticket(TicketType type, int ticketLevel) {
        this.type = type;
        this.ticketLevel = ticketLevel;
        this.ticksLeft = type.timeout();
    }

    public TicketType getType() {
        return this.type;
    }

    public int getTicketLevel() {
        return this.ticketLevel;
    }

    public void resetTicksLeft() {
        this.ticksLeft = this.type.timeout();
    }

    public void decreaseTicksLeft() {
        if (this.type.hasTimeout()) {
            this.ticksLeft--;
        }
    }

    public boolean isTimedOut() {
        return this.type.hasTimeout() && this.ticksLeft < 0L;
    }

    @Override
    public String toString() {
        return "Ticket[" + this.type + " " + this.ticketLevel + "]";
    }
}
