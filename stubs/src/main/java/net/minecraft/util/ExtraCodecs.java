// Stand-in for Minecraft's ExtraCodecs (the game is not available here): the RGB colour codec (an int, or a list of 3 floats 0..1 when decoding).
package net.minecraft.util;

import com.mojang.serialization.Codec;
import java.util.List;

public final class ExtraCodecs {
    private ExtraCodecs() {}

    public static final Codec<Integer> RGB_COLOR_CODEC = Codec.of(rgb -> rgb, o -> {
        if (o instanceof List<?> c) {
            return clampUnit(c.get(0)) << 16 | clampUnit(c.get(1)) << 8 | clampUnit(c.get(2));
        }
        return ((Number) o).intValue();
    });

    private static int clampUnit(Object channel) {
        return Mth.clamp(Math.round(((Number) channel).floatValue() * 255), 0, 255);
    }
}
