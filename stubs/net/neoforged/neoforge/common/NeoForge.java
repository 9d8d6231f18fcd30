// Stand-in for NeoForge's net.neoforged.neoforge.common.NeoForge: not the real class; only the members Skein uses, with plain bodies.
package net.neoforged.neoforge.common;

import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;

public class NeoForge {
    /** The game bus: server lifecycle, tick and command events. */
    public static final IEventBus EVENT_BUS = BusBuilder.builder().build();
}
