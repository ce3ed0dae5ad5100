// Stand-in for Minecraft's ConnectionProtocol: the phases of a network connection.
package net.minecraft.network;

public enum ConnectionProtocol {
    HANDSHAKING, PLAY, STATUS, LOGIN, CONFIGURATION
}
