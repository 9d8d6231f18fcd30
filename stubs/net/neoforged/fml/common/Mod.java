// Stand-in for NeoForge's net.neoforged.fml.common.Mod: not the real class; only the members Skein uses, with plain bodies.
package net.neoforged.fml.common;

@java.lang.annotation.Retention(java.lang.annotation.RetentionPolicy.RUNTIME) @java.lang.annotation.Target(java.lang.annotation.ElementType.TYPE) public @interface Mod {
    /** The mod id. */
    String value();
}
