// Stand-in for Mojang's render pass (the game is not available here): binds pipeline, uniforms, textures and a vertex buffer, checks and records each draw.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.textures.GpuSampler;
import com.mojang.blaze3d.textures.GpuTextureView;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import net.minecraft.resources.Identifier;

public class RenderPass implements AutoCloseable {
    /** One draw: the pass label, pipeline, vertex count and the uniforms bound at the time. */
    public record Draw(String pass, Identifier pipeline, int vertexCount, Map<String, GpuBufferSlice> uniforms) {
    }

    private final GpuDevice device;
    public final String label;
    private final Map<String, GpuBufferSlice> uniforms = new HashMap<>();
    private final Set<String> textures = new HashSet<>();
    private RenderPipeline pipeline;
    private GpuBufferSlice vertexBuffer;
    private boolean closed;

    RenderPass(GpuDevice device, String label) {
        this.device = device;
        this.label = label;
    }

    public void setPipeline(RenderPipeline pipeline) {
        this.pipeline = pipeline;
    }

    public void setUniform(String name, GpuBufferSlice slice) {
        uniforms.put(name, slice);
    }

    public void bindTexture(String name, GpuTextureView texture, GpuSampler sampler) {
        textures.add(name);
    }

    public void setVertexBuffer(int slot, GpuBufferSlice slice) {
        vertexBuffer = slice;
    }

    /** Checks the pass is open, a pipeline is set with all its bindings bound, and the vertex buffer holds the vertices read. */
    public void draw(int vertexCount, int instanceCount, int firstVertex, int baseVertex) {
        if (closed) throw new IllegalStateException("render pass '" + label + "' is closed");
        if (pipeline == null) throw new IllegalStateException("no pipeline set in render pass '" + label + "'");
        pipeline.bindGroupLayouts().forEach(layout -> layout.bindings().forEach(name -> {
            if (!uniforms.containsKey(name) && !textures.contains(name))
                throw new IllegalStateException("'" + name + "' of " + pipeline.getLocation() + " not bound in '" + label + "'");
        }));
        if (pipeline.vertexFormat() != null) {
            if (vertexBuffer == null) throw new IllegalStateException("no vertex buffer bound in '" + label + "'");
            int needed = (firstVertex + vertexCount) * pipeline.vertexFormat().getVertexSize();
            if (needed > vertexBuffer.buffer().size() - vertexBuffer.offset())
                throw new IllegalStateException("draw of " + vertexCount + " vertices overruns the buffer in '" + label + "'");
        }
        device.draws.add(new Draw(label, pipeline.getLocation(), vertexCount, Map.copyOf(uniforms)));
    }

    @Override
    public void close() {
        closed = true;
    }
}
