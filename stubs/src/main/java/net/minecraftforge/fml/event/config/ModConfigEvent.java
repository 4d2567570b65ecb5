// Stand-in for Forge's ModConfigEvent (Forge is not available here): posted when a mod config is loaded or reloaded.
package net.minecraftforge.fml.event.config;

public abstract class ModConfigEvent {
    public static final class Loading extends ModConfigEvent {
    }

    public static final class Reloading extends ModConfigEvent {
    }
}
