// Stand-in for Forge's AddFramePassEvent (the game is not available here): mods add named frame passes; an id may be added once.
package net.minecraftforge.client.event;

import java.util.Map;
import net.minecraft.resources.Identifier;
import net.minecraftforge.client.FramePassManager;

public class AddFramePassEvent {
    private final Map<Identifier, FramePassManager.PassDefinition> passes;

    public AddFramePassEvent(Map<Identifier, FramePassManager.PassDefinition> passes) {
        this.passes = passes;
    }

    public void addPass(Identifier id, FramePassManager.PassDefinition pass) {
        if (passes.putIfAbsent(id, pass) != null) throw new IllegalArgumentException("frame pass " + id + " is already registered");
    }
}
