// Stand-in for Minecraft's multiplayer server entry (not available here): only its address.
package net.minecraft.client.multiplayer;

public class ServerData {
    public final String ip;

    public ServerData(String ip) {
        this.ip = ip;
    }
}
