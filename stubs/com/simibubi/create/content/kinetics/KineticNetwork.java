// Stand-in for Create's com.simibubi.create.content.kinetics.KineticNetwork: not the real class; only the members Skein uses, with plain bodies.
package com.simibubi.create.content.kinetics;

/** A Create rotation network; Skein only names the type. */
public class KineticNetwork {
}
