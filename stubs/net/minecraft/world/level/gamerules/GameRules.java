// Stand-in for Minecraft's net.minecraft.world.level.gamerules.GameRules: not the real class; only the members Skein uses, with plain bodies.
package net.minecraft.world.level.gamerules;

import java.util.concurrent.ConcurrentHashMap;

/** A level's game rule values; a rule never set has its default. */
public class GameRules {
    public static final GameRule<Boolean> SPAWN_MOBS = new GameRule<>("spawn_mobs", true);
    public static final GameRule<Integer> RANDOM_TICK_SPEED = new GameRule<>("random_tick_speed", 3);

    private final ConcurrentHashMap<GameRule<?>, Object> values = new ConcurrentHashMap<>();

    @SuppressWarnings("unchecked")
    public <T> T get(GameRule<T> rule) {
        return (T) this.values.getOrDefault(rule, rule.defaultValue());
    }

    public <T> void set(GameRule<T> rule, T value) {
        this.values.put(rule, value);
    }
}
