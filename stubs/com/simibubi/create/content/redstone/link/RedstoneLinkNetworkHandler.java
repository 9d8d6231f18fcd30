// Stand-in for Create's com.simibubi.create.content.redstone.link.RedstoneLinkNetworkHandler: not the real class; only the members Skein uses, with plain bodies.
package com.simibubi.create.content.redstone.link;

public class RedstoneLinkNetworkHandler {
}
