// Stand-in for Mojang's GPU device (the game is not available here): compiles pipelines from shader files, makes buffers, records draws.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.pipeline.CompiledRenderPipeline;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;
import net.minecraft.resources.Identifier;

public class GpuDevice {
    /** The game's own (minecraft namespace) shaders are built in; false makes them missing too. */
    public boolean vanillaShaders = true;
    /** Every draw made through a render pass, in order. */
    public final List<RenderPass.Draw> draws = new ArrayList<>();

    /** Valid when both shader files exist: assets/<ns>/shaders/<path>.vsh and .fsh on the context class path. */
    public CompiledRenderPipeline precompilePipeline(RenderPipeline pipeline) {
        return new CompiledRenderPipeline(pipeline,
            shaderExists(pipeline.vertexShader(), ".vsh") && shaderExists(pipeline.fragmentShader(), ".fsh"));
    }

    private boolean shaderExists(Identifier shader, String extension) {
        if (shader == null) return false;
        String[] id = shader.toString().split(":", 2);
        if (vanillaShaders && id[0].equals("minecraft")) return true;
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader == null) loader = GpuDevice.class.getClassLoader();
        return loader.getResource("assets/" + id[0] + "/shaders/" + id[1] + extension) != null;
    }

    public GpuBuffer createBuffer(Supplier<String> label, int usage, ByteBuffer data) {
        return new GpuBuffer(label.get(), usage, data);
    }

    public CommandEncoder createCommandEncoder() {
        return new CommandEncoder(this);
    }
}
