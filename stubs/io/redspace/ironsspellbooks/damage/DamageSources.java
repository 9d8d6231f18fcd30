// Stand-in for Iron's Spellbooks's io.redspace.ironsspellbooks.damage.DamageSources: not the real class; only the members Skein uses, with plain bodies.
package io.redspace.ironsspellbooks.damage;

import java.util.LinkedHashSet;
import java.util.Set;

import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

/** Spell damage helpers: an entity can be marked so its next knock-back is dropped. */
public class DamageSources {
    private static final Set<LivingEntity> IGNORE_NEXT = new LinkedHashSet<>();

    public static void ignoreNextKnockback(LivingEntity entity) {
        IGNORE_NEXT.add(entity);
    }

    /**
     * Cancels a knock-back while an entity is marked, using up the oldest mark. The stand-in
     * NeoForge has no knock-back event type that names its entity, so marks are matched in order.
     */
    public static void cancelKnockback(Event event) {
        if (event instanceof ICancellableEvent cancellable && !IGNORE_NEXT.isEmpty()) {
            IGNORE_NEXT.remove(IGNORE_NEXT.iterator().next());
            cancellable.setCanceled(true);
        }
    }
}
