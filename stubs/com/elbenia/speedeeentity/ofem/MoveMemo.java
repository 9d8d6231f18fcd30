// Stand-in for SpeeDeeEntity's com.elbenia.speedeeentity.ofem.MoveMemo: not the real class; only the members Skein uses, with plain bodies.
package com.elbenia.speedeeentity.ofem;

/** Skein only checks that this class ships: it marks a SpeeDeeEntity build that remembers moves. */
public class MoveMemo {
}
