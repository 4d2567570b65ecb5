// Stand-in for Mojang's bind group layout (the game is not available here): the named uniforms/samplers a pipeline binds.
package com.mojang.blaze3d.pipeline;

import java.util.List;

public record BindGroupLayout(List<String> bindings) {
}
