// Stand-in for Create's com.simibubi.create.content.redstone.link.IRedstoneLinkable: not the real class; only the members Skein uses, with plain bodies.
package com.simibubi.create.content.redstone.link;

import java.util.List;

/** A redstone link end: it sends on, or listens to, the network its frequency pair names. */
public interface IRedstoneLinkable {
    /** The pair of frequencies that names its network. */
    List<RedstoneLinkNetworkHandler.Frequency> getNetworkKey();

    int getTransmittedStrength();

    void setReceivedStrength(int power);

    boolean isListening();
}
