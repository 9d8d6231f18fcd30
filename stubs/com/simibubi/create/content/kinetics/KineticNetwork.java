// Stand-in for Create's com.simibubi.create.content.kinetics.KineticNetwork: not the real class; only the members Skein uses, with plain bodies.
package com.simibubi.create.content.kinetics;

import com.simibubi.create.content.kinetics.base.KineticBlockEntity;

import java.util.HashMap;
import java.util.Map;

/**
 * A rotation network: its members with the stress they apply, its sources with the capacity they
 * add (both per unit of speed), and the totals of members whose chunks are not loaded yet.
 */
public class KineticNetwork {
    public final Long id;
    public boolean initialized;
    public final Map<KineticBlockEntity, Float> sources = new HashMap<>();
    public final Map<KineticBlockEntity, Float> members = new HashMap<>();
    private float currentCapacity;
    private float currentStress;
    private float unloadedCapacity;
    private float unloadedStress;
    private int unloadedMembers;

    public KineticNetwork(Long id) {
        this.id = id;
    }

    /** Starts from the totals saved with a block, before the other members have loaded. */
    public void initFromTE(float maxStress, float currentStress, int members) {
        this.unloadedCapacity = maxStress;
        this.unloadedStress = currentStress;
        this.unloadedMembers = members;
        this.initialized = true;
        updateCapacity();
        updateStress();
    }

    /** A member that was counted in the saved totals loads: its share moves out of them. */
    public void addSilently(KineticBlockEntity be, float lastCapacity, float lastStress) {
        if (members.containsKey(be)) {
            return;
        }
        if (be.isSource()) {
            unloadedCapacity = Math.max(0, unloadedCapacity - lastCapacity);
            sources.put(be, be.capacity);
        }
        unloadedStress = Math.max(0, unloadedStress - lastStress);
        unloadedMembers = Math.max(0, unloadedMembers - 1);
        members.put(be, be.stress);
        be.network = id;
    }

    public void add(KineticBlockEntity be) {
        if (members.containsKey(be)) {
            return;
        }
        if (be.isSource()) {
            sources.put(be, be.capacity);
        }
        members.put(be, be.stress);
        be.network = id;
        updateNetwork();
    }

    public void updateCapacityFor(KineticBlockEntity be, float capacity) {
        sources.put(be, capacity);
        updateCapacity();
    }

    public void updateStressFor(KineticBlockEntity be, float stress) {
        members.put(be, stress);
        updateStress();
    }

    public void remove(KineticBlockEntity be) {
        if (members.remove(be) == null) {
            return;
        }
        sources.remove(be);
        be.network = null;
        updateNetwork();
    }

    /** Tells every loaded member the current totals. */
    public void sync() {
        int size = getSize();
        for (KineticBlockEntity be : members.keySet()) {
            be.updateFromNetwork(currentCapacity, currentStress, size);
        }
    }

    public void updateCapacity() {
        float capacity = calculateCapacity();
        if (capacity != currentCapacity) {
            currentCapacity = capacity;
            sync();
        }
    }

    public void updateStress() {
        float stress = calculateStress();
        if (stress != currentStress) {
            currentStress = stress;
            sync();
        }
    }

    public void updateNetwork() {
        currentCapacity = calculateCapacity();
        currentStress = calculateStress();
        sync();
    }

    public float calculateCapacity() {
        float total = unloadedCapacity;
        for (KineticBlockEntity be : sources.keySet()) {
            total += getActualCapacityOf(be);
        }
        return total;
    }

    public float calculateStress() {
        float total = unloadedStress;
        for (KineticBlockEntity be : members.keySet()) {
            total += getActualStressOf(be);
        }
        return total;
    }

    /** The capacity a source adds at its current speed. */
    public float getActualCapacityOf(KineticBlockEntity be) {
        return sources.getOrDefault(be, 0f) * Math.abs(be.getSpeed());
    }

    /** The stress a member applies at its current speed. */
    public float getActualStressOf(KineticBlockEntity be) {
        return members.getOrDefault(be, 0f) * Math.abs(be.getSpeed());
    }

    public int getSize() {
        return unloadedMembers + members.size();
    }
}
