// Stand-in for Forge's BusGroup (Forge is not available here): the one event bus; a listener of a type also gets its subtypes.
package net.minecraftforge.eventbus.api.bus;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public final class BusGroup {
    private record Listener(Class<?> type, Consumer<Object> action) {}

    private final List<Listener> listeners = new CopyOnWriteArrayList<>();

    @SuppressWarnings("unchecked")
    public <T> void addListener(Class<T> type, Consumer<? super T> action) {
        listeners.add(new Listener(type, (Consumer<Object>) action));
    }

    public <T> T post(T event) {
        for (Listener listener : listeners) {
            if (listener.type.isInstance(event)) listener.action.accept(event);
        }
        return event;
    }
}
