// Stand-in for Alternate Current's alternate.current.interfaces.mixin.IServerLevel: not the real class; only the members Skein uses, with plain bodies.
package alternate.current.interfaces.mixin;

import alternate.current.wire.WireHandler;

/** What the mod adds to ServerLevel: the level's wire handler. */
public interface IServerLevel {
    WireHandler alternate_current$getWireHandler();
}
