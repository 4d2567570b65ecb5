// Stand-in for Forge's frame pass registry (the game is not available here): passes mods add through AddFramePassEvent, run after the level's own.
package net.minecraftforge.client;

import com.mojang.blaze3d.framegraph.FramePass;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.renderer.LevelTargetBundle;
import net.minecraft.client.renderer.state.level.LevelRenderState;
import net.minecraft.resources.Identifier;
import net.minecraftforge.client.event.AddFramePassEvent;
import net.minecraftforge.common.MinecraftForge;

public final class FramePassManager {
    public interface PassDefinition {
        /** Declares the pass's resources while the frame graph is built. */
        void extracts(LevelTargetBundle targets, FramePass pass, DeltaTracker timer);

        /** Draws, when the frame graph runs. */
        void executes(LevelRenderState levelState);
    }

    private static final Map<Identifier, PassDefinition> PASSES = new LinkedHashMap<>();
    private static boolean collected;

    private FramePassManager() {
    }

    /** Posts AddFramePassEvent once, collecting the mods' passes. */
    public static void init() {
        if (collected) return;
        collected = true;
        MinecraftForge.EVENT_BUS.post(new AddFramePassEvent(PASSES));
    }

    /** The registered passes in registration order. */
    public static Map<Identifier, PassDefinition> passes() {
        return Collections.unmodifiableMap(PASSES);
    }
}
