// Stand-in for Minecraft's net.minecraft.world.level.material.Fluids: not the real class; only the members Skein uses, with plain bodies.
package net.minecraft.world.level.material;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

/** The fluids of the stand-in world, registered under minecraft ids. */
public class Fluids {
    public static final Fluid EMPTY = BuiltInRegistries.FLUID.register(Identifier.withDefaultNamespace("empty"), new Fluid() {
        @Override
        protected boolean isEmpty() {
            return true;
        }
    });
    public static final Fluid WATER = BuiltInRegistries.FLUID.register(Identifier.withDefaultNamespace("water"), new Fluid());
}
