// Stand-in for Mojang's com.mojang.authlib.GameProfile: not the real class; only the members Skein uses, with plain bodies.
package com.mojang.authlib;

public record GameProfile(java.util.UUID id, String name) {
}
