// Stand-in for Minecraft's net.minecraft.world.entity.raid.Raid: not the real class; only the members Skein uses, with plain bodies.
package net.minecraft.world.entity.raid;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;

/** A raid: its raiders by wave, one leader per wave, and the heroes who fought it. */
public class Raid {
    private final Map<Integer, Set<Raider>> raidersByWave = new HashMap<>();
    private final Map<Integer, Raider> leaders = new HashMap<>();
    private final Set<Integer> heroes = new LinkedHashSet<>();

    /** Files the raider under the wave; false if it was there already. */
    public boolean addWaveMob(ServerLevel level, int wave, Raider raider, boolean isRecruited) {
        if (!raidersByWave.computeIfAbsent(wave, w -> new LinkedHashSet<>()).add(raider)) return false;
        raider.setCurrentRaid(this);
        raider.setWave(wave);
        return true;
    }

    public void removeFromRaid(ServerLevel level, Raider raider, boolean wanderedOutOfRaid) {
        Set<Raider> wave = raidersByWave.get(raider.getWave());
        if (wave != null && wave.remove(raider)) {
            if (getLeader(raider.getWave()) == raider) removeLeader(raider.getWave());
            raider.setCurrentRaid(null);
        }
    }

    public void removeLeader(int wave) {
        leaders.remove(wave);
    }

    public void setLeader(int wave, Raider raider) {
        leaders.put(wave, raider);
    }

    public Raider getLeader(int wave) {
        return leaders.get(wave);
    }

    public void addHeroOfTheVillage(Entity player) {
        heroes.add(player.getId());
    }

    public Set<Integer> getHeroesOfTheVillage() {
        return Set.copyOf(heroes);
    }

    /** The summed health of every raider still alive. */
    public float getHealthOfLivingRaiders() {
        float total = 0.0f;
        for (Set<Raider> wave : raidersByWave.values()) {
            for (Raider raider : wave) {
                if (raider.isAlive()) total += raider.getHealth();
            }
        }
        return total;
    }
}
