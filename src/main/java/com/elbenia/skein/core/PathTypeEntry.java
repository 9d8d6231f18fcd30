package com.elbenia.skein.core;

import net.minecraft.world.level.pathfinder.PathType;

/** A packed position and its path type. */
public record PathTypeEntry(long position, PathType type) {}
