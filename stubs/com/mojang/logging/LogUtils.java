// Stand-in for Mojang's com.mojang.logging.LogUtils: not the real class; only the members Skein uses, with plain bodies.
package com.mojang.logging;

public final class LogUtils {
}
