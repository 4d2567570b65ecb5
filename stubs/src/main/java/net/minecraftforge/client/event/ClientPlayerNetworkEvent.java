// Stand-in for Forge's ClientPlayerNetworkEvent (Forge is not available here): posted on joining and leaving a world.
package net.minecraftforge.client.event;

public abstract class ClientPlayerNetworkEvent {
    public static final class LoggingIn extends ClientPlayerNetworkEvent {
    }

    public static final class LoggingOut extends ClientPlayerNetworkEvent {
    }
}
