// Stand-in for Mojang's frame-graph pass (the game is not available here): declared resources plus the work it runs.
package com.mojang.blaze3d.framegraph;

import com.mojang.blaze3d.resource.ResourceHandle;

public class FramePass {
    public final String name;
    Runnable task = () -> { };

    FramePass(String name) {
        this.name = name;
    }

    /** Declares a read and a write of the resource; the returned handle is the pass's output. */
    public <T> ResourceHandle<T> readsAndWrites(ResourceHandle<T> handle) {
        return handle::get;
    }

    public void executes(Runnable task) {
        this.task = task;
    }
}
