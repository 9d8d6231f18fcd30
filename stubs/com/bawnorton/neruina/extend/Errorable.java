// Stand-in for Neruina's com.bawnorton.neruina.extend.Errorable: not the real class; only the members Skein uses, with plain bodies.
package com.bawnorton.neruina.extend;

/** Something whose ticking can fail and be suspended (an entity, a block entity). */
public interface Errorable {
}
