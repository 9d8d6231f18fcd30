// Stand-in for Minecraft's net.minecraft.world.entity.LivingEntity: not the real class; only the members Skein uses, with plain bodies.
package net.minecraft.world.entity;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.ai.Brain;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.level.Level;

/** An entity with health, attributes, effects and a brain; it falls under gravity. */
public class LivingEntity extends Entity {
    private static final double GRAVITY = 0.08;

    private final Map<Holder<MobEffect>, MobEffectInstance> activeEffects = new HashMap<>();
    private boolean effectsDirty = true;
    private final AttributeMap attributes;
    private final Brain<?> brain = new Brain<>();
    private float health = 20.0f;

    public LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        this(type, level, Map.of());
    }

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level, Map<Holder<Attribute>, Double> attributes) {
        super(type, level);
        this.attributes = new AttributeMap(attributes);
    }

    public AttributeMap getAttributes() {
        return attributes;
    }

    public double getAttributeValue(Holder<Attribute> attribute) {
        return attributes.getValue(attribute);
    }

    public Brain<?> getBrain() {
        return brain;
    }

    public float getHealth() {
        return health;
    }

    public void setHealth(float health) {
        // Health has no upper bound here and reaching zero removes the entity at once; Minecraft
        // clamps health to the max health attribute and handles death apart from setHealth.
        this.health = Math.max(0.0f, health);
        if (this.health == 0.0f) remove(RemovalReason.KILLED);
    }

    @Override
    protected void restoreFrom(Entity old) {
        super.restoreFrom(old);
        if (old instanceof LivingEntity living) this.health = living.health;
    }

    /** Adds or replaces the effect of the same kind. */
    public boolean addEffect(MobEffectInstance effect) {
        activeEffects.put(effect.getEffect(), effect);
        effectsDirty = true;
        return true;
    }

    public boolean hasEffect(Holder<MobEffect> effect) {
        return activeEffects.containsKey(effect);
    }

    @Override
    public void tick() {
        if (!onGround()) setDeltaMovement(getDeltaMovement().add(0.0, -GRAVITY, 0.0));
        else if (getDeltaMovement().y < 0) setDeltaMovement(getDeltaMovement().multiply(1.0, 0.0, 1.0));
        super.tick();
        tickEffects();
    }

    /** Counts effects down, drops the ones that ran out, and clears the dirty mark. */
    protected void tickEffects() {
        for (Iterator<MobEffectInstance> it = activeEffects.values().iterator(); it.hasNext(); ) {
            if (!it.next().tick()) {
                it.remove();
                effectsDirty = true;
            }
        }
        if (effectsDirty) effectsDirty = false;
    }
}
