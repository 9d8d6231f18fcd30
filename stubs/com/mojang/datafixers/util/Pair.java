// Stand-in for Mojang's com.mojang.datafixers.util.Pair: not the real class; only the members Skein uses, with plain bodies.
package com.mojang.datafixers.util;

public class Pair<F, S> {
}
