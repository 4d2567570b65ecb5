// Stand-in for Forge's per-event EventBus (Forge is not available here): adds listeners of one event type to the bus.
package net.minecraftforge.eventbus.api.bus;

import java.util.function.Consumer;
import net.minecraftforge.common.MinecraftForge;

public record EventBus<T>(Class<T> type) {
    public void addListener(Consumer<T> listener) {
        MinecraftForge.EVENT_BUS.addListener(type, listener);
    }
}
