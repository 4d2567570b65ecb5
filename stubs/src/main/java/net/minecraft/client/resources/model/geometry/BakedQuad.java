// Stand-in for Minecraft's BakedQuad (the game is not available here): four block-unit vertices in winding order, packed sprite UVs, face and sprite.
package net.minecraft.client.resources.model.geometry;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.Direction;
import org.joml.Vector3fc;

public record BakedQuad(Vector3fc position0, Vector3fc position1, Vector3fc position2, Vector3fc position3,
                        long packedUV0, long packedUV1, long packedUV2, long packedUV3,
                        Direction direction, MaterialInfo materialInfo) {
    public record MaterialInfo(TextureAtlasSprite sprite) {}

    /** u in the high 32 bits, v in the low, as float bits. */
    public static long packUV(float u, float v) {
        return ((long) Float.floatToRawIntBits(u) << 32) | (Float.floatToRawIntBits(v) & 0xFFFFFFFFL);
    }
}
