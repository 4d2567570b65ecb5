// Stand-in for Forge's TickEvent (Forge is not available here): the client tick, posted once per stand-in tick.
package net.minecraftforge.event;

public abstract class TickEvent {
    public abstract static class ClientTickEvent extends TickEvent {
        public static final class Post extends ClientTickEvent {
        }
    }
}
