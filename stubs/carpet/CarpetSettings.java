// Stand-in for Carpet's carpet.CarpetSettings: not the real class; only the members Skein uses, with plain bodies.
package carpet;

/** Carpet's rules. */
public class CarpetSettings {
    /** Explosions break no blocks while this rule is on. */
    public static boolean explosionNoBlockDamage = false;
}
