// Stand-in for Mojang's frame-graph builder (the game is not available here): passes added in order, run by execute().
package com.mojang.blaze3d.framegraph;

import java.util.ArrayList;
import java.util.List;

public class FrameGraphBuilder {
    private final List<FramePass> passes = new ArrayList<>();

    public FramePass addPass(String name) {
        FramePass pass = new FramePass(name);
        passes.add(pass);
        return pass;
    }

    public void execute() {
        for (FramePass pass : passes) pass.task.run();
    }
}
