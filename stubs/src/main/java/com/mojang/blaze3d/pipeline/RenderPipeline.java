// Stand-in for Mojang's render pipeline (the game is not available here): shaders, vertex format and fixed-function state.
package com.mojang.blaze3d.pipeline;

import com.mojang.blaze3d.PrimitiveTopology;
import com.mojang.blaze3d.vertex.VertexFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import net.minecraft.resources.Identifier;

public record RenderPipeline(Identifier location, Identifier vertexShader, Identifier fragmentShader,
                             List<BindGroupLayout> bindGroupLayouts, boolean cull, VertexFormat vertexFormat,
                             PrimitiveTopology topology, Optional<DepthStencilState> depthStencil,
                             ColorTargetState colorTarget) {

    public Identifier getLocation() {
        return location;
    }

    /** Settings shared by several pipelines: their bind group layouts. */
    public record Snippet(List<BindGroupLayout> bindGroupLayouts) {
    }

    public static Builder builder(Snippet... snippets) {
        Builder builder = new Builder();
        for (Snippet snippet : snippets) builder.layouts.addAll(snippet.bindGroupLayouts());
        return builder;
    }

    public static final class Builder {
        private final List<BindGroupLayout> layouts = new ArrayList<>();
        private Identifier location, vertexShader, fragmentShader;
        private boolean cull = true;
        private VertexFormat vertexFormat;
        private PrimitiveTopology topology = PrimitiveTopology.TRIANGLES;
        private Optional<DepthStencilState> depthStencil = Optional.empty();
        private ColorTargetState colorTarget;

        public Builder withBindGroupLayout(BindGroupLayout layout) {
            layouts.add(layout);
            return this;
        }

        public Builder withLocation(Identifier location) {
            this.location = location;
            return this;
        }

        public Builder withVertexShader(Identifier shader) {
            vertexShader = shader;
            return this;
        }

        public Builder withFragmentShader(Identifier shader) {
            fragmentShader = shader;
            return this;
        }

        public Builder withCull(boolean cull) {
            this.cull = cull;
            return this;
        }

        public Builder withVertexBinding(int slot, VertexFormat format) {
            vertexFormat = format;
            return this;
        }

        public Builder withPrimitiveTopology(PrimitiveTopology topology) {
            this.topology = topology;
            return this;
        }

        public Builder withDepthStencilState(DepthStencilState state) {
            return withDepthStencilState(Optional.of(state));
        }

        public Builder withDepthStencilState(Optional<DepthStencilState> state) {
            depthStencil = state;
            return this;
        }

        public Builder withColorTargetState(ColorTargetState state) {
            colorTarget = state;
            return this;
        }

        public Snippet buildSnippet() {
            return new Snippet(List.copyOf(layouts));
        }

        public RenderPipeline build() {
            return new RenderPipeline(location, vertexShader, fragmentShader, List.copyOf(layouts), cull,
                vertexFormat, topology, depthStencil, colorTarget);
        }
    }
}
