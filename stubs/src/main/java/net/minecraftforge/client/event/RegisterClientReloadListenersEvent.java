// Stand-in for Forge's RegisterClientReloadListenersEvent (Forge is not available here): collects resource reload listeners.
package net.minecraftforge.client.event;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;

public final class RegisterClientReloadListenersEvent {
    private final List<ResourceManagerReloadListener> listeners = new ArrayList<>();

    public void registerReloadListener(ResourceManagerReloadListener listener) {
        listeners.add(listener);
    }

    public List<ResourceManagerReloadListener> listeners() {
        return listeners;
    }
}
