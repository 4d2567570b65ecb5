// Stand-in for Mojang's colour target state (the game is not available here): blend, format and write mask.
package com.mojang.blaze3d.pipeline;

import com.mojang.blaze3d.GpuFormat;
import java.util.Optional;

public record ColorTargetState(Optional<BlendFunction> blend, GpuFormat format, int writeMask) {
}
