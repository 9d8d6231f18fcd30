package com.elbenia.skein.mixin;

import com.elbenia.skein.SkeinConfig;
import com.elbenia.skein.core.HookFor;
import com.elbenia.skein.core.Hooks;
import com.elbenia.skein.core.LookupTickets;

import it.unimi.dsi.fastutil.longs.Long2LongOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.List;

import net.minecraft.server.level.ChunkMap;
import net.minecraft.server.level.Ticket;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.TicketStorage;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Makes lookup tickets idempotent when enabled: one per chunk and level between
 * stale-ticket purges, so a source repeating its ticket call never stacks
 * duplicates. With counting on ({@link LookupTickets#counting}), a repeated call is
 * reported to {@link LookupTickets#repeated}.
 */
@HookFor(Hooks.Feature.LOOKUP_TICKETS)
@Mixin(TicketStorage.class)
public abstract class LookupTicketMixin implements LookupTickets.Once {

	@Shadow
	@Final
	private Long2ObjectOpenHashMap<List<Ticket>> tickets;

	/** Stale-ticket purges seen, the lookup-ledger generation stamp. */
	@Unique
	private long skein$purges;

	/** Per-chunk bits of the lookup levels already ticketed this generation. */
	@Unique
	private final Long2LongOpenHashMap skein$added = new Long2LongOpenHashMap();

	/** Generation the bits cover; a purge since clears them. */
	@Unique
	private long skein$addedAt = -1L;

	/**
	 * Injected at HEAD, so the generation advances before the purge itself runs.
	 */
	@Inject(method = "purgeStaleTickets", at = @At("HEAD"))
	private void skein$countPurge(final ChunkMap map, final CallbackInfo ci) {
		this.skein$purges++;
	}

	@Override
	public void skein$addLookupTicket(final ChunkPos pos, final int level) {
		// When this flag is off, the ledger is untouched and every call adds a new ticket.
		if (SkeinConfig.Live.lookupTicketsOnce) {
			// The ledger is cleared lazily, on the first add after a purge, not inside the purge.
			if (this.skein$addedAt != this.skein$purges) {
				this.skein$added.clear();
				this.skein$addedAt = this.skein$purges;
			}
			final long key = pos.pack();
			// Levels are folded into 64 bits, so levels 64 apart share a bit. For example, levels
			// 1 and 65 both map to bit 1.
			final long bit = 1L << (level & 63);
			// A missing key yields the map's default of 0, meaning no levels are recorded yet.
			final long levels = this.skein$added.get(key);
			if ((levels & bit) != 0L) {
				if (LookupTickets.counting) {
					LookupTickets.repeated(this.tickets.get(key), level);
				}
				// A repeat returns before addTicket, so duplicates never reach the ticket storage.
				return;
			}
			this.skein$added.put(key, levels | bit);
		}
		((TicketStorage) (Object) this).addTicket(new Ticket(TicketType.UNKNOWN, level), pos);
	}
}
