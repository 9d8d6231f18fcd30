// Stand-in for Minecraft's net.minecraft.world.level.TicketStorage: not the real class; only the members Skein uses, with plain bodies.
package net.minecraft.world.level;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import net.minecraft.server.level.ChunkLevel;
import net.minecraft.server.level.ChunkMap;
import net.minecraft.server.level.Ticket;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.saveddata.SavedData;

/** The chunk tickets of a level, by packed chunk position. */
public class TicketStorage extends SavedData {
    private final Long2ObjectOpenHashMap<List<Ticket>> tickets = new Long2ObjectOpenHashMap<>();
    private long version;

    public void addTicket(Ticket ticket, ChunkPos pos) {
        List<Ticket> list = this.tickets.computeIfAbsent(pos.pack(), key -> new ArrayList<>());
        for (Ticket existing : list) {
            // The same type at the same level is one ticket; adding it again renews it.
            if (existing.getType() == ticket.getType() && existing.getTicketLevel() == ticket.getTicketLevel()) {
                existing.resetTicksLeft();
                return;
            }
        }
        list.add(ticket);
        this.changed();
    }

    public void removeTicket(Ticket ticket, ChunkPos pos) {
        List<Ticket> list = this.tickets.get(pos.pack());
        if (list != null && list.removeIf(existing -> existing.getType() == ticket.getType()
                && existing.getTicketLevel() == ticket.getTicketLevel())) {
            if (list.isEmpty()) {
                this.tickets.remove(pos.pack());
            }
            this.changed();
        }
    }

    /** A ticket that loads the chunks within radius of pos at full status. */
    public void addTicketWithRadius(TicketType type, ChunkPos pos, int radius) {
        this.addTicket(new Ticket(type, ChunkLevel.byStatus(ChunkStatus.FULL) - radius), pos);
    }

    public void removeTicketWithRadius(TicketType type, ChunkPos pos, int radius) {
        this.removeTicket(new Ticket(type, ChunkLevel.byStatus(ChunkStatus.FULL) - radius), pos);
    }

    /** Counts down the tickets with a timeout and drops those that ran out. */
    public void purgeStaleTickets(ChunkMap chunkMap) {
        var entries = this.tickets.long2ObjectEntrySet().fastIterator();
        while (entries.hasNext()) {
            List<Ticket> list = entries.next().getValue();
            for (Ticket ticket : list) {
                ticket.decreaseTicksLeft();
            }
            if (list.removeIf(Ticket::isTimedOut)) {
                this.changed();
            }
            if (list.isEmpty()) {
                entries.remove();
            }
        }
    }

    public boolean shouldForceNaturalSpawning(ChunkPos pos) {
        List<Ticket> list = this.tickets.get(pos.pack());
        if (list != null) {
            for (Ticket ticket : list) {
                if (ticket.getType().forcesNaturalSpawning()) {
                    return true;
                }
            }
        }
        return false;
    }

    public void forEachTicket(BiConsumer<ChunkPos, Ticket> action) {
        for (var entry : this.tickets.long2ObjectEntrySet()) {
            ChunkPos pos = new ChunkPos(ChunkPos.getX(entry.getLongKey()), ChunkPos.getZ(entry.getLongKey()));
            for (Ticket ticket : entry.getValue()) {
                action.accept(pos, ticket);
            }
        }
    }

    /** Goes up by one whenever a ticket is added or removed. */
    public long version() {
        return this.version;
    }

    private void changed() {
        this.version++;
        this.setDirty();
    }
}
