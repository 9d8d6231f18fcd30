// Stand-in for Minecraft's net.minecraft.world.entity.PortalProcessor: not the real class; only the members Skein uses, with plain bodies.
package net.minecraft.world.entity;

import net.minecraft.world.level.portal.TeleportTransition;

/** A pending portal trip: where the entity goes when the portal is handled. */
public class PortalProcessor {
    private final TeleportTransition destination;

    public PortalProcessor(TeleportTransition destination) {
        this.destination = destination;
    }

    public TeleportTransition destination() {
        return destination;
    }
}
