// Stand-in for Minecraft's net.minecraft.server.level.TicketType: not the real class; only the members Skein uses, with plain bodies.
package net.minecraft.server.level;

/** A kind of chunk ticket; a timeout of 0 means the ticket stays until removed. */
public record TicketType(String name, long timeout, boolean forcesNaturalSpawning) {
    public static final TicketType START = new TicketType("start", 0L, false);
    public static final TicketType FORCED = new TicketType("forced", 0L, true);
    public static final TicketType ENDER_PEARL = new TicketType("ender_pearl", 40L, false);
    public static final TicketType UNKNOWN = new TicketType("unknown", 1L, false);

    public boolean hasTimeout() {
        return this.timeout != 0L;
    }

    @Override
    public String toString() {
        return this.name;
    }
}
