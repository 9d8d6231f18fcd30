// Stand-in for Mojang's com.mojang.datafixers.util.Either: not the real class; only the members Skein uses, with plain bodies.
package com.mojang.datafixers.util;

public abstract class Either<L, R> {
}
