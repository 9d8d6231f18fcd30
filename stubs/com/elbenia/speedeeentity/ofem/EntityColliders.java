// Stand-in for SpeeDeeEntity's com.elbenia.speedeeentity.ofem.EntityColliders: not the real class; only the members Skein uses, with plain bodies.
package com.elbenia.speedeeentity.ofem;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

/** The entities of a level that others can collide with. */
public class EntityColliders {
    /** Bumped when the candidates may have changed within a tick (an entity added or removed). */
    public static final AtomicLong EPOCH = new AtomicLong();

    /** The live entities others can collide with; each answer is kept in the tick cache by entity id. */
    public static List<Entity> candidates(Level level, TickCache shared) {
        List<Entity> found = new ArrayList<>();
        for (Entity entity : level.getEntities().getAll()) {
            byte known = shared.map.get(entity.getId());
            if (known < 0) {
                known = (byte) (entity.isAlive() && entity.canBeCollidedWith(null) ? 1 : 0);
                shared.map.put(entity.getId(), known);
            }
            if (known == 1) {
                found.add(entity);
            }
        }
        return found;
    }
}
