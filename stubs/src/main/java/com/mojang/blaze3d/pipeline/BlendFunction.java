// Stand-in for Mojang's blend function (the game is not available here): source and destination factors.
package com.mojang.blaze3d.pipeline;

import com.mojang.blaze3d.platform.BlendFactor;

public record BlendFunction(BlendFactor source, BlendFactor destination) {
}
