// Stand-in for Minecraft's block-state model set (the game is not available here): every non-air block a cube (slab: lower half) of one sprite coloured with the block's map colour.
package net.minecraft.client.resources.model;

import com.mojang.blaze3d.platform.NativeImage;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.MapColor;
import org.joml.Vector3f;

public class BlockStateModelSet {
    private final Map<BlockState, BlockStateModel> models = new HashMap<>();

    public BlockStateModel get(BlockState state) {
        return models.computeIfAbsent(state, BlockStateModelSet::bake);
    }

    private static BlockStateModel bake(BlockState state) {
        if (state.isAir()) return (random, parts, data) -> {};
        MapColor colour = state.getBlock().defaultMapColor();
        NativeImage image = new NativeImage(16, 16);
        // Blocks without a map colour (glass, rail) are painted with a plain colour of their own.
        int paint = colour != MapColor.NONE ? colour.col : state.getBlock() == Blocks.GLASS ? 0xDCEFF2 : 0x7D6F5A;
        image.fillRect(0, 0, 16, 16, 0xFF000000 | paint);
        TextureAtlasSprite sprite = new TextureAtlasSprite(Identifier.withDefaultNamespace("block/" + state.getBlock().name()), image);
        float top = state.getBlock() == Blocks.STONE_SLAB ? 0.5f : 1f;
        Map<Direction, List<BakedQuad>> byCullFace = new HashMap<>();
        for (Direction d : Direction.values()) {
            // A face inside the block space (the slab's top) is never culled by a neighbour.
            Direction cull = d == Direction.UP && top < 1f ? null : d;
            byCullFace.computeIfAbsent(cull, k -> new ArrayList<>()).add(face(d, top, sprite));
        }
        BlockStateModelPart part = side -> byCullFace.getOrDefault(side, List.of());
        return (random, parts, data) -> parts.add(part);
    }

    /** The face of the box [0,1]x[0,top]x[0,1] on side d, wound counter-clockwise seen from outside, UVs projected onto the face. */
    private static BakedQuad face(Direction d, float top, TextureAtlasSprite sprite) {
        int axis = d.getStepX() != 0 ? 0 : d.getStepY() != 0 ? 1 : 2;
        int a = axis == 0 ? 1 : 0, b = axis == 2 ? 1 : 2;
        float[] max = {1f, top, 1f};
        float plane = (d.getStepX() + d.getStepY() + d.getStepZ()) > 0 ? max[axis] : 0f;
        int[][] loop = {{0, 0}, {0, 1}, {1, 1}, {1, 0}};
        Vector3f[] v = new Vector3f[4];
        for (int i = 0; i < 4; i++) {
            float[] p = new float[3];
            p[axis] = plane;
            p[a] = loop[i][0] * max[a];
            p[b] = loop[i][1] * max[b];
            v[i] = new Vector3f(p[0], p[1], p[2]);
        }
        Vector3f n = new Vector3f(v[1]).sub(v[0]).cross(new Vector3f(v[2]).sub(v[0]));
        if (n.dot(d.getStepX(), d.getStepY(), d.getStepZ()) < 0) {
            Vector3f t = v[1]; v[1] = v[3]; v[3] = t;
        }
        long[] uv = new long[4];
        for (int i = 0; i < 4; i++) {
            // Top/bottom: u = x, v = z; sides: u along the face, v = 1 - y (the texture's top row at the block's top).
            uv[i] = axis == 1 ? BakedQuad.packUV(v[i].x, v[i].z) : BakedQuad.packUV(axis == 0 ? v[i].z : v[i].x, 1f - v[i].y);
        }
        return new BakedQuad(v[0], v[1], v[2], v[3], uv[0], uv[1], uv[2], uv[3], d, new BakedQuad.MaterialInfo(sprite));
    }
}
