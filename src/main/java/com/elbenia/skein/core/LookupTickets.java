package com.elbenia.skein.core;

import java.util.List;
import java.util.concurrent.atomic.LongAdder;

import net.minecraft.server.level.Ticket;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.level.ChunkPos;

/**
 * Counters for repeated lookup tickets.
 */
public final class LookupTickets {
    private LookupTickets() {}

    public static volatile boolean counting;

    /**
     * The counters may be bumped from several threads. A sum read during updates may leave out
     * increments still in progress.
     */
    private static final LongAdder REPEATED = new LongAdder();
    private static final LongAdder MISSING = new LongAdder();

    /**
     * Counts a repeated lookup, and also counts it as missing unless the given
     * tickets already hold an unknown-type ticket at the same level.
     */
    public static void repeated(List<Ticket> tickets, int level) {
        REPEATED.increment();
        // Null tickets, or no matching ticket, counts the lookup as missing too.
        if (tickets != null) {
            for (Ticket ticket : tickets) {
                if (ticket.getType() == TicketType.UNKNOWN && ticket.getTicketLevel() == level) {
                    return;
                }
            }
        }
        MISSING.increment();
    }

    public static long repeats() { return REPEATED.sum(); }

    public static long missing() { return MISSING.sum(); }

    public interface Once {
        void skein$addLookupTicket(ChunkPos pos, int level);
    }
}
